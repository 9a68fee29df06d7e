/*
 * Builds the full-screen reward ad overlay: a bottom card with icon, app name, title and
 * call-to-action text, a top-right countdown, a top-left ad label, an optional hidden task panel
 * and a hidden second-confirm layer. Countdown progress arrives through handleCountdownCallback.
 * Once elapsed time reaches the task trigger, the countdown is stopped and reused as a timer for
 * the task's required duration, the task panel is shown, and this layout becomes the lifecycle
 * manager's active listener. Session durations reported to onSessionTimeCalculated add up in
 * preDuration and decide between task success and a remaining-time prompt. Countdown pauses from
 * activity visibility, app background and second confirm are kept as bit flags, and release ends
 * by detaching from lifecycle callbacks in a finally block.
 */
package com.valnolix.ads.core.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnolix.ads.R;
import com.valnolix.ads.common.lifecycle.LifecycleListener;
import com.valnolix.ads.common.lifecycle.LifecycleManager;
import com.valnolix.ads.common.lifecycle.SessionListener;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.utils.ImageLoader;
import com.valnolix.ads.common.utils.ViewImageLoadCallback;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.ValnoLixAssets;
import com.valnolix.ads.core.modle.AdConfig;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.modle.TaskInfo;
import com.valnolix.ads.core.ui.ImageBlurBackground;
import com.valnolix.ads.core.ui.ValnoLixVideoActivity;

public class RewardAdLayout extends BaseExpressLayout implements LifecycleListener, SessionListener, ValnoLixVideoActivity.VisibilityCallback {
    // View IDs
    private static final int REGION_TEXT_ID = 1002;

    // Pause reason flags
    private static final int PAUSE_BY_ACTIVITY_INVISIBLE = 1;
    /**
     * Each pause reason is its own bit (1, 2, 4), so several can be active at once in
     * countdownPauseReasons; for example, background plus second confirm gives 6.
     */
    private static final int PAUSE_BY_APP_BACKGROUND = 2;
    private static final int PAUSE_BY_SECOND_CONFIRM = 4;

    // Layout constants
    private static final int MARGIN_BOTTOM = 33;
    /**
     * Margins are in dp and are converted to pixels where they are used, mostly through
     * DensityUtils.dp.
     */
    private static final int MARGIN_AD_TOP = 14;
    private static final int MARGIN_TEN_DP = 10;
    private static final int MARGIN_APP_INFO_TOP = 24;
    private static final int MARGIN_APP_INFO_LEFT = 30;

    // Text sizes
    private static final int TEXT_SIZE_TITLE = 15;
    /**
     * These sizes go to TextView.setTextSize, which treats a bare number as sp.
     */
    private static final int TEXT_SIZE_DESC = 12;
    private static final int TEXT_SIZE_COUNTDOWN = 12;
    private static final int TEXT_SIZE_CTA = 11;

    // Icon size
    private static final int ICON_SIZE = 53;
    /**
     * Corner radius in dp for the app icon, and horizontal text padding passed to the countdown
     * view.
     */
    private static final int ICON_CORNER_RADIUS = 10;
    private static final int COUNTDOWN_PADDING_HORIZONTAL = 8;


    // Colors
    private static final int COLOR_WHITE_80 = Color.parseColor("#80FFFFFF");
    /**
     * The 80 prefix is the alpha byte, so the white and black fills are drawn at roughly half
     * opacity.
     */
    private static final int COLOR_BLACK_80 = Color.parseColor("#80000000");
    private static final int COLOR_TITLE = Color.parseColor("#262626");
    private static final int COLOR_DESC = Color.parseColor("#797979");
    private static final int COLOR_ICON_BG = Color.parseColor("#BDBDBD");

    // State constants
    private static final int STATE_WATCH_AD = 1;
    /**
     * secondState starts at STATE_WATCH_AD and moves to STATE_GET_REWARD only in showTask;
     * canGetReward reads it.
     */
    private static final int STATE_GET_REWARD = 2;

