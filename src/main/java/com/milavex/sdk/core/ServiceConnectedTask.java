/*
 * Hands a connected service binder to its PpsServiceConnection by offering it to that connection's
 * binder queue, and logs the connection time. Any Throwable, including a failed offer, is caught
 * and logged by class name only.
 */
package com.milavex.sdk.core;

import android.os.IBinder;
import android.util.Log;

class ServiceConnectedTask implements Runnable {
    final PpsServiceConnection owner;
    final IBinder binder;

    public ServiceConnectedTask(PpsServiceConnection owner, IBinder binder) {
        this.owner = owner;
        this.binder = binder;
    }

    @Override
    public void run() {
        try {
            Log.d("PPSSerivceConnection", "onServiceConnected " + System.currentTimeMillis());
            PpsServiceConnection.getBinderQueue(this.owner).offer(this.binder);
        } catch (Throwable t) {
            Log.w("PPSSerivceConnection", "onServiceConnected  " + t.getClass().getSimpleName());
        }
    }
}
