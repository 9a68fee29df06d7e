/*
 * Drives a MultiRewardContainer's countdown. On each tick it updates the remaining-seconds text,
 * grants the reward once, reports playback milestones and moves past pages whose dwell time has
 * run out. For video ads the remaining time comes from the container's countdown cap, and progress
 * is elapsed countdown over totalRemainingSeconds; other ads use a fixed 5000 ms window. Once
 * onFinish sets the container's interceptDismissed flag, every tick is ignored. The
 * finishTriggered flag is shared by onFinish and onTick, so showRewardGranted runs at most once
 * per listener.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.ActionReporter;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.CountDownListener;

class RewardCountdownListener implements CountDownListener {
    final MultiRewardContainer rewardView;
    /**
     * Dwell limit for page 0, compared against that page's startTime; every other page is compared
     * with 5000 instead.
     */
    final long segmentRemainingSeconds;
    /**
     * Divisor for the played ratio that decides which milestone event onTick sends.
     */
    final long totalRemainingSeconds;
    private boolean threeQuartersSent;
    private boolean twoQuartersSent;
    private boolean oneQuarterSent;
    private boolean completed;
    /**
     * One flag per page, so each page is moved past at most once.
     */
    private boolean[] segmentDone;
    private boolean finishTriggered;

    /**
     * 激励视频结束倒数的监听
     */
    @Override
    public void onFinish() {
        AdLog.debug("rewardBaseView----------onFinish----------");
        // Setting the flag first turns every later onTick into a no-op.
        if (!MultiRewardContainer.isInterceptDismissedOf(this.rewardView)) {
            MultiRewardContainer.setInterceptDismissed(this.rewardView, true);
            if (this.rewardView.adUnit.isVideoAd() && !finishTriggered) {
                finishTriggered = true;
                this.rewardView.showRewardGranted();
            }

        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (!MultiRewardContainer.isInterceptDismissedOf(this.rewardView)) {
            if (this.rewardView.adUnit.isVideoAd()) {
                long baseline = MultiRewardContainer.getCountdownCapOf(rewardView);
                // 奖励剩余秒数：上限减去已经过的倒计时时长，再除以 1000 转为秒
                this.rewardView.closeDelay = (int) ((baseline - (MultiRewardContainer.getTotalCountdownOf(rewardView) - millisUntilFinished)) / 1000L + 1L);
                // 更新剩余时间文案
                if (rewardView.leftTimeText != null) {
                    if (this.rewardView.closeDelay > 0) {
                        String text = "获得奖励剩余 " + rewardView.closeDelay + " 秒";
                        this.rewardView.leftTimeText.setText(text);
                    } else if (!finishTriggered) {
                        finishTriggered = true;
                        this.rewardView.showRewardGranted();
                    }
                }
                // For example, 7500 ms elapsed over 30000 gives 0.25. As in the branches below,
                // only the highest unsent mark is reported on each tick.
                double playedRatio = (float) (MultiRewardContainer.getTotalCountdownOf(rewardView) - millisUntilFinished) / totalRemainingSeconds;
                if (playedRatio >= 1.0f && !completed) {
                    // completed is set even when there is no session manager, so the completion
                    // action is still reported exactly once.
                    completed = true;
                    if (rewardView.adUnit.getSessionManager() != null) {
                        MultiRewardContainer.getEventManagerOf(rewardView).accept(rewardView.adUnit, "video_play_end");
                    }
                    ActionReporter.report(rewardView.adUnit.getUuid(), "action.reward.video.complete");
                } else if (playedRatio >= 0.75f && !threeQuartersSent) {
                    // Unlike completion, the quarter flags are set only when a session manager
                    // exists, so these events can still fire on a later tick.
                    if (rewardView.adUnit.getSessionManager() != null) {
                        threeQuartersSent = true;
                        rewardView.adUnit.getSessionManager().accept(rewardView.adUnit, "play_three_quarters");
                    }
                } else if (playedRatio >= 0.5f && !twoQuartersSent) {
                    if (rewardView.adUnit.getSessionManager() != null) {
                        twoQuartersSent = true;
                        rewardView.adUnit.getSessionManager().accept(rewardView.adUnit, "play_two_quarters");
                    }
                } else if (playedRatio >= 0.25f && !oneQuarterSent && rewardView.adUnit.getSessionManager() != null) {
                    oneQuarterSent = true;
                    rewardView.adUnit.getSessionManager().accept(rewardView.adUnit, "play_one_quarters");
                }
            } else {
                // Non-video ads show a countdown only when skipping is allowed and the reward type
                // is not the default; for example, 2000 ms elapsed gives (5000 - 2000) / 1000 + 1
                // = 4 seconds.
                if (MultiRewardContainer.isSkipAllowedOf(rewardView) && !rewardView.isDefaultRewardType()) {
                    this.rewardView.closeDelay = (int) ((5000L - (MultiRewardContainer.getTotalCountdownOf(rewardView) - millisUntilFinished)) / 1000L + 1L);
                    // 更新剩余时间文案
                    if (this.rewardView.leftTimeText != null && this.rewardView.closeDelay > 0) {
                        String text = "获得奖励剩余 " + rewardView.closeDelay + " 秒";
                        this.rewardView.leftTimeText.setText(text);
                    }
                }
            }
            int idx = MultiRewardContainer.getCurrentIndexOf(rewardView);
            // Skipped for a negative index and for pages already marked done.
            if (idx >= 0 && !segmentDone[idx]) {
                // 获取该页面视图 然后看停留时间是不是到了
                RewardBaseView current = MultiRewardContainer.pageOf(rewardView);
                if (current != null) {
                    // Each tick adds 500 to the page's startTime; a non-first page moves on once
                    // it exceeds 5000, for example after 11 ticks reach 5500.
                    current.startTime += 500;
                    if ((idx == 0 && current.startTime > segmentRemainingSeconds) || (idx != 0 && current.startTime > 5000)) {
                        // 标记该页完成
                        segmentDone[idx] = true;
                        // 未显示弹窗时翻到下一页
                        if (!current.adConfig.isDialogShow) {
                            // The page stays marked done even while a dialog is showing, so it
                            // will not move on automatically later.
                            rewardView.scrollToNext(idx, MultiRewardContainer.getPageCountOf(rewardView));
                        }
                    }
                }
            }
        }
    }

    public RewardCountdownListener(MultiRewardContainer rewardView, long positive, long segmentRemainingSeconds) {
        this.rewardView = rewardView;
        this.totalRemainingSeconds = positive;
        this.segmentRemainingSeconds = segmentRemainingSeconds;
        threeQuartersSent = false;
        twoQuartersSent = false;
        oneQuarterSent = false;
        completed = false;
        // The page count is read once here, and segmentDone is indexed by the container's current
        // index.
        segmentDone = new boolean[MultiRewardContainer.getPageCountOf(rewardView)];
        this.finishTriggered = false;
    }
}
