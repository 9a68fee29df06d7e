/*
 * Creates a Notification.Builder for a channel id; this two-argument constructor needs API level
 * 26 or higher.
 */
package com.milavex.sdk.core;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder create(Context context, String channelId) {
        final Notification.Builder builder = new Notification.Builder(context, channelId);
        return builder;
    }
}
