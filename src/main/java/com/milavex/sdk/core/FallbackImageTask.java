/*
 * Switches the owner from a remote image to a local style: it clears the remote flag, picks a
 * style from the fallback list and logs it. It redraws only when the style has not been applied
 * yet.
 */
package com.milavex.sdk.core;

// Task that falls back to a local image style
class FallbackImageTask implements Runnable {
    final CountdownView2 owner;

    public FallbackImageTask(CountdownView2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        CountdownView2.setUseRemote(owner, false);
        // Choose local image
        CountdownView2.setStyle(owner, CountdownView2.pickStyle(owner, CountdownView2.getFallbackStyles(owner)));
        AdLog.log("RedPacketRainView", "Fallback to local image style: " + CountdownView2.getStyleName(owner));
        if (!CountdownView2.isStyleApplied(owner)) {
            owner.invalidate();
        }
    }
}
