package com.briridor.miniphone;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class NotificationHelper {
  /**
   * Returns a new builder for a transient focus request; the caller sets its attributes and
   * listener. This constructor needs API level 26 or higher.
   */
  public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
  }
}
