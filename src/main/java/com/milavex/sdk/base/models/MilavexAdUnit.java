/*
 * Wraps one bid as a serializable ad unit that the SDK renders, tracks and may keep in an ad pool
 * for reuse. The constructor copies ids, price and creative out of the Bid, fills a privacy map
 * for download ads and builds tracker lists keyed by event name. Getters mostly read through to
 * the Bid or its AdMessage. Macro values are filled by initMacroKeys, setAdSize and
 * updateMultiMacroKeys, and the multi-ad billing share comes from setFactor. Reuse from the pool
 * is decided by isValid and prepared by resetAdPoolRuntimeState. The ad type always comes from the
 * AdReportData request, so that request must be present for tracker creation and every type check.
 */
package com.milavex.sdk.base.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.milavex.sdk.core.AdConfig2;
import com.milavex.sdk.core.AdEventSource;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AdMessage;
import com.milavex.sdk.core.AdReportData;
import com.milavex.sdk.core.AdSettingValue;
import com.milavex.sdk.core.AdUnitFactory;
import com.milavex.sdk.core.AdUnitSettings;
import com.milavex.sdk.core.MilavexVideo;
import com.milavex.sdk.core.AppInfoHolder;
import com.milavex.sdk.core.Bid;
import com.milavex.sdk.core.CacheDirs;
import com.milavex.sdk.core.DeepLinkInterceptor;
import com.milavex.sdk.core.DownloadDialog;
import com.milavex.sdk.core.FileMd5Util;
import com.milavex.sdk.core.FullScreenAd;
import com.milavex.sdk.core.ImageInfo;
import com.milavex.sdk.core.MacroHolder;
import com.milavex.sdk.core.Preconditions;
import com.milavex.sdk.core.ThreadPools;
import com.milavex.sdk.core.Tracking;
import com.milavex.sdk.core.TrackingUrlTracker;
import com.milavex.sdk.core.VideoInfo;
import com.milavex.sdk.api.AdAppInfo;
import com.milavex.sdk.api.MilaVexImage;
import com.milavex.sdk.base.natives.NativeAdConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MilavexAdUnit implements Serializable {
    /**
     * Codes stored in adPoolReason. That field starts at -1, which is none of these codes and so
     * means no reason was recorded.
     */
    public final static int AD_POOL_REASON_NO_CACHE = 1;
    public final static int AD_POOL_REASON_DISABLED = 0;
    public final static int AD_POOL_REASON_EXPIRED = 2;
    public final static int AD_POOL_REASON_LOW_PRICE = 3;
    public final static int AD_POOL_REASON_NOT_REALTIME_EXPOSURE = 4;
    public final static int AD_POOL_REASON_ERROR_USE_CACHE = 5;
    public final static int AD_POOL_REASON_TIMEOUT_USE_CACHE = 6;
    private static final long serialVersionUID = 1L;
    private static final String TAG = "BaseAdUnit";
    /**
     * index is this unit's position among the ads returned together; total and realTotal are
     * counts of those ads. setFactor and updateMultiMacroKeys only change pricing when realTotal
     * is not 1, and initMacroKeys only when total is above 1.
     */
    public int index, total, realTotal;
    public int cachePrice;
    public int ccm;
    public int advPrice;
    public int outerPrice;
    public int interValue;
    public int extValue;
    /**
     * Stays 1.0 unless setFactor lowers it. updateMultiMacroKeys multiplies price by it when
     * realTotal is above 1.
     */
    public float factor = 1.0F;//当返回为多广告的时候的计费比例
    public boolean isVisible;

    public AdConfig2 unitExt;

    public String uClickType = "";
    public String bucketId = "";
    public String fo_delay = "";
    public String fo_sdk_delay = "";
    public boolean clicked;

    public int adPoolHit = -1;
    public int adPoolReason = -1;// 广告池未命中原因？AD_POOL_REASON_XXX
    public boolean showToMediaCallBack; // 是否已通知媒体渲染成功
    public String originJson = ""; // 当前广告unit来源的原始json
    public boolean hasShowed; // 是否展现
    public int templateId; // 模板Id
    public int dpStatus;
    public int dpBinder = -1;
    public boolean deeplinkSuccessMacroTracked;
    public int clickStatus;
    public int closeType;
    public int closeStyle;
    public int rewardVideoMax = 60000;
    public int skipTotalTime;
    public int rewardOpenAppTime = 5;
    public int autoPlay = 1;
    public int videoMute = 1;
    public int ccr = -1;
    public int nextClickCcr = -1;
    public int sdk_cr;
    public int mcr;
    /**
     * Volatile, so a change made on one thread is seen by reads on any other thread without extra
     * locking.
     */
    public volatile boolean closeMistakeClickDisabled;
    public int calcType;
    public int delayFlag;
    public int hLoad;
    public String checkValue = "";
    private String adId;
    private String impId;
    private String admId;
    private long create_time;
    private String uuid;
    private AdReportData adRequest;
    private Bid mAd;
    private String request_id;
    private String load_id;
    private String bidId;
    /**
     * Transient, so it is null after deserialization; getAdConfig rebuilds it on demand.
     */
    private transient DownloadDialog adConfig;
    private String apkName;
    private String apkPackageName;
    private Long downloadId;
    private transient AdAppInfo adAppInfo;
    private AdMessage adm;
    private VideoInfo video;
    private List<ImageInfo> imageList;
    private ImageInfo image;
    private HashMap<String, List<TrackingUrlTracker>> adTrackersMap;
    private String downloadUrl;
    /**
     * The initializer does not run when an instance is deserialized, so this can be null
     * afterwards; getImageUrlList checks for that.
     */
    private transient List<MilaVexImage> imageUrlList = new ArrayList<>();
    private transient AdEventSource mSessionManager;
    private Map<String, AdSettingValue> settingMap;
    private Map<String, String> privacyMap;
    private MilavexVideo nativeVideo;
    private MacroHolder macroCommon;
    private String landUrl;
    /**
     * These per-exposure counters are transient and are zeroed by resetAdPoolRuntimeState when a
     * pooled unit is shown again.
     */
    public transient int landingPageShowCount;
    public transient int landingPageCloseCount;
    public transient int videoQuartileEventMask;
    /**
     * Both ratios start at -1 in the constructor, meaning unknown. getAdPercent prefers percentA,
     * then percentB, then 16:9.
     */
    private double percentA; // 素材返回的真实比例
    private double percentB; // 单次曝光实际展现区域的比例
    private boolean fullScreen;
    private boolean portrait;//true为竖屏  false为横屏
    private int price;
    /**
     * These strings serve only as privacyMap keys, and each key is the same as its field name.
     */
    private String app_name = "app_name";
    private String brand_name = "brand_name";
    private String package_name = "package_name";
    private String app_size = "app_size";
    private String app_version = "app_version";
    private String developer = "developer";
    private String privacy_url = "privacy_url";
    private String permission_url = "permission_url";
    private String logId;
    public String appId;

    /**
     * Everything runs inside one catch of Throwable, so a failure in any step is only logged. The
     * fields set before that step keep their values and the later ones keep their defaults. hLoad
     * 0 stores the bid price in price, and any other value stores it in advPrice.
     */
    public MilavexAdUnit(Bid ad, String request_id, String bidId, AdReportData adRequest, int hLoad) {
        try {
            this.create_time = System.currentTimeMillis();
            this.uuid = UUID.randomUUID().toString();

            this.percentA = -1d;
            this.percentB = -1d;
            this.fullScreen = true;
            this.portrait = true;

            this.request_id = request_id;
            this.bidId = bidId;
            this.adRequest = adRequest;
            this.load_id = adRequest.getLoadId();
            this.appId = adRequest.reportTag;
            this.hLoad = hLoad;
            if (ad != null) {
                this.logId = ad.bidId;
                this.adId = ad.adid;
                this.impId = ad.impid;
                AdMessage adm = ad.adm;
                if (adm != null) {
                    this.admId = adm.id;
                }
            }
            this.mAd = ad;
            try {
                // A templateId that is not a number leaves templateId at 0 instead of failing the
                // constructor.
                if (!TextUtils.isEmpty(ad.templateId)) {
                    this.templateId = Integer.parseInt(ad.templateId);
                }
            } catch (Exception ignored) {
            }
            if (hLoad == 0) {
                this.price = mAd.price;
            } else {
                advPrice = mAd.price;
            }
            this.adm = ad.adm;

            // Here adm means the field assigned just above, not the local variable from the
            // earlier block, which is out of scope.
            if (adm != null) {
                this.video = ad.adm.video;
            }
            if (adm != null) {
                this.imageList = ad.adm.images;
                if (imageList != null && !imageList.isEmpty()) {
                    // The first image becomes the unit's single image, so isImageAd and
                    // getImage_url depend on the first entry of the list.
                    this.image = imageList.get(0);
                }
            }


            // Only download ads (action 3) get a privacy map. Any other action leaves it null
            // unless setPrivacyMap is called. appSize is stored as a decimal string.
            if (ad.action == 3) {
                privacyMap = new HashMap<>();
                privacyMap.put(app_name, ad.appName);
                privacyMap.put(brand_name, ad.brandName);
                privacyMap.put(package_name, ad.packageName);
                privacyMap.put(app_size, String.valueOf(ad.appSize));
                privacyMap.put(app_version, ad.appVersion);
                privacyMap.put(developer, ad.developer);
                privacyMap.put(privacy_url, ad.privacyUrl);
                privacyMap.put(permission_url, ad.permissionUrl);
            }
            initAdTrackerMap(ad.tracking);
        } catch (Throwable e) {
            AdLog.error("MilaVex AdUnit error: ", e);
        }
    }

    /**
     * Each call stores one list under the event name, so a second call with the same type replaces
     * the earlier list.
     */
    private void createTrack(String type, List<String> url) {
        List<TrackingUrlTracker> winTrackers = createTrackersForUrls(url, type, this.request_id, getTrackingRetryNum(), getAd_type());
        adTrackersMap.put(type, winTrackers);
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public static String getTAG() {
        return TAG;
    }

    /**
     * Event names used as map keys are fixed here. getAdTracker must be asked with the same
     * strings, such as "win", "show" or "video_play_start". The win list puts the single
     * winNoticeUrl first, followed by every entry of winNoticeUrls. An event whose URL list is
     * null or empty gets no key at all, so getAdTracker returns null for it.
     */
    private void initAdTrackerMap(Tracking adTrackers) {
        adTrackersMap = new HashMap<>();
        List<String> list = adTrackers.winNoticeUrls;
        String wb = adTrackers.winNoticeUrl;
        List<String> winTrackers = new ArrayList<>();
        if (wb != null && !wb.isEmpty()) {
            winTrackers.add(wb);
        }
        if (list != null && !list.isEmpty()) {
            winTrackers.addAll(list);
        }
        if (!winTrackers.isEmpty()) {
            createTrack("win", winTrackers);
        }
        List<String> lossnotice = adTrackers.lossNoticeUrls;
        if (lossnotice != null && !lossnotice.isEmpty()) {
            createTrack("lose", lossnotice);
        }
        List<String> click = adTrackers.clickUrls;
        if (click != null && !click.isEmpty()) {
            createTrack("click", click);
        }
        List<String> show = adTrackers.showUrls;
        if (show != null && !show.isEmpty()) {
            createTrack("show", show);
        }
        List<String> dpSuccess = adTrackers.deeplinkSuccessUrls;
        if (dpSuccess != null && !dpSuccess.isEmpty()) {
            createTrack("open_deeplink_success", dpSuccess);
        }

        List<String> dpFail = adTrackers.deeplinkFailUrls;
        if (dpFail != null && !dpFail.isEmpty()) {
            createTrack("open_deeplink_fail", dpFail);
        }

        List<String> dpStart = adTrackers.deeplinkStartUrls;
        if (dpStart != null && !dpStart.isEmpty()) {
            createTrack("open_deeplink_start", dpStart);
        }

        List<String> videoStart = adTrackers.videoStartUrls;
        if (videoStart != null && !videoStart.isEmpty()) {
            createTrack("video_play_start", videoStart);
        }
        List<String> videoEnd = adTrackers.videoEndUrls;
        if (videoEnd != null && !videoEnd.isEmpty()) {
            createTrack("video_play_end", videoEnd);
        }

        List<String> playerValid = adTrackers.playerValidUrls;
        if (playerValid != null && !playerValid.isEmpty()) {
            createTrack("player_valid", playerValid);
        }
        List<String> playOneQuarters = adTrackers.playOneQuarterUrls;
        if (playOneQuarters != null && !playOneQuarters.isEmpty()) {
            createTrack("play_one_quarters", playOneQuarters);
        }
        List<String> playTwoQuarters = adTrackers.playTwoQuarterUrls;
        if (playTwoQuarters != null && !playTwoQuarters.isEmpty()) {
            createTrack("play_two_quarters", playTwoQuarters);
        }
        List<String> playThreeQuarters = adTrackers.playThreeQuarterUrls;
        if (playThreeQuarters != null && !playThreeQuarters.isEmpty()) {
            createTrack("play_three_quarters", playThreeQuarters);
        }
        List<String> downStart = adTrackers.downloadStartUrls;
        if (downStart != null && !downStart.isEmpty()) {
            createTrack("download_start", downStart);
        }
        List<String> downEnd = adTrackers.downloadEndUrls;
        if (downEnd != null && !downEnd.isEmpty()) {
            createTrack("download_end", downEnd);
        }
        List<String> installStart = adTrackers.installStartUrls;
        if (installStart != null && !installStart.isEmpty()) {
            createTrack("app_install_start", installStart);
        }
        List<String> installEnd = adTrackers.installEndUrls;
        if (installEnd != null && !installEnd.isEmpty()) {
            createTrack("app_install_end", installEnd);
        }
        List<String> installOpen = adTrackers.installOpenUrls;
        if (installOpen != null && !installOpen.isEmpty()) {
            createTrack("install_open", installOpen);
        }
    }

    private void printLogs(String type, String url) {

        AdLog.debug("createTrackersForUrls  adunitID  = " + getCodeId()
                + " ad_type = " + getAd_type() + "  event = " + type + "     url  = " + url);
    }

    /**
     * Makes one tracker per URL, in list order and with duplicates kept. Each tracker is logged
     * and given the same category, request id, ad type and retry count. A null list fails the
     * Preconditions check before any tracker is made.
     */
    public List<TrackingUrlTracker> createTrackersForUrls(List<String> urls, String trackerCategory,
                                                          String requestId, Integer retryNum, int ad_type) {
        Preconditions.Checks.notNull(urls);
        List<TrackingUrlTracker> trackers = new ArrayList<TrackingUrlTracker>();
        for (String url : urls) {
            printLogs(trackerCategory, url);
            TrackingUrlTracker tracker = new TrackingUrlTracker(
                    url, trackerCategory, requestId, ad_type, false
            );
            tracker.setRetryNum(retryNum);
            trackers.add(tracker);
        }
        return trackers;
    }

    /**
     * Detaches the unit from DeepLinkInterceptor, destroys any built config and then removes the
     * unit from AdUnitFactory. Clearing adConfig lets a later getAdConfig build a fresh one.
     */
    public void destroy() {
        DeepLinkInterceptor.removeAd(this);
        if (adConfig != null) {
            adConfig.destroy();
            adConfig = null;
        }
        AdUnitFactory.remove(this);
    }

    /**
     * Interaction type 3 is the download case. The same value chooses the privacy map, the CTA
     * fallback text and the _DPNAME_ macro.
     */
    public boolean downloadInteractionType() {
        return getInteractionType() == 3;
    }

    public String getAccountID() {
        String accountId = getAd() != null ? getAd().accountId : null;
        return accountId;
    }

    public Bid getAd() {
        return this.mAd;
    }

    /**
     * Builds the view once and caches it. Each method reads through to this unit's getters on
     * every call, so it shows the current Bid values rather than a snapshot. It returns null when
     * there is no Bid, and after deserialization it is rebuilt because the field is transient.
     */
    public AdAppInfo getAdAppInfo() {
        if (adAppInfo == null && mAd != null) {
            try {
                adAppInfo = new AdAppInfo() {
                    @Override
                    public String getAppName() {
                        return getPrivacyAppName();
                    }

                    @Override
                    public String getAuthorName() {
                        return getCompanyName();
                    }

                    @Override
                    public int getAppSize() {
                        return MilavexAdUnit.this.getAppSize();
                    }

                    @Override
                    public String getPermissionsUrl() {
                        return MilavexAdUnit.this.getPermissionsUrl();
                    }

                    @Override
                    public String getDeveloper() {
                        return getDeveloperName();
                    }

                    @Override
                    public String getPackageName() {
                        return getPrivacyPackageName();
                    }

                    @Override
                    public String getPrivacyUrl() {
                        return MilavexAdUnit.this.getPrivacyUrl();
                    }

                    @Override
                    public String getVersionName() {
                        return MilavexAdUnit.this.getAppVersion();
                    }

                    @NonNull
                    @Override
                    public String toString() {
                        return "AdAppInfo{" +
                                "appName='" + getPrivacyAppName() + '\'' +
                                ", authorName='" + getCompanyName() + '\'' +
                                ", permissionsUrl='" + getPermissionsUrl() + '\'' +
                                ", developer='" + getDeveloperName() + '\'' +
                                ", packageName='" + getPrivacyPackageName() + '\'' +
                                ", privacyUrl='" + getPrivacyUrl() + '\'' +
                                ", versionName='" + getAppVersion() + '\'' +
                                ", appSize=" + getAppSize() +
                                '}';
                    }

                    @Override
                    public String getAppDescriptionUrl() {
                        return getAppDescUrl();
                    }
                };
            } catch (Throwable ignored) {
            }
        }
        return adAppInfo;
    }

    /**
     * Checks run in order: video 2, single image 1, three or more images 3, otherwise 0. Because
     * image is the first list entry, an ad with three images whose first has a URL reports 1, not
     * 3.
     */
    public int getAdPatternType() {
        int patterType = 0;
        if (isVideoAd()) {
            patterType = 2;
        } else if (isImageAd()) {
            patterType = 1;
        } else if (isImageAds()) {
            patterType = 3;
        }
        return patterType;
    }

    /**
     * Built lazily from the request's ad type. Type 1 uses FullScreenAd, types 2, 3 and 5 use
     * AdUnitSettings, and type 4 uses NativeAdConfig. Any other type leaves it null, so each call
     * tries again and returns null.
     */
    public DownloadDialog getAdConfig() {
        if (adConfig == null) {
            int ad_type = getAd_type();
            if (ad_type == 1) {// 全屏视频
                adConfig = FullScreenAd.fromUnit(this);
            } else if (ad_type == 2
                    || ad_type == 3) {// 插屏
                adConfig = AdUnitSettings.create(this);
            } else if (ad_type == 4) {// 原生
                adConfig = NativeAdConfig.getAdConfig(this);
            } else if (ad_type == 5) {// 激励视屏
                adConfig = AdUnitSettings.create(this);
            }
        }
        return adConfig;
    }

    public String getAdId() {
        return adId;
    }

    /**
     * Example: percentA -1 and percentB 0.5 gives 0.5. With both unset it falls back to 16/9,
     * about 1.78.
     */
    public double getAdPercent() {
        return percentA > 0 ? percentA : (percentB > 0 ? percentB : 16f / 9f);
    }

    /**
     * Uses advPrice only when hLoad is exactly 1, otherwise price, and then adds extValue.
     * Example: hLoad 1, advPrice 500 and extValue 20 give 520.
     */
    public int getAdPoolPrice() {
        int p = 0;

        if (hLoad == 1) {
            p = advPrice;
        } else {
            p = price;
        }
        return p + extValue;
    }

    public AdReportData getAdRequest() {
        return adRequest;
    }

    /**
     * Builds the cache path from the creative URL hashed by FileMd5Util. Video is preferred over
     * image, and an empty string is returned when neither has a URL. The file may not exist yet.
     */
    public String getAdSourceFilePath() {
        if (isVideoAd()) {
            return CacheDirs.getVideoPath() + File.separator + FileMd5Util.md5(getVideo_url());
        } else if (isImageAd()) {
            return CacheDirs.getImagePath() + File.separator + FileMd5Util.md5(getImage_url());
        }
        return "";
    }

    public String getAdSourceUrl() {
        if (video != null && !TextUtils.isEmpty(video.url)) {
            return video.url;
        } else if (image != null && !TextUtils.isEmpty(image.url)) {
            return image.url;
        }
        return "";
    }

    /**
     * Returns null both when no map was built and when the event had no URLs.
     */
    public List<TrackingUrlTracker> getAdTracker(String type) {
        if (adTrackersMap != null) {
            return adTrackersMap.get(type);
        }
        return null;
    }

    public String getAd_source_logo() {
        String logo = getAd() != null ? getAd().adLogo : null;
        return logo;
    }

    /**
     * Reads from adRequest with no null check, so it needs a unit built with a request.
     */
    public int getAd_type() {
        return adRequest.getAdType();
    }

    public String getAdmId() {
        return admId;
    }

    public String getAdvID() {
        String adv = getAd() != null ? getAd().advId : null;
        return adv;
    }

    /**
     * Hashes the download URL string, honoring a URL set through setDownloadUrl. It returns null
     * without a Bid or a URL.
     */
    public String getApkMd5() {
        String path = getDownloadUrl();
        if (mAd != null && !TextUtils.isEmpty(path)) {
            return FileMd5Util.md5(path);
        }
        return null;
    }

    public String getApkName() {
        return apkName;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public String getAppDesc() {
        String desc = getAd() != null ? getAd().appDesc : null;
        return desc;
    }

    public String getAppDescUrl() {
        String url = getAd() != null ? getAd().appDescUrl : null;
        return url;
    }

    public String getAppName() {
        String name = getAd() != null ? getAd().appName : null;
        return name;
    }

    public int getAppSize() {
        return getAd() != null ? getAd().appSize : 0;
    }

    public String getAppVersion() {
        String version = getAd() != null ? getAd().appVersion : null;
        return version;
    }

    public String getBidId() {
        return bidId;
    }

    /**
     * The creative's button text wins when it is non-empty. Otherwise the fallback text depends on
     * whether the ad is a download ad (type 3) or any other type.
     */
    public String getCTAText() {
        String text = null;
        if (adm != null) {
            text = adm.buttonText;
        }
        if (!TextUtils.isEmpty(text)) {
            return text;
        } else if (getInteractionType() != 3) {
            return "查看详情";
        } else {
            return "立即下载";
        }
    }

    /**
     * Priority order: shake with random click gives 9 and is checked before edge click. Then edge
     * with random gives 6, edge with shake gives 5, edge alone 7, random alone 4, shake alone 3,
     * and none 1. Example: edge allowed and shake on, random off, gives 5.
     */
    public int getClickType() {
        int res = 1;
        if (shakeType() && ThreadPools.isRandomClick(this)) {
            res = 9;
        } else {
            if (ThreadPools.isEdgeClickAllowed(this) && ThreadPools.isRandomClick(this)) {
                res = 6;
            } else if (ThreadPools.isEdgeClickAllowed(this) && shakeType()) {
                res = 5;
            } else if (ThreadPools.isEdgeClickAllowed(this)) {
                res = 7;
            } else if (ThreadPools.isRandomClick(this)) {
                res = 4;
            } else if (shakeType()) {
                res = 3;
            }
        }
        return res;
    }

    public String getCodeId() {
        return adRequest != null ? adRequest.getCodeId() : "";
    }

    public String getCompanyName() {
        String name = getAd() != null ? getAd().brandName : null;
        return name;
    }

    public long getCreate_time() {
        return create_time;
    }

    public String getDeeplinkUrl() {
        String url = getAd() != null ? getAd().deeplinkUrl : null;
        return url;
    }

    public String getDesc() {
        String desc = null;
        if (adm != null) {
            desc = adm.description;
        }
        return desc;
    }

    public String getDeveloperName() {
        String developer = getAd() != null ? getAd().developer : null;
        return developer;
    }

    /**
     * Falls back to 1 if AppInfoHolder throws.
     */
    public int getDisplay_orientation() {
        try {
            AppInfoHolder appHolder = AppInfoHolder.getInstance();
            return appHolder.getDisplayOrientation();
        } catch (Exception exception) {
            return 1;
        }
    }

    public Long getDownloadId() {
        return downloadId;
    }

    /**
     * A URL stored by setDownloadUrl takes precedence over the one in the Bid.
     */
    public String getDownloadUrl() {
        if (!TextUtils.isEmpty(downloadUrl)) {
            return downloadUrl;
        }
        String url = getAd() != null ? getAd().downloadUrl : null;
        return url;
    }

    public AdSettingValue getExtra(String key) {
        Map<String, AdSettingValue> extra = getAd() != null ? getAd().extra : null;
        return extra != null ? extra.get(key) : null;
    }

    public float getFactor() {
        return factor;
    }

    public boolean getFullScreen() {
        return fullScreen;
    }

    public String getIconUrl() {
        String url = null;
        if (adm != null) {
            url = adm.iconUrl;
        }
        return url;
    }

    public ImageInfo getImage() {
        return image;
    }

    public File getImageFile() {
        if (isImageAd()) {
            return new File(CacheDirs.getImagePath() + File.separator + FileMd5Util.md5(getImage_url()));
        }
        return null;
    }

    /**
     * Rebuilds the list on every call by clearing and refilling the same list object, so a list
     * returned earlier changes too. Null entries are skipped. The first image with positive width
     * and height sets percentA if it is still unset. Example: 1080x1920 gives 0.5625.
     */
    public List<MilaVexImage> getImageUrlList() {
        if (imageUrlList == null) {
            imageUrlList = new ArrayList<>();
        } else {
            imageUrlList.clear();
        }

        if (adm != null) {
            List<ImageInfo> imgs = adm.images;
            if (imgs != null && !imgs.isEmpty()) {
                for (int i = 0; i < imgs.size(); i++) {
                    ImageInfo info = imgs.get(i);
                    if (info != null) {
                        MilaVexImage infoRes = new MilaVexImage(info.url, info.width, info.height);
                        if (percentA < 0 && info.width > 0 && info.height > 0) {
                            percentA = 1f * info.width / info.height;
                        }
                        imageUrlList.add(infoRes);
                    }
                }
            }
        }

        return imageUrlList;
    }

    public String getImage_url() {
        if (image != null && !TextUtils.isEmpty(image.url)) {
            return image.url;
        }
        return null;
    }

    public String getImpId() {
        return impId;
    }

    public int getInteractionType() {
        return getAd() != null ? getAd().action : 0;
    }

    public String getLandUrl() {
        return landUrl;
    }

    public String getLandingPage() {
        String url = getAd() != null ? getAd().landingUrl : null;
        return url;
    }

    public String getLoad_id() {
        return this.load_id;
    }

    public String getLogId() {
        return logId;
    }

    /**
     * Created on first use and then shared by all the macro setters.
     */
    public MacroHolder getMacroCommon() {
        if (macroCommon == null) {
            macroCommon = new MacroHolder();
        }
        return macroCommon;
    }

    public String getMini_app_id() {
        String id = getAd() != null ? getAd().miniAppId : null;
        return id;
    }

    public String getMini_app_path() {
        String path = getAd() != null ? getAd().miniAppPath : null;
        return path;
    }

    /**
     * Built once from the video info and cached, so a later setVideo does not change it. It also
     * sets percentA from the video if no ratio is known yet. Example: 1280x720 gives about 1.78.
     */
    public MilavexVideo getNativeVideo() {
        if (nativeVideo == null && video != null) {
            nativeVideo = new MilavexVideo();
            nativeVideo.url = video.url;
            nativeVideo.thumbUrl = video.cover;
            nativeVideo.height = video.height;
            nativeVideo.width = video.width;
            if (percentA < 0 && video.height > 0 && video.width > 0) {
                percentA = 1f * video.width / video.height;
            }
        }
        return nativeVideo;
    }

    public String getPermissionsUrl() {
        return getAd() != null ? getAd().permissionUrl : null;
    }

    public int getPrice() {
        return price;
    }

    public String getPrivacyAppName() {
        String url = getAd() != null ? getAd().appName : null;
        return url;
    }

    public Map<String, String> getPrivacyMap() {
        return privacyMap;
    }

    public String getPrivacyPackageName() {
        String url = getAd() != null ? getAd().packageName : null;
        return url;
    }

    public String getPrivacyUrl() {
        String url = getAd() != null ? getAd().privacyUrl : null;
        return url;
    }

    public String getRequestId() {
        return request_id;
    }

    public String getRequest_id() {
        return request_id;
    }

    public AdEventSource getSessionManager() {
        return mSessionManager;
    }

    /**
     * Each call overwrites the field with the Bid's setting map, replacing anything given to
     * setSettingMap. shakeType reads the field directly, so it sees settings only after one of
     * these two calls.
     */
    public Map<String, AdSettingValue> getSettingMap() {
        if (mAd != null) {
            this.settingMap = mAd.setting;
            return settingMap;
        }
        return null;
    }

    public int getSubInteractionType() {
        return getAd() != null ? getAd().protocolType : 0;
    }

    public String getTarget_url() {
        String url = getAd() != null ? getAd().deeplinkUrl : null;
        return url;
    }

    public String getTitle() {
        String title = null;
        if (adm != null) {
            title = adm.title;
        }
        return title;
    }

    /**
     * Always 0, so every tracker built in the constructor gets a retry count of 0.
     */
    public int getTrackingRetryNum() {
        return 0;
    }

    /**
     * Regenerated if null, so any caller gets an id. resetAdPoolRuntimeState replaces it with a
     * new one.
     */
    public String getUuid() {
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public VideoInfo getVideo() {
        return video;
    }

    public File getVideoFile() {
        if (isVideoAd()) {
            return new File(CacheDirs.getVideoPath() + File.separator + FileMd5Util.md5(getVideo_url()));
        }
        return null;
    }

    public String getVideoThumbUrl() {
        if (video != null && !TextUtils.isEmpty(video.cover)) {
            return video.cover;
        }
        return null;
    }

    public String getVideo_url() {
        if (video != null && !TextUtils.isEmpty(video.url)) {
            return video.url;
        }
        return null;
    }

    /**
     * Sets _DPNAME_ for download ads, and sets _DPLINK_ to "2" for action 1 and "1" for action 2.
     * _PRICE_ uses price for hLoad 0 and advPrice otherwise.
     */
    public void initMacroKeys() {
        int interaction_type = getInteractionType();
        if (interaction_type == 3) {
            if (getAd() != null && !TextUtils.isEmpty(getAd().packageName)) {
                String packageName = getAd().packageName;
                getMacroCommon().put("_DPNAME_", packageName);
            }
        }
        if (interaction_type == 1) {
            getMacroCommon().put("_DPLINK_", "2");
        }
        if (interaction_type == 2) {
            getMacroCommon().put("_DPLINK_", "1");
        }
        if (hLoad == 0) {
            getMacroCommon().put("_PRICE_", price + "");
        } else {
            getMacroCommon().put("_PRICE_", advPrice + "");
        }

        // Only the second of several returned ads is repriced, always from price. calcType 0 keeps
        // the price only when skip_d is at least bct times 1000. calcType 1 keeps it, 2 gives "0",
        // and above 2 takes a percentage with integer division. Example: price 300 and calcType 50
        // give 150. A negative calcType leaves the earlier value. An exception keeps whatever
        // _PRICE_ already held.
        try {
            // 多广告返回时第二条的价格由 calcType 决定
            if (total > 1 && index == 1) {
                if (this.calcType == 0) {
                    if (ThreadPools.getSettingValue(getAd().extra, "skip_d")
                            >= ThreadPools.getSettingValue(getAd().extra, "bct") * 1000)
                        getMacroCommon().put("_PRICE_", price + "");
                    else
                        getMacroCommon().put("_PRICE_", "0");
                } else if (this.calcType == 1) {
                    getMacroCommon().put("_PRICE_", price + "");
                } else if (this.calcType == 2) {
                    getMacroCommon().put("_PRICE_", "0");
                } else if (this.calcType > 2) {
                    getMacroCommon().put("_PRICE_", price * calcType / 100 + "");
                }
            }
        } catch (Exception ignored) {
        }

    }

    public boolean interType() {
        return getAd_type() == 2;
    }

    public boolean isDisableXRequestWith() {
        return false;
    }

    public boolean isImageAd() {
        return image != null && !TextUtils.isEmpty(image.url);
    }

    public boolean isImageAds() {
        return imageList != null && imageList.size() >= 3;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public boolean isRecord() {
        return true;
    }

    /**
     * checkValue holds the creation time in milliseconds, a lifetime in minutes and an optional
     * day flag, joined by underscores. The unit is valid while elapsed time is under minutes times
     * 60000. Example: a value made at T with lifetime 30 is valid until T plus 1800000 ms. A value
     * that cannot be parsed counts as valid.
     */
    public boolean isValid() {
        try {
            String[] checkValues = checkValue.split("_");
            long createTime = Long.parseLong(checkValues[0]);
            int outTime = Integer.parseInt(checkValues[1]);
            boolean isOut = (System.currentTimeMillis() - createTime) < outTime * 60 * 1000L;
            //日缓存的优化
            if (checkValues.length > 2 && !TextUtils.isEmpty(checkValues[2]) && (checkValues[2].matches("[1-9]\\d*"))) {
                int dataCache = Integer.parseInt(checkValues[2]);
                Calendar createtimeCal = Calendar.getInstance();
                createtimeCal.setTimeInMillis(createTime);
                Calendar nowCal = Calendar.getInstance();
                nowCal.setTimeInMillis(System.currentTimeMillis());
                switch (dataCache) {
                    case 1:
                        //必须保证当前确实是同一天
                        isOut = (createtimeCal.get(Calendar.DAY_OF_MONTH) == nowCal.
                                get(Calendar.DAY_OF_MONTH)) && isOut;
                        break;
                }

            }

            return isOut;
        } catch (Exception exception) {
            AdLog.info("-------isValid Exception " + exception.getMessage());
            return true;
        }
    }

    public boolean isVideoAd() {
        return video != null && !TextUtils.isEmpty(video.url);
    }

    /**
     * 仅清理曝光态瞬时参数，不触碰静态缓存结构，供广告池命中复用
     */
    public void resetAdPoolRuntimeState() {
        this.uuid = UUID.randomUUID().toString();
        this.hasShowed = false;
        this.landingPageShowCount = 0;
        this.landingPageCloseCount = 0;
        this.videoQuartileEventMask = 0;
        this.showToMediaCallBack = false;
    }


    public boolean rewardType() {
        return getAd_type() == 5;
    }

    /**
     * Stores the rendered size as _WIDTH_ and _HEIGHT_ macros in the shared macro holder.
     */
    public void setAdSize(int width, int height) {
        getMacroCommon().put("_WIDTH_", String.valueOf(width));
        getMacroCommon().put("_HEIGHT_", String.valueOf(height));
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public void setApkPackageName(String apkPackageName) {
        this.apkPackageName = apkPackageName;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    /**
     * Overrides the Bid's download URL for getDownloadUrl and getApkMd5.
     */
    public void setDownloadUrl(String url) {
        downloadUrl = url;
    }

    public void setExtValue(int extValue) {
        this.extValue = extValue;
    }

    /**
     * Changes nothing when realTotal is 1. calcType 2 zeroes every ad after the second, and
     * calcType 3 every ad after the third, leaving the earlier ones unchanged.
     */
    public void setFactor() {
        if (realTotal != 1) {
            if (calcType == 2) {
                if (index > 1) {
                    factor = 0;
                    return;
                }
            } else if (calcType == 3) {
                if (index > 2) {
                    factor = 0;
                    return;
                }
            } else {
                // From 1000000000 upward, calcType packs three 3-digit percentages for indexes 0,
                // 1 and 2. Example: 1050030020 gives 0.50, 0.30 and 0.20, and index 3 or more gets
                // 0. Values under that threshold leave factor unchanged, and any result is capped
                // at 1.
                if (calcType >= 1000000000) { // 数字分配的比例
                    if (index == 0) {
                        factor = (calcType / 1000000) % 1000 / 100f;
                    } else if (index == 1) {
                        factor = (calcType / 1000) % 1000 / 100f;
                    } else if (index == 2) {
                        factor = (calcType) % 1000 / 100f;
                    } else {
                        factor = 0;
                    }
                }
                if (factor > 1)
                    factor = 1;
            }
        }
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }

    public void setLandUrl(String landUrl) {
        this.landUrl = landUrl;
    }

    public void setLoad_id(String load_id) {
        this.load_id = load_id;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setPrivacyMap(Map<String, String> privacyMap) {
        this.privacyMap = privacyMap;
    }

    public void setSessionManager(AdEventSource sessionManager) {
        this.mSessionManager = sessionManager;
    }

    public void setSettingMap(Map<String, AdSettingValue> settingMap) {
        this.settingMap = settingMap;
    }

    public void setVideo(VideoInfo videoInfo) {
        video = videoInfo;
    }

    /**
     * Shake is on only when shakeAdType is 0, with 1 as the default. Without a setting map, or if
     * the lookup throws, it is off.
     */
    public boolean shakeType() {
        try {
            if (settingMap != null) {
                return ThreadPools.getSettingOrDefault(settingMap, "shakeAdType", 1) == 0;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Overrides the _PRICE_ set by initMacroKeys, so the later call wins. Run setFactor first for
     * factor to apply. Example: price 300, factor 0.3 and realTotal 2 give 90, with the fraction
     * dropped by the int cast.
     */
    public void updateMultiMacroKeys(List<MilavexAdUnit> units) {
        try {
            if (hLoad == 1) {
                getMacroCommon().put("_PRICE_", advPrice + "");
            } else {
                getMacroCommon().put("_PRICE_", price + "");
                if (realTotal <= 1)
                    return;
                getMacroCommon().put("_PRICE_", (int) (price * factor) + "");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only consulted by getAdPercent when percentA is not positive.
     */
    public void updateRealAdPercent(double percentB) {
        this.percentB = percentB;
    }
}
