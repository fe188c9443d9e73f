package com.valtevo.trax.shared.io.logging;

/**
 * Simple Logging class for simple Debugging. The main idea is that the LogLevel has
 * to be set globally and then, depending on that, the log messages will be
 * shown. The actual output of the Messages will be determined by the LogListener.
 *
 */
public class TraXLog {

    /**
     * Level for Logging. Used in statements to indicate these messages should only be written in Testing Environments
     */
    public static final int LOG_LEVEL_FINEST = 2;

    /**
     * Level for Logging. Used in statements to indicate these messages should only be written in Testing Environments
     */
    public static final int LOG_LEVEL_FINER = 3;

    /**
     * Level for Logging. Used in statements to indicate these messages should only be written in Development Environments
     */
    public static final int LOG_LEVEL_FINE = 4;

    /**
     * Level for Logging. Used in statements to indicate these messages should only be written in Production Environments
     */
    public static final int LOG_LEVEL_INFO = 5;

    /**
     * Level for Logging. Used in statements to indicate monitoring information (Client Data etc).
     */
    public static final int LOG_LEVEL_MONITORING = 6;


    /**
     * Level for Logging. Used in statements to indicate Warnings which might signify serious problems should only be
     * written in Production Environments
     */
    public static final int LOG_LEVEL_WARNING = 7;

    /**
     * Log level which indicates nothing should be printed
     */
    public static final int LOG_LEVEL_NOTHING = 8;

    /**
     * logLevel contains the Log Level currently set. A Message will only be written when its Level is
     * higher or equal
     */
    private static int logLevel = LOG_LEVEL_INFO;

    /**
     * Messages go to the console until another listener is set.
     */
    private static LogListener logListener = new CommandLineLogListener();

    /**
     * Sets the listener which receives all created Log statements
     */
    public static void setLogListener(LogListener l) {
        // Null is accepted: isLoggable then returns false, so nothing is logged at any level.
        logListener = l;
    }

    /**
     * sets the global LogLevel. Only Messages with higher or equal LogLevel will be written
     */
    public static final void setLoglevel(int level) {
        // There is no range check. A value above LOG_LEVEL_WARNING suppresses every defined level,
        // and a value below LOG_LEVEL_FINEST admits all of them.
        logLevel = level;
    }

    /**
     * sets the global LogLevel. Only Messages with higher or equal LogLevel will be written
     */
    public static final int setLoglevel(String level) {

        // Names are case-sensitive, and "ALL" is an alias for FINEST. An unknown name throws and
        // leaves the current level unchanged. A null name fails on equals.
        if ((level.equals("FINEST")) || (level.equals("ALL"))) setLoglevel(LOG_LEVEL_FINEST);
        else if (level.equals("FINER")) setLoglevel(LOG_LEVEL_FINER);
        else if (level.equals("FINE")) setLoglevel(LOG_LEVEL_FINE);
        else if (level.equals("INFO")) setLoglevel(LOG_LEVEL_INFO);
        else if (level.equals("MONITORING")) setLoglevel(LOG_LEVEL_MONITORING);
        else if (level.equals("WARNING")) setLoglevel(LOG_LEVEL_WARNING);
        else if (level.equals("NOTHING")) setLoglevel(LOG_LEVEL_NOTHING);
        else throw new RuntimeException("unrecognized log level: " + level);

        // Returns the level now in effect, for the caller to confirm or record.
        return logLevel;
    }

    /**
     * Logs the given message at level level. Only perform this operation iff isLoggable(level) is true
     */
    public static void log(final int level, String msg) {
        // Callers that build costly strings check isLoggable first, so the concatenation is
        // skipped when the level is filtered out.
        if (isLoggable(level)) logListener.newLogMessage(level, msg);
    }

    /**
     * Logs the given message at level level. Only perform this operation iff isLoggable(level) is true
     */
    public static void log(final int level, String msg, Throwable t) {
        if (isLoggable(level)) logListener.newLogMessage(level, msg, t);
    }

    /**
     * Checks if given Messages should be logged
     */
    public static boolean isLoggable(final int level) {
        // A message passes when its level is at least the global level. For example, with INFO
        // (5), FINE (4) is dropped and WARNING (7) is written.
        return (level >= logLevel) && (logListener != null);
    }

    public static int getLogLevel() {
        return logLevel;
    }
}
