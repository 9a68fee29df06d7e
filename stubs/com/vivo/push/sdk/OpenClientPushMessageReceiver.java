/*
 * Stand-in for vivo Push's OpenClientPushMessageReceiver (not served by any registry): the receiver
 * an app declares with the action com.vivo.pushclient.action.RECEIVE. The PushClient stand-in sends
 * it the registration id in the extra "regId".
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.vivo.push.model.UPSNotificationMessage;

public class OpenClientPushMessageReceiver extends BroadcastReceiver {
  public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";

  public void onReceiveRegId(Context context, String regId) {}

  public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {}

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.hasExtra("regId")) onReceiveRegId(context, intent.getStringExtra("regId"));
  }
}
