/*
 * Wraps one parsed ad response together with a context and exposes display and tracking values as
 * flat getters, mostly through AdDataUtil; the item-level getters look only at the first entry of
 * ads. The getters share one fallback pattern: a null response usually yields null for strings and
 * 0 for numbers, a missing nested part yields an empty string or 0, and a caught throwable is
 * logged and mapped to the same fallback. hasVideo and hasImage combine settings.materialType with
 * the creative's media lists to decide which media can be shown. The fields are final and no
 * getter writes to them, so the getters can be called in any order.
 */
package com.zenvero.qualarel.mob.ad;

import android.content.Context;
import android.text.TextUtils;

import com.zenvero.qualarel.R;
import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.AdsTemplate;
import com.zenvero.qualarel.entity.BidRequestEntity;

import java.util.ArrayList;
import java.util.Random;

import config.AdConfig;
import logging.ErrorLogger;

public class AdResponse {

    public final Context context;
    public final AdResponse2 response;

    /**
     * Stores the application context when one is available rather than the passed context, which
     * may be shorter-lived; a null context throws here because getApplicationContext is called on
     * it.
     */
    public AdResponse(Context context, AdResponse2 response) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.response = response;
    }

    public final String getSlotId() {
        if (response == null) {
            return "";
        }
        try {
            AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
            return settings != null ? settings.slotId : "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getSlotId", e);
            return null;
        }
    }

    /**
     * Uses settings.trackMaxRetryTimeout only when it is positive; 0, a negative value, missing
     * settings or a null response all fall back to AdConfig.defaultMaxRetryTimeout.
     */
    public final long getTrackMaxRetryTimeout() {
        if (response == null) {
            return AdConfig.defaultMaxRetryTimeout;
        }
        try {
            AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
            long value = settings != null ? settings.trackMaxRetryTimeout : 0;
            return value > 0 ? value : AdConfig.defaultMaxRetryTimeout;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getTrackMaxRetryTimeout", e);
            return AdConfig.defaultMaxRetryTimeout;
        }
    }


    /**
     * Three outcomes are distinct: null for no response or a caught failure, an empty string when
     * there is no ad or no linkInfo, and otherwise landingUrl, which may be null.
     */
    public final String getLandingUrl() {
        if (response == null) {
            return null;
        }
        try {
            AdResponse2.AdItem adItem = AdDataUtil.getAdsBean(response);
            AdResponse2.AdItem.LinkInfo linkInfo = adItem != null ? adItem.linkInfo : null;
            return linkInfo != null ? linkInfo.landingUrl : "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getLandingUrl", e);
            return null;
        }
    }

    public final String getDeepLinkUrl() {
        if (response == null) {
            return null;
        }
        try {
            AdResponse2.AdItem adItem = AdDataUtil.getAdsBean(response);
            AdResponse2.AdItem.LinkInfo linkInfo = adItem != null ? adItem.linkInfo : null;
            return linkInfo != null ? linkInfo.deepLinkUrl : "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getDeepLinkUrl", e);
            return null;
        }
    }

    /**
     * The LEFT_AND_RIGHT feeds value is used only when settings is absent; settings with a null
     * templateType return null, not the default.
     */
    public final String getTemplateType() {
        if (response == null) {
            return null;
        }
        try {
            String defaultValue = AdsTemplate.FeedsTemplate.LEFT_AND_RIGHT.getValue();
            AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
            return settings != null ? settings.templateType : defaultValue;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getTemplateType", e);
            return null;
        }
    }

    /**
     * Never returns null. An empty title is replaced by a random entry of qualarel_ad_title_lost,
     * so two calls on the same response may return different titles.
     */
    public final String getAdTitle() {
        String title = "";
        try {
            title = AdDataUtil.getAdTitle(response);
            // A null or empty title triggers the fallback pick, and this includes the empty string
            // returned for a missing creative.
            if (TextUtils.isEmpty(title) && context != null) {
                String[] arr = context.getResources().getStringArray(R.array.qualarel_ad_title_lost);
                if (arr != null && arr.length > 0) {
                    // A new Random per call picks an index in 0..length-1; with three entries,
                    // nextInt(3) returns 0, 1 or 2.
                    title = arr[new Random().nextInt(arr.length)];
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataProxy", e);
            return "";
        }
        return title != null ? title : "";
    }

    /**
     * Compares the first creative's spaceScene with the feeds value; a missing response or
     * creative is read as scene 0.
     */
    public final boolean isFeedsScene() {
        return AdDataUtil.getSpaceScene(response) == BidRequestEntity.SpaceScene.feeds.value;
    }

    public final String getDescription() {
        if (response == null) {
            return null;
        }
        try {
            AdResponse2.AdItem.Creative creative = AdDataUtil.getCreative(response);
            return creative != null ? creative.description : "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getDescription", e);
            return null;
        }
    }

    public final String getLogoTitle() {
        if (response == null) {
            return null;
        }
        try {
            AdResponse2.AdItem adItem = AdDataUtil.getAdsBean(response);
            AdResponse2.AdItem.LogoInfo ad = adItem != null ? adItem.logoInfo : null;
            return ad != null ? ad.title : "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getLogoTitle", e);
            return null;
        }
    }

    /**
     * Walks adItem, logoInfo and logoImage in turn; the first missing link yields an empty string.
     */
    public final String getLogoImageUrl() {
        if (response == null) {
            return null;
        }
        try {
            AdResponse2.AdItem adItem = AdDataUtil.getAdsBean(response);
            AdResponse2.AdItem.LogoInfo ad = adItem != null ? adItem.logoInfo : null;
            AdResponse2.AdItem.LogoInfo.LogoImageInfo image = ad != null ? ad.logoImage : null;
            return image != null ? image.url : "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getLogoImageUrl", e);
            return null;
        }
    }

    /**
     * Returns the url of the first image only; a creative with no images and a response without an
     * ad both give an empty string.
     */
    public final String getAdImageUrl() {
        if (response == null) {
            return null;
        }
        try {
            AdResponse2.AdItem.Creative creative = AdDataUtil.getCreative(response);
            if (creative != null) {
                ArrayList<AdResponse2.AdItem.Creative.ImageInfo> images = creative.images;
                if (images == null || images.isEmpty()) {
                    return "";
                }
                return images.get(0).url;
            }
            return "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getAdImageUrl", e);
            return null;
        }
    }

    /**
     * -1 marks an absent response, so it cannot be confused with the 0 that hasAd treats as
     * success.
     */
    public final int getStatusCode() {
        return response == null ? -1 : response.statusCode;
    }


    public final int getDrawType() {
        if (response == null) {
            return 0;
        }
        try {
            AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
            return settings != null ? settings.drawType : 0;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getDrawType", e);
            return 0;
        }
    }

    public final int getSettingType() {
        if (response == null) {
            return 0;
        }
        AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
        return settings != null ? settings.settingType : 0;
    }

    public final int getSettingCrType() {
        if (response == null) {
            return 0;
        }
        try {
            AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
            return settings != null ? settings.settingCrType : 0;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getSettingCrType", e);
            return 0;
        }
    }


    public final int getClickRegion() {
        if (response == null) {
            return 0;
        }
        try {
            AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
            return settings != null ? settings.clickRegion : 0;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getClickRegion", e);
            return 0;
        }
    }

    /**
     * Reads ads.get(0) directly once hasAd has confirmed the list is non-empty, the same item
     * getAdsBean would return; it gives the first video's url, or an empty string when there are
     * no videos.
     */
    public final String getVideoUrl() {
        if (response == null) {
            return null;
        }
        try {
            if (AdDataUtil.hasAd(response)) {
                AdResponse2.AdItem.Creative creative = response.ads.get(0).creative;
                if (creative != null) {
                    ArrayList<AdResponse2.AdItem.Creative.VideoItem> videos = creative.videos;
                    if (videos == null || videos.isEmpty()) {
                        return "";
                    }
                    return videos.get(0).url;
                }
            }
            return "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getVideoUrl", e);
            return null;
        }
    }

    /**
     * Follows the same path as getVideoUrl, then goes into the first video's coverImage, and gives
     * an empty string when any step is missing.
     */
    public final String getVideoCoverUrl() {
        if (response == null) {
            return null;
        }
        try {
            if (AdDataUtil.hasAd(response)) {
                AdResponse2.AdItem.Creative creative = response.ads.get(0).creative;
                if (creative != null) {
                    ArrayList<AdResponse2.AdItem.Creative.VideoItem> videos = creative.videos;
                    if (videos == null || videos.isEmpty()) {
                        return "";
                    }
                    AdResponse2.AdItem.Creative.VideoItem.CoverImageInfo cover = videos.get(0).coverImage;
                    return cover != null ? cover.url : "";
                }
            }
            return "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getVideoCoverUrl", e);
            return null;
        }
    }


    /**
     * True only when all of these hold: hasAd passes, settings exist, materialType is VIDEO or
     * IMAGE_AND_VIDEO, and the first creative has at least one video. Any other materialType
     * returns false even when videos are present.
     */
    public final boolean hasVideo() {
        try {
            if (AdDataUtil.hasAd(response)) {
                AdResponse2.AdSettings2 settings = response.settings;
                if (settings != null) {
                    if (settings.materialType == AdsTemplate.MaterialType.VIDEO.getValue() || settings.materialType == AdsTemplate.MaterialType.IMAGE_AND_VIDEO.getValue()) {
                        AdResponse2.AdItem.Creative creative = response.ads.get(0).creative;
                        if (creative != null) {
                            ArrayList<AdResponse2.AdItem.Creative.VideoItem> videos = creative.videos;
                            return videos != null && !videos.isEmpty();
                        }
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.hasVideo", e);
            return false;
        }
    }

    /**
     * The reverse filter of hasVideo: a pure VIDEO material type rules images out, while every
     * other type, IMAGE_AND_VIDEO included, returns true as long as the first creative has an
     * image. Missing settings return false.
     */
    public final boolean hasImage() {
        try {
            if (AdDataUtil.hasAd(response)) {
                AdResponse2.AdSettings2 settings = response.settings;
                if (settings != null) {
                    if (settings.materialType == AdsTemplate.MaterialType.VIDEO.getValue()) {
                        return false;
                    }
                    AdResponse2.AdItem.Creative creative = response.ads.get(0).creative;
                    if (creative != null) {
                        ArrayList<AdResponse2.AdItem.Creative.ImageInfo> images = creative.images;
                        return images != null && !images.isEmpty();
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.hasImage", e);
            return false;
        }
    }

    public final boolean hasCouponInfo() {
        try {
            AdResponse2.AdItem adItem = response != null ? AdDataUtil.getAdsBean(response) : null;
            AdResponse2.AdItem.CouponInfo couponInfo = adItem != null ? adItem.couponInfo : null;
            // A coupon counts only with a positive amount; a couponInfo with amount 0 is treated
            // as none.
            return couponInfo != null && couponInfo.amount > 0;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.hasCouponInfo", e);
            return false;
        }
    }

    public final boolean hasLogoInfo() {
        if (response == null) {
            return false;
        }
        try {
            // Checks only that logoInfo is present, not its title or image, so getLogoTitle and
            // getLogoImageUrl can still return empty strings when this is true.
            return AdDataUtil.hasAd(response) && response.ads.get(0).logoInfo != null;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.hasLogoInfo", e);
            return false;
        }
    }

    public final void ensureTrackInterval() {
        try {
            if (response == null) {
                String tag = AdConfig.logTag;
                return;
            }
            AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
            long value = settings != null ? settings.trackInterval : 0L;
            if (value > 0) {
                return;
            }
            String tag = AdConfig.logTag;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getTrackInterval", e);
            String tag = AdConfig.logTag;
        }
    }
}
