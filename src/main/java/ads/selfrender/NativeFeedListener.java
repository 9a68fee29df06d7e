package ads.selfrender;

/**
 * Native ads loading listener
 */
public interface NativeFeedListener {

  void onNativeFeedAdLoaded(NativeFeedsData nativeFeedsData);

  /**
   * Reports a load failure as a code and a message.
   */
  void onLoadError(int code, String errorMessage);
}
