/*
 * Callback contract that reports either success with no payload or a failure carrying a BidError.
 */
package com.milavex.sdk.core;

public interface ResultCallback3 {
    void onSuccess();

    void onErrorResponse(BidError error);
}
