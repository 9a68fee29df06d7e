/*
 * Animates PointF values by linear interpolation of each coordinate; both endpoints must be PointF
 * or the casts fail.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public final class PointFEvaluator implements TypeEvaluator {

    @Override
    public final Object evaluate(float progress, Object startValue, Object endValue) {
        PointF start = (PointF) startValue;
        PointF end = (PointF) endValue;
        // Returns a new point each frame; for example, (0,0) to (100,50) at progress 0.5 gives
        // (50,25).
        return new PointF(
                start.x + (end.x - start.x) * progress,
                start.y + (end.y - start.y) * progress
        );
    }
}
