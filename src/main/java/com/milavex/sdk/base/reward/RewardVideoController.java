/*
 * Runs a full-screen page that plays several reward ads inside one MultiRewardContainer. The
 * constructor resolves the ad units from the bundle's uuid list and sets the window flags and
 * orientation from the primary unit. setupView then builds the container only when more than one
 * unit resolved; otherwise it logs an error and finishes the host page. Where the show action is
 * sent directly, in setupView and notifyShow, showToMediaCallBack makes each unit report it once.
 * With a configured delay, a posted RewardDelayCallback handles the show action instead. Lifecycle
 * calls go to the container, and static accessors open the private fields and sendAction to other
 * classes.
 */
package com.milavex.sdk.base.reward;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.milavex.sdk.base.activity.AdActivity;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.core.AdConfigUtils;
import com.milavex.sdk.core.AdHost;
import com.milavex.sdk.core.AdLoader;
import com.milavex.sdk.core.AdLoader2;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AdPageBase;
import com.milavex.sdk.core.AdUnitFilter;
import com.milavex.sdk.core.AdUnitHelper;
import com.milavex.sdk.core.TaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RewardVideoController extends AdPageBase {
    /**
     * Starts from the unit's base params and config map, and adds reward_video_max only when it
     * differs from 60 (a value of 30 is added, 60 is not). It then adds the total, index, real
     * total and price type, plus disableShake as 1 when the request asks for it. rPrice is added
     * only when interValue exceeds the price; for example, 120 against a price of 100 adds 100.
     */
    public static HashMap buildRewardParams(RewardVideoController video2rewardBase, MilavexAdUnit milavexAdUnit) {
        HashMap map = AdUnitHelper.buildParams(milavexAdUnit, milavexAdUnit.getAdConfig().mapValue());
        int i = milavexAdUnit.rewardVideoMax;
        if (i != 60) {
            map.put("reward_video_max", Integer.valueOf(i));
        }
        try {
            AdConfigUtils.appendParams(milavexAdUnit, map);
            map.put("total", milavexAdUnit.total);
            map.put("index", milavexAdUnit.index);
            map.put("rTotal", milavexAdUnit.realTotal);
            map.put("price_t", milavexAdUnit.calcType);
            if (milavexAdUnit.interValue > milavexAdUnit.getPrice()) {
                map.put("rPrice", Integer.valueOf(milavexAdUnit.getPrice()));
            }
            if (milavexAdUnit.getAdRequest() != null && milavexAdUnit.getAdRequest().disableShake) {
                map.put("disableShake", 1);
            }
        } catch (Exception unused) {
            // the base params are still returned when the extra ones fail
        }
        return map;
    }

    public static MultiRewardContainer getRewardView(RewardVideoController controller) {
        return controller.rewardView;
    }

    public static MilavexAdUnit getAdUnit(RewardVideoController controller) {
        return controller.adUnit;
    }

    public static void notifyShow(RewardVideoController controller) {
        MilavexAdUnit unit = controller.adUnit;
        // Only the first call for a unit sends the show action, the same guard that setupView
        // uses.
        if (unit != null && !unit.showToMediaCallBack) {
            unit.showToMediaCallBack = true;
            controller.sendAction("action.reward.video.show");
        }
    }

    public static AdHost getHostOf(RewardVideoController controller) {
        return controller.getHost();
    }

    public static AdHost getAdHost(RewardVideoController controller) {
        return controller.getHost();
    }

    public static boolean isRewardReady(RewardVideoController controller) {
        return controller.rewardReady;
    }

    /**
     * Returns the value it stores, so a caller can set and test the flag in one expression.
     */
    public static boolean setRewardReady(RewardVideoController controller, boolean ready) {
        controller.rewardReady = ready;
        return ready;
    }

    public static void postAction(RewardVideoController controller, String action) {
        controller.sendAction(action);
    }

    public static void dispatchAction(RewardVideoController controller, String action) {
        controller.sendAction(action);
    }

    public static List getAdUnits(RewardVideoController controller) {
        return controller.adUnits;
    }

    /**
     * The primary unit, which decides orientation, show delay and the session manager, and may be
     * null.
     */
    private final MilavexAdUnit adUnit;
    private final List adUnits;
    /**
     * Null until setupView finds more than one unit, and null again after onDestroy, so callers
     * check it or catch the failure.
     */
    private MultiRewardContainer rewardView;
    private boolean rewardReady = false;

    public RewardVideoController(Activity activity, MilavexAdUnit milavexAdUnit, Bundle bundle, String str, AdHost adListener) {
        super(activity, str, adListener);
        this.adUnit = milavexAdUnit;
        this.adUnits = loadAdUnits(bundle);
        // full screen without a title bar
        getActivity().requestWindowFeature(1);
        getActivity().getWindow().addFlags(1024);
        // Page setup comes after the title feature and fullscreen flag, because Android accepts
        // requestWindowFeature only before window content is added.
        setupPage(activity, getOrientation(), bundle, milavexAdUnit);
    }

    // 7: sensor portrait, 6: sensor landscape
    private int getOrientation() {
        MilavexAdUnit nonMultiAd = adUnit;
        // A missing unit falls back to portrait, the same as a portrait unit.
        return (nonMultiAd == null || nonMultiAd.isPortrait()) ? 7 : 6;
    }

    /**
     * UUIDs that AdLoader2 cannot find are skipped, so the list can be shorter than the bundle's
     * list while keeping its order. A null bundle or list gives an empty list.
     */
    private List loadAdUnits(Bundle bundle) {
        ArrayList adUnits = new ArrayList();
        if (bundle != null) {
            ArrayList<String> uuids = bundle.getStringArrayList("uuidList");
            if (uuids != null && !uuids.isEmpty()) {
                Iterator it = uuids.iterator();
                while (it.hasNext()) {
                    String uuid = (String) it.next();
                    MilavexAdUnit mInterstitialAdUnit = AdLoader2.findByUuid(uuid);
                    if (mInterstitialAdUnit != null) {
                        adUnits.add(mInterstitialAdUnit);
                    }
                }
            }
        }
        return adUnits;
    }

    @Override
    public MilavexAdUnit getCurrentAdUnit() {
        try {
            // Any failure, such as no container yet or an index outside the list, yields null
            // rather than an exception.
            return (MilavexAdUnit) adUnits.get(rewardView.getCurrentIndex());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onReward() {
        // Does nothing after onDestroy or when no container was built.
        if (rewardView != null) {
            rewardView.showRewardGranted();
            rewardView.refreshState();
        }
    }

    @Override
    public void setupView() {
        super.setupView();
        prepareContainer();
        // A single unit is not handled here, so the page finishes itself. In that case the host
        // must be an AdActivity, or the cast throws.
        if (adUnits != null && adUnits.size() > 1) {
            rewardView = new MultiRewardContainer(getContext());
            rewardView.setupAdUnits(adUnits, new RewardGetListener(this));
            getContainer().addView(rewardView, new ViewGroup.LayoutParams(-1, -1));
        } else {
            AdLog.error("MultiRewardViewController setupView: adUnits empty or single, should use RewardViewController");
            if (getHost() != null) {
                ((AdActivity) getHost()).finishPage();
            }
        }
        if (AdConfigUtils.isDelayedShow(adUnit)) {
            TaskScheduler.postDelayed(new RewardDelayCallback(this), AdConfigUtils.getShowDelay(adUnit));
        } else if (adUnit != null && !adUnit.showToMediaCallBack) {
            adUnit.showToMediaCallBack = true;
            sendAction("action.reward.video.show");
        }
    }

    @Override
    public void onDestroy() {
        if (rewardView != null) {
            rewardView.releaseViews();
            // Nulling the field turns later onReward, onPause and onResume calls into no-ops.
            rewardView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (rewardView != null) {
            rewardView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (rewardView != null) {
            rewardView.onResume();
        }
    }

    /**
     * The first time no manager is set, creates an AdLoader, stores it on the unit and returns
     * what the unit's getter gives back. Returns null when there is no primary unit.
     */
    public AdUnitFilter getSessionManager() {
        MilavexAdUnit mInterstitialAdUnit = adUnit;
        if (mInterstitialAdUnit == null) {
            return null;
        }
        AdUnitFilter sessionManager = mInterstitialAdUnit.getSessionManager();
        if (sessionManager == null) {
            AdLoader loader = new AdLoader();
            adUnit.setSessionManager(loader);
            sessionManager = adUnit.getSessionManager();
        }
        return sessionManager;
    }
}
