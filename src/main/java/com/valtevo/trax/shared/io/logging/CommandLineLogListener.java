/*
 * Prints each log message to standard output, prefixed with the current date. The level argument
 * is not used, and a throwable's stack trace goes to standard error.
 */
package com.valtevo.trax.shared.io.logging;

import java.util.Date;

public class CommandLineLogListener implements LogListener {
    public CommandLineLogListener() {
        super();
    }

    public void newLogMessage(int level, String msg) {
        System.out.println(new Date() + ": " + msg);
    }

    public void newLogMessage(int level, String msg, Throwable t) {
        Date d = new Date();
        System.out.println(d + ": " + msg + ", exception: ");
        t.printStackTrace();
    }
}
