/*
 * Logging front end over android.util.Log with one fixed tag, whose static methods log only when
 * the shared instance's debug flag is on. The flag starts false, so nothing is logged until
 * setDebugMode(true) is called on getInstance().
 */
package com.tortebex.easylink.util;

import android.util.Log;

public class LogUtils {
	private static LogUtils mLogUtils;
	private static final String TAG = "EasyLinkSdkManager";
	/**
	 * Defaults to false, which keeps every static log method silent.
	 */
	private boolean isDebugMode;

	public static LogUtils getInstance() {
		if (mLogUtils == null) {
			init();
		}
		return mLogUtils;
	}

	/**
	 * Repeats the null check under the class lock so that callers arriving together on first use
	 * share one instance.
	 */
	private static synchronized void init() {
		if (mLogUtils == null) {
			mLogUtils = new LogUtils();
		}
	}
	
	public static void i(String msg) {
		if (LogUtils.getInstance().isDebugMode()) {
			Log.i(TAG, msg);
		}
	}
	
	public static void i(String msg, Exception exception) {
		if (LogUtils.getInstance().isDebugMode()) {
			Log.i(TAG, msg, exception);
		}
	}
	
	public static void d(String msg) {
		if (LogUtils.getInstance().isDebugMode()) {
			Log.d(TAG, msg);
		}
	}
	
	public static void d(String msg, Exception exception) {
		if (LogUtils.getInstance().isDebugMode()) {
			Log.d(TAG, msg, exception);
		}
	}
	
	public static void e(String msg) {
		if (LogUtils.getInstance().isDebugMode()) {
			Log.e(TAG, msg);
		}
	}
	
	public static void e(Exception exception) {
		if (LogUtils.getInstance().isDebugMode()) {
			Log.e(TAG, "", exception);
		}
	}
	
	public static void e(String msg, Exception exception) {
		if (LogUtils.getInstance().isDebugMode()) {
			Log.e(TAG, msg, exception);
		}
	}

	public boolean isDebugMode() {
		return isDebugMode;
	}

	/**
	 * Every static log call reads this flag from the shared instance, so one call turns logging on
	 * or off everywhere.
	 */
	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}
}
