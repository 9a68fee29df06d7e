/*
 * Wraps one loaded native ad and turns it into a template-rendered view with express-style
 * callbacks. render() checks state and hands the work to NativeExpressRenderTask on the main
 * thread. That task calls renderLayout, which builds the template view, sizes it, installs an
 * ExpressAdEventListener on the native ad and binds clicks. The destroyed, exposed and expressView
 * fields are read and set by that listener and task during render and close. Bidding, pause/resume
 * and extras are forwarded to the NativeAdImpl behind the SdkConfig.
 */
package com.valnolix.ads.core.nativeex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.utils.ThreadUtils;
import com.valnolix.ads.common.video.VideoPlayerView;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.modle.AdConfig;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.AdErrorCode;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;
import com.valnolix.ads.core.modle.LoadParams;
import com.valnolix.ads.core.modle.SlotSettings;
import com.valnolix.ads.core.nativead.ValnoLixNativeAdData;
import com.valnolix.ads.core.nativead.NativeAdImpl;
import com.valnolix.ads.core.nativead.SdkConfig;
import com.valnolix.ads.core.ui.ImageBlurBackground;
import com.valnolix.ads.core.utils.NativeTemplateRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Express 模板广告。承载原生模板渲染路径，对外表现为 Express API。
 */
public class NativeExpressAd implements IValnoLixBiddingAdData {

    public final Context context;
    /**
     * Set by destroy() and by the close event; once true, render fails and destroy() returns at
     * once.
     */
    public boolean destroyed;
    public final ValnoLixAdSlot adSlot;
    public final SdkConfig nativeAd;
    public final AdConfig adData;
    /**
     * Non-null from a successful render until close or destroy; while set, another render is
     * refused.
     */
    public FrameLayout expressView;
    public boolean exposed;

    public NativeExpressAd(@NonNull Context context,
                           @NonNull ValnoLixAdSlot adSlot,
                           @NonNull SdkConfig nativeAd) {
        this.context = context;
        this.adSlot = adSlot;
        this.nativeAd = nativeAd;
        // Built from a new LoadParams with nothing set on it here, not from the slot;
        // NativeTemplateRenderer receives it.
        this.adData = new LoadParams().build();
    }

    public boolean isValid() {
        return !destroyed && nativeAd != null;
    }

    // ── ExpressAd 公共 API ─────────────────────────

    public void destroy() {
        // Makes destroy idempotent; it also skips the teardown when a close event has already done
        // it.
        if (destroyed) return;
        destroyed = true;
        AdLog.debug("ValnoLixNativeExpressAdItem destroy");
        if (nativeAd != null) {
            ((NativeAdImpl) nativeAd).destroy();
        }
        // Video players are released before the view is detached from its parent.
        releaseViews(expressView);
        ImageBlurBackground.releaseInTree(expressView);
        if (expressView != null && expressView.getParent() instanceof ViewGroup) {
            ((ViewGroup) expressView.getParent()).removeView(expressView);
        }
        expressView = null;
    }

    @NonNull
    public ValnoLixNativeAdData getAdData() {
        return nativeAd;
    }

    @Override
    public long getEcpm() {
        // These forwarders cast the SdkConfig to NativeAdImpl; with no native ad, eCPM is 0 and
        // extras are null.
        return nativeAd != null ? ((NativeAdImpl) nativeAd).ecpm : 0L;
    }

    @Nullable
    public View getExpressAdView() {
        return expressView;
    }

    @Override
    public Map<String, String> getExtra() {
        return nativeAd != null ? ((NativeAdImpl) nativeAd).getExtra() : null;
    }

    @Override
    public void notifyLoss(float winPriceCent, IValnoLixBiddingAdData.LOSS_REASON lossReason, String winnerAppid) {
        if (nativeAd != null) {
            ((NativeAdImpl) nativeAd).notifyLoss(winPriceCent, lossReason, winnerAppid);
        }
    }

    @Override
    public void notifyWin(float secondPriceCent) {
        if (nativeAd != null) {
            ((NativeAdImpl) nativeAd).notifyWin(secondPriceCent);
        }
    }

    public void onPause() {
        if (nativeAd != null) {
            AdLog.debug("onPause");
            ((NativeAdImpl) nativeAd).onPause();
        }
    }

    public void onResume() {
        if (nativeAd != null) {
            AdLog.debug("onResume");
            ((NativeAdImpl) nativeAd).onResume();
        }
    }

