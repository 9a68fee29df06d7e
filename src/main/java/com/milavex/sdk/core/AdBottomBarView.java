/*
 * Builds a bottom bar for an ad. After construction, buildLayout adds three children: an ad logo
 * at the left, an empty container beside it, and a clickable close image at the right.
 * getInfoContainer hands that container to callers so they can fill it.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.milavex.sdk.R;

public class AdBottomBarView extends FrameLayout {

    /**
     * Stays null until buildLayout runs, so getInfoContainer returns null before then.
     */
    private FrameLayout infoContainer;

    public FrameLayout getInfoContainer() {
        return infoContainer;
    }

    public AdBottomBarView(Context context) {
        super(context);
    }

    /**
     * Each call adds three more children and replaces infoContainer with a new container.
     */
    public void buildLayout(View.OnClickListener closeClickListener, int mode) {

        ImageView mAdIcon = new ImageView(getContext());
        mAdIcon.setImageResource(R.drawable.milavex_image_ad_logo);
        mAdIcon.setAdjustViewBounds(true);
        mAdIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                DensityUtils.dp(12.0f));
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        addView(mAdIcon, lp);


        infoContainer = new FrameLayout(getContext());
        // Sized 22dp square and placed 34dp from the left edge, to the right of the logo.
        lp = new LayoutParams(DensityUtils.dp(22.0f), DensityUtils.dp(22.0f));
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lp.leftMargin = DensityUtils.dp(34.0f);
        addView(infoContainer, lp);

        ImageView imageView = new ImageView(this.getContext());
        imageView.setImageResource(R.drawable.milavex_image_ad_close);
        // No params are passed here, so the image gets this FrameLayout's default
        // FrameLayout.LayoutParams. That makes the cast below hold, and width and height are then
        // overwritten.
        addView(imageView);
        lp = (LayoutParams) imageView.getLayoutParams();
        float temp = 25.0f;
        // Mode 2 shrinks the close image from 25dp to 20dp square. Every other mode keeps 25dp.
        if (mode == 2){
            temp = 20.0f;
        }
        lp.width = DensityUtils.dp(temp);
        lp.height = DensityUtils.dp(temp);
        // Only horizontal gravity is set, so the close image sits top right, not vertically
        // centred like the other two.
        lp.gravity = Gravity.RIGHT;
        imageView.setLayoutParams(lp);
        imageView.setOnClickListener(closeClickListener);
    }
}
