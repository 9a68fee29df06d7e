/*
 * Lays out the banner content across the top of its RelativeLayout parent with a 2 dp top margin,
 * then places the description view below the view with ID 10200002 and hides it when there is no
 * description text.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.milavex.sdk.base.models.MilavexAdUnit;

public class TopBannerView extends PathDrawView {
    public TopBannerView(Context context) {
        super(context);
    }

    @Override
    public void initLayout(Bundle bundle, MilavexAdUnit adUnit) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and rule 10 is ALIGN_PARENT_TOP.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        layoutParams.addRule(10);
        layoutParams.setMargins(0, DensityUtils.dipToPx(2.0f), 0, 0);
        setupContent(adUnit, layoutParams, "");
        this.descParams.setMargins(0, DensityUtils.dpToPx(5.0f), 0, 0);
        // Rule 3 is BELOW, which anchors the description under that view.
        this.descParams.addRule(3, 10200002);
        addView(this.descView, this.descParams);
        if (TextUtils.isEmpty(this.descText)) {
            this.descView.setVisibility(GONE);
        }
    }
}
