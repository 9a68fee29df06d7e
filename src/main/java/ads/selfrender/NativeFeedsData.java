/*
 * Wraps one loaded self-render ad with its data accessor and optional video player view, and hands
 * its text, image and eCPM fields to the host app. Every getter first checks adData, so after
 * release() they log a warning and return an empty string, 0 or null instead of touching the ad.
 * registerSelfRenderViews makes the ad live: it checks the ad's state and finds an alive Activity,
 * then builds a ShakeController over the caller's views and starts exposure tracking. The public
 * downX and downY are read at registration and passed on as the starting touch point.
 */
package ads.selfrender;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zenvero.qualarel.R;
import com.zenvero.qualarel.entity.AdErrorCodes;
import com.zenvero.qualarel.mob.ad.AdDataAccessor;
import com.zenvero.qualarel.mob.ad.AdDataModel;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.AdRegistry;
import com.zenvero.qualarel.mob.ad.self.NMPlayerView;
import com.zenvero.qualarel.mob.ad.self.SelfRenderAd;

import qualarel.support.ActivityUtils;

import java.util.ArrayList;

import logging.DebugLog2;
import logging.ErrorLogger;

import config.AdConfig;

public class NativeFeedsData {

  public SelfRenderAd ad;
  public AdDataAccessor adData;
  public NMPlayerView playerView;
  public Context context;
  /**
   * Starting touch coordinates for ShakeController; they stay -1 until the host sets them.
   */
  public int downX = -1;
  public int downY = -1;
  public boolean active = true;

  public NativeFeedsData(SelfRenderAd obj, AdDataAccessor data, NMPlayerView pv) {
    try {
      this.ad = obj;
      this.adData = data;
      this.playerView = pv;
      this.context = (obj != null) ? obj.appContext : null;
    } catch (Throwable t) {
      ErrorLogger.log("NativeFeedsData", t);
    }
  }

  /**
   * Clear object references to release the video resources when the ad item is no longer being used(for example: the item is
   * destroyed).
   */
  public void release() {
    try {
      // When an ad is present, its own release() is left to deal with the player; the player view
      // is destroyed directly only when there is no ad.
      if (ad != null) {
        try {
          ad.release();
        } catch (Throwable t) {
          ErrorLogger.log("SelfRenderAd", t);
        }
      } else if (playerView != null) {
        playerView.destroy();
      }
    } catch (Throwable t) {
      ErrorLogger.log("NativeFeedsData", t);
    } finally {
      // The finally block clears every reference even if a release step threw, which is what sends
      // each getter below to its empty value.
      ad = null;
      playerView = null;
      adData = null;
      context = null;
      active = false;
    }
  }

  /**
   * CTA means call-to-action. It is a short text encouraging users to make a specific action.
   */
  public String getCta() {
    if (adData == null) {
      DebugLog2.warn("QUALAREL", "getCta error,nativeFeedsData has destroyed");
      return "";
    }

    String cta;
    // Prefers the globally configured CTA text and falls back to the bundled know-more string from
    // the ad data's context; a missing context or any exception ends in an empty string, so
    // callers never get null.
    try {
      cta = AdConfig.ctaText;
      if (TextUtils.isEmpty(cta)) {
        Context context = adData.context;
        if (context != null) {
          cta = context.getString(R.string.qualarel_know_more);
        }
      }
    } catch (Throwable t) {
      ErrorLogger.log("AdDataProxy", t);
      return "";
    }
    if (TextUtils.isEmpty(cta)) {
      return "";
    } else {
      return cta;
    }
  }

  /**
   * ads desc
   */
  public String getDesc() {
    if (adData == null) {
      DebugLog2.warn("QUALAREL", "getDesc error,nativeFeedsData has destroyed");
      return "";
    }
    return adData.getDescription();
  }

  /**
   * eCPM of the ads
   */
  public int getECPM() {
    if (adData == null) {
      DebugLog2.warn("QUALAREL", "getECPM error,nativeFeedsData has destroyed");
      return 0;
    }
    return AdDataUtil.getEcpm(adData.response);
  }

  public String getIconUrl() {
    if (adData == null) {
      DebugLog2.warn("QUALAREL", "getIconUrl error,nativeFeedsData has destroyed");
      return "";
    }
    return adData.getLogoImageUrl();
  }

  public String getImageUrl() {
    if (adData == null) {
      DebugLog2.warn("QUALAREL", "getImageUrl error,nativeFeedsData has destroyed");
      return "";
    }
    return adData.getAdImageUrl();
  }

  /**
   * the video player view of ads
   */

  public NMPlayerView getNMPlayerView() {
    // Gated on adData rather than playerView, so after release it reports the destroyed state the
    // same way as the other getters.
    if (adData == null) {
      DebugLog2.warn("QUALAREL", "getNMPlayerView error,nativeFeedsData has destroyed");
      return null;
    }
    return playerView;
  }

  /**
   * ads title
   */
  public String getTitle() {
    if (adData == null) {
      DebugLog2.warn("QUALAREL", "getTitle error,nativeFeedsData has destroyed");
      return "";
    }
    return adData.getAdTitle();
  }

