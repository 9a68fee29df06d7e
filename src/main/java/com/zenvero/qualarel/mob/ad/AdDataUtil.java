/*
 * Reads fields of a parsed ad response, treating the first entry of ads as the ad to show, and
 * returns a fallback instead of throwing. hasAd gates the item-level getters: a response counts
 * only when statusCode is 0 and ads is non-empty, and getCreative and getAdExtra build on
 * getAdsBean. Failures are logged through ErrorLogger and turned into null, 0, an empty string or
 * a default timeout.
 */
package com.zenvero.qualarel.mob.ad;

import com.zenvero.qualarel.entity.AdResponse2;

import java.util.ArrayList;

import logging.ErrorLogger;

public abstract class AdDataUtil {

    /**
     * Each clause guards the next, so ads is read only after the null check; a response with a
     * non-zero statusCode counts as having no ad even when ads is filled.
     */
    public static boolean hasAd(AdResponse2 response) {
        try {
            return response != null && response.statusCode == 0 && (response.ads != null && !response.ads.isEmpty());
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.hasAd", e);
            return false;
        }
    }

    /**
     * Returns null when hasAd fails, so get(0) is never called on a missing or empty list.
     */
    public static AdResponse2.AdItem getAdsBean(AdResponse2 response) {
        if (response == null) {
            return null;
        }
        try {
            return hasAd(response) ? response.ads.get(0) : null;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getAdsBean", e);
            return null;
        }
    }

    public static AdResponse2.AdSettings2 getSettings(AdResponse2 response) {
        if (response == null) {
            return null;
        }
        AdResponse2.AdSettings2 settings = response.settings;
        return settings != null ? settings : null;
    }

    public static AdResponse2.AdItem.Creative getCreative(AdResponse2 response) {
        if (response == null) {
            return null;
        }
        AdResponse2.AdItem adItem = getAdsBean(response);
        return adItem != null ? adItem.creative : null;
    }

    public static AdResponse2.AdItem.AdExtra getAdExtra(AdResponse2 response) {
        if (response == null) {
            return null;
        }
        AdResponse2.AdItem adItem = getAdsBean(response);
        return adItem != null ? adItem.adExtra : null;
    }

    /**
     * A null response gives null, while a missing creative gives an empty string; a present
     * creative returns its title as is, which may itself be null.
     */
    public static String getAdTitle(AdResponse2 response) {
        if (response == null) {
            return null;
        }
        try {
            AdResponse2.AdItem.Creative creative = getCreative(response);
            return creative != null ? creative.title : "";
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getAdTitle", e);
            return null;
        }
    }

    public static String getRequestId(AdResponse2 response) {
        if (response == null) {
            return null;
        }
        try {
            return response.requestId;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getRequestId", e);
            return null;
        }
    }

    /**
     * Converts budget.hours to milliseconds and falls back to one hour (3600000 ms) when the
     * response, its budget or the result is missing or not positive. Example: hours = 2 gives 2 *
     * 3600 * 1000 = 7200000 ms; hours = 0 or -1 gives 3600000.
     */
    public static long getAdExpireTimeout(AdResponse2 response) {
        if (response == null) {
            return 3600000L;
        }
        AdResponse2.BudgetData budgetDataBean = null;
        try {
            budgetDataBean = response.budget;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getBudgetDataBean", e);
        }
        try {
            int hours = budgetDataBean != null ? budgetDataBean.hours : 0;
            long budgetTime = hours * 3600 * 1000L;
            return budgetTime > 0 ? budgetTime : 3600000L;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getAdExpireTimeout", e);
            return 3600000L;
        }
    }

    public static int getSpaceScene(AdResponse2 response) {
        if (response == null) {
            return 0;
        }
        try {
            AdResponse2.AdItem.Creative creative = getCreative(response);
            return creative != null ? creative.spaceScene : 0;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getSpaceScene", e);
            return 0;
        }
    }

    /**
     * Reads bidPrice of the first ad and casts it to int; 0 also stands for no ad, so a zero bid
     * and a missing ad look the same to callers.
     */
    public static int getBidPrice(AdResponse2 response) {
        if (response == null) {
            return 0;
        }
        try {
            if (!hasAd(response)) {
                return 0;
            }
            return response.ads.isEmpty() ? 0 : (int) response.ads.get(0).bidPrice;
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getBidPrice", e);
            return 0;
        }
    }

    /**
     * Always returns a new list and never null: a null or empty input gives a fresh empty list,
     * and any other input gives a shallow copy holding the same elements.
     */
    public static <T> ArrayList<T> copyList(ArrayList<T> list) {
        return list != null && !list.isEmpty() ? new ArrayList<>(list) : new ArrayList<>();
    }

}
