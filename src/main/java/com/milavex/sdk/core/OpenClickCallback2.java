/*
 * When a click is released, notifies the open view's interaction listener the first time only. The
 * open-clicked flag is checked and then set, so later releases skip the callback.
 */
package com.milavex.sdk.core;

class OpenClickCallback2 implements ClickEventDispatcher.ClickListener {
    public OpenClickCallback2(OpenEntryClickHandler shellhelper) {
        this.host = shellhelper;
    }

    @Override
    public void onClickUp() {
        if (!AdOpenView.isOpenClicked(this.host.owner.openView) && AdOpenView.getInteractionListener(this.host.owner.openView) != null ) {
            AdOpenView.getInteractionListener(this.host.owner.openView).onOpenClick();
        }
        AdOpenView.setOpenClicked(this.host.owner.openView, true);
    }

    final OpenEntryClickHandler host;
}
