/*
 * Filter whose default accept casts itself to BaseAdUnitFilter and delegates to filter, passing
 * null as the third argument.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

    public interface AdUnitFilter {

        default boolean accept(MilavexAdUnit adUnit, String params) {
            return ((BaseAdUnitFilter) this).filter(adUnit, params, null);
        }
    }