    // Views
    private CountdownView countdownView;
    /**
     * The CTA text view, kept so getHotRegionView can return it; release sets it to null.
     */
    private View ctaView;
    private SecondConfirmLayout secondConfirm;
    private CommonRewardTaskLayout taskLayout;

    // State fields
    private long preDuration = 0;// 累计时长 ms
    /**
     * preDuration adds up every accepted session report, and monitorTime is the task's required
     * time; both are in ms and are compared in onSessionTimeCalculated.
     */
    private int monitorTime;     // ms
    private Activity targetActivity;
    /**
     * One-shot gate: enableCalculatedSessionTime sets it, and the first matching session report
     * clears it, so each enable counts exactly one report.
     */
    private boolean isCalculatedSessionTime = false;
    /**
     * Makes sure monitorAdVisible registers only once, and tells detachFromLifecycle whether the
     * active-listener slot may need clearing.
     */
    private volatile boolean hadRegister = false;
    private int countdownPauseReasons = 0;
    private int secondState = STATE_WATCH_AD;

    // Flags
    private final boolean useShake;
    /**
     * Records whether the confirm layer itself paused a playing video, so that continueWatchAd
     * undoes only that pause.
     */
    boolean pauseVideoForSecondConfirm = false;
    /**
     * Set once the task panel takes over; while true, closing the confirm layer does not resume
     * the video.
     */
    private boolean pauseVideoForTask = false;
    final AdConfig adConfig;

    /**
     * adConfig is dereferenced at once, so it must not be null; the field and useShake are
     * assigned before initializeViews because addSkipView reads adConfig.duration and
     * setupCtaContent reads useShake.
     */
    public RewardAdLayout(Context context, AdItem ad, ValnoLixAdSlot slot, AdConfig adConfig) {
        super(context, ad, slot, adConfig);
        this.adConfig = adConfig;
        this.useShake = adConfig.isShakeEnabled();
        initializeViews(ad);
    }

    // ==================== View Initialization ====================

    private void initializeViews(AdItem ad) {
        // Lets child views draw past this layout's bounds instead of being cut off.
        setClipChildren(false);
        // Children are added in this order, so later ones draw on top: the bottom card is lowest
        // and the confirm layer is highest.
        addBottomView();
        addTaskView();
        addSkipView(this, ad);
        addAdvertisementView(this, ad.material.creativeId,
                Gravity.LEFT | Gravity.TOP,
                DensityUtils.dp(getContext(), MARGIN_TEN_DP),
                DensityUtils.dp(getContext(), MARGIN_AD_TOP));
        addConfirmView();
    }

    private void addAdvertisementView(ViewGroup parent, String creativeId, int gravity, int leftDp, int topDp) {
        AdvertisementView advertisementView = new AdvertisementView.Builder()
                .setBgColor("#80000000")
                .setTextColor("#80FFFFFF")
                .setCreativeId(creativeId)
                .build(parent.getContext());
        advertisementView.setLayoutParams(createAdvertisementLayoutParams(advertisementView, gravity, leftDp, topDp));
        parent.addView(advertisementView);
    }

