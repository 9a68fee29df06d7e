/*
 * Price strategy that takes the pool price of the first ad in the list, and 0 for a null or empty
 * list.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.ArrayList;

/**
 * 以列表中第一个广告的价格作为成交价的策略
 *
 */
class FirstPriceStrategy implements PriceStrategy {

    public FirstPriceStrategy(WindowCallbackWrapper wrapper) {
    }

    @Override
    public int pickPrice(ArrayList<MilavexAdUnit> bidAdList) {
        // List order decides the result, since no element after the first is examined.
        if (bidAdList != null && bidAdList.size() > 0) {
            return bidAdList.get(0).getAdPoolPrice();//返回成交价
        }
        return 0;
    }
}
