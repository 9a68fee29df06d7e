/* Stand-in for vivo Push's IPushActionListener (not served by any registry). */
package com.vivo.push;

public interface IPushActionListener {
  /** 0 is success; any other state is a failure code. */
  void onStateChanged(int state);
}
