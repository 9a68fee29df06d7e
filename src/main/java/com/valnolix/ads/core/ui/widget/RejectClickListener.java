/*
 * Turns a click into the second-confirm layout's reject callback when a callback is set; with no
 * callback the click is dropped.
 */
package com.valnolix.ads.core.ui.widget;

import android.view.View;

public final class RejectClickListener implements View.OnClickListener {

    public final SecondConfirmLayout layout;

    public RejectClickListener(SecondConfirmLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        if (layout.callback != null) {
            layout.callback.clickReject();
        }
    }
}
