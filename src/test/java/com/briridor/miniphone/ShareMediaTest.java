package com.briridor.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ShareMedia: a share video composed from an avatar and a clip served on localhost, then saved. */
@RunWith(RobolectricTestRunner.class)
public class ShareMediaTest {
  /** Serves src/main/res over HTTP on localhost (the JDK's own server, outside the sandbox). */
  private static HttpServer serveResources() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      File file = new File("src/main/res" + exchange.getRequestURI().getPath());
      byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
      exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static JSONObject request(HttpServer server, String avatar) throws Exception {
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    return new JSONObject().put("templateKey", "warm").put("peerName", "Peer")
        .put("avatarUrl", base + avatar)
        .put("audioUrl", base + "/raw/voice_call_connected.wav")
        .put("captionLines", new org.json.JSONArray().put("line one").put(" ").put("line two"));
  }

  @Test
  public void composeReportsProgressThenTheVideoSavesToTheAlbum() throws Exception {
    HttpServer server = serveResources();
    try {
      BridgeDriver driver = BridgeDriver.start();
      String progress = driver.listen("ShareMedia", "composeProgress");
      String done = driver.listen("ShareMedia", "composeDone");
      driver.call("ShareMedia", "startCompose", request(server, "/drawable/mengtao_rider.png").put("durationSec", 1), 5000);
      assertEquals(0, driver.await(progress, 10000).getJSONObject("data").getInt("percent"));
      File video = new File(driver.await(done, 60000).getJSONObject("data").getString("videoPath"));
      // The host's encoders keep their input whole: the file holds the 480x480 I420 frames, then
      // one second of the clip's PCM at 44.1 kHz.
      byte[] file = Files.readAllBytes(video.toPath());
      android.graphics.Bitmap avatar = android.graphics.BitmapFactory.decodeFile("src/main/res/drawable/mengtao_rider.png");
      int c = avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
      int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
      int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
      int avatarPixels = 0;
      for (int row = 0; row < 480; row += 2) {
        for (int col = 0; col < 480; col += 2) {
          int chroma = 480 * 480 + (row / 2) * 240 + col / 2;
          if (Math.abs((file[row * 480 + col] & 0xff) - y) <= 2 && Math.abs((file[chroma] & 0xff) - u) <= 2) avatarPixels++;
        }
      }
      assertTrue("avatar pixels in the first frame: " + avatarPixels, avatarPixels > 100);
      byte[] clip = Files.readAllBytes(new File("src/main/res/raw/voice_call_connected.wav").toPath());
      byte[] pcm = java.util.Arrays.copyOfRange(clip, 44, clip.length);
      byte[] expected = java.util.Arrays.copyOf(
          com.briridor.miniphone.realtimevoice.RealtimeVoiceCallRecordingMix.INSTANCE.resampleMonoPcm16(pcm, 8000, 44100), 88200);
      org.junit.Assert.assertArrayEquals(expected, java.util.Arrays.copyOfRange(file, file.length - 88200, file.length));
      assertEquals(100, driver.latest(progress, 10).getJSONObject("data").getInt("percent"));

      JSONObject saved = driver.call("ShareMedia", "saveToAlbum", new JSONObject().put("videoPath", video.getPath()), 10000);
      assertTrue(saved.getJSONObject("data").getBoolean("saved"));
      long row = HostDevice.mediaStore.rows.keySet().iterator().next();
      assertEquals(video.length(), HostDevice.mediaStore.fileOf(row).length());
      assertEquals("share_video_missing", driver.call("ShareMedia", "saveToAlbum",
          new JSONObject().put("videoPath", video.getPath() + ".gone"), 5000).getJSONObject("error").getString("message"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void anAvatarThatCannotBeFetchedOrDecodedOrACancelFailsWithItsCode() throws Exception {
    HttpServer server = serveResources();
    try {
      BridgeDriver driver = BridgeDriver.start();
      String failed = driver.listen("ShareMedia", "composeFailed");
      driver.call("ShareMedia", "startCompose", request(server, "/drawable/missing.png"), 5000);
      assertEquals("share_avatar_fetch_failed", driver.await(failed, 20000).getJSONObject("data").getString("code"));
      driver.call("ShareMedia", "startCompose", request(server, "/raw/voice_call_connected.wav"), 5000);
      assertEquals("share_avatar_decode_failed", driver.await(failed, 20000).getJSONObject("data").getString("code"));
      // A cancel once the composer is at work ends it.
      String progress = driver.listen("ShareMedia", "composeProgress");
      driver.call("ShareMedia", "startCompose", request(server, "/drawable/mengtao_rider.png").put("durationSec", 60), 5000);
      driver.await(progress, 10000);
      driver.call("ShareMedia", "cancelCompose", new JSONObject(), 5000);
      assertEquals("share_cancelled", driver.await(failed, 20000).getJSONObject("data").getString("code"));
    } finally {
      server.stop(0);
    }
  }
}
