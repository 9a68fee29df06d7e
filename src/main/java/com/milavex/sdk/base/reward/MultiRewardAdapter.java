/*
 * Builds one full-size page per ad unit for the vertical pager and caches it, creating each
 * RewardOneView lazily the first time its position is requested. Two SparseArrays keyed by
 * position hold the views: segments keeps the RewardOneView and pageLayouts keeps the FrameLayout
 * wrapping it. Because of these caches, repeated getPageView calls return the same container and
 * never add the view twice. Each page gets a RewardPageCallback that forwards its events to the
 * host. destroy releases every cached view and empties both caches, after which pages are rebuilt
 * on demand.
 */
package com.milavex.sdk.base.reward;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.milavex.sdk.core.AdConfigUtils;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AdSettingValue;
import com.milavex.sdk.core.SpStore;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.List;

// 多个激励内容适配器
public class MultiRewardAdapter implements VerticalSegmentPager.PageAdapter {

    private final Context context;
    private final List units;
    private final int mainIndex;
    private final SpStore host;
    /**
     * Maps position to RewardOneView; filled in getPageView and walked by destroy.
     */
    private final SparseArray segments = new SparseArray<>();
    /**
     * Maps position to the FrameLayout container; a hit here returns the cached page without
     * touching segments.
     */
    private final SparseArray pageLayouts = new SparseArray<>();

    // 1. 构造函数：初始化适配所需的基础数据
    public MultiRewardAdapter(@NonNull Context context, @NonNull List units, @NonNull SpStore host) {
        this.context = context;
        this.units = units;
        this.host = host;
        // 查找首个可展示单元的索引作为主索引，未找到时为 -1
        this.mainIndex = findFirstValidIndex(units);
    }

    // 2. 销毁方法：释放所有页面视图资源
    public void destroy() {
        // 遍历时释放每个 View
        for (int i = 0; i < segments.size(); i++) {
            RewardOneView segment = (RewardOneView) segments.valueAt(i);
            if (segment != null) {
                try {
                    // Wrapped so a failure in one view is logged and the loop still destroys the
                    // remaining views.
                    segment.destroy();
                } catch (Throwable e) {
                    AdLog.error("MultiRewardAdapter destroy segment error", e);
                }
            }
        }
        // Clearing both caches means the next getPageView call builds new containers and views.
        segments.clear();
        pageLayouts.clear();
    }

    // View.GONE      = 8  隐藏，不占位
    // View.VISIBLE   = 0  显示
    // View.INVISIBLE = 4  隐藏，但占位

    // 3. 核心方法：提供页面视图
    @NonNull
    public View getPageView(int position) {
        // 无效位置直接返回空容器
        if (position < 0 || position >= getCount()) {
            // Returns a fresh container that is never cached, so out-of-range positions never
            // enter either array.
            return new FrameLayout(context);
        }

        FrameLayout pageView = (FrameLayout) pageLayouts.get(position);
        if (pageView == null) {
            pageView = new FrameLayout(context);
            // 两个维度参数都为ViewGroup.LayoutParams.MATCH_PARENT，表示容器完全填充父视图。
            pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            RewardOneView segment = (RewardOneView) segments.get(position);
            if (segment == null) {
                MilavexAdUnit unit = (MilavexAdUnit) units.get(position);
                int count = units.size();
                // Only positions after the first copy the flag from units.get(0), and a single
                // unit copies nothing. The copy overwrites any reward_type the unit already had.
                // It is skipped when the first unit has none or this unit has no ad or extras.
                if (count > 1 && position != 0) {
                    // 把第一个奖励项的 reward_type 同步给后续奖励项
                    AdSettingValue flag = ((MilavexAdUnit) units.get(0)).getExtra("reward_type");
                    if (flag != null && unit.getAd() != null && unit.getAd().extras != null) {
                        unit.getAd().extras.put("reward_type", flag);
                    }
                }
                // Only the unit at mainIndex is built as the main view; if no unit qualified,
                // mainIndex is -1 and no page is main.
                boolean isMain = position == mainIndex;
                // 创建奖励页 View
                segment = new RewardOneView(context, unit, true, isMain);

                // 隐藏静音跳过布局与跳过按钮
                if (segment.soundSkipLayout != null) {
                    segment.soundSkipLayout.setVisibility(View.GONE);
                }
                if (segment.skipButton != null) {
                    segment.skipButton.setVisibility(View.GONE);
                }
                // 回调绑定（把当前索引传入监听，而非主索引）
                segment.rewardListener = new RewardPageCallback(this, position, count, position);
                segments.put(position, segment);
            }

            // 防重复 addView
            pageView.addView(segment, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Caching the container is what makes every later call for this position skip the
            // whole creation block.
            pageLayouts.put(position, pageView);
        }

        return pageView;
    }

    // 查找首个可展示单元作为主索引
    private int findFirstValidIndex(@NonNull List list) {
        List l = list;
        for (int i = 0; i < l.size(); i++) {
            MilavexAdUnit u = (MilavexAdUnit) l.get(i);
            if (u !=null) {
                // A unit qualifies when it is non-null, downloadInteractionType() is false and
                // AdConfigUtils.isValid accepts it; for example, units [null, download-type,
                // valid] give index 2.
                if (!u.downloadInteractionType() && AdConfigUtils.isValid(u)) return i;
            }
        }
        return -1;
    }

    public int getCount() {
        // Returns 0 when units is null, which keeps the pager's page-count arithmetic at zero
        // pages.
        return units != null ? units.size() : 0;
    }

    // 返回宿主
    public static SpStore getHost(MultiRewardAdapter adapter) {
        // Static accessor that RewardPageCallback uses to reach the container behind each page.
        return adapter.host;
    }

    // getSegment 方法返回指定 position 位置的 RewardOneView（奖励视图）。
    public RewardOneView getSegment(int position) {
        // Returns null for a position whose page has not been built yet, or for any position after
        // destroy.
        return (RewardOneView) segments.get(position);
    }

    public static List getUnits(MultiRewardAdapter adapter) {
        return adapter.units;
    }
}
