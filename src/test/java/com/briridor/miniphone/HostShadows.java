package com.briridor.miniphone;

import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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

  /** The process's CPU time, which Robolectric leaves at 0: the host JVM's own. */
  @Implements(android.os.Process.class)
  public static class ProcessShadow extends ShadowProcess {
    @Implementation
    protected static long getElapsedCpuTime() {
      java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
      return ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime() / 1_000_000L;
    }
  }
}
