package com.zenvero.qualarel.mob.view.coupon;

import android.text.TextUtils;

import com.zenvero.qualarel.entity.AdsTemplate;

/**
 * 券卡片样式解析器。
 *
 * <p>竖向模板映射到 {@link CouponCardStyle#VERTICAL_SMALL}，其余模板映射到
 * {@link CouponCardStyle#HORIZONTAL_SMALL}。
 */
public abstract class CouponCardStyleParser {

    /**
     * 根据广告模板返回券卡片样式。
     *
     * <p>{@code BOTTOM_AND_TOP}/{@code TOP_AND_BOTTOM} → {@link CouponCardStyle#VERTICAL_SMALL}；
     * {@code LEFT_AND_RIGHT}/{@code RIGHT_AND_LEFT} 及其他模板 → {@link CouponCardStyle#HORIZONTAL_SMALL}。
     *
     * @param templateValue 模板值字符串（来自 {@link AdsTemplate.FeedsTemplate#getValue()}）
     * @return 券卡片样式
     */
    public static CouponCardStyle parseCardStyle(String templateValue){
        // TextUtils.equals accepts null, so a null or unknown template value falls through to
        // HORIZONTAL_SMALL.
        if (TextUtils.equals(templateValue, AdsTemplate.FeedsTemplate.BOTTOM_AND_TOP.getValue())
                || TextUtils.equals(templateValue, AdsTemplate.FeedsTemplate.TOP_AND_BOTTOM.getValue())){
            return CouponCardStyle.VERTICAL_SMALL;
        }
        // Left/right templates get the same style as the fallback below.
        if (TextUtils.equals(templateValue, AdsTemplate.FeedsTemplate.LEFT_AND_RIGHT.getValue())
                || TextUtils.equals(templateValue, AdsTemplate.FeedsTemplate.RIGHT_AND_LEFT.getValue())
                ){
            return CouponCardStyle.HORIZONTAL_SMALL;
        }
        return CouponCardStyle.HORIZONTAL_SMALL;
    }
}
