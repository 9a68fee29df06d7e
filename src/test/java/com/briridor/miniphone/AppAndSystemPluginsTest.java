package com.briridor.miniphone;

import static com.briridor.miniphone.BridgeDriver.data;
import static com.briridor.miniphone.BridgeDriver.error;
import static com.briridor.miniphone.BridgeDriver.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import androidx.appcompat.app.AppCompatDelegate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app and system plugin jobs, each called through the bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppAndSystemPluginsTest {
  @Test
  public void appInfoAndCpuSamples() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    JSONObject info = data(driver.call("NativeAppInfo", "getInfo", o(), 5000));
    assertEquals("android", info.getString("platform"));
    assertEquals("1.11.0", info.getString("nativeAppVersion"));
    assertEquals("1100313", info.getString("nativeAppBuildNumber"));

    JSONObject first = data(driver.call("ProcessCpu", "getSample", o(), 5000));
    for (long spin = System.nanoTime(); System.nanoTime() - spin < 50_000_000L; ) Math.sqrt(spin);
    driver.pump(100);
    JSONObject second = data(driver.call("ProcessCpu", "getSample", o(), 5000));
    assertTrue(second.getLong("cpuTimeMs") > first.getLong("cpuTimeMs"));
    assertTrue(second.getLong("monotonicTimeMs") > first.getLong("monotonicTimeMs"));
  }

  @Test
  public void interactionPresenceFollowsWindowFocusAndPause() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    String events = driver.listen("AndroidInteractionPresence", "interactionStateChange");
    // Retained changes since load arrive first; the newest says the window is interactive.
    assertTrue(driver.latest(events, 100).getJSONObject("data").getBoolean("interactive"));
    assertTrue(data(driver.call("AndroidInteractionPresence", "getState", o(), 5000)).getBoolean("interactive"));

    driver.controller.windowFocusChanged(false);
    assertFalse(driver.await(events, 2000).getJSONObject("data").getBoolean("interactive"));
    driver.controller.windowFocusChanged(true);
    assertTrue(driver.await(events, 2000).getJSONObject("data").getBoolean("interactive"));
    driver.controller.pause();
    assertFalse(driver.await(events, 2000).getJSONObject("data").getBoolean("interactive"));
  }

  @Test
  public void openExternalUrlStartsTheViewIntentForHttpsOnly() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    Application app = RuntimeEnvironment.getApplication();
    data(driver.call("OpenExternalUrl", "open", o("url", "https://example.com/help"), 5000));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://example.com/help", started.getDataString());
    assertEquals("https url required", error(driver.call("OpenExternalUrl", "open", o("url", "http://example.com"), 5000)));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void displayModeAppliesPersistsReappliesAndClears() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    data(driver.call("NativeDisplayMode", "apply",
        o("preference", "dark", "effective", "dark", "backgroundColor", "#102030", "userId", "u1"), 5000));
    driver.pump(50);
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    int color = 0xFF102030;
    assertEquals(color, ((ColorDrawable) driver.activity().getWindow().getDecorView().getBackground()).getColor());
    assertEquals("preference and effective are required", error(driver.call("NativeDisplayMode", "apply", o("preference", "dark"), 5000)));

    driver.activity().getBridge().getWebView().setBackgroundColor(0);
    HostDevice.nightMode(driver, true);
    assertEquals(color, shadowOf(driver.activity().getBridge().getWebView()).getBackgroundColor());

    String topClear = driver.listen("NativeDisplayMode", "webViewTopClear");
    JSONObject chrome = data(driver.call("NativeDisplayMode", "navigationBarFollowsPage", o("watchTopClear", true), 5000));
    assertFalse(chrome.getBoolean("webViewTopAlreadyClear"));
    // Once the status bar's inset moves the WebView below it, the page hears webViewTopClear.
    HostDevice.statusBar(driver, 24);
    driver.await(topClear, 2000);
    data(driver.call("NativeDisplayMode", "clearCache", o(), 5000));
    driver.activity().getBridge().getWebView().setBackgroundColor(0);
    HostDevice.nightMode(driver, false);
    assertEquals(0, shadowOf(driver.activity().getBridge().getWebView()).getBackgroundColor());
  }

  @Test
  public void keepScreenOnSetsTheFlagAndClearsItWhilePaused() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    data(driver.call("KeepScreenOn", "setEnabled", o("enabled", true), 5000));
    driver.pump(50);
    int flags = driver.activity().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    driver.controller.pause();
    assertEquals(0, driver.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    driver.controller.resume();
    assertTrue((driver.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }

  @Test
  public void notificationSettingsOpenForTheApp() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    data(driver.call("NotificationSettings", "open", o(), 5000));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
    assertEquals("com.briridor.miniphone", started.getStringExtra("android.provider.extra.APP_PACKAGE"));
  }

  @Test
  public void badgeCountPostsAndClearsTheSilentSummary() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    assertFalse(shadowOf(manager).getNotificationChannels().isEmpty());
    JSONObject posted = data(driver.call("NativeAppBadge", "setBadgeCount", o("count", 3), 5000));
    assertEquals("android_notification_badge_posted", posted.getString("configurationStatus"));
    Notification summary = shadowOf(manager).getAllNotifications().get(0);
    assertEquals(3, summary.number);
    assertEquals("android_notification_badge_cleared",
        data(driver.call("NativeAppBadge", "setBadgeCount", o("count", 0), 5000)).getString("configurationStatus"));
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
  }

  @Test
  public void aHuaweiLaunchersBadgeShowsAtMost99AndClears() throws Exception {
    org.robolectric.shadows.ShadowBuild.setBrand("huawei");
    BridgeDriver driver = BridgeDriver.start();
    driver.call("NativeAppBadge", "setBadgeCount", o("count", 150), 5000);
    assertEquals("launcher badge on com.briridor.miniphone: 99", HostLauncherBadge.shown());
    driver.call("NativeAppBadge", "setBadgeCount", o("count", 0), 5000);
    assertEquals("no launcher badge on com.briridor.miniphone", HostLauncherBadge.shown());
  }

  @Test
  public void timePickerPicksCancelsAndRefusesASecondDialog() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    String pick = driver.send("NativeTimePicker", "pickTime", o("value", "07:30"));
    driver.pump(50);
    assertEquals("time_picker_busy", error(driver.call("NativeTimePicker", "pickTime", o(), 5000)));
    HostDevice.timePicker(driver, "08:45");
    assertEquals("08:45", data(driver.await(pick, 2000)).getString("value"));

    String cancelled = driver.send("NativeTimePicker", "pickTime", o("value", "bad"));
    driver.pump(50);
    HostDevice.timePicker(driver, null);
    assertEquals("cancelled", error(driver.await(cancelled, 2000)));
  }

  @Test
  public void inputCompatIsStoredAndRecreatesTheActivity() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    MainActivity before = driver.activity();
    assertFalse(data(driver.call("InputCompat", "getEnabled", o(), 5000)).getBoolean("enabled"));
    assertTrue(data(driver.call("InputCompat", "setEnabled", o("enabled", true), 5000)).getBoolean("enabled"));
    driver.pump(200);
    assertNotSame(before, driver.activity());
    assertTrue(data(driver.call("InputCompat", "getEnabled", o(), 5000)).getBoolean("enabled"));
  }

  @Test
  public void pushSoundsPlayAndStop() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
    org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    String[][] sounds = {{"default", "push_system"}, {"qingcui", "push_qingcui"}, {"lailuo", "push_lailuo"},
        {"linggan", "push_linggan"}, {"jimu", "push_jimu"}, {"keai", "push_keai"}};
    Context app = RuntimeEnvironment.getApplication();
    for (String[] sound : sounds) {
      data(driver.call("PushNotificationSound", "play", o("soundId", sound[0]), 5000));
      // A player started on the chosen sound's raw resource; the one before it was released.
      org.robolectric.shadows.ShadowMediaPlayer playing = shadowOf(players.get(players.size() - 1));
      assertEquals(app.getResources().getIdentifier(sound[1], "raw", app.getPackageName()), playing.getSourceResId());
      assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, playing.getState());
      if (players.size() > 1) assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 2)).getState());
    }
    data(driver.call("PushNotificationSound", "stop", o(), 5000));
    assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    assertEquals("invalid_sound_id", error(driver.call("PushNotificationSound", "play", o("soundId", "nope"), 5000)));
  }

  @Test
  public void appleSignInIsRefusedOnAndroid() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    assertEquals("apple_auth_unavailable_android_use_web_login", error(driver.call("AppleAuth", "signIn", o(), 5000)));
  }

  @Test
  public void pushLaunchNotificationFromColdStartAndANewIntent() throws Exception {
    BridgeDriver driver = BridgeDriver.start(new Intent(Intent.ACTION_VIEW).putExtra("data", "{\"notificationId\":\"n-41\"}"));
    // The launch intent reaches the plugins too, which hand it on as a retained event.
    String events = driver.listen("NativePushLaunch", "launchNotification");
    assertEquals("n-41", driver.await(events, 2000).getJSONObject("data").getString("notificationId"));
    JSONObject consumed = data(driver.call("NativePushLaunch", "consumeLaunchNotification", o(), 5000));
    assertEquals("", consumed.getString("notificationId"));
    assertTrue(consumed.getBoolean("configured"));

    driver.controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("notification_id", "n-42"));
    assertEquals("n-42", driver.await(events, 2000).getJSONObject("data").getString("notificationId"));
  }

  @Test
  public void startupMilestonesSnapshotsAndEvents() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    JSONObject first = data(driver.call("StartupRecovery", "notifyMilestone", o("name", "web_js_started"), 5000));
    assertTrue(first.getBoolean("accepted"));
    assertFalse(first.has("duplicate"));
    assertTrue(data(driver.call("StartupRecovery", "notifyMilestone", o("name", "web_js_started"), 5000)).getBoolean("duplicate"));
    assertFalse(data(driver.call("StartupRecovery", "notifyMilestone", o("name", " "), 5000)).getBoolean("ok"));

    JSONObject snapshot = data(driver.call("StartupRecovery", "getDeviceSnapshot", o(), 5000));
    assertEquals(35, snapshot.getInt("sdkInt"));
    assertEquals("web_js_started", snapshot.getString("latestMilestone"));
    assertEquals("full", data(driver.call("StartupRecovery", "getStartupMode", o(), 5000)).getString("mode"));
    assertFalse(data(driver.call("StartupRecovery", "consumeSafeStart", o(), 5000)).getBoolean("safeStart"));
    assertEquals(0, data(driver.call("StartupRecovery", "consumePendingEvents", o(), 5000)).getJSONArray("events").length());
  }

  @Test
  public void watchdogOverlayReenterAndCopyButtonsWhenMilestonesDoNotCome() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
    driver.pump(50);
    android.view.View decor = driver.activity().getWindow().getDecorView();
    assertNotNull(decor.findViewWithTag("reenter"));
    assertNull(decor.findViewWithTag("use-legacy-www"));
    assertEquals("clicked copy-startup-diag", HostDevice.click(driver, "copy-startup-diag"));
    assertEquals("clicked reenter", HostDevice.click(driver, "reenter"));
    assertNull(decor.findViewWithTag("reenter"));
    JSONObject events = data(driver.call("StartupRecovery", "consumePendingEvents", o(), 5000));
    assertEquals("android.startup.recovery_shown", events.getJSONArray("events").getJSONObject(0).getString("name"));
    assertTrue(data(driver.call("StartupRecovery", "consumeSafeStart", o(), 5000)).getBoolean("safeStart"));
  }

  @Test
  public void anOldWebViewStartsOnLegacyWwwAndTheRecoveryButtonSwitchesBackToIt() throws Exception {
    BridgeDriver driver = BridgeDriver.start(new Intent(Intent.ACTION_MAIN), "80.0.3987.99");
    // An old WebView's cold start serves the legacy page on its own; the page switches back.
    assertTrue(driver.activity().getBridge().getServerBasePath().endsWith("public-legacy"));
    assertTrue(data(driver.call("StartupRecovery", "disableLegacyWww", o(), 5000)).getBoolean("ok"));
    assertFalse(data(driver.call("StartupRecovery", "isLegacyWwwEnabled", o(), 5000)).getBoolean("enabled"));
    assertTrue(driver.activity().getBridge().getServerBasePath().endsWith("public"));

    // The page never starts; the watchdog offers the legacy page, and the user takes it.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
    driver.pump(50);
    MainActivity before = driver.activity();
    assertEquals("clicked use-legacy-www", HostDevice.click(driver, "use-legacy-www"));
    driver.pump(300);
    assertNotSame(before, driver.activity());
    assertTrue(data(driver.call("StartupRecovery", "isLegacyWwwEnabled", o(), 5000)).getBoolean("enabled"));
    assertTrue(driver.activity().getBridge().getServerBasePath().endsWith("public-legacy"));
  }

  @Test
  public void aLostRendererRecreatesTheActivityInLiteMode() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    MainActivity before = driver.activity();
    HostDevice.renderProcessGone(driver, true);
    driver.pump(300);
    assertNotSame(before, driver.activity());
    assertEquals("lite", data(driver.call("StartupRecovery", "getStartupMode", o(), 5000)).getString("mode"));
    JSONObject event = data(driver.call("StartupRecovery", "consumePendingEvents", o(), 5000)).getJSONArray("events").getJSONObject(0);
    assertEquals("android.webview.process_terminated", event.getString("name"));
  }
}
