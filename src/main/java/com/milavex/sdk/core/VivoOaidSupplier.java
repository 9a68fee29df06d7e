/*
 * Supplies the device advertising identifier from a system content provider. isSupported requires
 * API 28 and a system property equal to "1". getOaid reads the value column of the provider's
 * first row and reports the result through the callback.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.Objects;

class VivoOaidSupplier implements DeviceIdSupplier {
	private final Context context;

	@Override
	public boolean isSupported() {
		if (Build.VERSION.SDK_INT < 28) {
			return false;
		} else {
			String str = "0";
			str = SystemPropertyReader.get("persist.sys.identifierid.supported", str);
			return str.equals("1");
		}
	}

	@Override
	public void getOaid(final DeviceIdCallback callback) {
		// With a null context or a null callback, nothing is reported at all.
		if ((context != null) && (callback != null)) {
			Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");

			try {
				Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);

				try {
					Objects.requireNonNull(cursor);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex("value");
					String oaid = cursor.getString(columnIndex);
					// A null cursor, a missing row or an empty value all end in onError through
					// the outer catch, after the cursor is closed. An exception thrown by
					// onSuccess also ends in onError.
					if (oaid == null || oaid.length() == 0) {
						throw new DeviceIdException("OAID query failed");
					}
					callback.onSuccess(oaid);
				} catch (Throwable error) {
					if (cursor != null) {
						try {
							cursor.close();
						} catch (Throwable closeError) {
							error.addSuppressed(closeError);
						}
					}

					throw error;
				}

				cursor.close();
			} catch (Exception e) {
				callback.onError(e);
				return;
			}
		}
	}

	public VivoOaidSupplier(Context context) {
		this.context = context;
	}
}
