/*
 * Full-screen page that plays a rewarded video for one ad unit through RewardOneView. The
 * constructor makes the host window titleless and fullscreen and sets it up in landscape or
 * portrait. onCreate adds the view, tracks a "show" event with built params, and sends the show
 * action either at once or later through DelayShowTask. onClose sends the reward action once and
 * schedules InterstitialShowCallback after a random delay, and the other lifecycle calls are
 * passed on to the view. The static helpers let the listener and task classes reach this page's
 * private state.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.reward.RewardOneView;

import java.util.HashMap;
import java.util.Random;

public class RewardVideoPage extends AdPageBase {
    private final MilavexAdUnit adUnit;
    private RewardOneView rewardView;
    private boolean rewardGetSent = false;

    public RewardVideoPage(Activity activity, MilavexAdUnit adUnit, Bundle extras, String clickUrl, AdPageListener listener) {
        super(activity, clickUrl, listener);
        this.adUnit = adUnit;
        // Feature 1 is Window.FEATURE_NO_TITLE and flag 1024 is FLAG_FULLSCREEN; the feature must
        // be requested before content is set.
        this.getHost().requestWindowFeature(1);
        this.getHost().getWindow().addFlags(1024);
        this.setup(activity, this.getOrientation(), extras, this.adUnit);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.initLayout();
        this.rewardView = new RewardOneView(this.context, this.adUnit, false, true);
        this.rewardView.pageListener = new RewardViewListener(this);
        this.getRootLayout().addView(this.rewardView, new ViewGroup.LayoutParams(-1, -1));
        // The session manager is cast to AdLoader to reach trackEventWithParams.
        if (this.getSessionManager() != null) {
            ((AdLoader) this.getSessionManager()).trackEventWithParams(this.adUnit, "show", this.buildParams());
        }
        if (AdConfigUtils.isDelayShow(this.adUnit)) {
            AdLog.debug("delayShow inter enter");
            ThreadUtils.postDelayed((ThreadUtils.Task) new DelayShowTask(this), AdConfigUtils.getDelayShowTime(this.adUnit));
        } else {
            // showToMediaCallBack lives on the ad unit, so the show action goes out at most once
            // per ad unit; reportShow applies the same check on the delayed path.
            if (!this.adUnit.showToMediaCallBack) {
                this.adUnit.showToMediaCallBack = true;
                this.sendAction("action.reward.video.show");
            }
        }
    }

    private int getOrientation() {
        // 6 and 7 are ActivityInfo SCREEN_ORIENTATION_SENSOR_LANDSCAPE and SENSOR_PORTRAIT; a null
        // ad unit falls through to portrait.
        return this.adUnit != null && !this.adUnit.isPortrait() ? 6 : 7;
    }

    @NonNull
    private HashMap buildParams() {
        HashMap extraParams = AdUnitHelper.buildBaseParams(this.adUnit, this.adUnit.getAdConfig().mapValue());
        int rewardVideoMax = this.adUnit.rewardVideoMax;
        // The key is added only when the value differs from 60: 30 adds reward_video_max=30, while
        // 60 leaves it out.
        if (rewardVideoMax != 60) {
            extraParams.put("reward_video_max", rewardVideoMax);
        }

        AdConfigUtils.appendParams(this.adUnit, extraParams);
        return extraParams;
    }

    @Override
    public void onClose() {
        // Without a view, onClose does nothing and no reward is reported.
        if (this.rewardView != null) {
            this.reportGet();
            // nextInt(1000) yields 0 to 999, so the follow-up task runs 500 to 1499 ms later.
            ThreadUtils.postDelayed((ThreadUtils.Task) new InterstitialShowCallback(this), (long) (new Random().nextInt(1000) + 500));
        }
    }

    @Override
    public void onDestroy() {
        if (this.rewardView != null) {
            this.rewardView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (this.rewardView != null) {
            this.rewardView.resume();
        }

    }

    @Override
    public void onPause() {
        if (this.rewardView != null) {
            this.rewardView.pause();
        }

    }

    /**
     * Guarded by rewardGetSent, so the reward action and the reward_get_succ event go out at most
     * once per page, whichever caller reaches here first.
     */
    public void reportGet() {
        if (!this.rewardGetSent) {
            this.rewardGetSent = true;
            this.sendAction("action.reward.video.get");
            if (this.getSessionManager() != null) {
                this.getSessionManager().trackEvent(this.adUnit, "reward_get_succ");
            }
        }

    }

    /**
     * Creates and stores an AdLoader on the ad unit when none is set, so later calls share one
     * instance; returns null only when there is no ad unit.
     */
    public AdUnitFilter getSessionManager() {
        if (this.adUnit != null) {
            AdUnitFilter sessionManager = this.adUnit.getSessionManager();
            if (sessionManager == null) {
                sessionManager = new AdLoader();
                this.adUnit.setSessionManager(sessionManager);
            }

            return sessionManager;
        } else {
            return null;
        }
    }

    public static void reportShow(com.milavex.sdk.core.RewardVideoPage theIns) {
        if (!theIns.adUnit.showToMediaCallBack) {
            theIns.adUnit.showToMediaCallBack = true;
            theIns.sendAction("action.reward.video.show");
        }

    }

    public static MilavexAdUnit getAdUnit(com.milavex.sdk.core.RewardVideoPage theIns) {
        return theIns.adUnit;
    }

    public static HashMap getExtraParams(com.milavex.sdk.core.RewardVideoPage theIns) {
        return theIns.buildParams();
    }

    public static void sendEvent(com.milavex.sdk.core.RewardVideoPage theIns, String action) {
        theIns.sendAction(action);
    }

    public static RewardOneView getRewardView(com.milavex.sdk.core.RewardVideoPage theIns) {
        return theIns.rewardView;
    }

    public static AdPageListener getBaseListener(com.milavex.sdk.core.RewardVideoPage theIns) {
        return theIns.getListener();
    }
}
