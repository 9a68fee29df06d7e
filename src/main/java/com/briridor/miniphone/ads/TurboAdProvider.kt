/*
 * Runs rewarded-video ads through TurboAd behind the AdProvider contract. A caller takes the
 * provider with acquire, which succeeds for only one holder until release clears the flag and
 * drops the stored ad. showRewarded creates an MKRewardAd, wires its listener to the
 * RewardAdCallback and starts loading. Lifecycle events go to the callback's typed methods, while
 * the ATAdInfo-based events are serialized to JSON and forwarded through onPlatform. Failures
 * reach the callback as short kind:detail tokens.
 */
package com.briridor.miniphone.ads

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.engine.turbo.TurboAd
import com.engine.turbo.tn.MKError
import com.engine.turbo.tn.MKRewardAd
import com.engine.turbo.tn.RewardAdListener
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 激励视频：通过 [TurboAd] 创建 [MKRewardAd] 实例并管理其生命周期。
 */
class TurboAdProvider : AdProvider {
  /**
   * Set while a caller holds the provider; only acquire and release change it.
   */
  private val busy = AtomicBoolean(false)
  /**
   * Holds the ad from the latest showRewarded call until release clears it.
   */
  private var rewardAd: MKRewardAd? = null

  override val key = "turbo"

  override fun initialize(appContext: Context, appId: String, callback: AdInitCallback) {
    TurboAd.setAppChannel("")
    TurboAd.startWithAppId(appContext, appId, object : TurboAd.TurboInitCallback {
      override fun onFailed(message: String) {
        // The SDK's failure message is dropped; the callback only learns that init failed.
        callback.onFailed()
      }
      override fun onSuccess() {
        callback.onSuccess()
      }
    })
  }

  /**
   * Returns true only for the caller that flips the flag from false to true; every later call gets
   * false until release runs.
   */
  override fun acquire(): Boolean = busy.compareAndSet(false, true)

  override fun release() {
    busy.set(false)
    rewardAd = null
  }

  override fun showRewarded(
    activity: Activity,
    placementId: String,
    userId: String,
    sessionId: String,
    callback: RewardAdCallback,
  ) {
    // Each call builds a new ad and replaces rewardAd, so only the most recent ad stays referenced
    // here.
    val ad = TurboAd.createRewardAd(activity, placementId, userId, sessionId)
    rewardAd = ad
    ad.setAdListener(object : RewardAdListener() {
      override fun onRewardAdLoadSuccess(placementId: String?) {
        // The callback receives a lambda it can run when it decides to show. The lambda returns
        // false without showing if the ad is no longer ready; otherwise it shows the ad on the
        // same activity and returns true.
        callback.onLoadSuccess {
          if (!ad.isAdReady()) false else {
            ad.show(activity)
            true
          }
        }
      }

      override fun onRewardAdLoadError(error: MKError?, placementId: String?) {
        // A null error still produces a token, which is then just the kind, ads_load_failed.
        callback.onLoadError(failureToken("ads_load_failed", error))
      }

      override fun onRewardAdPlayStart() {
        callback.onVisible()
      }

      override fun onRewardAdPlayError(error: MKError?, placementId: String?) {
        callback.onPlayError(failureToken("ads_play_failed", error))
      }

      override fun onRewardAdClicked() {}
      override fun onRewardAdPlayEnd() {}
      override fun onRewardAdClosed() {
        callback.onClosed()
      }

      override fun onRewardSuccess() {
        callback.onReward()
      }

      // Each ATAdInfo-based event below first calls the base implementation, then forwards a JSON
      // payload tagged with a stage such as load, visible, close or reward.
      override fun onRewardedVideoAdLoaded() {
        super.onRewardedVideoAdLoaded()
        // Describes the first valid cached ad. The payload is empty and skipped if the cache list
        // cannot be read.
        emit(callback, loadedPayload(ad))
      }

      override fun onRewardedVideoAdPlayStart(info: ATAdInfo?) {
        super.onRewardedVideoAdPlayStart(info)
        emit(callback, adInfoPayload("visible", info, null))
      }

      override fun onRewardedVideoAdPlayFailed(error: AdError?, info: ATAdInfo?) {
        super.onRewardedVideoAdPlayFailed(error, info)
        emit(callback, adInfoPayload("play_error", info, errorText(error)))
      }

      override fun onRewardedVideoAdClosed(info: ATAdInfo?) {
        super.onRewardedVideoAdClosed(info)
        emit(callback, adInfoPayload("close", info, null))
      }

      override fun onReward(info: ATAdInfo?) {
        super.onReward(info)
        emit(callback, adInfoPayload("reward", info, null))
      }

      override fun onRewardedVideoAdFailed(error: AdError?) {
        super.onRewardedVideoAdFailed(error)
        emit(callback, adInfoPayload("load_error", null, errorText(error)))
      }
    })
    // Loading starts only after the listener is attached, so the load events reach it.
    ad.load()
  }

