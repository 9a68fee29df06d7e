/*
 * Builds a tracking-URL tracker that carries an enabled flag alongside the base tracker data.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.common.track.AdTracker;

public class TrackingUrlTracker extends AdTracker {

	public boolean enabled = false;

	public TrackingUrlTracker(String message, String lable, String sessionId, int optValue, boolean enabled)
	{
		super(MessageType.TRACKING_URL, message, lable, sessionId);
		// The int option is stored as its decimal string, so 3 becomes "3".
		this.setSource("" + optValue);
		this.enabled = enabled;
	}
}
