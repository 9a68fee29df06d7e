/*
 * Builds the countdown label. At zero or below it shows the reward-received/skip text. Otherwise
 * it shows an invite with the remaining seconds, capped at durationMs in whole seconds.
 */
package com.valnolix.ads.core.ui.widget;

public final class ExperienceTextFormatter implements CountdownView.TextFormatter {
    public final int durationMs;

    public ExperienceTextFormatter(int durationMs) {
        this.durationMs = durationMs;
    }

    @Override
    public final String format(int remainSeconds, int totalSeconds) {
        if (remainSeconds <= 0) {
            return "成功领取奖励｜跳过";
        } else {
            // With durationMs 15500 and remainSeconds 20 the number shown is min(20, 15500/1000 =
            // 15) = 15; totalSeconds is not used.
            return "去体验" + Math.min(remainSeconds, this.durationMs / 1000) + "秒即可立即领奖｜跳过";
        }
    }
}
