/*
 * Handles a close click by first stopping the controller's timer and then calling
 * applySkipVisibility with true on that controller.
 */
package com.milavex.sdk.core;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final AdShowController splashView;

    public CloseClickListener(AdShowController splashView) {
        this.splashView = splashView;
    }

    @Override
    public void onClick(View view) {
        this.splashView.timer.stop();
        AdShowController.applySkipVisibility(this.splashView,true);
    }
}
