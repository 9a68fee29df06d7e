/*
 * Declares an empty abstract base type; subclasses supply every field and method.
 */
package com.milavex.sdk.core;

public abstract class AdBaseHolder {
}
