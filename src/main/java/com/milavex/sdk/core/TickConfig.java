/*
 * Singleton holding tick settings: an enabled flag, an interval in seconds, an endpoint, a batch
 * size and a retry count. configure overwrites all five at once, and the getters fall back to
 * defaults for an empty URL or a batch size out of range. Until configure runs, ticks are
 * disabled, the interval is 0, the batch size is 20 and the retry count is 3.
 */
package com.milavex.sdk.core;

import android.text.TextUtils;

public class TickConfig {
  /**
   * volatile so that the double-checked creation in getInstance publishes a fully built object.
   */
  private static volatile TickConfig instance;
  private boolean enabled;
  private int intervalSeconds;
  private String url;
  private int batchSize = 20;
  private int maxRetries = 3;

  public int getIntervalSeconds() {
    return this.intervalSeconds;
  }

  public void configure(boolean firstFlag, boolean secondFlag, boolean enabled, int intervalSeconds, String url, int maxRetries, int batchSize) {
    this.enabled = enabled;
    this.intervalSeconds = intervalSeconds;
    this.batchSize = batchSize;
    this.maxRetries = maxRetries;
    this.url = url;
  }

  private TickConfig() {
  }


  public static TickConfig getInstance() {
    if (instance == null) {
      synchronized (TickConfig.class) {
        if (instance == null) {
          TickConfig config = new TickConfig();
          instance =  config;
        }
      }
    }

    return instance;
  }

  public String getUrl() {
    // A null or empty URL falls back to the built-in endpoint.
    return TextUtils.isEmpty(this.url)
        ?   "https://" +"203.0.113.10:10078/api/v1/sdk/ticks" :
        this.url;
  }

  public int getBatchSize() {
    // Sizes of zero or less fall back to 20, and larger ones are capped at 20: 0 gives 20, 5 gives
    // 5 and 50 gives 20.
    return this.batchSize <= 0 ? 20 : Math.min(this.batchSize, 20);
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public int getMaxRetries() {
    return this.maxRetries;
  }
}
