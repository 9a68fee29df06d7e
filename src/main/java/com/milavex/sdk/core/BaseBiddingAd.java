/*
 * Base class for ads that take part in bidding. It keeps the request, the request's code id and a
 * load status. Its checkLoadPrecondition method decides whether a load may start: it returns an
 * AdError to reject the load or null to allow it. The method first applies a per-day request cap
 * read from ReqInfoStore and then records the attempt. After that it checks SDK initialisation, a
 * load already in progress and the code id, in that order.
 */
package com.milavex.sdk.core;

import android.text.TextUtils;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.api.IBidding;
import com.milavex.sdk.base.manager.AdLifecycleManager;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseBiddingAd implements IBidding {
    protected AdRequest request;
    protected String codeId;
    protected AdStatus status = AdStatus.AdStatusNone;
    protected AdLifecycleManager.LifecycleListener lifecycleCallback = new BiddingLifecycleListener(this);

    public AdError checkLoadPrecondition(int reportSource) {

        try {
            // The stored info is JSON with reqTimes, reqLimit and reqTs. Missing keys read as 0,
            // and malformed JSON is swallowed, so the cap is then skipped.
            String reqInfo = ReqInfoStore.getInstance().getReqInfo(codeId);
            if (!TextUtils.isEmpty(reqInfo)) {
                try {
                    JSONObject jsonObject = new JSONObject(reqInfo);
                    int reqTimes = jsonObject.optInt("reqTimes", 0);
                    int reqLimit = jsonObject.optInt("reqLimit", 0);
                    long reqTs = jsonObject.optLong("reqTs", 0);
                    // A count stamped on an earlier day no longer applies. With reqLimit 5,
                    // reqTimes 5 and reqTs yesterday, the count resets to 0 and the load passes;
                    // with reqTs today, the load is rejected.
                    if (reqTs > 0 && !TimeUtils.isSameDay(reqTs,System.currentTimeMillis())){
                        reqTimes =0;
                    }
                    if (reqLimit > 0 && reqTimes >= reqLimit) {
                        AdReportData reportReqLimitObj = new AdReportData(request, reportSource);
                        AdError adError = AdError.ERROR_AD_LOAD_FAIL_REQLIMIT;
                        String baseMessage = adError.getMessage();
                        // AdError constants are shared instances, so the limit is appended only
                        // for the crash report, and the finally block restores the base message.
                        adError.setMessage(baseMessage+"---限制次数："+reqLimit);
                        try {
                            CrashReporter.report("request", adError, reportReqLimitObj,null,null);
                        } finally {
                            adError.setMessage(baseMessage);
                        }
                        return adError;
                    }
                } catch (Exception e) {
                }
            }
            // This runs before the initialisation, loading and code-id checks, so it also runs for
            // calls that those checks then reject.
            ReqInfoStore.getInstance().putCount(codeId,-1);

            MilaVexSdk milaVexSdk = MilaVexSdk.getInstance();
            if (!milaVexSdk.isInit()) {
                AdLog.error("MilaVex AdSdk not initialize");
                AdError adError = AdError.ERROR_AD_NOT_INIT;
                return adError;
            }

            if (status == AdStatus.AdStatusLoading) {
                AdLog.error("Ad is Loading");
                return AdError.ERROR_AD_LOAD_FAIL_LOADING;
            }

            if (request == null || TextUtils.isEmpty(request.getCodeId())) {
                AdLog.error("PlacementId with AdRequest can't is null");
                return AdError.ERROR_AD_CODE_ID_EMPTY;
            }
        } catch (Exception e) {
            return AdError.ERROR_AD_EXCEPTION;
        }
        return null;
    }

    public BaseBiddingAd(AdRequest request) {
        this.request = request;
        if (request != null) {
            this.codeId = request.getCodeId();
        }
    }

    public AdStatus getAdStatus() {

        return status;
    }

    @Override
    public int getBidPrice() {

        AdLog.info(this.getClass().getSimpleName() + "----getBidPrice " + null);

        return 0;
    }

    /**
     * 传递额外的信息
     */
    public HashMap<String, Object> getExtraInfo() {
        HashMap<String, Object> map = new HashMap<>();

        return map;
    }
}
