/*
 * Touch listener set on the first click view: it forwards down and up positions, measured from the
 * ad container, to the ad's event listener, and lets the TouchTracker decide whether an up event
 * is consumed.
 */
package ads.selfrender;

import android.view.MotionEvent;
import android.view.View;

import com.zenvero.qualarel.mob.view.ClickOptimizer;

import logging.ErrorLogger;

public class SelfRenderTouchListener implements View.OnTouchListener {

  public final ShakeController renderer;

  public SelfRenderTouchListener(ShakeController renderer) {
    this.renderer = renderer;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    // After destroy() the listener field is null, so touches pass through unhandled.
    if (renderer.destroyed || renderer.shakeListener == null) {
      return false;
    }
    try {
      float x = event.getX();
      float y = event.getY();
      // The reported coordinates are measured from the ad container's screen position, not the
      // touched view. The tracker below still gets the view-local getX/getY.
      if (renderer.view != null) {
        int[] screenLocation = new int[2];
        renderer.view.getLocationOnScreen(screenLocation);
        // For example, a container at screen (100, 400) and a raw touch at (150, 520) give (50,
        // 120).
        x = event.getRawX() - screenLocation[0];
        y = event.getRawY() - screenLocation[1];
      }
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          renderer.gestureState.onDown(event.getX(), event.getY());
          renderer.shakeListener.onTouchDown((int) x, (int) y);
          if (renderer.shakeListener.isClickOnDownEnabled()
              && ClickOptimizer.allowsClickOnDown(renderer.adData)) {
            renderer.shakeListener.performClick();
          }
          // Down is never consumed, so the view still sees the gesture; on up the tracker's
          // consumeClick flag decides, and any other action returns false.
          return false;
        }
        case MotionEvent.ACTION_UP:
          renderer.shakeListener.onTouchUp((int) x, (int) y);
          return renderer.gestureState.consumeClick;
      }
    } catch (Throwable e) {
      ErrorLogger.log("SelfRenderView", e);
    }
    return false;
  }
}
