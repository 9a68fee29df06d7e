/*
 * Shows an ad landing page inside a host activity. The constructor resolves the ad unit;
 * setupViews builds a title bar with a back button above an AdWebView; loadLandingUrl chooses the
 * address and loads it. onShow and showLandingPage both run setup before loading, because loading
 * needs the web view that setup creates. A loaded page produces one show broadcast and, when
 * destroyed, one dismiss broadcast.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavex.sdk.base.activity.AdActivity;
import com.milavex.sdk.base.models.MilavexAdUnit;

public class PrivacyHelper extends BaseActivityDelegate {
    public PrivacyHelper(Activity activity, MilavexAdUnit adUnit, Bundle extras, String broadcastId, DelegateListener shellHostListener) {
        super(activity, broadcastId, shellHostListener);
        this.adUnit = adUnit;
        // A unit found by the uuid in extras replaces the one passed in; if the uuid is unknown,
        // the passed unit is kept.
        if (extras != null) {
            String unitId = extras.getString("key_adunit_uuid");
            MilavexAdUnit unit = AdUnitFactory.findByUuid(unitId);
            if (unit != null) {
                this.adUnit = unit;
            }
        }

        // Without any unit the page cannot be built, so a show failure is broadcast and the host
        // activity is closed.
        if (this.adUnit == null) {
            broadcastAction("action.land.page.show.fail");
            ((AdActivity) getHost()).closeAd();
        } else {
            getActivity().getWindow().addFlags(1024);
        }

    }

    View backButton;

    private MilavexAdUnit adUnit;

    /**
     * Makes sure the dismiss broadcast in onDestroy goes out at most once.
     */
    private boolean dismissReported = false;

    /**
     * Set once a URL has been handed to the web view; a dismiss is reported only after that.
     */
    private boolean pageLoaded = false;

    private RelativeLayout titleBar;

    private TextView titleText;

    AdWebView webView;

    /**
     * Creates the web view once. If creation throws, the ad is closed and webView stays null,
     * which skips the layout step.
     */
    private void setupViews() {
        if (this.webView == null) {
            try {
                this.webView = new AdWebView(getActivity());
                this.webView.setScrollBarStyle(0);
                this.webView.setAdUnit(this.adUnit);
                this.webView.setWebChromeClient(new LandPageChromeClient(this));
            } catch (Throwable e) {
                AdLog.error("create land page webview error: ", e);
                ((AdActivity) this.hostActivity).closeAd();
            }
        }
        // A web view that already has a parent is left alone, so repeated calls never attach it
        // twice.
        if (this.webView != null && this.webView.getParent() == null) {
            LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(-1, -1);
            LinearLayout adLayout = new LinearLayout(getActivity());
            adLayout.setOrientation(1);
            // The title bar is built once and reused. Its back button is 20dp square with a 10dp
            // top and left margin, half of size.
            if (this.titleBar == null) {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-1, -1);
                rlp.addRule(13);

                int size = DensityUtils.dpToPx(20.0f);
                RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(size, size);
                backParams.addRule(15);
                backParams.addRule(9);
                backParams.setMargins(size / 2, size / 2, 0, 0);
                this.backButton = new ImageView(this.context);
                ((ImageView) this.backButton).setImageBitmap(AdIcon.BACK.getBitmap());
                ((ImageView) this.backButton).setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.backButton.setClickable(true);
                this.backButton.setId(AppInfoHolder.generateViewId());
                this.backButton.setOnClickListener(new LandPageBackListener(this));

                this.titleBar = new RelativeLayout(this.context);
                this.titleBar.setLayoutParams(rlp);
                this.titleBar.setBackgroundColor(Color.WHITE);

                this.titleBar.addView(this.backButton, backParams);
                this.titleText = new TextView(this.context);
                this.titleText.setTextColor(Color.BLACK);
                this.titleText.setTextSize(18.0f);
                // The title starts as GONE and takes no space in the bar.
                this.titleText.setVisibility(View.GONE);
                RelativeLayout.LayoutParams title = new RelativeLayout.LayoutParams(-2, -2);
                title.addRule(13);
                this.titleBar.addView(this.titleText, title);

            }
            // The bar has a fixed 48dp height, and the web view fills the rest of the vertical
            // layout.
            LinearLayout.LayoutParams tbp = new LinearLayout.LayoutParams(-1, DensityUtils.dpToPx(48.0f));
            adLayout.addView(this.titleBar, tbp);

            adLayout.addView(this.webView, webParams);

            ((AdActivity) this.hostActivity).setContentView(adLayout);

            this.webView.setDownloadListener(new LandPageDownloadListener(this));
        }
    }

    /**
     * The address is chosen in this order: unitExt.url when unitExt exists and dpStatus is 4;
     * otherwise the macro-replaced landing page when getLandUrl is empty; otherwise getLandUrl as
     * it is.
     */
    private void loadLandingUrl() {
        if (this.webView == null) {
            return;
        }
        String landPageUrl = this.adUnit.getLandingPage();
        final String fLandingPageUrl = this.adUnit.getMacroCommon().replaceMacros(landPageUrl);
        AdConfig2 unitExt = this.adUnit.unitExt;
        if (unitExt != null && this.adUnit.dpStatus == 4) {
            this.webView.loadUrl(unitExt.url);
        } else if (TextUtils.isEmpty(this.adUnit.getLandUrl())) {
            this.webView.loadUrl(fLandingPageUrl);
        } else {
            this.webView.loadUrl(this.adUnit.getLandUrl());
        }
        // Set as soon as loading starts, not when the page finishes.
        this.pageLoaded = true;
        if (this.broadcastId != null) {
            ActionReporter.broadcast(this.broadcastId, "action.land.page.show");
        } else {
            AdLog.warn("Tried to broadcast a video event without a broadcast identifier to send to.");
        }

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onShow() {
        setupViews();
        loadLandingUrl();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Dismiss is reported only for a loaded page and only once. The click listener is then
        // dropped and the web view destroyed before the base class cleans up.
        if (this.pageLoaded && !this.dismissReported) {
            this.dismissReported = true;
            if (this.broadcastId != null) {
                ActionReporter.broadcast(this.broadcastId, "action.land.page.dismiss");
            } else {
                AdLog.warn("Tried to broadcast a video event without a broadcast identifier to send to.");
            }

        }
        if (this.backButton != null) {
            this.backButton.setOnClickListener(null);
            this.backButton = null;
        }
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    public void showLandingPage() {
        setupViews();
        loadLandingUrl();
    }

    public static TextView getTitleText(PrivacyHelper privacyHelper) {
        return privacyHelper.titleText;
    }

    public static MilavexAdUnit getAdUnit(PrivacyHelper privacyHelper) {
        return privacyHelper.adUnit;
    }

}
