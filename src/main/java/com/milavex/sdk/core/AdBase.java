/*
 * Declares an empty abstract base type that carries no fields or methods of its own.
 */
package com.milavex.sdk.core;

public abstract class AdBase {
}
