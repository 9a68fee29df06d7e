/*
 * Loads an ad for one slot on a worker thread. It adds the ad type to the request's event
 * parameters and queues an event report. A cached ad for the slot goes straight to the request's
 * handler and ends the run. Otherwise it builds request info, queues a load task with an
 * encrypted, hex-encoded authorization header, and queues an optional OAID report and a stat
 * report. Finally it reads two per-slot stored values into the request.
 */
package com.evvolin.ssp.ad;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AdRequestTask implements Runnable {

    public final AdRequest2 adRequest;
    public final int adType;

    public AdRequestTask(AdRequest2 adRequest2, int inAdType) {
        this.adRequest = adRequest2;
        this.adType = inAdType;
    }

    @Override
    public final void run() {
        // Set first so that every report queued below, including the OAID report's clone, carries
        // the ad type.
        this.adRequest.putEventParam("EVENT_AD_TYPE", Integer.valueOf(this.adType));
        Context localContext = this.adRequest.context;
        if (localContext != null) {
            EventSink eventReporter = EventReporter.getInstance(localContext);
            HashMap localHashMap2 = this.adRequest.eventParams;
            EventReporter eventReporter1 = (EventReporter) eventReporter;
            ThreadPools.init();
            ThreadPools.executor.execute(new EventReportTask(eventReporter1, localHashMap2));
        }
        // A cache hit returns early with message code 9, which skips the network load, the OAID
        // and stat reports and the stored-value reads.
        CachedAd cacheAd = this.adRequest.getCachedAd(this.adRequest.slotId);
        if (cacheAd != null) {
            Message localMessage = new Message();
            localMessage.what = 9;
            localMessage.obj = cacheAd;
            this.adRequest.handler.sendMessage(localMessage);
            return;
        }
        AdCacheManager.getInstance(this.adRequest.context);
        AdRequest2 localAdRequest2 = this.adRequest;
        String localString1 = localAdRequest2.slotId;
        AdRequestInfo localAdRequestInfo = localAdRequest2.buildRequestInfo(localAdRequest2.context, localString1, this.adType);
        localAdRequest2 = this.adRequest;
        AdUrlLoader adUrlLoader = AdUrlLoader.getInstance();
        String loadAdUrl = AdUrlProvider.getLoadAdUrl();
        HashMap headers = new HashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        // The plaintext token is authId, the auth key and the slot id joined by '+'; for example,
        // authId "a1" and slot "s9" give "a1+<authKey>+s9".
        String str = localAdRequestInfo.authId + "+" + SdkConfig.authKey + "+" + localString1;
        try {
            String secretKey = "YOUR_AES_KEY_16B";
            byte[] b = secretKey.getBytes("utf-8");
            SecretKeySpec localSecretKeySpec = new SecretKeySpec(b, "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE. PKCS5 padding makes the ciphertext a whole number of
            // 16-byte blocks, so the hex string length is a multiple of 32.
            instance.init(1, localSecretKeySpec);
            byte[] bytes =  instance.doFinal(str.getBytes("utf-8"));
            StringBuilder localStringBuilder = new StringBuilder();
            int finalLength = bytes.length;
            // Each byte becomes two lowercase hex digits, high nibble first. The 0xF mask after
            // the shift drops the sign bits, so byte -1 (0xFF) yields "ff".
            for (int i = 0; i <= finalLength - 1; i++) {
                int byteInt1 = bytes[i] >> 4 & 0xF;
                int byteInt2 = bytes[i] & 0xF;
                char char2 = Character.forDigit(byteInt1, 16);
                char char3 = Character.forDigit(byteInt2, 16);
                localStringBuilder.append(char2);
                localStringBuilder.append(char3);
            }
            str = localStringBuilder.toString();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        headers.put("X-U-Authorization", str);
        headers.put("User-Agent", SdkConfig.userAgent);
        AdUrlLoader.executor.execute(new AdLoadTask(adUrlLoader, localAdRequestInfo, localAdRequest2, loadAdUrl, headers));
        if (Logger.isEnabled()) {
            Logger.e("od", "slot id:" + localString1 + "   loadAdUrl: " + AdUrlProvider.getLoadAdUrl());
        }
        // The OAID report is queued only when the OAID is ready and the privacy config allows its
        // use.
        if ((SdkConfig.oaidReady) && (SdkConfig.getConfig().getPrivacyConfig().isCanUseOAID())) {
            try {
                // The clone lets EVENT_ATTRS be added without changing the shared map given to the
                // event and stat reports.
                HashMap localHashMap1 = (HashMap) this.adRequest.eventParams.clone();
                HashMap attrObj = new HashMap();
                if (!TextUtils.isEmpty(SdkConfig.msaVersion)) {
                    attrObj.put("ubix_tx_msa_version", SdkConfig.msaVersion);
                    localHashMap1.put("EVENT_ATTRS", attrObj);
                }
                EventSink eventReporter = EventReporter.getInstance(this.adRequest.context);
                String reportKey = SdkConfig.oaid;
                EventReporter eventReporter1 = (EventReporter) eventReporter;
                ThreadPools.init();
                ThreadPools.executor.execute(new OaidReportTask(eventReporter1, localHashMap1, reportKey));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        EventSink eventReporter = EventReporter.getInstance(this.adRequest.context);
        HashMap localHashMap2 = this.adRequest.eventParams;
        EventReporter eventReporter1 = (EventReporter) eventReporter;
        ThreadPools.init();
        ThreadPools.executor.execute(new StatReportTask(eventReporter1, localHashMap2));
        localAdRequest2 = this.adRequest;
        String str2 = localAdRequest2.slotId;
        // Reads the values keyed "pd" and "dc" plus the slot id into the request, after the load
        // task has already been queued.
        localAdRequest2.spPdValue = SpStore.get(localAdRequest2.context, "ubix_sp_gold", "pd" + str2);
        localAdRequest2 = this.adRequest;
        str2 = localAdRequest2.slotId;
        localAdRequest2.spDcValue = SpStore.get(localAdRequest2.context, "ubix_sp_gold", "dc" + str2);
    }
}
