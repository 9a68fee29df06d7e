/*
 * Handles the result of an installed-app scan, but only when the result matches the current
 * pending request. On success it encrypts the package list with the SDK AES key and saves it, a
 * timestamp and the scan mode through KVManager. It then publishes the result into AppUtils'
 * shared scan state and clears the scanning flag. The request id is cleared for every matching
 * result, whether or not the save succeeds.
 */
package com.milavex.sdk.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Base64;

import com.milavex.sdk.share.common.database.KVManager;
import com.milavex.sdk.share.common.network.BaseSdkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

class AppScanResultReceiver extends ResultReceiver {
	final long requestId;
	final KVManager kvManager;

	public AppScanResultReceiver(Handler handler, long requestId, KVManager kvManager) {
		super((Handler) null);
		this.requestId = requestId;
		this.kvManager = kvManager;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		synchronized (AppUtils.class) {
			// A result for an older request id, or one that arrives when no request is pending, is
			// ignored and leaves the stored id untouched.
			if (this.requestId == AppUtils.getRequestId() && AppUtils.getPendingRequest() != 0L) {
				try {
					if (AppUtils.getScanMode() == 3 && resultCode == 1) {
						if (resultData == null) {
							return;
						}

						ArrayList<String> installedList = resultData.getStringArrayList("milavex_scan_result");
						if (installedList == null) {
							return;
						}

						byte[] AesKey = BaseSdkRequest.getAesKey().getBytes();
						// The list's toString has its brackets stripped, so [a, b] becomes the
						// text a, b before encryption.
						byte[] src = AesCipher.encrypt(installedList.toString().replace("[", "").replace("]", "").getBytes(), AesKey);
						String encryptScanResult = Base64.encodeToString(src, 8);
						// A failed save throws into the catch below, which logs it, so AppUtils is
						// not updated.
						if (!this.kvManager.putString("scanResultList", encryptScanResult)) {
							throw new IllegalStateException("Failed to save app scan result");
						}

						if (!this.kvManager.putLong("scanLatestTime", System.currentTimeMillis())) {
							throw new IllegalStateException("Failed to save app scan timestamp");
						}

						this.kvManager.putInt("scanType", AppUtils.getScanMode());
						AppUtils.setScanResult(encryptScanResult);
						AppUtils.setScanResultSet(new CopyOnWriteArraySet<>(Collections.singleton(encryptScanResult)));
						AppUtils.setInstalledApps(Collections.singleton(encryptScanResult));
						AppUtils.setScanning(false);
						AdLog.debug("CHECK_LIST service scan success requestId=" + this.requestId + " installed=" + installedList.size());
						return;
					}
				} catch (Throwable e) {
					AdLog.error("AppList service result error: ", e);
				} finally {
					AppUtils.setRequestId(0L);
				}

			}
		}
	}
}
