/*
 * Custom controller whose getOaid returns the OAID held by the AppInfoHolder singleton.
 */
package com.milavex.sdk.api;

import com.milavex.sdk.core.AppInfoHolder;

class MilaVexSdkConfig$Builder$1 extends CustomController {
    public MilaVexSdkConfig$Builder$1(MilaVexSdkConfig.Builder builder) {
    }

    @Override
    public String getOaid() {
        return AppInfoHolder.getInstance().getOaid();
    }
}
