/*
 * Builds a bid request for one ad slot, sends it with slot and app headers, and turns the decoded
 * bid response into ad units for the listener. createBidRequest assembles the request from
 * AdReportData plus app, device and user info and the stored per-slot hashes, and getBody
 * serializes it. deliverResponse sorts the bids, builds one MilavexAdUnit per bid, merges stored
 * extra and setting maps through applyExtJson, and reports through the AdDataSource. When no
 * usable bids arrive or the request fails, fetchPoolAds is tried first, and an error is reported
 * only if it yields nothing.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.core.a8;
import com.milavex.sdk.core.dj;
import com.milavex.sdk.core.ds;
import com.milavex.sdk.core.pk;
import com.milavex.sdk.core.va;
import com.milavex.sdk.core.zh;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.share.common.network.BaseSdkRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AdsRequest extends BaseSdkRequest {
    /**
     * Receives every outcome of this request; the constructor rejects null.
     */
    private final AdDataSource listener;
    /**
     * Stored as given and may be null; getHeaders and getBody check for null before use.
     */
    private final AdReportData requestParams;

    /**
     * Never throws: any failure is logged and the partly filled builder is returned, so a caller
     * may get a builder without impressions or device info. It always carries exactly one
     * impression with a fresh random id and an ad count of 1.
     */
    public static AdDataBuilder createBidRequest(AdReportData adReportData) {
        AdDataBuilder adDataBuilder = new AdDataBuilder();
        try {
            adDataBuilder.requestId = adReportData.getLoadId();
            AdDataBuilder2 impBuilder = new AdDataBuilder2();
            impBuilder.impId = UUID.randomUUID().toString();
            impBuilder.slotId = adReportData.getCodeId();
            impBuilder.adType = adReportData.getAdType();
            // secure is 1 when plain HTTP is not allowed, otherwise 0.
            impBuilder.secure = !NetworkUtils.isHttpAllowed() ? 1 : 0;
            impBuilder.bidFloor = adReportData.getBidFloor();
            impBuilder.width = adReportData.getWidth();
            impBuilder.height = adReportData.getHeight();
            impBuilder.adCount = 1;
            ArrayList impressions = new ArrayList();
            impressions.add(impBuilder.b());
            ProtoUtils.prepareImpressions(impressions);
            adDataBuilder.impressions = impressions;
            adDataBuilder.appInfo = RequestInfoFactory.create().b();
            // App info comes from the no-argument create, device info from the provider held by
            // GlobalSdkState.
            adDataBuilder.deviceInfo = RequestInfoFactory.create(GlobalSdkState.getInstance().getProvider()).b();
            UserBuilder userBuilder = new UserBuilder();
            try {
                // An explicit user id wins over the device id; if this throws, the error is logged
                // and the user is still built with whatever id was set.
                userBuilder.id = !TextUtils.isEmpty(AppInfoHolder.getUserId()) ? AppInfoHolder.getUserId() : DeviceInfo2.getInstance().getDeviceId();
            } catch (Throwable th) {
                AdLog.error("User Builder failed", th);
            }
            adDataBuilder.user = new TrackingType(userBuilder.id, userBuilder.buyerId, userBuilder.customData, userBuilder.a());
            try {
                // Both hashes are looked up by slot code id and set only when non-empty; the
                // setting hashes are stored comma-separated, so "a1,b2" becomes the list [a1, b2].
                // A failure here is logged at info level and the rest of the builder is kept.
                String currentHash = ExtraHashStore.getInstance().getHash(adReportData.getCodeId());
                if (!TextUtils.isEmpty(currentHash)) {
                    adDataBuilder.currentHash = currentHash;
                }
                String settingHashes = SettingHashStore.getInstance().getHashes(adReportData.getCodeId());
                if (!TextUtils.isEmpty(settingHashes)) {
                    adDataBuilder.settingHashes = Arrays.asList(settingHashes.split(","));
                }
                AdLog.debug("---createBidRequest chash: " + adDataBuilder.currentHash + " sHash: " + settingHashes + " list " + adDataBuilder.settingHashes);
            } catch (Exception e) {
                AdLog.info("---createBidRequest Exception: ", e.getMessage());
            }
            adDataBuilder.sdkVersion = "4.2.8.6";
        } catch (Throwable th2) {
            AdLog.error("createBidRequest error: ", th2);
        }
        return adDataBuilder;
    }

    /**
     * The data source must not be null; responses are not cached.
     */
    public AdsRequest(String url, AdReportData adReportData, AdDataSource adDataSource) {
        super(url, 1, null);
        Preconditions.Checks.notNull(adDataSource);
        this.listener = adDataSource;
        this.requestParams = adReportData;
        setRetryPolicy(new a8(5000, 0, 0.0f));
        setShouldCache(false);
    }

    @Override
    public Map getHeaders() {
        Map headers = super.getHeaders();
        // The ADV header is dropped unless the module is available and the runtime is supported.
        if (!RuntimeAdBridge.isAdvModuleAvailable() || !RuntimeAdBridge.isRuntimeSupported()) {
            headers.remove("ADV");
        }
        AdReportData adReportData = this.requestParams;
        AdRequest request;
        String codeId;
        // SLOT_ID is sent only when the request params carry an AdRequest; otherwise codeId stays
        // empty, which also skips the slot-type headers below.
        if (adReportData != null && (request = adReportData.request) != null) {
            codeId = request.getCodeId();
            headers.put("SLOT_ID", codeId);
        } else {
            codeId = "";
        }
        AdReportData reportData = this.requestParams;
        // APPID is the report tag when one is set, else the SDK's app id.
        headers.put("APPID", (reportData == null || TextUtils.isEmpty(reportData.reportTag)) ? MilaVexSdk.getInstance().getAppId() : this.requestParams.reportTag);
        Context context = MilaVexSdk.getInstance().getContext();
        if (context != null && !TextUtils.isEmpty(codeId)) {
            // the slot store is optional; without it the slot type headers are skipped
            try {
                Class.forName("com.milavex.tools.AdSlotStore");
            } catch (Throwable th) {
                return headers;
            }
            // Empty action or material types are left out rather than sent as blank headers.
            String actionType = SlotTypeStore.getActionType(context, codeId);
            if (!TextUtils.isEmpty(actionType)) {
                headers.put("ACTION_TYPE", actionType);
            }
            String materialType = SlotTypeStore.getMaterialType(context, codeId);
            if (!TextUtils.isEmpty(materialType)) {
                headers.put("MATERIAL_TYPE", materialType);
            }
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // The body is the binary serialized bid request, not JSON.
        return "application/octet-stream";
    }

    @Override
    public byte[] getBody() {
        com.milavex.sdk.share.proto.e eVar;
        try {
            // The request is rebuilt on every call, so each body has a new random impression id;
            // null params or a build failure give a null body after logging.
            eVar = this.requestParams != null ? createBidRequest(this.requestParams).b() : null;
        } catch (Throwable th) {
            AdLog.error("AdsRequest getBody error: ", th);
            eVar = null;
        }
        AdLog.debug(" request_url = " + getUrl() + "\n  send ad request:" + eVar);
        if (eVar == null) {
            AdLog.error("builder Ads Post entry fail ");
            return null;
        }
        try {
            // If serialization throws, the "cp" entry is removed from the map getHeaders returns
            // and serialization is tried once more; a second failure propagates.
            return eVar.a();
        } catch (Throwable th2) {
            getHeaders().remove("cp");
            return eVar.a();
        }
    }

    @Override
    public pk parseNetworkResponse(zh response) {
        dj parseFailure;
        try {
            // A missing body and a body that decodes to null both end in pk.a with a dj built from
            // the response; any exception ends in one built from the throwable.
            if (response.b == null) {
                parseFailure = new dj(response);
            } else {
                byte[] data = response.b;
                // a "cp" header of "1" marks a compressed body
                if (response.c.containsKey("cp") && "1".equals(response.c.get("cp"))) {
                    data = EventReporter.decompress(response.b);
                }
                // The (possibly decompressed) bytes are decoded with BidResponse.ADAPTER.
                BidResponse bidResponse = (BidResponse) BidResponse.ADAPTER.a(data);
                if (bidResponse != null) {
                    return pk.a(bidResponse, va.a(response));
                }
                parseFailure = new dj(response);
            }
            return pk.a(parseFailure);
        } catch (Throwable th) {
            AdLog.error("AdsReq parseNetworkResponse error: ", th);
            return pk.a(new dj(th));
        }
    }

    @Override
    public void deliverResponse(Object obj) {
        BidResponse bidResponse = (BidResponse) obj;
        ArrayList poolAds;
        if (bidResponse != null) {
            AdUnitListMessage seatBids;
            // A non-zero code or missing seat bids falls back to the pool first; otherwise an
            // error with the response's code and id is reported, unless the params are null or
            // hasClicked is set, in which case nothing is reported.
            if (bidResponse.code.intValue() != 0 || (seatBids = bidResponse.seatBids) == null) {
                ArrayList fetchPoolAds = fetchPoolAds();
                if (fetchPoolAds != null) {
                    this.listener.onAdLoaded(fetchPoolAds, this.requestParams);
                    return;
                }
                AdReportData adReportData = this.requestParams;
                if (adReportData == null || adReportData.hasClicked) {
                    return;
                }
                this.listener.onAdError(bidResponse.code.intValue(), AdError.ERROR_AD_NETWORK.getMessage(), bidResponse.id, this.requestParams);
                return;
            }
            List bids = seatBids.bids;
            int hload = 0;
            boolean checkMatch = false;
            try {
                // hload is read only when there are bids and the ext options hold it; if parsing
                // fails, checkMatch stays false and no filtering happens. Example: an option of
                // "1" gives hload 1 and turns the check on.
                if (!bids.isEmpty() && this.requestParams.getExtOption() != null && this.requestParams.getExtOption().containsKey("hload")) {
                    hload = Integer.parseInt(this.requestParams.getExtOption().get("hload").toString());
                    checkMatch = true;
                }
            } catch (Exception unused) {
                hload = 0;
            }
            if (checkMatch) {
                // with "hload" given, only hload 1 and a first bid of type 2 or 3 go on
                boolean matched = false;
                // Example: hload 2 leaves matched false and reports ERROR_AD_NOT_MATCH with the
                // load id; hload 1 with a first bid of type 3 continues to unit building.
                if (hload == 1) {
                    try {
                        matched = ((Bid) seatBids.bids.get(0)).type.intValue() == 2 || ((Bid) seatBids.bids.get(0)).type.intValue() == 3;
                    } catch (Exception unused) {
                        matched = true;
                    }
                }
                if (!matched) {
                    try {
                        AdDataSource adDataSource = this.listener;
                        if (adDataSource != null) {
                            AdError adError = AdError.ERROR_AD_NOT_MATCH;
                            adDataSource.onAdError(adError.getErrorCode(), adError.getMessage(), this.requestParams.getLoadId(), this.requestParams);
                            return;
                        }
                    } catch (Exception unused) {
                    }
                }
            }
            // Only lists of two or more bids are sorted, on a copy, by PriorityComparator2; if
            // sorting throws, the received order is kept.
            if (bids != null && !bids.isEmpty() && bids.size() != 1) {
                try {
                    ArrayList sortedBids = new ArrayList(bids);
                    Collections.sort(sortedBids, new PriorityComparator2(this));
                    bids = sortedBids;
                } catch (Exception unused) {
                }
            }
            if (bids != null && !bids.isEmpty()) {
                try {
                    ArrayList units = new ArrayList();
                    // One unit per bid in sorted order; each carries the response id, its bid id
                    // and hload, and later its position (index) and the bid count (total).
                    for (int index = 0; index < bids.size(); index++) {
                        Bid bid = (Bid) bids.get(index);
                        MilavexAdUnit unit = new MilavexAdUnit(bid, bidResponse.id, bid.bidId, this.requestParams, hload);
                        unit.initMacroKeys();
                        units.add(unit);
                        // Runs before the fields below are read, so restored cached values and
                        // overrides from extra are visible to them.
                        applyExtJson(bid, unit);
                        try {
                            Map setting = bid.setting;
                            // checkValue is the current millis plus a suffix: without "valid_m" it
                            // is T + "_30", with valid_m "15" it is T + "_" + "15", giving T_15 in
                            // both forms.
                            String checkSuffix = "_30";
                            StringBuilder checkBuilder = new StringBuilder();
                            if (setting != null) {
                                unit.closeStyle = AdConfigUtils.getInt(setting, "close_style");
                                checkBuilder.append(System.currentTimeMillis());
                                if (bid.setting.containsKey("valid_m")) {
                                    checkBuilder.append("_");
                                    checkSuffix = ((AdSettingValue) bid.setting.get("valid_m")).stringValue;
                                }
                            } else {
                                checkBuilder.append(System.currentTimeMillis());
                            }
                            unit.checkValue = checkBuilder.append(checkSuffix).toString();
                            // Defaults to 10 from the setting map; a "skipTotalTime" key in extra
                            // overrides it below.
                            unit.skipTotalTime = AdConfigUtils.getInt(bid.setting, "skipTotalTime", 10);
                            Map extra = bid.extra;
                            if (extra != null) {
                                unit.autoPlay = AdConfigUtils.getInt(extra, "video_auto_play");
                                unit.videoMute = AdConfigUtils.getInt(bid.extra, "video_mute");
                                unit.total = bids.size();
                                unit.index = index;
                                unit.calcType = AdConfigUtils.getInt(bid.extra, "price_t");
                                unit.delayFlag = AdConfigUtils.getInt(bid.extra, "skip_d");
                                // Defaults to 60 seconds when absent; example: 3 is raised to 5
                                // and 120 is lowered to 90.
                                unit.rewardVideoMax = AdConfigUtils.getInt(bid.extra, "reward_video_max", 60);
                                // keep the reward video limit within 5..90
                                if (unit.rewardVideoMax < 5) {
                                    unit.rewardVideoMax = 5;
                                }
                                if (unit.rewardVideoMax > 90) {
                                    unit.rewardVideoMax = 90;
                                }
                                unit.rewardOpenAppTime = AdConfigUtils.getInt(bid.extra, "reward_experience_time");
                                if (bid.extra.containsKey("skipTotalTime")) {
                                    unit.skipTotalTime = AdConfigUtils.getInt(bid.extra, "skipTotalTime", 10);
                                }
                                if (bid.extra.containsKey("slot_bucket_config_id") && bid.extra.get("slot_bucket_config_id") != null) {
                                    unit.bucketId = ((AdSettingValue) bid.extra.get("slot_bucket_config_id")).stringValue;
                                }
                                if (bid.extra.containsKey("f_o")) {
                                    unit.fo_delay = ((AdSettingValue) bid.extra.get("f_o")).stringValue;
                                }
                            }
                            // Sets the slot's daily request limit from "req_per_day"; any
                            // exception in this block is swallowed, so the unit stays in the list
                            // with the fields set up to the failure.
                            DailyRequestLimiter.getInstance().setLimit(unit.getCodeId(), AdConfigUtils.getInt(bid.extra, "req_per_day"));
                        } catch (Exception unused) {
                        }
                        // Runs after applyExtJson, so an "mcr" copied from extra into setting is
                        // what it reads.
                        calcClickTimes(bid, unit);
                        unit.setSettingMap(bid.setting);
                        AdLog.debug("-------ad extraMap " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + " " + bid.extra + " setting: " + bid.setting);
                    }
                    // The listener gets all units in a single call; a throwable anywhere in the
                    // loop is logged and nothing is delivered.
                    AdDataSource adDataSource = this.listener;
                    if (adDataSource != null) {
                        adDataSource.onAdLoaded(units, this.requestParams);
                    }
                } catch (Throwable th) {
                    AdLog.error("ads Response: error ", th);
                }
                return;
            }
            // An empty bid list falls back to the pool, else reports ERROR_AD_BAD_REQUEST with
            // "SeatBid is null", again skipped for null params or hasClicked.
            poolAds = fetchPoolAds();
            if (poolAds == null) {
                AdReportData adReportData2 = this.requestParams;
                if (adReportData2 != null && !adReportData2.hasClicked) {
                    this.listener.onAdError(AdError.ERROR_AD_BAD_REQUEST.getErrorCode(), "SeatBid is null", null, this.requestParams);
                }
                return;
            }
        } else {
            // A null response follows the same pool-then-error path with
            // ERROR_AD_INFORMATION_LOSE.
            poolAds = fetchPoolAds();
            if (poolAds == null) {
                AdReportData adReportData3 = this.requestParams;
                if (adReportData3 != null && !adReportData3.hasClicked) {
                    this.listener.onAdError(AdError.ERROR_AD_INFORMATION_LOSE.getErrorCode(), "bidResponse is null", null, this.requestParams);
                }
                return;
            }
        }
        // Shared tail for the two null or empty cases: pool ads are delivered as a normal load.
        this.listener.onAdLoaded(poolAds, this.requestParams);
    }

    @Override
    public void deliverError(ds error) {
        // Pool ads are delivered as a normal load when present; otherwise a dj error maps to
        // information lost, a message containing "400" (for example "status 400") to bad request,
        // and anything else to a network error. Unlike deliverResponse, hasClicked is not checked
        // here.
        ArrayList fetchPoolAds = fetchPoolAds();
        if (fetchPoolAds != null) {
            this.listener.onAdLoaded(fetchPoolAds, this.requestParams);
        } else if (error instanceof dj) {
            this.listener.onAdError(AdError.ERROR_AD_INFORMATION_LOSE.getErrorCode(), error.getMessage(), null, this.requestParams);
        } else if (error.getMessage() != null && error.getMessage().contains("400")) {
            this.listener.onAdError(AdError.ERROR_AD_BAD_REQUEST.getErrorCode(), error.getMessage(), null, this.requestParams);
        } else {
            this.listener.onAdError(AdError.ERROR_AD_NETWORK.getErrorCode(), error.getMessage(), null, this.requestParams);
        }
    }

    // Takes ads from the local pool and marks them as pool hits.
    private ArrayList fetchPoolAds() {
        try {
            // Asks AdPoolManager for cached ads for this slot and load id with FirstPriceStrategy
            // and 5; every returned unit is marked with adPoolHit 1 and adPoolReason 5. Returns
            // null when nothing is cached, the list is empty or anything throws, and callers take
            // null as "no pool ads".
            ItemList cachedAds = AdPoolManager.takeCachedAd(this.requestParams.getCodeId(), this.requestParams.getLoadId(), new FirstPriceStrategy(this), 5);
            if (cachedAds != null) {
                ArrayList items = cachedAds.items;
                if (items != null && !items.isEmpty()) {
                    for (int i = 0; i < cachedAds.items.size(); i++) {
                        ((MilavexAdUnit) cachedAds.items.get(i)).adPoolHit = 1;
                        ((MilavexAdUnit) cachedAds.items.get(i)).adPoolReason = 5;
                    }
                    return cachedAds.items;
                }
            }
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Works in two directions per map: when the response carries a hash key plus other entries,
     * every entry is stored Base64-encoded as JSON under slot and hash; otherwise the stored copy
     * is read back into the bid. Then selected extra values override setting values, with the
     * originals recorded in originJson.
     */
    private void applyExtJson(Bid bid, MilavexAdUnit milavexAdUnit) {
        try {
            Map extra = bid.extra;
            if (extra != null && extra.containsKey("current_hash") && bid.extra.size() > 1) {
                // store the full extra map under its hash
                try {
                    JSONObject extraJson = new JSONObject();
                    for (String key : (Set<String>) bid.extra.keySet()) {
                        // Flag 2 is Base64.NO_WRAP, so each value is one line; decoding below uses
                        // the same flag.
                        extraJson.put(key, Base64.encodeToString(((AdSettingValue) bid.extra.get(key)).a(), 2));
                    }
                    ExtraHashStore.getInstance();
                    ExtraHashStore.save(milavexAdUnit.getCodeId(), ((AdSettingValue) bid.extra.get("current_hash")).stringValue, extraJson.toString());
                } catch (Exception unused) {
                }
            } else {
                // restore the extra map from the stored copy
                try {
                    String cached = ExtraHashStore.load(milavexAdUnit.getCodeId());
                    JSONObject cachedJson = new JSONObject(new JSONTokener(cached));
                    Iterator<String> keys = cachedJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        byte[] decoded = Base64.decode(cachedJson.get(key).toString(), 2);
                        // Restored entries replace same-named keys in extra, unlike
                        // loadCachedExtras, which only fills missing setting keys.
                        bid.extra.put(key, (AdSettingValue) AdSettingValue.ADAPTER.a(decoded));
                    }
                    bid.extra.put("isCache", new AdSettingValue(ExtraType.TYPE_INT, 1L));
                } catch (Exception unused) {
                }
            }
            AdLog.debug("-----ad.ext jsonObject extra; " + bid.extra);
            Map setting = bid.setting;
            // Same save-or-restore rule for the setting map, keyed by "s_hash" and stored through
            // SettingHashStore.
            if (setting != null && setting.containsKey("s_hash") && bid.setting.size() > 1) {
                String settingHash = ((AdSettingValue) bid.setting.get("s_hash")).stringValue;
                JSONObject settingJson = new JSONObject();
                for (String key : (Set<String>) bid.setting.keySet()) {
                    settingJson.put(key, Base64.encodeToString(((AdSettingValue) bid.setting.get(key)).a(), 2));
                }
                SettingHashStore.save(milavexAdUnit.getCodeId(), settingHash, settingJson.toString());
            } else {
                loadCachedExtras(bid);
            }
            if (bid.extra != null && bid.setting != null) {
                // values from the extra map override the settings; the originals are kept in originJson
                JSONObject originJson = new JSONObject();
                // "cf" is removed from setting whenever extra has it; s_d and e_d are recorded
                // only when both maps have it.
                if (bid.extra.containsKey("cf")) {
                    if (bid.setting.containsKey("cf")) {
                        originJson.put("s_d", AdConfigUtils.getInt(bid.setting, "cf"));
                        originJson.put("e_d", AdConfigUtils.getInt(bid.extra, "cf"));
                    }
                    bid.setting.remove("cf");
                }
                // Example: setting mcr 3 and extra mcr 5 record {"s_m":3,"e_m":5} and setting mcr
                // becomes 5.
                if (bid.extra.containsKey("mcr")) {
                    if (bid.setting.containsKey("mcr")) {
                        originJson.put("s_m", AdConfigUtils.getInt(bid.setting, "mcr"));
                        originJson.put("e_m", AdConfigUtils.getInt(bid.extra, "mcr"));
                    }
                    bid.setting.put("mcr", (AdSettingValue) bid.extra.get("mcr"));
                }
                // enableFullScreenClick and shakeAdType are always recorded and copied when extra
                // has them; cacheV is copied without a record.
                if (bid.extra.containsKey("enableFullScreenClick")) {
                    originJson.put("s_f", AdConfigUtils.getInt(bid.setting, "enableFullScreenClick"));
                    originJson.put("e_f", AdConfigUtils.getInt(bid.extra, "enableFullScreenClick"));
                    bid.setting.put("enableFullScreenClick", (AdSettingValue) bid.extra.get("enableFullScreenClick"));
                }
                if (bid.extra.containsKey("shakeAdType")) {
                    originJson.put("s_s", AdConfigUtils.getInt(bid.setting, "shakeAdType"));
                    originJson.put("e_s", AdConfigUtils.getInt(bid.extra, "shakeAdType"));
                    bid.setting.put("shakeAdType", (AdSettingValue) bid.extra.get("shakeAdType"));
                }
                if (bid.extra.containsKey("cacheV")) {
                    bid.setting.put("cacheV", (AdSettingValue) bid.extra.get("cacheV"));
                }
                // originJson is only set when at least one pair was recorded, so it keeps its
                // earlier value otherwise.
                if (originJson.length() > 0) {
                    milavexAdUnit.originJson = originJson.toString();
                }
            }
            AdLog.debug("-----ad.ext jsonObject  setting: " + bid.setting);
        } catch (Exception e) {
            // A failure here leaves whatever merges already happened in place; the unit is still
            // built.
            e.printStackTrace();
            AdLog.warn("-----ad.ext Exception " + e.getMessage());
        }
    }

    // Fills in settings missing from the response with the stored copy for the setting hash.
    private void loadCachedExtras(Bid bid) {
        try {
            // Uses an empty hash when the response has no "s_hash", and only the first element of
            // the stored result; keys already in the response setting win. Any failure stops the
            // fill and leaves "isCache" unset.
            String[] cached = SettingHashStore.getInstance().load(this.requestParams.getCodeId(), bid.setting.containsKey("s_hash") ? ((AdSettingValue) bid.setting.get("s_hash")).stringValue : "");
            JSONObject cachedJson = new JSONObject(new JSONTokener(cached[0]));
            Iterator<String> keys = cachedJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                byte[] decoded = Base64.decode(cachedJson.get(key).toString(), 2);
                if (!bid.setting.containsKey(key)) {
                    bid.setting.put(key, (AdSettingValue) AdSettingValue.ADAPTER.a(decoded));
                }
            }
            bid.setting.put("isCache", new AdSettingValue(ExtraType.TYPE_INT, 1L));
        } catch (Exception unused) {
        }
    }

    /**
     * Acts only when the user status is 0 and the bid has settings. With no first click recorded,
     * mcr comes from the setting; past a day since the first click it comes from the setting when
     * the key exists; within a day it comes from the setting only while clickCount is below the
     * maximum. Example: clickCount 8 with maximum 8 within a day leaves the unit's mcr unchanged.
     */
    private void calcClickTimes(Bid bid, MilavexAdUnit milavexAdUnit) {
        if (AdSdkConfig.getInstance().getUserStatus() == 0) {
            Map map = bid.setting;
            if (map != null) {
                int settingMcr = AdConfigUtils.getInt(map, "mcr");
                ClickInfo clickInfo = MistakeClickHelper.getClickInfo();
                long firstClickTime = clickInfo.firstClickTime;
                if (firstClickTime <= 0) {
                    milavexAdUnit.mcr = settingMcr;
                    return;
                }
                try {
                    int clickCount = clickInfo.clickCount;
                    AdSdkConfig config = AdSdkConfig.getInstance();
                    int maxClicks = 8;
                    try {
                        // The maximum comes from the remote "mcr_m" setting; a missing value or
                        // one outside int range keeps the default of 8.
                        maxClicks = Math.toIntExact(((AdSettingValue) config.getRemoteConfig().sdkSetting.settings.get("mcr_m")).longValue);
                    } catch (Exception e) {
                    }
                    AdLog.debug("----calClickTimes: " + firstClickTime + " " + clickCount + " " + (System.currentTimeMillis() - firstClickTime > 86400000L) + " " + settingMcr + " max" + maxClicks);
                    // more than a day since the first click
                    if (System.currentTimeMillis() - firstClickTime > 86400000L) {
                        if (bid.setting.get("mcr") != null) {
                            milavexAdUnit.mcr = settingMcr;
                        }
                    } else if (clickCount < maxClicks) {
                        milavexAdUnit.mcr = Math.toIntExact(((AdSettingValue) bid.setting.get("mcr")).longValue);
                    }
                } catch (Exception e) {
                    AdLog.warn("----calClickTimes:Exception  " + e.getMessage());
                }
            }
        }
    }
}
