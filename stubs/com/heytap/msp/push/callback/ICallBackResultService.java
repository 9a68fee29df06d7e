/* Stand-in for OPPO Heytap Push's ICallBackResultService (not served by any registry). */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
  void onRegister(int responseCode, String registerId, String packageName, String appId);

  void onUnRegister(int responseCode, String packageName, String appId);

  void onSetPushTime(int responseCode, String pushTime);

  void onGetPushStatus(int responseCode, int status);

  void onGetNotificationStatus(int responseCode, int status);

  void onError(int errorCode, String message, String packageName, String appId);
}
