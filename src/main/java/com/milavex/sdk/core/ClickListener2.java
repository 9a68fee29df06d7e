/*
 * A click listener that runs the ActionHolder's callback as a UrlActionTask when one is set, and
 * does nothing while it is null.
 */
package com.milavex.sdk.core;

import android.view.View;

class ClickListener2 implements View.OnClickListener {
    final ActionHolder holder;

    public ClickListener2(ActionHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (holder.callback != null) {
            ((UrlActionTask) holder.callback).onAction();
        }
    }
}
