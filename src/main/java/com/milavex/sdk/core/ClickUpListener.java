/*
 * On a click-up event, asks the owning motion listener's view to perform a motion click, using the
 * portal value that DownloadDialog extracts from the stored click parameters.
 */
package com.milavex.sdk.core;

import java.util.Map;

class ClickUpListener implements ClickEventDispatcher.ClickListener {
    final SplashMotionListener owner;
    final Map clickParams;

    public ClickUpListener(SplashMotionListener owner, Map clickParams) {
        this.owner = owner;
        this.clickParams = clickParams;
    }

    @Override
    public void onClickUp() {
        this.owner.view.performMotionClick(DownloadDialog.getMotionPortal(this.clickParams));
    }
}
