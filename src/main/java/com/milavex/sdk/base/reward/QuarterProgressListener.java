/*
 * Tracks video playback for a RewardOneView and reports quarter milestones to the unit's session
 * manager. onStart schedules a ProgressStartTask with no delay, and the static helpers expose the
 * started flag to that task. onProgress turns the position into a fraction of the view's duration.
 * It sends each of the 25, 50 and 75 percent events at most once, and only while rewardEnabled is
 * false.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.TaskScheduler;
import com.milavex.sdk.core.VideoPlayer;
import com.milavex.sdk.core.VideoProgressListener;

class QuarterProgressListener implements VideoProgressListener {
    final RewardOneView rewardOneView;
    private boolean threeQuartersSent;
    private boolean twoQuartersSent;
    private boolean oneQuarterSent;
    private boolean started;

    @Override
    public void onStart(VideoPlayer player) {
        // Nothing is scheduled when the view has no video controller.
        if (rewardOneView.videoController == null) return;
        long delay = 0L;
        TaskScheduler.schedule(new ProgressStartTask(this, player), delay);
    }

    public static boolean isStarted(QuarterProgressListener listener) {
        return listener.started;
    }

    /**
     * Returns the value it just stored.
     */
    public static boolean setStarted(QuarterProgressListener listener, boolean started) {
        listener.started = started;
        return started;
    }

    @Override
    public void onProgress(long current, long total) {
        // Divides by the view's own duration rather than the total argument; for example, 3000 ms
        // of a 10000 ms duration gives 0.3.
        float progress = (float) current / RewardOneView.getDuration(rewardOneView);
        if (!rewardOneView.rewardEnabled) {
            // Checked from the highest mark down, so one call sends at most one event. A jump
            // straight past 75% sends only play_three_quarters, and the lower events follow on
            // later calls because their flags are still unset.
            if (progress >= 0.75 && !threeQuartersSent) {
                // Returning before the flag is set lets the same event be tried again on a later
                // call.
                if (rewardOneView.adUnit.getSessionManager() == null) return;
                threeQuartersSent = true;
                rewardOneView.adUnit.getSessionManager().accept(rewardOneView.adUnit, "play_three_quarters");
            } else if (progress >= 0.5 && !twoQuartersSent) {
                if (rewardOneView.adUnit.getSessionManager() == null) return;
                twoQuartersSent = true;
                rewardOneView.adUnit.getSessionManager().accept(rewardOneView.adUnit, "play_two_quarters");
            } else if (progress >= 0.25 && !oneQuarterSent) {
                if (rewardOneView.adUnit.getSessionManager() == null) return;
                oneQuarterSent = true;
                rewardOneView.adUnit.getSessionManager().accept(rewardOneView.adUnit, "play_one_quarters");
            }
        }
    }

    public QuarterProgressListener(RewardOneView rewardOneView) {
        this.rewardOneView = rewardOneView;
        threeQuartersSent = false;
        twoQuartersSent = false;
        oneQuarterSent = false;
        started = false;
    }
}
