package com.briridor.miniphone;

import static com.briridor.miniphone.BridgeDriver.data;
import static com.briridor.miniphone.BridgeDriver.error;
import static com.briridor.miniphone.BridgeDriver.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.Base64;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media picker, speech input and audio recorder jobs through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MediaSpeechRecorderTest {
  private BridgeDriver driver;

  @Before
  public void setUp() {
    // The user has allowed the microphone.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    driver = BridgeDriver.start();
  }

  @Test
  public void pickedFilesAreCopiedReadInChunksAndDeleted() throws Exception {
    File clip = new File("src/main/res/raw/voice_call_ringback.wav").getAbsoluteFile();
    String picked = driver.send("NativeMediaPicker", "pickAudioFile", o());
    driver.pump(50);
    assertEquals("media_picker_busy", error(driver.call("NativeMediaPicker", "pickAudioFile", o(), 5000)));
    HostDevice.pick(driver, clip.getPath());
    JSONObject file = data(driver.await(picked, 5000));
    assertEquals("voice_call_ringback.wav", file.getString("filename"));
    assertEquals(clip.length(), file.getLong("size"));

    byte[] original = Files.readAllBytes(clip.toPath());
    java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
    for (int offset = 0; ; ) {
      JSONObject chunk = data(driver.call("NativeMediaPicker", "readTempFileChunk", o("path", file.getString("path"), "offset", offset), 5000));
      byte[] bytes = Base64.decode(chunk.getString("base64"), Base64.DEFAULT);
      read.write(bytes);
      offset += bytes.length;
      if (chunk.getBoolean("eof")) break;
    }
    assertTrue(java.util.Arrays.equals(original, read.toByteArray()));
    assertEquals("media_picker_invalid_path", error(driver.call("NativeMediaPicker", "readTempFileChunk", o("path", clip.getPath(), "offset", 0), 5000)));
    data(driver.call("NativeMediaPicker", "deleteTempFile", o("path", file.getString("path")), 5000));
    assertFalse(new File(file.getString("path")).exists());

    String imports = driver.listen("NativeMediaPicker", "mediaPickerImportStarted");
    String video = driver.send("NativeMediaPicker", "pickVideoFromLibrary", o());
    driver.pump(50);
    HostDevice.pick(driver, clip.getPath());
    assertEquals("video", driver.await(imports, 5000).getJSONObject("data").getString("kind"));
    assertTrue(data(driver.await(video, 5000)).getLong("size") > 0);
    // A 61 s recording gives at most a minute of audio for a voice clone.
    File longClip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.wav");
    int rate = 8000;
    java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 61 * rate * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(36 + 61 * rate * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(61 * rate * 2);
    Files.write(longClip.toPath(), wav.array());
    String clone = driver.send("NativeMediaPicker", "pickVideoAudioForVoiceClone", o());
    driver.pump(50);
    HostDevice.pick(driver, longClip.getPath());
    JSONObject extracted = data(driver.await(clone, 10000));
    assertEquals("video_extracted_audio", extracted.getString("sourceKind"));
    assertEquals(60.0, extracted.getDouble("duration"), 0.6);
    assertTrue(extracted.getLong("size") > 0);

    String cancelled = driver.send("NativeMediaPicker", "pickVideoAudioForVoiceClone", o());
    driver.pump(50);
    HostDevice.pick(driver, null);
    assertEquals("media_picker_cancelled", error(driver.await(cancelled, 5000)));
  }

  @Test
  public void holdToTalkTranscribesRecordsAndRefusesASecondStart() throws Exception {
    JSONObject available = data(driver.call("NativeSpeechInput", "isAvailable", o(), 5000));
    assertTrue(available.getBoolean("available"));
    assertEquals("hold", data(driver.call("NativeSpeechInput", "getSpeechMode", o(), 5000)).getString("inputMode"));
    data(driver.call("NativeSpeechInput", "prepare", o(), 5000));

    String levels = driver.listen("NativeSpeechInput", "speechInputLevel");
    assertEquals("hold", data(driver.call("NativeSpeechInput", "start", o("lang", "zh-CN"), 5000)).getString("inputMode"));
    assertEquals("speech_recording_active", error(driver.call("NativeSpeechInput", "start", o(), 5000)));
    HostDevice.speech(driver, "hello world");
    driver.await(levels, 5000);
    JSONObject stopped = data(driver.call("NativeSpeechInput", "stop", o(), 10000));
    assertEquals("hello world", stopped.getString("transcript"));
    assertTrue(stopped.getLong("durationMs") >= 0);

    // A recording mode keeps the audio as an m4a file of the plugin's own prefix.
    data(driver.call("NativeSpeechInput", "start", o("inputMode", "cloud_file"), 5000));
    driver.pump(1200);
    JSONObject recorded = data(driver.call("NativeSpeechInput", "stop", o(), 10000));
    String path = recorded.getString("audioFilePath");
    assertTrue(new File(path).length() > 0);
    assertTrue(data(driver.call("NativeSpeechInput", "readAudioFile", o("path", path), 5000)).getString("base64").length() > 0);
    assertEquals("invalid_audio_file_path", error(driver.call("NativeSpeechInput", "readAudioFile", o("path", "/etc/hostname"), 5000)));
    data(driver.call("NativeSpeechInput", "deleteAudioFile", o("path", path), 5000));
    assertFalse(new File(path).exists());

    data(driver.call("NativeSpeechInput", "start", o(), 5000));
    data(driver.call("NativeSpeechInput", "abort", o(), 5000));
    assertFalse(MicrophoneOwnershipCoordinator.INSTANCE.isHeld());
  }

  @Test
  public void speechModeSettingsAndTheSystemRecognizerActivity() throws Exception {
    // The stored override is kept, but mode resolution runs on "auto".
    assertEquals("hold", data(driver.call("NativeSpeechInput", "setSpeechModeOverride", o("override", "cloud_file"), 5000)).getString("inputMode"));
    JSONObject optIn = data(driver.call("NativeSpeechInput", "setSpeechUserCloudOptIn", o("enabled", true), 5000));
    assertEquals("cloud_file", optIn.getString("inputMode"));
    data(driver.call("NativeSpeechInput", "setSpeechUserCloudOptIn", o("enabled", false), 5000));
    assertEquals("hold", data(driver.call("NativeSpeechInput", "setSpeechMode", o("cachedMode", "local"), 5000)).getString("inputMode"));
    data(driver.call("NativeSpeechInput", "preparePlayback", o(), 5000));
    data(driver.call("NativeSpeechInput", "releaseWebMediaPlayback", o(), 5000));

    // A device whose only speech engine is the system's recognizer screen.
    org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.removeService(new ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService"));
    android.content.pm.ResolveInfo screen = new android.content.pm.ResolveInfo();
    screen.activityInfo = new android.content.pm.ActivityInfo();
    screen.activityInfo.packageName = "com.google.android.googlequicksearchbox";
    screen.activityInfo.name = "VoiceSearchActivity";
    packages.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), screen);
    assertEquals("speech_use_system_activity", error(driver.call("NativeSpeechInput", "start", o(), 5000)));

    String recognized = driver.send("NativeSpeechInput", "recognizeWithSystemActivity", o("lang", "zh-CN"));
    driver.pump(50);
    ArrayList<String> results = new ArrayList<>(List.of("system heard this"));
    HostDevice.activityResult(driver, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
    assertEquals("system heard this", data(driver.await(recognized, 5000)).getString("transcript"));
  }

  @Test
  public void recorderRecordsPausesStopsAndYieldsToAnotherMicrophoneOwner() throws Exception {
    JSONObject caps = data(driver.call("NativeAudioRecorder", "capabilities", o(), 5000));
    assertTrue(caps.getBoolean("supportsPause"));
    String levels = driver.listen("NativeAudioRecorder", "audioLevel");
    data(driver.call("NativeAudioRecorder", "start", o("maxDurationMs", 10000), 5000));
    driver.pump(500);
    assertTrue(driver.latest(levels, 100).getJSONObject("data").getDouble("level") > 0);
    data(driver.call("NativeAudioRecorder", "pause", o(), 5000));
    data(driver.call("NativeAudioRecorder", "resume", o(), 5000));
    driver.pump(500);
    JSONObject stopped = data(driver.call("NativeAudioRecorder", "stop", o(), 5000));
    assertEquals("audio/mp4", stopped.getString("mimeType"));
    assertTrue(stopped.getLong("byteSize") > 0 && stopped.getLong("durationMs") > 0);
    String path = stopped.getString("path");
    assertTrue(data(driver.call("NativeAudioRecorder", "readAudioFile", o("path", path), 5000)).has("base64"));
    data(driver.call("NativeAudioRecorder", "deleteAudioFile", o("path", path), 5000));
    assertFalse(new File(path).exists());

    data(driver.call("NativeAudioRecorder", "start", o(), 5000));
    // The renderer's loss pauses the recording before the activity is rebuilt.
    assertTrue(NativeAudioRecorderPlugin.prepareForWebRuntimeRecovery());
    data(driver.call("NativeAudioRecorder", "abort", o(), 5000));

    assertTrue(MicrophoneOwnershipCoordinator.INSTANCE.tryAcquire(MicrophoneOwnershipCoordinator.Owner.speechInput));
    try {
      assertEquals("microphone_busy", error(driver.call("NativeAudioRecorder", "start", o(), 5000)));
    } finally {
      MicrophoneOwnershipCoordinator.INSTANCE.release(MicrophoneOwnershipCoordinator.Owner.speechInput);
    }
  }
}
