/*
 * Declares an empty abstract base class with no members.
 */
package com.milavex.sdk.core;

public abstract class BaseModel2 {
}
