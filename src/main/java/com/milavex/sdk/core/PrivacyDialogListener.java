/*
 * Dialog listener that reports its stored message with the owner's privacy helper info when a
 * dialog button is clicked; show and close events do nothing.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.view.PrivacyDialog;

class PrivacyDialogListener implements PrivacyDialog.ActionListener {

    final PrivacyContext owner;
    final String message;

    public PrivacyDialogListener(PrivacyContext owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void onShowSuccess() {
    }

    @Override
    public void onCloseClick() {
    }

    @Override
    public void onButtonClick(String id) {
        AdEventReporter.report(this.message, PrivacyHelper.getInfo(owner.helper));
    }
}
