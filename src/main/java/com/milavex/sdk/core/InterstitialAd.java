/*
 * Shows a full-screen interstitial page. onShow calls showInterstitial, which works out the
 * mcr-eligible unit and the video and sound state from the bundle's uuidList. It then builds one
 * InterstitialAdView for the page's adUnit, inflates the container with close, skip and sound
 * controls, and starts the skip countdown. When uuidList holds more than one uuid, a
 * RotationStartTask is posted after countdownMillis; startRotation then alternates views by
 * adIndex % 2 and repeats every 2 × countdownMillis. Lifecycle callbacks gate switching through
 * the running flag, pause and resume the skip timer, and cancel both timers on destroy. Static
 * accessors let the separate listener and task classes read and change this private state.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.milavex.sdk.R;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InterstitialAd extends AdPageBase {

    /**
     * Ad views in creation order; switchAd and getCurrentAdUnit address them by adIndex % 2, so
     * only positions 0 and 1 are ever picked.
     */
    private final List<InterstitialBase> ads = new ArrayList<>();
    protected int adSwitchInterval;
    private InterstitialBase currentAd;
    private FrameLayout container;
    /**
     * Number of switchAd calls so far; it keeps growing and is reduced modulo 2 wherever it
     * selects a view or a uuid.
     */
    private int adIndex;
    /**
     * Current scheduled rotation delay in milliseconds.
     */
    private int countdownMillis = 2;
    /**
     * Skip layout group.
     */
    private RelativeLayout skipGroup;
    /**
     * Text label shown by the skip button.
     */
    private TextView skipText;
    /**
     * Clickable skip button container.
     */
    private LinearLayout skipLayout;
    /**
     * Close button container.
     */
    private LinearLayout closeLayout;
    /**
     * Container for both the sound toggle and skip button.
     */
    private LinearLayout soundAndSkipLayout;
    /**
     * Sound on/off button.
     */
    private ImageView soundImage;
    // Interstitial display state and countdown data.
    /**
     * Skip countdown timer.
     */
    protected CountDownTimer2 timer;
    /**
     * Repeating rotation task; cancelled in onDestroy.
     */
    private DismissTask rotationTask;
    /**
     * False while paused; ad switching only posts while this is true.
     */
    private boolean running = true;
    /**
     * Written through setPaused and read through isPaused; startCountdown clears it whenever a new
     * skip countdown begins.
     */
    private boolean paused = false;
    /**
     * When set, onResume starts the rotation if no ad was switched yet.
     */
    private boolean autoStart = false;
    /**
     * Index of the first unit that passes the mcr check, or -1.
     */
    private int currentUnitIndex = -1;
    /**
     * Set once by clearMcr; afterwards no unit counts as the current one.
     */
    private boolean closed = false;
    /**
     * True when any unit of this page is a video ad.
     */
    private boolean videoAd = false;
    /**
     * Sound state handed to each ad view's player.
     */
    private boolean soundEnabled = true;
    /**
     * Current interstitial ad unit.
     */
    private final MilavexAdUnit adUnit;
    /**
     * UUIDs of the units shown by this page, read from the bundle.
     */
    private ArrayList uuidList;

    /**
     * Only landscape pages (adUnit present and not portrait) get the fix, and only once skipGroup
     * and currentAd exist, so a call before showInterstitial does nothing; the LayoutFixTask runs
     * later from skipGroup's message queue, not inline.
     */
    private void postLayoutFix() {
        if (adUnit == null || adUnit.isPortrait()) return;
        if (skipGroup == null || currentAd == null) return;

        skipGroup.post(new LayoutFixTask(this));
    }

    /**
     * The order matters: eligibility and sound flags are computed first because the
     * InterstitialAdView constructor and applySoundState read them, then controls are bound,
     * countdown and rotation are scheduled, and the view tree is attached before postLayoutFix
     * checks skipGroup and currentAd.
     */
    private void showInterstitial() {
        currentUnitIndex = -1;
        boolean found = false;
        if (uuidList != null && !uuidList.isEmpty()) {
            // Takes the first uuid whose unit exists, is not a download-interaction unit and
            // passes the mcr check; the break ignores any later match.
            for (int i = 0; i < uuidList.size(); i++) {
                MilavexAdUnit unit = AdLoader2.getByUuid((String) uuidList.get(i));
                if (unit != null && !unit.downloadInteractionType() && AdConfigUtils.isMcrEnabled(unit)) {
                    currentUnitIndex = unit.index;
                    found = true;
                    break;
                }
            }
        }
        // Falls back to the page's own adUnit only when no listed unit qualified, so
        // currentUnitIndex stays -1 if neither does.
        if (!found && adUnit != null && !adUnit.downloadInteractionType() && AdConfigUtils.isMcrEnabled(adUnit)) {
            currentUnitIndex = adUnit.index;
        }

        MilavexAdUnit videoAdUnit = null;
        videoAd = false;
        // The page's own unit wins the video check; the uuid list is scanned only when it is not a
        // video ad, and the first video unit found there is used.
        if (adUnit != null && adUnit.isVideoAd()) {
            videoAd = true;
            videoAdUnit = adUnit;
        }
        if (uuidList != null && !uuidList.isEmpty() && videoAdUnit == null) {
            for (Object uuid1 : uuidList) {
                String uuid = (String) uuid1;
                MilavexAdUnit unit = AdLoader2.getByUuid(uuid);
                if (unit != null && unit.isVideoAd()) {
                    videoAd = true;
                    videoAdUnit = unit;
                    break;
                }
            }
        }

        // soundEnabled is true when there is no video unit, when its config is not AdUnitSettings,
        // or when its volume level is 0; for example a video unit with AdUnitSettings volume 5
        // gives false.
        soundEnabled = (videoAdUnit == null) || !(videoAdUnit.getAdConfig() instanceof AdUnitSettings) || ((AdUnitSettings) videoAdUnit.getAdConfig()).getVolumeLevel() == 0;

        // The view is told it is the current unit only when the page is not closed and adUnit's
        // index equals the index chosen above, the same test isCurrentUnit applies.
        currentAd = new InterstitialAdView(this.context, adUnit, !closed && adUnit != null && adUnit.index == this.currentUnitIndex);
        applySoundState(currentAd);
        currentAd.adListener = new AdActivityListener(this);
        currentAd.clickListener = new InterstitialClickListener(this);
        ads.add(currentAd);
        // 在创建时就绑定关闭/跳过布局
        View view = LayoutInflater.from(context).inflate(R.layout.milavex_layout_interstitial_container, null);
        container = view.findViewById(R.id.container);

        skipGroup = (RelativeLayout) view.findViewById(R.id.milavex_interstitial_skip_group);
        closeLayout = (LinearLayout) view.findViewById(R.id.milavex_interstitial_close_ll);
        soundImage = (ImageView) view.findViewById(R.id.milavex_interstitial_sound_image);
        soundAndSkipLayout = (LinearLayout) view.findViewById(R.id.milavex_interstitial_sound_and_skip_layout);
        skipLayout = (LinearLayout) view.findViewById(R.id.milavex_interstitial_skip_ll);
        skipText = (TextView) view.findViewById(R.id.milavex_interstitial_skip_text);

        closeLayout.setOnClickListener(new CloseClickListener(this));
        // bindCloseButton catches its own failures, so setupSkipButton still runs; anything
        // setupSkipButton throws is dropped here and no countdown is started.
        try {
            bindCloseButton(view);
            // 设置跳过按钮可见性
            setupSkipButton();
        } catch (Exception e) {
        }

        // The unit's "bct" extra is clamped to at least 2 and then turned into milliseconds: a
        // "bct" of 5 gives 5000 ms, while 0 or 1 gives 2000 ms; the inner assignment is
        // overwritten by the outer one.
        this.countdownMillis = Math.max(
                this.countdownMillis = AdConfigUtils.getInt(adUnit.getAd().extra, "bct"),
                2) * 1000;
        // Rotation is scheduled only for two or more uuids; a single-ad page never switches views.
        if (uuidList != null && uuidList.size() > 1) {
            RotationStartTask r = new RotationStartTask(this);
            this.container.postDelayed(r, this.countdownMillis);
        }

        // The ad view goes into the container before the inflated tree joins the root layout, and
        // postLayoutFix runs last so both skipGroup and currentAd are set.
        this.container.addView(this.currentAd);

        this.getRootLayout().addView(view, new ViewGroup.LayoutParams(-1, -1));
        postLayoutFix();
    }


    /**
     * Picks the view at adIndex % 2 and advances adIndex even when not running, so a switch
     * skipped during a pause still moves the alternation; for example adIndex 0 shows ads[0] and
     * leaves adIndex at 1. Any exception, such as from a null container after onDestroy, is
     * swallowed and that switch is dropped.
     */
    private void switchAd() {
        try {
            final InterstitialBase ad = this.ads.get(this.adIndex % 2);
            ++this.adIndex;
            if (this.running) {
                this.container.post(new AdShowTask(this, ad));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Switches once at once, then repeats DismissTask with a first delay and period of twice
     * countdownMillis; with countdownMillis 3000 it fires at 6 s, 12 s and so on, and rotationTask
     * keeps it so onDestroy can cancel it.
     */
    private void startRotation() {
        try {
            this.switchAd();
            DismissTask task = new DismissTask(this);
            rotationTask = task;
            // The cast to long happens before the multiplication, so doubling a large countdown
            // cannot overflow int.
            long repeatMillis = (long) this.countdownMillis * 2L;
            ThreadUtils.schedule(task, repeatMillis, repeatMillis);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        // currentAd is null until showInterstitial runs, so before then this does nothing.
        if (currentAd != null) {
            currentAd.onClose();
        }
    }

    @Override
    public void onShow() {
        try {
            super.onShow();
            beforeShow();

            showInterstitial();

            // The report is skipped only without an adUnit, since getSessionManager otherwise
            // creates and stores a manager on the unit.
            if (this.getSessionManager() != null) {
                AdEventSource sessionManager = this.getSessionManager();
                ((AdLoader) sessionManager).report(adUnit, "show", buildReportMap(adUnit));
            }
            // With delayed show, DelayShowTask acts after the configured delay; otherwise the show
            // action is sent here at most once per unit, using the same showToMediaCallBack guard
            // as sendShowCallback.
            if (AdConfigUtils.isDelayShow(adUnit)) {
                AdLog.debug("delayShow inter enter");
                ThreadUtils.runDelayed((ThreadUtils.Task) new DelayShowTask(this), AdConfigUtils.getShowDelay(adUnit));
            } else if (!adUnit.showToMediaCallBack) {
                adUnit.showToMediaCallBack = true;
                sendAction("action.reward.video.show");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        // Each view gets bindContent before the list is cleared; container is nulled and both the
        // skip timer and the rotation task are cancelled before the base class tears down, so
        // later switchAd posts fail inside its try and are dropped.
        for (InterstitialBase ad : ads) {
            ad.bindContent();
        }
        ads.clear();
        container = null;
        if (timer != null) timer.cancel();
        if (rotationTask != null) rotationTask.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // running is cleared first, so any switchAd during the pause advances adIndex without
        // posting a view change.
        running = false;

        if (timer != null) timer.pause();

        if (currentAd != null) {
            currentAd.onAttached();
        }
    }

    @Override
    public void onResume() {
        running = true;

        // Rotation starts from here only if autoStart was set and no switch has happened yet
        // (adIndex 0); running is already true, so that first switchAd really posts.
        if (autoStart && adIndex < 1) {
            startRotation();
        }

        if (timer != null) timer.resume();

        if (currentAd != null) {
            currentAd.onDetached();
        }
    }

    // 获取SessionManager，没有时新建并保存
    public AdEventSource getSessionManager() {
        // Returns null without an adUnit; otherwise a newly created AdLoader is stored on the
        // unit, so later calls return that same instance.
        AdEventSource sessionManager = null;
        if (this.adUnit != null) {
            sessionManager = this.adUnit.getSessionManager();
            if (sessionManager == null) {
                sessionManager = new AdLoader();
                this.adUnit.setSessionManager(sessionManager);
            }
        }
        return sessionManager;
    }

    /**
     * Any previous timer is cancelled and reset first so it stops ticking before a new one
     * replaces it. A skipTotalTime of 100 shows close at once; a delayFlag above 100 ms with a
     * unit total above 1 hides skip and leaves it to SkipDelayTask after delayFlag ms; any other
     * value goes to startCountdown, so 5 gives a 5 s countdown.
     */
    public void setupSkipButton() {
        if (timer != null) {
            timer.cancel();
            timer.reset();
        }
        int total = adUnit.skipTotalTime;

        // 特殊处理：直接显示关闭图标
        if (total == 100) {
            updateSkipVisibility(true);
            return;
        }

        if (adUnit.delayFlag > 100 && adUnit.total > 1) {
            skipLayout.setVisibility(View.GONE);
            container.postDelayed(new SkipDelayTask(this),
                    adUnit.delayFlag);
            return;
        }
        startCountdown(total);
    }

    /**
     * Starts from AdUnitHelper's params for the unit's config and adds paging and pricing fields;
     * rPrice is added only when interValue exceeds the price, and disableShake only as 1 when the
     * request sets it. An exception after the base map exists returns whatever was added so far.
     */
    @NonNull
    private HashMap buildReportMap(MilavexAdUnit adUnit) {
        HashMap map = AdUnitHelper.buildParams(adUnit, adUnit.getAdConfig().mapValue());
        try {
            AdConfigUtils.putReportParams(adUnit, map);
            map.put("total", adUnit.total);
            map.put("index", adUnit.index);
            map.put("rTotal", adUnit.realTotal);
            map.put("price_t", adUnit.calcType);
            map.put("skip_d", adUnit.delayFlag);
            if (adUnit.interValue > adUnit.getPrice()) {
                map.put("rPrice", adUnit.getPrice());
            }
            if (adUnit.getAdRequest() != null && adUnit.getAdRequest().disableShake) {
                map.put("disableShake", 1);
            }
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * time is in seconds: 5 becomes a 5000 ms countdown ticking every 500 ms into
     * SkipCountdownListener, with init called before start. Zero or negative shows close
     * immediately, and then no skip click listener is attached.
     */
    private void startCountdown(int time) {
        int total = time * 1000;
        if (total > 0) {
            paused = false;
            timer = new CountDownTimer2(total, 500L);
            timer.setListener(new SkipCountdownListener(this));
            timer.init();
            timer.start();
            skipLayout.setOnClickListener(new SkipClickListener(this));
        } else {
            updateSkipVisibility(true);
        }
    }


    /**
     * Reads close_position from the config, which must be AdUnitSettings, sizes the close text by
     * closeStyle (1 gives 12 sp, 2 gives 8 sp, anything else 10 sp), positions the controls and
     * sets the sound icon. Any Throwable, including a failed cast, is logged and sent to
     * CrashReporter instead of propagating.
     */
    public void bindCloseButton(View view) {
        try {
            int close_position = ((AdUnitSettings) this.adUnit.getAdConfig()).close_position;
            int close_style = adUnit.closeStyle;
            soundImage.getLayoutParams();

            AdLog.info("-------close_style: Inter " + close_style);
            // 动态设置关闭按钮样式
            TextView closeText = view.findViewById(R.id.milavex_interstitial_close_text);
            switch (close_style) {
                case 1:
                    if (closeText != null) closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    break;
                case 2:
                    if (closeText != null) closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                    break;
                case 3:
                    if (closeText != null) closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    break;
                default:
                    if (closeText != null) closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    break;
            }

            updateCloseLayout(close_position);
            // The icon call gets 1 when soundEnabled is false and 0 when it is true, plus whether
            // the page has a video ad.
            SoundToggleHelper.setSoundIcon(soundImage, videoAd, !soundEnabled ? 1 : 0, new SoundToggleListener(this));
        } catch (Throwable e) {
            AdLog.error("InterstitialView layout skip error: ", e);
            CrashReporter.report("InterstitialView layout skip " + e);
        }
    }

    /**
     * close_position 1 puts close at top-left and the sound/skip group at top-right; any other
     * value mirrors that. Every placement keeps a 10 dp top margin and 10 dp at the outer edge,
     * except close on the right, which gets 5 dp; each params object is changed only when it is
     * RelativeLayout params.
     */
    private void updateCloseLayout(int close_position) {
        boolean isTrue = close_position == 1;
        // 设置关闭布局
        if (closeLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams closeLayoutParam = (RelativeLayout.LayoutParams) closeLayout.getLayoutParams();
            // Horizontal rules are cleared first; otherwise a left rule from the layout or an
            // earlier call could stay next to the new right rule.
            resetRules(closeLayoutParam);
            closeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            if (isTrue) {
                closeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                closeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
                applyMargins(closeLayoutParam,
                        DensityUtils.dp2px(10f), DensityUtils.dp2px(10f),
                        0, 0);
            } else {
                closeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_END);
                applyMargins(closeLayoutParam,
                        0, DensityUtils.dp2px(10f),
                        DensityUtils.dp2px(5f), 0);
            }
            closeLayout.setLayoutParams(closeLayoutParam);
        }

        // 设置声音按钮布局
        if (soundAndSkipLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams soundLayoutParam = (RelativeLayout.LayoutParams) soundAndSkipLayout.getLayoutParams();
            resetRules(soundLayoutParam);
            soundLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // 清除原有的内边距
            soundAndSkipLayout.setPadding(0, 0, 0, 0);

            if (isTrue) {
                soundLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                soundLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_END);
                applyMargins(soundLayoutParam,
                        0, DensityUtils.dp2px(10f),
                        DensityUtils.dp2px(10f), 0);
            } else {
                soundLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                soundLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
                applyMargins(soundLayoutParam,
                        DensityUtils.dp2px(10f), DensityUtils.dp2px(10f),
                        0, 0);
            }
            soundAndSkipLayout.setLayoutParams(soundLayoutParam);
        }
    }

    /**
     * An anchor of 0 turns each horizontal alignment rule off; ALIGN_PARENT_TOP and other vertical
     * rules are left as they are.
     */
    private void resetRules(RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
    }

    /**
     * Start and end margins get the same values as left and right because, once set, relative
     * margins take precedence over the absolute ones when layout resolves them.
     */
    private void applyMargins(RelativeLayout.LayoutParams params, int left, int top, int right, int bottom) {
        params.setMargins(left, top, right, bottom);
        params.setMarginStart(left);
        params.setMarginEnd(right);
    }

    /**
     * Skips views that are null or have no adModel; otherwise pushes the page-wide soundEnabled
     * flag into that view's model.
     */
    private void applySoundState(InterstitialBase ad) {
        if (ad == null || ad.adModel == null) {
            return;
        }
        ad.adModel.applySound(soundEnabled);
    }

    /**
     * The two controls are mutually exclusive: true shows close and hides skip, false does the
     * reverse.
     */
    private void updateSkipVisibility(boolean showClose) {
        closeLayout.setVisibility(showClose ? View.VISIBLE : View.GONE);
        skipLayout.setVisibility(showClose ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks up the uuid at adIndex % 2; a null or too-short uuidList, or any other failure, yields
     * null.
     */
    @Override
    public MilavexAdUnit getCurrentAdUnit() {
        MilavexAdUnit milavexAdUnit = null;
        try {
            milavexAdUnit = AdLoader2.getByUuid((String) uuidList.get(adIndex % 2));
        } catch (Exception e) {
        }
        return milavexAdUnit;
    }

    /**
     * The window requests come before initPage, and the orientation passed to it is derived from
     * adUnit; uuidList is read under the key "uuidList" only when a bundle is given and otherwise
     * stays null.
     */
    public InterstitialAd(Activity activity, MilavexAdUnit adUnit, Bundle bundle, String placementId, PageListener listener) {
        super(activity, placementId, listener);

        this.adUnit = adUnit;

        this.getActivity().requestWindowFeature(1);
        this.getActivity().getWindow().addFlags(1024);

        if (bundle != null) {
            this.uuidList = bundle.getStringArrayList("uuidList");
        }
        this.initPage(activity, this.getRequestedOrientation(), bundle, this.adUnit);
    }

    /**
     * Sensor landscape for a unit that is not portrait, sensor portrait otherwise, including when
     * adUnit is null.
     */
    private int getRequestedOrientation() {
        if (adUnit != null && !adUnit.isPortrait()) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    // Static access points used by the page's listener and task classes.

    public static InterstitialBase getCurrentAd(InterstitialAd ad) {
        return ad.currentAd;
    }

    public static InterstitialBase setCurrentAd(InterstitialAd ad, InterstitialBase currentAd) {
        ad.currentAd = currentAd;
        return currentAd;
    }

    public static MilavexAdUnit getAdUnit(InterstitialAd ad) {
        return ad.adUnit;
    }

    public static void setCloseVisible(InterstitialAd ad, boolean showClose) {
        ad.updateSkipVisibility(showClose);
    }

    public static int getAdIndex(InterstitialAd ad) {
        return ad.adIndex;
    }

    public static List getAds(InterstitialAd ad) {
        return ad.ads;
    }

    public static Context contextOf(InterstitialAd ad) {
        return ad.context;
    }

    /**
     * This and the five accessors that follow all return the same getPageListener result.
     */
    public static PageListener pageListenerOf(InterstitialAd ad) {
        return ad.getPageListener();
    }

    public static PageListener listenerOf(InterstitialAd ad) {
        return ad.getPageListener();
    }

    public static PageListener callbackOf(InterstitialAd ad) {
        return ad.getPageListener();
    }

    public static PageListener pageCallbackOf(InterstitialAd ad) {
        return ad.getPageListener();
    }

    public static PageListener eventListenerOf(InterstitialAd ad) {
        return ad.getPageListener();
    }

    public static PageListener eventCallbackOf(InterstitialAd ad) {
        return ad.getPageListener();
    }

    public static FrameLayout getContainer(InterstitialAd ad) {
        return ad.container;
    }

    public static RelativeLayout getSkipGroup(InterstitialAd ad) {
        return ad.skipGroup;
    }

    public static LinearLayout getSkipLayout(InterstitialAd ad) {
        return ad.skipLayout;
    }

    public static TextView getSkipText(InterstitialAd ad) {
        return ad.skipText;
    }

    public static ArrayList getUuidList(InterstitialAd ad) {
        return ad.uuidList;
    }

    /**
     * Pushes the current soundEnabled into every view created so far, so setSoundEnabled has to be
     * called first for views to see a new value.
     */
    public static void applySoundStateToAll(InterstitialAd ad) {
        for (InterstitialBase view : ad.ads) {
            ad.applySoundState(view);
        }
    }

    public static void applySoundStateTo(InterstitialAd ad, InterstitialBase view) {
        ad.applySoundState(view);
    }

    /**
     * Runs once: resets mcr on every unit of the page and updates the shown ad views.
     */
    public static void clearMcr(InterstitialAd ad) {
        // The closed flag turns repeated calls into no-ops. Listed units and the page's own unit
        // both get mcr 0, since either can have supplied currentUnitIndex; only InterstitialAdView
        // instances are reset and refreshed.
        if (!ad.closed) {
            ad.closed = true;
            if (ad.uuidList != null && !ad.uuidList.isEmpty()) {
                for (Object uuid : ad.uuidList) {
                    MilavexAdUnit unit = AdLoader2.getByUuid((String) uuid);
                    if (unit != null) {
                        unit.mcr = 0;
                    }
                }
            }
            if (ad.adUnit != null) {
                ad.adUnit.mcr = 0;
            }
            for (InterstitialBase view : ad.ads) {
                if (view instanceof InterstitialAdView) {
                    InterstitialAdView adView = (InterstitialAdView) view;
                    adView.resetMcr();
                    adView.updateMcrState();
                }
            }
        }
    }

    public static HashMap getReportMap(InterstitialAd ad, MilavexAdUnit unit) {
        return ad.buildReportMap(unit);
    }

    public static boolean isRunning(InterstitialAd ad) {
        return ad.running;
    }

    public static void runRotation(InterstitialAd ad) {
        ad.startRotation();
    }

    public static void runSwitchAd(InterstitialAd ad) {
        ad.switchAd();
    }

    public static void runLayoutFix(InterstitialAd ad) {
        ad.postLayoutFix();
    }

    /**
     * Sends the show action at most once per unit, sharing the showToMediaCallBack guard with
     * onShow's non-delayed path; adUnit must be non-null here.
     */
    public static void sendShowCallback(InterstitialAd ad) {
        MilavexAdUnit unit = ad.adUnit;
        if (!unit.showToMediaCallBack) {
            unit.showToMediaCallBack = true;
            ad.sendAction("action.reward.video.show");
        }
    }

    /**
     * Only changes the flag and returns the value passed in; views get it through
     * applySoundStateToAll or applySoundStateTo.
     */
    public static boolean setSoundEnabled(InterstitialAd ad, boolean soundEnabled) {
        ad.soundEnabled = soundEnabled;
        return soundEnabled;
    }

    /**
     * postAction and dispatchAction both forward straight to sendAction.
     */
    public static void postAction(InterstitialAd ad, String action) {
        ad.sendAction(action);
    }

    public static void dispatchAction(InterstitialAd ad, String action) {
        ad.sendAction(action);
    }

    public static boolean setPaused(InterstitialAd ad, boolean paused) {
        ad.paused = paused;
        return paused;
    }

    public static boolean isPaused(InterstitialAd ad) {
        return ad.paused;
    }

    public static void beginCountdown(InterstitialAd ad, int time) {
        ad.startCountdown(time);
    }

    public static boolean setAutoStart(InterstitialAd ad, boolean autoStart) {
        ad.autoStart = autoStart;
        return autoStart;
    }

    /**
     * For example with currentUnitIndex 2, a unit of index 2 counts as current until clearMcr sets
     * closed, after which no unit does.
     */
    public static boolean isCurrentUnit(InterstitialAd ad, MilavexAdUnit unit) {
        return !ad.closed && unit != null && unit.index == ad.currentUnitIndex;
    }

    public static boolean isClosed(InterstitialAd ad) {
        return ad.closed;
    }

}
