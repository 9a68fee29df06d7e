/*
 * Stand-in for Huawei HMS Push's HmsMessageService (not served by any registry): the service an app
 * declares for pushed tokens and messages. The stand-in's getToken answers directly, as HMS does on
 * current devices; a refreshed token reaches the declared service (the host's pushTokenRefresh).
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {
  public void onNewToken(String token) {}

  public void onNewToken(String token, Bundle bundle) {
    onNewToken(token);
  }

  public void onMessageReceived(RemoteMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
