/*
 * Passes privacy dialog events for a download dialog on to that dialog's own privacy listener. It
 * reads the unit, listener and dialog through DownloadDialog's static accessors. Close and show
 * events are also recorded through the unit's session manager.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.view.PrivacyDialog;

/**
 * PrivacyDialog回调实现类
 */
class PrivacyDialogCallback implements PrivacyDialog.PrivacyListener {

	final DownloadDialog owner;

	public PrivacyDialogCallback(DownloadDialog dialog) {
		owner = dialog;
	}

	@Override
	public void onButtonClick(String siteName) {
		// The click is forwarded only when both a unit and a listener are set.
		if (DownloadDialog.getUnitOf(owner) != null && DownloadDialog.getPrivacyListener(owner) != null) {
			DownloadDialog.getPrivacyListener(owner).onButtonClick(siteName);
		}

	}

	@Override
	public void onCloseClick() {
		// 关闭隐私弹框
		if (DownloadDialog.getPrivacyDialog(owner) != null) {
			DownloadDialog.getPrivacyDialog(owner).dismiss();
			DownloadDialog.getPrivacyDialog(owner).destroy();
			// Clears the stored reference after destroy, so a later close skips this block.
			DownloadDialog.clearPrivacyDialog(owner, null);
			owner.isDialogShow = false;
		}

		if (DownloadDialog.getUnitOf(owner) != null) {
			AdEventSource recorder = DownloadDialog.getUnitOf(owner).getSessionManager();

			if (recorder != null) {
				recorder.record(DownloadDialog.getUnitOf(owner), "four_elements_close");
			}

			if (DownloadDialog.getPrivacyListener(owner) != null) {
				DownloadDialog.getPrivacyListener(owner).onCloseClick();
			}
		}
	}

	@Override
	public void onShowSuccess() {
		if (DownloadDialog.getUnitOf(owner) != null) {
			AdEventSource recorder = DownloadDialog.getUnitOf(owner).getSessionManager();

			if (recorder != null) {
				recorder.record(DownloadDialog.getUnitOf(owner), "four_elements_show");
			}

			// The show event is recorded whenever a unit exists, but the listener hears it only
			// while isDialogShow is true.
			if (DownloadDialog.getPrivacyListener(owner) != null && owner.isDialogShow) {
				DownloadDialog.getPrivacyListener(owner).onShowSuccess();
			}

		}
	}
}
