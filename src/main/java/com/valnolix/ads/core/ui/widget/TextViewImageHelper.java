/*
 * Static helpers that attach a drawable to a TextView, either as a compound drawable on one of
 * four sides or as an image span at the start or end of the text. setIcon first sets the
 * drawable's bounds from dp sizes, then chooses the span or compound path from the align mode. The
 * bounds step matters because setCompoundDrawables draws with the drawable's existing bounds.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Pair;
import android.widget.TextView;

import com.valnolix.ads.common.utils.DensityUtils;

public class TextViewImageHelper {
    /**
     * Values for setIcon's alignMode; any value other than ALIGN_MODE_SPAN takes the compound
     * path.
     */
    public static final int ALIGN_MODE_COMPOUND = 0;
    public static final int ALIGN_MODE_SPAN = 1;

    /**
     * In span mode, LEFT and TOP put the image before the text and RIGHT and BOTTOM put it after;
     * in compound mode, an unknown value sets no drawable but the padding is still applied.
     */
    public static final int POSITION_LEFT = 0;
    public static final int POSITION_TOP = 1;
    public static final int POSITION_RIGHT = 2;
    public static final int POSITION_BOTTOM = 3;

    public static void setIcon(TextView textView, Drawable drawable, Pair<Float, Float> size,
                               String text, int alignMode, int position, int padding) {
        if (textView == null || drawable == null)
            return;
        setDrawableSize(drawable, size, textView.getContext());
        if (alignMode == ALIGN_MODE_SPAN) {
            boolean addStart = position == POSITION_LEFT || position == POSITION_TOP;
            setSpanDrawable(textView, drawable, text, addStart);
        } else {
            // The compound path sets the text here, while setSpanDrawable sets it itself.
            textView.setText(text);
            setCompoundDrawable(textView, drawable, position, padding);
        }
    }

    public static SpannableString setSpanDrawable(TextView tv, Drawable drawable, String txt, boolean addFirstImage) {
        // If any argument is null, it returns null and leaves the TextView unchanged, so a null
        // text in span mode shows nothing new.
        if (tv == null || drawable == null || txt == null)
            return null;
        // Two spaces are added and the span covers one of them (length 2 / 2 = 1), leaving the
        // other as a gap; with the image first, "Go" becomes "  Go" with the span on index 0.
        String PLACEHOLDER = "  ";
        txt = addFirstImage ? (PLACEHOLDER + txt) : (txt + PLACEHOLDER);
        SpannableString spanableInfo = new SpannableString(txt);
        CenteredImageSpan span = new CenteredImageSpan(drawable);
        if (addFirstImage) {
            spanableInfo.setSpan(span, 0, PLACEHOLDER.length() / 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // At the end, "Go" becomes "Go  " of length 4, and the span covers index 3.
            spanableInfo.setSpan(span, txt.length() - PLACEHOLDER.length() / 2, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(spanableInfo);
        return spanableInfo;
    }

    public static void setCompoundDrawable(TextView tv, Drawable drawable, int position, int padding) {
        if (tv == null || drawable == null) {
            return;
        }
        // padding is in dp and is converted to pixels.
        tv.setCompoundDrawablePadding(DensityUtils.dpToPx(tv.getContext(), padding));
        switch (position) {
            case POSITION_LEFT:
                tv.setCompoundDrawables(drawable, null, null, null);
                break;
            case POSITION_TOP:
                tv.setCompoundDrawables(null, drawable, null, null);
                break;
            case POSITION_RIGHT:
                tv.setCompoundDrawables(null, null, drawable, null);
                break;
            case POSITION_BOTTOM:
                tv.setCompoundDrawables(null, null, null, drawable);
                break;
        }
    }

    public static Drawable setDrawableSize(Drawable dr, int width, int height, Context context) {
        if (dr == null) {
            return null;
        }
        // dp to pixels, rounded by adding 0.5f before truncation; 15dp at density 1.5 gives 22.5 +
        // 0.5 = 23px.
        dr.setBounds(0, 0, (int) (width * context.getResources().getDisplayMetrics().density + 0.5f),
                (int) (height * context.getResources().getDisplayMetrics().density + 0.5f));
        return dr;
    }

    public static Drawable setDrawableSize(Drawable dr, Pair<Float, Float> size, Context context) {
        if (dr == null) {
            return null;
        }
        // The same conversion, with size.first as width and size.second as height; size must not
        // be null, since it is unboxed directly.
        dr.setBounds(0, 0, (int) (size.first * context.getResources().getDisplayMetrics().density + 0.5f),
                (int) (size.second * context.getResources().getDisplayMetrics().density + 0.5f));
        return dr;
    }
}
