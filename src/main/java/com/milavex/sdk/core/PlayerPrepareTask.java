/*
 * Creates a MediaPlayer for a VideoPlayer and starts preparing it asynchronously. The VideoPlayer
 * itself is registered for every playback callback. The task does nothing if the player has since
 * moved to a different handler, or if no listener or URL holder is available. Any failure is
 * logged and reported by posting a PrepareErrorCallback to this task's handler, but only if that
 * handler is still the player's current one.
 */
package com.milavex.sdk.core;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.Map;

class PlayerPrepareTask implements Runnable {
    final VideoPlayer player;
    final Handler handler;

    public PlayerPrepareTask(VideoPlayer videoPlayer, Handler handler) {
        this.player = videoPlayer;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            AdListener listener = player.listener;
            // Comparing handlers detects a superseded task: if the player has switched to another
            // handler since this task was created, this run is dropped.
            if (player.mainHandler != handler || listener == null) {
                return;
            }
            UrlHolder urlHolder = listener.getUrlHolder();
            if (urlHolder == null) {
                return;
            }
            player.mediaPlayer = new MediaPlayer();
            player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.mediaPlayer.setLooping(false);
            player.mediaPlayer.setOnPreparedListener(player);
            player.mediaPlayer.setOnCompletionListener(player);
            player.mediaPlayer.setOnBufferingUpdateListener(player);
            player.mediaPlayer.setScreenOnWhilePlaying(true);
            player.mediaPlayer.setOnSeekCompleteListener(player);
            player.mediaPlayer.setOnErrorListener(player);
            player.mediaPlayer.setOnInfoListener(player);
            player.mediaPlayer.setOnVideoSizeChangedListener(player);
            // 通过反射调用带请求头参数的 setDataSource
            Class[] paramTypes = {String.class, Map.class};
            Method mediaPlayerMethod = MediaPlayer.class.getDeclaredMethod("setDataSource", paramTypes);
            // The URL comes from the holder's first value, and the holder's params map is passed
            // as the second argument.
            mediaPlayerMethod.invoke(player.mediaPlayer, urlHolder.getFirstValue().toString(), urlHolder.params);
            player.mediaPlayer.prepareAsync();

            // When a texture is already available, the pending-surface flag is cleared and a
            // Surface wrapping that texture is attached right away.
            if (player.surfaceTexture != null) {
                VideoPlayer.setSurfacePending(player, false);
                player.mediaPlayer.setSurface(new Surface(player.surfaceTexture));
            }
        } catch (Throwable th) {
            // A superseded task fails silently, so that stale errors never reach the player's
            // current handler.
            if (player.mainHandler == handler) {
                AdLog.error("VideoPlayerMediaSystem----- prepare error", th);
                handler.post(new PrepareErrorCallback(this));
            }
        }
    }
}
