/*
 * Supplies device identifiers and location to the SDK, each gated by the custom controller that
 * GlobalSdkState holds. If there is no controller, or it denies the matching permission, the IMEI
 * and location getters return null. The Android ID, IMSI and slot IMEI getters return an empty
 * string in that case. Otherwise the values come from AppInfoHolder.
 */
package com.milavex.sdk.core;

import android.location.Location;
import android.text.TextUtils;

class DeviceInfoProvider extends DeviceIdBase {
    final GlobalSdkState owner;

    public DeviceInfoProvider(GlobalSdkState globalSdkState) {
        this.owner = globalSdkState;
    }

    @Override
    public String getAndroidId() {
        // The local variable named GlobalSdkState obscures the class name, so the calls below that
        // use this name go through the variable.
        GlobalSdkState GlobalSdkState = this.owner;
        return (GlobalSdkState.getCustomController(GlobalSdkState) == null || !GlobalSdkState.getCustomController(this.owner).canUseAndroidId()) ? "" : AppInfoHolder.get().androidId();
    }

    @Override
    public String getImei() {
        GlobalSdkState GlobalSdkState = this.owner;
        if (GlobalSdkState.getCustomController(GlobalSdkState) == null || !GlobalSdkState.getCustomController(this.owner).canUsePhoneState()) {
            return null;
        }
        return AppInfoHolder.get().imei();
    }

    @Override
    public String getImsi() {
        GlobalSdkState GlobalSdkState = this.owner;
        return (GlobalSdkState.getCustomController(GlobalSdkState) == null || !GlobalSdkState.getCustomController(this.owner).canUsePhoneState()) ? "" : AppInfoHolder.get().imsi();
    }

    @Override
    public String getImeiSlot0() {
        GlobalSdkState GlobalSdkState = this.owner;
        return (GlobalSdkState.getCustomController(GlobalSdkState) == null || !GlobalSdkState.getCustomController(this.owner).canUsePhoneState()) ? "" : AppInfoHolder.get().imeiSlot(0);
    }

    @Override
    public String getImeiSlot1() {
        GlobalSdkState GlobalSdkState = this.owner;
        return (GlobalSdkState.getCustomController(GlobalSdkState) == null || !GlobalSdkState.getCustomController(this.owner).canUsePhoneState()) ? "" : AppInfoHolder.get().imeiSlot(1);
    }

    @Override
    public Location getLocation() {
        GlobalSdkState GlobalSdkState = this.owner;
        if (GlobalSdkState.getCustomController(GlobalSdkState) == null || !GlobalSdkState.getCustomController(this.owner).canReadLocation()) {
            return null;
        }
        return AppInfoHolder.get().location();
    }

    @Override
    public String getOaid2() {
        // A non-empty stored SDK tag acts as a cached OAID and is returned without asking the
        // controller or AppInfoHolder.
        if (!TextUtils.isEmpty(GlobalSdkState.getSdkTag())) {
            return GlobalSdkState.getSdkTag();
        }
        GlobalSdkState GlobalSdkState = this.owner;
        // The value passed through setSdkTag decides the result. With no controller, or when the
        // controller's OAID comes back empty, the AppInfoHolder OAID is stored and returned.
        // Otherwise getOaid is called again on the controller, and that result is returned.
        return (GlobalSdkState.getCustomController(GlobalSdkState) == null || TextUtils.isEmpty(GlobalSdkState.setSdkTag(GlobalSdkState.getCustomController(this.owner).getOaid()))) ? GlobalSdkState.setSdkTag(AppInfoHolder.get().oaid()) : GlobalSdkState.getCustomController(this.owner).getOaid();
    }
}
