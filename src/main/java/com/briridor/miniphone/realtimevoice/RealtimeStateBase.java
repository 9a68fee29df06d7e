/*
 * An empty abstract base class that declares no fields or methods.
 */
package com.briridor.miniphone.realtimevoice;

public abstract class RealtimeStateBase {
}
