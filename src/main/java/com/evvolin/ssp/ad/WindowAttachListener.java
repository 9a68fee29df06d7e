/*
 * Watches attach state on behalf of a FocusTrackingLayout. When the layout's tracked attachedView
 * detaches, the layout drops it and sets its toggle controller's enabled flag from whether the
 * layout has window focus. The toggle view is then updated directly on the main thread, or through
 * the controller's handler from any other thread.
 */
package com.evvolin.ssp.ad;

import android.os.Looper;
import android.view.View;

public class WindowAttachListener implements View.OnAttachStateChangeListener {
    public final FocusTrackingLayout owner;

    public WindowAttachListener(FocusTrackingLayout owner) {
        this.owner = owner;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        FocusTrackingLayout layout = this.owner;
        // A detach of any view other than the tracked one is ignored.
        if (layout.attachedView == view) {
            layout.attachedView = null;
            ToggleController toggleController = layout.toggleController;
            toggleController.enabled = layout.hasWindowFocus();
            // Only on the main thread is the toggle view touched directly; elsewhere a
            // ToggleEnableTask is posted to the controller's handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ToggleView toggleView = toggleController.toggleView;
                // With no toggle view, only the enabled flag is stored.
                if (toggleView != null) {
                    toggleView.setEnabled(toggleController.enabled);
                    return;
                }
                return;
            }
            toggleController.handler.post(new ToggleEnableTask(toggleController));
        }
    }
}
