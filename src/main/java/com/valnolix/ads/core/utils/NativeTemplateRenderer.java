/*
 * Builds the root view for a native ad's template, choosing the layout from the ad's
 * slotSettings.materialStyle. createTemplateView builds styles 8, 9, 10, 13, 15 and 16 itself,
 * hands styles 14, 17 and 18 to template classes, and returns null for any other value. The styles
 * built here first size a root container from the screen, from the express slot size, or from
 * getContentSize when the window floats. Most of them then add media through createVideoView
 * (materialType 2) or createImageView, and a countdown or close button plus an ad badge through
 * addCountdown and addAdvertisementView. The fields are shared by all of these helpers: scale
 * divides dp sizes, adConfig supplies player and countdown settings, and playerHolder receives
 * each new player.
 */
package com.valnolix.ads.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnolix.ads.R;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.AppUtils;
import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.utils.DeviceInfo;
import com.valnolix.ads.common.utils.ImageLoader;
import com.valnolix.ads.common.utils.ViewImageLoadCallback;
import com.valnolix.ads.common.video.VideoConfig;
import com.valnolix.ads.common.video.VideoPlayerFactory;
import com.valnolix.ads.common.video.VideoPlayerView;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.ValnoLixAssets;
import com.valnolix.ads.core.modle.AdConfig;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.modle.AppInformation;
import com.valnolix.ads.core.nativeex.template.AboveImageBelowTextTemplate;
import com.valnolix.ads.core.nativeex.template.AboveTextBelowImageTemplate;
import com.valnolix.ads.core.nativeex.template.BigImageTemplate;
import com.valnolix.ads.core.nativeex.template.ImageTemplate;
import com.valnolix.ads.core.nativeex.template.LeftImageRightTextTemplate;
import com.valnolix.ads.core.nativeex.template.TemplateMediaBinder;
import com.valnolix.ads.core.ui.ImageBlurBackground;
import com.valnolix.ads.core.ui.gif.GifImageView;
import com.valnolix.ads.core.ui.widget.AdvertisementView;
import com.valnolix.ads.core.ui.widget.CountdownView;
import com.valnolix.ads.core.ui.widget.NativeShakeView;
import com.valnolix.ads.core.ui.widget.RoundLayout;
import com.valnolix.ads.core.ui.widget.TemplateHolder;

/**
 * 按素材样式构建模板视图
 */
public final class NativeTemplateRenderer {
    /**
     * Supplies the player key and default audio settings used by createVideoView, and the
     * countdown duration used by addCountdown.
     */
    public final AdConfig adConfig;
    /**
     * Divisor applied to most dp sizes, text sizes and margins in this class. createTemplateView
     * resets it to 1 before building, so a value set earlier does not carry into a new template.
     */
    public float scale = 1.0F;
    /**
     * Optional holder; when it is non-null, createVideoView stores each player it creates here, so
     * after a build it points to the most recent player.
     */
    public TemplateHolder playerHolder;

