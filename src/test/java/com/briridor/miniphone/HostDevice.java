package com.briridor.miniphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import com.briridor.miniphone.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.util.Iterator;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's and the user's part under Robolectric (what hardware, the system and a person
 * would give the app), shared by the start command and the tests. The app's code is untouched.
 */
public final class HostDevice {
  private HostDevice() {}

  /** The microphone's sample rate. */
  public static final int MIC_RATE = 16000;

  /**
   * Installs the host's media hardware: a media player that knows every clip's length, the media
   * volume, H.264 and AAC encoders, an album (MediaStore), and a microphone that hears a 440 Hz tone, delivered at the pace a real one records.
   */
  /** The device's album (MediaStore), installed by [install]. */
  public static HostMediaStore mediaStore;

  public static void install() {
    HostShadows.SERVICES.clear();
    HostShadows.PENDING.clear();
    // A device has been up a while (Robolectric's clock starts near 0); the SDKs' rate limits count from boot.
    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(2));
    mediaStore = Robolectric.setupContentProvider(HostMediaStore.class, android.provider.MediaStore.AUTHORITY);
    Robolectric.setupContentProvider(HostDocuments.class, HostDocuments.AUTHORITY);
    HostLauncherBadge.installFor(android.os.Build.BRAND);
    // A speech recognition engine installed on the device (its results come from "speech" lines).
    android.content.ComponentName engine = new android.content.ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService");
    org.robolectric.shadows.ShadowPackageManager packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
    packages.setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
    packages.addServiceIfNotPresent(engine);
    packages.addIntentFilterForService(engine, new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
    // The media player's clips last as long as their data says (a WAV header's data size over its
    // byte rate). A descriptor source is named by the length read from its header at its offset.
    org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> {
      byte[] head = new byte[4096];
      java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(head);
      try {
        new java.io.FileInputStream(fd).getChannel().read(buffer, offset);
      } catch (java.io.IOException e) {
        return fd + "@" + offset;
      }
      return fd + "@" + offset + "#ms=" + wavMillis(head);
    });
    // Data it cannot measure (no WAV header) plays for 400 ms.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      int ms = -1;
      try {
        java.lang.reflect.Field name = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
        name.setAccessible(true);
        ms = clipMillis((String) name.get(source));
      } catch (ReflectiveOperationException ignored) {
        // An unnamed source cannot be measured.
      }
      return new ShadowMediaPlayer.MediaInfo(ms > 0 ? ms : 400, 0);
    });
    // The user's media volume: about half.
    android.media.AudioManager am = (android.media.AudioManager)
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
    am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) / 2, 0);
    // The device's hardware encoders. Each output sample keeps its whole input (a frame, a chunk of
    // PCM) as it is, so what the app encodes and muxes can be read back from the file.
    ShadowMediaCodec.CodecConfig.Codec keepWhole = (in, out) -> out.put(in);
    ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(480 * 480 * 3 / 2, 480 * 480 * 3 / 2, keepWhole));
    ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, keepWhole));
    ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_FLAC,
        new ShadowMediaCodec.CodecConfig(FlacEncoder.BLOCK * 2, FlacEncoder.BLOCK * 4, new FlacEncoder()));
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private long sample;

      @Override
      public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
        int samples = size / 2;
        for (int i = 0; i < samples; i++) {
          short v = micSample(sample++);
          audioData[offset + 2 * i] = (byte) v;
          audioData[offset + 2 * i + 1] = (byte) (v >> 8);
        }
        pace(samples);
        return samples * 2;
      }

      @Override
      public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) audioData[offset + i] = micSample(sample++);
        pace(size);
        return size;
      }
    });
  }

  /**
   * The device's FLAC encoder (16-bit PCM in), handing on to the served javaFlacEncoder: as a
   * device's encoder does, it gives the stream header ("fLaC" and STREAMINFO) as the output
   * format's csd-0 and then one FLAC frame for each full block of input; a shorter input is the
   * stream's last block.
   */
  static final class FlacEncoder implements ShadowMediaCodec.CodecConfig.Codec {
    static final int BLOCK = 4096;
    private final java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
    private net.sourceforge.javaflacencoder.FLACEncoder encoder;
    private int channels;
    private int pending;

    @Override
    public void onConfigured(android.media.MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
      channels = format.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
      encoder = new net.sourceforge.javaflacencoder.FLACEncoder();
      encoder.setStreamConfiguration(new net.sourceforge.javaflacencoder.StreamConfiguration(
          channels, BLOCK, BLOCK, format.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE), 16));
      written.reset();
      pending = 0;
      try {
        encoder.setOutputStream(new net.sourceforge.javaflacencoder.FLACStreamOutputStream(written));
        encoder.openFLACStream();
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
      format.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(written.toByteArray()));
      written.reset();
    }

    @Override
    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
      java.nio.ShortBuffer pcm = in.order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      int[] samples = new int[pcm.remaining()];
      for (int i = 0; i < samples.length; i++) samples[i] = pcm.get(i);
      in.position(in.limit());
      encoder.addSamples(samples, samples.length / channels);
      pending += samples.length / channels;
      try {
        pending -= encoder.encodeSamples(pending, samples.length / channels < BLOCK);
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
      out.put(written.toByteArray());
      written.reset();
    }
  }

  /** A clip's length in ms from its data: a file path, an android.resource URI, or a named descriptor. */
  private static int clipMillis(String source) {
    try {
      if (source.contains("#ms=")) return Integer.parseInt(source.substring(source.indexOf("#ms=") + 4));
      byte[] head = new byte[4096];
      android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
      try (java.io.InputStream in = source.startsWith("android.resource://")
          ? app.getResources().openRawResource(Integer.parseInt(source.substring(source.lastIndexOf('/') + 1)))
          : new java.io.FileInputStream(source)) {
        in.readNBytes(head, 0, head.length);
      }
      return wavMillis(head);
    } catch (Exception e) {
      return -1;
    }
  }

  /** WAV's "fmt " and "data" chunk ids, as read little-endian. */
  static final int WAV_FMT = 0x20746d66;
  static final int WAV_DATA = 0x61746164;

  /** Where the chunk [id] starts in the WAV bytes [le] (little-endian); -1 when absent or no WAV. */
  static int wavChunk(java.nio.ByteBuffer le, int id) {
    if (le.limit() < 12 || le.getInt(0) != 0x46464952 || le.getInt(8) != 0x45564157) return -1;
    for (int at = 12; at + 8 <= le.limit(); ) {
      if (le.getInt(at) == id) return at;
      int size = le.getInt(at + 4);
      at += 8 + size + (size & 1);
    }
    return -1;
  }

  /** The length of the WAV clip whose first bytes are [head]; -1 when they are no WAV header. */
  static int wavMillis(byte[] head) {
    java.nio.ByteBuffer le = java.nio.ByteBuffer.wrap(head).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    int fmt = wavChunk(le, WAV_FMT);
    int data = wavChunk(le, WAV_DATA);
    if (fmt < 0 || data < 0 || fmt + 20 > head.length) return -1;
    int byteRate = le.getInt(fmt + 16);
    return byteRate > 0 ? (int) (le.getInt(data + 4) * 1000L / byteRate) : -1;
  }

  /** The [index]th sample the microphone hears: a 440 Hz tone. */
  public static short micSample(long index) {
    return (short) (8000 * Math.sin(2 * Math.PI * 440 * index / MIC_RATE));
  }

  private static void pace(int samples) {
    try {
      Thread.sleep(Math.max(1, samples * 1000L / MIC_RATE));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** A {"host": ...} line of the start command. */
  public static String apply(BridgeDriver driver, JSONObject message) throws Exception {
    String what = message.getString("host");
    switch (what) {
      case "wait":
        driver.pump(message.optLong("ms", 1000L));
        return "waited " + message.optLong("ms", 1000L) + " ms";
      case "await":
        driver.awaitNext(message.getString("callbackId"), message.optLong("ms", 10000L));
        return "a message reached " + message.getString("callbackId");
      case "windowFocus":
        driver.controller.windowFocusChanged(message.optBoolean("value", true));
        return "window focus " + message.optBoolean("value", true);
      case "pause":
        driver.controller.pause();
        return "activity paused";
      case "resume":
        driver.controller.resume();
        return "activity resumed";
      case "click":
        return click(driver, message.getString("tag"));
      case "timePicker":
        return timePicker(driver, message.optString("time", null));
      case "newIntent":
        driver.controller.newIntent(intentWithExtras(message.optJSONObject("extras")));
        return "new intent delivered to MainActivity";
      case "statusBar":
        return statusBar(driver, message.optInt("top", 24));
      case "nightMode":
        return nightMode(driver, message.optBoolean("value", true));
      case "renderProcessGone":
        return renderProcessGone(driver, message.optBoolean("crashed", true));
      case "speech":
        return speech(driver, message.optString("text", null));
      case "pick":
        return pick(driver, message.optString("file", null));
      case "tapNotification":
        return tapNotification(driver);
      case "fireAlarms":
        return fireAlarms();
      case "pushTokenRefresh":
        return pushTokenRefresh(message.getString("vendor"));
      case "notifications":
        return notifications();
      case "launcherBadge":
        return HostLauncherBadge.shown();
      case "headset":
        return headset(message.optBoolean("plugged", true));
      case "wechatPayResult":
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatPayResult(
            message.optInt("errCode", 0), message.optString("errStr", null),
            message.optString("extData", null), message.optString("prepayId", null))).setup();
        return "WeChat delivered a pay result to WXPayEntryActivity";
      default:
        throw new IllegalArgumentException("unknown host action " + what);
    }
  }

  /**
   * Pumps the main looper until [shown] holds, for at most three seconds: what the user answers
   * (a dialog, a picker, the recognizer) is opened by a post from the app's plugin thread.
   */
  private static boolean waitFor(BridgeDriver driver, java.util.function.BooleanSupplier shown) {
    long end = System.currentTimeMillis() + 3000L;
    while (!shown.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      driver.pump(20);
    }
    return true;
  }

  /** The recognition engine hears the user: a level, then [text] as the result (or no match). */
  public static String speech(BridgeDriver driver, String text) {
    if (!waitFor(driver, () -> {
      android.speech.SpeechRecognizer latest = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
      return latest != null && !shadowOf(latest).isDestroyed() && shadowOf(latest).getLastRecognizerIntent() != null;
    })) return "no recognizer listening";
    android.speech.SpeechRecognizer recognizer = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    org.robolectric.shadows.ShadowSpeechRecognizer engine = shadowOf(recognizer);
    engine.triggerOnReadyForSpeech(new Bundle());
    engine.triggerOnRmsChanged(6f);
    if (text == null) {
      engine.triggerOnError(android.speech.SpeechRecognizer.ERROR_NO_MATCH);
      return "engine heard nothing";
    }
    Bundle results = new Bundle();
    results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(java.util.List.of(text)));
    engine.triggerOnEndOfSpeech();
    engine.triggerOnResults(results);
    return "engine heard \"" + text + "\"";
  }

  /** The user picks [file] in the open picker (or cancels it, when null); the result goes back. */
  public static String pick(BridgeDriver driver, String file) {
    if (file == null) return activityResult(driver, android.app.Activity.RESULT_CANCELED, null) ? "picker cancelled" : "no picker open";
    Intent data = new Intent().setData(HostDocuments.uriOf(new java.io.File(file)));
    return activityResult(driver, android.app.Activity.RESULT_OK, data) ? "picked " + file : "no picker open";
  }

  /** The activity the app started for a result (a picker, the system recognizer) ends with [data]. */
  public static boolean activityResult(BridgeDriver driver, int resultCode, Intent data) {
    if (!waitFor(driver, () -> shadowOf(driver.activity()).peekNextStartedActivityForResult() != null)) return false;
    org.robolectric.shadows.ShadowActivity activity = shadowOf(driver.activity());
    org.robolectric.shadows.ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
    activity.receiveResult(request.intent, resultCode, data);
    return true;
  }

  /**
   * The vendor's push service (huawei or honor) refreshes the app's token: its stand-in makes a new
   * one, as after an unregister, and hands it to the message service the app's manifest declares.
   */
  public static String pushTokenRefresh(String vendor) throws Exception {
    if (!"honor".equals(vendor) && !"huawei".equals(vendor)) return "no " + vendor + " push service on this host";
    android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
    String action = "honor".equals(vendor) ? "com.hihonor.push.action.MESSAGING_EVENT" : "com.huawei.push.action.MESSAGING_EVENT";
    Intent event = new Intent(action).setPackage(app.getPackageName());
    java.util.List<android.content.pm.ResolveInfo> declared = app.getPackageManager().queryIntentServices(event, 0);
    if (declared.isEmpty()) return "no " + vendor + " message service declared";
    standin.PushStandIn.deleteToken(app, vendor);
    String token = standin.PushStandIn.token(app, vendor);
    String name = declared.get(0).serviceInfo.name;
    @SuppressWarnings("unchecked")
    Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(name);
    org.robolectric.android.controller.ServiceController<? extends android.app.Service> service =
        Robolectric.buildService(type, event.setClassName(app, name)).create();
    if (service.get() instanceof com.huawei.hms.push.HmsMessageService) {
      ((com.huawei.hms.push.HmsMessageService) service.get()).onNewToken(token);
    } else {
      ((com.hihonor.push.sdk.HonorMessageService) service.get()).onNewToken(token);
    }
    service.destroy();
    return vendor + " push delivered a new token to " + name;
  }

  /** The notifications that show, as the user reads the shade: id, channel, title, text, ongoing. */
  public static String notifications() {
    android.app.NotificationManager nm = (android.app.NotificationManager)
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    StringBuilder shade = new StringBuilder(nm.getActiveNotifications().length + " notifications showing");
    for (android.service.notification.StatusBarNotification shown : nm.getActiveNotifications()) {
      android.app.Notification n = shown.getNotification();
      shade.append("\n  #").append(shown.getId()).append(" [").append(n.getChannelId()).append("] ")
          .append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(": ")
          .append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT))
          .append((n.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : "");
    }
    return shade.toString();
  }

  /** The user taps the newest notification; its content intent is delivered. */
  public static String tapNotification(BridgeDriver driver) throws Exception {
    android.app.NotificationManager nm = (android.app.NotificationManager)
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    java.util.List<android.app.Notification> all = shadowOf(nm).getAllNotifications();
    if (all.isEmpty() || all.get(all.size() - 1).contentIntent == null) return "no notification to tap";
    Intent intent = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
      driver.controller.newIntent(intent);
    } else {
      all.get(all.size() - 1).contentIntent.send();
    }
    return "tapped the notification";
  }

  /** Time runs out for every armed alarm: the system fires them in order. */
  public static String fireAlarms() throws Exception {
    android.app.AlarmManager alarms = (android.app.AlarmManager)
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
    int fired = 0;
    for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      alarm.operation.send();
      fired++;
    }
    return "fired " + fired + " alarms";
  }

  private static android.media.AudioDeviceInfo headsetDevice;

  /** A wired headset is plugged in or pulled out; the system tells registered device callbacks. */
  public static String headset(boolean plugged) {
    android.media.AudioManager am = (android.media.AudioManager)
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
    if (headsetDevice == null) {
      headsetDevice = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder()
          .setType(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
    }
    if (plugged) {
      shadowOf(am).addAvailableCommunicationDevice(headsetDevice, false);
      shadowOf(am).addOutputDevice(headsetDevice, true);
    } else {
      shadowOf(am).removeAvailableCommunicationDevice(headsetDevice, false);
      shadowOf(am).removeOutputDevice(headsetDevice, true);
    }
    return "wired headset " + (plugged ? "plugged in" : "pulled out");
  }

  /** The user taps the view with [tag] in the activity's window. */
  public static String click(BridgeDriver driver, String tag) {
    View view = driver.activity().getWindow().getDecorView().findViewWithTag(tag);
    if (view == null) return "no view tagged " + tag + " on screen";
    view.performClick();
    return "clicked " + tag;
  }

  /** The user sets the open time picker to [time] ("HH:mm") and confirms, or cancels it (null). */
  public static String timePicker(BridgeDriver driver, String time) {
    if (!waitFor(driver, () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing())) {
      return "no time picker open";
    }
    TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
    if (time == null) {
      dialog.cancel();
      return "time picker cancelled";
    }
    String[] parts = time.split(":");
    dialog.updateTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return "time picker set to " + time;
  }

  public static Intent intentWithExtras(JSONObject extras) throws Exception {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    if (extras != null) {
      for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
        String key = keys.next();
        intent.putExtra(key, extras.get(key).toString());
      }
    }
    return intent;
  }

  /** The system shows its status bar, [top] pixels high, over the activity's window. */
  public static String statusBar(BridgeDriver driver, int top) throws Exception {
    android.view.View decor = driver.activity().getWindow().getDecorView();
    Object root = decor.getViewRootImpl();
    android.view.InsetsController controller =
        (android.view.InsetsController) root.getClass().getMethod("getInsetsController").invoke(root);
    android.view.InsetsState state = new android.view.InsetsState(controller.getState(), true);
    int type = android.view.WindowInsets.Type.statusBars();
    state.getOrCreateSource(android.view.InsetsSource.createId(null, 0, type), type)
        .setFrame(0, 0, decor.getWidth(), top).setVisible(true);
    controller.onStateChanged(state);
    driver.pump(50);
    return "status bar shown, " + top + " px";
  }

  /** The system switches dark mode, which MainActivity handles as a configuration change. */
  public static String nightMode(BridgeDriver driver, boolean night) {
    Configuration config = new Configuration(driver.activity().getResources().getConfiguration());
    config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
        | (night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
    driver.controller.configurationChange(config);
    return "night mode " + night;
  }

  /** The WebView's renderer process dies; the WebView reports it to the bridge's client. */
  public static String renderProcessGone(BridgeDriver driver, boolean crashed) {
    RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
      @Override
      public boolean didCrash() {
        return crashed;
      }

      @Override
      public int rendererPriorityAtExit() {
        return 0;
      }
    };
    boolean handled = driver.activity().getBridge().getWebViewClient()
        .onRenderProcessGone(driver.activity().getBridge().getWebView(), detail);
    return "render process gone (crashed=" + crashed + "), handled=" + handled;
  }

  /** WeChat's public signing certificate (hex DER), as the WeChat SDK checks an installed WeChat against it. */
  private static final String WECHAT_CERTIFICATE =
      "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355040613023836"
      + "31123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c"
      + "54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a30380603"
      + "55040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e74204365"
      + "6e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d343130313131313433"
      + "3933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713"
      + "085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e292043"
      + "6f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f752052657365617263"
      + "6820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a"
      + "864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d6"
      + "0cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba"
      + "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e9302"
      + "03010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce5458"
      + "42d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9"
      + "d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b8914"
      + "99";

  /** The WeChat app's pay screen, which its meta-data names for the SDK. */
  public static final String WECHAT_PAY_ENTRY = "com.tencent.mm.host.PayEntry";

  /**
   * Installs the WeChat app on the device as the WeChat SDK looks it up: package com.tencent.mm
   * signed with WeChat's certificate, its meta-data giving the open SDK level it supports and its
   * pay screen, and that screen as an activity.
   */
  public static void installWeChat() {
    android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
    wechat.packageName = "com.tencent.mm";
    wechat.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(WECHAT_CERTIFICATE)};
    wechat.applicationInfo = new android.content.pm.ApplicationInfo();
    wechat.applicationInfo.packageName = wechat.packageName;
    wechat.applicationInfo.metaData = new Bundle();
    wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", com.tencent.mm.opensdk.constants.Build.SDK_INT);
    wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WECHAT_PAY_ENTRY);
    shadowOf(pm).installPackage(wechat);
    shadowOf(pm).addActivityIfNotPresent(new android.content.ComponentName(wechat.packageName, WECHAT_PAY_ENTRY));
  }

  /** The result intent the WeChat app sends to the app's WXPayEntryActivity after a payment. */
  public static Intent weChatPayResult(int errCode, String errStr, String extData, String prepayId) {
    PayResp resp = new PayResp();
    resp.errCode = errCode;
    resp.errStr = errStr;
    resp.extData = extData;
    resp.prepayId = prepayId;
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
    int sdkVersion = 638058496;
    String wechat = "com.tencent.mm";
    return new Intent()
        .putExtras(bundle)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_content", content)
        .putExtra("_mmessage_sdkVersion", sdkVersion)
        .putExtra("_mmessage_appPackage", wechat)
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, wechat))
        .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
  }
}
