/*
 * Empty listener type for the overlay; code here casts it to PlayerOverlayListener to reach the
 * player.
 */
package com.valnolix.ads.common.video;

public interface VideoControlListener {

}