    /**
     * Existing layout params are reused when present; a margin is set only on the sides the
     * gravity anchors to. For example, LEFT|TOP with 10dp and 14dp sets leftMargin and topMargin,
     * while a RIGHT gravity would put leftDp into rightMargin.
     */
    private FrameLayout.LayoutParams createAdvertisementLayoutParams(AdvertisementView view, int gravity, int leftDp, int topDp) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        lp.gravity = gravity;

        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            lp.leftMargin = leftDp;
        }
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            lp.rightMargin = leftDp;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            lp.topMargin = topDp;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            lp.bottomMargin = topDp;
        }

        return lp;
    }

    /**
     * A vertical card holding the app info row above the CTA text, pinned to the bottom of this
     * layout with a 33dp gap.
     */
    private void addBottomView() {
        LinearLayout bottom = new LinearLayout(getContext());
        bottom.setBackgroundResource(R.drawable.valnolix_reward_bottom_bg_white);
        bottom.setOrientation(LinearLayout.VERTICAL);
        addAppInfo(bottom, valnoLixAd);
        addCtaText(bottom);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = DensityUtils.dp(getContext(), MARGIN_BOTTOM);

        addView(bottom, lp);
    }

    private void addAppInfo(ViewGroup parent, AdItem ad) {
        LinearLayout container = new LinearLayout(parent.getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);

        addIconView(container, ad);
        addInfoView(container, ad);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = DensityUtils.dp(getContext(), MARGIN_APP_INFO_TOP);
        lp.leftMargin = DensityUtils.dp(getContext(), MARGIN_APP_INFO_LEFT);

        parent.addView(container, lp);
    }

    /**
     * A 53dp square icon with 10dp rounded corners; its grey background stays visible while the
     * image loads or when no URL is given.
     */
    private void addIconView(ViewGroup parent, AdItem ad) {
        RoundImageView iconImg = new RoundImageView(parent.getContext());
        iconImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconImg.setBackgroundColor(COLOR_ICON_BG);

        iconImg.setCornerParams(DensityUtils.dp(parent.getContext(), ICON_CORNER_RADIUS));
        loadIconImage(iconImg, ad.material.iconUrl);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                DensityUtils.dp(parent.getContext(), ICON_SIZE),
                DensityUtils.dp(parent.getContext(), ICON_SIZE));
        lp.gravity = Gravity.CENTER;

        parent.addView(iconImg, lp);
    }

    private ImageView createIconView(Context context) {
        ImageView iconImg = new ImageView(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(COLOR_ICON_BG);
        background.setCornerRadius((int) (context.getResources().getDisplayMetrics().density * ICON_CORNER_RADIUS + 0.5f));
        iconImg.setBackground(background);
        return iconImg;
    }

    /**
     * A null or empty URL skips loading and leaves only the placeholder background.
     */
    private void loadIconImage(ImageView iconImg, String iconUrl) {
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }

        ImageLoader loader = ImageLoader.getInstance();
        loader.load(iconUrl, iconImg, new ViewImageLoadCallback(iconImg));
    }

    /**
     * A column of app name over title, each 10dp from the icon; either row is left out when its
     * text is empty.
     */
    private void addInfoView(ViewGroup parent, AdItem ad) {
        LinearLayout infoLayout = new LinearLayout(getContext());
        infoLayout.setOrientation(LinearLayout.VERTICAL);

        addAppNameView(infoLayout, ad.material.appName, 10, 0);
        addTitleView(infoLayout, ad.material.title, 10, 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        infoLayout.setLayoutParams(params);

        parent.addView(infoLayout);
    }

    private void addAppNameView(ViewGroup parent, String appName, int leftDp, int topDp) {
        if (TextUtils.isEmpty(appName)) {
            return;
        }

        TextView txtAppName = createSingleLineTextView(parent.getContext(), appName, COLOR_TITLE, TEXT_SIZE_TITLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = DensityUtils.dp(parent.getContext(), leftDp);
        lp.topMargin = DensityUtils.dp(parent.getContext(), topDp);
        parent.addView(txtAppName, lp);
    }

    private void addTitleView(ViewGroup container, String title, int leftDp, int topDp) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        TextView txtTitle = createSingleLineTextView(container.getContext(), title, COLOR_DESC, TEXT_SIZE_DESC);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = DensityUtils.dp(container.getContext(), leftDp);
        lp.topMargin = DensityUtils.dp(container.getContext(), topDp);
        container.addView(txtTitle, lp);
    }

    /**
     * Long text is cut to one line and ends in an ellipsis.
     */
    private TextView createSingleLineTextView(Context context, String text, int textColor, int textSize) {
        TextView txt = new TextView(context);
        txt.setText(text);
        txt.setMaxLines(1);
        txt.setEllipsize(TextUtils.TruncateAt.END);
        txt.setTextColor(textColor);
        txt.setTextSize(textSize);
        return txt;
    }

    /**
     * The reference is kept after adding the view, so getHotRegionView returns this same view.
     */
    private void addCtaText(ViewGroup parent) {
        TextView ctaTxt = createCtaTextView();
        setupCtaContent(ctaTxt);
        parent.addView(ctaTxt);
        this.ctaView = ctaTxt;
    }

    private TextView createCtaTextView() {
        TextView txt = new TextView(getContext());
        txt.setId(REGION_TEXT_ID);
        txt.setTextColor(Color.WHITE);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_CTA);
        txt.setGravity(Gravity.CENTER);
        txt.setBackgroundResource(R.drawable.valnolix_region_bg_blue);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 10dp margin on every side around the CTA text.
        int margin = DensityUtils.dp(getContext(), 10);
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        txt.setLayoutParams(lp);

        return txt;
    }

    /**
     * The countdown is created, styled, wired to its listeners and started here during
     * construction, before it is added to its parent.
     */
    private void addSkipView(ViewGroup parent, AdItem ad) {
        Context context = parent.getContext();

        countdownView = new CountdownView(context);
        countdownView.setDuration(adConfig.duration);
        setupCountdownViewStyle();
        setupCountdownViewClickListener();
        setupCountdownListener(ad);
        countdownView.start();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.rightMargin = DensityUtils.dp(context, MARGIN_TEN_DP);
        // The top margin is computed inline as 10 times the screen density, rounded by adding 0.5;
        // for example, density 3 gives 30 px.
        int marginTop = (int) (MARGIN_TEN_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        lp.topMargin = marginTop;

        parent.addView(countdownView, lp);
    }

    private void setupCountdownViewStyle() {
        countdownView.setTextColor(COLOR_WHITE_80);
        countdownView.setTextSize(TEXT_SIZE_COUNTDOWN);
        countdownView.setBgColor(COLOR_BLACK_80);
        countdownView.setUseDefaultSize(false);
        countdownView.setTextAlign(2);
        countdownView.setTextPaddingHorizontal(COUNTDOWN_PADDING_HORIZONTAL);
        // This formatter applies to the first countdown only; updateSkipView swaps in
        // ExperienceTextFormatter once the task starts.
        countdownView.setTextFormatter(new RewardSkipTextFormatter());
    }

    private void setupCountdownViewClickListener() {
        countdownView.setOnClickListener(new CountdownClickListener(this));
    }

    private void setupCountdownListener(AdItem ad) {
        // The listener gets this layout and the ad item; its ticks come back through
        // handleCountdownCallback.
        countdownView.setCountdownListener(new RewardCountdownListener(this, ad));
    }

    /**
     * With shake enabled, the CTA shows a phone-shake icon next to two lines of prompt text;
     * otherwise it shows the text alone.
     */
    private void setupCtaContent(TextView txt) {
        if (useShake) {
            TextViewImageHelper.setIcon(txt, ValnoLixAssets.getImageDrawable("valnolix/ic_phone_shake.png"),
                    new Pair<>(19.0F, 15.0F),
                    "摇一摇或点击广告\n跳转三方应用或者打开落地页",
                    1, 0, 0);
        } else {
            txt.setText("点击广告\n跳转三方应用或者打开落地页");
        }
    }

// ==================== Task View ====================

    private void addTaskView() {
        // Without an active task, taskLayout stays null, so getBiuBiuView returns null and
        // task-related methods have no panel to show.
        if (!hadTask()) {
            return;
        }

        taskLayout = new CommonRewardTaskLayout(getContext(), valnoLixAd, adConfig);
        // The panel stays hidden until showTask makes it visible.
        taskLayout.setVisibility(View.GONE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        addView(taskLayout, lp);
    }

    /**
     * A task counts as present only when taskInfo is non-null and its status equals 1.
     */
    private boolean hadTask() {
        TaskInfo taskInfo = valnoLixAd.setting.taskInfo;
        return taskInfo != null && taskInfo.status == 1;
    }

// ==================== Confirm View ====================

    private void addConfirmView() {
        // The confirm layer starts hidden; its button actions come back to this layout through
        // RewardConfirmCallback.
        secondConfirm = new SecondConfirmLayout(getContext(),  adConfig);
        secondConfirm.setVisibility(View.GONE);
        secondConfirm.setCallback(createSecondConfirmCallback());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        addView(secondConfirm, lp);
    }

    private SecondConfirmLayout.ActionCallback createSecondConfirmCallback() {
        return new RewardConfirmCallback(this);
    }

// ==================== View Getters ====================

    public View getBiuBiuView() {
        if (taskLayout != null) {
            return taskLayout.getCtaView();
        }
        return null;
    }

    @Override
    public View getHotRegionView() {
        return ctaView;
    }

    /**
     * Returns the confirm layer's reward container, or null after release.
     */
    public View getRewardView() {
        if (secondConfirm != null) {
            return secondConfirm.getRewardContainer();
        }
        return null;
    }

    @Override
    public ShakeView getShakeView() {
        return null;
    }

// ==================== Countdown Control ====================

    private void pauseCountdown(int reason) {
        countdownPauseReasons |= reason;
        if (countdownView != null) {
            countdownView.pause();
        }
    }

    /**
     * The countdown resumes only when no reason bits remain. For example, with 6 set,
     * hideSecondConfirm clears 4 and leaves 2, so it stays paused; onAppForegrounded then clears
     * 2, reaching 0, and it resumes.
     */
    private void resumeCountdown(int reason) {
        countdownPauseReasons &= ~reason;

        if (countdownPauseReasons != 0) {
            AdLog.debug("countdown stays paused, reasons: " + countdownPauseReasons);
            return;
        }

        if (countdownView != null) {
            countdownView.resume();
        }
    }

// ==================== Second Confirm Control ====================

    final void hideSecondConfirm() {
        if (secondConfirm != null) {
            secondConfirm.setVisibility(View.GONE);
        }
        resumeCountdown(PAUSE_BY_SECOND_CONFIRM);
    }

    /**
     * 展示二次确认弹层需暂停视频。
     */
    private void pauseRewardVideoForSecondConfirm() {
        // The flag is reset first so an earlier true value does not carry over; it becomes true
        // only if the video was actually playing.
        pauseVideoForSecondConfirm = false;
        if (getVideoView() != null && getVideoView().isPlaying()) {
            pauseVideoForSecondConfirm = true;
            getVideoView().pause();
        }
    }

    private void resumeRewardVideoForSecondConfirm() {
        // Resumes only if this layer caused the pause, the task has not taken over, the video
        // reports itself resumable, and it is not already playing.
        if (pauseVideoForSecondConfirm) {
            pauseVideoForSecondConfirm = false;
            if (!pauseVideoForTask && getVideoView() != null && getVideoView().resumable) {
                if (!getVideoView().isPlaying()) {
                    getVideoView().resume();
                }
            }
        }
    }

// ==================== Lifecycle Callbacks ====================

    @Override
    public void onHostActivityVisible() {
        // Clears only the visibility bit; the countdown stays paused while another reason is still
        // set.
        resumeCountdown(PAUSE_BY_ACTIVITY_INVISIBLE);
    }

    @Override
    public void onHostActivityInvisible() {
        pauseCountdown(PAUSE_BY_ACTIVITY_INVISIBLE);
    }

// ==================== Session Callbacks ====================

    @Override
    public void onSessionTimeCalculated(Activity activity, long duration) {
        // A null activity passes this check; a report from any activity other than targetActivity
        // is ignored.
        if (activity != null && !activity.equals(targetActivity)) {
            return;
        }

        if (!isCalculatedSessionTime) {
            return;
        }

        isCalculatedSessionTime = false;
        preDuration += duration;

        // For example, monitorTime 15000 with preDuration 6400 gives leftTime 8600 ms, then 8 s,
        // so the panel shows 9 and switches to fail; preDuration 16000 clamps leftTime to 0 and
        // counts as success.
        int leftTime = (int) Math.max(0, monitorTime - preDuration);
        // The countdown view receives the remaining time in ms before that value is converted to
        // seconds.
        countdownView.manuUpdate(leftTime);
        leftTime = leftTime / 1000;
        int lastCountTime = leftTime + 1;

        if (leftTime == 0) {
            handleTaskSuccess();
        } else {
            taskLayout.switchFail();
            taskLayout.updateLeftTime(lastCountTime);
        }

        AdLog.debug("Session time calculated - duration: " + duration + "ms, monitorTime: " + monitorTime
                + "ms, preDuration: " + preDuration + "ms");
    }

    @Override
    public void onSessionEnded(Activity activity, long duration) {
        // Ending a session only logs here; progress is counted in onSessionTimeCalculated.
        AdLog.debug("Session ended - duration: " + duration + "ms, monitorTime: " + monitorTime + "ms");
    }

// ==================== Task Control ====================

    public void showTask() {
        // Moving to the task hides the confirm layer, changes its button text to the claim-reward
        // wording, and sets the state so canGetReward returns true from then on.
        if (secondConfirm != null) {
            hideSecondConfirm();
            secondConfirm.updateRewardText("领取奖励");
            secondState = STATE_GET_REWARD;
        }

        // The GONE check makes this block run only once; the business-paused flag is set on the
        // video before a playing video is paused.
        if (taskLayout != null && taskLayout.getVisibility() == View.GONE) {
            taskLayout.setVisibility(View.VISIBLE);
            pauseVideoForTask = true;
            if (getVideoView() != null) {
                getVideoView().setBusinessPaused(true);
            }
            pauseRewardVideo();
        }
    }

    private void pauseRewardVideo() {
        if (getVideoView() != null && getVideoView().isPlaying()) {
            getVideoView().pause();
        }
    }

    /**
     * The pause bit is set on every call, but the video is paused and the layer shown only when
     * the layer exists and is currently hidden.
     */
    public void showSecondConfirm() {
        pauseCountdown(PAUSE_BY_SECOND_CONFIRM);
        if (secondConfirm != null && secondConfirm.getVisibility() == View.GONE) {
            pauseRewardVideoForSecondConfirm();
            secondConfirm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A finished countdown reports code 2 to the skip listener, if one is set; each earlier tick
     * passes the elapsed time on to the task trigger check.
     */
    final void handleCountdownCallback(AdItem ad, int totalTime, boolean isFinished) {
        if (isFinished) {
            if (adConfig.skipListener != null) {
                adConfig.skipListener.onFinish(2);
            }
        } else {
            handleTaskTrigger(ad, totalTime);
        }
    }

    private void handleTaskTrigger(AdItem ad, int totalTime) {
        if (!hadTask()) {
            return;
        }

        TaskInfo taskInfo = ad.setting.taskInfo;
        // triggerTime and duration are read in seconds and scaled to ms. For example, triggerTime
        // 5 becomes 5000, so the tick whose totalTime reaches 5000 starts a task, and duration 15
        // makes monitorTime 15000.
        int triggerTime = (int) (taskInfo.triggerTime * 1000);

        if (totalTime >= triggerTime) {
            countdownView.stop();
            monitorTime = (int) (taskInfo.duration * 1000);
            updateSkipView(monitorTime);
            showTask();
            monitorAdVisible();
        }
    }

    /**
     * Marks the panel as succeeded and reports code 1 to the skip listener, if one is set.
     */
    private void handleTaskSuccess() {
        taskLayout.switchSuccess();
        if (adConfig.skipListener != null) {
            adConfig.skipListener.onFinish(1);
        }
    }

    /**
     * The duration is in ms and the panel gets whole seconds; for example, 15000 shows 15.
     */
    private void updateSkipView(int duration) {
        countdownView.setDuration(duration);
        taskLayout.updateLeftTime(Math.max(0, duration / 1000));
        countdownView.setTextFormatter(new ExperienceTextFormatter(duration));
    }

// ==================== Lifecycle Monitoring ====================

    private void monitorAdVisible() {
        // Runs once: this layout is removed from the manager's listener list and placed in its
        // activeListener slot instead.
        if (!hadRegister) {
            hadRegister = true;
            LifecycleManager.getInstance().removeListener(this);
            LifecycleManager.getInstance().activeListener = this;
        }
    }

// ==================== Public Methods ====================

    public void setTargetActivity(Activity activity) {
        this.targetActivity = activity;
        if (activity instanceof ValnoLixVideoActivity) {
            ((ValnoLixVideoActivity) activity).setVisibilityCallback(this);
        }
        LifecycleManager.getInstance().addListener(this);
    }

    /**
     * Enabling also closes a visible confirm layer, which clears its countdown pause bit but
     * leaves the video as it is.
     */
    public void enableCalculatedSessionTime(boolean enable) {
        this.isCalculatedSessionTime = enable;
        if (secondConfirm != null && secondConfirm.getVisibility() == View.VISIBLE) {
            hideSecondConfirm();
        }
    }

    /**
     * True only after showTask has run with a confirm layer present.
     */
    public boolean canGetReward() {
        return secondState == STATE_GET_REWARD;
    }


    /**
     * Hides the layer first, then resumes the video only if the layer had paused it.
     */
    public void continueWatchAd() {
        hideSecondConfirm();
        resumeRewardVideoForSecondConfirm();
    }


// ==================== App Lifecycle Events ====================

    @Override
    public void onAppBackgrounded() {
        // Sets the background bit; onAppForegrounded clears it but resumes only if no other bit is
        // still set.
        pauseCountdown(PAUSE_BY_APP_BACKGROUND);
    }

    @Override
    public void onAppForegrounded() {
        resumeCountdown(PAUSE_BY_APP_BACKGROUND);
    }

    // ==================== Cleanup ====================

    public void release() {
        // Any error is logged and swallowed; detachFromLifecycle sits in finally so listener
        // removal still runs if an earlier step throws.
        try {
            ImageBlurBackground.releaseInTree(getAdView());

            if (countdownView != null) {
                countdownView.stop();
                countdownView = null;
            }

            if (secondConfirm != null) {
                secondConfirm.setVisibility(GONE);
                secondConfirm = null;
            }
            pauseVideoForSecondConfirm = false;

            if (taskLayout != null) {
                taskLayout.setVisibility(GONE);
                taskLayout = null;
            }
            // Clears the business-paused flag that showTask set, so the video is not left held in
            // that state.
            if (getVideoView() != null) {
                getVideoView().setBusinessPaused(false);
            }
            pauseVideoForTask = false;
            ctaView = null;

            AdLog.debug("Resources released successfully");
        } catch (Throwable e) {
            AdLog.error("Error releasing resources: " + e.getMessage());
        } finally {
            detachFromLifecycle();
        }
    }

    /**
     * The active-listener slot is cleared only if it still points to this layout, so a newer
     * registrant is left alone.
     */
    private void detachFromLifecycle() {
        try {
            if (hadRegister) {
                if (LifecycleManager.getInstance().activeListener == this) {
                    LifecycleManager.getInstance().activeListener = null;
                }
                hadRegister = false;
            }
            LifecycleManager.getInstance().removeListener(this);

            if (targetActivity instanceof ValnoLixVideoActivity) {
                ((ValnoLixVideoActivity) targetActivity).setVisibilityCallback(null);
            }
        } catch (Throwable e) {
            AdLog.error("Error detaching lifecycle: " + e.getMessage());
        } finally {
            // Runs even after an error, so no activity reference or pause bits are left behind.
            targetActivity = null;
            countdownPauseReasons = 0;
        }
    }
}
