/*
 * Its single static method builds a new MediaRecorder bound to the given Context.
 */
package com.briridor.miniphone;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class MediaRecorderFactory {
  public static MediaRecorder createMediaRecorder(Context context) {
    return new MediaRecorder(context);
  }
}
