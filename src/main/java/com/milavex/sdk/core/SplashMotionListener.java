/*
 * Turns a finished motion on the splash view into a click. Shake motions go through the click
 * dispatcher with a ClickUpListener; other motions are reported and then passed to the view as a
 * motion click, with the portal read from the map.
 */
package com.milavex.sdk.core;

import java.util.Map;

class SplashMotionListener implements MotionSensorHelper.MotionCallback {

    final SplashAdView2 view;

    public SplashMotionListener(SplashAdView2 view) {
        this.view = view;
    }

    @Override
    public void onMotionEnd(Map map) {
        // A motion with no data, or one that arrives while the view has no ad unit, is ignored.
        if (map == null || view.adUnit == null) {
            return;
        }
        if (MotionHelper.isShakeMotion(map)) {
            ClickEventDispatcher.dispatchClick(view.containerView, view, view.adUnit, new ClickUpListener(this, map));
        } else {
            MotionHelper.reportMotionEnd(view.adUnit, map, "SplashBaseView");
            view.onMotionClick(DownloadDialog.getMotionPortal(map));
        }
    }

    @Override
    public void onMotionStart() {
    }
}
