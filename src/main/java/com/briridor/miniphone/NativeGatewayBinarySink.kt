package com.briridor.miniphone

// Receives binary messages from the native gateway.
fun interface NativeGatewayBinarySink {
  /**
   * Returns a Boolean whose meaning is set by each implementation.
   */
  fun nativeGatewayDidReceiveBinary(data: ByteArray): Boolean
}
