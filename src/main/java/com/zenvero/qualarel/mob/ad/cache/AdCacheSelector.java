/*
 * Decides whether the ad in the current network response or a stored cache entry should be shown.
 * select turns the network text into a candidate, readCacheCandidate builds the cache candidate,
 * and chooseSource compares the two by bid. Failures at each stage are logged and fall back to an
 * invalid candidate or to NONE rather than throwing.
 */
package com.zenvero.qualarel.mob.ad.cache;

import android.text.TextUtils;

import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.AdResponseParser;

import ad.cache.AdCacheDatabase;

import logging.ErrorLogger;

/**
 * 广告缓存择优策略
 *
 * 本文件仅负责“网络响应 vs 缓存条目：谁更优”的比较与择优。
 *
 * 决策原则：
 * - 过期缓存不参与选优（依赖 CacheEntry.isFresh）
 * - 仅 error_code 为 0 且含广告数据的响应视为合法
 * - 两侧均合法时 bid 高者优先（网络侧分数由 {@link AdDataUtil#getBidPrice(AdResponse2)} 给出），相等时取网络
 */
public abstract class AdCacheSelector {

    /**
     * 决策来源（仅用于择优结果，供调用方决定展示成功或失败）。
     * The source of the decision (used only for the winner selection result).
     */
    public enum Source {
        /** 使用当前这次网络返回的广告 */
        NETWORK,
        /** 使用缓存广告 */
        CACHE,
        /** 无可用合法结果 */
        NONE
    }

    /**
     * 择优结果：选中的来源及其响应数据（网络响应串或缓存的 responseJson）。
     */
    public static final class SelectionResult {
        /**
         * The winning side; NONE always comes with a null url.
         */
        public final Source source;
        /**
         * Holds the chosen response text itself: the networkDeclaredUrl argument for NETWORK, or
         * the entry's responseJson for CACHE.
         */
        public final String url;

        public SelectionResult(Source source, String url) {
            this.source = source;
            this.url = url;
        }
    }

    /**
     * 解析网络响应并与缓存条目择优。
     *
     * 规则：两侧均非合法广告 -> {@link Source#NONE}；出错时同样返回 {@link Source#NONE}。
     */
    public static SelectionResult select(String networkDeclaredUrl,
                                         AdCacheDatabase.CacheEntry cacheEntry,
                                         long nowMs) {
        // Any throw in the outer flow, including one from the cache side, collapses the result to
        // NONE.
        try {
            CacheCandidate net = new CacheCandidate();
            if (!TextUtils.isEmpty(networkDeclaredUrl)) {
                // A parse failure is logged and leaves the network candidate invalid, so a valid
                // cache entry can still win.
                try {
                    AdResponse2 parsed = AdResponseParser.parseBidResponse(networkDeclaredUrl);
                    if (parsed.error_code == 0 && AdDataUtil.hasAd(parsed)) {
                        net.valid = true;
                        // The network score is derived from the parsed response, while the cache
                        // score is the bidPrice stored with the entry and is not re-derived from
                        // its JSON.
                        net.stamp = AdDataUtil.getBidPrice(parsed);
                    }
                } catch (Throwable t) {
                    ErrorLogger.log("AdCacheSelector", t);
                }
            }
            return chooseSource(net, networkDeclaredUrl, readCacheCandidate(cacheEntry, nowMs));
        } catch (Throwable t) {
            ErrorLogger.log("AdCacheSelector", t);
            return new SelectionResult(Source.NONE, null);
        }
    }

    /** 仅未过期且含合法广告的缓存条目成为有效候选 */
    public static CacheCandidate readCacheCandidate(AdCacheDatabase.CacheEntry ed, long nowMs) {
        CacheCandidate ca = new CacheCandidate();
        // Null, expired or empty entries yield the default candidate: valid false, stamp 0, url
        // null. The stored JSON is parsed again, so a cached error response or one without ads is
        // rejected.
        if (ed != null && ed.isFresh(nowMs) && !TextUtils.isEmpty(ed.responseJson)) {
            try {
                AdResponse2 parsedCache = AdResponseParser.parseBidResponse(ed.responseJson);
                if (parsedCache.error_code == 0 && AdDataUtil.hasAd(parsedCache)) {
                    ca.url = ed.responseJson;
                    ca.valid = true;
                    ca.stamp = ed.bidPrice;
                    return ca;
                }
            } catch (Throwable th) {
                ErrorLogger.log("AdCacheSelector", th);
            }
        }
        return ca;
    }

    /**
     * Rules apply in order. If neither side is valid the result is NONE, and a single valid side
     * wins outright. If both are valid, the higher stamp wins and a tie goes to the network.
     * Example: network 120 vs cache 100 gives NETWORK, 100 vs 100 gives NETWORK, and 80 vs 100
     * gives CACHE.
     */
    public static SelectionResult chooseSource(CacheCandidate net,
                                               String networkDeclaredUrl,
                                               CacheCandidate cache) {
        try {
            if (!net.valid && !cache.valid) {
                return new SelectionResult(Source.NONE, null);
            }
            if (net.valid && !cache.valid) {
                return new SelectionResult(Source.NETWORK, networkDeclaredUrl);
            }
            if (!net.valid) {
                return new SelectionResult(Source.CACHE, cache.url);
            }
            if (net.stamp >= cache.stamp) {
                return new SelectionResult(Source.NETWORK, networkDeclaredUrl);
            }
            return new SelectionResult(Source.CACHE, cache.url);
        } catch (Throwable t) {
            ErrorLogger.log("AdCacheSelector", t);
            return new SelectionResult(Source.NONE, null);
        }
    }

    /** 候选：可用态 + 排序分值（网络为有效广告的 bid，缓存为入库的 bidPrice）+ 数据源 */
    public static final class CacheCandidate {
        /** 缓存：entry.responseJson */
        public String url;
        /**
         * Defaults to false, so a newly built candidate counts as absent until every check has
         * passed.
         */
        public boolean valid;
        /**
         * Score compared with >= in chooseSource; it stays 0 for invalid candidates.
         */
        public int stamp;
    }
}
