/*
 * Result callback that, when it receives a PointAd, stores the duration on it as a JSON string
 * such as {"duration":1500}. Any other value is ignored.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.point.PointAd;

import org.json.JSONObject;

class PointDurationCallback implements ResultCallback {
    final long duration;

    public PointDurationCallback(SessionTracker tracker, long duration) {
        this.duration = duration;
    }

    @Override
    public void onResult(Object value) {
        if (value instanceof PointAd) {
            try {
                JSONObject json = new JSONObject();
                json.put("duration", duration);
                ((PointAd) value).setExt_string(json.toString());
            } catch (Exception ignored) {
            }
        }
    }
}
