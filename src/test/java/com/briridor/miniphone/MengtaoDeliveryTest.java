package com.briridor.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** MengtaoDeliveryProgress: the ongoing delivery notification, its alarms and its tap. */
@RunWith(RobolectricTestRunner.class)
public class MengtaoDeliveryTest {
  private static JSONObject order(String id) throws Exception {
    return order(id, 0);
  }

  /** An order paid [agoSeconds] ago: accepted after 60 s, delivering after 120 s, delivered after 180 s. */
  private static JSONObject order(String id, int agoSeconds) throws Exception {
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    return new JSONObject().put("orderId", id).put("paidAt", iso.format(new Date(System.currentTimeMillis() - agoSeconds * 1000L)) + "Z")
        .put("shopName", "Shop").put("acceptSeconds", 60).put("prepSeconds", 60).put("rideSeconds", 60)
        .put("preparingTitle", "Preparing").put("deliveredTitle", "Delivered")
        .put("acceptedSubtitle", "Accepted").put("deliveringSubtitle", "On the way");
  }

  @Test
  public void progressNotificationAdvancesByAlarmAndOpensTheOrder() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    Context app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    String open = driver.listen("MengtaoDeliveryProgress", "openOrder");

    // Paid 118 s ago: accepted now, delivering within two seconds.
    assertTrue(driver.call("MengtaoDeliveryProgress", "start", order("o-7", 118), 5000).getBoolean("success"));
    Notification card = shadowOf(nm).getAllNotifications().get(0);
    assertTrue((card.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Accepted", card.extras.getString(Notification.EXTRA_TEXT));
    List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
    assertEquals(2, armed.size());

    // The user taps the notification: MainActivity gets its intent, the page gets openOrder.
    driver.controller.newIntent(shadowOf(card.contentIntent).getSavedIntent());
    assertEquals("o-7", driver.await(open, 2000).getJSONObject("data").getString("orderId"));
    assertEquals("", driver.call("MengtaoDeliveryProgress", "consumeOpen", new JSONObject(), 5000).getJSONObject("data").getString("orderId"));

    // Once delivering has begun, its alarm refreshes the card; the delivered one ends it.
    driver.pump(2500);
    armed.get(0).operation.send();
    driver.pump(100);
    assertEquals("On the way", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    armed.get(armed.size() - 1).operation.send();
    driver.pump(100);
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
  }

  @Test
  public void endClearsAndBadInputOrDisabledNotificationsReject() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    driver.call("MengtaoDeliveryProgress", "start", order("o-8"), 5000);
    driver.call("MengtaoDeliveryProgress", "end", new JSONObject().put("orderId", "o-8"), 5000);
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

    assertEquals("bad_progress", driver.call("MengtaoDeliveryProgress", "start", order("o-9").put("paidAt", "yesterday"), 5000)
        .getJSONObject("error").getString("message"));
    shadowOf(nm).setNotificationsEnabled(false);
    assertEquals("notifications_disabled", driver.call("MengtaoDeliveryProgress", "start", order("o-9"), 5000)
        .getJSONObject("error").getString("message"));
  }
}
