/*
 * Debug-gated logging helpers over android.util.Log: each method writes only while
 * AdSettings.isDebug() is true. Each passes its text through buildMessage, so the line carries the
 * thread name and the caller's class, method and line number. The one-argument overloads take
 * their tag from getCallerTag instead of a supplied one.
 */
package com.valnolix.ads.common.log;

import android.util.Log;

import com.valnolix.ads.core.AdSettings;

/**
 * Adsdk Log
 * 
 */
public final class AdLog {

	/** 记录log_**/
	public static void info(String TAG, String msg) {
		if (AdSettings.isDebug()) {
			Log.i(TAG, buildMessage(msg));
		}
	}

	/** 记录log_**/
	public static void error(String TAG, String msg) {
		if (AdSettings.isDebug()) {
			Log.e(TAG, buildMessage(msg));
		}
	}

	/** 记录log_**/
	public static void warn(String TAG, String msg) {
		if (AdSettings.isDebug()) {
			Log.w(TAG, buildMessage(msg));
		}
	}

	public static void warn(String msg) {
		if (AdSettings.isDebug())
			Log.w(getCallerTag(), buildMessage(msg));
	}

	public static void debug(String msg) {
		if (AdSettings.isDebug())
			Log.d(getCallerTag(), buildMessage(msg));
	}

	public static void error(String msg) {
		if (AdSettings.isDebug())
			Log.e(getCallerTag(), buildMessage(msg));
	}

	/**
	 * Returns a string like "{Thread:main,com.x.Foo:bar:42} - msg", using the stack frame right
	 * after the first run of AdLog frames. A null msg is treated as "". If that frame can't be
	 * found, or anything throws, it returns "" and the message text is dropped.
	 */
	public static String buildMessage(String msg) {
		final String NULL = "";

		String logInfoStr = ""; // 打印信息

		if (msg == null) {
			msg = "";
		}

		try {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			if (stackTraceElements == null) {
				return logInfoStr;
			}

			// 查找当前类首段连续出现的最后栈位置，取其后一帧
			int index = -1;
			// Each AdLog frame moves index to the frame after it, and the first non-AdLog frame
			// after that run stops the loop. Example: frames [0] Thread.getStackTrace, [1]
			// AdLog.buildMessage, [2] AdLog.warn, [3] Foo.bar set index to 2, then 3, and the loop
			// stops at Foo.bar, which is the frame reported.
			for (int i = 0; i < stackTraceElements.length; i++) {
				if (stackTraceElements[i].getClassName().equals(AdLog.class.getName())) {
					index = i + 1;
				} else if (index > 0) {
					break;
				}
			}

			// index stays -1 when no AdLog frame is present, and equals the length when an AdLog
			// frame is the last one.
			if (index <= 0 || index >= stackTraceElements.length) {
				return logInfoStr;
			}

			StackTraceElement targetStackTraceElement = stackTraceElements[index];
			String threadInfo = "Thread:" + Thread.currentThread().getName() + ",";
			String classInfo = targetStackTraceElement.getClassName();
			String methodInfo = targetStackTraceElement.getMethodName();
			int lineNumberInfo = targetStackTraceElement.getLineNumber();

			return "{" + threadInfo + classInfo + ":" + methodInfo + ":" + lineNumberInfo + "} - " + msg;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NULL;
	}

	public static void error(String TAG, String msg, Throwable e) {
		if (AdSettings.isDebug()) {
			Log.e(TAG, buildMessage(msg), e);
		}
	}

	public static String getCallerTag() {
		if (AdSettings.isDebug()) {
			return "ValnoLixAdSdk";
		}

		// In this stack [0] is getCallerTag, [1] its direct caller and [2] the caller one level
		// further up.
		Throwable t = new Throwable().fillInStackTrace();
		StackTraceElement st = t.getStackTrace()[2];
		String className = st.getClassName();

		// Nested classes keep only the part after the first $, so com.x.Foo$Bar gives Bar;
		// otherwise the package is dropped, so com.x.Foo gives Foo.
		if (className.contains("$")) {
			className = className.split("\\$")[1];
		} else {
			if (className.contains(".")) {
				String[] cl = className.split("\\.");
				className = cl[cl.length - 1];
			}
		}
		return className;
	}

}
