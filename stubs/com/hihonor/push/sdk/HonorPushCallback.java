/* Stand-in for Honor Push's HonorPushCallback (not served by any registry). */
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
  void onSuccess(T result);

  void onFailure(int errorCode, String errorString);
}
