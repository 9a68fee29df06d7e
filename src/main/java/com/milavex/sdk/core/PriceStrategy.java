/*
 * Chooses a deal price from a list of bid ad units.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.ArrayList;

/**
 * 广告位定价策略
 *
 */
public interface PriceStrategy {

    public int pickPrice(ArrayList<MilavexAdUnit> bidAdList);
}
