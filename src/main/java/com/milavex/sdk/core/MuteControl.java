/*
 * Single-method contract for anything whose audio can be muted or unmuted.
 */
package com.milavex.sdk.core;

public interface MuteControl {
  void setMute(boolean mute);
}
