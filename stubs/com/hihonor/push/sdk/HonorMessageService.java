/*
 * Stand-in for Honor Push's HonorMessageService (not served by any registry): the service an app
 * declares for pushed tokens and messages. The stand-in's getPushToken answers through its callback;
 * a refreshed token reaches the declared service (the host's pushTokenRefresh).
 */
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {
  public void onNewToken(String pushToken) {}

  public void onMessageReceived(HonorPushDataMsg msg) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
