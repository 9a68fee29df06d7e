/*
 * Runs as a ThreadPools task whose runTask calls the controller's shakeListener.onScheduledRun.
 * The call is skipped once the controller is destroyed or has no listener, and any Throwable is
 * logged rather than allowed to escape.
 */
package ads.selfrender;

import logging.ErrorLogger;

import qualarel.support.ThreadPools;

public class ViewTask extends ThreadPools {

    public final ShakeController renderView;

    public ViewTask(ShakeController view) {
        super();
        this.renderView = view;
    }

    @Override
    public final void runTask() {
        try {
            ShakeController shakeController = renderView;
            if (!shakeController.destroyed && shakeController.shakeListener != null) {
                shakeController.shakeListener.onScheduledRun();
            }
        } catch (Throwable th) {
            ErrorLogger.logException("SelfRenderView", th);
        }
    }
}
