/*
 * Builds the shared frame of a splash ad: the Builder constructor copies every builder field and
 * then calls the subclass's initView, which decides which children to add through addImageView and
 * addVideoView. Unless display mode is 2, a hidden black backdrop is added beneath the image.
 * applyBlurBackground makes that backdrop visible and hands a bitmap or GIF bytes to the shared
 * pool. showBlurBackground posts the finished bitmap to ThreadUtils.handler. Countdown calls are
 * forwarded to an optional countdownView, and the layout itself serves as both ad view and root.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.TaskExecutors;
import com.valnolix.ads.common.utils.ThreadPoolHelper;
import com.valnolix.ads.common.utils.ThreadUtils;
import com.valnolix.ads.common.video.VideoConfig;
import com.valnolix.ads.common.video.VideoPlayerFactory;
import com.valnolix.ads.common.video.VideoPlayerView;
import com.valnolix.ads.core.modle.AdConfig;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.ui.gif.GifImageView;
import com.valnolix.ads.core.utils.VideoProgressTracker;

public abstract class BaseSplashLayout extends FrameLayout implements AbsExpressContainer {

    /**
     * Allowed relative aspect-ratio gap for fillsContainer. For a 1080x1920 view (ratio 0.5625)
     * the allowance is 0.01125, so a 720x1280 image counts as filling and a 1080x1800 image (ratio
     * 0.6) does not.
     */
    private static final float FILL_RATIO_TOLERANCE = 0.02f;
    /**
     * Used as inSampleSize when decoding GIF frames, so a 1080x1920 frame decodes at about
     * 135x240. A small source is enough for a blurred backdrop.
     */
    private static final int BLUR_DOWN_SAMPLE = 8;
    private static final int BLUR_RADIUS = 18;

    protected static final int SKIP_WIDTH_DP = 75;
    protected static final int SKIP_HEIGHT_DP = 31;
    protected static final int SKIP_TEXT_SP = 14;

    protected String creativeId;
    protected boolean withAnimation;
    protected String videoCoverUrl;
    protected String mainImgUrl;
    protected String videoUrl;
    protected float trayHeight;
    protected AdConfig adConfig;
    protected AdItem adData;

    protected ImageView imageView;
    protected volatile ImageView blurBackgroundView;
    protected VideoPlayerView videoPlayer;
    protected CountdownView countdownView;

    /**
     * This constructor does not call initView, so no children are added and every builder field
     * keeps its default.
     */
    public BaseSplashLayout(Context context) {
        super(context);
    }

    /**
     * initView runs last so it can read the copied fields. Subclass fields with explicit
     * initializers are assigned only after this constructor returns, so values written to them
     * inside initView would be overwritten.
     */
    public BaseSplashLayout(Context context, Builder builder) {
        super(context);
        this.creativeId = builder.creativeId;
        this.withAnimation = builder.withAnimation;
        this.videoCoverUrl = builder.videoCoverUrl;
        this.mainImgUrl = builder.mainImgUrl;
        this.videoUrl = builder.videoUrl;
        this.trayHeight = builder.trayHeight;
        this.adConfig = builder.adConfig;
        this.adData = builder.adData;
        initView();
    }

    public abstract void initView();

    /**
     * Must run before the image is added: a FrameLayout draws children in add order, so the
     * backdrop stays beneath the image. It stays GONE until applyBlurBackground shows it.
     */
    private void addBlurBackgroundView() {
        ImageView bgView = new ImageView(getContext());
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgView.setBackgroundColor(Color.BLACK);
        bgView.setVisibility(GONE);
        ViewGroup.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(bgView, lp);
        blurBackgroundView = bgView;
    }

    public void addImageView() {
        // With no image URL, neither view is created, so imageView and blurBackgroundView stay
        // null and both applyBlurBackground overloads return early.
        if (TextUtils.isEmpty(mainImgUrl)) {
            return;
        }
        // In display mode 2 the image is stretched with FIT_XY and needs no backdrop. Otherwise
        // FIT_CENTER can leave bands, which the blurred backdrop fills.
        boolean fullScreen = adConfig != null && adConfig.displayMode == 2;
        if (!fullScreen) {
            addBlurBackgroundView();
        }
        GifImageView imageView = new GifImageView(getContext());
        ViewGroup.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setScaleType(fullScreen ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(lp);
        addView(imageView);
        this.imageView = imageView;
    }

    @Override
    public VideoPlayerView getVideoView() {
        return videoPlayer;
    }

    public void addVideoView() {
        // Only display mode 2 gets a player, and adConfig must be non-null here. The player is
        // added and stored before the cover and data source are set.
        if (adConfig.displayMode != 2) {
            return;
        }
        VideoPlayerView player = VideoPlayerFactory.createPlayer(getContext(), adConfig.playerType);
        ViewGroup.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        player.setLayoutParams(lp);
        // The config is read from the player, changed, then applied back, so any player defaults
        // not touched here are kept.
        VideoConfig videoConfig = player.getConfig();
        videoConfig.playOption = adConfig.videoPlayOption;
        videoConfig.playMode = adConfig.videoPlayMode;
        player.applyConfig(videoConfig);
        player.setPlayerListener(new VideoProgressTracker(adData));
        addView(player);
        videoPlayer = player;
        player.loadCoverImage(videoCoverUrl, ImageView.ScaleType.FIT_CENTER);
        player.setDataSource(videoUrl);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * BitmapFactory decodes only the first frame of GIF data, sampled down by BLUR_DOWN_SAMPLE. A
     * null array or a failed decode is caught and logged, and the method returns null.
     */
    final Bitmap decodeGifFirstFrame(byte[] gifData) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BLUR_DOWN_SAMPLE;
            options.inMutable = true;
            return BitmapFactory.decodeByteArray(gifData, 0, gifData.length, options);
        } catch (Throwable t) {
            AdLog.error("splash decode gif first frame error: " + t.getMessage());
            return null;
        }
    }

    /**
     * 填满容器时跳过模糊背景；否则在后台生成模糊背景。
     */
    public void applyBlurBackground(Bitmap sourceBitmap) {
        // The volatile field is read once into a local, so the null check and the later use see
        // the same view.
        ImageView backgroundView = blurBackgroundView;
        if (backgroundView == null || sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        // When the image's aspect ratio matches the container, it covers the view and no blur is
        // started. Before layout the size is 0, so fillsContainer returns false and the blur still
        // runs.
        if (fillsContainer(sourceBitmap.getWidth(), sourceBitmap.getHeight())) {
            return;
        }
        backgroundView.setVisibility(VISIBLE);
        submitBlurTask(new BlurBackgroundRunnable(this, sourceBitmap));
    }

    /**
     * No fill check here, because the frame's size is unknown until the bytes are decoded.
     */
    public void applyBlurBackground(byte[] firstFrameGif) {
        ImageView backgroundView = blurBackgroundView;
        if (backgroundView == null || firstFrameGif == null || firstFrameGif.length == 0) {
            return;
        }
        backgroundView.setVisibility(VISIBLE);
        submitBlurTask(new GifBackgroundRunnable(this, firstFrameGif));
    }

    private boolean fillsContainer(int bitmapWidth, int bitmapHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Any non-positive size means the ratio cannot be judged, so the method reports "not
        // filling" rather than skip the blur.
        if (viewWidth <= 0 || viewHeight <= 0 || bitmapWidth <= 0 || bitmapHeight <= 0) {
            return false;
        }
        float viewRatio = (float) viewWidth / (float) viewHeight;
        float imageRatio = (float) bitmapWidth / (float) bitmapHeight;
        return Math.abs(imageRatio - viewRatio) <= viewRatio * FILL_RATIO_TOLERANCE;
    }

    private void submitBlurTask(Runnable task) {
        int poolSize = ThreadPoolHelper.poolSize;
        // When the pool refuses the task, the blur is dropped with only a warning. The backdrop
        // was already made visible, so it stays plain black.
        if (!TaskExecutors.threadPool.tryExecute(task)) {
            AdLog.warn("splash blur dropped: executor busy");
        }
    }

    final void showBlurBackground(Bitmap blurredBitmap) {
        ThreadUtils.handler.post(new SetBlurBitmapRunnable(this, blurredBitmap));
    }

    /**
     * Runs the release at once on the main thread; from any other thread it is posted to
     * ThreadUtils.handler.
     */
    public void releaseBlurBackground() {
        Runnable release = new ReleaseBlurTask(this);
        if (ThreadUtils.isMainThread()) {
            release.run();
        } else {
            ThreadUtils.handler.post(release);
        }
    }

    /**
     * 倒计时是否已走完。
     */
    public boolean hasCountdownReachedEnd() {
        // Returns false when there is no countdownView, so a layout without a countdown never
        // reports the end.
        return countdownView != null && countdownView.hasReachedEnd();
    }

    public void startCountdown() {
        if (countdownView != null) {
            countdownView.start();
        }
    }

    public void stopCountdown() {
        if (countdownView != null) {
            countdownView.stop();
        }
    }

    public void stopInteractionAnimation() {
        // no-op: base splash has no animation
    }

    @Override
    public View getAdView() {
        return this;
    }

    @Override
    public ViewGroup getRoot() {
        return this;
    }

    @Override
    public Rect getClickRect() {
        return null;
    }

    /**
     * Subclasses supply build; each setter returns the builder so calls can be chained before
     * build.
     */
    public static abstract class Builder {
        protected String creativeId;
        protected boolean withAnimation;
        protected String videoCoverUrl;
        protected String mainImgUrl;
        protected String videoUrl;
        protected float trayHeight;
        protected AdConfig adConfig;
        protected AdItem adData;

        public Builder setAdData(AdItem adData) {
            this.adData = adData;
            return this;
        }

        public Builder setConfig(AdConfig config) {
            this.adConfig = config;
            return this;
        }

        public Builder setCreativeId(String creativeId) {
            this.creativeId = creativeId;
            return this;
        }

        public Builder withAnimation(boolean withAnimation) {
            this.withAnimation = withAnimation;
            return this;
        }

        public Builder setVideoCoverUrl(String videoCoverUrl) {
            this.videoCoverUrl = videoCoverUrl;
            return this;
        }

        public Builder setMainImgUrl(String mainImgUrl) {
            this.mainImgUrl = mainImgUrl;
            return this;
        }

        public Builder setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
            return this;
        }

        /**
         * The value is stored unchanged in trayHeight; no dp-to-pixel conversion happens here.
         */
        public Builder setTrayHeightDp(float trayHeightDp) {
            this.trayHeight = trayHeightDp;
            return this;
        }

        public abstract BaseSplashLayout build(Context context);
    }
}
