/*
 * Timing metadata for an event: single dates as longs and ranges as arrays of longs.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IPushEventMetaData {

	long[] getDates();

	long[][] getRanges();
}
