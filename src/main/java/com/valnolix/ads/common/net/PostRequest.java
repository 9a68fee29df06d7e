/*
 * Sends an HTTP POST to a fixed URL with a timeout, 10000 ms by default, used for both connect and
 * read. buildConnection configures the connection, adds a User-Agent to the inherited headers,
 * copies every header, writes each JSON or TEXT body, and can follow one redirect. An exception at
 * any step returns whatever connection exists, which may be null or partly set up.
 */
package com.valnolix.ads.common.net;

import com.valnolix.ads.common.utils.DeviceInfo;
import com.valnolix.ads.common.utils.JsonUtils;
import com.valnolix.ads.core.ValnoLixAdSdk;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

public final class PostRequest extends AbstractHttpRequest {

	public PostRequest(String paramString) {
		this(paramString, 10000);
	}

	public PostRequest(String url, int paramInt) {
		this.url = url;
		this.timeout = paramInt;
	}

	@Override
	public final HttpURLConnection buildConnection(boolean followRedirects) {
		HttpURLConnection localHttpURLConnection = null;
		try {
			URL localURL = new URL(this.url);
			// Only a URL starting with https is cast to HttpsURLConnection; openConnection already
			// returns that type for https URLs.
			if (this.url.startsWith("https"))
				localHttpURLConnection = (HttpsURLConnection) localURL.openConnection();
			else
				localHttpURLConnection = (HttpURLConnection) localURL.openConnection();

			localHttpURLConnection.setDoOutput(true);
			localHttpURLConnection.setDoInput(true);
			localHttpURLConnection.setUseCaches(false);
			localHttpURLConnection.setConnectTimeout(this.timeout);
			localHttpURLConnection.setReadTimeout(timeout);
			localHttpURLConnection.setInstanceFollowRedirects(true);
			localHttpURLConnection.setRequestMethod("POST");

			try {
				putHeader("User-Agent", DeviceInfo.getUserAgent(ValnoLixAdSdk.getAppContext()));
			} catch (Throwable localThrowable) {
			}
			for (Iterator localIterator1 = this.headers.keySet().iterator(); localIterator1.hasNext();) {
				String str = (String) localIterator1.next();
				localHttpURLConnection.setRequestProperty(str, (String) this.headers.get(str));
			}
			Iterator localIterator2;
			// JSON and TEXT bodies are written the same way, and any other BodyType is skipped.
			// getOutputStream connects, after which request properties can no longer be set, so
			// headers are copied first.
			if (!this.bodies.isEmpty()) {
				BodyType localBodyType;
				for (localIterator2 = this.bodies.keySet().iterator(); localIterator2.hasNext();) {
					localBodyType = (BodyType) localIterator2.next();
					if (BodyType.JSON == localBodyType) {
						writeBody(localHttpURLConnection, (String) this.bodies.get(localBodyType));
					} else if (BodyType.TEXT == localBodyType)
						writeBody(localHttpURLConnection, (String) this.bodies.get(localBodyType));
				}
			}
			// followRedirect reads the response code, so the request is fully sent here when
			// redirects are followed.
			if (followRedirects)
				localHttpURLConnection = followRedirect(localHttpURLConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localHttpURLConnection;
	}

	public static void writeBody(HttpURLConnection paramHttpURLConnection, String paramString) {
		try {
			// A null or empty body writes nothing. PrintWriter uses the platform default charset,
			// and write errors are ignored.
			if (JsonUtils.isNullString(paramString)) {
				return;
			} else {
				PrintWriter localPrintWriter = new PrintWriter(paramHttpURLConnection.getOutputStream());
				localPrintWriter.print(paramString);
				localPrintWriter.flush();
				try {
					localPrintWriter.close();
				} catch (Exception localException1) {
					localException1.printStackTrace();
				}
			}
		} catch (Exception localException2) {
		}
	}

	public final String url;
	public final int timeout;
}
