/*
 * Routes log output to the Android log under AndroidSettings.LOG_TAG and keeps the last TraXStatus
 * handed to it. Messages arrive from the app's ILogger calls and from TraXLog's LogListener
 * callbacks. One shared instance comes from getInstance(). The static ENABLE_LOGGING flag is
 * checked only by the two log methods, not by the newLogMessage callbacks.
 */
package com.valtevo.me.client_modules.android.service;

import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.trax.client.saps.TraXStatus;
import com.valtevo.trax.shared.io.logging.LogListener;
import com.valtevo.trax.shared.io.logging.TraXLog;

public class Logger implements ILogger, LogListener {
	
	public static final String LOGTAG_VERBOSE = "ve";
	public static final String LOGTAG_DEBUG = "de";
	public static final String LOGTAG_STATUS = "st";
	public static final String LOGTAG_ERROR = "er";
	
	/**
	 * Switches the output of the log methods on or off.
	 */
	public static boolean ENABLE_LOGGING = true;
	
	private static Logger instance;
	
	/**
	 * Starts as an empty TraXStatus so getLastStatus has a value before any update; updateStatus
	 * replaces the reference.
	 */
	private TraXStatus lastStatus = new TraXStatus();
	
	private Logger() {
		
	}
	
	public static void log(String txt, String optionalTag) {
		if (!ENABLE_LOGGING) return;
		
		// Tags are compared by reference, so only the constants above select a level;
		// LOGTAG_VERBOSE, any other string and null all fall through to info.
		if (optionalTag == LOGTAG_ERROR) {
			Log.e(AndroidSettings.LOG_TAG, txt);
		} else if (optionalTag == LOGTAG_DEBUG) {
			Log.d(AndroidSettings.LOG_TAG, txt);
		} else if (optionalTag == LOGTAG_STATUS) {
			Log.i(AndroidSettings.LOG_TAG, txt);
		} else {
			Log.i(AndroidSettings.LOG_TAG, txt);
		}
	}
	
	/**
	 * Maps a numeric level to a tag and delegates to the static log; e.g. VERBOSE gives
	 * LOGTAG_VERBOSE, which that method logs as info, while level 5 logs as error.
	 */
	@Override public void log(byte logLevel, String logMessage) {
		if (!ENABLE_LOGGING) return;
		
		// 0 = verbose, 2 = debug, anything else is treated as error
		if (logLevel == ILogger.VERBOSE) {
			log(logMessage, LOGTAG_VERBOSE);
		} else if (logLevel == 2) {
			log(logMessage, LOGTAG_DEBUG);
		} else {
			log(logMessage, LOGTAG_ERROR);
		}
	}
	
	public TraXStatus getLastStatus() {
		return lastStatus;
	}
	
	public void updateStatus(TraXStatus newStatus) {
		lastStatus = newStatus;
	}
	
	/**
	 * Created on the first call and returned on every later call; the private constructor makes
	 * this the only way to get one.
	 */
	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}
	
	@Override
	public void newLogMessage(int level, String msg) {
		// LOG_LEVEL_INFO is logged as info, LOG_LEVEL_WARNING as error, everything else as debug
		switch (level) {
		case TraXLog.LOG_LEVEL_INFO:
			Log.i(AndroidSettings.LOG_TAG, msg);
			break;
		case TraXLog.LOG_LEVEL_WARNING:
			Log.e(AndroidSettings.LOG_TAG, msg);
			break;
		default:
			Log.d(AndroidSettings.LOG_TAG, msg);
		}
		
	}
	
	/**
	 * Logs msg at error level and prints the stack trace to standard error; t must not be null,
	 * since printStackTrace is called on it directly.
	 */
	@Override
	public void newLogMessage(int level, String msg, Throwable t) {
		Log.e(AndroidSettings.LOG_TAG, msg);
		t.printStackTrace();
	}
	
}
