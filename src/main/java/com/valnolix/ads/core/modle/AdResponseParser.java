/*
 * Turns the JSON text of an ad response into AdItem objects held in items, and records an AdError
 * when no ads come out. parseResponse reads the top-level code and takes only the first group of
 * the result. It builds one AdItem per entry up to the slot's maximum, copies the group's settings
 * into each, applies the slot's muted override, runs every registered Merger and attaches app
 * information. It then tags the last item built with the slot id and sends a report for it. The
 * return value is 1 for ads, 2 for a business or empty result, and 3 when the JSON cannot be read.
 */
package com.valnolix.ads.core.modle;

import android.text.TextUtils;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.AdRequestUtils;
import com.valnolix.ads.core.ValnoLixAdSlot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class AdResponseParser {

    /**
     * A raw list of AdItem, cleared only when a response carries a non-empty entry list and then
     * refilled in entry order.
     */
    public final ArrayList items = new ArrayList();
    public final ValnoLixAdSlot adSlot;
    public long timeoutMillis;

    /**
     * Holds the AdError built by setError or by the unreadable-JSON paths of parseResponse.
     */
    public AdError error;
    public String token;

    public AdResponseParser(final ValnoLixAdSlot adSlot) {
        this.adSlot = adSlot;

    }

    /**
     * Builds an AdError from a server code and message; parseResponse passes the response body's
     * code and message when the result has no ads.
     */
    public final void setError(int code, String message) {
        this.error = new AdError.Builder().setCode(code).setMessage(message).build();
    }

    public final void setToken(String token) {
        this.token = token;
    }

    /**
     * Synchronized, so two parses on the same parser cannot interleave their clear and add calls
     * on the shared items list.
     */
    public final synchronized int parseResponse(String response) {
        int state = 1;
        // Ends up as the last AdItem built in the loop, or null if none was built.
        AdItem previews = null;

        JSONObject bidResponseBody = null;
        try {
            // A null or malformed string makes the JSONObject constructor throw; the exception is
            // only printed, and the null body leads to state 3 below.
            bidResponseBody = new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bidResponseBody == null) {
            // Unreadable response text gives AD_CONTENT_ERROR and state 3.
            this.error = (new com.valnolix.ads.core.modle.AdError.Builder()).fromAdErrorCode(com.valnolix.ads.core.modle.AdErrorCode.AD_CONTENT_ERROR).build();
            state = 3;
        } else {
            // optInt returns 0 when "code" is missing or not numeric, so such a response takes the
            // business-error branch with state 2.
            int code = bidResponseBody.optInt("code");
            if (code == 1) {
                List parserList = null;
                // If fromJson returns null, the else branch below records PARSE_ERROR and returns
                // state 3.
                com.valnolix.ads.core.modle.ResponseBody responseBody = com.valnolix.ads.core.modle.ResponseBody.fromJson(bidResponseBody);

                if (responseBody != null) {

                    ResultInfo resultInfo = responseBody.result;

                    if (resultInfo != null) {


                        String requestId = resultInfo.requestId;
                        List groups = resultInfo.groups;

                        if (groups != null && !groups.isEmpty()) {

                            // Only the first group is read; any later groups are ignored.
                            GroupInfo group = (GroupInfo) groups.get(0);

                            parserList = group.adItems;

                            if (parserList != null && !parserList.isEmpty()) {

                                this.items.clear();
                                // Caps the item count at the slot's maximum: 5 entries with
                                // getMaxAdNum() of 3 give 3 items, and a maximum of 0 builds none
                                // and ends in state 2.
                                int count = Math.min(parserList.size(), this.adSlot.getMaxAdNum());

                                for (int itemData = 0; itemData < count; ++itemData) {

                                    AdItemData adItemData = (AdItemData) parserList.get(itemData);

                                    // Null entries are skipped but still count toward the cap, so
                                    // fewer items than count can result.
                                    if (adItemData != null) {
                                        previews = new AdItem(requestId);

                                        // Each item gets its own SlotSettings filled with the
                                        // group values, so editing one item's settings leaves the
                                        // others unchanged.
                                        SlotSettings settings = previews.slotSettings;
                                        if (settings != null) {
                                            settings.floorPrice = group.floorPrice;
                                            settings.videoWidth = group.videoWidth;
                                            settings.bidFloorCap = group.bidFloorCap;
                                            settings.videoHeight = group.videoHeight;
                                            settings.displayCount = group.displayCount;
                                            settings.sortOrder = group.sortOrder;
                                            settings.maxPrice = group.maxPrice;
                                            settings.minDuration = group.minDuration;
                                            settings.refreshInterval = group.refreshInterval;
                                            settings.maxDuration = group.maxDuration;
                                            int materialStyle = group.materialStyle;
                                            settings.materialStyle = materialStyle;
                                            List groupItems = group.adItems;
                                            if (groupItems != null && !groupItems.isEmpty()) {
                                                // The check uses the group's first entry, not the
                                                // current one, so every item of the group gets the
                                                // same style. Example: style 3 with a first entry of
                                                // ad type 1 becomes 14, while style 16 stays 16.
                                                AdItemData firstItem = (AdItemData) groupItems.get(0);
                                                // ad type 1 falls back to style 14 unless a style from 14 to 18 is set
                                                if (firstItem != null && firstItem.adType == 1 && materialStyle != 15
                                                        && materialStyle != 14 && materialStyle != 16
                                                        && materialStyle != 17 && materialStyle != 18) {
                                                    settings.materialStyle = 14;
                                                }
                                            }
                                            settings.autoPlay = group.autoPlay;
                                            settings.priority = group.priority;
                                            settings.clickAction = group.clickAction;
                                            settings.showTimes = group.showTimes;
                                            settings.dailyLimit = group.dailyLimit;
                                            settings.frequency = group.frequency;
                                            settings.cooldown = group.cooldown;
                                            settings.ratio = group.ratio;
                                            settings.scale = group.scale;
                                            settings.closeDelay = group.closeDelay;
                                            settings.skipSeconds = group.skipSeconds;
                                            settings.mutedOverride = group.mutedOverride;
                                            settings.audioPolicy = group.audioPolicy;
                                            settings.extraConfig = group.extraConfig;
                                        }

                                        if (this.adSlot != null) {
                                            // A non-null slot value replaces the group's
                                            // mutedOverride; null leaves the group value in place.
                                            Boolean mutedOverride = this.adSlot.getMutedOverride();
                                            if (mutedOverride != null && previews.slotSettings != null) {
                                                previews.slotSettings.mutedOverride = mutedOverride;
                                            }
                                        }

                                        // Runs the mergers in registry order (BasicInfoMerger,
                                        // ListItemMerger, AdStyleMerger, ExtraResourceMerger),
                                        // each reading the same entry.
                                        for (int mergerIndex = 0; mergerIndex < MergerRegistry.mergers.size(); ++mergerIndex) {
                                            ((Merger) MergerRegistry.mergers.get(mergerIndex)).merge(previews, adItemData);
                                        }

                                        // The literal text "null" counts as no app name, so such
                                        // entries get no AppInformation.
                                        if (!TextUtils.isEmpty(adItemData.appName) && !"null".equals(adItemData.appName)) {
                                            AppInformationBuilder builder = new AppInformationBuilder();
                                            builder.developer = adItemData.appDeveloper;
                                            builder.version = adItemData.appVersion;
                                            builder.name = adItemData.appName;
                                            builder.permissionsUrl = adItemData.appPermissionsUrl;
                                            builder.privacyUrl = adItemData.appPrivacyUrl;
                                            builder.descriptionUrl = adItemData.appDescriptionUrl;
                                            previews.appInformation = new AppInformation(builder);
                                        }

                                        this.items.add(previews);
                                    }
                                }

                                // Only the last item built gets the slot id in extraData and is
                                // reported with event type 4; earlier items keep extraData unset.
                                if (previews != null) {
                                    previews.getAdInfo().extraData = this.adSlot.getSlotId();
                                    AdRequestUtils.sendIfNetworkConnected(4, requestId, AdRequestUtils.buildAdParams(previews));
                                }

                                // If entries exist but are all null, or the cap is 0, the result
                                // is still state 2 with the body's code and message.
                                if (this.items.isEmpty()) {
                                    this.setError(responseBody.code, responseBody.message);
                                    state = 2;
                                } else {
                                    state = 1;
                                }
                            } else {
                                // The first group has no entries.
                                this.setError(responseBody.code, responseBody.message);
                                state = 2;
                            }
                        } else {
                            // The result has no groups.
                            this.setError(responseBody.code, responseBody.message);
                            state = 2;
                        }
                    } else {
                        // The body has no result object.
                        this.setError(responseBody.code, responseBody.message);
                        state = 2;
                    }
                } else {
                    AdLog.debug("parse json exception");
                    this.error = (new com.valnolix.ads.core.modle.AdError.Builder()).fromAdErrorCode(com.valnolix.ads.core.modle.AdErrorCode.PARSE_ERROR).build();
                    state = 3;
                }
            } else {
                // A top-level code other than 1 is a server-side refusal: the response's own code
                // and message become the error, and the state is 2.
                String errMsg = bidResponseBody.optString("message");
                this.setError(code, errMsg);
                AdLog.debug("response business code=" + code + ", message=" + errMsg);
                state = 2;
            }
        }

        return state;
    }

}
