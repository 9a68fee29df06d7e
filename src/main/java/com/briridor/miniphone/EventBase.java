/*
 * An empty abstract base class that declares no fields or methods.
 */
package com.briridor.miniphone;

public abstract class EventBase {
}
