package com.briridor.miniphone;

import static com.briridor.miniphone.BridgeDriver.data;
import static com.briridor.miniphone.BridgeDriver.error;
import static com.briridor.miniphone.BridgeDriver.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import java.io.File;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.GatewayStandIn;

/** The RealtimeVoice jobs against the gateway server stand-in, from the page's side. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeVoiceTest {
  private static final String CALL_ID = "3f2b8a4e-6c1d-4e7a-9b0f-2d5c8e1a7b36";
  private GatewayStandIn server;
  private BridgeDriver driver;

  @Before
  public void setUp() throws Exception {
    server = GatewayStandIn.start(0);
    // The user has allowed the microphone.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    driver = BridgeDriver.start();
  }

  @After
  public void tearDown() throws Exception {
    driver.call("RealtimeVoice", "hangUp", o(), 5000);
    server.close();
  }

  /** The page's own gateway connection, which signals and commands always use. */
  private void connectPageGateway() throws Exception {
    String open = driver.listen("NativeGateway", "open");
    driver.call("NativeGateway", "connect", o("url", server.url()), 5000);
    driver.await(open, 5000);
    String connect = o("type", "connect", "protocolVersion", 1, "accessToken", "tok", "deviceId", "dev1").toString();
    driver.call("NativeGateway", "sendText", o("text", connect), 5000);
    driver.pump(300);
  }

  private JSONObject startOptions() throws Exception {
    return o("voiceCallId", CALL_ID, "conversationLocalId", "conv1",
        "envelopeBase", o("appId", "miniphone", "userId", "u1", "deviceId", "dev1"), "dmContext", o("peerId", "p1"),
        "ttsVoiceId", "voice1", "displayName", "Peer", "sampleRate", 16000, "streamId", 7, "playbackMode", "earpiece");
  }

  private JSONObject event(String listener) throws Exception {
    return driver.await(listener, 10000).getJSONObject("data");
  }

  @Test
  public void aVoiceCallOverThePageGatewayStream() throws Exception {
    connectPageGateway();
    String state = driver.listen("RealtimeVoice", "state");
    String partial = driver.listen("RealtimeVoice", "partial");
    String fin = driver.listen("RealtimeVoice", "final");
    String meta = driver.listen("RealtimeVoice", "npc_utterance_meta");
    String playbackStart = driver.listen("RealtimeVoice", "playback_start");
    String playbackEnd = driver.listen("RealtimeVoice", "playback_end");
    String together = driver.listen("RealtimeVoice", "together");
    String ended = driver.listen("RealtimeVoice", "ended");

    JSONObject started = data(driver.call("RealtimeVoice", "start", startOptions().put("binaryVoiceDirect", true), 20000));
    assertEquals("gateway", started.getString("transport"));
    assertTrue(MicrophoneOwnershipCoordinator.INSTANCE.isHeld());
    AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    assertEquals(VoiceCallForegroundService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

    assertEquals("listening", event(state).getString("state"));
    assertTrue(event(partial).getString("text").startsWith("heard "));
    JSONObject heard = event(fin);
    assertEquals("reactive:" + heard.getString("turnId"), heard.getString("generationId"));
    // The server's cmd.frontend NPC utterance reached VoiceCallRuntime.command.
    assertTrue(event(meta).getString("text").startsWith("you said: heard"));
    assertEquals("speaking", event(state).getString("state"));
    assertEquals(heard.getString("generationId"), event(playbackStart).getString("generationId"));
    assertEquals("completed", event(playbackEnd).getString("outcome"));
    assertTrue(server.received.stream().anyMatch(t -> t.contains("\"playback_done\"") && t.contains("\"completed\"")));

    assertTrue(data(driver.call("RealtimeVoice", "setMuted", o("muted", true), 5000)).getBoolean("muted"));
    assertFalse(data(driver.call("RealtimeVoice", "setMuted", o("muted", false), 5000)).getBoolean("muted"));
    assertTrue(data(driver.call("RealtimeVoice", "enterTogether", o(), 5000)).has("ack"));
    assertTrue(event(together).getBoolean("active"));
    assertTrue(data(driver.call("RealtimeVoice", "exitTogether", o("reason", "user"), 5000)).getBoolean("ok"));
    assertFalse(event(together).getBoolean("active"));

    assertTrue(data(driver.call("RealtimeVoice", "hangUp", o(), 5000)).getBoolean("submitted"));
    JSONObject end = event(ended);
    assertEquals("user", end.getString("source"));
    driver.pump(300);
    assertFalse(MicrophoneOwnershipCoordinator.INSTANCE.isHeld());
    assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    assertEquals(VoiceCallForegroundService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    assertEquals("voice_call_owner_missing", error(driver.call("RealtimeVoice", "hangUp", o(), 5000)));
  }

  @Test
  public void aVoiceCallOnItsOwnSocket() throws Exception {
    connectPageGateway();
    String fin = driver.listen("RealtimeVoice", "final");
    String playbackStart = driver.listen("RealtimeVoice", "playback_start");
    String playbackEnd = driver.listen("RealtimeVoice", "playback_end");
    JSONObject started = data(driver.call("RealtimeVoice", "start",
        startOptions().put("wsUrl", server.url()).put("accessToken", "tok").put("deviceId", "dev1"), 20000));
    assertEquals("socket", started.getString("transport"));
    JSONObject heard = event(fin);
    assertTrue(heard.getString("text").startsWith("heard 1500 ms"));
    // The server's reply comes as a command on the page's gateway socket and plays on the call's own.
    assertEquals(heard.getString("generationId"), event(playbackStart).getString("generationId"));
    assertEquals("completed", event(playbackEnd).getString("outcome"));
  }

  @Test
  public void aStartReplacesTheLiveCallOnTheOtherTransport() throws Exception {
    connectPageGateway();
    String ended = driver.listen("RealtimeVoice", "ended");
    JSONObject socket = startOptions().put("wsUrl", server.url()).put("accessToken", "tok").put("deviceId", "dev1");
    assertEquals("socket", data(driver.call("RealtimeVoice", "start", socket, 20000)).getString("transport"));
    AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    String[] transports = {"gateway", "socket"};
    for (int i = 0; i < transports.length; i++) {
      JSONObject next = (i == 0 ? startOptions().put("binaryVoiceDirect", true) : socket)
          .put("voiceCallId", "3f2b8a4e-6c1d-4e7a-9b0f-2d5c8e1a7b4" + i).put("streamId", 8 + i);
      assertEquals(transports[i], data(driver.call("RealtimeVoice", "start", next, 20000)).getString("transport"));
      assertEquals("voice_replaced", event(ended).getString("source"));
      // The replaced call's teardown leaves the new call its microphone, route and service.
      driver.pump(300);
      assertTrue(MicrophoneOwnershipCoordinator.INSTANCE.isHeld());
      assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
      String shade = HostDevice.notifications();
      assertTrue(shade, shade.contains("miniphone_voice_call"));
    }
  }

  @Test
  public void aStartReplacedWhileConnectingFailsWithoutEndingTheNewerCall() throws Exception {
    connectPageGateway();
    String ended = driver.listen("RealtimeVoice", "ended");
    String newer = "3f2b8a4e-6c1d-4e7a-9b0f-2d5c8e1a7b50";
    // A server that takes the connection and never answers it: the first call is still connecting.
    try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 8, java.net.InetAddress.getByName("127.0.0.1"))) {
      String first = driver.send("RealtimeVoice", "start", startOptions()
          .put("wsUrl", "ws://127.0.0.1:" + silent.getLocalPort() + "/own").put("accessToken", "tok").put("deviceId", "dev1"));
      driver.pump(1000);
      String second = driver.send("RealtimeVoice", "start", startOptions().put("voiceCallId", newer).put("binaryVoiceDirect", true));
      assertEquals("voice_ws_timeout", error(driver.await(first, 20000)));
      assertEquals("gateway", data(driver.await(second, 20000)).getString("transport"));
    }
    assertEquals("voice_replaced", event(ended).getString("source"));
    // The newer call is still the live one.
    assertTrue(data(driver.call("RealtimeVoice", "hangUp", o("voiceCallId", newer), 5000)).has("submitted"));
  }

  @Test
  public void startsThatCannotGoAheadReject() throws Exception {
    JSONObject noId = driver.call("RealtimeVoice", "start", o("streamId", 7), 5000);
    assertEquals("voice_call_owner_required", error(noId));
    assertEquals("owner", noId.getJSONObject("error").getJSONObject("data").getString("stage"));
    assertEquals("gateway_not_connected", error(driver.call("RealtimeVoice", "start", startOptions().put("binaryVoiceDirect", true), 10000)));
    // The call's service was started and then stopped: its ongoing notification is gone.
    driver.pump(300);
    String shade = HostDevice.notifications();
    assertFalse(shade, shade.contains("miniphone_voice_call"));

    connectPageGateway();
    assertEquals("gateway_stream_open_invalid",
        error(driver.call("RealtimeVoice", "start", startOptions().put("binaryVoiceDirect", true).put("ttsVoiceId", ""), 5000)));
    assertEquals("stream_sample_rate_unsupported",
        error(driver.call("RealtimeVoice", "start", startOptions().put("binaryVoiceDirect", true).put("sampleRate", 11025), 10000)));
    driver.pump(300);
    assertFalse(MicrophoneOwnershipCoordinator.INSTANCE.isHeld());

    assertTrue(MicrophoneOwnershipCoordinator.INSTANCE.tryAcquire(MicrophoneOwnershipCoordinator.Owner.speechInput));
    try {
      assertEquals("mic_busy", error(driver.call("RealtimeVoice", "start", startOptions(), 5000)));
    } finally {
      MicrophoneOwnershipCoordinator.INSTANCE.release(MicrophoneOwnershipCoordinator.Owner.speechInput);
    }
  }

  @Test
  public void playbackRouteFollowsTheCallAndHeadsetEdges() throws Exception {
    JSONObject modes = data(driver.call("RealtimeVoice", "getPlaybackModes", o(), 5000));
    assertEquals(2, modes.getJSONArray("modes").length());

    connectPageGateway();
    data(driver.call("RealtimeVoice", "start", startOptions().put("binaryVoiceDirect", true), 20000));
    // During a call the route must be applied, and there is no headset to route to.
    assertEquals("playback_mode_apply_failed", error(driver.call("RealtimeVoice", "setPlaybackMode", o("mode", "device"), 5000)));
    String changed = driver.listen("RealtimeVoice", "playbackModeChanged");
    assertEquals("speaker", data(driver.call("RealtimeVoice", "setPlaybackMode", o("mode", "speaker"), 5000)).getString("mode"));
    assertEquals("speaker", event(changed).getString("mode"));

    HostDevice.headset(true);
    assertEquals("device", event(changed).getString("mode"));
    HostDevice.headset(false);
    assertEquals("speaker", event(changed).getString("mode"));
  }

  @Test
  public void callSoundsPlayUnlessTheMediaVolumeIsOff() throws Exception {
    for (String kind : new String[] {"connected", "hangup", "together_enter"}) {
      assertTrue(kind, data(driver.call("RealtimeVoice", "playCallSfx", o("kind", kind), 5000)).getBoolean("played"));
    }
    assertEquals("call_sfx_kind_invalid", error(driver.call("RealtimeVoice", "playCallSfx", o("kind", "boom"), 5000)));
    AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    assertFalse(data(driver.call("RealtimeVoice", "playCallSfx", o("kind", "connected"), 5000)).getBoolean("played"));
  }

  @Test
  public void callRecordingRecordsPausesStopsPreparesAndDeletes() throws Exception {
    assertEquals("voice_call_owner_missing", error(driver.call("RealtimeVoice", "startCallRecording", o(), 5000)));
    connectPageGateway();
    String finished = driver.listen("RealtimeVoice", "callRecordingFinished");
    String compressed = driver.listen("RealtimeVoice", "callRecordingCompressed");
    data(driver.call("RealtimeVoice", "start", startOptions().put("binaryVoiceDirect", true), 20000));
    assertEquals("voice_call_owner_stale",
        error(driver.call("RealtimeVoice", "startCallRecording", o("voiceCallId", "00000000-0000-0000-0000-000000000000"), 5000)));
    assertTrue(data(driver.call("RealtimeVoice", "startCallRecording", o("voiceCallId", CALL_ID), 5000)).getBoolean("recording"));
    driver.pump(500);
    assertTrue(data(driver.call("RealtimeVoice", "pauseCallRecording", o(), 5000)).getBoolean("paused"));
    assertTrue(data(driver.call("RealtimeVoice", "resumeCallRecording", o(), 5000)).getBoolean("resumed"));
    driver.pump(500);
    data(driver.call("RealtimeVoice", "stopCallRecording", o(), 5000));
    assertTrue(event(finished).getBoolean("ok"));
    // The recording is compressed to FLAC by the device's encoder, and playback comes from it.
    JSONObject flac = event(compressed);
    assertTrue(flac.toString(), flac.getBoolean("ok"));
    assertEquals("flac", flac.getString("container"));

    JSONObject playback = data(driver.call("RealtimeVoice", "prepareCallRecordingPlayback", o("voiceCallId", CALL_ID), 5000));
    File file = new File(playback.getString("path"));
    byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
    assertEquals("fLaC", new String(bytes, 0, 4, "US-ASCII"));
    long total = (bytes[21] & 0x0fL) << 32 | (bytes[22] & 0xffL) << 24 | (bytes[23] & 0xff) << 16 | (bytes[24] & 0xff) << 8 | (bytes[25] & 0xff);
    assertEquals(flac.getLong("samples"), total);
    // After the metadata blocks, the first frame starts with FLAC's frame sync code.
    int at = 4;
    for (boolean last = false; !last; at += 4 + ((bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8 | (bytes[at + 3] & 0xff))) {
      last = (bytes[at] & 0x80) != 0;
    }
    assertEquals(0xfff8, (bytes[at] & 0xff) << 8 | (bytes[at + 1] & 0xfe));
    data(driver.call("RealtimeVoice", "setCallRecordingListening", o("voiceCallId", CALL_ID, "listening", true), 5000));
    data(driver.call("RealtimeVoice", "deleteCallRecording", o("voiceCallId", CALL_ID), 5000));
    assertFalse(file.exists());
    assertEquals("recording_not_found", error(driver.call("RealtimeVoice", "prepareCallRecordingPlayback", o("voiceCallId", CALL_ID), 5000)));
    assertNotNull(playback);
  }
}
