/*
 * Shows a list of reward ad units as vertically swiped pages and runs one countdown, one set of
 * close, skip and sound controls, and one reward grant across all of them. setupAdUnits must run
 * first: it stores the list, takes layout and timing from the first unit, builds the pager and
 * adapter over the same list, and selects page 0. onFirstSegmentDurationReady then starts the
 * countdown for all pages. Each selected page is paused, resumed, reported once as shown and can
 * trigger the reward through onPageSelected. Reward, close and reporting go through the
 * RewardGetListener's controller, and the static ...Of accessors give same-package callbacks
 * access to private state.
 */
package com.milavex.sdk.base.reward;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milavex.sdk.core.AdConfigUtils;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AdSessionManager;
import com.milavex.sdk.core.AdUnitSettings;
import com.milavex.sdk.core.CountDownTimer2;
import com.milavex.sdk.core.DefaultAdSessionManager;
import com.milavex.sdk.core.DensityUtils;
import com.milavex.sdk.core.ResourceHelper;
import com.milavex.sdk.core.RewardCallback;
import com.milavex.sdk.core.SkipInterceptDialog;
import com.milavex.sdk.core.SpStore;
import com.milavex.sdk.core.ThreadUtils;
import com.milavex.sdk.base.activity.AdActivity;
import com.milavex.sdk.base.manager.AdLifecycleManager;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.view.SlideUpView;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 多页激励视频容器，每页对应一个广告单元，通过 {@link VerticalSegmentPager} 上下纵向滑动切换。
 */
public class MultiRewardContainer extends RewardBaseView implements SpStore {

    private static final String TAG = "MultiRewardContainer";

    private VerticalSegmentPager viewPager;

    /**
     * Raw list of MilavexAdUnit; it is also the adapter's data source, so pages map to list
     * indices.
     */
    private List adUnits;

    /**
     * Stays -1 until the first onPageSelected; getCurrentPage and getCurrentAdUnit treat a
     * negative value as no selected page.
     */
    private int currentIndex;
    private int pageCount;
    /**
     * Length of the single countdown for all pages: 5000 ms for each page after the first plus the
     * first segment, e.g. 3 pages with a 12000 ms first segment give 22000 ms.
     */
    private long totalCountdownMs;
    /**
     * Set only for video ads in onFirstSegmentDurationReady and stays 0 otherwise; callbacks read
     * it through getCountdownCapMsOf.
     */
    private long countdownCapMs;

    /** 关闭按钮显示后置为 false */
    private boolean skipAllowed = true;
    /**
     * Cleared whenever a new countdown starts, set by finishCountdown or by a callback through
     * setInterceptDismissedOf.
     */
    private boolean interceptDismissed = false;

    /** 滑动锁定中，不恢复倒计时 */
    private boolean skipSuppressed = false;
    /**
     * Must be a RewardGetListener, because every use casts it to that type to reach its
     * controller.
     */
    private RewardCallback rewardListener2;
    /**
     * True only when the config's sound state is 0; it chooses the sound icon and tag, and
     * updateSoundButton applies it to each selected page's player.
     */
    private boolean soundOn;

    /**
     * Only one dialog is shown at a time, and while it is showing onResume does not restart the
     * countdown.
     */
    private SkipInterceptDialog skipDialog;
    /**
     * Built over the same list as adUnits, so page i is unit i; null before setup and after
     * releaseViews.
     */
    private MultiRewardAdapter pageAdapter;
    private SlideUpView slideUpView;

