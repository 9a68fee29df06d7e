/*
 * Custom view that draws up to two centered caption lines in white with a drop shadow, all read
 * from a caption config. Each line is centered at a fraction of the view height and shrunk to fit
 * within 90% of the width.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.valnolix.ads.common.utils.DensityUtils;

public final class TextLineView extends View {

    public final String primaryText;
    public final String secondaryText;
    public final float primaryTextSize;
    public final float secondaryTextSize;
    /**
     * Vertical centers of the two lines, as fractions of the view height.
     */
    public final float primaryPositionRatio;
    public final float secondaryPositionRatio;
    public final Paint textPaint;
    /**
     * Share of the view width a line may use before its size is scaled down.
     */
    public final float maxWidthRatio;

    public TextLineView(Context context, CaptionConfig captionConfig) {
        super(context);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryText = CaptionConfig.getPrimaryText(captionConfig);
        secondaryText = CaptionConfig.getSecondaryText(captionConfig);
        primaryTextSize = CaptionConfig.getPrimaryTextSize(captionConfig);
        secondaryTextSize = CaptionConfig.getSecondaryTextSize(captionConfig);
        primaryPositionRatio = CaptionConfig.getPrimaryPositionRatio(captionConfig);
        secondaryPositionRatio = CaptionConfig.getSecondaryPositionRatio(captionConfig);
        maxWidthRatio = 0.9f;

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The config gives the shadow radius and offsets in dp; they are converted to pixels here.
        textPaint.setShadowLayer(
                DensityUtils.dpToPx(context, CaptionConfig.getShadowRadius(captionConfig)),
                DensityUtils.dpToPx(context, CaptionConfig.getShadowDx(captionConfig)),
                DensityUtils.dpToPx(context, CaptionConfig.getShadowDy(captionConfig)),
                CaptionConfig.getShadowColor(captionConfig)
        );
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public final void drawFittedText(Canvas canvas, String text, float textSize, float centerY) {
        // Null or empty text draws nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The size is read in sp and converted to pixels on every call, so each fit starts again
        // from the configured size.
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSize,
                getResources().getDisplayMetrics()
        ));

        float availableWidth = getWidth() * maxWidthRatio;
        float measuredWidth = textPaint.measureText(text);
        // The shrink is proportional: with 900 px available, a 1200 px wide line at 48 px becomes
        // 48 × 900 / 1200 = 36 px.
        if (measuredWidth > availableWidth) {
            textPaint.setTextSize(textPaint.getTextSize() * availableWidth / measuredWidth);
        }

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Ascent is negative, so this centers the glyphs on centerY: an ascent of -40 and a
        // descent of 10 put the baseline at centerY + 15.
        float baseline = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        // X is the view's middle, which matches the centered text alignment.
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFittedText(canvas, primaryText, primaryTextSize, getHeight() * primaryPositionRatio);
        drawFittedText(canvas, secondaryText, secondaryTextSize, getHeight() * secondaryPositionRatio);
    }
}
