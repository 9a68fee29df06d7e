/*
 * Lays out a reward-task card in code: a half-transparent black backdrop fills the layout, and a
 * centered 273x358 dp content frame holds every other child, drawn in the order it was added. The
 * task, fail and success images are alternatives anchored to the frame's bottom. The app info row,
 * description, CTA, bottom countdown text and tap hint are layered over them. Every image loads
 * asynchronously through ImageLoader from RewardImages URLs. The switch methods only toggle
 * visibility and CTA text on these stored views, and updateLeftTime writes the same number into
 * the top counter and the bottom sentence.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.utils.ImageLoader;
import com.valnolix.ads.common.utils.ViewImageLoadCallback;
import com.valnolix.ads.core.modle.AdConfig;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.reward.RewardImages;

/**
 * 激励任务卡：半透明黑色背景 + 任务图，以代码方式布局。
 * <p>
 * 布局函数概览（{@link #initView} 调用顺序）：
 * <ul>
 *   <li>{@link #addTaskLayout} — 任务图（顶部：剩余秒数 + 提示图）</li>
 *   <li>{@link #addFailLayout} — 失败态图（默认隐藏）</li>
 *   <li>{@link #addSuccessLayout} — 成功态图（默认隐藏）</li>
 *   <li>{@link #addAppInfoView} — App 图标 + 名称（底部信息条行 1）</li>
 *   <li>{@link #addAppTitleView} — App 描述（底部信息条行 2）</li>
 *   <li>{@link #addActionButton} — 主 CTA（点击查看详情 / 返回继续体验）</li>
 *   <li>{@link #addBottomLeftView} — 失败态底部「仅剩 x 秒」文案（默认隐藏）</li>
 *   <li>{@link #addTapLayout} — 点击提示（手指光圈 + 手指）</li>
 * </ul>
 * 对外状态切换：{@link #switchSuccess} / {@link #switchFail}；倒计时：{@link #updateLeftTime}。
 */
public class CommonRewardTaskLayout extends BaseRewardTaskLayout {

    private static final String COLOR_ICON_PLACEHOLDER = "#BDBDBD";
    private static final String COLOR_TEXT_HIGHLIGHT = "#FB233A";
    private static final String COLOR_TEXT_PRIMARY = "#262626";
    private static final String COLOR_TEXT_SECONDARY = "#797979";
    private static final String COLOR_SEMI_TRANSPARENT_BLACK = "#80000000";
    private static final String TEXT_APP_NAME_DEFAULT = "应用名称";
    private static final String TEXT_BUTTON_DETAIL = "点击查看详情";
    private static final String TEXT_BUTTON_RETURN = "返回继续体验";
    private static final String TEXT_BUTTON_SHAKE_DETAIL = "摇一摇或点击查看详情";
    private static final String TEXT_TIME_LEFT_PREFIX = "仅剩";
    /**
     * updateLeftTime wraps the number between the prefix and this suffix. For example, 5 gives
     * "仅剩5秒，即可成功领取奖励".
     */
    private static final String TEXT_TIME_LEFT_SUFFIX = "秒，即可成功领取奖励";

    /**
     * The view fields below have no initializers. So whatever initView assigns to them is kept,
     * even if initView runs inside the superclass constructor.
     */
    public CommonRewardTaskLayout(Context context, AdItem adData, AdConfig adConfig) {
        super(context, adData, adConfig);
    }

    /**
     * Parent of every card child. Later children draw above earlier ones, which is why the state
     * images are added before the info row, CTA and tap hint.
     */
    private FrameLayout contentLayout;
    // 顶部区块（任务进行中）
    private FrameLayout taskLayout;
    private TextView topLeftTimeView;
    // 底部区块
    private FrameLayout btnContainer;
    private TextView btnAction;
    private TextView bottomLeftTimeView;
    // 其他浮层
    private FrameLayout tapLayout;
    private FrameLayout failLayout;
    private FrameLayout successLayout;

    /** 主 CTA 容器。 */
    public View getCtaView() {
        return btnContainer;
    }