  /**
   * Binds the ad to the given container and click views.
   *
   * @param container The View in which the advertising content is displayed.
   * @param listener Listen for ads exposure and ads click.
   */

  public void registerSelfRenderViews(Activity activity, View container, ArrayList cv,
      AdInteractionListener listener) {
    // The ad and the touch coordinates are read once, so every later step works on the same
    // values.
    SelfRenderAd obj = ad;
    if (obj == null) {
      return;
    }
    int x = downX;
    int y = downY;
    try {
      if (obj.released) {
        // check ad is destroyed
        DebugLog2.warn("QUALAREL", "registerSelfRenderViews error,ad has destroyed");
        return;
      }

      // pendingExposure is set further down once binding succeeds, so a second call on the same ad
      // stops here.
      if (obj.pendingExposure) {
        // check ads is registered
        DebugLog2.warn("QUALAREL", "registerSelfRenderViews error,ad is showing");
        return;
      }

      // Pick an alive Activity: the given one, the container's, then the ad's own
      Activity safeContext = null;
      // When the container is null, the container step is skipped and the search goes straight to
      // the ad's Activity, then the one held in activityRef.
      try {
        if (ActivityUtils.isAlive(activity)) {
          safeContext = activity;
        } else if (container != null) {
          Activity fromView = ActivityUtils.findActivity(container.getContext());
          if (ActivityUtils.isAlive(fromView)) {
            safeContext = fromView;
          } else if (ActivityUtils.isAlive(obj.activity)) {
            safeContext = obj.activity;
          } else if (obj.activityRef != null) {
            Activity alt = (Activity) obj.activityRef.get();
            if (ActivityUtils.isAlive(alt)) {
              safeContext = alt;
            }
          }
        } else if (ActivityUtils.isAlive(obj.activity)) {
          safeContext = obj.activity;
        } else if (obj.activityRef != null) {
          Activity alt = (Activity) obj.activityRef.get();
          if (ActivityUtils.isAlive(alt)) {
            safeContext = alt;
          }
        }
      } catch (Throwable t) {
        ErrorLogger.log("SelfRenderAd", t);
      }
      // The listener passed in is told directly, with code 70009 and its message from
      // AdErrorCodes, because obj.adListener is not set yet at this point.
      if (!ActivityUtils.isAlive(safeContext)) {
        DebugLog2.warn("QUALAREL", "registerSelfRenderViews error: activity invalid");
        if (listener != null) {
          SelfRenderAd.notifyExposureFailed(70009,
              (String) AdErrorCodes.messages.get(70009),
              listener);
        }
        return;
      }

      if (obj.adData == null || obj.adController == null) {
        DebugLog2.warn("QUALAREL", "registerSelfRenderViews error: ad data unavailable");
        return;
      }

      if (container == null || cv == null || cv.isEmpty()) {
        DebugLog2.log("feedsAdView registerSelfRenderViews error");
        return;
      }

      // Stored before the time check, so the expiry failure below is reported through the ad's own
      // listener field.
      obj.adListener = listener;

      AdDataModel adController = obj.adController;
      // With a cache hit, the ad is valid while now is before cacheStartTime plus cacheEndTime.
      // Otherwise it is valid while now minus obj.endTime is at most obj.startTime: endTime 10,000
      // and startTime 500 pass at now 10,400 (difference 400) and fail at 10,600.
      boolean withinTimeWindow = adController != null
          ? (adController.isCacheHit()
              ? (!adController.isCacheHit()
                  || System.currentTimeMillis()
                  < adController.cacheStartTime + adController.cacheEndTime)
              : (System.currentTimeMillis() - obj.endTime) <= obj.startTime)
          : (System.currentTimeMillis() - obj.endTime) <= obj.startTime;
      if (!withinTimeWindow) {
        if (obj.adListener != null) {
          SelfRenderAd.notifyExposureFailed(70002,
              (String) AdErrorCodes.messages.get(70002),
              obj.adListener);
        }
        return;
      }

      obj.attachActivity(safeContext);

      // The first click view doubles as the exposure view; if it is null, nothing is bound and no
      // ShakeController is created.
      obj.exposureView = (View) cv.get(0);
      if (obj.exposureView == null) {
        DebugLog2.warn("QUALAREL", "registerSelfRenderViews error: first click view is null");
      } else {
        // The ad passes itself as the event listener, so shake and touch callbacks from the
        // controller reach the ad.
        obj.selfRenderView = new ShakeController(container, cv, obj.adData, x, y, obj.adSlot, obj);

        // Marked pending before exposure so that re-entry is blocked, and the ad is removed from
        // AdRegistry at once.
        obj.pendingExposure = true;
        AdRegistry.INSTANCE.removeAdNow(obj);

        // Exposure is recorded only if the ad has not been clicked; visibility polling starts
        // either way.
        if (!obj.clicked) {
          obj.exposeView(obj.exposureView, false, false);
        }

        obj.pollVisibility();
      }
    } catch (Throwable t) {
      ErrorLogger.log("SelfRenderAd", t);
    }
  }
}
