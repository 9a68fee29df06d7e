/*
 * Runnable that copies a ToggleController's enabled flag onto its ToggleView when run, and does
 * nothing if the view is null.
 */
package com.evvolin.ssp.ad;

public class ToggleEnableTask implements Runnable {

    public final ToggleController controller;

    public ToggleEnableTask(ToggleController toggle) {
        controller = toggle;
    }

    @Override
    public final void run() {
        ToggleController toggle = controller;
        ToggleView toggleView = toggle.toggleView;
        if(null != toggleView) {
            toggleView.setEnabled(toggle.enabled);
        }
    }
}
