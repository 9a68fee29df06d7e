/*
 * Holds per-ad display settings and routes ad clicks to a deeplink, a download, a mini program or
 * the browser. applyAdSettings copies values from the unit's setting map into public fields, and
 * mapValue exports the non-default ones under short keys. For download clicks, initFourElements
 * must store the activity and listener before showDownloadDialog can build the privacy dialog.
 * openDownload asks for confirmation on large packages, checks the system download manager for a
 * repeat, then starts or resolves the download. The unit, activity and shake sensor are held
 * weakly, and destroy releases the sensor, the dialog and the listener.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.base.activity.BaseAdActivity;
import com.milavex.sdk.base.manager.AdLifecycleManager;
import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.models.point.PointAd;
import com.milavex.sdk.base.view.PrivacyDialog;
import com.milavex.sdk.share.common.network.TrackRequest;
import com.milavex.sdk.share.network.Request;
import com.milavex.sdk.share.network.RequestQueue;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable, but the unit, activity and sensor references are transient, so a deserialized copy
 * keeps only the plain settings and getUnit returns null.
 */
public abstract class DownloadDialog implements Serializable {
   /**
    * mapValue writes the exported settings under KEY_SKIP_TIME through KEY_SENSITIVITY and
    * KEY_IS_DISABLE_OPEN_IN_APP.
    */
   public static final String KEY_SKIP_TIME = "skip_t";
   public static final String KEY_BTN_STYLE = "btn_s";
   public static final String KEY_SHAKE_AD = "shake_ad";
   public static final String KEY_PLAY_MUTE = "play_mute";
   public static final String KEY_TOTAL_TIME = "total_t";
   public static final String KEY_FULL_CLICK = "full_c";
   public static final String KEY_CLOSE_POSITION = "close_p";
   public static final String KEY_SENSITIVITY = "senty";
   public static final String KEY_IS_DISABLE_OPEN_IN_APP = "dis_open_inapp";
   public static final String KEY_IS_IMPRESSION_PERCENT = "impress_p";
   public static final String KEY_IS_IMPRESSION_TIME = "impress_t";
   public static final String KEY_MISTAKE_CLICK_RATE = "mistake_r";
   public static final String BUCKET_ID = "bucket_id";
   public interface AdClickListener {
      /**
       * Returning true tells handleUrlAction that the click was fully handled, so its own routing
       * by interaction type is skipped.
       */
      boolean onAdClickAndHandleAction(boolean isClick, String btnStr);
   }

   public static final String KEY_CLOSE_STYLE = "close_s";
   public static final String S2_PRICE = "s2_price";
   /**
    * Click-source codes; getMotionPortal returns "1", "12" or "13" from this set depending on the
    * motion type.
    */
   public static final String PORTAL_CLICK_MOTION_END = "1";
   public static final String PORTAL_CLICK_CTACLICK = "2";
   public static final String PORTAL_CLICK_WEBVIEW_HOST = "3";
   public static final String PORTAL_CLICK_TRY_PLAY = "9";
   public static final String PORTAL_CLICK_MOTION_SLOPE = "13";
   public static final String PORTAL_CLICK_MOTION_FO = "14";
   public static final String PORTAL_CLICK_FULLCLICK = "11";
   public static final String PORTAL_CLICK_AUTO_OPEN = "5";
   public static final String PORTAL_CLICK_SLIDE = "6";
   public static final String PORTAL_CLICK_RED_PACKET = "7";
   public static final String PORTAL_CLICK_IMG_DAILOG = "8";
   public static final String PORTAL_CLICK_OPEN_ENTRY = "10";
   public static final String PORTAL_CLICK_MOTION_WRING = "12";
   public static final String PORTAL_CLICK_MISTAKE = "4";

   private static final long serialVersionUID = 2L;

   /**
    * Weak so that this object does not keep the ad unit alive; every use must cope with get()
    * returning null.
    */
   private final transient WeakReference unitRef;
   private transient WeakReference activityRef;
   private String downloadUrl;
   private PrivacyDialog privacyDialog;
   private PrivacyDialog.DialogListener privacyListener;
   private boolean showSizeWarning = true;
   /**
    * These defaults stay in effect until applyAdSettings finds the matching key in the unit's
    * settings.
    */
   public int skipTime = 5;
   public int btnStyle = 0;
   public int shakeType = 1;
   public int motionType = 1;
   public int autoPlayMuted = 0;
   public int enableFullScreenClick = 1;
   public int nativeIsAutoClose = 0;
   public int close_position = 0;
   public int skipType = 0;
   public int smallBtn = 0;
   public int cacheV = 0;
   public int sensitivity = 0;
   public boolean isDisableOpenInApp = false;
   public Boolean userVideoMute = null;
   public int impressionPercent = 50;
   public int impressionTime = 1;
   /**
    * Sensor listener registered by setShakeMotion; it is released in destroy or when another
    * listener replaces it.
    */
   private transient WeakReference motionRef;
   /**
    * Remembers that a click already happened, so a sensor attached later still gets the
    * interaction notice.
    */
   private boolean hasInteracted;
   /**
    * Keeps showDownloadDialog from showing the privacy dialog a second time while it is already
    * up.
    */
   public boolean isDialogShow;
   private AdClickListener adClickListener;

