/*
 * Wraps one loaded AdItem as the native ad handed to the app, copying its display fields at
 * construction and building a video player only for material type 2. bindAdToView is the entry
 * point: it wires click and touch listeners, ties orientation-based impression tracking of
 * playable ads to view attachment and lifecycle callbacks, and starts a visibility check.
 * markExposed fires the exposure callback and impression report at most once, and handleClick
 * reports only the first click but opens the deeplink every time. Volatile flags gate repeat work
 * across threads, and destroy tears down listeners, trackers, the pending exposure task and the
 * player.
 */
package com.valnolix.ads.core.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valnolix.ads.common.lifecycle.LifecycleManager;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.track.TrackingManager;
import com.valnolix.ads.common.track.event.BidEvent;
import com.valnolix.ads.common.track.event.ImpressionEvent;
import com.valnolix.ads.common.track.event.InteractionTrackingEvent;
import com.valnolix.ads.common.utils.DeeplinkOpener;
import com.valnolix.ads.common.utils.ThreadUtils;
import com.valnolix.ads.common.utils.ViewUtils;
import com.valnolix.ads.common.utils.ViewVisibleListener;
import com.valnolix.ads.common.video.VideoConfig;
import com.valnolix.ads.common.video.VideoPlayerFactory;
import com.valnolix.ads.common.video.VideoPlayerView;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.ValnoLixAssets;
import com.valnolix.ads.core.controller.TouchClickListener;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.AdErrorCode;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.modle.AppInformation;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;
import com.valnolix.ads.core.modle.SlotSettings;
import com.valnolix.ads.core.ui.widget.NativeShakeView;
import com.valnolix.ads.core.utils.AdPreloader;
import com.valnolix.ads.core.utils.OrientationTracker;
import com.valnolix.ads.core.utils.VideoProgressTracker;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeAdImpl implements SdkConfig {

	public NativeAdEventListener eventListener;
	public final InteractionTrackingEvent trackEvent;

	/**
	 * Set by markExposed before any other work, so the exposure callback, impression report and
	 * delayed task happen at most once per instance.
	 */
	public volatile boolean exposed = false;
	/**
	 * Set by the first handleClick that has a listener; after that, clicks are no longer reported
	 * and startImpressionTracking returns early.
	 */
	public volatile boolean clicked = false;
	public volatile boolean destroyed = false;
	public volatile boolean released = false;

	public ViewGroup container;

	public final AdItem adData;

	public final String title;
	public final String description;
	public final int adMaterialType;
	public final String creativeId;
	public final String imgUrl;
	public final String coverUrl;
	public final ArrayList<String> imgUrls;
	public final List imageInfoList;
	public final long ecpm;
	public final String downloadUrl;
	public final String logoUrl;
	public final AppInformation appInformation;

	/**
	 * Null unless adMaterialType is 2, so getAdMediaView returns null for other material types.
	 */
	public final VideoPlayerView mediaView;

	public ViewVisibleListener visibilityObserver;
	public TouchClickListener clickTouchListener;

	public View attachedView;
	public AttachStateListener attachListener;
	public boolean shakeTriggered;
	public OrientationTracker impressionTracker;
	public NativeShakeView shakeView;

	/**
	 * Taken from isPlayable; only playable ads get an orientation tracker, a shake view and
	 * attach-state handling.
	 */
	public final boolean shakeEnabled;

	public DelayedExposureTask exposureTask;

	public NativeAdImpl(AdItem adItem) {
		adData = adItem;
		title = adItem.getAdInfo().getTitle();
		description = adItem.getAdInfo().getDescription();
		adMaterialType = adItem.getAdInfo().getMaterialType();
		imgUrl = adItem.getAdInfo().getLandingPage();
		imageInfoList = adItem.getAdInfo().getImageInfoList();
		ecpm = adItem.getAdInfo().getEcpm();
		logoUrl = adItem.getAdInfo().getLogoUrl();
		downloadUrl = adItem.getAdInfo().getDownloadUrl();
		creativeId = adItem.getAdInfo().getCreativeId();
		appInformation = adItem.getAppInformation();
		coverUrl = adItem.getAdInfo().getVideoUrl();

		// imgUrls holds at most one URL: imgUrl when the material type is 1 and imgUrl is
		// non-empty, otherwise coverUrl if non-empty, otherwise nothing; for example type 2 with a
		// cover URL gives a one-element list holding that cover.
		imgUrls = new ArrayList<>();
		if (adMaterialType == 1 && !TextUtils.isEmpty(imgUrl)) {
			imgUrls.add(0, imgUrl);
		} else if (!TextUtils.isEmpty(coverUrl)) {
			imgUrls.add(0, coverUrl);
		}

		AdPreloader.preloadAssets(adItem);
		// Must come after adMaterialType and coverUrl are assigned, since createVideoView reads
		// both; the download URL is what the player is given as its data source.
		mediaView = createVideoView(ValnoLixAdSdk.getAppContext(), adItem.getAdInfo().getDownloadUrl(), adData.getSlotSettings());

		trackEvent = new InteractionTrackingEvent(3, adData.getRequestId());
		long currentTimeMillis = System.currentTimeMillis();
		shakeEnabled = this.adData.isPlayable();
	}

	public static AdItem getAdData(NativeAdImpl nativeAd) {
		return nativeAd.adData;
	}

	/**
	 * Binds clicks on the given views, defaulting to the container itself when the list is null or
	 * empty; every view shares one TouchClickListener but gets its own ClickListener.
	 */
	public void bindClickListeners(ViewGroup group, List list, View view) {
		boolean touchEnabled = false;
		if (list == null) {
			list = new ArrayList();
		}
		if (list.size() == 0) {
			list.add(group);
		}
		container = group;
		// The touch listener is built with trackEvent, the same event handleClick fills with size
		// and click-control data before reporting it.
		clickTouchListener = new TouchClickListener(group, this.trackEvent);
		for (View view2 : (List<View>) list) {
			view2.setOnTouchListener(clickTouchListener);
			view2.setOnClickListener(new ClickListener(this));
		}
		if (view != null) {
			// The extra interaction view always gets a FlaggedClickListener, but the touch
			// listener only when showTimes is 1; the flag passed along records which case applied.
			if (this.adData.slotSettings.showTimes == 1) {
				touchEnabled = true;
			}
			if (touchEnabled) {
				view.setOnTouchListener(clickTouchListener);
			}
			view.setOnClickListener(new FlaggedClickListener(this, touchEnabled));
		}
	}

	/**
	 * Starts orientation-based impression tracking only for a live, unclicked, unreleased ad whose
	 * bound view is attached to a window, shown by a non-null window token.
	 */
	public void startImpressionTracking() {
		if (this.destroyed || this.clicked || this.released || this.attachedView == null || this.attachedView.getWindowToken() == null) {
			return;
		}
		// Registration failures are swallowed so tracking can still start.
		try {
			LifecycleManager.getInstance().register(this.lifecycleCallback);
		} catch (RuntimeException unused) {
		}
		// A previous tracker is stopped; it is kept only when paused, which handleClick sets after
		// a click, otherwise dropped so a fresh one is built below.
		if (this.impressionTracker != null) {
			this.impressionTracker.stop();
			if (!this.impressionTracker.paused) {
				this.impressionTracker = null;
			}
		}
		if (this.impressionTracker == null) {
			this.impressionTracker = this.shakeEnabled ? new OrientationTracker() : null;
		}
		// Non-playable ads end here with no tracker, and a paused or already active tracker is
		// never restarted.
		if (this.impressionTracker == null || this.impressionTracker.active || this.impressionTracker.paused) {
			return;
		}
		this.impressionTracker.start(this.adData, new ImpressionCallback(this));
	}

	public void stopImpressionTracking() {
		if (this.impressionTracker != null) {
			this.impressionTracker.stop();
		}
	}

	/**
	 * Returns null for any material type other than 2; otherwise builds a player showing the cover
	 * image, applies the slot's mute and sound settings, and attaches a VideoProgressTracker for
	 * this ad.
	 */
	public VideoPlayerView createVideoView(Context context, String videoUrl, SlotSettings slotSettings) {
		if (adMaterialType != 2) {
			return null;
		}
		VideoPlayerView createPlayer = VideoPlayerFactory.createPlayer(context, adData.requestId);
		createPlayer.setBackgroundColor(-16777216);
		createPlayer.loadCoverImage(coverUrl, ImageView.ScaleType.FIT_CENTER);
		createPlayer.setScaleType(1);

		VideoConfig config = createPlayer.getConfig();
		config.muted = slotSettings.mutedOverride;
		config.sound = slotSettings.isAudioAllowed();
		createPlayer.applyConfig(config);
		createPlayer.setPlayerListener(new VideoProgressTracker(adData));
		createPlayer.setDataSource(videoUrl);
		return createPlayer;
	}

    public static void markExposed(NativeAdImpl nativeAdImpl, ViewGroup adView) {
        // Only expose once
        if (nativeAdImpl.exposed) return;
        // The flag is set before listeners or tracking run, so a re-entrant call from them returns
        // immediately.
        nativeAdImpl.exposed = true;

		AdLog.debug("onAdExposed");
        if (nativeAdImpl.eventListener != null) {
            nativeAdImpl.eventListener.onAdExposed();
        }

		// The impression report needs the view for its size and the ad info for ecpm; failures are
		// only logged, so the delayed task and observer release below still happen.
		if (adView != null && nativeAdImpl.adData != null
				&& nativeAdImpl.adData.adInfo != null) {
			try {
				ImpressionEvent event = new ImpressionEvent(
						nativeAdImpl.adData.requestId,
						nativeAdImpl.adData.adInfo.ecpm
				);
				event.width = adView.getWidth();
				event.height = adView.getHeight();
				int[] location = new int[2];
				adView.getLocationOnScreen(location);
				// report
				TrackingManager.track(nativeAdImpl.adData.trackingUrls.impressionUrls, event);
			} catch (Exception e) {
				AdLog.error("trackImpression error: " + e.getMessage());
			}
		} else {
			AdLog.error("trackImpression skipped: adData or container is null");
		}

		// Schedule the delayed exposure task when the slot settings enable it
		if (nativeAdImpl.adData != null && nativeAdImpl.adData.slotSettings != null) {
			// The delay comes from videoHeight, clamped at zero, so -5 becomes 0; the task is
			// scheduled only when bit 0 of priority is set, so priority 3 schedules it and 2 does
			// not.
			int delay = nativeAdImpl.adData.slotSettings.videoHeight;
			if (delay < 0) {
				delay = 0;
			}
			if ((1 & nativeAdImpl.adData.slotSettings.priority) != 0) {
				// The view is held through a SoftReference, so the pending task alone does not
				// keep it strongly reachable; destroy removes this task from
				// ThreadUtils.mainHandler.
				nativeAdImpl.exposureTask = new DelayedExposureTask(nativeAdImpl, new SoftReference<>(adView));
				ThreadUtils.postDelayed(nativeAdImpl.exposureTask, delay);
			}
		}

        if (nativeAdImpl.visibilityObserver != null) {
            nativeAdImpl.visibilityObserver.release();
        }
    }

	/**
	 * clickControl is 1 when adData or slotSettings is missing or cooldown is 1, else 0; it goes
	 * into trackEvent.ccb and gates onAdClicked, so with cooldown 0 the click is still reported
	 * and the deeplink opened but the listener is not told.
	 */
	public void handleClick() {
		int clickControl = 0;
		if (adData == null || adData.slotSettings == null || adData.slotSettings.cooldown == 1) {
			clickControl = 1;
		}
		if (trackEvent != null) {
			if (container != null) {
				// Layout size is preferred and measured size is the fallback; if both are 0, the
				// event keeps its earlier width or height.
				int width = container.getWidth();
				if (width <= 0) {
					width = container.getMeasuredWidth();
				}
				width = Math.max(width, 0);
				if (width > 0) {
					trackEvent.width = width;
				}
				int height = container.getHeight();
				if (height <= 0) {
					height = container.getMeasuredHeight();
				}
				height = Math.max(height, 0);
				if (height > 0) {
					trackEvent.height = height;
				}
			}

			trackEvent.ccb = clickControl;
		}

		// Only the first click with a listener set is reported: it pauses the impression tracker
		// and sends the click URLs; without a listener no click URL is sent at all.
		if (eventListener != null && !clicked) {
			if (clickControl != 0) {
				AdLog.debug("onAdClicked");
				eventListener.onAdClicked();
			}
			clicked = true;
			if (impressionTracker != null) {
				impressionTracker.paused = true;
			}
			if (adData != null && trackEvent != null) {
				TrackingManager.track(adData.trackingUrls.clickUrls, trackEvent);
			}
		}

		// The deeplink is attempted on every click, including repeats after the first.
		DeeplinkOpener.openDeeplink(ValnoLixAdSdk.getAppContext(), adData, trackEvent, null);
	}

	/**
	 * Records the view's hashCode against this ad's request id in the static map shared by all
	 * instances, even when an observer already exists; a second call keeps the first observer.
	 */
	public void observeVisibility(ViewGroup adView) {
		try {
			String adId = adData.requestId;
			groupAdIds.put(adView.hashCode(), adId);
			if (visibilityObserver != null) {
				AdLog.error("had set visible listener");
				return;
			}

			visibilityObserver = ViewUtils.startVisibilityCheck(adView, new VisibilityListener(this, adView));
			visibilityObserver.tag = adData.requestId;
		} catch (Exception e) {
			AdLog.error("Error setting up visibility observer");
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getAdMaterialType() {
		return adMaterialType;
	}

	@Override
	public String getImgUrl() {
		return imgUrl;
	}

	@Override
	public List getImgUrls() {
		return imgUrls;
	}

	@Override
	public List getImageInfoList() {
		return imageInfoList;
	}

	@Override
	public Bitmap getSdkLogoBitmap() {
		return ValnoLixAssets.getAsset2Bitmap(ValnoLixAdSdk.getAppContext(), "valnolix/ic_jt_logo_with_text.webp");
	}

	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	@Override
	public Map getExtra() {
		// Returns the ad's own extras map when present, otherwise an immutable empty map, so
		// callers never get null.
		if (adData != null && adData.adInfo != null && adData.adInfo.extras != null) {
			return adData.adInfo.extras;
		}
		return Collections.emptyMap();
	}

	@Override
	public View getAdMediaView() {
		return mediaView;
	}

	@Override
	public View getShakeView(Context context) {
		// Lazily creates one shake view for playable ads and returns that same view on later
		// calls, whatever context is passed; for non-playable ads it returns null.
		if (!shakeEnabled || shakeView != null) {
			return shakeView;
		}
		shakeView = new NativeShakeView(context);
		return shakeView;
	}

	@Override
	public AppInformation getAppInformation() {
		return appInformation;
	}

	@Override
	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public String getCreativeId() {
		return creativeId;
	}

	@Override
	public long getEcpm() {
		return ecpm;
	}

	@Override
	public void notifyWin(float price) {
		// Reports a bid_win event to the URLs from getResources, using this ad's ecpm cast to int.
		TrackingManager.track(adData.getResources(), new BidEvent((int) ecpm, 1, "bid_win", adData.requestId));
	}

	@Override
	public void notifyLoss(float winnerEcpm, IValnoLixBiddingAdData.LOSS_REASON lossReason, String adRequestId) {
		// Reports a bid_fail event to the URLs from getResourceExtras, with the winner's ecpm
		// truncated to int (12.9 becomes 12) and the loss reason's code.
		TrackingManager.track(adData.getResourceExtras(), new BidEvent((int) winnerEcpm, lossReason.code, "bid_fail", adData.requestId));
	}

	@Override
	public void hideVideoMute() {
		VideoPlayerView videoPlayerView = mediaView;
		if (videoPlayerView == null) {
			return;
		}
		// Views must be changed on the main thread, so calls from other threads have the change
		// posted to the main handler.
		if (ThreadUtils.isMainThread()) {
			videoPlayerView.setMuteButtonVisible(false);
		} else {
			ThreadUtils.mainHandler.post(new VideoMuteHideTask(videoPlayerView));
		}
	}

	@Override
	public void setVideoListener(final NativeVideoListener listener) {
        if (mediaView != null) {
            mediaView.setNativeVideoListener(listener);
        }
    }

	@Override
	public void setNativeAdEventListener(NativeAdEventListener listener) {
		this.eventListener = listener;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	/**
	 * Pause and resume map onto impression tracking; resume still passes startImpressionTracking's
	 * checks, so it does nothing after a click or destroy.
	 */
	@Override
	public void onPause() {
		AdLog.debug("onPause");
		stopImpressionTracking();
	}

	@Override
	public void onResume() {
		AdLog.debug("onResume");
		startImpressionTracking();
	}

	@Override
	public void bindAdToView(Context context, ViewGroup adView, List views, View interactionView) {
		try {
			// Without a container nothing is bound, and the listener gets onShowError with
			// RENDER_LESS_CONTAINER.
			if (adView == null) {
				final AdErrorCode errorCode = AdErrorCode.RENDER_LESS_CONTAINER;
				if (eventListener != null) {
					eventListener.onShowError(new AdError.Builder().fromAdErrorCode(errorCode).build());
				}
				return;
			}
			bindClickListeners(adView, views, interactionView);
			// For playable ads, state from a previous binding (lifecycle registration, attach
			// listener, running tracker) is cleared before the new view is attached, so rebinding
			// does not leave listeners on the old view.
			if (shakeEnabled) {
				try {
					LifecycleManager.getInstance().unregister(lifecycleCallback);
				} catch (RuntimeException unused) {
				}
				if (attachedView != null && attachListener != null) {
					attachedView.removeOnAttachStateChangeListener(attachListener);
				}
				attachListener = null;
				attachedView = null;
				stopImpressionTracking();
				attachedView = adView;
				attachListener = new AttachStateListener(this);
				adView.addOnAttachStateChangeListener(attachListener);
				// Tracking starts here only if the view is already attached to a window; otherwise
				// nothing is started at bind time.
				if (attachedView != null && attachedView.getWindowToken() != null) {
					try {
						LifecycleManager.getInstance().register(lifecycleCallback);
					} catch (RuntimeException unused2) {
					}
					startImpressionTracking();
				}
			}
			// Visibility observation runs for every ad, playable or not.
			observeVisibility(adView);
		} catch (Exception e) {
			// Binding errors are only printed; the caller gets no callback.
			e.printStackTrace();
		}

	}

	@Override
	public void destroy() {
		AdLog.debug("destroy");
		eventListener = null;
		clickTouchListener = null;
		if (visibilityObserver != null) {
			visibilityObserver.release();
			visibilityObserver = null;
		}
		try {
			LifecycleManager.getInstance().unregister(lifecycleCallback);
		} catch (RuntimeException unused) {
		}
		if (attachedView != null && attachListener != null) {
			attachedView.removeOnAttachStateChangeListener(attachListener);
		}
		attachListener = null;
		attachedView = null;
		stopImpressionTracking();
		if (impressionTracker != null) {
			impressionTracker.stop();
			impressionTracker = null;
		}
		if (shakeView != null) {
			shakeView.hide();
			shakeView = null;
		}
		// groupAdIds is static, so this clears the entries recorded by every NativeAdImpl, not
		// just this one.
		groupAdIds.clear();
		destroyed = true;
		if (exposureTask != null) {
			ThreadUtils.mainHandler.removeCallbacks(exposureTask);
			exposureTask = null;
		}
        if (mediaView != null) {
			mediaView.release();
        }
    }

	/**
	 * Static and shared by all instances: maps a container's hashCode to the request id of the ad
	 * observing it.
	 */
	public static final HashMap<Integer, String> groupAdIds = new HashMap<>();

	/**
	 * A single callback instance, so each register and unregister call refers to the same object.
	 */
	public final LifecycleCallback lifecycleCallback = new LifecycleCallback(this);
}
