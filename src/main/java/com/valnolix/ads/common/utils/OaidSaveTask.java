/*
 * When run, writes the given OAID string under "last_oaid_encode" in the private "valnolix_sp"
 * preferences, committing synchronously on whichever thread runs it, then logs success.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnolix.ads.common.log.AdLog;

public final class OaidSaveTask implements Runnable {
    public final Context context;
    public final String oaid;

    public OaidSaveTask(Context context, String oaid) {
        this.context = context;
        this.oaid = oaid;
    }

    @Override
    public final void run() {
        Context currentContext = context;
        String currentOaid = oaid;
        SharedPreferences.Editor editor = currentContext.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit();
        // The value is stored as given; buildEventJson later reads this key back through
        // Cryptor.decode.
        editor.putString("last_oaid_encode", currentOaid);
        editor.commit();

        AdLog.debug("OAID saved successfully");
    }
}