   public DownloadDialog(MilavexAdUnit unit) {
      unitRef = new WeakReference(unit);
   }

   public static ResultCallback createCallback(String finalUrl) {
      return createUrlCallback(finalUrl);
   }

   private MilavexAdUnit getUnit() {
      return unitRef == null ? null : (MilavexAdUnit) unitRef.get();
   }

   /**
    * An attached AdClickListener may consume the click first; otherwise the unit's interaction
    * type picks the action. Type 2 opens a deeplink, and type 3 shows the privacy dialog or starts
    * the download depending on SDK config. Type 4 tries a deeplink, then a mini program, then the
    * browser, and any other type opens the browser.
    */
   public void handleUrlAction(View clickableView, MilavexAdUnit unit, final String urlToCheck) {
      try {
         // Runs before the listener check, so the interaction is recorded even when the listener
         // consumes the click.
         onAdInteraction();
         if (this.adClickListener != null && this.adClickListener.onAdClickAndHandleAction(true, urlToCheck)) {
            return;
         }

         if (unit == null) {
            return;
         }

         switch (unit.getInteractionType()) {
            case 2:
               this.openDeeplink(unit);
               return;
            case 3:
               if (AdSdkConfig.getInstance().isShowDialog()) {
                  // The activity is resolved from the clicked view, so the dialog attaches to the
                  // screen that shows the ad.
                  Activity topActivity = ViewActivityResolver.findActivity(clickableView);
                  this.initFourElements(topActivity, unit, new FourElementsListener(this));
                  this.showDownloadDialog();
               } else {
                  this.openDownload();
               }
               break;
            case 4:
               if (!TextUtils.isEmpty(unit.getDeeplinkUrl())) {
                  this.openDeeplink(unit);
               } else if (!InteractionHelper.openMiniProgram(unit)) {
                  DeeplinkHandler.openBrowserDefaultContext(unit, "handleWXMiniProgram");
               }
               break;
            default:
               DeeplinkHandler.openBrowserDefaultContext(unit, "handleUrlAction");
         }
      } finally {
         return;
      }

   }

   /**
    * Keys that are absent leave the current field value untouched. Any exception is reported and
    * logged, and fields assigned before it keep their new values.
    */
   public void applyAdSettings(MilavexAdUnit unit) {
      if (unit != null) {
         Map<String, SettingValue> settings = unit.getSettingMap();
         if (settings != null) {
            try {
               if (settings.get("adSkipTime") != null) {
                  this.skipTime = AdConfigUtils.getInt(settings, "adSkipTime");
               }

               if (settings.containsKey("sensitivity")) {
                  this.sensitivity = AdConfigUtils.getInt(settings, "sensitivity");
               }

               if (settings.containsKey("shakeAdType")) {
                  this.shakeType = AdConfigUtils.getInt(settings, "shakeAdType", 1);
               }

               if (settings.containsKey("shakeType")) {
                  this.motionType = AdConfigUtils.getInt(settings, "shakeType", 1);
                  // Out-of-range motion types fall back to 1, so a configured 5 becomes 1.
                  if (this.motionType < 1 || this.motionType > 3) {
                     this.motionType = 1;
                  }
               }

               if (settings.get("adBtnStyle") != null) {
                  this.btnStyle = AdConfigUtils.getInt(settings, "adBtnStyle");
               }

               if (settings.get("autoPlayMuted") != null) {
                  this.autoPlayMuted = AdConfigUtils.getInt(settings, "autoPlayMuted");
               }

               if (settings.get("skipType") != null) {
                  this.skipType = AdConfigUtils.getInt(settings, "skipType");
               }

               if (settings.get("smallBtn") != null) {
                  this.smallBtn = AdConfigUtils.getInt(settings, "smallBtn");
               }

               if (settings.get("cacheV") != null) {
                  this.cacheV = AdConfigUtils.getInt(settings, "cacheV");
               }

               if (settings.get("close_position") != null) {
                  this.close_position = AdConfigUtils.getInt(settings, "close_position");
               }

               if (settings.get("isOpenInApp") != null) {
                  // Only a numeric value of exactly 1 sets the flag; any other number clears it.
                  this.isDisableOpenInApp = settings.get("isOpenInApp").value.longValue() == 1L;
               }

               if (settings.get("enableFullScreenClick") != null) {
                  this.enableFullScreenClick = AdConfigUtils.getInt(settings, "enableFullScreenClick");
               }

               if (unit.getAdRequest() != null && unit.getAdRequest().request != null) {
                  // Whenever the unit carries a request, that request's mute preference replaces
                  // userVideoMute.
                  this.userVideoMute = unit.getAdRequest().request.getVideoMute();
               }

               AdLog.debug("------AdSetting Video nativeSkipTime: " + this.skipTime + " nativeBtnStyle: " + this.btnStyle + " shakeType: " + this.shakeType + " motionType: " + this.motionType + " autoPlayMuted: " + this.autoPlayMuted + " close_position: " + this.close_position + " sensitivity: " + this.sensitivity);
            } catch (Exception e) {
               CrashReporter.reportException(e);
               AdLog.error("------AdSetting Video Exception: " + e.getMessage());
            }
         }
      }
   }

