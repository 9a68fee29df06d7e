/*
 * Drives a fade animation on a FadeTextView that re-posts itself after each step. Each run moves
 * the view's alpha and offset, applies the alpha to both paints and redraws. Fading out lowers
 * alpha by 3 and raises offset by 1 until offset passes maxOffset. Fading in lowers offset by 2
 * and raises alpha by 3 until offset drops below 0, which resets the state.
 */
package com.evvolin.ssp.ad;

public class FadeAnimationRunnable implements Runnable {
    public final FadeTextView owner;

    public FadeAnimationRunnable(FadeTextView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            FadeTextView view = this.owner;
            if (view.fadingOut) {
                view.alpha -= 3;
                view.offset++;
            } else {
                view.offset -= 2;
                view.alpha += 3;
            }
            view.primaryPaint.setAlpha(view.alpha);
            // The secondary paint tracks 100 below the primary, so at alpha 255 it gets 155.
            view.secondaryPaint.setAlpha(view.alpha - 100);
            // At the far end the direction flips to fading in, with no hold.
            if (view.offset > view.maxOffset) {
                view.offset = view.maxOffset;
                view.holdNextFrame = false;
                view.fadingOut = false;
            }
            // Back at the start the view snaps to full opacity, flips to fading out and asks for
            // the one-second hold.
            if (view.offset < 0) {
                view.offset = 0;
                view.alpha = 255;
                view.secondaryPaint.setAlpha(100);
                view.fadingOut = true;
                view.holdNextFrame = true;
            }
            view.invalidate();
            // Pause for a second after a full cycle, otherwise redraw at roughly 60 fps
            if (view.holdNextFrame) {
                view.postDelayed(this, 1000L);
                view.holdNextFrame = false;
                return;
            }
            view.postDelayed(this, 16L);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
