/* Stand-in for vivo Push's IPushQueryActionListener (not served by any registry). */
package com.vivo.push.listener;

public interface IPushQueryActionListener {
  void onSuccess(String result);

  void onFail(Integer errorCode);
}
