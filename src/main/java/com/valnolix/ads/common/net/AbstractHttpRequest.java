/*
 * Base class for HTTP requests that keeps per-request header and body maps, follows at most one
 * redirect, and turns an open HttpURLConnection into an HttpResponse. A subclass fills headers and
 * bodies and builds the connection. readResponse then sends and reads it, decompressing gzip
 * bodies, and finally clears both maps, closes streams and disconnects. Because the maps are
 * cleared after each send, a request object must be filled again before it is reused.
 */
package com.valnolix.ads.common.net;

import com.valnolix.ads.common.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public abstract class AbstractHttpRequest implements HttpRequest2 {

	public static HttpURLConnection followRedirect(HttpURLConnection paramHttpURLConnection) {
		try {
			// getResponseCode sends the request if it has not been sent yet. Only a 3xx code leads
			// to a new connection to the Location header, which is returned as opened and not
			// checked for a further redirect.
			int i = paramHttpURLConnection.getResponseCode();
			if ((i < 300) || (i >= 400))
				return paramHttpURLConnection;
			String str = paramHttpURLConnection.getHeaderField("Location");
			URL localURL = new URL(str);
			HttpURLConnection localConnection = (HttpURLConnection) localURL.openConnection();
			paramHttpURLConnection.disconnect();
			return localConnection;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return paramHttpURLConnection;
	}

	public final HttpResponse readResponse(HttpURLConnection paramHttpURLConnection) {
		if (paramHttpURLConnection == null)
			return null;
		HttpResponse localHttpResponse = new HttpResponse();
		InputStream localInputStream1 = null;
		try {
			localHttpResponse.statusCode = paramHttpURLConnection.getResponseCode();
			String contentEncoding = paramHttpURLConnection.getContentEncoding();
			try {
				paramHttpURLConnection.getHeaderField("content-range");
				Long.parseLong(paramHttpURLConnection.getHeaderField("Content-Length"));
			} catch (Exception localException) {
			}
			// HttpURLConnection throws here for error statuses, so the outer catch leaves the
			// response with its status code and a null body.
			localInputStream1 = paramHttpURLConnection.getInputStream();
			if ((!JsonUtils.isNullString(contentEncoding)) && (contentEncoding.equalsIgnoreCase("gzip"))) {
				GZIPInputStream localGZIPInputStream = new GZIPInputStream(localInputStream1);
				ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
				byte[] arrayOfByte = new byte[1024];
				byte[] body;
				try {
					while (true) {
						int j = localGZIPInputStream.read(arrayOfByte);
						if (-1 == j) {
							body = localByteArrayOutputStream.toByteArray();
							break;
						}
						localByteArrayOutputStream.write(arrayOfByte, 0, j);
					}
				} finally {
					localGZIPInputStream.close();
					localByteArrayOutputStream.close();
				}
				localHttpResponse.body = body;
			} else {
				Object localObject2 = null;
				ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
				try {
					byte[] arrayOfByte = new byte[4096];
					while (true) {
						int i = localInputStream1.read(arrayOfByte);
						if (-1 == i) {
							localObject2 = localByteArrayOutputStream.toByteArray();
							break;
						}
						localByteArrayOutputStream.write(arrayOfByte, 0, i);
					}
				} catch (Exception localException3) {
					localException3.printStackTrace();
				} finally {
					localByteArrayOutputStream.close();
				}
				localHttpResponse.body = (byte[]) localObject2;
			}
		} catch (Throwable localThrowable1) {
		}

		// Cleanup runs even when reading failed; if it throws, the method returns before
		// disconnect.
		try {
			this.bodies.clear();
			this.headers.clear();
			if (localInputStream1 != null)
				try {
					localInputStream1.close();
				} catch (Throwable localThrowable2) {
				}
			InputStream localInputStream3 = paramHttpURLConnection.getErrorStream();
			if (localInputStream3 != null)
				try {
					localInputStream3.close();
				} catch (Throwable localThrowable4) {
				}
		} catch (Throwable localThrowable5) {
			return localHttpResponse;
		}

		try {
			paramHttpURLConnection.disconnect();
		} catch (Throwable localThrowable11) {
		}
		return localHttpResponse;
	}

	public final void disconnectQuietly(HttpURLConnection paramHttpURLConnection) {
		if (paramHttpURLConnection == null)
			return;
		try {
			paramHttpURLConnection.getResponseCode();
		} catch (Exception localException3) {
			localException3.printStackTrace();
		} finally {
			try {
				this.bodies.clear();
				this.headers.clear();
				paramHttpURLConnection.disconnect();
			} catch (Exception localException4) {
				localException4.printStackTrace();
			}
		}
	}

	public final void putHeader(String key, String value) {
		// An existing key with an equal value is left alone and any other value overwrites it, so
		// the result matches a plain put.
		if ((this.headers != null) && (this.headers.containsKey(key))) {
			String str = (String) this.headers.get(key);
			if (!str.equals(value))
				this.headers.put(key, value);
			return;
		}
		this.headers.put(key, value);
	}

	/**
	 * headers maps header names to values; PostRequest reads bodies as BodyType keys mapped to
	 * body text.
	 */
	public final HashMap headers = new HashMap();
	public final HashMap bodies = new HashMap();
}
