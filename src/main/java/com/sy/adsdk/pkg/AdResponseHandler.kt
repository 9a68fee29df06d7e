/*
 * Turns one HTTP ad response into either a list of ready ad items or a single error, both
 * delivered to the request listener. onResponse decrypts the body if needed, parses it, and checks
 * the result code and ad count. It then maps each ad, drops HAP-blocked ones, stamps each with
 * request data and timings, and posts a save task per ad. Every failure path reports to
 * requestInfo with a code, the network time and the total cost. Exceptions thrown anywhere inside
 * are caught and mapped to network error codes.
 */
package com.sy.adsdk.pkg

import android.accounts.NetworkErrorException
import android.os.SystemClock
import android.text.TextUtils
import com.sy.adsdk.api.ad.AdError
import java.net.ConnectException
import java.net.HttpRetryException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Receives the HTTP layer's callback for one request, taking timing and placement data from
 * requestInfo and results to listener.
 */
class AdResponseHandler(
    val requestInfo: ActivityLifecycleWatcher,
    val listener: AdLoader.AdRequestListener
) : HttpRequest.ResponseCallback {

    /**
     * Progress steps are ignored; only the final response is handled.
     */
    override fun onProgress(step: Int, elapsedRealtime: Long) {
    }

    override fun onResponse(response: AdResponse) {
        // Both costs use the monotonic elapsed-realtime clock. Total cost runs from
        // requestInfo.startTime, response cost from response.startTime.
        val requestEndMs = SystemClock.elapsedRealtime()
        val requestTotalCost = requestEndMs - requestInfo.startTime
        val startRequestMs = response.startTime
        // runCatching catches any Throwable thrown below, including ones from listener callbacks,
        // and the handler after the block turns it into an error code.
        val ex = runCatching {

            val responseCost = requestEndMs - startRequestMs

            val body = response.body
            if (response.isSuccess && body != null) {
                // 请求成功
                val buffer: ByteArray = if (response.encrypted) {
                    // 加密来源
                    CryptoUtil.decrypt(body, requestInfo.appInfo.appSecret, true)
                          ?: run {
                              requestInfo.reportFailure(
                                  AdError.ERROR_REQUEST_AD_DECRYPT.first,
                                  response.networkTime,
                                  requestTotalCost
                              )
                              listener.onError(AdError(AdError.ERROR_REQUEST_AD_DECRYPT))
                              // Non-local return out of onResponse through the inline runCatching,
                              // so a failed decryption reports once and skips all later handling.
                              return
                          }
                 } else {
                    body.toByteArray()
                 }

                var correct: AdResponseMessage? = null
                // Any parse failure makes tempAdInfo null, which is reported as a JSON exception.
                // correct keeps the parsed message so its ads stay reachable outside this block.
                val tempAdInfo = runCatching {
                    val message = AdResponseMessage.parse(buffer)
                    correct = message
                    AdResultInfo().apply {
                        // A field read that throws here is only logged, and the partly filled
                        // AdResultInfo is still returned, not treated as a parse failure.
                        try {
                            code = message.code
                            ArrayList<AdItemImpl>()
                            val ttlMs = message.ttl * 1000L
                            // ttl is in seconds; ttl 30 gives 30000 ms, while 0 or a negative ttl
                            // falls back to 7200000 ms (two hours).
                            cacheTimeMs = if (ttlMs <= 0) 7200000L else ttlMs
                        } catch (e: Exception) {
                            SdkLogger.log(e)
                        }
                    }
                }.getOrElse {
                    SdkLogger.log(it)
                    null
                }

                if (SdkLogger.enabled) {
                    SdkLogger.log("原始数据：$correct")
                    SdkLogger.log("response thread=" + Thread.currentThread().name)
                }

                val ads = correct?.ads
                if (tempAdInfo == null) {
                    requestInfo.reportFailure(
                        AdError.ERROR_REQUEST_AD_JSON_EXCEPTION.first,
                        response.networkTime, requestTotalCost,
                    )
                    listener.onError(
                        AdError(AdError.ERROR_REQUEST_AD_JSON_EXCEPTION)
                    )
                } else if (tempAdInfo.code != 0) {
                    // 解析成功，返回数据错误
                    val code = response.resolveCode(tempAdInfo.code)
                    requestInfo.reportFailure(
                        code, response.networkTime, requestTotalCost,
                    )
                    listener.onError(AdError(code))
                } else if (ads == null || ads.isEmpty()
                ) {
                    // 没有请求到广告
                    requestInfo.reportFailure(
                        AdError.ERROR_REQUEST_AD_EMPTY.first,
                        response.networkTime, requestTotalCost,
                    )
                    listener.onError(
                        AdError(AdError.ERROR_REQUEST_AD_EMPTY)
                    )
                } else {
                    // 请求到广告
                    val adList: MutableList<AdItemImpl> = mutableListOf()
                    val blockAdList: MutableList<AdItemImpl> = mutableListOf()
                    // Each ad goes through AdMapper.fill first, so linkType and key() are set
                    // before the HAP block check reads them.
                    for (proto in ads) {
                        val ad = AdItemImpl()
                        AdMapper.fill(ad, proto)

                        if (AdRenderer.shared.settings().hapEnabled
                            && ad.linkType == 1
                        ) {
                            val blocked = HapBlocker.instance.isBlocked(ad.key())
                            if (blocked) {
                                blockAdList.add(ad)
                                // A blocked ad is skipped, and later ads in the response are still
                                // mapped. If every ad is blocked, adList stays empty and the
                                // HAP-block error below is reported.
                                continue
                            }
                        }
                        // Stamped only on kept ads; blocked ads skip all of this and are neither
                        // saved nor returned.
                        ad.placement = requestInfo.placement
                        ad.slotKey = requestInfo.slotKey()
                        ad.requestKey = requestInfo.requestKey
                        ad.adConfig = requestInfo.adRequest.adConfig
                        ad.params = requestInfo.adRequest.params
                        if (tempAdInfo.cacheTimeMs <= 0) {
                            tempAdInfo.cacheTimeMs = 7200000L
                        }
                        // Expiry is wall-clock time: with a 30000 ms cache time and now = T, the
                        // ad expires at T + 30000.
                        ad.expireTime = tempAdInfo.cacheTimeMs + System.currentTimeMillis()
                        ad.scene = requestInfo.scene
                        ad.requestStartMs = requestInfo.startTime
                        ad.totalCostMs = requestTotalCost
                        ad.requestCostMs = response.endTime - response.startTime
                        ad.responseCostMs = responseCost
                        // The ad_reuse_valid extra is seconds, so "60" adds 60000 ms. A missing
                        // extra yields "0", and non-numeric text yields 0, so reuseExpireTime
                        // equals now.
                        runCatching {
                            ad.getExtra("ad_reuse_valid", "0").toLong() * 1000L
                        }.getOrDefault(0L)
                            .run {
                                ad.reuseExpireTime = System.currentTimeMillis() + this
                            }

                        // The stored preference is read only while DeviceIdHolder is empty. A
                        // non-empty value gets cached for later ads. If the stored value is also
                        // empty, each ad reads the preference again.
                        ad.deviceId = if (!TextUtils.isEmpty(DeviceIdHolder.deviceId)) DeviceIdHolder.deviceId else
                            run {
                                val localDeviceid =
                                    SpHelper.getFromSp(
                                        AppContextHolder.instance.appContext(),
                                        "deviceId", ""
                                    ) as String? ?: ""
                                DeviceIdHolder.deviceId = localDeviceid
                                localDeviceid
                            }

                        // Saving happens on TaskDispatcher and is posted before the ad joins
                        // adList.
                        TaskDispatcher.instance.post(AdSaveTask(proto, ad))
                        adList.add(ad)
                    }
                    if (adList.isEmpty()) {
                        requestInfo.reportFailure(
                            AdError.ERROR_REQUEST_AD_HAP_BLOCK.first,
                            response.networkTime, requestTotalCost,
                        )
                        listener.onError(
                            AdError(AdError.ERROR_REQUEST_AD_HAP_BLOCK)
                        )
                    } else {
                        // Measured again after mapping, so unlike requestTotalCost this also
                        // counts processing time. Only the first ad is reported.
                        val totalTimeCostMs = SystemClock.elapsedRealtime() - requestInfo.startTime
                        ReportHelper.report(adList[0], totalTimeCostMs)

                        if (SdkLogger.enabled) {
                            SdkLogger.log(
                                "requestpb end, totalcost=" + totalTimeCostMs + ", process response cost=" + (SystemClock.elapsedRealtime() - requestEndMs)
                            )
                        }
                        listener.onSuccess(adList)

                        // 是否允许远程调用第三方应用？
                        runCatching {
                            // The first ad's flag decides the setting for the whole response. 0
                            // leaves the stored value unchanged, 1 stores true, and any other
                            // value stores false.
                            val flag = adList[0].remoteOpenFlag()
                            if (flag != 0) {
                                SpHelper.saveToSp(
                                    AppContextHolder.instance.appContext(),
                                    "allow_call_remote_open",
                                    flag == 1
                                )
                            }
                        }.onFailure {
                            SdkLogger.log(it)
                        }
                    }
                }
            } else {
                // 网络错误
                val code: Int
                // Reached when the request failed or the body is null. The reported code goes
                // through resolveError, but the listener always gets the plain empty-ad error
                // here.
                if (TextUtils.isEmpty(response.body)) {
                    code = response.resolveError(AdError.ERROR_REQUEST_AD_EMPTY.first)
                    // 没有请求到广告
                    requestInfo.reportFailure(
                        code, response.networkTime, requestTotalCost,
                    )
                    listener.onError(
                        AdError(AdError.ERROR_REQUEST_AD_EMPTY)
                    )
                } else {
                    // A non-empty body on a failed response is resolved from the base code 430000,
                    // and the listener gets that resolved code.
                    code = response.resolveError(430000)
                    requestInfo.reportFailure(
                        code, response.networkTime, requestTotalCost,
                    )
                    listener.onError(
                        AdError(
                           code
                        )
                    )
                }
                // A successful response with a null body also lands in this branch, but only real
                // failures send the sdk_api_call_fail event.
                if (!response.isSuccess) {
                    val payload = ReportParams()
                    payload.api = requestInfo.api
                    payload.errorCode = code
                    payload.putInt("reporttype", 7)
                    EventTracker.instance.tracker().report(
                        "sdk_api_call_fail",
                        payload
                    )
                }
            }
        }
        ex.onFailure {
            SdkLogger.log(it)
            // Branch order matters: ConnectException and NoRouteToHostException subclass
            // SocketException, so they must be matched before it, or they would map to 410009.
            // Unmatched throwables map to 410000.
            val code = when(it) {
                is UnknownHostException ->
                    410001
                is ConnectException ->
                    410002
                is SocketTimeoutException ->
                    410003
                is SSLException ->
                    410004
                is MalformedURLException ->
                    410005
                is NoRouteToHostException ->
                    410006
                is ProtocolException ->
                    410007
                is HttpRetryException ->
                    410008
                is SocketException ->
                    410009
                is NetworkErrorException ->
                    410010
                else ->
                    410000
            }
            listener.onError(AdError(code))
            // No network time is passed here, only an empty string. Unlike the other paths, the
            // listener is told before the failure is reported.
            requestInfo.reportFailure(
                code, "", requestTotalCost,
            )
        }
    }
}
