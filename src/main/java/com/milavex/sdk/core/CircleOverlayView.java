/*
 * Custom view that draws a circular overlay centred in its bounds: a translucent black disc with a
 * faint white outline and a smaller, brighter white circle inside. Both circle paths are rebuilt
 * from the current width and height in updatePaths, which runs from onSizeChanged and from the
 * static refreshPaths. A global-layout listener is also registered in the constructor. onDraw only
 * replays the cached paths with per-layer colour and alpha.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class CircleOverlayView extends View {
    private Path outerPath;
    private Path innerPath;
    private Paint paint;

    
    public CircleOverlayView(Context context) {
        super(context);
        this.outerPath = new Path();
        this.innerPath = new Path();
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        this.paint.setAlpha(153);
        registerLayoutListener();
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new CircleOverlayLayoutListener(this));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // fill outer circle by black with opacity 40%
        paint.setColor(Color.BLACK);
        // Alpha values are truncated to int: 0.4 gives 102, 0.3 gives 76 and 0.5 gives 127 out of
        // 255.
        paint.setAlpha((int) (255 * 0.4));  
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(outerPath, paint);
        
        // draw outer circle with white with opacity 30%
        paint.setColor(Color.WHITE);  
        paint.setAlpha((int) (255 * 0.3)); 
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(outerPath, paint);
        
        // draw inner circle with white with opacity 50%
        paint.setAlpha((int) (255 * 0.5));  
        canvas.drawPath(innerPath, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePaths();
    }

    private void updatePaths() {  
        // centerX and centerY hold the full width and height; they are halved only when passed to
        // addCircle.
        int centerX = getWidth();
        int centerY = getHeight();
        // A zero-sized view, as before layout, leaves the paths and paint untouched.
        if (centerX > 0 && centerY > 0) {
            int size = Math.min(centerX, centerY);
            // reset clears the style, colour, alpha and anti-aliasing set in the constructor;
            // onDraw sets colour, alpha and style again before each draw.
            paint.reset();
            outerPath.reset();
            innerPath.reset();
            paint.setStrokeWidth(DensityUtils.dpToPx(1.0F));
            // Radii use the integer half of the shorter side: a 101×150 px view gives size 101, so
            // the radius base is 50 and the centre is (50.5, 75); the outer radius is 50 px minus
            // 1 dp and the inner radius is 50 px minus 10 dp.
            outerPath.addCircle(centerX / 2.0f, centerY / 2.0f, (size / 2) - DensityUtils.dpToPx(1.0F), Path.Direction.CCW);
            innerPath.addCircle(centerX / 2.0f, centerY / 2.0f, (size / 2) - DensityUtils.dpToPx(10.0F), Path.Direction.CCW);
        }
    }

    public static void refreshPaths(CircleOverlayView circleOverlayView) {
        circleOverlayView.updatePaths();
    }
}
