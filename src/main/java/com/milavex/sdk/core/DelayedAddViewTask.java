/*
 * Runnable that adds a feedback view to the given ad container and binds it to the ad unit, but
 * only when the SDK's feedback type setting is 1; for any other value it does nothing.
 */
package com.milavex.sdk.core;

import android.content.Context;

import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;

class DelayedAddViewTask implements Runnable {
    final AdBaseView container;
    final Context context;
    final MilavexAdUnit adUnit;

    public DelayedAddViewTask(AdBaseView container, Context context, MilavexAdUnit adUnit) {
        this.container = container;
        this.context = context;
        this.adUnit = adUnit;
    }

    @Override
    public void run() {
        if ((AdSdkConfig.getInstance().getFeedbackType() == 1)) {
            FeedbackView feedbackView = new FeedbackView(context);
            container.addView(feedbackView);
            // The view is bound only after it has been added to the container.
            feedbackView.bind(adUnit);
        }
    }
}