    public NativeTemplateRenderer(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    /**
     * Reads materialStyle from the slot settings and builds the matching view tree in one pass.
     * For the styles built inline the returned root already has its layout params set, either
     * fixed pixel sizes or a ViewGroup.LayoutParams for 15 and 16. The slot is read only by styles
     * 14 to 18, where a null slot falls back to screen-based sizes.
     */
    public final FrameLayout createTemplateView(Context context, AdItem ad, final ValnoLixAdSlot slot) {
        int materialStyle = ad.slotSettings.materialStyle;
        // Reset first so every dp value below is divided by 1 unless scale is changed again during
        // the build.
        scale = 1.0F;
        AdLog.debug("create template view " + materialStyle);
        switch (materialStyle) {
            // Style 8 is a square white card with rounded corners: title on top, 16:9 media below,
            // then an app block or description, an action button along the bottom, and a countdown
            // or close button plus an ad badge laid over it.
            case 8: {
                RoundLayout layoutBackup = new RoundLayout(context);
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
                // The square side is 85% of the screen width, e.g. 1080 px gives 918 px.
                int ms8AdWidth = (int) (DeviceInfo.getScreenWidth(context) * 0.85F);
                // In a floating window the side becomes the smaller of 85% of the content width
                // and the full content height. A zero content size falls back to the screen size,
                // e.g. content 1000 x 700 gives min(850, 700) = 700 px.
                if (AppUtils.isWindowFloating(context)) {
                    int ms8TempWidth = getContentSize(context, true);
                    if (ms8TempWidth <= 0) {
                        ms8TempWidth = DeviceInfo.getScreenWidth(context);
                    }
                    int ms8FloatingWidth = (int) (ms8TempWidth * 0.85f);
                    int ms8TempHeight = getContentSize(context, false);
                    if (ms8TempHeight <= 0) {
                        ms8TempHeight = DeviceInfo.getScreenHeight(context);
                    }
                    ms8AdWidth = Math.min(ms8FloatingWidth, ms8TempHeight);
                }
                // 正方形容器
                frameParams.width = ms8AdWidth;
                frameParams.height = ms8AdWidth;
                layoutBackup.setLayoutParams(frameParams);

                // Style 8 uses a white card with a 6 radius, unlike the translucent black used by
                // style 10.
                layoutBackup.setBgColor("#ffffff");
                layoutBackup.setRadius(6);

                // Vertical stack for title, media and description. The app block, button,
                // countdown and badge are added straight to layoutBackup so they float over this
                // stack.
                final LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                layoutBackup.addView(linearLayout);

                TextView textTitle = null;
                // The title view is created only for a non-empty title. When there is none, the
                // media becomes the first row.
                if (!TextUtils.isEmpty(ad.adInfo.title)) {
                    textTitle = new TextView(linearLayout.getContext());
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
                    textParams.leftMargin = DensityUtils.dpToPx(linearLayout.getContext(), 6 / scale);
                    textParams.topMargin = DensityUtils.dpToPx(linearLayout.getContext(), 6 / scale);
                    textTitle.setMaxLines(1);
                    textTitle.setText(ad.adInfo.title);
                    textTitle.setEllipsize(TextUtils.TruncateAt.END);
                    textTitle.setTextColor(Color.parseColor("#FF000000"));
                    textTitle.setTextSize(12 / scale);
                    linearLayout.addView(textTitle, textParams);
                }
                // Runs right after creation and overrides the first styling: text becomes 18 sp
                // black, and the margins become 16 dp on top and 10 dp on the left, each rounded
                // with +0.5 before the int cast.
                if (textTitle != null) {
                    textTitle.setTextColor(Color.BLACK);
                    textTitle.setTextSize(18 / scale);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) textTitle.getLayoutParams();
                    marginLayoutParams.topMargin = (int) (16.0F / scale * context.getResources().getDisplayMetrics().density + 0.5F);
                    marginLayoutParams.leftMargin = (int) (10.0F / scale * context.getResources().getDisplayMetrics().density + 0.5F);
                    textTitle.setLayoutParams(marginLayoutParams);
                }
                // The card width is converted to dp, then the pixel value of 6 dp is subtracted,
                // and the height is 9/16 of the result. At density 3 a 918 px card gives 306 − 18
                // = 288 and a height of 162. Both numbers go to the media helpers as dp values.
                int imageTemplateWidth = (int) (ms8AdWidth / linearLayout.getContext().getResources().getDisplayMetrics().density)
                        - DensityUtils.dpToPx(linearLayout.getContext(), 6.0F);
                int imageTemplateHeight = imageTemplateWidth * 9 / 16;
                // materialType 2 takes the video path; any other value shows the landing-page
                // image.
                if (2 == ad.adInfo.materialType) {
                    VideoPlayerView videoPlayerView = createVideoView(linearLayout, ad.adInfo.videoUrl, ad.adInfo.downloadUrl, imageTemplateWidth, imageTemplateHeight, 10);
                    // VideoProgressTracker receives the player's events for this ad.
                    videoPlayerView.setPlayerListener(new VideoProgressTracker(ad));
                    VideoConfig playerConfig = videoPlayerView.getConfig();
                    // createVideoView has already applied adConfig's audio settings. This second
                    // applyConfig replaces them with the slot's own settings, so the slot values
                    // win.
                    playerConfig.audioEnabled = ad.slotSettings.isAudioAllowed();
                    playerConfig.muted = ad.slotSettings.muted;
                    videoPlayerView.applyConfig(playerConfig);
                    // Shifts the mute button by 16 dp divided by scale, the same value used for
                    // the close button in this style.
                    videoPlayerView.updateMuteButtonLayout((int) (16.0F / scale), 0);
                } else {
                    // Passes margins 10 on the left, 16/scale rounded on top and 10 on the right.
                    // layoutBackup becomes the blur target, and radius 0 leaves the image corners
                    // square. A null result means the landing page URL was empty and nothing was
                    // added.
                    GifImageView createImageView = createImageView(linearLayout, ad.adInfo.landingPage, imageTemplateWidth, imageTemplateHeight, 10, Math.round(16.0F / scale), 10, layoutBackup, 0.0F);
                    if (createImageView != null) {
                        // createImageView wraps the image in its own FrameLayout, so the parent is
                        // that wrapper. Tinting it gives the letterbox area around CENTER_INSIDE a
                        // translucent dark fill.
                        View parent = (View) createImageView.getParent();
                        if (parent != null) {
                            parent.setBackgroundColor(Color.parseColor("#88000000"));
                        }
                        createImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                }
                // With no app name, a single grey description line is placed under the media. With
                // an app name, a centred logo-and-text block is laid over the lower part of the
                // card instead.
                if (ad.adInfo.appName == null) {
                    String description = ad.adInfo.description;
                    if (!TextUtils.isEmpty(description)) {
                        TextView textDescription = new TextView(linearLayout.getContext());
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
                        textParams.leftMargin = DensityUtils.dpToPx(linearLayout.getContext(), 10 / scale);
                        textParams.topMargin = DensityUtils.dpToPx(linearLayout.getContext(), 10 / scale);
                        textDescription.setText(description);
                        textDescription.setMaxLines(1);
                        textDescription.setEllipsize(TextUtils.TruncateAt.END);
                        textDescription.setTextColor(Color.parseColor("#FF888888"));
                        textDescription.setTextSize(11 / scale);
                        linearLayout.addView(textDescription, textParams);
                    }
                } else {
                    LinearLayout linearLayout2 = new LinearLayout(layoutBackup.getContext());
                    linearLayout2.setOrientation(LinearLayout.VERTICAL);
                    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(-1, -2);
                    // Gravity 81 is BOTTOM plus CENTER_HORIZONTAL, pinning the block to the bottom
                    // centre of the card.
                    frameLayoutParams.gravity = 81;
                    frameLayoutParams.leftMargin = DensityUtils.dpToPx(linearLayout2.getContext(), 10 / scale);
                    frameLayoutParams.rightMargin = DensityUtils.dpToPx(linearLayout2.getContext(), 10 / scale);
                    // 60 dp from the bottom keeps the block above the 44 dp action button and its
                    // 10 dp bottom margin.
                    frameLayoutParams.bottomMargin = DensityUtils.dpToPx(linearLayout2.getContext(), 60 / scale);   //图标位置
                    String logoUrl = ad.adInfo.logoUrl;
                    if (!TextUtils.isEmpty(logoUrl)) {
                        ImageView imageView2 = new ImageView(linearLayout2.getContext());
                        if (!TextUtils.isEmpty(logoUrl)) {
                            ImageLoader.getInstance().load(logoUrl, imageView2, new ViewImageLoadCallback(imageView2));
                        }
                        // The logo is a fixed 44 dp square centred in the block (gravity 17 is
                        // CENTER). It is loaded asynchronously through ImageLoader.
                        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(DensityUtils.dpToPx(linearLayout2.getContext(), 44 / scale), DensityUtils.dpToPx(linearLayout2.getContext(), 44 / scale));
                        layoutParams3.gravity = 17;
                        linearLayout2.addView(imageView2, layoutParams3);
                    }
                    String description2 = ad.adInfo.description;
                    // The package name, when present, replaces the description as the block's text
                    // line.
                    AppInformation appInformation = ad.appInformation;
                    if (appInformation != null && !TextUtils.isEmpty(appInformation.getAppPackageName())) {
                        description2 = ad.appInformation.getAppPackageName();
                    }
                    if (!TextUtils.isEmpty(description2)) {
                        TextView textView2 = new TextView(linearLayout2.getContext());
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
                        textParams.topMargin = DensityUtils.dpToPx(linearLayout2.getContext(), 3 / scale);
                        textView2.setGravity(17);
                        textView2.setText(description2);
                        textView2.setTextSize(13 / scale);
                        textView2.setTextColor(Color.parseColor("#FF000000"));
                        linearLayout2.addView(textView2, textParams);
                    }
                    layoutBackup.addView(linearLayout2, frameLayoutParams);
                }
                // Ads with app information get "立即下载" (download now); all others get "查看详情" (view
                // details).
                String textEndCardActionButton = ad.appInformation != null ? "立即下载" : "查看详情";
                TextView endCardActionButton = new TextView(layoutBackup.getContext());
                // Full-width button, 44 dp tall, bottom-aligned (gravity 80) with 10 dp side and
                // bottom margins, drawn with the drawable named in the next lines.
                FrameLayout.LayoutParams buttonActionParams = new FrameLayout.LayoutParams(-1, DensityUtils.dpToPx(layoutBackup.getContext(), 44L / scale));
                buttonActionParams.gravity = 80;
                buttonActionParams.rightMargin = DensityUtils.dpToPx(layoutBackup.getContext(), 10 / scale);
                buttonActionParams.leftMargin = DensityUtils.dpToPx(layoutBackup.getContext(), 10 / scale);
                buttonActionParams.bottomMargin = DensityUtils.dpToPx(layoutBackup.getContext(), 10 / scale);
                endCardActionButton.setText(textEndCardActionButton);
                endCardActionButton.setTextColor(Color.parseColor("#FF333333"));
                endCardActionButton.setTextSize(16 / scale);
                endCardActionButton.setGravity(17);
                endCardActionButton.setBackgroundResource(R.drawable.valnolix_cta_bg);
                layoutBackup.addView(endCardActionButton, buttonActionParams);
                // Adds a countdown when autoPlay is set; otherwise it adds a 16 dp close button.
                addCountdown(layoutBackup, ad, 16);
                // The badge margins are pixel values already converted by dpToPx: 10 dp for left
                // and right, and 56/scale dp for top and bottom. addAdvertisementView divides them
                // by scale again.
                addAdvertisementView(layoutBackup, ad.adInfo.creativeId,
                        DensityUtils.dpToPx(layoutBackup.getContext(), 10.0F),
                        DensityUtils.dpToPx(layoutBackup.getContext(), 56L / scale));
                return layoutBackup;
            }
            // Style 9 is a transparent, full-bleed portrait frame. Centred inside it is an inner
            // frame that holds the media, countdown and badge.
            case 9: {
                FrameLayout layoutBackup = new FrameLayout(context);
                FrameLayout.LayoutParams terminalFrameLayoutParams = new FrameLayout.LayoutParams(-1, -1);
                int videoBaseWidth = DeviceInfo.getScreenWidth(context);
                // 比例未设置时默认取 16 和 9
                int terminalMinDuration = ad.slotSettings.minDuration != 0 ? ad.slotSettings.minDuration : 16;
                int terminalVideoWidth = ad.slotSettings.videoWidth != 0 ? ad.slotSettings.videoWidth : 9;
                int ms9VideoHeight = videoBaseWidth * terminalMinDuration / terminalVideoWidth;
                // In a floating window the content width drives the size. If the ratio height is
                // taller than the content, the width is recomputed from the height instead, e.g.
                // content 1000 x 1200 gives 1777 > 1200, so the width becomes 9 × 1200 / 16 = 675
                // and the height stays 1200.
                if (AppUtils.isWindowFloating(context)) {
                    int adToWith = getContentSize(context, true);
                    if (adToWith <= 0) {
                        adToWith = DeviceInfo.getScreenWidth(context);
                    }
                    int adToHeight = getContentSize(context, false);
                    if (adToHeight <= 0) {
                        adToHeight = DeviceInfo.getScreenHeight(context);
                    }
                    int scaledHeight = adToWith * terminalMinDuration / terminalVideoWidth;
                    if (adToHeight > 0 && scaledHeight > adToHeight) {
                        // 超出可用高度时按高度反推宽度
                        adToWith = terminalVideoWidth * adToHeight / terminalMinDuration;
                    } else {
                        adToHeight = scaledHeight;
                    }
                    // The Pair only carries the two numbers back into the outer width and height
                    // variables.
                    Pair<Integer, Integer> termResult = new Pair<>(adToWith, adToHeight);
                    videoBaseWidth = termResult.first;
                    ms9VideoHeight = termResult.second;
                }
                terminalFrameLayoutParams.width = videoBaseWidth;
                terminalFrameLayoutParams.height = ms9VideoHeight;

                layoutBackup.setBackgroundColor(Color.TRANSPARENT);
                layoutBackup.setLayoutParams(terminalFrameLayoutParams);

                FrameLayout layoutMS9 = new FrameLayout(context);
                // WRAP_CONTENT params centred with gravity 17. The same params object is passed
                // again when the frame is added at the end.
                FrameLayout.LayoutParams layoutMS9Tmeplate = new FrameLayout.LayoutParams(-2, -2);
                layoutMS9Tmeplate.gravity = 17;
                layoutMS9.setLayoutParams(layoutMS9Tmeplate);

                // 转为 dp
                float dpWidth = videoBaseWidth / layoutBackup.getContext().getResources().getDisplayMetrics().density;
                float dpHeight = ms9VideoHeight / layoutBackup.getContext().getResources().getDisplayMetrics().density;

                if (2 == ad.adInfo.materialType) {
                    // Zero width and height make createVideoView size from the parent's params.
                    // layoutMS9 wraps its content, so the screen size is used and fitted to 9:16.
                    VideoPlayerView videoPlayerView = createVideoView(layoutMS9, ad.adInfo.videoUrl, ad.adInfo.downloadUrl, 0.0F, 0.0F, 0);
                    videoPlayerView.setPlayerListener(new VideoProgressTracker(ad));
                    VideoConfig playerConfig = videoPlayerView.getConfig();
                    playerConfig.audioEnabled = ad.slotSettings.isAudioAllowed();
                    playerConfig.muted = ad.slotSettings.muted;
                    videoPlayerView.applyConfig(playerConfig);
                    // The mute button shifts by 22 dp, matching the close-button size passed to
                    // addCountdown below.
                    videoPlayerView.updateMuteButtonLayout((int) (22.0F / scale), 0);
                } else {
                    // FIT_CENTER keeps the whole image visible inside a frame that can be narrower
                    // or wider than the image.
                    ImageView createImageView = createImageView(layoutMS9, ad.adInfo.landingPage, dpWidth, dpHeight, 0, 0, 0, layoutBackup, 0.0F);
                    if (createImageView != null) {
                        createImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }
                // The overlays go into the inner frame, so they line up with the media rather than
                // with the outer root.
                addCountdown(layoutMS9, ad, 22);
                addAdvertisementView(layoutMS9, ad.adInfo.creativeId, DensityUtils.dpToPx(layoutMS9.getContext(), 10.0F), DensityUtils.dpToPx(layoutMS9.getContext(), 10.0F));
                // The inner frame is attached last, after all of its children are in place.
                layoutBackup.addView(layoutMS9, layoutMS9Tmeplate);
                return layoutBackup;
            }
            // Style 10 is like style 9 but 85% of the screen wide, with a translucent dark,
            // rounded background and the media added straight to the root.
            case 10: {
                RoundLayout layoutBackup = new RoundLayout(context);
                FrameLayout.LayoutParams terminalFrameLayout12Params = new FrameLayout.LayoutParams(-1, -1);
                int videoBaseWidth10 = (int) (DeviceInfo.getScreenWidth(context) * 0.85F);
                int terminalMinDuration10 = ad.slotSettings.minDuration != 0 ? ad.slotSettings.minDuration : 16;
                int terminalVideoWidth10 = ad.slotSettings.videoWidth != 0 ? ad.slotSettings.videoWidth : 9;
                // Example: 1080 px screen gives a width of 918 and, with the default ratio, a
                // height of 918 × 16 / 9 = 1632.
                int ms10VideoHeight = videoBaseWidth10 * terminalMinDuration10 / terminalVideoWidth10;
                // Floating case: the content width (or the screen width when zero) is scaled to
                // 85% and then capped by the content height. For content 1000 x 1200, 850 gives a
                // height of 1511, which is over 1200, so the width becomes 675 and the height
                // 1200.
                if (AppUtils.isWindowFloating(context)) {
                    int adToWidth10 = getContentSize(context, true);
                    int scaledWidth10 = (int) ((adToWidth10 <= 0 ? DeviceInfo.getScreenWidth(context) : adToWidth10) * 0.85F);
                    int adToHeight10 = getContentSize(context, false);
                    if (adToHeight10 <= 0) {
                        adToHeight10 = DeviceInfo.getScreenHeight(context);
                    }
                    int scaledHeight10 = scaledWidth10 * terminalMinDuration10 / terminalVideoWidth10;
                    if (adToHeight10 > 0 && scaledHeight10 > adToHeight10) {
                        scaledWidth10 = terminalVideoWidth10 * adToHeight10 / terminalMinDuration10;
                    } else {
                        adToHeight10 = scaledHeight10;
                    }
                    Pair<Integer, Integer> adToSize10 = new Pair<>(scaledWidth10, adToHeight10);
                    videoBaseWidth10 = adToSize10.first;
                    ms10VideoHeight = adToSize10.second;
                }
                terminalFrameLayout12Params.width = videoBaseWidth10;
                terminalFrameLayout12Params.height = ms10VideoHeight;

                // Half-transparent black with radius 5 shows as letterboxing around FIT_CENTER
                // media.
                layoutBackup.setBgColor("#7f000000");
                layoutBackup.setRadius(5);
                layoutBackup.setLayoutParams(terminalFrameLayout12Params);

                float interstitialMediaWidth10 = videoBaseWidth10 / layoutBackup.getContext().getResources().getDisplayMetrics().density;
                float interstitialMediaHeight10 = ms10VideoHeight / layoutBackup.getContext().getResources().getDisplayMetrics().density;
                if (2 == ad.adInfo.materialType) {
                    // The root's layout params are positive here, so createVideoView fits 9:16
                    // inside them. For 918 x 1632 the ratio is exactly 0.5625 and the size is
                    // kept.
                    VideoPlayerView videoPlayerView = createVideoView(layoutBackup, ad.adInfo.videoUrl, ad.adInfo.downloadUrl, 0.0F, 0.0F, 0);
                    videoPlayerView.setPlayerListener(new VideoProgressTracker(ad));
                    VideoConfig playerConfig = videoPlayerView.getConfig();
                    playerConfig.audioEnabled = ad.slotSettings.isAudioAllowed();
                    playerConfig.muted = ad.slotSettings.muted;
                    videoPlayerView.applyConfig(playerConfig);
                    videoPlayerView.updateMuteButtonLayout((int) (22.0F / scale), 0);
                } else {
                    // A radius of 5 gives the image and blur the same rounded corners as the
                    // container.
                    ImageView createImageView = createImageView(layoutBackup, ad.adInfo.landingPage, interstitialMediaWidth10, interstitialMediaHeight10, 0, 0, 0, layoutBackup, 5);
                    if (createImageView != null) {
                        createImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }
                addCountdown(layoutBackup, ad, 22);
                addAdvertisementView(layoutBackup, ad.adInfo.creativeId, DensityUtils.dpToPx(layoutBackup.getContext(), 10.0F), DensityUtils.dpToPx(layoutBackup.getContext(), 10.0F));
                return layoutBackup;
            }
            // Style 13 is a black, full-screen portrait frame with a blurred cover behind either a
            // video or a single image.
            case 13: {
                FrameLayout layoutBackup = new FrameLayout(context);
                FrameLayout.LayoutParams frame13Params = new FrameLayout.LayoutParams(-1, -1);
                // min/max of the screen dimensions make the frame portrait-shaped in either device
                // orientation.
                frame13Params.width = Math.min(DeviceInfo.getScreenWidth(context), DeviceInfo.getScreenHeight(context));
                frame13Params.height = Math.max(DeviceInfo.getScreenWidth(context), DeviceInfo.getScreenHeight(context));

                layoutBackup.setBackgroundColor(Color.BLACK);
                layoutBackup.setLayoutParams(frame13Params);

                // The video path needs materialType 2 and a non-empty downloadUrl, which becomes
                // the player's data source. Otherwise the image path runs.
                if (2 == ad.adInfo.materialType && !TextUtils.isEmpty(ad.adInfo.downloadUrl)) {   // 视频素材有视频地址
                    // The cover and blur come from videoUrl when it is set, and otherwise from the
                    // landing page.
                    String adToUrl11 = TextUtils.isEmpty(ad.adInfo.videoUrl) ? ad.adInfo.landingPage : ad.adInfo.videoUrl;
                    if (!TextUtils.isEmpty(adToUrl11)) {
                        // The blur background is attached before the player is added, so it sits
                        // underneath. The cover loads asynchronously and BlurCoverLoadCallback
                        // feeds the result into the blur.
                        ImageBlurBackground renderInterstitialImageBlurBackground = ImageBlurBackground.attach(layoutBackup, layoutBackup);
                        ImageLoader.getInstance().load(adToUrl11, new BlurCoverLoadCallback(renderInterstitialImageBlurBackground, adToUrl11));
                    }
                    VideoPlayerView videoPlayerView12 = createVideoView(layoutBackup, adToUrl11, ad.adInfo.downloadUrl, 0.0F, 0.0F, 0);
                    // FinishTracker replaces the progress tracker used by the other styles. The
                    // style returns straight after configuring the audio, without adding a
                    // countdown or badge.
                    videoPlayerView12.setPlayerListener(new FinishTracker(this, ad, ad));
                    VideoConfig playerConfig = videoPlayerView12.getConfig();
                    playerConfig.audioEnabled = ad.slotSettings.isAudioAllowed();
                    playerConfig.muted = ad.slotSettings.muted;
                    videoPlayerView12.applyConfig(playerConfig);
                    return layoutBackup;
                }
                String interstitialImagePath = ad.adInfo.landingPage;
                // Without an image URL the black frame is returned empty.
                if (TextUtils.isEmpty(interstitialImagePath)) {
                    return layoutBackup;
                }
                // The blur is attached to the frame before the image view is added, so the image
                // is drawn on top of it.
                ImageBlurBackground renderInterstitialImageBlurBackground2 = ImageBlurBackground.attach(layoutBackup, layoutBackup);
                GifImageView interstitialImageView = new GifImageView(layoutBackup.getContext());
                interstitialImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams interstitialImageParams = new FrameLayout.LayoutParams(-1, -1);
                interstitialImageParams.gravity = Gravity.CENTER;
                layoutBackup.addView(interstitialImageView, interstitialImageParams);
                // RewardImageLoadCallback gets the image view, blur and URL, so one load result
                // can fill both.
                ImageLoader.getInstance().load(interstitialImagePath, interstitialImageView, new RewardImageLoadCallback(interstitialImageView, renderInterstitialImageBlurBackground2, interstitialImagePath));
                return layoutBackup;
            }
            // Horizontal image-and-text layout built entirely by LeftImageRightTextTemplate.
            case 14: {    // 横版图文
                LeftImageRightTextTemplate leftImageRightTextTemplate = new LeftImageRightTextTemplate();
                return leftImageRightTextTemplate.render(context, ad, slot);
            }
            // Style 15 is text above media: title and description at the top, a grey media box
            // below them, a "查看详情" label at bottom right, an ad badge at bottom left and a close
            // icon at top right.
            case 15: {    // 上文下图
                new AboveTextBelowImageTemplate();
                // Only a null context reaches the else branch, which logs and returns null.
                if (context != null) {
                    float density = context.getResources().getDisplayMetrics().density;
                    // Fixed bands in pixels: a 10 dp side margin, a 56 dp text area above the
                    // media and a 45 dp action bar below it, e.g. 30, 168 and 135 at density 3.
                    int adMargin = (int) (10f * density + 0.5f);
                    int textArea = (int) (56f * density + 0.5f);
                    int actionBar = (int) (45f * density + 0.5f);
                    // ===== 容器宽高（优先用 slot 固定宽高）=====
                    int screenW = DeviceInfo.getScreenWidth(context);
                    int expressW = slot != null ? slot.getExpressViewWidth() : 0;
                    // The express width is in dp, converted and capped at the screen width; no
                    // slot or a non-positive width uses the screen width.
                    int containerW = expressW > 0 ? Math.min((int) (expressW * density + 0.5f), screenW) : screenW;
                    // 未指定高度时素材区按 16:9 计算，再加上文字区和操作栏
                    int videoW = Math.max(0, containerW - adMargin * 2);
                    int expressH = slot != null ? slot.getExpressViewHeight() : 0;
                    int mediaH;
                    int containerH;
                    // A fixed express height leaves the media whatever is left after the two
                    // bands. Without one the media is 16:9, e.g. width 1080 at density 3 gives a
                    // box 1020 wide, a media height of ceil(573.75) = 574 and a container height
                    // of 574 + 168 + 135 = 877.
                    if (expressH > 0) {
                        containerH = (int) (expressH * density + 0.5f);
                        mediaH = Math.max(0, containerH - textArea - actionBar);
                    } else {
                        int ratioH = (int) Math.ceil(videoW * 9f / 16f);
                        mediaH = ratioH;
                        containerH = mediaH + textArea + actionBar;
                    }

                    FrameLayout container = new FrameLayout(context);
                    container.setBackgroundColor(Color.WHITE);
                    container.setLayoutParams(new ViewGroup.LayoutParams(containerW, containerH));

                    // A zero media height, e.g. an express height no taller than the two bands,
                    // leaves out the media box, its binding and the shake view.
                    if (mediaH > 0) {
                        FrameLayout grayBg = new FrameLayout(container.getContext());
                        grayBg.setBackgroundColor(0xFFE3E3E3);
                        FrameLayout.LayoutParams grayParams = new FrameLayout.LayoutParams(-1, mediaH);
                        grayParams.topMargin = textArea;
                        grayParams.leftMargin = adMargin;
                        grayParams.rightMargin = adMargin;
                        container.addView(grayBg, grayParams);
                        // TemplateMediaBinder fills the grey box with the ad's media; the
                        // container is passed along as well.
                        TemplateMediaBinder.bindMedia(grayBg, ad, container);
                        // Playable ads get a shake prompt in the bottom-left corner of the media.
                        if (ad.isPlayable()) {
                            NativeShakeView shakeView = new NativeShakeView(grayBg.getContext());
                            FrameLayout.LayoutParams shakeParams = new FrameLayout.LayoutParams(-2, -2);
                            shakeParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                            grayBg.addView(shakeView, shakeParams);
                        }
                    }

                    // The text column starts 12 dp from the top, inside the 56 dp text area.
                    LinearLayout textLayout = new LinearLayout(container.getContext());
                    textLayout.setOrientation(LinearLayout.VERTICAL);
                    FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(-1, -2);
                    textParams.topMargin = DensityUtils.dpToPx(container.getContext(), 12L);
                    textParams.leftMargin = (int) (10.0F * container.getContext().getResources().getDisplayMetrics().density + 0.5F);
                    textParams.rightMargin = (int) (10.0F * container.getContext().getResources().getDisplayMetrics().density + 0.5F);
                    container.addView(textLayout, textParams);
                    TextView title = new TextView(container.getContext());
                    title.setTextColor(Color.BLACK);
                    title.setTextSize(15f);
                    title.setSingleLine(true);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    title.setIncludeFontPadding(false);
                    String titleText = ad.adInfo != null ? ad.adInfo.title : null;
                    title.setText(titleText != null ? titleText : "");
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
                    // The 25 dp right margin keeps the title clear of the 16 dp close icon and its
                    // 6 dp margin.
                    titleParams.rightMargin = (int) (25f * container.getContext().getResources().getDisplayMetrics().density + 0.5f);
                    textLayout.addView(title, titleParams);
                    TextView description = new TextView(container.getContext());
                    description.setTextColor(0xFF888888);
                    description.setTextSize(11f);
                    description.setSingleLine(true);
                    description.setEllipsize(TextUtils.TruncateAt.END);
                    description.setIncludeFontPadding(false);
                    String descriptionText = ad.adInfo != null ? ad.adInfo.description : null;
                    description.setText(descriptionText != null ? descriptionText : "");
                    LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(-1, -2);
                    descriptionParams.topMargin = (int) (3f * container.getContext().getResources().getDisplayMetrics().density + 0.5f);
                    textLayout.addView(description, descriptionParams);

                    // No click listener is set on this label here; its tag is the only marker it
                    // carries.
                    TextView detailbutton = new TextView(container.getContext());
                    detailbutton.setText("查看详情");
                    detailbutton.setTextColor(0xFF1890FF);
                    detailbutton.setTextSize(13f);
                    detailbutton.setSingleLine(true);
                    detailbutton.setIncludeFontPadding(false);
                    detailbutton.setGravity(Gravity.CENTER_VERTICAL);
                    detailbutton.setTag("jt_express_cta");
                    FrameLayout.LayoutParams ctaParams = new FrameLayout.LayoutParams(-2, -2);
                    ctaParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    ctaParams.rightMargin = DensityUtils.dpToPx(container.getContext(), 10L);
                    ctaParams.bottomMargin = (int) (16f * container.getContext().getResources().getDisplayMetrics().density + 0.5f);
                    container.addView(detailbutton, ctaParams);

                    // Both the creative ID and the title and description are read null-safely
                    // here, and the text views fall back to empty strings.
                    String adCreativeId = ad.adInfo != null ? ad.adInfo.creativeId : null;
                    View adBadge = new AdvertisementView.Builder()
                            .setBgColor("#80000000")
                            .setCreativeId(adCreativeId)
                            .build(container.getContext());
                    // The builder may or may not supply layout params, so a WRAP_CONTENT set is
                    // created when none exist before the bottom-left placement is applied.
                    FrameLayout.LayoutParams adParams = (FrameLayout.LayoutParams) adBadge.getLayoutParams();
                    if (adParams == null) {
                        adParams = new FrameLayout.LayoutParams(-2, -2);
                    }
                    adParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    adParams.leftMargin = DensityUtils.dpToPx(container.getContext(), 6F);
                    adParams.bottomMargin = DensityUtils.dpToPx(container.getContext(), 1F);
                    adBadge.setLayoutParams(adParams);
                    container.addView(adBadge);

                    // 16 dp icon loaded from the assets, 6 dp in from the top-right corner. No
                    // listener is attached here, only the tag.
                    ImageView closeButton = new ImageView(container.getContext());
                    closeButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(container.getContext(), "valnolix/ic_express_close.png"));
                    closeButton.setTag("jt_express_close");
                    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                            DensityUtils.dpToPx(container.getContext(), 16L),
                            (int) (16f * container.getContext().getResources().getDisplayMetrics().density + 0.5f)
                    );
                    closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    closeParams.topMargin = (int) (6f * container.getContext().getResources().getDisplayMetrics().density + 0.5f);
                    closeParams.rightMargin = (int) (6f * container.getContext().getResources().getDisplayMetrics().density + 0.5f);
                    container.addView(closeButton, closeParams);

                    return container;
                } else {
                    AdLog.error("AboveTextBelowImageTemplate render: context/ad must not be null");
                    return null;
                }
            }
            // Style 16 is media above text: a vertical stack with a 16:9 media box on top and an
            // action bar with title, description and "查看详情" under it, plus a close icon at the top
            // right.
            case 16: {    // 上图下文
                new AboveImageBelowTextTemplate();
                if (context != null) {
                    // ===== 基础尺寸值 =====
                    final float density1 = context.getResources().getDisplayMetrics().density;
                    // Pixel sizes for the 10 dp margin and the preferred 36 dp action bar, e.g. 30
                    // and 108 at density 3.
                    int imageTemplateMargin = (int) (0.5f + density1 * 10f);
                    int imageTemplateActionBarHeight = (int) (0.5f + density1 * 36f);

                    // ===== 容器宽高（优先用 slot 固定宽高）=====
                    int imageTemplateWidth = DeviceInfo.getScreenWidth(context);
                    // A positive express width is converted from dp and capped at the screen
                    // width.
                    int expressW = slot != null ? slot.getExpressViewWidth() : 0;
                    if (expressW > 0) {
                        imageTemplateWidth = Math.min((int) (0.5f + density1 * expressW), imageTemplateWidth);
                    }

                    ViewGroup.LayoutParams imageTemplateContainer;
                    // A positive express height fixes the container height. Otherwise the height
                    // is 73% of a width recomputed the same way, rounded up, e.g. ceil(1080 ×
                    // 0.73) = 789.
                    int imageTemplateStackScrollh = slot != null ? slot.getExpressViewHeight() : 0;
                    if (imageTemplateStackScrollh > 0) {
                        int containerH = (int) (0.5f + density1 * imageTemplateStackScrollh);
                        imageTemplateContainer = new ViewGroup.LayoutParams(imageTemplateWidth, containerH);
                    } else {
                        int screenW = DeviceInfo.getScreenWidth(context);
                        float expressW2 = slot != null ? slot.getExpressViewWidth() : 0;
                        int containerW = expressW2 > 0 ? Math.min((int) (0.5f + density1 * expressW2), screenW) : screenW;
                        int containerH = (int) Math.ceil(containerW * 0.73f);
                        imageTemplateContainer = new ViewGroup.LayoutParams(imageTemplateWidth, containerH);
                    }
                    // Removing the margins on both sides gives the media area, e.g. 1020 x 729 for
                    // a 1080 x 789 container at density 3.
                    int mediaW = imageTemplateContainer.width - 2 * imageTemplateMargin;
                    int mediaH = Math.max(0, imageTemplateContainer.height - 2 * imageTemplateMargin);
                    // 素材区按 16:9，放不下时先压缩操作栏，再压缩素材区
                    int videoW = Math.max(0, mediaW);
                    int videoH = (int) Math.ceil(videoW * 9f / 16f);
                    // Three cases. If 16:9 media plus margin plus bar fits, the bar grows to fill
                    // the rest (574 + 30 + 108 ≤ 729, so the bar becomes 125). If not, but there
                    // is room for the bar, the media shrinks instead (mediaH 540 gives 540 − 30 −
                    // 108 = 402). Otherwise the media takes everything and the bar is hidden.
                    if (videoH + imageTemplateMargin + imageTemplateActionBarHeight <= mediaH) {
                        imageTemplateActionBarHeight = mediaH - videoH - imageTemplateMargin;
                    } else if (mediaH > imageTemplateMargin + imageTemplateActionBarHeight) {
                        videoH = mediaH - imageTemplateMargin - imageTemplateActionBarHeight;
                    } else {
                        videoH = Math.max(0, mediaH);
                        imageTemplateActionBarHeight = 0;
                    }

                    FrameLayout imageTemplateFrame = new FrameLayout(context);
                    imageTemplateFrame.setBackgroundColor(Color.WHITE);
                    imageTemplateFrame.setLayoutParams(imageTemplateContainer);

                    // The stack uses a top margin, the media, a margin, the bar and a bottom
                    // margin, which adds up to exactly the container height in the first two cases
                    // above.
                    LinearLayout imageTemplateStackView = new LinearLayout(context);
                    imageTemplateStackView.setOrientation(LinearLayout.VERTICAL);
                    imageTemplateFrame.addView(imageTemplateStackView, new FrameLayout.LayoutParams(-1, -1));

                    // A zero media height leaves out the media box together with its badge and
                    // shake view.
                    if (videoH > 0) {
                        FrameLayout videoContainer = new FrameLayout(imageTemplateStackView.getContext());
                        videoContainer.setBackgroundColor(0xFFE3E3E3);
                        LinearLayout.LayoutParams videoLp = new LinearLayout.LayoutParams(-1, videoH);
                        videoLp.topMargin = imageTemplateMargin;
                        videoLp.leftMargin = imageTemplateMargin;
                        videoLp.rightMargin = imageTemplateMargin;
                        videoLp.bottomMargin = imageTemplateMargin;
                        imageTemplateStackView.addView(videoContainer, videoLp);

                        // Media is bound before the badge and shake view are added, so those two
                        // are drawn above it.
                        TemplateMediaBinder.bindMedia(videoContainer, ad, imageTemplateFrame);
                        String mediaAdCreativeId = ad.adInfo != null ? ad.adInfo.creativeId : null;
                        View mediaBadge = new AdvertisementView.Builder()
                                .setBgColor("#80000000")
                                .setCreativeId(mediaAdCreativeId)
                                .build(videoContainer.getContext());
                        FrameLayout.LayoutParams mediaBadgeLp = (FrameLayout.LayoutParams)
                                mediaBadge.getLayoutParams();
                        if (mediaBadgeLp == null) {
                            mediaBadgeLp = new FrameLayout.LayoutParams(-2, -2);
                        }
                        // In this style the badge sits at the top-left of the media box, not at
                        // the bottom of the container as in style 15.
                        mediaBadgeLp.gravity = Gravity.TOP | Gravity.LEFT;
                        mediaBadge.setLayoutParams(mediaBadgeLp);
                        videoContainer.addView(mediaBadge);

                        if (ad.isPlayable()) {
                            NativeShakeView shakeView = new NativeShakeView(videoContainer.getContext());
                            FrameLayout.LayoutParams shakeLp = new FrameLayout.LayoutParams(-2, -2);
                            shakeLp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                            videoContainer.addView(shakeView, shakeLp);
                        }
                    }

                    // The action bar is built only when the height logic left it room.
                    if (imageTemplateActionBarHeight > 0) {
                        LinearLayout actionBar = new LinearLayout(imageTemplateStackView.getContext());
                        actionBar.setOrientation(LinearLayout.HORIZONTAL);
                        actionBar.setGravity(Gravity.CENTER_VERTICAL);
                        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(-1, imageTemplateActionBarHeight);
                        actionLp.leftMargin = imageTemplateMargin;
                        actionLp.rightMargin = imageTemplateMargin;
                        actionLp.bottomMargin = imageTemplateMargin;
                        imageTemplateStackView.addView(actionBar, actionLp);

                        LinearLayout textLayout1 = new LinearLayout(actionBar.getContext());
                        textLayout1.setOrientation(LinearLayout.VERTICAL);
                        // Weight 1 with zero width lets the text column take all the width that
                        // the "查看详情" label does not need.
                        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                                0, -2, 1f
                        );
                        actionBar.addView(textLayout1, textLp);

                        TextView title = new TextView(actionBar.getContext());
                        title.setTextColor(Color.BLACK);
                        title.setTextSize(15f);
                        title.setSingleLine(true);
                        title.setEllipsize(TextUtils.TruncateAt.END);
                        title.setIncludeFontPadding(false);
                        String titleText = ad.adInfo != null ? ad.adInfo.title : null;
                        title.setText(titleText != null ? titleText : "");
                        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
                        textLayout1.addView(title, titleLp);

                        TextView description = new TextView(actionBar.getContext());
                        description.setTextColor(0xFF888888);
                        description.setTextSize(11f);
                        description.setSingleLine(true);
                        description.setEllipsize(TextUtils.TruncateAt.END);
                        description.setIncludeFontPadding(false);
                        String descriptionText = ad.adInfo != null ? ad.adInfo.description : null;
                        description.setText(descriptionText != null ? descriptionText : "");
                        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
                        descLp.topMargin = DensityUtils.dpToPx(actionBar.getContext(), 3F);
                        textLayout1.addView(description, descLp);

                        // The label is tagged, but no click listener is set on it here.
                        TextView cta = new TextView(actionBar.getContext());
                        cta.setText("查看详情");
                        cta.setTextColor(0xFF1890FF);
                        cta.setTextSize(13f);
                        cta.setSingleLine(true);
                        cta.setIncludeFontPadding(false);
                        cta.setTag("jt_express_cta");
                        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(-2, -2);
                        ctaLp.leftMargin = DensityUtils.dpToPx(actionBar.getContext(), 10F);
                        actionBar.addView(cta, ctaLp);
                    }

                    // Same 16 dp close icon as style 15, added last so it is drawn above the
                    // stack.
                    ImageView closeButton = new ImageView(imageTemplateFrame.getContext());
                    closeButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(imageTemplateFrame.getContext(), "valnolix/ic_express_close.png"));
                    closeButton.setTag("jt_express_close");
                    FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                            DensityUtils.dpToPx(imageTemplateFrame.getContext(), 16L),
                            (int) (16f * imageTemplateFrame.getContext().getResources().getDisplayMetrics().density + 0.5f)
                    );
                    closeLp.gravity = Gravity.TOP | Gravity.RIGHT;
                    closeLp.topMargin = (int) (6f * imageTemplateFrame.getContext().getResources().getDisplayMetrics().density + 0.5f);
                    closeLp.rightMargin = (int) (6f * imageTemplateFrame.getContext().getResources().getDisplayMetrics().density + 0.5f);
                    imageTemplateFrame.addView(closeButton, closeLp);

                    return imageTemplateFrame;
                } else {
                    // Only a null context reaches this branch; nothing is built.
                    AdLog.error("AboveImageBelowTextTemplate render: context/ad must not be null");
                    return null;
                }
            }
            case 17:
                // Style 17 is built by ImageTemplate.
                return new ImageTemplate().render(context, ad, slot);
            case 18:
                // Style 18 calls the static render method; the instance created here is not used.
                new BigImageTemplate();
                return BigImageTemplate.render(context, ad, slot);
            // Unknown styles return null, so callers must handle a missing view.
            default:
                return null;
        }
    }

    /**
     * 获取所在 Activity 内容区（或 DecorView）的宽或高，取不到时返回 0
     */
    public static int getContentSize(Context context, boolean width) {
        Activity activity = null;
        // Walks down the ContextWrapper chain until it reaches an Activity. A context that is not
        // a wrapper, such as an application context, ends the loop with no Activity found.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                activity = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (activity == null) {
            return 0;
        }
        // Checks the content view first, using the laid-out size and falling back to the measured
        // size when that is not positive.
        View contentView = activity.findViewById(android.R.id.content);
        int contentSize;
        if (contentView == null) {
            contentSize = 0;
        } else {
            contentSize = width ? contentView.getWidth() : contentView.getHeight();
            if (contentSize <= 0) {
                contentSize = width ? contentView.getMeasuredWidth() : contentView.getMeasuredHeight();
            }
        }
        if (contentSize > 0) {
            return contentSize;
        }
        // If the content view gives nothing, the window's decor view is tried the same way:
        // laid-out size first, then measured size.
        Window window = activity.getWindow();
        if (window != null && window.getDecorView() != null) {
            View decorView = window.getDecorView();
            if (decorView == null) {
                return 0;
            }
            int decorSize = width ? decorView.getWidth() : decorView.getHeight();
            if (decorSize > 0) {
                return decorSize;
            }
            return width ? decorView.getMeasuredWidth() : decorView.getMeasuredHeight();
        }
        return 0;
    }

    /**
     * 添加关闭按钮
     */
    public final void addCloseButton(final ViewGroup parentView, int closeWidth) {
        ImageView imgClose = new ImageView(parentView.getContext());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(parentView.getContext(), (float) closeWidth / scale),
                DensityUtils.dpToPx(parentView.getContext(), (float) closeWidth / scale)
        );
        closeParams.rightMargin = DensityUtils.dpToPx(parentView.getContext(), 6.0f / scale);
        closeParams.topMargin = DensityUtils.dpToPx(parentView.getContext(), 6.0f / scale);
        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
        imgClose.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(parentView.getContext(), "valnolix/ic_express_close.png"));
        // The click is handled by EndCardClickListener, which receives this renderer.
        imgClose.setOnClickListener(new EndCardClickListener(this));
        parentView.addView(imgClose, closeParams);
    }

    /**
     * 创建视频播放视图
     */
    public final VideoPlayerView createVideoView(ViewGroup parentView, String landingPage, String downloadUrl, float videoWidth, float videoHeight, int horizontalMargin) {
        VideoPlayerView videoPlayerView = VideoPlayerFactory.createPlayer(parentView.getContext(), this.adConfig.playerKey);
        // 视频播放器背景色
        videoPlayerView.setBackgroundColor(Color.parseColor("#88000000"));
        // 设置封面图
        videoPlayerView.loadCoverImage(landingPage, ImageView.ScaleType.FIT_CENTER);
        // 设置视频缩放模式
        videoPlayerView.setScaleType(1);

        // 从配置中应用音频设置
        VideoConfig videoConfig = videoPlayerView.getConfig();
        videoConfig.audioEnabled = adConfig.audioEnabled;
        videoConfig.muted = adConfig.muted;
        videoPlayerView.applyConfig(videoConfig);

        // 设置视频地址
        videoPlayerView.setDataSource(downloadUrl);

        // 保存播放器引用
        if (playerHolder != null) {
            playerHolder.viewHolder.videoPlayer = videoPlayerView;
        }

        // 计算视频视图的最终宽高
        int maxVideoWidth, maxVideoHeight;
        // Both sizes must be non-zero for the 16:9 path; a single zero uses the 9:16 path.
        if (videoWidth != 0.0F && videoHeight != 0.0F) {
            // 设置了固定宽高：按 16:9 适配
            int videoWidthPx = DensityUtils.dpToPx(parentView.getContext(), videoWidth / scale);
            int videoHeightPx = DensityUtils.dpToPx(parentView.getContext(), videoHeight / scale);
            // horizontalMargin is removed from both sides. Example from style 8 at density 3: 288
            // x 162 dp becomes 864 x 486 px, minus 60 gives 804 x 486.
            maxVideoWidth = videoWidthPx - DensityUtils.dpToPx(parentView.getContext(), horizontalMargin * 2);
            maxVideoHeight = videoHeightPx - DensityUtils.dpToPx(parentView.getContext(), 0);
            float availableWidth = maxVideoWidth;
            float availableHeight = maxVideoHeight;
            int fitWidth;
            int fitHeight;
            // A box wider than 16:9 keeps its height and narrows the width; otherwise it keeps its
            // width and lowers the height. For 804 x 486 the ratio is 1.654, so the height becomes
            // (int)(804 / 1.7777778) = 452 and the result is 804 x 452.
            if (availableWidth / availableHeight > 1.7777778F) {
                fitWidth = (int) (availableHeight * 1.7777778F);
                fitHeight = maxVideoHeight;
            } else {
                fitHeight = (int) (availableWidth / 1.7777778F);
                fitWidth = maxVideoWidth;
            }
            // These checks make sure the fitted size does not exceed the box. After the first
            // branch it is already inside, so the fitted width and height are copied into the
            // result.
            if (fitWidth > maxVideoWidth) {
                fitHeight = (int) (availableWidth / 1.7777778F);
            } else {
                maxVideoWidth = fitWidth;
            }
            if (fitHeight <= maxVideoHeight) {
                maxVideoHeight = fitHeight;
            } else {
                maxVideoWidth = (int) (availableHeight * 1.7777778F);
            }
        } else {
            // 未设置宽高，使用父容器宽高，按 9:16 适配
            ViewGroup.LayoutParams containerParams = parentView.getLayoutParams();
            if (containerParams != null && containerParams.width > 0 && containerParams.height > 0) {
                maxVideoWidth = containerParams.width - DensityUtils.dpToPx(parentView.getContext(), horizontalMargin * 2);
                maxVideoHeight = containerParams.height - DensityUtils.dpToPx(parentView.getContext(), 0);
            } else {
                // 容器无确定尺寸，使用屏幕宽高
                maxVideoWidth = DeviceInfo.getScreenWidth(parentView.getContext()) - DensityUtils.dpToPx(parentView.getContext(), horizontalMargin * 2);
                maxVideoHeight = DeviceInfo.getScreenHeight(parentView.getContext()) - DensityUtils.dpToPx(parentView.getContext(), 0);
            }
            float availableWidth = maxVideoWidth;
            float availableHeight = maxVideoHeight;
            // A box narrower than 9:16 keeps its width and takes height width / 0.5625. A wider
            // box keeps its height and takes width height × 0.5625. Example: a 1080 x 2340 screen
            // gives 0.46, so the result is 1080 x 1920.
            if (!(availableWidth / availableHeight > 0.5625F)) {
                maxVideoHeight = (int) (availableWidth / 0.5625F);
            } else {
                maxVideoWidth = (int) (availableHeight * 0.5625F);
            }
        }

        Pair<Integer, Integer> dimensions = new Pair<>(maxVideoWidth, maxVideoHeight);
        int finalVideoWidth = dimensions.first;
        int finalVideoHeight = dimensions.second;

        // 承载播放器的容器
        FrameLayout videoContainer = new FrameLayout(parentView.getContext());
        videoContainer.setBackgroundColor(Color.parseColor("#88000000"));
        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(-1, -1);
        videoContainer.addView(videoPlayerView, playerParams);

        // The params type follows the parent: LinearLayout params for a linear parent and
        // FrameLayout params otherwise. Both are centred with the side margins and a top margin of
        // 0.
        if (parentView instanceof LinearLayout) {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(finalVideoWidth, finalVideoHeight);
            linearParams.gravity = Gravity.CENTER;
            linearParams.rightMargin = DensityUtils.dpToPx(parentView.getContext(), horizontalMargin);
            linearParams.leftMargin = DensityUtils.dpToPx(parentView.getContext(), horizontalMargin);
            linearParams.topMargin = DensityUtils.dpToPx(parentView.getContext(), 0);
            parentView.addView(videoContainer, linearParams);
            return videoPlayerView;
        }
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(finalVideoWidth, finalVideoHeight);
        frameParams.gravity = Gravity.CENTER;
        frameParams.leftMargin = DensityUtils.dpToPx(parentView.getContext(), horizontalMargin);
        frameParams.rightMargin = DensityUtils.dpToPx(parentView.getContext(), horizontalMargin);
        frameParams.topMargin = DensityUtils.dpToPx(parentView.getContext(), 0);
        parentView.addView(videoContainer, frameParams);
        return videoPlayerView;
    }


    /**
     * 创建图片视图
     */
    public final GifImageView createImageView(ViewGroup parentView, String imageUrl, float width, float height, int leftMargin, int topMargin, int rightMargin, FrameLayout terminalFrameLayout, float radius) {
        int imageWidth;
        int imageHeight;
        int topMarginPx;
        int rightMarginPx;
        int bottomMarginPx;
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        // A zero width or height becomes WRAP_CONTENT (-2) for that dimension; other values are dp
        // divided by scale, then converted.
        if (width == 0) {
            imageWidth = -2;
        } else {
            imageWidth = DensityUtils.dpToPx(parentView.getContext(), width / scale);
        }
        if (height == 0) {
            imageHeight = -2;
        } else {
            imageHeight = DensityUtils.dpToPx(parentView.getContext(), height / scale);
        }
        // The left margin goes through dpToPx. The top and right margins are converted with
        // density and +0.5 rounding, and zero stays exactly 0. The bottom margin always comes out
        // as 0.
        int leftMarginPx = DensityUtils.dpToPx(parentView.getContext(), leftMargin);
        if (topMargin == 0) {
            topMarginPx = 0;
        } else {
            topMarginPx = (int) (0.5F + parentView.getContext().getResources().getDisplayMetrics().density * topMargin);
        }
        if (rightMargin == 0) {
            rightMarginPx = 0;
        } else {
            rightMarginPx = (int) (0.5F + parentView.getContext().getResources().getDisplayMetrics().density * rightMargin);
        }
        bottomMarginPx = (int) (0.5F + parentView.getContext().getResources().getDisplayMetrics().density * 0.0F);
        FrameLayout imageContainer = new FrameLayout(parentView.getContext());
        // The layout params must match the parent type: LinearLayout params inside a linear parent
        // and FrameLayout params for any other parent.
        if (parentView instanceof android.widget.LinearLayout) {
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(imageWidth, imageHeight);
            lp.gravity = Gravity.CENTER;
            lp.leftMargin = leftMarginPx;
            lp.topMargin = topMarginPx;
            lp.rightMargin = rightMarginPx;
            lp.bottomMargin = bottomMarginPx;
            parentView.addView(imageContainer, lp);
        } else {
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(imageWidth, imageHeight);
            lp.gravity = Gravity.CENTER;
            lp.leftMargin = leftMarginPx;
            lp.topMargin = topMarginPx;
            lp.rightMargin = rightMarginPx;
            lp.bottomMargin = bottomMarginPx;
            parentView.addView(imageContainer, lp);
        }
        // 创建模糊背景
        ImageBlurBackground blurBackground = ImageBlurBackground.attach(imageContainer, terminalFrameLayout, radius);
        GifImageView imageView = new GifImageView(parentView.getContext());
        // Rounding is turned on only for a positive radius, so the image corners match the blur.
        if(radius > 0) {
            imageView.setRoundEnabled(true);
            imageView.setCornerRadiusDp(radius);
        }
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, -1);
        imageContainer.addView(imageView, imageParams);

        // 通过 ImageLoader 加载图片
        ImageLoader.getInstance().load(imageUrl, imageView, new InterstitialImageLoadCallback(imageView, blurBackground, imageUrl));

        return imageView;
    }

    /**
     * 添加倒计时
     */
    public final void addCountdown(FrameLayout parentFrameLayout, AdItem ad, int closeWidth) {
        // autoPlay shows a white-on-translucent countdown that runs for
        // adConfig.countdownDuration. Click and finish events go to listeners holding this
        // renderer, the ad, the parent and the countdown view.
        if (ad.slotSettings.autoPlay) {
            // 自动播放：显示倒计时
            CountdownView countdownView = new CountdownView(parentFrameLayout.getContext());
            countdownView.setDuration(adConfig.countdownDuration);
            countdownView.setTextColor(Color.parseColor("#ffffff"));
            countdownView.setTextSize(12.0F / scale);
            countdownView.setBgColor(Color.parseColor("#80000000"));
            countdownView.setOnClickListener(new CountdownClickListener(this, ad, parentFrameLayout, countdownView));
            countdownView.setCountdownListener(new CountdownFinishListener(this, ad, parentFrameLayout, countdownView));
            // The countdown is started before it is attached to the parent.
            countdownView.start();
            FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(-2, -2);
            countdownParams.gravity = Gravity.TOP | Gravity.RIGHT;
            countdownParams.rightMargin = DensityUtils.dpToPx(parentFrameLayout.getContext(), 10.0F / scale);
            countdownParams.topMargin = DensityUtils.dpToPx(parentFrameLayout.getContext(), 10.0F / scale);
            parentFrameLayout.addView(countdownView, countdownParams);
            return;
        }
        // 不自动播放：显示关闭按钮
        addCloseButton(parentFrameLayout, closeWidth);
    }

    /**
     * 添加广告标签
     */
    public final void addAdvertisementView(FrameLayout parentLayout, String creativeId, int leftMarginDp, int topMarginDp) {
        View adBadgeView = new AdvertisementView.Builder()
                .setBgColor("#80000000")
                .setCreativeId(creativeId)
                .build(parentLayout.getContext());
        FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) adBadgeView.getLayoutParams();
        if (badgeParams == null) {
            badgeParams = new FrameLayout.LayoutParams(-2, -2);
        }
        badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The cast truncates, so values under scale become 0. A zero keeps whatever margins the
        // builder's params had.
        int leftMarginPx = (int) ((float) leftMarginDp / scale);
        int topMarginPx = (int) ((float) topMarginDp / scale);
        // The left value is also used as the right margin and the top value as the bottom margin,
        // so the badge is inset evenly.
        if (leftMarginPx != 0) {
            badgeParams.leftMargin = leftMarginPx;
        }
        if (leftMarginPx != 0) {
            badgeParams.rightMargin = leftMarginPx;
        }
        if (topMarginPx != 0) {
            badgeParams.topMargin = topMarginPx;
        }
        if (topMarginPx != 0) {
            badgeParams.bottomMargin = topMarginPx;
        }
        adBadgeView.setLayoutParams(badgeParams);
        parentLayout.addView(adBadgeView);
    }
}
