/*
 * Overlay that shows a phone image guide animation in one of three styles: a pendulum swing, a
 * left-right shake between two arrow images, or an up-down tilt around the X axis. The constructor
 * fixes the style and builds the child views. The animator is created only in onSizeChanged.
 * onShow and onHide set the started flag, start or cancel the animator, and cancel any pending
 * task. Static accessors expose private state to other classes in the package.
 */
package com.milavex.sdk.core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class RotateGuideView extends BaseOverlayView {
    /**
     * Style codes accepted by the constructor; any other value falls back to PENDULUM, so 0 or 4
     * gives 1.
     */
    public static final int PENDULUM = 1;
    public static final int SHAKE_LEFT_AND_RIGHT = 2;
    public static final int SHAKE_UP_AND_DOWN = 3;
    private static final long ANIMATOR_DURATION = 1_200;
    private static final float PENDULUM_ANGLE = 18.F;
    private static final float SHAKE_ANGLE = 25.F;
    private static final float SHAKE_UP_DOWN_ANGLE = 28.F;
    /**
     * Given in dp and converted before it is applied. It is used only by the up-down style, where
     * the X-axis tilt depends on camera distance.
     */
    private static final float CAMERA_DISTANCE = 800.F;
    /**
     * incrementFrameCount post-increments this value, so the first call returns 0.
     */
    private int frameCount = 0;
    private LinearLayout arrowLayout;
    private ImageView phoneImage;
    private Animator animator;
    private int rotateType = PENDULUM;
    private ThreadUtils.TaskCallback task;
    /**
     * True between onShow and onHide. onSizeChanged uses it to restart the animator while the view
     * is showing.
     */
    private boolean started;
    private Runnable endAction;

    private int normalizeType(int type) {
        if (type == PENDULUM || type == SHAKE_LEFT_AND_RIGHT || type == SHAKE_UP_AND_DOWN) {
            return type;
        }

        return PENDULUM;
    }

    public static int getRotateType(RotateGuideView view) {
        return view.rotateType;
    }

    public static int incrementFrameCount(RotateGuideView view) {
        return view.frameCount++;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new LayoutSizeListener(this));
        // The animator is built on the first size change only, and later calls reuse it. Rotation
        // and translation are reset first so the animation starts from a neutral pose.
        if (animator == null) {
            final ImageView child = phoneImage;
            if (child != null) {
                child.setRotation(0);
                child.setRotationX(0);
                child.setRotationY(0);
                child.setTranslationX(0);
                child.setTranslationY(0);
            }
            // Both shake styles pivot on the centre of the image's current size. The left-right
            // shake swings ±25 degrees four times over nine keyframes. The up-down shake tilts ±28
            // degrees about X three times over seven keyframes.
            if (rotateType == SHAKE_LEFT_AND_RIGHT) {
                updatePivot(phoneImage.getWidth(), phoneImage.getHeight());
                animator = ObjectAnimator.ofFloat(phoneImage, "rotation", 0.f, SHAKE_ANGLE, 0.f,
                        -SHAKE_ANGLE, 0.f, SHAKE_ANGLE, 0.f, -SHAKE_ANGLE, 0.f);
            } else if (rotateType == SHAKE_UP_AND_DOWN) {
                updatePivot(phoneImage.getWidth(), phoneImage.getHeight());
                phoneImage.setCameraDistance(DensityUtils.dp(CAMERA_DISTANCE));
                animator = ObjectAnimator.ofFloat(phoneImage, "rotationX", 0.f, SHAKE_UP_DOWN_ANGLE, 0.f,
                        -SHAKE_UP_DOWN_ANGLE, 0.f, SHAKE_UP_DOWN_ANGLE, 0.f);
            } else {
                animator = ObjectAnimator.ofFloat(phoneImage, "rotation", 0.f, PENDULUM_ANGLE, 0.f,
                        -PENDULUM_ANGLE, 0.f, PENDULUM_ANGLE, 0.f, -PENDULUM_ANGLE, 0.f,
                        PENDULUM_ANGLE, 0.f);
            }
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new ViewAnimatorListener(this));
            animator.setDuration(ANIMATOR_DURATION);
        }
        // cancel followed by start restarts the animation from its first keyframe.
        if (started) {
            animator.cancel();
            animator.start();
        }
    }

    public static ImageView getPhoneImage(RotateGuideView view) {
        return view.phoneImage;
    }

    /**
     * The pendulum pivot is x = height/2 and y = 0.4 × height; for a 45 dp square that is (22.5,
     * 18) dp.
     */
    private void updatePivot(int width, int height) {
        if (rotateType == SHAKE_LEFT_AND_RIGHT || rotateType == SHAKE_UP_AND_DOWN) {
            phoneImage.setPivotX(width / 2.f);
            phoneImage.setPivotY(height / 2.f);
        } else {
            phoneImage.setPivotX(height / 2.f);
            phoneImage.setPivotY(height / 2.f * 0.8f);
        }
    }

    public static void applyPivot(RotateGuideView view, int width, int height) {
        view.updatePivot(width, height);
    }

    /**
     * Used for every image here, not only arrows: it looks the drawable up by resource name and
     * stretches it with FIT_XY to its layout size.
     */
    private ImageView loadArrowImage(String name) {
        ImageView imageView = new ImageView(getContext());
        Drawable drawable = getResources().getDrawable(ResourceHelper.getDrawableId(getContext(), name));
        imageView.setImageDrawable(drawable);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * The full-size CircleOverlayView is added first, so views added after it draw on top.
     */
    private void buildLayout() {
        {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            CircleOverlayView view = new CircleOverlayView(getContext());
            addView(view, params);
        }
        // Arrows are 9x22 dp with 3 dp side margins, and the phone is 28x45 dp. The centred row is
        // therefore 15 + 28 + 15 = 58 dp wide.
        if (rotateType == SHAKE_LEFT_AND_RIGHT) {
            arrowLayout = new LinearLayout(getContext());
            arrowLayout.setOrientation(LinearLayout.HORIZONTAL);
            arrowLayout.setGravity(Gravity.CENTER);
            final ImageView leftArrowImage = loadArrowImage("milavex_rotate_left_arrow");
            final ImageView rightArrowImage = loadArrowImage("milavex_rotate_right_arrow");
            phoneImage = loadArrowImage("milavex_rotate_phone");
            final int width = DensityUtils.dp(9.f);
            final int height = DensityUtils.dp(22.f);
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                lp.leftMargin = DensityUtils.dp(3.f);
                lp.rightMargin = DensityUtils.dp(3.f);
                arrowLayout.addView(leftArrowImage, lp);
            }
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtils.dp(28.f), DensityUtils.dp(45.f));
                arrowLayout.addView(phoneImage, lp);
            }
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                lp.leftMargin = DensityUtils.dp(3.f);
                lp.rightMargin = DensityUtils.dp(3.f);
                arrowLayout.addView(rightArrowImage, lp);
            }
            {
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                addView(arrowLayout, params);
            }
        } else {
            // The up-down style reuses the phone drawable at 28x45 dp; the pendulum uses its own
            // drawable in a 45 dp square.
            phoneImage = loadArrowImage(rotateType == SHAKE_UP_AND_DOWN ? "milavex_rotate_phone" : "milavex_image_shake_new");
            RelativeLayout.LayoutParams layoutParams;
            if (rotateType == SHAKE_UP_AND_DOWN) {
                layoutParams = new RelativeLayout.LayoutParams(DensityUtils.dp(28.f), DensityUtils.dp(45.f));
            } else {
                int size = DensityUtils.dp(45.f);
                layoutParams = new RelativeLayout.LayoutParams(size, size);
            }
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(phoneImage, layoutParams);
        }
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new LayoutSizeListener(this));
    }

    public static ThreadUtils.TaskCallback setTask(RotateGuideView view, ThreadUtils.TaskCallback task) {
        view.task = task;
        return task;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onHide();
        setOnTouchListener(null);
    }

    public void setEndAction(Runnable endAction) {
        this.endAction = endAction;
    }

    /**
     * The type is normalized before buildLayout, because buildLayout picks its images and sizes
     * from it.
     */
    public RotateGuideView(Context context, int type) {
        super(context);
        this.rotateType = normalizeType(type);
        buildLayout();
    }

    public static Runnable getEndAction(RotateGuideView view) {
        return view.endAction;
    }

    public static boolean isStarted(RotateGuideView view) {
        return view.started;
    }

    public static ThreadUtils.TaskCallback getTask(RotateGuideView view) {
        return view.task;
    }

    public static Animator getAnimator(RotateGuideView view) {
        return view.animator;
    }

    /**
     * Cancelling keeps the animator object, so a later onShow can start it again.
     */
    @Override
    public void onHide() {
        started = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Before the first size change the animator is null, so only started is set and onSizeChanged
     * starts it later. While started is true, a second onShow does not restart the animation.
     */
    @Override
    public void onShow() {
        if (animator != null) {
            if (!started) {
                animator.start();
            }
        }
        started = true;
    }

}
