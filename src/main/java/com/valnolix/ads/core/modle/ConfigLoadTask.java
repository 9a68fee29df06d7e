/*
 * Runs on the calling thread and fills one ConfigHolder in two passes. Stored preference values
 * are applied first. After that, each remote value read is written to the holder and committed
 * back to the same preferences file before the next one is read.
 */
package com.valnolix.ads.core.modle;

import android.content.Context;

import com.valnolix.ads.common.cryptor.CryptoUtils;
import com.valnolix.ads.common.net.HttpRequest;
import com.valnolix.ads.common.net.HttpResponse;
import com.valnolix.ads.common.utils.JsonUtils;
import com.valnolix.ads.core.ValnoLixAdSdk;

import org.json.JSONObject;

/**
 * Sets up ConfigHolder from the values cached in "valnolix_sp", then refreshes them from the remote
 * JTConfig.json. If the request fails, the cached values stay in effect.
 */
public final class ConfigLoadTask implements Runnable {

    public final ConfigHolder config;

    public ConfigLoadTask(ConfigHolder config) {
        this.config = config;
    }

    @Override
    public final void run() {

        // Kept in locals so the holder gets the boot and update marks only once, in the finally
        // block, whichever path runs.
        boolean tempBootMark = false;
        boolean tempUpdateMark = false;

        Context context = ValnoLixAdSdk.getAppContext();

        tempBootMark = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).getBoolean("useBootMark", false);
        tempUpdateMark = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).getBoolean("useUpdateMark", false);

        // A missing key reads as 1, so secure download stays on until some value is stored.
        config.securityDownloadEnabled = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).getInt("useSecurityDL", 1) == 1;

        try {
            // With no stored list the empty string is parsed; any exception leaves blackScheme as
            // it was.
            String json = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).getString("black_scheme", "");
            config.blackScheme = JsonUtils.parseJsonMap(json, Integer.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The host comes from CryptoUtils.decrypt of a constant, and the config path is
            // appended to it.
            String host = CryptoUtils.decrypt("LBV4bxWRA4wV2iwxVanbAfWYVstkLsNdeD42lnLEUbm_MYr871KbFgAXTcrdvczqyalw9RAM-pkclIM9qfbbxQ");
            String url = host + "/JTConfig.json";
            HttpRequest request = new HttpRequest(url);
            HttpResponse response = request.execute(request.open(false));
            // A null response or body skips the refresh, so every field keeps its stored value.
            if (response != null && response.body != null) {
                String resp = new String(response.body);

                JSONObject object = new JSONObject(resp);

                // A missing securityDL reads as 0, so a response without it turns secure download
                // off and stores 0.
                int temp = object.optInt("securityDL", 0);
                config.securityDownloadEnabled = temp == 1;
                context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit().putInt("useSecurityDL", temp).commit();

                String json = object.optString("black_scheme", "");
                // If this parse throws, the catch skips the mark updates below, although
                // securityDL has already been stored.
                config.blackScheme = JsonUtils.parseJsonMap(json, Integer.class);
                context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit().putString("black_scheme", json).commit();

                // Missing remote keys fall back to the stored values, so absent flags keep their
                // earlier setting.
                tempBootMark = object.optBoolean("useBootMark", tempBootMark);
                tempUpdateMark = object.optBoolean("useUpdateMark", tempUpdateMark);
                context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit().putBoolean("useBootMark", tempBootMark).commit();
                context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit().putBoolean("useUpdateMark", tempUpdateMark).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success or failure. For example, a stored useBootMark of true with a
            // failed request still publishes true.
            config.bootMarkEnabled = tempBootMark;
            config.updateMarkEnabled = tempUpdateMark;
        }
    }
}
