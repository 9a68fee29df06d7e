/*
 * Static entry points, also visible to Java as statics, through which the media side reports the
 * ad lifecycle. Ad events are passed to the ad object only when it implements SYAdCallable.
 * Request, bid-loss and third-party init events are sent as named events to EventReporter. Every
 * method catches Throwable so callers never see an exception; most log it to DebugConfig.logger,
 * but the bid-loss and init reporters drop it silently. onMediaRequest returns the request id it
 * reported with.
 */
package com.sy.adsdk

import com.sy.adsdk.api.AdBidLossInfo
import com.sy.adsdk.api.ad.ClientBiddingAd
import com.sy.adsdk.api.ad.SYAdCallable
import com.sy.adsdk.pkg.DebugConfig
import com.sy.adsdk.pkg.EventParams
import com.sy.adsdk.pkg.EventReporter
import java.util.UUID

object SYUnstableOuterApi {

    @JvmField
    var MEDIA_REQUEST_ID = "media_request_id"

    @JvmStatic
    fun enableSOUT() : Boolean {
        // Reads the flag on each call, so it reflects the current DebugConfig state.
        return DebugConfig.enabled
    }

    @JvmStatic
    fun notifyBidLossNoRec(
        info: AdBidLossInfo?,
        sdk: String,
        requestId: String,
        slotId: String,
        timestamp: Long,
        extraInfo: Map<String, Any?>?
    ) {
        try {
            // A null info returns at once and nothing is reported.
            val info = info ?: return
            // extraInfo entries are added after aggsdk, and the bid type, winning price and
            // winning network are set after them.
            val params = EventParams().apply {
                this.slotId = slotId
                this.timestamp = timestamp
                this.requestId = requestId
                add("aggsdk", sdk)
                extraInfo?.forEach {
                    add(it.key, it.value)
                }
                this.type = info.type
                add("winprice", info.price)
                add("winadn", info.adnName)
            }
            EventReporter.instance.get().report("sdk_ad_bid_fail_norec", params)
        } catch (e: Throwable) {
        }
    }

    @JvmStatic
    fun onMediaLoad(
        ads: ClientBiddingAd?,
        extraInfo: Map<String, Any?>?
    ) {
        try {
            // Null ads and ads that are not SYAdCallable are ignored without logging.
            if (ads !is SYAdCallable) {
                return
            }
            ads.onMediaLoadAd(extraInfo)
        } catch (e: Throwable) {
            DebugConfig.logger.log(e)
        }
    }

    @JvmStatic
    fun onMediaRequest(sdk: String, slotId: String, extraInfo: Map<String, Any?>?) : String {
        try {
            // The id is the 32 hex characters of a UUID without dashes followed by epoch seconds,
            // so a 10-digit seconds value gives a 42-character id.
            val requestId = UUID.randomUUID().toString().replace("-", "") + (System.currentTimeMillis() / 1000)
            // runCatching lets a reporting failure still return the id; the outer catch covers
            // only building the id and returns an empty string.
            runCatching {
                val params = EventParams().apply {
                    add("aggsdk", sdk)
                    this.slotId = slotId
                    this.requestId = requestId
                    extraInfo?.forEach {
                        add(it.key, it.value)
                    }
                }
                EventReporter.instance.get().report("sdk_media_req", params)
            }
            return requestId
        } catch (e: Throwable) {
            DebugConfig.logger.log(e)
            return ""
        }
    }

    @JvmStatic
    fun onReceiveAd(ads: ClientBiddingAd?, requestTime: Long, initSucTime: Long, receiveTime: Long) {
        // Forwards with null extras, so only the three timing keys are sent.
        onReceiveAd(ads, requestTime, initSucTime, receiveTime, null)
    }

    @JvmStatic
    fun onReceiveAd(
        ads: ClientBiddingAd?,
        requestTime: Long,
        initSucTime: Long,
        receiveTime: Long,
        extraInfo: MutableMap<String, Any?>?
    ) {
        try {
            if (ads !is SYAdCallable) {
                return
            }
            DebugConfig.logger.log("onReceiveAd")
            // A null map is replaced by a new HashMap. A caller's map is changed in place, so the
            // caller sees the timing keys, and any existing entries with those names are
            // overwritten.
            ads.onMediaReceiveAd((extraInfo ?: HashMap()).apply {
                put("aggrequesttime", requestTime)
                put("agginitsuctime", initSucTime)
                put("aggreceivertime", receiveTime)
            })
        } catch (e: Throwable) {
            DebugConfig.logger.log(e)
        }
    }

    @JvmStatic
    fun onReceiveAdShow(ads: ClientBiddingAd?, extraInfo: Map<String, Any?>?) {
        try {
            if (ads !is SYAdCallable) {
                return
            }
            ads.onMediaReceiveAdShow(extraInfo)
        } catch (e: Throwable) {
            DebugConfig.logger.log(e)
        }
    }

    @JvmStatic
    fun onReceiveAdClick(ads: ClientBiddingAd?, extraInfo: Map<String, Any?>?) {
        try {
            if (ads !is SYAdCallable) {
                return
            }
            ads.onMediaReceiveAdClick(extraInfo)
        } catch (e: Throwable) {
            DebugConfig.logger.log(e)
        }
    }

    @JvmStatic
    fun onThirdAggSdkInitFail(sdk: String, initTime: Long, code: Int, errorString: String?, aggAdapterVer: String?, aggSdkVer: String?) {
        // The version map is built outside the try; HashMap accepts null values, so missing
        // versions are still added as null entries.
        val java = HashMap<String, String?>().apply {
            put("aggadapterver", aggAdapterVer)
            put("aggsdkver", aggSdkVer)
        }
        try {
            val params = EventParams().apply {
                add("aggsdk", sdk)
                add("success", false)
                add("cost", initTime)
                add("code", code)
                // A null error string is sent as an empty message.
                add("msg", errorString ?: "")
                java.forEach {
                    add(it.key, it.value)
                }
            }
            EventReporter.instance.get().report("sdk_third_agg_init", params)
        } catch (e: Throwable) {
        }
    }

    @JvmStatic
    fun onThirdAggSdkInitSuccess(sdk: String, initTime: Long, aggAdapterVer: String?, aggSdkVer: String?) {
        val java = HashMap<String, String?>().apply {
            put("aggadapterver", aggAdapterVer)
            put("aggsdkver", aggSdkVer)
        }
        try {
            val params = EventParams().apply {
                add("aggsdk", sdk)
                add("success", true)
                add("cost", initTime)
                // Success shares the event name with the failure report, so only the success flag,
                // code 0 and empty message tell the two apart.
                add("code", 0)
                add("msg", "")
                java.forEach {
                    add(it.key, it.value)
                }
            }
            EventReporter.instance.get().report("sdk_third_agg_init", params)
        } catch (e: Throwable) {
        }
    }


    /**
     * Forwards to the logger on every call, without checking the enableSOUT flag.
     */
    @JvmStatic
    fun sout(e: Throwable) {
        DebugConfig.logger.log(e)
    }

    @JvmStatic
    fun sout(s: String) {
        DebugConfig.logger.log(s)
    }
}
