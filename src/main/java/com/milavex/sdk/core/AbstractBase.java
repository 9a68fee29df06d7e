/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.milavex.sdk.core;

abstract public class AbstractBase {
}
