/*
 * One-shot pre-draw hook that corrects the width of a rendered express ad view against its
 * parent's usable width before the first frame. Usable width is the parent width minus the
 * parent's padding and the view's own horizontal margins. A 1dp tolerance keeps small rounding
 * differences from triggering a change. Returning false cancels the current draw, so the new
 * layout params apply on the next pass.
 */
package com.valnolix.ads.core.nativeex;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.valnolix.ads.common.utils.DensityUtils;

public final class ExpressWidthPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final NativeExpressAd ad;
    public final View view;
    public final int expressWidth;

    public ExpressWidthPreDrawListener(NativeExpressAd ad, FrameLayout adView, int expressWidth) {
        this.ad = ad;
        this.view = adView;
        this.expressWidth = expressWidth;
    }

    @Override
    public final boolean onPreDraw() {
        // Removed first so the hook runs only once, even when it changes layout and another
        // pre-draw pass follows.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        ViewParent parent = view.getParent();
        if (!(parent instanceof View)) {
            // With no View parent there is nothing to measure against; since the listener is
            // already gone, no later correction happens.
            return true;
        }
        View parentView = (View) parent;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int lpMargin = 0;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            lpMargin = ((ViewGroup.MarginLayoutParams) lp).leftMargin
                    + ((ViewGroup.MarginLayoutParams) lp).rightMargin;
        }
        // Example: parent 1080px with padding 24+24 and margins 16+16 gives 1000px. It can be zero
        // or negative before the parent is laid out, and the checks below then skip clamping.
        int parentWidth = parentView.getWidth() - parentView.getPaddingLeft()
                - parentView.getPaddingRight() - lpMargin;
        int maxGap = DensityUtils.dp2px(ad.context, 1.0F);
        ViewGroup.LayoutParams parentLp = parentView.getLayoutParams();
        // When the parent wraps its content, the child's measured width decides. For example,
        // measured 1020, usable 1000, 1dp of 3px: the gap of 20 exceeds 3, so the child is clamped
        // to 1000px.
        if (parentLp != null && parentLp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int totalWidth = view.getMeasuredWidth();
            if (parentWidth > 0 && totalWidth - parentWidth > maxGap) {
                ViewGroup.LayoutParams childLp = view.getLayoutParams();
                if (childLp == null) childLp = new ViewGroup.LayoutParams(parentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                childLp.width = parentWidth;
                view.setLayoutParams(childLp);
                return false;
            }
            return true;
        }
        // expressWidth is in dp; zero or negative means no width was specified.
        if (expressWidth <= 0) {
            // 未指定宽度时铺满父容器
            ViewGroup.LayoutParams childLp = view.getLayoutParams();
            if (childLp == null) childLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(childLp);
            return false;
        }
        // Example: 360dp at density 3 is about 1080px; with 1000px usable, the 80px gap exceeds
        // the tolerance and the view switches to MATCH_PARENT.
        int expressWidthPx = DensityUtils.dp2px(ad.context, expressWidth);
        if (parentWidth > 0 && expressWidthPx - parentWidth > maxGap) {
            // 指定宽度超出父容器时改为铺满
            ViewGroup.LayoutParams childLp = view.getLayoutParams();
            if (childLp == null) childLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(childLp);
            return false;
        }
        // Otherwise the view keeps the width its template gave it; the requested width itself is
        // never set here.
        return true;
    }
}
