/*
 * An abstract class whose static reset method has an empty body.
 */
package com.briridor.miniphone.realtimevoice;

public abstract class RealtimeTaskHelper {

  public static void reset() {
  }
}
