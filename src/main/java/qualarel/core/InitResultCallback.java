/*
 * Bridges the public IP lookup back into initialization. Whichever callback fires, it hands the
 * stored context and the parsed init response to QualarelSdk.applyInitResponse, so init goes on
 * whether or not the lookup succeeds.
 */
package qualarel.core;

import android.content.Context;

import com.zenvero.qualarel.entity.AdResponse;

import qualarel.support.DeviceInfo;

public class InitResultCallback implements DeviceInfo.IpCallback {
    public final QualarelSdk sdk;
    public final Context context;
    public final AdResponse info;

    public InitResultCallback(QualarelSdk sdk, Context context, InitConfig initConfig, AdResponse response) {
        this.sdk = sdk;
        this.context = context;
        this.info = response;
    }

    @Override
    public final void onSuccess() {
        this.sdk.applyInitResponse(this.context, this.info);
    }

    @Override
    public final void onFailure() {
        this.sdk.applyInitResponse(this.context, this.info);
    }
}