    @Override
    public void initView() {
        setBackgroundColor(Color.parseColor(COLOR_SEMI_TRANSPARENT_BLACK));
        contentLayout = new FrameLayout(getContext());
        // The content frame is the same size as taskLayout, so the task image fills it completely.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 273),
                DensityUtils.dpToPx(getContext(), 358));
        params.gravity = Gravity.CENTER;
        addView(contentLayout, params);

        // State images go first so that the info row, description and CTA added afterwards stay
        // visible above whichever state image is showing. The tap hint goes last, so it is drawn
        // over the CTA.
        addTaskLayout();
        addFailLayout();
        addSuccessLayout();
        // Both margins are measured from the frame's bottom. The 35 dp info row spans 165 to 200
        // dp, and the description starts at 140 dp, above the CTA, whose 90 dp height plus 8 dp
        // margin reaches 98 dp.
        addAppInfoView(contentLayout, DensityUtils.dpToPx(getContext(), 165));
        addAppTitleView(contentLayout, DensityUtils.dpToPx(getContext(), 140));
        addActionButton(contentLayout);
        addBottomLeftView(contentLayout);
        addTapLayout(contentLayout);
    }

    // -------------------- 布局函数（按 initView 顺序） --------------------

    /** 任务进行中：剩余秒数 + 提示图。 */
    private void addTaskLayout() {
        FrameLayout layout = new FrameLayout(getContext());
        // The image is set as the frame's background when it loads. An empty URL leaves the frame
        // with no background.
        loadBackgroundImage(layout, RewardImages.taskBgUrl, "task_bg");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 273),
                DensityUtils.dpToPx(getContext(), 358));
        // Bottom gravity matters for the smaller result images. A 263x321 dp image in the 273x358
        // frame leaves 37 dp free at the top and 10 dp on the right.
        params.gravity = Gravity.BOTTOM;
        addTitleView(layout);
        contentLayout.addView(layout, params);
        taskLayout = layout;
    }

    /** 失败态图，默认隐藏。 */
    private void addFailLayout() {
        FrameLayout layout = new FrameLayout(getContext());
        loadBackgroundImage(layout, RewardImages.failUrl, "fail");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 263),
                DensityUtils.dpToPx(getContext(), 321));
        params.gravity = Gravity.BOTTOM;
        // Hidden until switchFail. successLayout below follows the same rule with switchSuccess.
        layout.setVisibility(View.GONE);
        contentLayout.addView(layout, params);
        failLayout = layout;
    }

    /** 成功态图，默认隐藏。 */
    private void addSuccessLayout() {
        FrameLayout layout = new FrameLayout(getContext());
        loadBackgroundImage(layout, RewardImages.successUrl, "success");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 263),
                DensityUtils.dpToPx(getContext(), 321));
        params.gravity = Gravity.BOTTOM;
        layout.setVisibility(View.GONE);
        contentLayout.addView(layout, params);
        successLayout = layout;
    }

    /** 剩余秒数 + 提示图（taskLayout 内子视图，状态切换整体显隐）。 */
    private void addTitleView(ViewGroup parent) {
        LinearLayout timeLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Offsets are relative to taskLayout. Because the row is its child, hiding taskLayout in
        // either switch method also hides the top countdown.
        params.topMargin = DensityUtils.dpToPx(getContext(), 75);
        params.leftMargin = DensityUtils.dpToPx(getContext(), 70);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView timeText = new TextView(getContext());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        timeText.setTypeface(null, Typeface.BOLD_ITALIC);
        // The float overload of setTextSize uses sp units.
        timeText.setTextSize(31f);
        timeText.setTextColor(Color.parseColor(COLOR_TEXT_HIGHLIGHT));
        timeLayout.addView(timeText, textParams);
        // Stays empty until the first updateLeftTime call.
        topLeftTimeView = timeText;

        ImageView timeImage = new ImageView(getContext());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 125),
                DensityUtils.dpToPx(getContext(), 21));
        // Aligns the tip image with the bottom of the much taller number beside it.
        imageParams.gravity = Gravity.BOTTOM;
        loadImageToView(timeImage, RewardImages.tipUrl, "tip");
        timeLayout.addView(timeImage, imageParams);
        parent.addView(timeLayout, params);
    }

    /** App 图标 + 名称（底部信息条行 1，成功/失败/任务三态均可见）。 */
    private void addAppInfoView(ViewGroup parent, int margin) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(getContext(), 35));
        params.gravity = Gravity.BOTTOM;
        params.bottomMargin = margin;
        params.leftMargin = DensityUtils.dpToPx(getContext(), 30);

        RoundImageView iconView = new RoundImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconView.setBackgroundColor(Color.parseColor(COLOR_ICON_PLACEHOLDER));
        iconView.setCornerParams(DensityUtils.dpToPx(getContext(), 10));
        // The grey placeholder background stays visible when there is no icon URL or the load has
        // not finished.
        String iconUrl = adData != null && adData.adInfo != null
                ? adData.adInfo.iconUrl
                : null;
        if (!TextUtils.isEmpty(iconUrl)) {
            loadImageToView(iconView, iconUrl, "app icon");
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 35),
                DensityUtils.dpToPx(getContext(), 35));
        container.addView(iconView, iconParams);

        TextView nameView = new TextView(getContext());
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER_VERTICAL;
        nameParams.leftMargin = DensityUtils.dpToPx(getContext(), 10);
        // The default name is used when adData, adInfo or the app name is missing or empty.
        String appName = TEXT_APP_NAME_DEFAULT;
        if (adData != null && adData.adInfo != null && !TextUtils.isEmpty(adData.adInfo.appName)) {
            appName = adData.adInfo.appName;
        }
        nameView.setText(appName);
        nameView.setTextColor(Color.parseColor(COLOR_TEXT_PRIMARY));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nameView.setMaxLines(1);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        container.addView(nameView, nameParams);
        parent.addView(container, params);
    }

    /** App 描述（底部信息条行 2，成功/失败/任务三态均可见）。 */
    private void addAppTitleView(ViewGroup parent, int margin) {
        TextView titleView = new TextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.bottomMargin = margin;
        params.leftMargin = DensityUtils.dpToPx(getContext(), 30);
        titleView.setLayoutParams(params);
        String description = "";
        if (adData != null && adData.adInfo != null) {
            description = adData.adInfo.description;
        }
        titleView.setText(description);
        titleView.setTextColor(Color.parseColor(COLOR_TEXT_SECONDARY));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        titleView.setMaxLines(2);
        parent.addView(titleView);
    }

    /** 主 CTA：点击查看详情 / 返回继续体验。 */
    private void addActionButton(ViewGroup parent) {
        btnContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(getContext(), 90));
        params.rightMargin = DensityUtils.dpToPx(getContext(), 15);
        params.leftMargin = DensityUtils.dpToPx(getContext(), 8);
        params.bottomMargin = DensityUtils.dpToPx(getContext(), 8);
        params.gravity = Gravity.BOTTOM;
        loadBackgroundImage(btnContainer, RewardImages.confirmUrl, "confirm");

        btnAction = new TextView(getContext());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Pushes the label 23 dp down inside the 90 dp button image, instead of centering it
        // vertically.
        textParams.topMargin = DensityUtils.dpToPx(getContext(), 23);
        // adConfig must be non-null here. The shake wording is chosen once at build time, and both
        // switch methods replace it with the return text.
        boolean shakeEnabled = adConfig.shakeEnabled;
        btnAction.setText(shakeEnabled ? TEXT_BUTTON_SHAKE_DETAIL : TEXT_BUTTON_DETAIL);
        btnAction.setTextColor(Color.WHITE);
        btnAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btnContainer.addView(btnAction, textParams);
        parent.addView(btnContainer, params);
    }

    /** 失败态底部「仅剩 x 秒，即可成功领取奖励」文案（失败态显示）。 */
    private void addBottomLeftView(ViewGroup parent) {
        TextView descView = new TextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.bottomMargin = DensityUtils.dpToPx(getContext(), 8);
        descView.setLayoutParams(params);
        // Starts with the description but stays hidden. The first updateLeftTime call replaces the
        // text, so the description is never shown in this view.
        String description = "";
        if (adData != null && adData.adInfo != null) {
            description = adData.adInfo.description;
        }
        descView.setText(description);
        descView.setTextColor(Color.parseColor(COLOR_TEXT_SECONDARY));
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        descView.setMaxLines(1);
        descView.setVisibility(View.GONE);
        parent.addView(descView);
        bottomLeftTimeView = descView;
    }

    /** 点击提示：手指光圈底图 + 右下角手指（仅任务进行中显示）。 */
    private void addTapLayout(ViewGroup parent) {
        // An 85x78 dp box holds a 35x35 dp circle at its top-left and a 67x60 dp finger at its
        // bottom-right. The two images overlap, so the finger points at the circle.
        tapLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 85),
                DensityUtils.dpToPx(getContext(), 78));
        ImageView tapView = new ImageView(getContext());
        FrameLayout.LayoutParams tapParams = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 35),
                DensityUtils.dpToPx(getContext(), 35));
        loadImageToView(tapView, RewardImages.tapUrl, "tap");

        ImageView fingerView = new ImageView(getContext());
        FrameLayout.LayoutParams fingerParams = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 67),
                DensityUtils.dpToPx(getContext(), 60));
        fingerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        loadImageToView(fingerView, RewardImages.fingerUrl, "finger");

        tapLayout.addView(tapView, tapParams);
        tapLayout.addView(fingerView, fingerParams);
        // Placed at the bottom-right of the content frame, inside the CTA area, and drawn above it
        // because it is added last.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        parent.addView(tapLayout, params);
    }

    private void loadBackgroundImage(ViewGroup container, String url, String logTag) {
        // A null container or empty URL returns silently. The logTag argument is not used in this
        // method.
        if (container == null || TextUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.getInstance().load(url, container, new ViewImageLoadCallback(container));
    }

    private void loadImageToView(ImageView imageView, String url, String logTag) {
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.getInstance().load(url, imageView, new ViewImageLoadCallback(imageView));
    }

    // -------------------- 对外状态接口 --------------------

    /** 成功态：任务图、点击提示、失败图隐藏，成功图显示，底部文案隐藏。 */
    @Override
    public void switchSuccess() {
        // The null checks let this run before initView. The info row, description and CTA are
        // never hidden, and neither switch method shows taskLayout or tapLayout again, so calling
        // one after the other only swaps the result image and the bottom text.
        if (taskLayout != null) {
            taskLayout.setVisibility(View.GONE);
        }
        if (tapLayout != null) {
            tapLayout.setVisibility(View.GONE);
        }
        if (failLayout != null) {
            failLayout.setVisibility(View.GONE);
        }
        if (successLayout != null) {
            successLayout.setVisibility(View.VISIBLE);
        }
        if (btnAction != null) {
            btnAction.setText(TEXT_BUTTON_RETURN);
        }
        if (bottomLeftTimeView != null) {
            bottomLeftTimeView.setVisibility(View.GONE);
        }
    }

    /** 失败态：任务图、点击提示、成功图隐藏，失败图显示，底部文案显示。 */
    @Override
    public void switchFail() {
        if (taskLayout != null) {
            taskLayout.setVisibility(View.GONE);
        }
        if (tapLayout != null) {
            tapLayout.setVisibility(View.GONE);
        }
        if (successLayout != null) {
            successLayout.setVisibility(View.GONE);
        }
        if (failLayout != null) {
            failLayout.setVisibility(View.VISIBLE);
        }
        if (btnAction != null) {
            btnAction.setText(TEXT_BUTTON_RETURN);
        }
        if (bottomLeftTimeView != null) {
            bottomLeftTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** 倒计时刷新：底部文案 + 顶部秒数。 */
    @Override
    public void updateLeftTime(int leftTime) {
        // There is no range check, so zero or negative values are printed as given. The bottom
        // sentence is updated in every state, so it is current once switchFail makes it visible.
        if (bottomLeftTimeView != null) {
            bottomLeftTimeView.setText(TEXT_TIME_LEFT_PREFIX + leftTime + TEXT_TIME_LEFT_SUFFIX);
        }
        if (topLeftTimeView != null) {
            topLeftTimeView.setText(String.valueOf(leftTime));
        }
    }
}
