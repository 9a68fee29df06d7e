/*
 * Turns one latitude/longitude pair, held as text, into a country code with Android's Geocoder and
 * stores it in the "valnolix_sp" preferences under "last_country_code". It is a Runnable because a
 * Geocoder lookup can block. LocationHelper.saveLocation queues it after it saves new coordinates.
 * A missing context, a missing Geocoder, bad coordinates and lookup errors all end in a log line
 * or a silent return, not a thrown exception.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.ValnoLixAdSdk;

import java.util.List;

public final class CountryCodeTask implements Runnable {
    public final String latitude;
    public final String longitude;

    public CountryCodeTask(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final void run() {
        try {
            Context context = ValnoLixAdSdk.getAppContext();
            if (context == null) {
                return;
            }

            if (!Geocoder.isPresent()) {
                AdLog.debug("Geocoder not available");
                return;
            }

            // Non-numeric text throws NumberFormatException and null throws NullPointerException.
            // The outer catch logs either one, and nothing is stored.
            double lat = Double.parseDouble(this.latitude);
            double lng = Double.parseDouble(this.longitude);

            Geocoder gc = new Geocoder(context);
            // Asks for at most one result. The list can be empty when no address is known for the
            // point.
            List<Address> address = gc.getFromLocation(lat, lng, 1);

            String code = "";
            if (address != null && address.size() > 0) {
                code = address.get(0).getCountryCode();
                // Only a real code is saved. A null, empty or "NULL" code keeps the value stored
                // earlier, and commit writes it at once on this worker thread.
                if (!JsonUtils.isNullString(code)) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("valnolix_sp", 0).edit();
                    editor.putString("last_country_code", code);
                    editor.commit();
                }
            }

            AdLog.debug(" onLocationChanged latitude=" + this.latitude +
                    "&longitude=" + this.longitude + "&countryCode=" + code);
        } catch (Exception e) {
            AdLog.error("Failed to get country code from location: " + e.getMessage());
        }
    }
}