    public MultiRewardContainer(@NonNull Context context) {
        super(context);
        // Views are looked up in the constructor so they exist before setupAdUnits reads them.
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        // The layout and the view IDs below are resolved by name in the app's package; the
        // inflated root fills this container.
        rootView = View.inflate(context,
                context.getResources().getIdentifier("milavex_layout_multi_reward", "layout", context.getPackageName()), null);
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // A view that the layout lacks stays null here; later code checks viewPager and skipButton
        // before use but not every view.
        viewPager = findViewById(context.getResources().getIdentifier("milavex_multi_reward_view_pager", "id", context.getPackageName()));
        skipButton = findViewById(context.getResources().getIdentifier("milavex_multi_reward_skip_button", "id", context.getPackageName()));
        soundSkipLayout = findViewById(context.getResources().getIdentifier("milavex_multi_reward_right_ll", "id", context.getPackageName()));
        leftTimeLayout = findViewById(context.getResources().getIdentifier("milavex_multi_reward_left_time_ll", "id", context.getPackageName()));
        soundImage = findViewById(context.getResources().getIdentifier("milavex_multi_reward_sound_iv", "id", context.getPackageName()));
        leftTimeText = findViewById(context.getResources().getIdentifier("milavex_multi_reward_total_time_tx", "id", context.getPackageName()));
        closeImage = findViewById(context.getResources().getIdentifier("milavex_multi_reward_close_iv", "id", context.getPackageName()));
        slideUpView = findViewById(context.getResources().getIdentifier("multi_reward_slide_view", "id", context.getPackageName()));
    }

    @Override
    public View createContentView(Context context) {
        // Inflates a separate copy of the layout and does not attach it; the views this container
        // uses come from the copy added in initViews.
        return View.inflate(context,
                context.getResources().getIdentifier("milavex_layout_multi_reward", "layout", context.getPackageName()),
                null);
    }

    /**
     * 初始化多页激励视频容器
     *
     * @param adUnits 广告单元列表
     */
    public void setupAdUnits(@NonNull List adUnits, @Nullable RewardCallback listener) {
        this.adUnits = adUnits;
        this.pageCount = adUnits.size();
        this.rewardListener2 = listener;
        // Reset to -1 so the onPageSelected(0) call below finds no previous page to pause.
        this.currentIndex = -1;

        // An empty list stops here before any view is touched, so no adapter is built and adUnit
        // keeps its earlier value.
        if (pageCount <= 0) {
            AdLog.error("MultiRewardContainer init with empty adUnits");
            return;
        }

        MilavexAdUnit firstAdUnit = (MilavexAdUnit) adUnits.get(0);
        if (firstAdUnit == null) {
            AdLog.error("MultiRewardContainer firstAdUnit is empty adUnits");
            return;
        }
        
        // The first unit alone decides close style, sound default, video or image timing and close
        // position for the whole container.
        this.adUnit = firstAdUnit;
        // adConfig is null when the first unit's config is not an AdUnitSettings.
        adConfig = firstAdUnit.getAdConfig() instanceof AdUnitSettings ? (AdUnitSettings) firstAdUnit.getAdConfig() : null;

        // When the first unit's mcr is above mcrThreshold, every unit whose config is an
        // AdUnitSettings is marked as multi-reward; null units and other config types are skipped.
        if (this.adUnit.mcr > mcrThreshold && this.adUnits != null && !this.adUnits.isEmpty()) {
            for (MilavexAdUnit item : (List<MilavexAdUnit>) this.adUnits) {
                if (item != null && item.getAdConfig() instanceof AdUnitSettings) {
                    ((AdUnitSettings) item.getAdConfig()).setMultiReward(true);
                }
            }
        }

        // adUnit and adConfig are already set at this point, so a missing view leaves a
        // half-set-up container with no adapter.
        if (viewPager == null || skipButton == null) {
            AdLog.error("MultiRewardContainer init: viewPager or closeButton is null, ensure layout is inflated");
            return;
        }

        // Swiping starts enabled; setSwipeLocked can turn it off later.
        viewPager.setScrollEnabled(true);
        // 使用 adUnits 本身作为适配器数据源
        pageAdapter = new MultiRewardAdapter(getContext(), adUnits, this);
        viewPager.setAdapter(pageAdapter);
        viewPager.setPageListener(new RewardPageSelectListener(this));
        // Page 0 is selected before layoutCloseControls reads the sound state, so its sound update
        // uses the default soundOn; updateSoundButton below applies the value read from the
        // config.
        onPageSelected(0);
        
        // 初始化布局与按钮
        layoutCloseControls();
        setupCloseButton();
        setupCloseClick();
        updateSoundButton();

        // The swipe hint keeps animating until the last page is reached or swiping is locked.
        if (slideUpView != null) {
            slideUpView.startAnimation();
        }
    }

