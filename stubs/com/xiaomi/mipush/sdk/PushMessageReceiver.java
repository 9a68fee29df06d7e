/*
 * Stand-in for Xiaomi MiPush's PushMessageReceiver (not served by any registry): the receiver an app
 * declares with the action com.xiaomi.mipush.RECEIVE_MESSAGE. A command result in the extra
 * "command" reaches onReceiveRegisterResult (for "register") and onCommandResult.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {
  public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

  public void onCommandResult(Context context, MiPushCommandMessage message) {}

  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {}

  public void onNotificationMessageClicked(Context context, MiPushMessage message) {}

  @Override
  public void onReceive(Context context, Intent intent) {
    Object extra = intent.getSerializableExtra("command");
    if (!(extra instanceof MiPushCommandMessage)) return;
    MiPushCommandMessage message = (MiPushCommandMessage) extra;
    if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) onReceiveRegisterResult(context, message);
    onCommandResult(context, message);
  }
}
