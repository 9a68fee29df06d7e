/*
 * Forwards the mediation framework's win or loss outcome for one bid to the network bid data
 * object it wraps. Both notifications round the winning price, send it to that object and then
 * drop the reference, so at most one outcome reaches it. Display notices are ignored.
 */
package com.anythink.network.valnolix;

import android.util.Log;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingNotice;
import com.anythink.core.api.ATSDK;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;

import java.util.Map;

/**
 * valnolix  BiddingNotice
 *
 */

public class JTATBiddingNotice implements ATBiddingNotice {
    private static final String TAG = JTATBiddingNotice.class.getSimpleName();
    /**
     * Null after the first win or loss notification; later notifications find it null and skip the
     * network call.
     */
    private IValnoLixBiddingAdData mBiddingAd;

    public JTATBiddingNotice(IValnoLixBiddingAdData bidAd) {
        this.mBiddingAd = bidAd;
    }

    @Override
    public ATAdConst.CURRENCY getNoticePriceCurrency() {
        // Matches the RMB cent currency the adapter uses when it reports the bid price.
        return ATAdConst.CURRENCY.RMB_CENT;
    }

    @Override
    public synchronized void notifyBidLoss(String winnerNetworkFirmId, double winnerPrice, Map<String, Object> ext) {
        try {

            // Rounded to a whole number before it is sent as a float; for example, 123.6 becomes
            // 124.0.
            float value = Math.round(winnerPrice);

            IValnoLixBiddingAdData.LOSS_REASON lossReason = IValnoLixBiddingAdData.LOSS_REASON.OTHER;

            // loss codes 102, 103 and 104 are reported as price filtered, all others as other
            switch (winnerNetworkFirmId) {
                case "102":
                case "103":
                case "104":
                    lossReason = IValnoLixBiddingAdData.LOSS_REASON.PRICE_FILTER;
                    break;
                default:
                    break;
            }

            if (ATSDK.isNetworkLogDebug()) {
                Log.i(TAG, "notifyBidLoss winPrice:" + value + ", reason:" + lossReason);
            }

            if (null != mBiddingAd) {
                mBiddingAd.notifyLoss(value, lossReason, "");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Cleared outside the try, so the reference is dropped even when the network call throws.
        mBiddingAd = null;
    }

    @Override
    public synchronized void notifyBidWin(double winnerPrice, double loseMaxPrice, Map<String, Object> ext) {
        try {

            float value = Math.round(winnerPrice);
            if (ATSDK.isNetworkLogDebug()) {
                Log.i(TAG, "notifyBidWin price:" + value + ", secondPrice:" + Math.round(loseMaxPrice));
            }

            if (null != mBiddingAd) {
                mBiddingAd.notifyWin(value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mBiddingAd = null;
    }

    @Override
    public void notifyBidDisplay(boolean didDisplay, double biddingPrice) {

    }

}