    public void render(ValnoLixNativeExpressADListener listener) {
        // A null listener is only logged because there is nowhere to report the failure.
        if (listener == null) {
            AdLog.error("ValnoLixNativeExpressAdItem render: interactionListener must not be null");
            return;
        }
        if (destroyed) {
            listener.onRenderFail(new AdError.Builder().fromAdErrorCode(AdErrorCode.RENDER_HAD_DESTROY).build());
            return;
        }
        // A built view or a recorded exposure means this wrapper has already been shown, so each
        // wrapper renders at most once.
        if (expressView != null || exposed) {
            listener.onRenderFail(new AdError.Builder().fromAdErrorCode(AdErrorCode.RENDER_HAD_EXPOSED).build());
            return;
        }

        NativeExpressRenderTask task = new NativeExpressRenderTask(this, listener);
        // View work must run on the main thread; a posted task can run after destroy(), so the
        // task repeats the destroyed check.
        if (ThreadUtils.isMainThread()) {
            task.run();
        } else {
            ThreadUtils.mainHandler.post(task);
        }
    }

    // ── 内部工具 ─────────────────────────────

    /** 递归按 tag 查找 View */
    public static View findViewByTag(@Nullable View root, String tag) {
        if (root == null) return null;
        // Depth-first, pre-order search where the first match wins; tag must be non-null because
        // equals is called on it.
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewByTag(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void releaseViews(@Nullable View view) {
        if (view == null) return;
        // A player is released and its children are not visited; other groups are searched
        // recursively.
        if (view instanceof VideoPlayerView) {
            ((VideoPlayerView) view).release();
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseViews(group.getChildAt(i));
            }
        }
    }

    public static void notifyRenderFail(AdError error, ValnoLixNativeExpressADListener listener) {
        if (listener == null) return;
        // A null error is replaced by UNKNOWN, so the listener always receives an error object.
        listener.onRenderFail(error != null ? error
                : new AdError.Builder().fromAdErrorCode(AdErrorCode.UNKNOWN).build());
    }

    /** 渲染布局（主线程执行） */
    public static void renderLayout(NativeExpressAd ad, SdkConfig nativeData,
                                    AdItem item,
                                    ValnoLixNativeExpressADListener listener) {
        NativeTemplateRenderer renderer = new NativeTemplateRenderer(ad.adData);
        FrameLayout adView = renderer.createTemplateView(ad.context, item, ad.adSlot);
        // A null template view fails with RENDER_LESS_CONTAINER before any wrapper state is
        // changed.
        if (adView == null) {
            notifyRenderFail(new AdError.Builder().fromAdErrorCode(AdErrorCode.RENDER_LESS_CONTAINER).build(), listener);
            return;
        }

        int expressWidth = ad.adSlot.getExpressViewWidth();
        // The width correction waits for pre-draw because the parent's size is only known after
        // the view is attached and laid out.
        adView.getViewTreeObserver().addOnPreDrawListener(new ExpressWidthPreDrawListener(ad, adView, expressWidth));

        int expressHeight = ad.adSlot.getExpressViewHeight();
        // Height is given in dp and applied at once, for example 250dp at density 2 gives 500px;
        // zero or negative keeps the template height.
        if (expressHeight > 0) {
            ViewGroup.LayoutParams h = adView.getLayoutParams();
            if (h == null) h = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            h.height = DensityUtils.dp2px(ad.context, expressHeight);
            adView.setLayoutParams(h);
        }

        // State is recorded before binding so that the event listener's close handling finds this
        // view.
        ad.expressView = adView;
        ad.exposed = false;

        ExpressAdEventListener eventListener = new ExpressAdEventListener(ad, listener);
        NativeAdImpl nativeImpl = (NativeAdImpl) nativeData;
        // From here, events from the native ad reach this wrapper's listener.
        nativeImpl.eventListener = eventListener;

        List<View> clickableViews = null;
        SlotSettings slotSettings = item.slotSettings;
        // A clickLimit of 1 restricts clicks to the view tagged as the CTA; otherwise
        // clickableViews stays null, which the log below calls the whole view.
        boolean clickLimitOn = slotSettings != null && slotSettings.clickLimit == 1;

        if (clickLimitOn) {
            View cta = findViewByTag(adView, "jt_express_cta");
            if (cta != null) {
                clickableViews = new ArrayList<>(1);
                clickableViews.add(cta);
            } else {
                AdLog.error("ValnoLixNativeExpressAdItem click-limit on but CTA not found, fallback to whole view");
            }
        }

        // The close button is null when the template has no view with this tag.
        View closeBtn = findViewByTag(adView, "jt_express_close");
        nativeImpl.bindAdToView(ad.context, adView, clickableViews, closeBtn);

        // Success is reported only after the view is bound.
        listener.onRenderSuccess(adView);
    }

}
