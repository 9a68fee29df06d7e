/*
 * Forwards one page's video events from a RewardOneView to the adapter's host, cast to
 * MultiRewardContainer. Most callbacks act only when there is more than one page and a host
 * exists; onComplete, onSkip and shouldAutoPlay skip the page-count check. position is the page's
 * own index and count is the total number of pages. segmentIndex decides which page feeds the
 * countdown: only index 0 calls onCountdownReady.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.AdVideoListener;
import com.milavex.sdk.base.models.MilavexAdUnit;

class RewardPageCallback implements AdVideoListener {
    final MultiRewardAdapter adapter;
    final int position;
    /**
     * Total number of units when the page was built.
     */
    final int count;
    final int segmentIndex;

    @Override
    public void onPlay() {
        if (count > 1 && MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).notifyRewardGet();
        }
    }

    @Override
    public void onPause() {
        if (count > 1 && MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).notifyMediaCallback();
        }
    }

    @Override
    public void onReplay() {
        if (count > 1 && MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).onRewardClicked();
        }
    }

    @Override
    public boolean shouldAutoPlay() {
        if (MultiRewardAdapter.getHost(adapter) != null) {
            // Auto-play follows the container's canClose flag; with no host, playback is allowed.
            return ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).canClose;
        }
        return true;
    }

    @Override
    public void onBuffer(int index) {
        if (count > 1 && MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).finishPages(index);
        }
    }

    @Override
    public void onSeek(int index) {
        try {
            // Marks the container as clicked, zeroes its unit's mcr, then finishes pages from the
            // given index.
            if (count > 1 && MultiRewardAdapter.getHost(adapter) != null) {
                ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).clicked = true;
                ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).adUnit.mcr = 0;
                ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).finishPages(index);
            }
            // When this page's unit has no unitExt, the clickStatus of every unit is incremented,
            // not only this one's. Any exception thrown in this block is caught and ignored.
            if (MultiRewardAdapter.getUnits(adapter) != null && ((MilavexAdUnit) MultiRewardAdapter.getUnits(adapter).get(position)).unitExt == null) {
                for (int i = 0; i < MultiRewardAdapter.getUnits(adapter).size(); i++) {
                    ((MilavexAdUnit) MultiRewardAdapter.getUnits(adapter).get(i)).clickStatus++;
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onTimeUpdate(long currentTime, long totalTime) {
        // Only the first page drives the shared countdown, so time updates from later pages are
        // not forwarded.
        if (count > 1 && segmentIndex == 0 && MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).onCountdownReady(currentTime, totalTime);
        }
    }

    @Override
    public void onAudioChanged(boolean isActive) {
        // Passes the audio state straight to setSwipeLocked.
        if (count > 1 && MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).setSwipeLocked(isActive);
        }
    }

    @Override
    public void onComplete() {
        // Closes the container whatever the page count.
        if (MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).closeAndDestroy();
        }
    }

    @Override
    public void onSkip() {
        // Scrolls onward from this page's own position.
        if (MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).scrollToNext(this.position, this.count);
        }
    }

    @Override
    public void onError() {
        if (count > 1 && MultiRewardAdapter.getHost(adapter) != null) {
            ((MultiRewardContainer) MultiRewardAdapter.getHost(adapter)).forceFinish();
        }
    }

    public RewardPageCallback(MultiRewardAdapter adapter, int position, int count, int segmentIndex) {
        this.adapter = adapter;
        this.position = position;
        this.count = count;
        this.segmentIndex = segmentIndex;
    }
}
