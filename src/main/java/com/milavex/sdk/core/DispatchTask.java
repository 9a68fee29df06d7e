/*
 * Runnable that passes a fixed offset and length to the owner's DispatchListener when it runs.
 */
package com.milavex.sdk.core;

class DispatchTask implements Runnable {
    final AdHostRef owner;
    final int offset;
    final int length;
    
    public DispatchTask(AdHostRef owner, int offset, int length) {
        this.owner = owner;
        this.offset = offset;
        this.length = length;
    }
    
    @Override
    public void run() {
        // The listener is read at run time, not at construction, so if it is null by then the task
        // does nothing.
        DispatchListener listener = owner.listener;
        if (listener == null) {
            return;
        }
        
        listener.onDispatch(offset, length);
    }
}
