/*
 * Holds one process-wide latitude/longitude pair for the SDK. It starts from the host's
 * AdSettings.location when one is set, otherwise from encrypted values saved in preferences.
 * requestLocationUpdate refreshes the pair only when the last successful check is 24 hours old or
 * a coordinate is missing. It takes the newest last-known fix, or else asks for a one-shot
 * network-provider update delivered to locationCallback on the main looper. saveLocation saves a
 * new pair encrypted and queues a CountryCodeTask, so the stored country code follows the
 * coordinates.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valnolix.ads.common.cryptor.Cryptor;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.AdSettings;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.ValnoLixLocation;

import java.util.List;

public final class LocationHelper {
    /**
     * Built with a reference back to this helper and passed to requestSingleUpdate as the target
     * for the one-shot fix.
     */
    public final LocationUpdateListener locationCallback = new LocationUpdateListener(this);
    /**
     * May be null, "" or "NULL" when nothing is stored. That is why the refresh check uses
     * isNullString.
     */
    public String latitude;
    public String longitude;
    public LocationManager locationManager;

    /**
     * volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    public static volatile LocationHelper instance;

    public LocationHelper() {
        ValnoLixLocation l = AdSettings.location;
        // A host-supplied location wins. Saved values are read only when the host gave none.
        this.latitude = l == null ? loadLatitude() : l.getLatitude();
        this.longitude = l == null ? loadLongitude() : l.getLongitude();
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }
        return instance;
    }

    public static String loadLatitude() {
        return Cryptor.decrypt(AdApp.read(ValnoLixAdSdk.getAppContext(), "last_latitude_encode"));
    }

    public static String loadLongitude() {
        return Cryptor.decrypt(AdApp.read(ValnoLixAdSdk.getAppContext(), "last_longitude_encode"));
    }

    public final void requestLocationUpdate() {
        try {
            // Goes on only with an app context, host permission to read location and no fixed host
            // location. Both coarse and fine permission must be granted (0 is PERMISSION_GRANTED).
            if (ValnoLixAdSdk.getAppContext() != null && AdSettings.canReadLocation) {
                if (AdSettings.location == null) {
                    Context context = ValnoLixAdSdk.getAppContext();
                    if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0 &&
                            context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                        long lastCheckTime = context.getSharedPreferences("valnolix_sp", 0).getLong("last_check_location", 0L);
                        // 86400000 ms is 24 hours. A check 25 hours ago refreshes. A check 2 hours
                        // ago with both coordinates present does nothing.
                        if (System.currentTimeMillis() - lastCheckTime >= 86400000L || JsonUtils.isNullString(this.latitude) || JsonUtils.isNullString(this.longitude)) {
                            AdLog.debug("start requestUserLocation");
                            if (this.locationManager == null) {
                                this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            }

                            // true limits the list to enabled providers.
                            List<String> providers = this.locationManager.getProviders(true);
                            Location latestLoc = null;

                            for (String provider : providers) {
                                Location loc = this.locationManager.getLastKnownLocation(provider);
                                if (loc != null) {
                                    if (latestLoc == null) {
                                        latestLoc = loc;
                                    } else if (loc.getTime() > 0L && latestLoc.getTime() > 0L
                                            && loc.getTime() > latestLoc.getTime()) {
                                        latestLoc = loc;
                                    }
                                }
                            }

                            if (latestLoc != null) {
                                this.latitude = String.valueOf(latestLoc.getLatitude());
                                this.longitude = String.valueOf(latestLoc.getLongitude());
                                saveLocation(this.latitude, this.longitude);

                                context = ValnoLixAdSdk.getAppContext();
                                long time = System.currentTimeMillis();
                                // The check time is saved only after a fix is found. After the
                                // fallback request, the next call tries again.
                                context.getSharedPreferences("valnolix_sp", 0).edit().putLong("last_check_location", time).commit();
                            } else {
                                // Asks for a single network-provider fix on the main looper, so
                                // the calling thread needs no looper of its own.
                                if (DeviceInfo.getSdkVersion() < 23) {
                                    this.locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this.locationCallback, Looper.getMainLooper());
                                } else if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0 ||
                                        context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0) {
                                    this.locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this.locationCallback, Looper.getMainLooper());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs a non-null app context. Each coordinate is encrypted and committed under its own key,
     * then the same raw strings go to the country lookup.
     */
    public static void saveLocation(String latitude, String longitude) {
        Context context = ValnoLixAdSdk.getAppContext();
        String encodedLatitude = Cryptor.encrypt(latitude);
        SharedPreferences.Editor editor = context.getSharedPreferences("valnolix_sp", 0).edit();
        editor.putString("last_latitude_encode", encodedLatitude);
        editor.commit();
        Context context1 = ValnoLixAdSdk.getAppContext();
        String encodedLongitude = Cryptor.encrypt(longitude);
        SharedPreferences.Editor editor2 = context1.getSharedPreferences("valnolix_sp", 0).edit();
        editor2.putString("last_longitude_encode", encodedLongitude);
        editor2.commit();

        // forces the scheduler's class initialization
        int initMarker = SchedulerInit.marker;
        // When the task is not accepted, the error is logged. The coordinates stay saved and
        // last_country_code keeps its old value.
        if (!TaskExecutors.executor.trySubmit(new CountryCodeTask(latitude, longitude))) {
            AdLog.error("Schedule country code lookup failed");
        }
    }
}
