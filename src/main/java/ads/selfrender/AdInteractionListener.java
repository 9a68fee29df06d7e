package ads.selfrender;

/**
 * Ads listener of Ads impression and click Ads
 */
public interface AdInteractionListener {

  // AdsImpression
  void onAdExposure();

  /**
   * Reports why an exposure could not be recorded, as a code and a message.
   */
  void onAdExposureFailed(int code, String message);

  // AdsClick
  void onAdClicked();

}
