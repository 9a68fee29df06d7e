/*
 * Adds nothing to Response2.ErrorListener and only gives it a name in this package.
 */
package com.milavex.sdk.core;

public interface ResponseErrorListener extends Response2.ErrorListener {
}
