/*
 * An empty abstract base type with no state or behaviour of its own.
 */
package com.milavex.sdk.core;

public abstract class AbstractAdHolder {
}
