package com.briridor.miniphone;

import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

/** The host's part under Robolectric: what a device's WebView provider would give the bridge. */
public final class HostShadows {
  private HostShadows() {}

  /** Every script the bridge evaluates in the page, in order (answers and events to the page). */
  public static final ConcurrentLinkedQueue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

  /** Robolectric has no WebView provider, so the real getInstance() throws. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkerControllerShadow {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public android.webkit.ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {}
      };
    }
  }

  /** ShadowWebView keeps only the last script; the page sees all of them. */
  @Implements(WebView.class)
  public static class RecordingWebViewShadow extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      SCRIPTS.add(script);
    }
  }

  /** The app's services that run, by class name (see ServiceRunningContextShadow). */
  static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> SERVICES =
      new java.util.concurrent.ConcurrentHashMap<>();

  /** The app's service starts and stops not yet delivered, in the order it made them. */
  static final java.util.Queue<Runnable> PENDING = new java.util.concurrent.ConcurrentLinkedQueue<>();

  /**
   * Robolectric only records the services the app starts and stops; as the system does, the host
   * also creates each of the app's services and hands it every start's intent on the main looper,
   * and destroys it when the app stops it, in the order the app started and stopped it.
   */
  @Implements(className = "android.app.ContextImpl")
  public static class ServiceRunningContextShadow extends org.robolectric.shadows.ShadowContextImpl {
    @Implementation
    @Override
    protected android.content.ComponentName startService(android.content.Intent service) {
      android.content.ComponentName name = super.startService(service);
      run(service);
      return name;
    }

    @Implementation
    @Override
    protected android.content.ComponentName startForegroundService(android.content.Intent service) {
      android.content.ComponentName name = super.startForegroundService(service);
      run(service);
      return name;
    }

    @Implementation
    @Override
    protected boolean stopService(android.content.Intent service) {
      boolean stopped = super.stopService(service);
      android.content.ComponentName name = service.getComponent();
      if (name != null) {
        deliver(() -> {
          org.robolectric.android.controller.ServiceController<?> running = SERVICES.remove(name.getClassName());
          if (running != null) running.destroy();
        });
      }
      return stopped;
    }

    private static boolean delivering;

    /**
     * Delivers [op] on the main looper after every start and stop made before it. A lifecycle call
     * idles the looper; a delivery that this meets leaves its work to the one under way.
     */
    private static void deliver(Runnable op) {
      PENDING.add(op);
      new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
        if (delivering) return;
        delivering = true;
        try {
          for (Runnable next; (next = PENDING.poll()) != null; ) next.run();
        } finally {
          delivering = false;
        }
      });
    }

    private static void run(android.content.Intent service) {
      android.content.ComponentName name = service.getComponent();
      if (name == null || !name.getPackageName().equals(org.robolectric.RuntimeEnvironment.getApplication().getPackageName())) return;
      android.content.Intent intent = new android.content.Intent(service);
      deliver(() -> {
        try {
          @SuppressWarnings("unchecked")
          Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(name.getClassName());
          org.robolectric.android.controller.ServiceController<? extends android.app.Service> running = SERVICES.get(name.getClassName());
          if (running == null) {
            running = org.robolectric.Robolectric.buildService(type, intent);
            SERVICES.put(name.getClassName(), running);
            running.create();
          }
          running.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      });
    }
  }

  /**
   * The device has no Play Store; the review library's own replacement for it, FakeReviewManager,
   * answers the app's review flow (as the library documents for devices and tests without Play).
   */
  @Implements(className = "com.google.android.play.core.review.ReviewManagerFactory", isInAndroidSdk = false)
  public static class ReviewManagerFactoryShadow {
    @Implementation
    protected static com.google.android.play.core.review.ReviewManager create(android.content.Context context) {
      return new com.google.android.play.core.review.testing.FakeReviewManager(context);
    }
  }

  /** The process's CPU time, which Robolectric leaves at 0: the host JVM's own. */
  @Implements(android.os.Process.class)
  public static class ProcessShadow extends ShadowProcess {
    @Implementation
    protected static long getElapsedCpuTime() {
      java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
      return ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime() / 1_000_000L;
    }
  }

  /**
   * The device's recorder: while recording, the host microphone's tone goes into the output file
   * at the pace it is heard (the host's encoder keeps the samples as they are), and the loudest
   * sample since the last ask is the amplitude. At the set maximum duration it stops taking audio
   * and tells its info listener, on the main looper, as a device's recorder does.
   */
  @Implements(android.media.MediaRecorder.class)
  public static class MediaRecorderShadow extends ShadowMediaRecorder {
    @org.robolectric.annotation.RealObject private android.media.MediaRecorder self;
    private volatile String path;
    private volatile boolean recording;
    private volatile boolean paused;
    private volatile int peak;
    private Thread writer;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
      super.setOutputFile(path);
      this.path = path;
    }

    @Implementation
    @Override
    protected void start() {
      super.start();
      recording = true;
      writer = new Thread(() -> {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
          long sample = 0;
          byte[] chunk = new byte[640];
          while (recording) {
            Thread.sleep(20);
            if (paused) continue;
            int loudest = 0;
            for (int i = 0; i < chunk.length / 2; i++) {
              short v = HostDevice.micSample(sample++);
              chunk[2 * i] = (byte) v;
              chunk[2 * i + 1] = (byte) (v >> 8);
              loudest = Math.max(loudest, Math.abs(v));
            }
            peak = Math.max(peak, loudest);
            out.write(chunk);
            if (getMaxDuration() > 0 && sample * 1000L / HostDevice.MIC_RATE >= getMaxDuration()) {
              android.media.MediaRecorder.OnInfoListener listener = getInfoListener();
              if (listener != null) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                    listener.onInfo(self, android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0));
              }
              break;
            }
          }
        } catch (Exception ignored) {
          // The recording ends with the file as written so far.
        }
      }, "host-media-recorder");
      writer.start();
    }

    @Implementation
    protected void pause() {
      paused = true;
    }

    @Implementation
    protected void resume() {
      paused = false;
    }

    @Implementation
    protected int getMaxAmplitude() {
      int loudest = peak;
      peak = 0;
      return loudest;
    }

    @Implementation
    @Override
    protected void stop() {
      super.stop();
      finish();
    }

    @Implementation
    @Override
    protected void release() {
      super.release();
      finish();
    }

    private void finish() {
      recording = false;
      if (writer != null) {
        try {
          writer.join(500);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * The device's demuxer for WAV files (one 16-bit PCM audio track, read 4 KiB a sample) and FLAC
   * files (one track as its STREAMINFO describes it, the frames read 4 KiB a sample), which
   * Robolectric's extractor leaves to each test to describe.
   */
  @Implements(android.media.MediaExtractor.class)
  public static class AudioExtractorShadow {
    private java.nio.ByteBuffer pcm;
    private android.media.MediaFormat format;
    private int bytesPerSecond;
    private int position;
    private boolean selected;
    private static final int SAMPLE_BYTES = 4096;

    @Implementation
    protected void setDataSource(String path) throws java.io.IOException {
      byte[] file = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
      if (file.length >= 42 && new String(file, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("fLaC")) {
        flac(file);
        return;
      }
      java.nio.ByteBuffer le = java.nio.ByteBuffer.wrap(file).order(java.nio.ByteOrder.LITTLE_ENDIAN);
      int data = HostDevice.wavChunk(le, HostDevice.WAV_DATA);
      if (file.length < 44 || data < 0) throw new java.io.IOException("Failed to instantiate extractor.");
      int channels = le.getShort(22);
      int rate = le.getInt(24);
      pcm = java.nio.ByteBuffer.wrap(file, data + 8, Math.min(le.getInt(data + 4), file.length - data - 8)).slice();
      bytesPerSecond = rate * channels * 2;
      format = android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
      format.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE_BYTES);
      format.setLong(android.media.MediaFormat.KEY_DURATION, pcm.remaining() * 1_000_000L / bytesPerSecond);
    }

    /** STREAMINFO (the first metadata block): rate, channels and total samples; frames follow the last block. */
    private void flac(byte[] file) throws java.io.IOException {
      int rate = (file[18] & 0xff) << 12 | (file[19] & 0xff) << 4 | (file[20] & 0xff) >> 4;
      int channels = ((file[20] & 0xff) >> 1 & 7) + 1;
      long total = (long) (file[21] & 0x0f) << 32 | (file[22] & 0xffL) << 24 | (file[23] & 0xff) << 16 | (file[24] & 0xff) << 8 | (file[25] & 0xff);
      int at = 4;
      boolean last = false;
      while (!last && at + 4 <= file.length) {
        last = (file[at] & 0x80) != 0;
        at += 4 + ((file[at + 1] & 0xff) << 16 | (file[at + 2] & 0xff) << 8 | (file[at + 3] & 0xff));
      }
      if (rate <= 0 || at > file.length) throw new java.io.IOException("Failed to instantiate extractor.");
      pcm = java.nio.ByteBuffer.wrap(file, at, file.length - at).slice();
      bytesPerSecond = rate * channels * 2;
      format = android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_FLAC, rate, channels);
      format.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE_BYTES);
      if (total > 0) format.setLong(android.media.MediaFormat.KEY_DURATION, total * 1_000_000L / rate);
    }

    @Implementation
    protected int getTrackCount() {
      return format == null ? 0 : 1;
    }

    @Implementation
    protected android.media.MediaFormat getTrackFormat(int index) {
      return format;
    }

    @Implementation
    protected void selectTrack(int index) {
      selected = true;
    }

    @Implementation
    protected int getSampleTrackIndex() {
      return selected && position < pcm.limit() ? 0 : -1;
    }

    @Implementation
    protected int readSampleData(java.nio.ByteBuffer buffer, int offset) {
      if (getSampleTrackIndex() < 0) return -1;
      int n = Math.min(SAMPLE_BYTES, pcm.limit() - position);
      buffer.position(offset);
      buffer.put(pcm.array(), pcm.arrayOffset() + position, n);
      buffer.position(offset);
      buffer.limit(offset + n);
      return n;
    }

    @Implementation
    protected long getSampleTime() {
      return getSampleTrackIndex() < 0 ? -1 : position * 1_000_000L / bytesPerSecond;
    }

    @Implementation
    protected int getSampleFlags() {
      return android.media.MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected boolean advance() {
      position += SAMPLE_BYTES;
      return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void release() {}
  }
}
