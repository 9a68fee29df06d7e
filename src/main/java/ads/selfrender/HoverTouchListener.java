/*
 * Forwards the down and up coordinates of each touch to the ShakeController's shakeListener,
 * truncated to int, and never consumes the event, so the view's own touch and click handling still
 * runs. Nothing is reported once the controller is destroyed or has no listener.
 */
package ads.selfrender;

import android.view.View;

public class HoverTouchListener implements View.OnTouchListener {

    public final ShakeController renderView;

    public HoverTouchListener(ShakeController view) {
        this.renderView = view;
    }

    @Override
    public final boolean onTouch(android.view.View v, android.view.MotionEvent event) {
        // 转发按下和抬起坐标，不消费事件
        ShakeController shakeController = renderView;
        if (!shakeController.destroyed && shakeController.shakeListener != null) {
            switch (event.getAction()) {
                case 0:
                    shakeController.shakeListener.onTouchDown((int) event.getX(), (int) event.getY());
                    return false;
                case 1:
                    shakeController.shakeListener.onTouchUp((int) event.getX(), (int) event.getY());
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }
}
