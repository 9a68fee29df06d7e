/* Stand-in for AnyThink's ATAdInfo (not served by any registry): what one shown ad was. */
package com.anythink.core.api;

public class ATAdInfo {
  private final String showId;
  private final String requestId;
  private final String placementId;

  public ATAdInfo(String showId, String requestId, String placementId) {
    this.showId = showId;
    this.requestId = requestId;
    this.placementId = placementId;
  }

  public String getShowId() { return showId; }
  public String getRequestId() { return requestId; }
  public String getNetworkName() { return "standin"; }
  public String getNetworkPlacementId() { return placementId; }
  public String getAdsourceId() { return "standin-source"; }
  public String getPlacementId() { return placementId; }
  public String getWaterfallId() { return "standin-waterfall"; }
  public String getTpBidId() { return ""; }
  public String getFormat() { return "RewardedVideo"; }
  public String getAdNetworkType() { return "Network"; }
  public String getCurrency() { return "CNY"; }
  public int getNetworkFirmId() { return -1; }
  public double getEcpm() { return 0.0; }
  public int getSegmentId() { return 0; }
  public int getABTestId() { return 0; }
  public boolean isHeaderBiddingAdsource() { return false; }
  public int getDismissType() { return 1; }
  public int getBidType() { return 0; }
  public int getAdSourceAdType() { return 0; }
}
