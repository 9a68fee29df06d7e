/*
 * Holds ad wait times in seconds for slot types 1 to 5 in a static array mirrored to ConfigStore,
 * plus a global switch and a default. Reads prefer the in-memory value, then the stored one, then
 * 5.
 */
package com.fl.saas;

/**
 * 广告等待时间配置（秒），按广告位类型 1~5 分别保存
 *
 * 设置指定广告位的等待时间
 * setWaitingTime(1, 30);
 *
 * 批量设置所有广告位
 * setWaitingTimes(30, 25, 0, 0, 20);
 *
 * 读取
 * getWaitingTime(1);
 */
public abstract class AdWaitTimeConfig {
    public static int enabled; // 广告拉取等待是否启用
    public static int defaultWaitTime; // 默认等待时间（秒）
    /**
     * Index is slot type minus one; 0 means unset.
     */
    private static final int[] waitTimes = new int[5];

    // 获取等待时间（秒），依次取内存值、缓存值，都没有时为5秒
    public static int getWaitingTime(int adPosition) {
        if (!isValidPosition(adPosition)) {
            return 5; // 默认5秒
        }
        int time = waitTimes[adPosition - 1];
        if (time > 0) {
            return time;
        }

        // Position 3 reads key "cache_ad_waiting_time3"; a stored 0 or negative value is treated
        // as missing.
        int cacheTime 	= ConfigStore.getInstance().getInt(buildCacheKey(adPosition), 0);
        if (cacheTime > 0) {
            return cacheTime;
        }
        return 5;
    }

    // 获取等待时间（毫秒）
    public static long getWaitingTimeMillis(int adPosition) {
        int seconds 	= getWaitingTime(adPosition);
        // Multiplying by a long keeps the result in long arithmetic, e.g. 30 seconds gives 30000.
        return seconds * 1000L;
    }

    // 根据广告位类型返回缓存 key
    private static String buildCacheKey(int adPosition) {
        return "cache_ad_waiting_time" + adPosition;
    }

    // 获取默认等待时间
    public static int getDefaultWaitingTime() {
        // Only negatives map to 5; a default of 0 is returned as 0, which isEnabled treats as
        // disabled.
        return defaultWaitTime < 0 ? 5 : defaultWaitTime;
    }

    // 广告等待功能是否启用
    public static boolean isEnabled() {
        return enabled != 0 && defaultWaitTime > 0;
    }

    // 设置指定广告位的等待时间
    public static void setWaitingTime(int adPosition, int seconds) {
        if (isValidPosition(adPosition)) {
            waitTimes[adPosition - 1] 	= seconds;

            // 仅正数写缓存
            if (seconds > 0) {
                ConfigStore.getInstance().putInt(buildCacheKey(adPosition), seconds);
            }
        }
    }

    // 批量设置所有广告位的等待时间
    public static void setWaitingTimes(int splash, int feed, int incentive, int fullScreen, int banner) {
        setWaitingTime(1, splash);
        setWaitingTime(2, feed);
        setWaitingTime(3, incentive);
        setWaitingTime(4, fullScreen);
        setWaitingTime(5, banner);
    }

    // 判断是否为有效的广告位类型
    public static boolean isValidPosition(int adPosition) {
        return adPosition >= 1 && adPosition <= 5;
    }
}
