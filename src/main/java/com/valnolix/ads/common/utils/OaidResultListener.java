/*
 * Relays the provider's fetch outcome to OaidManager.onOaidResult together with the listener's
 * context.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.oaid.OaidCallback;

/**
 * @ClassName OaidResultListener
 * @Description OAID 获取回调
 */
public final class OaidResultListener implements OaidCallback {

    public final Context context;

    public OaidResultListener(Context context) {
        this.context = context;
    }

    @Override
    public void onOaidSuccess(String oaid) {
        // A success still passes true when OaidManager deems the value invalid, so a bad value is
        // reported with the same flag as a failure, which passes null and true.
        boolean isNullOrUnsupported = OaidManager.isInvalidOaid(oaid);
        AdLog.debug("OAID acquisition successful: " + !isNullOrUnsupported);
        OaidManager.onOaidResult(context, oaid, isNullOrUnsupported);
    }

    @Override
    public void onOaidFailure(Exception exception) {
        AdLog.error("OAID acquisition failed: " + exception.getMessage());
        OaidManager.onOaidResult(context, null, true);
    }
}
