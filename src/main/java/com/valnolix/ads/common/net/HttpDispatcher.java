/*
 * Runs HTTP tasks on a private thread pool and turns their outcomes into TaskHttpCallback and
 * TaskListener calls. enqueue fires onLoadStart on the caller's thread and submits a ConnectTask.
 * ConnectTask later calls the static onSuccess or onException, each of which does nothing for a
 * null callback and logs and swallows errors thrown by the callbacks.
 */
package com.valnolix.ads.common.net;

import android.content.Context;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.net.monitor.NetMonitor;
import com.valnolix.ads.common.task.TaskHttpCallback;
import com.valnolix.ads.common.task.TaskListener;
import com.valnolix.ads.common.task.TaskRequest;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HttpDispatcher {
	public final Context context;
	public final ThreadPoolExecutor executor;
	public final NetMonitor monitor;

	public HttpDispatcher(Context paramContext) {
		this.context = paramContext;
		this.monitor = NetMonitor.getInstance(paramContext);
		// Math.max(5, 2) is 5, so the pool has 5 core and 5 maximum threads. With the unbounded
		// queue, further tasks wait instead of being rejected, and with core timeout all idle
		// threads exit after 8 seconds.
		int i = Math.max(5, 2);
		ThreadPoolExecutor localThreadPoolExecutor = new ThreadPoolExecutor(i, i, 8L, TimeUnit.SECONDS, new LinkedBlockingQueue(),
				new NamedThreadFactory());

		try {
			localThreadPoolExecutor.allowCoreThreadTimeOut(true);
		} catch (Throwable localThrowable) {
		}
		this.executor = localThreadPoolExecutor;
	}

	public static void onSuccess(HttpDispatcher dispatcher, HttpCallback paramHttpCallback, HttpTask paramHttpTask,
			HttpResponse paramHttpResponse) {
		if (paramHttpCallback == null) {
			return;
		}
		try {
			TaskHttpCallback ad = (TaskHttpCallback) paramHttpCallback;
			// onLoadSuccess fires only when handleResponse accepts the response; a false result
			// produces no listener call here.
			boolean handled = ad.task.handleResponse(paramHttpResponse);
			if (handled) {
				TaskListener listener = ad.task.listener;
				if (listener != null) {
					listener.onLoadSuccess();
				}
			}
			return;
		} catch (Throwable t) {
			AdLog.error("HttpCallBack.onSuccess error: " + t);
		}
	}

	public final void enqueue(TaskRequest paramHttpTask) {
		// After shutdown the task is dropped without onLoadStart or any callback.
		if (this.executor.isShutdown()) {
			return;
		}
		HttpCallback callback = paramHttpTask.callback;
		if (callback != null) {
			try {
				TaskHttpCallback ad = (TaskHttpCallback) callback;
				TaskListener listener = ad.task.listener;
				if (listener != null) {
					listener.onLoadStart();
				}
			} catch (Throwable t) {
				AdLog.error("HttpCallBack.onStart error: " + t);
			}
		}

		try {
			this.executor.execute(new ConnectTask(this, paramHttpTask, callback));
			return;
		} catch (Throwable e) {
			AdLog.error("AsyncConnectThread.enqueue error: " + e);
			// If submission fails, onLoadStart has already fired, and the failure is reported with
			// code 7.
			onException(callback, paramHttpTask, 7, e.getMessage(), (e instanceof Exception) ? (Exception) e : new RuntimeException(e));

			return;
		}
	}

	public static void onException(HttpCallback paramHttpCallback, HttpTask paramHttpTask, int paramInt,
			String paramString, Exception paramException) {
		if (paramHttpCallback == null) {
			return;
		}
		try {
			((TaskHttpCallback) paramHttpCallback).onException(paramHttpTask, paramInt, paramString, paramException);
			return;
		} catch (Throwable t) {
			AdLog.error("HttpCallBack.onException error: " + t);
		}
	}

}