    public void onFirstSegmentDurationReady(long firstSegmentMs, long maxCountdownMs) {
        if (adUnit.isVideoAd()) {
            // Only the first page uses its real length; each later page counts as 5000 ms.
            totalCountdownMs = (pageCount - 1) * 5000L + firstSegmentMs;
            // The cap adds computeSegmentMs of the first segment to 5000 ms per later page,
            // limited by maxCountdownMs; e.g. a computed 10000 ms with 3 pages and a 18000 ms
            // maximum gives min(20000, 18000) = 18000.
            countdownCapMs = Math.min(computeSegmentMs(firstSegmentMs) + (pageCount - 1) * 5000L, maxCountdownMs);
        } else {
            totalCountdownMs = (pageCount - 1) * 5000L + firstSegmentMs;
        }
        AdLog.debug(TAG, "onFirstSegmentDurationReady firstSegmentMs=" + firstSegmentMs + " totalCountdownMs=" + totalCountdownMs);
        // A total of zero or less, or a missing time text view, starts no countdown.
        if (totalCountdownMs > 0L && leftTimeText != null) {
            // A timer from an earlier call is cancelled and released so two countdowns never tick
            // at once.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer.release();
            }
            interceptDismissed = false;
            // The segment length passed to the listener is the computed one for video ads and the
            // raw first segment for other ads.
            long segmentMs = adUnit.isVideoAd() ? computeSegmentMs(firstSegmentMs) : firstSegmentMs;
            if (adUnit.isVideoAd() && adUnit.getSessionManager() != null) {
                getAdSession().reportEvent(adUnit, "video_play_start");
            }
            // Ticks every 500 ms over the whole total.
            countDownTimer = new CountDownTimer2(totalCountdownMs, 500L);
            countDownTimer.setListener(new TotalCountdownListener(this, firstSegmentMs, segmentMs));
            leftTimeText.setVisibility(VISIBLE);
            countDownTimer.prepare();
            countDownTimer.start();
            AdLog.debug(TAG, "total countdown started, ms=" + totalCountdownMs);
        }
    }

    private void onPageSelected(int index) {
        int previousIndex = currentIndex;
        currentIndex = index;
        if (pageAdapter != null) {
            // The previous page is paused only when a real page is being left; selecting the same
            // index again leaves it playing.
            if (previousIndex >= 0 && previousIndex != index) {
                RewardOneView previousPage = pageAdapter.getPage(previousIndex);
                if (previousPage != null) previousPage.onPause();
            }
            RewardOneView page = pageAdapter.getPage(index);
            if (page != null) page.onResume();
            // Every page the adapter has created is told whether it is the selected one, so at
            // most one page is active.
            for (int i = 0; i < pageCount; i++) {
                RewardOneView item = pageAdapter.getPage(i);
                if (item != null) item.setActivePage(i == index);
            }
        }
        // The sound icon follows the new page: hidden when it has no player, otherwise the current
        // soundOn is applied to that player.
        updateSoundButton();
        if (rewardListener2 != null) {
            RewardGetListener listener2 = (RewardGetListener) rewardListener2;
            // The index is checked against the controller's unit list, not this.adUnits.
            if (index >= 0 && index < RewardVideoController.getAdUnits(listener2.controller).size()) {
                MilavexAdUnit unit = (MilavexAdUnit) RewardVideoController.getAdUnits(listener2.controller).get(index);
                // 每个广告单元只上报一次展示
                if (unit != null && !unit.hasShowed) {
                    // The flag is set before the session check, so a unit shown while there is no
                    // session is marked and never reported later.
                    unit.hasShowed = true;
                    AdSessionManager session = listener2.controller.getSessionManager();
                    if (session != null) {
                        HashMap map = RewardVideoController.buildRewardParams(listener2.controller, unit);
                        ((DefaultAdSessionManager) session).reportEventWithParams(unit, "show", map);
                    }
                }
            }
        }
        // Reaching the second page grants the reward for non-video ads that are not the default
        // reward type, while skipAllowed is still true; showRewardGranted leads to hideSkipButton,
        // which clears skipAllowed.
        if (index == 1 && !adUnit.isVideoAd() && !isDefaultRewardType() && skipAllowed) {
            // The pending delayed show report is sent to the media before the reward is granted.
            if (adUnit != null && AdConfigUtils.needsDelayedShowReport(adUnit) && !adUnit.showToMediaCallBack) {
                notifyRewardGet();
            }
            showRewardGranted();
        }
        // On the last page the swipe hint is stopped and hidden, and nothing here shows it again.
        if (index == pageCount - 1 && slideUpView != null) {
            slideUpView.stopAnimation();
            slideUpView.setVisibility(GONE);
        }
    }

    private void layoutCloseControls() {
        int closeStyle = adUnit.closeStyle;
        int closePosition;
        int soundState;
        // Without AdUnitSettings the controls default to position 0 (top right) and sound state 1,
        // which makes soundOn false.
        if (adUnit.getAdConfig() instanceof AdUnitSettings) {
            AdUnitSettings settings = (AdUnitSettings) adUnit.getAdConfig();
            closePosition = settings.close_position;
            soundState = settings.getSoundState();
        } else {
            closePosition = 0;
            soundState = 1;
        }
        if (soundSkipLayout != null && soundSkipLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundSkipLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Position 1 puts the sound and skip group at the top left with 60 dp left padding;
            // any other value puts it at the top right.
            if (closePosition == 1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.setMargins(DensityUtils.dp2px(10.0F), DensityUtils.dp2px(10.0F), 0, 0);
                soundSkipLayout.setPadding(DensityUtils.dp2px(60.0F), 0, 0, 0);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.setMargins(0, DensityUtils.dp2px(10.0F), DensityUtils.dp2px(10.0F), 0);
            }
            soundSkipLayout.setLayoutParams(layoutParams);
        }
        // Close style 1 uses a 28 dp sound icon and 12 sp time text, style 2 uses 22 dp, 8 sp and
        // a 20 dp close image, and any other style uses 25 dp and 10 sp.
        if (closeStyle == 1) {
            if (soundImage != null) {
                ViewGroup.LayoutParams layoutParams = soundImage.getLayoutParams();
                layoutParams.width = DensityUtils.dp2px(28.0F);
                layoutParams.height = DensityUtils.dp2px(28.0F);
                soundImage.setLayoutParams(layoutParams);
            }
            if (leftTimeText != null) {
                leftTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            }
        } else if (closeStyle == 2) {
            if (soundImage != null) {
                ViewGroup.LayoutParams layoutParams = soundImage.getLayoutParams();
                layoutParams.width = DensityUtils.dp2px(22.0F);
                layoutParams.height = DensityUtils.dp2px(22.0F);
                soundImage.setLayoutParams(layoutParams);
            }
            if (leftTimeText != null) {
                leftTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
            }
            if (closeImage != null) {
                closeImage.getLayoutParams().width = DensityUtils.dp2px(20.0F);
                closeImage.getLayoutParams().height = DensityUtils.dp2px(20.0F);
            }
        } else {
            if (soundImage != null) {
                ViewGroup.LayoutParams layoutParams = soundImage.getLayoutParams();
                layoutParams.width = DensityUtils.dp2px(25.0F);
                layoutParams.height = DensityUtils.dp2px(25.0F);
                soundImage.setLayoutParams(layoutParams);
            }
            if (leftTimeText != null) {
                leftTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
            }
        }
        // The tag mirrors the icon name, "sound_off" when soundOn is true, and onSoundClick reads
        // it to decide the toggle direction.
        soundOn = soundState == 0;
        if (soundImage != null) {
            soundImage.setImageResource(ResourceHelper.getDrawableId(getContext(), soundOn ? "milavex_image_ad_sound_off" : "milavex_image_ad_sound_on"));
            soundImage.setTag(soundOn ? "sound_off" : "sound_on");
            soundImage.setOnClickListener(this::onSoundClick);
        }
    }

    private void setupCloseButton() {
        if (skipButton != null && closeImage != null) {
            // A skipTotalTime of exactly 100 shows the close image at once; any other value shows
            // the skip button and hides the close image.
            setSkipVisibility(adUnit != null && adUnit.skipTotalTime == 100);
            skipButton.setOnClickListener(this::onSkipButtonClick);
        }
    }

    public void setupCloseClick() {
        // Requires adUnit, closeImage, leftTimeLayout and leftTimeText to be non-null;
        // setupAdUnits checks only viewPager and skipButton before calling it.
        closeImage.setOnClickListener(this::onSkipInterceptClick);
        // For image ads of the default reward type the close image is shown at once with the claim
        // text, and its click claims the reward instead of closing.
        if (!adUnit.isVideoAd() && isDefaultRewardType()) {
            setSkipVisibility(true);
            leftTimeLayout.setVisibility(VISIBLE);
            leftTimeText.setText("点击立即领取奖励");
            closeImage.setOnClickListener(new ClaimRewardClickListener(this));
        }
    }

    private void updateSoundButton() {
        if (soundImage == null) return;
        RewardOneView page = getCurrentPage();
        boolean hasPlayer;
        // Re-applying soundOn to each newly selected page keeps the chosen sound state the same
        // across pages.
        if (page != null && page.videoPlayer != null) {
            setSoundEnabled(soundOn);
            hasPlayer = true;
        } else {
            hasPlayer = false;
        }
        soundImage.setVisibility(hasPlayer ? VISIBLE : GONE);
        soundImage.setImageResource(ResourceHelper.getDrawableId(getContext(), soundOn ? "milavex_image_ad_sound_off" : "milavex_image_ad_sound_on"));
        soundImage.setTag(soundOn ? "sound_off" : "sound_on");
    }

    private RewardOneView getCurrentPage() {
        // Returns null before setup, after releaseViews, and for pages the adapter has not
        // created.
        if (pageAdapter == null || currentIndex < 0) return null;
        return pageAdapter.getPage(currentIndex);
    }

    @Override
    public MilavexAdUnit getCurrentAdUnit() {
        // Falls back to the first unit while no page is selected or after the list is cleared.
        if (adUnits != null && currentIndex >= 0 && currentIndex < adUnits.size()) {
            return (MilavexAdUnit) adUnits.get(currentIndex);
        }
        return adUnit;
    }

    public void showSkipButtonDelayed() {
        // skipAllowed is checked when the call is made, not when the posted task runs, so two
        // calls before it runs both post a task.
        if (skipButton == null || closeImage == null) return;
        if (!skipAllowed) return;
        // Posting to the skip button's message queue runs the switch after the current UI work
        // finishes.
        skipButton.post(this::hideSkipButton);
    }

    private void hideSkipButton() {
        // This shows the close image and hides the skip button, then clears skipAllowed, which
        // stops later posts and the page-two reward in onPageSelected.
        setSkipVisibility(true);
        skipAllowed = false;
        AdLog.debug("RewardView_one", "Skip button hidden ");
    }

    private void setSkipVisibility(boolean showSkip) {
        // Exactly one of the two controls is visible after this call.
        closeImage.setVisibility(showSkip ? VISIBLE : GONE);
        skipButton.setVisibility(showSkip ? GONE : VISIBLE);
    }

    private void closeRewardVideo() {
        if (rewardListener2 != null) {
            RewardGetListener listener2 = (RewardGetListener) rewardListener2;
            // The close action always goes to the controller; the host activity is closed only
            // when a host listener exists, and the view host must then be an AdActivity.
            RewardVideoController.forwardAction(listener2.controller, "action.reward.video.close");
            if (RewardVideoController.getHostListener(listener2.controller) != null) {
                ((AdActivity) RewardVideoController.getViewHost(listener2.controller)).closeAd();
            }
        }
    }

    public void showRewardGranted() {
        if (leftTimeText != null) {
            leftTimeText.setText("您已成功获得奖励");
        }
        if (rewardListener2 != null) {
            RewardGetListener listener2 = (RewardGetListener) rewardListener2;
            // The skip switch is run on the controller's reward view rather than on this
            // container; onReward itself ignores repeat calls.
            MultiRewardContainer view = RewardVideoController.getRewardView(listener2.controller);
            view.showSkipButtonDelayed();
            listener2.onReward();
        }
    }

    @Override
    public void onRewardClicked() {
        // Image ads of the default reward type grant the reward on their first click only, guarded
        // by isLoaded.
        if (!adUnit.isVideoAd() && adUnit.isImageAd() && isDefaultRewardType() && !isLoaded){
            isLoaded = true;
            leftTimeText.setText("您已成功获得奖励");
            showSkipButtonDelayed();
            if (rewardListener2 != null) {
                ((RewardGetListener) rewardListener2).onReward();
            }
        }
    }

    public void finishPages(int clickedIndex) {
        if (pageAdapter == null) return;
        // Every created page gets close reason 7 and has its playback stopped, whichever page was
        // clicked.
        for (int i = 0; i < pageCount; i++) {
            RewardOneView page = pageAdapter.getPage(i);
            if (page != null) {
                page.setCloseReason(7);
                page.stopPlayback();
            }
        }
    }

    public void scrollToNext(int currentIndex, int pageCount) {
        // With pageCount 3, index 2 returns here and index 1 smooth-scrolls to page 2.
        if (currentIndex >= pageCount - 1) return;
        int next = currentIndex + 1;
        if (viewPager != null && next < pageCount) {
            viewPager.setCurrentItem(next, true);
        }
    }

    @Override
    public void handleEvent(String event) {
        // The pending delayed show report is sent first for every event, before the event is
        // handled.
        if (AdConfigUtils.needsDelayedShowReport(adUnit) && !adUnit.showToMediaCallBack) {
            notifyRewardGet();
        }
        // Event "4" clears mcr, marks it handled and stops all pages before the base class handles
        // the event.
        if ("4".equals(event)) {
            int index = currentIndex;
            mcrHandled = true;
            adUnit.mcr = 0;
            finishPages(index);
        }
        super.handleEvent(event);
    }

    // ==================== 跳过拦截 ====================

    private void showSkipInterceptDialog(boolean isOnlyClose) {
        // A dialog already on screen is kept, and no second one is created.
        if (skipDialog != null && skipDialog.isShowing()) return;
        try {
            Activity topActivity = AdLifecycleManager.getTopActivity();

            if (topActivity == null || topActivity.isFinishing() || topActivity.isDestroyed()) return;
            // Without a close delay only the close-only dialog can appear.
            if (!(closeDelay > 0 || isOnlyClose)) return;

            // The countdown and the current page are paused before the dialog shows, so neither
            // runs behind it.
            pauseCountdown();
            RewardOneView firstView = getCurrentPage();
            if (firstView != null) firstView.onPause();

            if (isOnlyClose) {
                skipDialog = new SkipInterceptDialog(topActivity);
            } else {
                skipDialog = new SkipInterceptDialog(topActivity, closeDelay);
            }
            skipDialog.setListener(new InterceptDialogListener(this, isOnlyClose));
            skipDialog.show();
            AdLog.debug(TAG, "show SkipInterceptDialog");
        } catch (Exception e) {
            AdLog.warn(TAG, "Failed to show skip intercept dialog: " + e.getMessage());
            resumeCountdown();
            RewardOneView view = getCurrentPage();
            if (view != null) view.onResume();
        }
    }

    private void onSkipButtonClick(View v) {
        showSkipInterceptDialog(false);
    }

    private void onSkipInterceptClick(View v) {
        RewardOneView firstView = getCurrentPage();
        // The close image click goes to the base close handling with the current page's content
        // view, or null when no page is selected.
        handleCloseClick(firstView != null ? firstView.contentView : null);
    }

    private void setSoundEnabled(boolean on) {
        RewardOneView page = getCurrentPage();
        if (page != null && page.videoPlayer != null) {
            page.videoPlayer.setMute(on);
        }
    }

    private void onSoundClick(View v) {
        // The tag, not soundOn, decides the direction: "sound_on" switches soundOn to true and any
        // other tag switches it to false; a null tag is ignored.
        if (v.getTag() == null) return;
        boolean newSoundOn;
        if ("sound_on".equals(v.getTag())) {
            newSoundOn = true;
            soundOn = true;
            soundImage.setImageResource(ResourceHelper.getDrawableId(getContext(), "milavex_image_ad_sound_off"));
            soundImage.setTag("sound_off");
        } else {
            newSoundOn = false;
            soundOn = false;
            soundImage.setImageResource(ResourceHelper.getDrawableId(getContext(), "milavex_image_ad_sound_on"));
            soundImage.setTag("sound_on");
        }
        setSoundEnabled(newSoundOn); // 同步至页内播放器
    }

    private void resumeCountdown() {
        // The running checks make repeated resume or pause calls do nothing.
        if (countDownTimer != null && !countDownTimer.isRunning()) {
            countDownTimer.resume();
        }
    }

    private void pauseCountdown() {
        if (countDownTimer != null && countDownTimer.isRunning()) {
            countDownTimer.pause();
        }
    }

    // ==================== 生命周期 ====================

    private void closeWithAdCheck() {
        // With a delayed show report pending, the report is sent first and closing and releasing
        // happen in RewardCloseCallback after nextInt(101) + 300 ms, between 300 and 400
        // inclusive; this method then returns without releasing.
        if (AdConfigUtils.needsDelayedShowReport(adUnit) && !adUnit.showToMediaCallBack){
            if (rewardListener2 != null){
                RewardVideoController.reportShowToMedia(((RewardGetListener) rewardListener2).controller);
            }
            // 延迟 300~400ms 后关闭
            ThreadUtils.postDelayed((ThreadUtils.Task) new RewardCloseCallback(this), (long) (new Random().nextInt(101) + 300));
            return;
        }
        closeRewardVideo();
        releaseAd();
    }

    private void releaseAd() {
        // The timer is nulled so later pause, resume or finish calls do nothing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.release();
            countDownTimer = null;
        }
        if (adUnit != null) {
            // Only the unit held in adUnit, the first one from setupAdUnits, is destroyed here.
            adUnit.destroy();
        }
    }

    public void closeDirectly() {
        // The base class's close preparation runs before the report check and close.
        prepareClose();
        closeWithAdCheck();
    }

    public void finishCountdown() {
        // Nulling the timer keeps onResume from restarting a finished countdown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.release();
            countDownTimer = null;
        }
        interceptDismissed = true;
        showRewardGranted();
    }

    public void notifyRewardGet() {
        if (rewardListener2 != null) {
            // Both this method and notifyMediaCallback send the controller's show report to the
            // media.
            RewardVideoController.reportShowToMedia(((RewardGetListener) rewardListener2).controller);
        }
    }

    public void notifyMediaCallback() {
        if (rewardListener2 != null) {
            RewardVideoController.reportShowToMedia(((RewardGetListener) rewardListener2).controller);
        }
    }

    public void releaseViews() {
        // Base-class release runs first; after the fields below are cleared, getCurrentPage
        // returns null and the listener-based calls do nothing.
        super.release();
        if (slideUpView != null) {
            slideUpView.stopAnimation();
        }
        if (skipDialog != null && skipDialog.isShowing()) {
            try {
                skipDialog.dismiss();
            } catch (Exception e) {
                AdLog.warn(TAG, "dismiss dialog error: " + e.getMessage());
            }
            skipDialog = null;
        }
        if (pageAdapter != null) {
            pageAdapter.release();
        }
        pageAdapter = null;
        viewPager = null;
        adUnits = null;
        rewardListener2 = null;
    }

    @Override
    public void close() {
        // Any Throwable from closing is logged and not rethrown to the caller.
        try {
            prepareClose();
            closeWithAdCheck();
        } catch (Throwable e) {
            AdLog.exception("RewardBase close error ", e);
        }
    }

    @Override
    public void stop() {
        super.stop();
        RewardOneView page = getCurrentPage();
        // Only the current page's playback is stopped.
        if (page != null) page.stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseCountdown();
        RewardOneView page = getCurrentPage();
        if (page != null) page.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        RewardOneView page = getCurrentPage();
        if (page != null) {
            page.onResume();
            // The countdown resumes only when a page is selected, no intercept dialog is showing
            // and swiping is not locked.
            if (skipDialog == null || !skipDialog.isShowing()) {
                if (!skipSuppressed) {
                    resumeCountdown();
                }
            }
        }
    }

    @Override
    public boolean canCloseReward() {
        RewardOneView firstView = getCurrentPage();
        // Returns false while no page is selected.
        return firstView != null && firstView.canCloseReward();
    }

    public void setSwipeLocked(boolean locked) {
        // Without a pager nothing changes, not even skipSuppressed.
        if (viewPager != null) {
            viewPager.setScrollEnabled(!locked);

            skipSuppressed = locked;
            // Locking also stops the current page's playback and hides the swipe hint for good;
            // unlocking resumes the countdown without checking for an open dialog.
            if (locked) {
                pauseCountdown();
                if (slideUpView != null) {
                    slideUpView.stopAnimation();
                    slideUpView.setVisibility(GONE);
                }
                RewardOneView view = getCurrentPage();
                if (view != null){
                    view.stopPlayback();
                }
            } else {
                resumeCountdown();
            }
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // ==================== 供同包回调访问 ====================

    public static RewardOneView getCurrentPageOf(MultiRewardContainer container) {
        // These static accessors give callbacks in the same package, such as RewardCloseCallback,
        // access to private state and methods.
        return container.getCurrentPage();
    }

    public static void pauseCountdownOf(MultiRewardContainer container) {
        container.pauseCountdown();
    }

    public static void closeRewardVideoOf(MultiRewardContainer container) {
        container.closeRewardVideo();
    }

    public static void releaseAdOf(MultiRewardContainer container) {
        container.releaseAd();
    }

    public static int getPageCountOf(MultiRewardContainer container) {
        return container.pageCount;
    }

    public static long getTotalCountdownMsOf(MultiRewardContainer container) {
        return container.totalCountdownMs;
    }

    public static AdSessionManager getAdSessionOf(MultiRewardContainer container) {
        return container.getAdSession();
    }

    public static void onPageSelectedOf(MultiRewardContainer container, int index) {
        container.onPageSelected(index);
    }

    public static void showSkipInterceptDialogOf(MultiRewardContainer container, boolean isOnlyClose) {
        container.showSkipInterceptDialog(isOnlyClose);
    }

    public static boolean setInterceptDismissedOf(MultiRewardContainer container, boolean interceptDismissed) {
        container.interceptDismissed = interceptDismissed;
        // Returns the value that was just stored.
        return interceptDismissed;
    }

    public static View getCurrentContentViewOf(MultiRewardContainer container) {
        RewardOneView page = container.getCurrentPage();
        if (page != null) {
            return page.contentView;
        }
        return null;
    }

    public static boolean isInterceptDismissedOf(MultiRewardContainer container) {
        return container.interceptDismissed;
    }

    public static long getCountdownCapMsOf(MultiRewardContainer container) {
        return container.countdownCapMs;
    }

    public static boolean isSkipAllowedOf(MultiRewardContainer container) {
        return container.skipAllowed;
    }

    public static int getCurrentIndexOf(MultiRewardContainer container) {
        return container.currentIndex;
    }
}
