/*
 * Receives log messages with an integer level, optionally with an accompanying throwable.
 */
package com.valtevo.trax.shared.io.logging;

public interface LogListener {
    public abstract void newLogMessage(int level, String msg);

    public abstract void newLogMessage(int level, String msg, Throwable t);
}
