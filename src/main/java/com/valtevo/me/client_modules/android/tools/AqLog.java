/*
 * Static logging helpers that prefix each message with "[name] " and write it under
 * AndroidSettings.LOG_TAG. Errors and warnings are always logged. Debug, verbose and info messages
 * are written only when Logger.ENABLE_LOGGING is set.
 */
package com.valtevo.me.client_modules.android.tools;

import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.service.Logger;

public class AqLog {
	public static void e(Object src, String message) {
		Log.e(AndroidSettings.LOG_TAG, getTaggedMessage(src, message));
	}
	
	public static void w(Object src, String message) {
		Log.w(AndroidSettings.LOG_TAG, getTaggedMessage(src, message));
	}
	
	public static void d(Object src, String message) {
		if (Logger.ENABLE_LOGGING) {
			Log.d(AndroidSettings.LOG_TAG, getTaggedMessage(src, message));
		}
	}
	
	public static void v(Object src, String message) {
		if (Logger.ENABLE_LOGGING) {
			Log.v(AndroidSettings.LOG_TAG, getTaggedMessage(src, message));
		}
	}
	
	public static void i(Object src, String message) {
		if (Logger.ENABLE_LOGGING) {
			Log.i(AndroidSettings.LOG_TAG, getTaggedMessage(src, message));
		}
	}
	
	/**
	 * The name is the string itself when src is a String, and otherwise the simple class name of
	 * src. For example, src "Net" with message "up" gives "[Net] up". src must not be null, since
	 * its class is read.
	 */
	public static String getTaggedMessage(Object src, String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(src instanceof String ? ((String) src) : src.getClass().getSimpleName());
		sb.append("] ");
		sb.append(message);
		return sb.toString();
	}
	
}
