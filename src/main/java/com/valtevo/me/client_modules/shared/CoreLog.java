/*
 * Filters log messages through a static threshold and sends the survivors to a replaceable
 * ILogger. The default logger sends level 3 to stderr and all others to stdout. canLog and log
 * compare any level with the threshold; the v/m/w/e shortcuts and their canLogX checks cover
 * thresholds 0 to 3.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.ILogger;

public class CoreLog {

    private static ILogger logger = new ILogger() {
        @Override
        public void log(final byte logLevel, final String logMessage) {
            // errors go to stderr, everything else to stdout
            if (logLevel == 3) {
                System.err.println(logMessage);
            } else {
                System.out.println(logMessage);
            }
        }
    };

    /**
     * 0 lets every message through; raising it silences lower levels.
     */
    private static byte currentLogLevel = 0;

    public static void setLogLevel(final byte nuLogLevel) {
        currentLogLevel = nuLogLevel;
    }

    public static byte getLogLevel() {
        return currentLogLevel;
    }

    public static boolean canLog(final byte questionedLogLevel) {
        // Example: with threshold 2, canLog(3) is true and canLog(1) is false.
        return (questionedLogLevel >= currentLogLevel);
    }

    public static void log(final byte logLevel, final String message) {
        if (canLog(logLevel)) {
            logger.log(logLevel, message);
        }
    }

    /**
     * Tests the same thing as canLog(0), so callers can skip building a message that would be
     * dropped.
     */
    public static boolean canLogV() {
        return currentLogLevel <= 0;
    }

    public static boolean canLogM() {
        return currentLogLevel <= 1;
    }

    public static boolean canLogW() {
        return currentLogLevel <= 2;
    }

    public static boolean canLogE() {
        return currentLogLevel <= 3;
    }

    public static void v(final String message) {
        if (currentLogLevel <= 0) {
            logger.log(ILogger.VERBOSE, message);
        }
    }

    public static void m(final String message) {
        if (currentLogLevel <= 1) {
            logger.log(ILogger.MONITORING, message);
        }
    }

    public static void w(final String message) {
        if (currentLogLevel <= 2) {
            logger.log(ILogger.WARNING, message);
        }
    }

    public static void e(final String message) {
        if (currentLogLevel <= 3) {
            logger.log(ILogger.ERROR, message);
        }
    }

    /**
     * Later log calls go to the new logger; the previous one is simply replaced.
     */
    public static void setLogger(final ILogger nuLogger) {
        CoreLog.logger = nuLogger;
    }

}
