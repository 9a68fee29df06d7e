/*
 * Renders a coupon card. bind reads the coupon type, value and threshold from the ad response and
 * gets the amount parts from CouponAmountFormatter. It builds description and footer strings from
 * string resources, then fills the amount, description and footer views it finds by id under the
 * container. All text goes through setTextOrHide, so an empty string hides a view instead of
 * showing blank text. Font sizes, and the description block's constraints for vertical styles,
 * depend on whether a sub-description exists, so they are applied after the texts are set. The
 * main steps catch Throwable and log through ErrorLogger instead of letting the exception reach
 * the caller.
 */
package com.zenvero.qualarel.mob.view.coupon;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenvero.qualarel.R;
import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.mob.ad.AdDataAccessor;
import com.zenvero.qualarel.mob.ad.AdDataUtil;

import logging.ErrorLogger;

/**
 * 券卡片通用渲染器。
 *
 * <p>负责券字段与通用文案的绑定，并在竖版样式下调整描述区内主/副描述的约束。
 */
public abstract class CouponCardBinder{

    /**
     * 竖版样式下调整描述区内主/副描述的约束。
     *
     * <p>有副描述时主描述贴顶、副描述贴底；否则主描述在描述区内垂直居中。
     */
    public static void applyVerticalDescBlockConstraints(View containerView, CouponCardStyle style, boolean hasSubDesc){
        // Only vertical styles are adjusted; other styles keep whatever constraints their
        // description views already have.
        if (containerView == null || style == null || !style.isVertical()){
            return;
        }
        View descBlock = containerView.findViewById(R.id.qualarel_ll_coupon_desc_block);
        // A block that is missing or is not a ConstraintLayout is left alone, because
        // ConstraintSet can only clone from and apply to a ConstraintLayout.
        if (!(descBlock instanceof ConstraintLayout)){
            return;
        }
        ConstraintLayout blockLayout = (ConstraintLayout) descBlock;
        TextView tvDesc = containerView.findViewById(R.id.qualarel_tv_coupon_desc);
        TextView tvSubDesc = containerView.findViewById(R.id.qualarel_tv_coupon_sub_desc);
        if (tvDesc == null){
            return;
        }
        try{
            ConstraintSet set = new ConstraintSet();
            // clone copies the block's current constraints, including those written by an earlier
            // call on a reused view. That is why the two-line branch clears the bottom of the main
            // description and the top of the sub-description, edges that the single-line branch
            // may have connected before.
            set.clone(blockLayout);
            int descId = R.id.qualarel_tv_coupon_desc;
            int subDescId = R.id.qualarel_tv_coupon_sub_desc;
            // Margins are zeroed so that margins set in the layout do not shift the pinned or
            // centred positions computed below. The sub-description's margins are zeroed only when
            // that view exists.
            set.setMargin(descId, ConstraintSet.TOP, 0);
            set.setMargin(descId, ConstraintSet.BOTTOM, 0);
            if (tvSubDesc != null){
                set.setMargin(subDescId, ConstraintSet.TOP, 0);
                set.setMargin(subDescId, ConstraintSet.BOTTOM, 0);
            }
            if (hasSubDesc && tvSubDesc != null){
                // 两行：主描述贴顶，副描述贴底
                set.connect(descId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                set.connect(descId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                set.connect(descId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                set.clear(descId, ConstraintSet.BOTTOM);
                set.setVerticalBias(descId, 0.0f);
                // The sub-description is pinned to the bottom and its top edge is cleared, so the
                // two texts sit at opposite ends of the block instead of being stacked together.
                set.connect(subDescId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                set.connect(subDescId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                set.connect(subDescId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                set.clear(subDescId, ConstraintSet.TOP);
            }else{
                // 单行：主描述四边贴父布局并垂直居中
                set.connect(descId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                // Connecting both top and bottom to the parent with bias 0.5 centres the single
                // description. In bind this branch runs when the sub-description text is empty,
                // and setTextOrHide has already hidden that view, so its constraints are not
                // touched here.
                set.connect(descId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                set.connect(descId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                set.connect(descId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                set.setVerticalBias(descId, 0.5f);
            }
            // applyTo writes the edited set back to the block. An exception thrown before this
            // point is logged, and the block keeps its previous layout.
            set.applyTo(blockLayout);
        }catch (Throwable t){
            ErrorLogger.log("CouponCardBinder.applyVerticalDescBlockConstraints", t);
        }
    }

    /** 绑定金额区三段文字：符号、数值和后缀。 */
    public static void bindAmount(View containerView, CouponAmountFormatter.AmountParts amountParts){
        TextView tvSymbol = containerView.findViewById(R.id.qualarel_tv_coupon_amount_symbol);
        TextView tvValue = containerView.findViewById(R.id.qualarel_tv_coupon_amount_value);
        TextView tvSuffix = containerView.findViewById(R.id.qualarel_tv_coupon_amount_suffix);

        // The value view is required. Without it, the symbol and suffix views are left untouched
        // as well. Example: type 3 with value 85 gives an empty symbol (hidden), value "8.5" in a
        // dot-decimal locale, and suffix "折" (shown).
        if (tvValue == null){
            return;
        }
        setTextOrHide(tvValue, amountParts.value);
        setTextOrHide(tvSymbol, amountParts.symbol);
        setTextOrHide(tvSuffix, amountParts.suffix);
    }

    /**
     * 根据卡片样式设置主描述和副描述的文字大小（sp）。
     *
     * <p>有副描述且为竖版样式时使用竖版字号，否则使用横版/单行字号；
     * 副描述字号为 0 时不修改副描述。
     */
    public static void applyTextSizes(TextView tvDesc, TextView tvSubDesc, CouponCardStyle style, boolean isTwoLineSmall){
        if (tvDesc == null || style == null){
            return;
        }
        // isTwoLineSmall chooses the table. bind passes whether a sub-description exists, so a
        // vertical style uses the first table only in the two-line case. Example: VERTICAL_SMALL
        // with a sub-description gets 9 sp and 6 sp; without one it gets 11 sp and 7 sp.
        boolean isVertical = isTwoLineSmall && style.isVertical();
        float descSp;
        float subSp;
        if (isVertical){
            // 竖版：按尺寸精细调字号
            switch (style){
                case VERTICAL_BIG:
                    descSp = 16; subSp = 11; break;
                case VERTICAL_SMALL:
                    descSp = 9;  subSp = 6;  break;
                case HORIZONTAL_BIG:
                    descSp = 20; subSp = 10; break;
                case HORIZONTAL_BOTTOM:
                    descSp = 20; subSp = 12; break;
                case HORIZONTAL_MID:
                    descSp = 17; subSp = 8;  break;
                case HORIZONTAL_SMALL:
                    descSp = 10; subSp = 0;  break;
                default:
                    descSp = 12; subSp = 0;  break;
            }
        }else{
            // 横版/单行：阶梯式基准字号
            switch (style){
                case VERTICAL_BIG:
                    descSp = 20; subSp = 12; break;
                case VERTICAL_SMALL:
                    descSp = 11; subSp = 7;  break;
                case HORIZONTAL_BIG:
                    descSp = 20; subSp = 10; break;
                case HORIZONTAL_BOTTOM:
                    descSp = 20; subSp = 12; break;
                case HORIZONTAL_MID:
                    descSp = 17; subSp = 8;  break;
                case HORIZONTAL_SMALL:
                    descSp = 10; subSp = 0;  break;  // 单描述，副描述隐藏
                default:
                    descSp = 12; subSp = 0;  break;
            }
        }
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSp);
        // A sub size of zero, used for HORIZONTAL_SMALL and for unlisted styles, leaves the
        // sub-description's current text size unchanged instead of setting it to 0 sp.
        if (tvSubDesc != null && subSp > 0){
            tvSubDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, subSp);
        }
    }

    /** 设置文字，为空时隐藏 View。 */
    public static void setTextOrHide(TextView textView, String text){
        if (textView == null){
            return;
        }
        try{
            // TextUtils.isEmpty treats null and "" alike, so both hide the view. GONE also removes
            // its layout space, and the old text stays in the view.
            if (TextUtils.isEmpty(text)){
                textView.setVisibility(View.GONE);
            }else{
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }catch (Throwable t){
            ErrorLogger.log("CouponCardBinder.setTextOrHide", t);
        }
    }

    /**
     * 将券数据渲染到指定的卡片容器中。
     *
     * <p>绑定流程：
     * <ul>
     *     <li>从 {@link AdResponse2} 中提取券信息（类型、面额、门槛）</li>
     *     <li>根据券类型格式化金额（{@link CouponAmountFormatter}）</li>
     *     <li>生成描述文案和底部文案（{@link CouponCardStyle#getFooterMode()}）</li>
     *     <li>按卡片尺寸/方向应用不同的字号和描述区约束</li>
     * </ul>
     *
     * <p>异常安全：整个绑定过程包裹在 try-catch 中，失败时隐藏卡片，
     * 确保不会因样式问题导致异常传播到上层。
     *
     * @param containerView 模板容器视图
     * @param ad 广告数据
     * @param style 卡片样式
     * @return true 表示绑定成功，false 表示失败（无券数据/异常）
     */
    public static boolean bind(View containerView, AdDataAccessor ad, CouponCardStyle style){
        // These early returns happen before any view is touched, so the container keeps its
        // current visibility. Only the final catch hides it.
        if (containerView == null || ad == null || !ad.hasCouponInfo() || style == null){
            return false;
        }

        try{
            // Step 1: 从 AdResponse2 中提取券核心字段，读取失败时按 0 处理
            int couponType;
            // Each field is read in its own try, and the lookup chain is repeated each time, so a
            // failure reading one field sets only that field to zero. A zero type falls through to
            // an empty amount and an empty description, which makes bind return false further
            // down.
            try{
                AdResponse2 response = ad.response;
                AdResponse2.AdInfo adInfo = response != null ? AdDataUtil.getAdInfo(response) : null;
                AdResponse2.AdInfo.CouponInfo couponInfo = adInfo != null ? adInfo.couponInfo : null;
                couponType = couponInfo != null ? couponInfo.type : 0;
            }catch (Throwable t){
                ErrorLogger.log("AdDataUtil.getCouponInfoType", t);
                couponType = 0;
            }
            int couponValue;
            try{
                AdResponse2 response = ad.response;
                AdResponse2.AdInfo adInfo = response != null ? AdDataUtil.getAdInfo(response) : null;
                AdResponse2.AdInfo.CouponInfo couponInfo = adInfo != null ? adInfo.couponInfo : null;
                couponValue = couponInfo != null ? couponInfo.value : 0;
            }catch (Throwable t){
                ErrorLogger.log("AdDataUtil.getCouponInfoValue", t);
                couponValue = 0;
            }
            int couponThreshold;
            try{
                AdResponse2 response = ad.response;
                AdResponse2.AdInfo adInfo = response != null ? AdDataUtil.getAdInfo(response) : null;
                AdResponse2.AdInfo.CouponInfo couponInfo = adInfo != null ? adInfo.couponInfo : null;
                couponThreshold = couponInfo != null ? couponInfo.threshold : 0;
            }catch (Throwable t){
                ErrorLogger.log("AdDataUtil.getCouponInfoThreshold", t);
                couponThreshold = 0;
            }

            Context context = containerView.getContext();
            if (context == null){
                return false;
            }

            // Step 2: 格式化金额——将分转为元，生成 "¥xxx" / "x折" 等展示文字
            CouponAmountFormatter.AmountParts amountParts = CouponAmountFormatter.formatAmount(couponType, couponValue);

            // Step 3: 根据券类型组装描述文案（主描述 + 副描述），取文案失败时留空
            String descText = "";
            String subDescText = "";
            String footerText = "";

            // Example for type 2 with value 2000 and threshold 10000: the amount parts are "¥" and
            // "20", and the full-reduction string is formatted with "100" and "20". Type 2 never
            // sets a sub-description.
            if (couponType == 1){
                // 无门槛券
                try{
                    descText = context.getString(R.string.qualarel_coupon_desc_no_threshold);
                }catch (Throwable ignored){}
            }else if (couponType == 2){
                // 满减券：主描述带门槛和面额，副描述为空
                try{
                    descText = context.getString(R.string.qualarel_coupon_desc_full_reduction,
                            CouponAmountFormatter.centsToText(couponThreshold),
                            CouponAmountFormatter.centsToText(couponValue));
                }catch (Throwable ignored){}
            }else if (couponType == 3){
                // 折扣券：主描述为折扣文案，门槛大于 0 时副描述为门槛可用文案
                try{
                    descText = context.getString(R.string.qualarel_coupon_desc_discount);
                }catch (Throwable ignored){}
                // For type 3, a threshold of 5000 formats the threshold string with "50". A
                // threshold of 0 or less leaves the sub-description empty, so it is hidden and the
                // single-line centring is used.
                if (couponThreshold > 0){
                    try{
                        subDescText = context.getString(R.string.qualarel_coupon_desc_threshold_available,
                                CouponAmountFormatter.centsToText(couponThreshold));
                    }catch (Throwable ignored){}
                }
            }

            // Step 4: 根据 footerMode 生成底部文案，取文案失败时留空
            CouponCardFooterMode footerMode = style.getFooterMode();
            // A null footer mode leaves footerText empty, so the footer view is hidden at the end.
            if (footerMode != null){
                try{
                    if (footerMode == CouponCardFooterMode.MULTI_LINE){
                        // 底部多行文案
                        footerText = context.getString(R.string.qualarel_coupon_footer_multi);
                    }else{
                        // 底部单行文案
                        footerText = context.getString(R.string.qualarel_coupon_footer_single);
                    }
                }catch (Throwable ignored){}
            }

            // 金额数值和主描述都为空时不展示卡片
            if (TextUtils.isEmpty(amountParts.value) && TextUtils.isEmpty(descText)){
                // This return is reached for any type other than 1, 2 or 3, where all parts are
                // empty. It is also reached for a type 3 value of 0 or less when the discount
                // string failed to load. Types 1 and 2 never return here, because centsToText
                // yields at least "0". No view has been changed at this point.
                return false;
            }

            // Step 5: 绑定金额区（符号 + 数值 + 后缀，如 "¥" + "50" 或 "8" + "折"）
            bindAmount(containerView, amountParts);

            // Step 6: 绑定描述区到 TextView
            TextView tvDesc = containerView.findViewById(R.id.qualarel_tv_coupon_desc);
            TextView tvSubDesc = containerView.findViewById(R.id.qualarel_tv_coupon_sub_desc);

            // 横版小尺寸：只展示主描述，隐藏副描述
            if (style.getSize() == CouponCardSize.SMALL && style.isHorizontal()){
                if (tvSubDesc != null){
                    tvSubDesc.setVisibility(View.GONE);
                }
                setTextOrHide(tvDesc, descText);
                applyTextSizes(tvDesc, null, style, false);
            }else{
                setTextOrHide(tvDesc, descText);
                setTextOrHide(tvSubDesc, subDescText);
                // hasSubDesc comes from the same text that setTextOrHide just used, so the chosen
                // sizes and constraints match whether the sub-description is visible.
                boolean hasSubDesc = !TextUtils.isEmpty(subDescText);
                applyTextSizes(tvDesc, tvSubDesc, style, hasSubDesc);
                applyVerticalDescBlockConstraints(containerView, style, hasSubDesc);
            }

            // An empty footerText hides the footer view, and a missing footer view is skipped by
            // setTextOrHide.
            setTextOrHide(containerView.findViewById(R.id.qualarel_tv_coupon_footer), footerText);

            // Visibility is set only on success, so a container hidden by an earlier failed bind
            // becomes visible again here.
            containerView.setVisibility(View.VISIBLE);
            return true;
        }catch (Throwable t){
            ErrorLogger.log("CouponCardBinder.bind", t);
            try{
                // Hiding the container is guarded as well, so a failure while hiding is also
                // logged and bind still returns false.
                containerView.setVisibility(View.GONE);
            }catch (Throwable hideError){
                ErrorLogger.log("CouponViewHelper.hideSafely", hideError);
            }
        }
        return false;
    }
}
