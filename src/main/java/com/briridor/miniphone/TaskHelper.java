/*
 * An abstract class whose static reset method has an empty body.
 */
package com.briridor.miniphone;

public abstract class TaskHelper {

  public static void reset() {
  }
}
