/*
 * Checked exception type that carries only a message and no cause.
 */
package com.milavex.sdk.core;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
