/*
 * Turns countdown callbacks into the reward view's remaining-time label and ends the reward when
 * the countdown runs out. Each tick updates the view's closeDelay before the label check, so the
 * value stays current even when no label exists. Every callback stops early once the view reports
 * the reward granted.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.CountDownListener;
import com.milavex.sdk.core.TimeFormatter;

class CountdownListener implements CountDownListener {
    final RewardBaseView rewardBaseView;

    public CountdownListener(RewardBaseView video2rewardBase) {
        this.rewardBaseView = video2rewardBase;
    }

    @Override
    public void onFinish() {
        AdLog.debug("rewardBaseView----------onFinish----------");
        if (RewardBaseView.isRewardGranted(rewardBaseView)) return;
        RewardBaseView.finishReward(rewardBaseView);
    }

    @Override // com.milavex.sdk.core.CountDownListener
    public void onTick(long j) {
        String formatCountdownText;
        if (RewardBaseView.isRewardGranted(rewardBaseView)) {
            return;
        }
        RewardBaseView mgVideoView2 = rewardBaseView;
        // Converts the remaining milliseconds to whole seconds plus one: 4500 ms gives 5, 999 ms
        // gives 1 and 5000 ms gives 6.
        mgVideoView2.closeDelay = (int) ((j / 1000) + 1);
        if (mgVideoView2.leftTimeText == null) {
            return;
        }
        if (!rewardBaseView.adUnit.isVideoAd()) {
            if (rewardBaseView.adUnit.rewardType()) {
                rewardBaseView.leftTimeText.setText(formatCountdownText(rewardBaseView.closeDelay));
                return;
            }
            return;
        }
        RewardBaseView mgVideoView22 = rewardBaseView;
        // While more seconds remain than skipTime, a video ad shows the plain label. From skipTime
        // down, the text goes through TimeFormatter. For example, with skipTime 5 the plain label
        // shows at 6 seconds and formatted text shows at 5.
        if (mgVideoView22.closeDelay > mgVideoView22.adConfig.skipTime) {
            if (rewardBaseView.adUnit.rewardType()) {
                rewardBaseView.leftTimeText.setText(formatCountdownText(rewardBaseView.closeDelay));
                return;
            }
            return;
        }
        if (rewardBaseView.adUnit.rewardType()) {
            formatCountdownText = formatCountdownText(rewardBaseView.closeDelay);
            rewardBaseView.leftTimeText.setText(TimeFormatter.format(formatCountdownText));
            return;
        }
        rewardBaseView.leftTimeText.setText(TimeFormatter.format(rewardBaseView.closeDelay));
    }

    private String formatCountdownText(int remaining) {
        return "获得奖励剩余 " + remaining + "";
    }
}
