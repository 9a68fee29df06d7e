/*
 * Keeps lazily created single instances of two named services, "download_service" and
 * "appinstall_service", and starts or stops them by name. getService builds an instance on its
 * first request under the class lock and returns the same one afterwards. controlService starts a
 * service through getService, so enabling creates it if needed, while disabling only stops an
 * instance that already exists.
 */
package com.milavex.sdk.core;

public abstract class AdServiceRegistry {
    private static SdkService appInstallService;
    private static SdkService downloadService;

    /**
     * Any name other than the two known ones returns null without creating anything; a null name
     * throws from name.equals.
     */
    public static synchronized SdkService getService(String name) {
        if (name.equals("download_service")) {
            SdkService current = downloadService;
            if (current == null) {
                downloadService = new DownloadService();
                return downloadService;
            } else {
                return current;
            }
        } else if (!name.equals("appinstall_service")) {
            return null;
        } else {
            SdkService current = appInstallService;
            if (current == null) {
                appInstallService = new MotionStateController();
                return appInstallService;
            } else {
                return current;
            }
        }
    }

    /**
     * Unknown names are ignored, and disabling a service that was never created does nothing, so
     * no instance is made just to stop it.
     */
    public static void controlService(String name, boolean enable) {
        if (name.equals("download_service")) {
            if (enable) {
                getService(name).start();
                return;
            } else if (downloadService == null) {
                return;
            } else {
                downloadService.stop();
                return;
            }
        } else if (name.equals("appinstall_service")) {
            if (enable) {
                getService(name).start();
                return;
            } else if (appInstallService == null) {
                return;
            } else {
                appInstallService.stop();
            }
        } else {
            return;
        }
    }
}
