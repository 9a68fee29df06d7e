/*
 * Handles touches on the ad view for a ShakeController and feeds the down and up points to its
 * gesture state and its shakeListener. A down records the point and reports it, and it also fires
 * a click at once when the listener allows clicks on down. An up, while the gesture is not yet
 * completed, asks the gesture state whether that release completes it, then reports the up point.
 * Completion is flagged only once on the shared gestureState, so later ups are skipped.
 */
package ads.selfrender;

import android.view.MotionEvent;
import android.view.View;

import interaction.GestureState;

import logging.ErrorLogger;

public class ClickTouchListener implements View.OnTouchListener {

    public final ShakeController renderView;

    public ClickTouchListener(ShakeController view) {
        this.renderView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ShakeController shakeController = renderView;
        // A destroyed controller or a missing listener leaves the event unconsumed so other
        // handlers see it. Otherwise the method returns true, even when an exception was caught
        // and logged.
        if (shakeController.destroyed || shakeController.shakeListener == null) {
            return false;
        }
        try {
            int action = motionEvent.getAction();
            if (action == 0) {
                shakeController.gestureState.recordDown(motionEvent.getX(), motionEvent.getY());
                // 上报按下时记录的坐标
                GestureState downState = shakeController.gestureState;
                shakeController.shakeListener.onTouchDown((int) downState.downX, (int) downState.downY);
                if (shakeController.shakeListener.isDownClickEnabled()) {
                    shakeController.shakeListener.onDownClick();
                }
            } else if (action == 1) {
                if (!shakeController.gestureState.completed) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    GestureState gesture = shakeController.gestureState;
                    View view2 = shakeController.view;
                    boolean result = gesture.shouldComplete(view2 != null ? view2.getContext() : null, x, y);
                    shakeController.shakeListener.onTouchUp((int) x, (int) y);
                    // 手势判定通过且尚未完成时，标记完成并通知
                    if (result) {
                        GestureState gesture2 = shakeController.gestureState;
                        if (!gesture2.completed) {
                            gesture2.completed = true;
                            shakeController.shakeListener.onGestureCompleted();
                        }
                    }
                }
            }
        } catch (Throwable th) {
            ErrorLogger.logException("SelfRenderView", th);
        }
        return true;
    }
}