  /** 空载荷不转发；回调异常被忽略。 */
  private fun emit(callback: RewardAdCallback, payload: String) {
    if (payload.isEmpty()) return
    // Exceptions thrown by the callback are caught here, so they do not propagate into the SDK's
    // listener call.
    try {
      callback.onPlatform(payload)
    } catch (_: Throwable) {
    }
  }

  /** 取第一个有效缓存的广告信息。 */
  private fun loadedPayload(ad: MKRewardAd): String =
    runCatching { adInfoPayload("load", ad.checkValidAdCaches()?.firstOrNull(), null) }.getOrDefault("")

  private fun putText(payload: JSONObject, key: String, value: String?) {
    // Null, empty or whitespace-only values are left out; kept values are trimmed and cut to 800
    // characters.
    val text = value?.trim().orEmpty()
    if (text.isNotEmpty()) payload.put(key, text.take(800))
  }

  /** 序列化 ATAdInfo 字段 + 阶段 + 错误。失败返回空串。 */
  private fun adInfoPayload(stage: String, info: ATAdInfo?, error: String?): String {
    // Any exception while building the JSON yields an empty string. The serialized text is capped
    // at 4,000 characters.
    return runCatching {
      JSONObject().apply {
        put("stage", stage)
        if (info != null) {
          putText(this, "showId", info.showId)
          putText(this, "requestId", info.requestId)
          putText(this, "networkName", info.networkName)
          putText(this, "networkPlacementId", info.networkPlacementId)
          putText(this, "adsourceId", info.adsourceId)
          putText(this, "placementId", info.placementId)
          putText(this, "waterfallId", info.waterfallId)
          putText(this, "tpBidId", info.tpBidId)
          putText(this, "format", info.format)
          putText(this, "adNetworkType", info.adNetworkType)
          putText(this, "currency", info.currency)
          // Numeric and boolean fields are written even when they are zero or false, unlike the
          // text fields above.
          put("networkFirmId", info.networkFirmId)
          put("ecpm", info.ecpm)
          put("segmentId", info.segmentId)
          put("abTestId", info.getABTestId())
          put("headerBidding", info.isHeaderBiddingAdsource())
          put("dismissType", info.dismissType)
          put("bidType", info.bidType)
          put("adSourceAdType", info.adSourceAdType)
        }
        putText(this, "error", error)
      }.toString().take(4_000)
    }.getOrDefault("")
  }

  /**
   * A null error or a throwing getter gives null, which putText then leaves out of the payload.
   */
  private fun errorText(error: AdError?): String? =
    runCatching { error?.fullErrorInfo }.getOrNull()

  /** 把失败回调里的 code/platform（去重）与 msg 拼成 `kind:详情` 形式的 token。 */
  private fun failureToken(kind: String, error: MKError?): String {
    val code = adErrorToken(error?.errorCode)
    val platform = adErrorToken(error?.platformCode)
    // The platform code is appended only when present and different. For example, code 1001 with
    // platform 1001 gives 1001, and code 1001 with platform 4 gives 1001/4.
    val primary = when {
      code.isEmpty() -> ""
      platform.isEmpty() || platform == code -> code
      else -> "$code/$platform"
    }
    // message wins over desc. Control characters are stripped so the token stays on one line.
    val rawMessage = error?.message ?: error?.desc.orEmpty()
    val message = rawMessage
      .replace(Regex("[\\u0000-\\u001f\\u007f]"), "")
      .trim()
    // For example, kind ads_load_failed, primary 1001 and message "no fill" give
    // ads_load_failed:1001 no fill. With neither a code nor a message, only the kind is returned.
    val detail = listOf(primary, message)
      .filter { it.isNotEmpty() }
      .joinToString(" ")
      .take(200)
    return if (detail.isEmpty()) kind else "$kind:$detail"
  }

  /** 只保留字母、数字和 `_` `-` `.`，最多 32 个字符。 */
  private fun adErrorToken(raw: String?): String =
    raw.orEmpty().filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }.take(32)
}
