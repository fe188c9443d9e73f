/*
 * Runs one Runnable on a Handler after a fixed delay. Repeated activate calls never restart the
 * wait, and cancel drops the pending run and allows a new one.
 */
package com.valtevo.me.client_modules.android.plugin.standalone;

import android.os.Handler;

public class CallPostponer
{
	private long executeTime = Long.MAX_VALUE;
	private final int postponeDelay;
	private final Handler h;
	private final Runnable callToPospone;
	private Runnable delayer = new Runnable()
	{
		public void run()
		{
			if (System.currentTimeMillis() > executeTime)
			{
				callToPospone.run();
			}
		}
	};

	public CallPostponer(Handler h, Runnable callToPospone, int postponeDelay)
	{
		this.h = h;
		this.callToPospone = callToPospone;
		this.postponeDelay = postponeDelay;
	}

	public void activate()
	{
		// Only schedule when no call is pending yet
		if (executeTime == Long.MAX_VALUE)
		{
			// The minus one makes the delayer's strict check pass when it fires after exactly
			// postponeDelay ms. executeTime is not reset after the run, so activate does nothing
			// again until cancel is called.
			executeTime = System.currentTimeMillis() + postponeDelay - 1;
			h.postDelayed(delayer, postponeDelay);
		}
	}

	public void cancel()
	{
		executeTime = Long.MAX_VALUE;
		h.removeCallbacks(delayer);
	}
}
