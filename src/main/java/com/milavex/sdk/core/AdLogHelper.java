/*
 * Holds one static initialize hook whose body does nothing.
 */
package com.milavex.sdk.core;

public abstract class AdLogHelper {
    public static void initialize() {}
}
