/*
 * Lays out a banner with a header pinned to the top, 2dp down, and the ad title below the view
 * with id 10200001, 5dp lower. It fills these from the ad unit in bindData. The header is hidden
 * when headerText is empty, so only the title shows.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.milavex.sdk.base.models.MilavexAdUnit;

public class AdTitleBanner extends PathDrawView {
    public AdTitleBanner(Context context) {
        super(context);
    }

    @Override
    public void bindData(final Bundle properties, MilavexAdUnit adUnit) {
        this.headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.headerParams.setMargins(0, DensityUtils.dpToPixels(2.0f), 0, 0);
        addView(this.headerView, this.headerParams);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DensityUtils.dpToPx(5.0f), 0, 0);
        lp.addRule(RelativeLayout.BELOW, 10200001);
        addTitleView(adUnit, lp, "");
        // Only visibility is changed here: the header stays in the layout but is GONE when there
        // is no text.
        if (TextUtils.isEmpty(this.headerText)) {
            this.headerView.setVisibility(View.GONE);
        }
    }
}
