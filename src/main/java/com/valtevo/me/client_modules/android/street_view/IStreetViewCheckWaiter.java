/*
 * Callback that receives the availability value when a queued position check completes.
 */
package com.valtevo.me.client_modules.android.street_view;

public interface IStreetViewCheckWaiter {

	public void checkComplete(final byte availability);
}
