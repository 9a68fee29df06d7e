/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.milavex.sdk.core;

public abstract class AbstractAdComponent {
}
