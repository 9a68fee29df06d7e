/*
 * Forwards playback events from the runtime ad bridge to the listener of one
 * MilavexInterstitialSource. Before each one it sends a report through AdReportUtil, built from
 * the source's request info, bid price, rate price, mute flag and orientation. The listener is
 * looked up again on every call, so a listener set later is the one used. Apart from errors,
 * nothing is reported while no listener is set.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.common.RuntimeAdBridge;

class AdPlayCallback implements RuntimeAdBridge.AdEventListener {
  final MilavexInterstitialSource owner;

  public AdPlayCallback(MilavexInterstitialSource owner) {
    this.owner = owner;
  }

  @Override
  public void onAdClick() {
    // Reports a "close" event with no ad unit, then tells the listener the ad closed.
    if (MilavexInterstitialSource.getListener(this.owner) != null) {
      AdReportData requestInfo = MilavexInterstitialSource.getRequestInfo(this.owner);
      double bidPrice = this.owner.getBidPrice();
      MilavexInterstitialSource source = this.owner;
      AdReportUtil.reportClickEventNoMap("close", requestInfo, bidPrice, source.ratePrice, source.muted, source.orientation, null);
      MilavexInterstitialSource.getListener(this.owner).onAdClosed();
    }
  }

  @Override
  public void onAdError(int type, String errorMsg) {
    // This report is sent even when no listener is set. The bridge's type and message are not
    // passed on, so every failure is reported as ERROR_AD_PLAY.
    AdReportUtil.reportErrorWithMessage(
        "play",
        MilavexInterstitialSource.getRequestInfo(this.owner),
        AdError.ERROR_AD_PLAY.getErrorCode(),
        AdError.ERROR_AD_PLAY.getMessage()
    );
    if (MilavexInterstitialSource.getListener(this.owner) != null) {
      MilavexInterstitialSource.getListener(this.owner).onAdFailed(AdError.ERROR_AD_PLAY);
    }
  }

  @Override
  public void onAdShow() {
    if (MilavexInterstitialSource.getListener(this.owner) != null) {
      // AdConfigUtils.handleClick runs only when the source has an ad unit, but the report below
      // still goes out, with a null unit.
      if (MilavexInterstitialSource.getAdUnit(this.owner) != null) {
        AdConfigUtils.handleClick(MilavexInterstitialSource.getAdUnit(this.owner));
      }

      String eventType = "click";
      AdReportData requestInfo = MilavexInterstitialSource.getRequestInfo(this.owner);
      double bidPrice = this.owner.getBidPrice();
      MilavexInterstitialSource source = this.owner;
      AdReportUtil.reportClickEventNoMap(
          eventType,
          requestInfo,
          bidPrice,
          source.ratePrice,
          source.muted,
          source.orientation,
          MilavexInterstitialSource.getAdUnit(source));
      MilavexInterstitialSource.getListener(this.owner).onAdClicked(this.owner);
    }
  }

  @Override
  public void onAdClose2() {
    // Reports a "show" event with no ad unit, then passes the source to the listener's onAdShown.
    if (MilavexInterstitialSource.getListener(this.owner) != null) {
      AdReportUtil.reportClickEventNoMap(
          "show",
          MilavexInterstitialSource.getRequestInfo(this.owner),
          this.owner.getBidPrice(),
          this.owner.ratePrice,
          this.owner.muted,
          this.owner.orientation,
          null
      );
      MilavexInterstitialSource.getListener(this.owner).onAdShown(this.owner);
    }
  }
}
