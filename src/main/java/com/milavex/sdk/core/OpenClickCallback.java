/*
 * When this callback runs, it logs and then calls onOpenClick on the owner's listener if one is
 * set; the exception argument is ignored.
 */
package com.milavex.sdk.core;

class OpenClickCallback extends ThreadUtils.Callback {
    final OpenClickHolder owner;

    public OpenClickCallback(OpenClickHolder owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Exception e) {
        AdLog.debug(OpenClickCallback.class.getSimpleName() + "---deleyTime: click ");
        if (OpenClickHolder.getListener(owner) != null) {
            OpenClickHolder.getListener(owner).onOpenClick();
        }
    }
}
