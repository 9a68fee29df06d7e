/*
 * Lays out every adapter page as a full-height child, stacked top to bottom, and pages between
 * them by scrolling the group's own scrollY. Drags move the content directly, clamped to the last
 * page. On release, VelocityTracker speed decides between a fling to the neighbouring page and a
 * snap to the nearest one, animated by an OverScroller. computeScroll advances that animation;
 * when it ends, it derives the current page from scrollY and reports a change to the container
 * held by the RewardPageSelectListener. The adapter and listener must be MultiRewardAdapter and
 * RewardPageSelectListener, since both are cast to those types.
 */
package com.milavex.sdk.base.reward;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class VerticalSegmentPager extends ViewGroup {

    /**
     * 页面适配器
     */
    private PageAdapter adapter;
    /**
     * 页面切换监听器
     */
    private OnPageSelectedListener pageListener;
    /**
     * 单页高度
     */
    private int pageHeight;
    /**
     * 当前页
     */
    private int currentPage;
    /**
     * 上一次触摸事件的Y坐标
     */
    private float lastTouchY;
    /**
     * 只要滑动距离达到 touchSlop，就认为用户意图是滚动而不是点击，从而拦截事件
     */
    private boolean isDragging;
    /**
     * OverScroller对象，用于处理滚动动画和滚动逻辑
     */
    private final OverScroller scroller;
    /**
     * 一个代表最小滑动距离的值，由系统根据设备屏幕特性提供
     */
    private final int touchSlop;
    /**
     * 用于判断一个快速滑动是否应该触发翻页的关键阈值
     */
    private final int minFlingVelocity;
    /**
     * 最大滑动速度
     */
    private final int maxFlingVelocity;
    /**
     * Obtained lazily on the first touch event and recycled on up or cancel, so each gesture
     * starts with a fresh tracker.
     */
    @Nullable
    private VelocityTracker velocityTracker;
    // 标记是否正在进行由滚动动画触发的滚动
    private boolean isAnimating;
    /**
     * When false, both touch handlers return false, so the pager neither intercepts nor scrolls
     * and children receive the events.
     */
    private boolean scrollEnabled = true;

    public VerticalSegmentPager(@NonNull Context context) {
        this(context, null);
    }

    public VerticalSegmentPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSegmentPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        // ViewConfiguration.get(context)获取当前设备的配置信息。
        ViewConfiguration conf = ViewConfiguration.get(context);
        // 最小滑动距离（Pixels）
        // 用户手指必须滑动的最小像素距离，系统才会认为这次触摸是一次“滚动”或“拖动”手势，而不是简单的“轻点”手势。
        touchSlop = conf.getScaledTouchSlop();
        // 最小滑动速度（Pixels/Second）
        // 当手指抬起时，如果当前的滑动速度大于这个值，系统就会认为这是一次“快速滑动（Fling）”手势。
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
        // 最大滑动速度（Pixels/Second）
        // VelocityTracker会把它计算出的真实速度值限制在这个最大值之内，防止因为用户“甩”得太猛，导致页面滚动得太快、太失控。
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();
    }

    public void setPageListener(@Nullable OnPageSelectedListener listener) {
        this.pageListener = listener;

    }

    /**
     * Setting the same adapter again does nothing. Otherwise every child is removed and all pages
     * are built up front by index. currentPage is reset to 0, while scrollY is left as it is; a
     * null adapter leaves the pager empty.
     */
    public void setAdapter(@Nullable PageAdapter adapter) {
        if (this.adapter == adapter) return;
        this.adapter = adapter;
        removeAllViews();
        final int pageCount = this.adapter != null ? ((MultiRewardAdapter) this.adapter).getCount() : 0;
        this.currentPage = 0;
        if (pageCount > 0) {
            for (int i = 0; i < pageCount; i++)
                addView(((MultiRewardAdapter) this.adapter).getPageView(i));
        }
        requestLayout();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // 全局手势开关
        if (!scrollEnabled) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = e.getY();
                getScrollY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float y = e.getY();
                final float dy = Math.abs(y - lastTouchY);

                // Only vertical distance is compared with touchSlop. Once this returns true, the
                // rest of the gesture goes to onTouchEvent.
                if (dy > touchSlop) {
                    isDragging = true;
                    return true;
                }
                break;
        }
        // Stays false on DOWN, so children still receive taps.
        return isDragging;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int pageCount = getChildCount();
        // Child i spans i * pageHeight to (i + 1) * pageHeight; with 1920 px pages the third child
        // starts at 3840. l and t are ignored because children are placed in the pager's own
        // coordinates.
        final int width = r - l;
        for (int i = 0; i < pageCount; i++) {
            View pageView = getChildAt(i);
            int pageTop = i * pageHeight;
            pageView.layout(0, pageTop, width, pageTop + pageHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

        // The pager takes whatever size its parent offers and gives each child exactly that
        // height, so every page fills the pager's viewport.
        pageHeight = heightSize;
        final int pageCount = getChildCount();

        for (int i = 0; i < pageCount; i++) {
            measureChild(getChildAt(i), widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }
    }


    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (h > 0) {
            pageHeight = h;
            // Keeps scrollY inside the content after a resize; for example, 3 pages at a new
            // height of 1000 allow at most 2000.
            int maxScrollY = Math.max(0, (adapter != null ? ((MultiRewardAdapter) adapter).getCount() : 0) * pageHeight - h);
            if (getScrollY() > maxScrollY) {
                scrollTo(0, maxScrollY);
            }
        }
    }

    @Override
    public void computeScroll() {
        // OverScroller会根据时间差，自动计算出物体（我们的View）在这个时间点应该所在的位置。
        // 如果动画还未结束，computeScrollOffset() 返回 true
        if (scroller.computeScrollOffset()) {
            isAnimating = true; // 设置标志位
            // 命令View将自己滚动到新的Y坐标。
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (isAnimating) { // 动画结束，并且之前标志位是true
            isAnimating = false; // 重置标志位
            final int pageCount = adapter != null ? ((MultiRewardAdapter) adapter).getCount() : 0;
            if (pageCount > 0 && pageHeight > 0) {
                // For example, scrollY 2600 with 1000 px pages rounds to page 3, then is clamped
                // to the last index.
                int calculatedPage = Math.round((float) getScrollY() / pageHeight);
                calculatedPage = Math.max(0, Math.min(calculatedPage, pageCount - 1));

                if (currentPage != calculatedPage) {
                    currentPage = calculatedPage;
                    if (pageListener != null) {
                        // 动画结束，触发回调
                        MultiRewardContainer.scrollToIndexOf(((RewardPageSelectListener) pageListener).rewardView, calculatedPage);
                    }
                }
            }
        }
    }

    /**
     * Clamps page to the valid range. A smooth scroll takes 300 ms and reports the page change
     * from computeScroll when it ends; an instant scroll reports it here.
     */
    public void scrollToPage(int page, boolean smooth) {
        final int pageCount = adapter != null ? ((MultiRewardAdapter) adapter).getCount() : 0;
        if (pageCount <= 0) return;
        page = Math.max(0, Math.min(page, pageCount - 1));

        // 如果目标与当前页相同且当前位置已经在页首，避免重复触发回调
        int targetY = page * pageHeight;
        if (page == currentPage && getScrollY() == targetY) return;

        if (smooth) {
            // 使用Scroller平缓地滚动
            scroller.startScroll(0, getScrollY(), 0, targetY - getScrollY(), 300);
            postInvalidateOnAnimation();
        } else {
            // 瞬间滚动
            scrollTo(0, targetY);
            // 瞬间滚动后手动触发页面选中回调
            if (currentPage != page) {
                currentPage = page;
                if (pageListener != null) {
                    MultiRewardContainer.scrollToIndexOf(((RewardPageSelectListener) pageListener).rewardView, page);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // 全局手势开关
        if (!scrollEnabled) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any running snap, so the finger takes over from the current
                // position.
                if (!scroller.isFinished()) scroller.abortAnimation();
                lastTouchY = e.getY();
                getScrollY();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Positive deltaY means the finger moved up, which increases scrollY and reveals
                // later pages.
                float deltaY = lastTouchY - e.getY();
                lastTouchY = e.getY();

                int newScrollY = (int) (getScrollY() + deltaY);
                int maxScrollY = getMaxScrollY();
                // Clamped to 0 through getMaxScrollY, so a drag never moves past the first or last
                // page.
                newScrollY = Math.max(0, Math.min(newScrollY, maxScrollY));
                scrollTo(0, newScrollY);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int velocityY = 0;
                if (velocityTracker != null) {
                    // Velocity in pixels per second, capped at maxFlingVelocity; positive means
                    // the finger moved down.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    velocityY = (int) velocityTracker.getYVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // 开始计算吸附
                if (pageHeight > 0) {
                    int scrollY = getScrollY();
                    getMaxScrollY();
                    int targetPage;
                    float pageScrollRatio = (float) scrollY / pageHeight;
                    // The nearest page by rounding; for example, scrollY 1400 with 1000 px pages
                    // gives a ratio of 1.4 and page 1.
                    int calculatedPage = Math.round(pageScrollRatio);

                    // 最后确定的最终合法页码
                    final int pageCount = adapter != null ? ((MultiRewardAdapter) adapter).getCount() : 0;
                    // With no pages, min gives -1 and max raises it to 0.
                    int validatedPage = Math.max(0, Math.min(calculatedPage, pageCount - 1));
                    // A fling replaces the nearest page with the neighbour in the fling direction.
                    // For example, ratio 1.4 with a downward fling gives ceil(1.4) - 1 = 1, and an
                    // upward fling gives floor(1.4) + 1 = 2.
                    targetPage = validatedPage;
                    // 本地处理快速滑动（Fling）意图
                    // Fling（快速滑动） 是一种轻扫手势，与标准的拖动（Drag）不同，它要求手指滑动的速度足够快。
                    // 当判断是 Fling 手势时，会按照 Fling 的逻辑来处理，即：忽略寻找最近页的逻辑，直接翻到下一页或上一页。
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        // A fling moves one page in its direction from the page being left. For
                        // example, a drag up to 1.6 pages with an upward fling targets 2.
                        if (velocityY > 0 && targetPage > 0) {
                            // 向下尽力滑动（Fling），且不是第一页，则向前翻页
                            targetPage = (int) Math.ceil(pageScrollRatio) - 1;
                        } else if (velocityY < 0 && targetPage < pageCount - 1) {
                            // 向上尽力滑动（Fling），且不是最后一页，则向后翻页
                            targetPage = (int) Math.floor(pageScrollRatio) + 1;
                        }
                    } else {
                        // 如果是普通拖动，智能翻页
                        // 0.5f意味着页面超过一半才翻页
                        targetPage = (pageScrollRatio - targetPage > 0.5f && targetPage < pageCount - 1)
                                ? targetPage + 1 : targetPage;
                    }

                    int toScrollY = targetPage * pageHeight;

                    // 只计算吸附逻辑和调用滚动，不在这里更新 currentPage
                    scroller.startScroll(0, scrollY, 0, toScrollY - scrollY, 250);
                    postInvalidateOnAnimation();
                }
                return true;
            }
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning true delays a child's pressed state briefly, in case the touch turns into a
        // scroll.
        return true;
    }

    private int getMaxScrollY() {
        final int pageCount = adapter != null ? ((MultiRewardAdapter) adapter).getCount() : 0;
        // For example, 4 pages of 1000 px in a 1000 px view give 3000; the result is never
        // negative.
        return Math.max(0, pageCount * pageHeight - getHeight());
    }

    /**
     * 页面适配器标记接口
     */
    public interface PageAdapter {
    }

    /**
     * Marker interface; the pager casts its listener to RewardPageSelectListener to reach the
     * container.
     */
    public interface OnPageSelectedListener {
    }

}
