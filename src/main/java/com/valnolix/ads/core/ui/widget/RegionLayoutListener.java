package com.valnolix.ads.core.ui.widget;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valnolix.ads.R;

/**
 * One-shot layout listener that sizes the express region's content box and gives it a background.
 */
public final class RegionLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final RelativeLayout contentLayout;
    public final ExpressRegionLayout layout;

    public RegionLayoutListener(ExpressRegionLayout layout, RelativeLayout contentLayout) {
        this.layout = layout;
        this.contentLayout = contentLayout;
    }

    @Override
    public final void onGlobalLayout() {
        // Removed first, so the sizing runs only once, on the first layout pass.
        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        // The width fills the region layout minus the horizontal margins: a 1080 px layout with 40
        // px on each side gives 1000 px.
        params.width = this.layout.getWidth() - params.rightMargin - params.leftMargin;
        // With animation on, an animated border drawable is created, stored on the layout as its
        // region drawable, and started; otherwise a static drawable resource is used.
        if (this.layout.withAnimation) {
            this.layout.regionDrawable = new AnimatedBorderRegionDrawable(this.layout.getContext());
            contentLayout.setBackground(this.layout.regionDrawable);
            this.layout.regionDrawable.start();
        } else {
            contentLayout.setBackgroundResource(R.drawable.valnolix_region_bg_80);
        }
    }
}
