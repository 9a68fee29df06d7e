package ads.selfrender;

/**
 * Self-render Ads video listener
 */
public interface VideoEventListener {

  // Init
  void onVideoLoading();

  void onVideoReady();

  //Video Status
  void onVideoStart();

  void onVideoPause();

  void onVideoResume();

  void onVideoProgress(double process);

  void onVideoCompleted();

  /**
   * Reports a playback failure by code only, with no message.
   */
  void onVideoError(int errorCode);
}
