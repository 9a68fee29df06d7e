/*
 * Draws an animated "turn the phone" hint: a dark circle near the top center, a curved
 * double-headed arrow, and a phone outline that turns back and forth about its vertical axis with
 * 3D perspective. A looping 1800 ms linear animator covers progress from 0 to 1, and each draw
 * maps progress through a sine to a turn angle. If the animation is running when the view
 * detaches, it is stopped and then restarted on the next attach.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.valnolix.ads.common.utils.DensityUtils;

public class TurnGuideView extends View {

    /**
     * One full swing, center to one side, to the other side and back, takes this long.
     */
    private static final long ANIMATION_DURATION_MS = 1800L;
    /**
     * Peak turn angle in either direction.
     */
    private static final float MAX_TURN_DEGREES = 42f;
    /**
     * Icon width is the smaller of 20% of the view width and 23% of its height, times 2/3; icon
     * height is 1.35 times the width, and the circle's diameter is 2.6 times the width.
     */
    private static final float ICON_WIDTH_RATIO = 0.20f;
    private static final float ICON_HEIGHT_RATIO = 0.23f;
    private static final float ICON_CENTER_Y_RATIO = 0.23f;
    private static final float ICON_SCALE = 0.66666667f;
    private static final float ICON_HEIGHT_SCALE = 1.35f;
    private static final float ICON_BACKGROUND_SCALE = 2.6f;

    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Camera camera = new Camera();
    private final Matrix cameraMatrix = new Matrix();
    private final RectF iconBounds = new RectF();
    private ValueAnimator animator;
    /**
     * Set on detach when the animator was running, so the next attach restarts it.
     */
    private boolean resumeOnAttach;
    /**
     * Animation position from 0 to 1, package-visible so code in this package can set it; onDraw
     * reads it.
     */
    float progress;

    public TurnGuideView(Context context) {
        this(context, null);
    }

    public TurnGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TurnGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The camera sits at -8 times the display density on z, so the perspective depth of the
        // turn scales with density.
        camera.setLocation(0f, 0f, -8f * getResources().getDisplayMetrics().density);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setColor(Color.parseColor("#80000000"));
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fills bounds with the circle behind the icon and ignores null bounds. For a 1000 × 2000
     * view, icon width is min(200, 460) × 2/3 ≈ 133.3, radius ≈ 173.3, center (500, 460), bounds
     * about (326.7, 286.7, 673.3, 633.3).
     */
    public static void computeIconBounds(float width, float height, RectF bounds) {
        if (bounds == null) {
            return;
        }
        float iconWidth = computeIconWidth(width, height);
        float diameter = iconWidth * ICON_BACKGROUND_SCALE;
        float radius = diameter / 2f;
        // The center Y is at least the radius, so the circle never extends above the top edge.
        float safeTopGap = Math.max(height * ICON_CENTER_Y_RATIO, radius);
        float centerX = width / 2f;
        float centerY = safeTopGap;
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    private static float computeIconWidth(float width, float height) {
        float sizeBase = Math.min(width * ICON_WIDTH_RATIO, height * ICON_HEIGHT_RATIO);
        return sizeBase * ICON_SCALE;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Nothing is drawn until the view has been laid out with a real size.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The sine maps progress 0, 0.25, 0.5 and 0.75 to 0, 1, 0 and -1, giving a smooth swing.
        float phase = (float) Math.sin(progress * Math.PI * 2f);
        iconPaint.setAlpha(255);
        float iconWidth = computeIconWidth(width, height);
        float iconHeight = iconWidth * ICON_HEIGHT_SCALE;

        computeIconBounds(width, height, iconBounds);
        float centerX = iconBounds.centerX();
        float centerY = iconBounds.centerY();
        float backgroundRadius = iconBounds.width() / 2f;

        // The stroke is the larger of 3 dp and 0.7% of the width, both scaled by 2/3; at 1080 px
        // wide and density 3 that is max(6, 5.04) = 6 px.
        iconPaint.setStrokeWidth(Math.max(
                DensityUtils.dpToPx(getContext(), 3f) * ICON_SCALE,
                width * 0.007f * ICON_SCALE
        ));

        // The circle and arrows are drawn before the save, so only the phone turns.
        canvas.drawCircle(centerX, centerY, backgroundRadius, backgroundPaint);
        drawTurnArrows(canvas, centerX, centerY, iconWidth, iconHeight, phase);

        canvas.save();
        applyPhoneRotation(canvas, centerX, centerY, phase);
        // The phone is drawn around the origin, so this translation, applied after the rotation,
        // places it at the circle center.
        canvas.translate(centerX, centerY);
        drawPhone(canvas, iconWidth, iconHeight);
        canvas.restore();
    }

    /**
     * Turns about the vertical line through the pivot by phase × 42 degrees; for example, phase
     * 0.5 gives 21 degrees.
     */
    private void applyPhoneRotation(Canvas canvas, float pivotX, float pivotY, float phase) {
        cameraMatrix.reset();
        // The camera save and restore keep rotations from piling up across frames.
        camera.save();
        camera.rotateY(phase * MAX_TURN_DEGREES);
        camera.getMatrix(cameraMatrix);
        camera.restore();
        // Translating the pivot to the origin and back makes the turn happen around the icon
        // center rather than the canvas corner.
        cameraMatrix.preTranslate(-pivotX, -pivotY);
        cameraMatrix.postTranslate(pivotX, pivotY);
        canvas.concat(cameraMatrix);
    }

    /**
     * The arrow spans 1.25 icon widths on each side of center, with its ends at 0.28 icon heights
     * above a line set slightly below center.
     */
    private void drawTurnArrows(Canvas canvas, float centerX, float centerY, float iconWidth, float iconHeight, float phase) {
        float arrowHalfWidth = iconWidth * 1.25f;
        float arrowCenterY = centerY + iconHeight * 0.05f;
        float arrowTopY = arrowCenterY - iconHeight * 0.28f;
        float arrowBottomY = arrowCenterY + iconHeight * 0.28f;
        float left = centerX - arrowHalfWidth;
        float right = centerX + arrowHalfWidth;

        path.reset();
        path.moveTo(left, arrowTopY);
        // The quadratic control point lies below the ends, so the curve bows downward between
        // them.
        path.quadTo(centerX, arrowBottomY, right, arrowTopY);
        canvas.drawPath(path, iconPaint);

        // Each end gets two short strokes, 0.18 icon widths long, that form an arrowhead.
        float arrowWing = iconWidth * 0.18f;
        path.reset();
        path.moveTo(left, arrowTopY);
        path.lineTo(left + arrowWing, arrowCenterY - iconHeight * 0.28f * 0.95f);
        path.moveTo(left, arrowTopY);
        path.lineTo(left + arrowWing * 0.45f, arrowTopY + arrowWing);
        path.moveTo(right, arrowTopY);
        path.lineTo(right - arrowWing, arrowCenterY - iconHeight * 0.28f * 0.95f);
        path.moveTo(right, arrowTopY);
        path.lineTo(right - arrowWing * 0.45f, arrowTopY + arrowWing);
        canvas.drawPath(path, iconPaint);
    }

    private void drawPhone(Canvas canvas, float iconWidth, float iconHeight) {
        // The body is centered on the origin; the screen is inset 13% of the width on the sides,
        // 15% of the height at the top and 20% at the bottom, and a small button circle sits 10%
        // of the height above the bottom.
        RectF body = new RectF(-iconWidth / 2f, -iconHeight / 2f, iconWidth / 2f, iconHeight / 2f);
        float bodyCorner = iconWidth * 0.12f;
        canvas.drawRoundRect(body, bodyCorner, bodyCorner, iconPaint);

        float screenInset = iconWidth * 0.13f;
        RectF screen = new RectF(
                body.left + screenInset,
                body.top + iconHeight * 0.15f,
                body.right - screenInset,
                body.bottom - iconHeight * 0.20f
        );
        canvas.drawRect(screen, iconPaint);
        canvas.drawCircle(0f, body.bottom - iconHeight * 0.10f, iconWidth * 0.055f, iconPaint);
    }

    public void startAnimation() {
        // The animator is created once and reused on later starts.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(ANIMATION_DURATION_MS);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new TurnGuideProgressListener(this));
        }
        // An animator that has already started is left alone, so repeated calls do not reset
        // progress.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stopAnimation() {
        // An explicit stop clears the resume flag, so a later attach does not restart the
        // animation.
        resumeOnAttach = false;
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            startAnimation();
            // The flag is used once and then cleared.
            resumeOnAttach = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The running state is read before stopAnimation, which clears resumeOnAttach, and stored
        // after it; the reverse order would lose it.
        boolean running = animator != null && animator.isStarted();
        stopAnimation();
        resumeOnAttach = running;
        super.onDetachedFromWindow();
    }
}
