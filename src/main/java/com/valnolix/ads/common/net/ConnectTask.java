/*
 * Runs one queued HTTP exchange on HttpDispatcher's pool: it creates the task's request on first
 * use, checks connectivity, then builds and reads the connection. It reports through
 * HttpDispatcher.onSuccess or onException. The codes are 2 for no network, 7 when building or
 * reading throws, and 10 for a null task or a task without a request.
 */
package com.valnolix.ads.common.net;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.net.monitor.NetMonitor;
import com.valnolix.ads.common.task.TaskRequest;

import java.net.HttpURLConnection;

public final class ConnectTask implements Runnable {

	public final HttpCallback callback;
	public final HttpDispatcher dispatcher;
	public final HttpTask request;

	public ConnectTask(HttpDispatcher paramHttpDispatcher, TaskRequest taskRequest, HttpCallback callback) {
		this.dispatcher = paramHttpDispatcher;
		this.request = taskRequest;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			HttpTask localHttpTask = this.request;

			if (localHttpTask != null) {
				HttpRequest2 localHttpRequest2 = null;
				// 首次执行时创建请求对象
				synchronized (localHttpTask) {
					if ((localHttpTask.request == null) && (!localHttpTask.initialized)) {
						localHttpTask.initialized = true;
						localHttpTask.request = localHttpTask.createRequest();
					}
					localHttpRequest2 = localHttpTask.request;
				}
				if (localHttpRequest2 != null) {
					HttpResponse localHttpResponse;
					// A dispatcher without a monitor is treated the same as a lost network.
					if ((this.dispatcher.monitor == null) || (!NetMonitor.isConnected())) {
						HttpDispatcher.onException(this.callback, this.request, 2, "network is disconnected!", new Exception("network is disconnected!"));

						return;
					}

					try {
						HttpRequest2 currentReq = this.request.getRequest();
						HttpURLConnection conn = currentReq.buildConnection(true);
						// The cast requires an AbstractHttpRequest; any other type throws and is
						// reported with code 7.
						localHttpResponse = ((AbstractHttpRequest) currentReq).readResponse(conn);
					} catch (Throwable t) {
						AdLog.error("AsyncConnectThread.error: " + t);
						String str = t.getMessage();
						HttpDispatcher.onException(this.callback, this.request, 7, str, (t instanceof Exception) ? (Exception) t : new RuntimeException(t));
						return;
					}
					HttpDispatcher.onSuccess(this.dispatcher, this.callback, this.request, localHttpResponse);
					return;
				}
			}
			Exception localException1 = new Exception("invalid task!");
			HttpDispatcher.onException(this.callback, this.request, 10, "invalid task!", localException1);
		} catch (Throwable t) {
			AdLog.error("AsyncConnectThread.fatal: " + t);
		}
	}

}
