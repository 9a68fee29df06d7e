/*
 * Draws an ImageSpan's drawable centered vertically between the line's top and bottom rather than
 * on the baseline; the y argument is ignored, and so is a null drawable.
 */
package com.valnolix.ads.core.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public final class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable b) {
        super(b);
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        if (b != null) {
            // Save and restore keep the translation from shifting anything the canvas draws after
            // this span. With top 0, bottom 60 and bounds 40 tall, the offset is (60-40)/2+0 = 10;
            // integer division drops an odd remainder.
            canvas.save();
            // center the drawable vertically within the line
            canvas.translate(x, ((bottom - top) - (b.getBounds().bottom - b.getBounds().top)) / 2 + top);
            b.draw(canvas);
            canvas.restore();
        }
    }
}
