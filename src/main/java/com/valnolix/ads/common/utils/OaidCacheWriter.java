/*
 * Receives the OAID resolved by the OaidHelper that OaidLoadTask starts. When OaidManager accepts
 * the value, it encodes it with Cryptor and stores it in the SDK's private shared preferences,
 * using the context held by the task.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnolix.ads.common.cryptor.Cryptor;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.oaid.helper.OaidHelperCallback;

/**
 * @ClassName OaidCacheWriter
 * @Description OAID 获取后加密写入本地缓存
 */
public final class OaidCacheWriter implements OaidHelperCallback {

    public final OaidLoadTask task;

    public OaidCacheWriter(OaidLoadTask task) {
        this.task = task;
    }

    @Override
    public void onOaidResolved(String cn) {
        // Values that OaidManager.isInvalidOaid rejects are only logged, so any previously stored
        // value stays in place.
        boolean isNullOrUnsupported = OaidManager.isInvalidOaid(cn);
        AdLog.debug("OAID get by cn successful " + !isNullOrUnsupported);
        if (!isNullOrUnsupported) {
            // A null task context or an empty value also skips the write.
            Context context = task.context;
            if (context != null && !StringUtils.isEmpty(cn)) {
                // Stored encoded under "last_oaid_encode" in "valnolix_sp". commit() writes
                // synchronously and blocks the calling thread.
                String encoded = Cryptor.encode(cn);
                SharedPreferences.Editor editor = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit();
                editor.putString("last_oaid_encode", encoded);
                editor.commit();
                AdLog.debug("OAID cached successfully");
            }
        }
    }

}