   /**
    * Only settings that differ from their defaults are written, so a consumer treats a missing key
    * as the default. If anything throws, the map holds whatever was added before that point.
    */
   public HashMap<String, Object> mapValue() {
      HashMap<String, Object> map = new HashMap<>();

      try {
         if (this.skipTime > 0) {
            map.put(KEY_SKIP_TIME, this.skipTime);
         }

         if (this.btnStyle > 0) {
            map.put(KEY_BTN_STYLE, this.btnStyle);
         }

         if (this.cacheV > 0) {
            map.put("cacheV", this.cacheV);
         }

         // The shake entry is written only when shakeType is 0, and motion type 1 is exported as
         // 0, so motionType 1 gives shake_ad=0 and motionType 3 gives shake_ad=3.
         if (this.shakeType == 0) {
            map.put(KEY_SHAKE_AD, this.motionType == 1 ? 0 : this.motionType);
         }

         if (this.autoPlayMuted > 0) {
            map.put(KEY_PLAY_MUTE, this.autoPlayMuted);
         }

         if (this.unitRef.get() != null && ((MilavexAdUnit)this.unitRef.get()).skipTotalTime > 0) {
            map.put(KEY_TOTAL_TIME, ((MilavexAdUnit)this.unitRef.get()).skipTotalTime);
         }

         // Full-screen click is exported only when it is turned off, as full_c=0.
         if (this.enableFullScreenClick == 0) {
            map.put(KEY_FULL_CLICK, this.enableFullScreenClick);
         }

         if (this.close_position > 0) {
            map.put(KEY_CLOSE_POSITION, this.close_position);
         }

         if (this.sensitivity > 0) {
            map.put(KEY_SENSITIVITY, this.sensitivity);
         }

         if (this.isDisableOpenInApp) {
            map.put(KEY_IS_DISABLE_OPEN_IN_APP, this.isDisableOpenInApp);
         }

         AdRequestData adRequest = this.getUnit().getAdRequest();
         // Once the request has been exposed, consumers are told to disable shaking.
         if (adRequest != null && adRequest.hasExposed) {
            map.put("disableShake", 1);
         }
      } catch (Exception ignored) {
      }

      return map;
   }

   /**
    * The lambda captures finalUrl and stamps it on a PointAd result; data of any other type is
    * left alone.
    */
   private static ResultCallback createUrlCallback(final String finalUrl) {
      return data -> setFinalUrl(finalUrl, data);
   }

   private static void setFinalUrl(String finalUrl, Object data) {
      if (!(data instanceof PointAd)) {
         return;
      }
      PointAd pointAd = (PointAd) data;
      pointAd.setFinal_url(finalUrl);
   }

   /**
    * A null unit returns before the listener is stored, and a null activity keeps any activity
    * stored earlier. showDownloadDialog reads the stored activity, so this must run first.
    */
   public void initFourElements(Activity activity, MilavexAdUnit unit, PrivacyDialog.DialogListener listener) {
      if (unit == null) {
         return;
      }

      if (activity != null) {
         this.activityRef = new WeakReference(activity);
      }

      this.privacyListener = listener;
   }

