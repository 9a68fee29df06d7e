/*
 * Countdown label with a skip marker, e.g. 5 gives "5s｜跳过"; zero or below shows the
 * reward-received text.
 */
package com.valnolix.ads.core.ui.widget;

public final class RewardSkipTextFormatter implements CountdownView.TextFormatter {
    public RewardSkipTextFormatter() {
    }

    @Override
    public final String format(int remainSeconds, int totalSeconds) {
        return remainSeconds <= 0 ? "成功领取奖励｜跳过" : remainSeconds + "s｜跳过";
    }
}
