/*
 * Declares an empty public interface with no methods.
 */
package com.milavex.sdk.core;

public interface WeakCallback {
}
