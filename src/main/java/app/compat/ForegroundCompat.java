/*
 * Puts a SystemForegroundService into the foreground with a notification id, a notification and a
 * service type, in two forms. startForegroundSafely catches
 * ForegroundServiceStartNotAllowedException and SecurityException and only logs them.
 * startForegroundService lets any exception reach the caller. createInsets builds a platform
 * Insets through Insets.of.
 */
package app.compat;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.graphics.Insets;
import android.util.Log;

import androidx.work.impl.foreground.SystemForegroundService;

import logging.WorkLogger;

public abstract class ForegroundCompat {

    /**
     * After a caught failure this returns normally, so the caller cannot tell whether the service
     * reached the foreground. Both exception types are logged with the same message under the same
     * level check.
     */
    public static void startForegroundSafely(SystemForegroundService service, int notificationId, Notification notification,
                                             int foregroundServiceType) {
        try {
            service.startForeground(notificationId, notification, foregroundServiceType);
        } catch (ForegroundServiceStartNotAllowedException exception) {
            final WorkLogger logger = WorkLogger.get();
            // Only log when the warning level is enabled
            if (logger.logLevel <= 5) {
                Log.w(SystemForegroundService.e, "Unable to start foreground service", exception);
            }
        } catch (SecurityException exception) {
            final WorkLogger logger = WorkLogger.get();
            if (logger.logLevel <= 5) {
                Log.w(SystemForegroundService.e, "Unable to start foreground service", exception);
            }
        }
    }

    /**
     * Has no catch, so a refused start surfaces as an exception in the caller.
     */
    public static void startForegroundService(SystemForegroundService service, int notificationId, Notification notification,
                                              int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }

    public static Insets createInsets(int left, int top, int right, int bottom) {
        return Insets.of(left, top, right, bottom);
    }
}
