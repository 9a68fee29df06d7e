/*
 * Adapts an ad action listener to reward verification: success and error both call
 * RewardVideoAd.dispatchRewardResult with the same ad and callback. They differ in the success
 * flag, error code and message, and last argument, 1 for success and 2 for error.
 */
package com.zenvero.qualarel.mob.ad;

import m3.RewardVerifyInfo;

/**
 * 将 {@link AdDataModel.AdActionListener} 的 success/error 通知转发给
 * {@link RewardVideoAd#dispatchRewardResult}。
 */
public class RewardVerifyCallback implements AdDataModel.AdActionListener {

    public final RewardVideoAd rewardAd;
    public final RewardVerifyInfo callback;

    public RewardVerifyCallback(RewardVideoAd rewardAd, RewardVerifyInfo callback) {
        this.rewardAd = rewardAd;
        this.callback = callback;
    }

    @Override
    public final void onSuccess() {
        RewardVideoAd.dispatchRewardResult(rewardAd, callback, true, 0, null, 1);
    }

    @Override
    public final void onError(int errcode, String errmsg) {
        RewardVideoAd.dispatchRewardResult(rewardAd, callback, false, errcode, errmsg, 2);
    }
}
