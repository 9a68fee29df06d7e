/*
 * Declares no methods; it serves only as a type for classes to implement.
 */
package com.valnolix.ads.common.video;

public interface VideoPlayerTarget {
}