   /**
    * Notifies the current sensor if it is still alive and its sensorType is below 7, and records
    * the interaction for sensors attached later.
    */
   public void onAdInteraction() {
      this.hasInteracted = true;
      if (this.motionRef != null) {
         MotionSensorHelper.SensorListener sensor = (MotionSensorHelper.SensorListener)this.motionRef.get();
         if (sensor != null && sensor.sensorType < 7) {
            sensor.onAccuracyChanged2(4);
         }
      }

   }

   /**
    * Large packages first ask for confirmation. A URL this object already handed to the system
    * download manager that is still in progress only shows a toast. Otherwise the URL is resolved
    * through a tracking request or downloaded directly.
    */
   public void openDownload() {
      MilavexAdUnit unit = this.getUnit();
      if (unit != null && !TextUtils.isEmpty(unit.getDownloadUrl())) {
         // Large packages ask the user for confirmation before downloading
         if ((unit.getAppSize() / 1024 / 1024 <= 0 ? unit.getAppSize() : unit.getAppSize() / 1024) / 1024 > 400 && this.showSizeWarning) {
            try {
               Activity activity = AdLifecycleManager.getTopActivity();
               // Without a live activity no dialog can be shown, so the method logs a warning and
               // returns without downloading.
               if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                  HashMap map = new HashMap();
                  map.put("title", "要下载APP包体大于300M,是否继续下载");
                  map.put("continueText", "继续下载");
                  map.put("exitText", "取消下载");
                  SkipInterceptDialog dialog = new SkipInterceptDialog(activity, map);
                  // The confirmation listener receives this object; this branch returns without
                  // starting the download.
                  dialog.setListener(new ConfirmDialogListener(this));
                  dialog.show();
                  return;
               }

               AdLog.warn("RewardView_one", "Context is not Activity type, cannot show dialog");
            } catch (Throwable ignored) {
            }

            return;
         }

         // Runs before the duplicate check, so the app-install service is toggled even when the
         // download is already in progress.
         ServiceController.controlService("appinstall_service", AdSdkConfig.getInstance().getAddAppPos() == 2);

         // Check whether the last started URL is still pending or running in the system download manager
         boolean isDownloading = false;
         // downloadUrl is set only by the direct-download branch below, so the check is skipped
         // until such a download has started.
         if (!TextUtils.isEmpty(this.downloadUrl)) {
            Cursor cursor = null;
            try {
               DownloadManager manager = AdEventReporter.getDownloadManager();
               if (manager != null) {
                  DownloadManager.Query query = new DownloadManager.Query();
                  // 3 is the bitwise OR of DownloadManager.STATUS_PENDING (1) and STATUS_RUNNING
                  // (2).
                  query.setFilterByStatus(3);
                  cursor = manager.query(query);
                  if (cursor.moveToFirst()) {
                     new ArrayList<>();
                     do {
                        String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                        // Each row's uri column is compared case-insensitively, and the first
                        // match ends the scan.
                        if (!TextUtils.isEmpty(uri) && this.downloadUrl.equalsIgnoreCase(uri)) {
                           isDownloading = true;
                           break;
                        }
                     } while (cursor.moveToNext());
                  }
               }
            } catch (Throwable e) {
               AdLog.error("isDownloading error", e);
            } finally {
               // Closed in finally, so the cursor is released even when a column lookup throws.
               if (cursor != null) {
                  cursor.close();
               }
            }
         }

         if (isDownloading) {
            try {
               // A duration of 1 is Toast.LENGTH_LONG.
               Toast.makeText(MilaVexSdk.getInstance().getContext(), "正在下载", 1).show();
            } catch (Throwable ignored) {
            }

            return;
         }

         String downloadUrl = unit.getDownloadUrl();
         // Macros in the stored URL are replaced with runtime values before the URL is requested
         // or downloaded.
         String realUrl = unit.getMacroCommon().replaceMacros(downloadUrl);
         // Sub-interaction type 1 sends the URL as a tracking request whose callback continues the
         // download. Without a default queue, it is reported as a download failure that carries
         // the resolved URL.
         if (unit.getSubInteractionType() == 1) {
            Request request = new TrackRequest(realUrl, new DownloadRequestCallback(this, realUrl));
            RequestQueue requestQueue = RequestQueueManager.getDefaultQueue();
            if (requestQueue == null) {
               downloadFailStats(this.getUnit(), createUrlCallback(realUrl));
            } else {
               request.setTag("GDTRequestConvert");
               requestQueue.add(request);
            }
         } else {
            // Stored so that a repeated click on this URL is caught by the download-manager check
            // above.
            this.downloadUrl = realUrl;
            AdEventReporter.startDownload(realUrl, getUnit());
         }
      }

   }

   public static void downloadFailStats(MilavexAdUnit unit, ResultCallback listen) {
      CrashReporter.trackEvent("download_failed", "", unit, null, listen);
   }

   private void openDeeplink(MilavexAdUnit unit) {
      AdLog.debug("openDeeplink --safeLoadUrl openDeeplink " + AdSdkConfig.getInstance().getDpPage());
      // DP page mode 1 opens the deeplink without an activity; other values go through
      // BaseAdActivity.
      if (AdSdkConfig.getInstance().getDpPage() == 1) {
         DeeplinkHandler.openDeeplink((Activity)null, unit);
      } else {
         BaseAdActivity.startDeeplink(true, unit);
      }

   }

   /**
    * Returns true when the privacy dialog was shown, or when it was torn down because the activity
    * had gone away. Returns false when there is no unit, no rendered dialog, or the dialog is
    * already showing.
    */
   public boolean showDownloadDialog() {
      Activity activity = null;
      if (this.activityRef != null) {
         Activity activity2 = (Activity)this.activityRef.get();
         if (activity2 != null) {
            activity = activity2;
         }
      }

      if (this.getUnit() == null) {
         return false;
      } else {
         // The dialog is created lazily and only once, and only when there is a live activity and
         // the unit carries privacy data.
         if (activity != null && this.getUnit().getPrivacyMap() != null && this.privacyDialog == null) {
            this.privacyDialog = new PrivacyDialog(activity, this.getUnit());
            this.privacyDialog.setOnPrivacyClickListener(new PrivacyDialogCallback(this));
         }

         if (this.privacyDialog != null && this.privacyDialog.isRenderSuccess() && !this.isDialogShow) {
            if (activity != null) {
               boolean isFinishing = activity.isFinishing();
               boolean isDestroyed = activity.isDestroyed();
               if (!isFinishing && !isDestroyed) {
                  this.privacyDialog.show();
                  this.isDialogShow = true;
                  return true;
               }
            }

            // The activity is missing, finishing or destroyed, so the dialog is discarded and a
            // later call can build a new one.
            this.isDialogShow = false;
            this.privacyDialog.dismiss();
            this.privacyDialog.destroy();
            this.privacyDialog = null;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Each step checks for null before acting, so a second call changes nothing.
    */
   public void destroy() {
      if (this.motionRef != null) {
         try {
            MotionSensorHelper.SensorListener sensor = (MotionSensorHelper.SensorListener)this.motionRef.get();
            if (sensor != null) {
               sensor.start();
            }
         } catch (Throwable e) {
            AdLog.error("BaseAdConfig destroy motion error ", e);
         }

         this.motionRef = null;
      }

      if (this.privacyDialog != null) {
         this.privacyDialog.dismiss();
         this.privacyDialog.destroy();
         this.privacyDialog = null;
         this.isDialogShow = false;
      }

      if (this.privacyListener != null) {
         this.privacyListener = null;
      }

   }

   public void setOnAdClickListener(AdClickListener listener) {
      this.adClickListener = listener;
   }

   /**
    * Replacing a different live sensor calls start() on the old one, as destroy does; passing the
    * same listener skips that, and null clears the reference. A click recorded earlier is replayed
    * to the new sensor.
    */
   public void setShakeMotion(MotionSensorHelper.SensorListener listener) {
      if (this.motionRef != null) {
         try {
            MotionSensorHelper.SensorListener lastSensor = (MotionSensorHelper.SensorListener)this.motionRef.get();
            if (lastSensor != null && lastSensor != listener) {
               lastSensor.start();
            }
         } catch (Throwable e) {
            AdLog.error("BaseAdConfig replace motion error ", e);
         }
      }

      this.motionRef = listener != null ? new WeakReference(listener) : null;
      if (this.hasInteracted) {
         this.onAdInteraction();
      }

   }

   public int getMotionType() {
      return this.motionType;
   }

   /**
    * Maps motion_type to a click-source code: 2 gives "12" and 3 gives "13". A null map, a missing
    * key or any other value gives "1".
    */
   public static String getMotionPortal(Map<String, Number> data) {
      if (data == null) {
         return "1";
      } else {
         Number type = (Number)data.get("motion_type");
         if (type == null) {
            return "1";
         } else {
            return type.intValue() == 2 ? "12" : (type.intValue() == 3 ? "13" : "1");
         }
      }
   }

}
