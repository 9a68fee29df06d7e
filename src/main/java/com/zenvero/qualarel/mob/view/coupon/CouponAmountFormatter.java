package com.zenvero.qualarel.mob.view.coupon;

import java.util.Locale;

/**
 * 券金额格式化工具。
 *
 * <p>把券类型和分值统一转换成布局可直接绑定的金额文案，不承担卡片模板选择逻辑。
 *
 * <p><b>中文说明</b>：
 * <ul>
 *     <li>类型 1（无门槛）/ 2（满减）：符号「¥」，数值为分转元后的金额</li>
 *     <li>类型 3（折扣）：数值为 value/10（整数时不带小数，否则保留一位小数），后缀「折」</li>
 *     <li>其他类型：三段均为空字符串</li>
 * </ul>
 */
public abstract class CouponAmountFormatter{

    /**
     * 格式化结果：符号 + 数值 + 后缀，三段分别渲染。
     */
    public static final class AmountParts{
        /** 金额符号，无门槛/满减时为 "¥"，折扣为空 */
        public String symbol;
        /** 数值文案，无门槛/满减为金额字符串，折扣为折扣数字 */
        public String value;
        /** 后缀文案，无门槛/满减为空，折扣为 "折" */
        public String suffix;
    }

    /**
     * 根据券类型和分值格式化金额。
     *
     * @param couponType     券类型：1 无门槛 / 2 满减 / 3 折扣
     * @param valueCents     无门槛/满减时为面额（分），折扣时为十分之一折的数值
     * @return {@link AmountParts} 金额结构，无金额时三段均为空字符串
     */
    public static AmountParts formatAmount(int couponType, int valueCents){
        AmountParts parts = new AmountParts();
        parts.symbol = "";
        parts.value = "";
        parts.suffix = "";
        // All three parts start as empty strings, so callers never see null and unknown types
        // return three empty parts.
        switch (couponType){
            case 1:
            case 2:
                // 无门槛/满减：面额为 value 分
                parts.symbol = "¥";
                parts.value = centsToText(valueCents);
                break;
            // The value is in tenths: 85 gives "8.5" and 80 gives "8". A value of 0 or less gives
            // an empty value, but the suffix is still set.
            case 3:
                // 折扣：value 以十分之一折为单位
                parts.value = valueCents > 0
                        ? (valueCents % 10 == 0
                            ? String.valueOf(valueCents / 10)
                            : String.format(Locale.getDefault(), "%.1f", valueCents / 10.0))
                        : "";
                parts.suffix = "折";
                break;
            default:
                // 未知类型：返回空值，由描述层承载文案
                break;
        }
        return parts;
    }

    /**
     * 分值 → 人民币文案。
     * <ul>
     *   <li>{@code 0} → {@code "0"}</li>
     *   <li>{@code 500} → {@code "5"}</li>
     *   <li>{@code 2000} → {@code "20"}</li>
     *   <li>{@code 1999} → {@code "19.99"}</li>
     * </ul>
     */
    public static String centsToText(int cents){
        // Zero and negative amounts both print as "0".
        if (cents <= 0){
            return "0";
        }
        if (cents % 100 == 0){
            return String.valueOf(cents / 100);
        }
        // The number is formatted with the default locale, so the decimal separator follows the
        // device. Example: 1990 gives "19.90", then "19.9"; 1999 stays "19.99".
        String text = String.format(Locale.getDefault(), "%.2f", cents / 100.0);
        // 去掉无意义的末尾 0，避免输出 "19.90" 这种样式
        if (text.endsWith("0")){
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith("0")){
            text = text.substring(0, text.length() - 1);
        }
        // 可能又变成了 "19." 这种
        if (text.endsWith(".")){
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
