/*
 * Blocks the calling thread until the plugin controller reports a wanted state or a time limit
 * passes: channel metadata received, one service synchronized, or core synchronization finished.
 * Each wait loop registers this object as a listener, waits on its own lock in short slices and
 * re-checks the controller after every slice, so a missed notification costs at most one slice.
 * The listener callbacks only wake waiting threads. Each method computes its return value from the
 * controller's state after its loop ends.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.ISynchingListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class WidgetBlocker implements IPluginStatusListener, ISynchingListener
{

	/**
	 * Longest single wait in milliseconds; each loop re-checks its condition after every slice,
	 * while the matching TIME_OUT constant caps the total wait.
	 */
	private static final long SERVICE_BLOCK_TIME = 1000;

	private static final long MAX_MAINDECK_BLOCK_TIME = 2000;

	private static final long CONTENT_TIME_OUT = 30000;

	private static final long SERVICE_TIME_OUT = 10000;

	private static final long MAX_CONTENT_BLOCK_TIME = 1000;

	private static final long MAINDECK_TIME_OUT = 20000;

	/**
	 * True only while a thread sits in mainDeckLock.wait, so status updates at other times skip
	 * the notify.
	 */
	private boolean waitingForMainDeck = false;
	private Object mainDeckLock = new Object();

	private boolean waitingForContent = false;
	private Object contentLock = new Object();

	private Object serviceLock = new Object();


	/**
	 * Blocks until the channel metadata has arrived, services are available
	 * or the time out has passed.
	 * Impl. NOTE: It uses the {@link IPluginController#getCurrentStatus()} object
	 * to wait in a loop.
	 *
	 * @return true, if the channel metadata is no longer awaited
	 */
	public boolean waitForCompleteMainDeck()
	{
		IPluginController ppc = PushPluginController.instance();
		long startTime = System.currentTimeMillis();
		// Stops when metadata arrives, 20000 ms have passed, or a service exists.
		while(ppc.getCurrentStatus().isWaitingForChannelMetadata() && System.currentTimeMillis() - startTime < MAINDECK_TIME_OUT)
		{
			// Breaking here ends the wait early, but the return value still depends only on the
			// metadata flag, so the method can return false after this break.
			if(ppc.getServicesCopy().length > 0)
			{
				break;
			}
			else
			{
				synchronized(mainDeckLock)
				{
					// The listener is added and removed around each slice, all inside the lock, so
					// it is registered only while this thread waits.
					ppc.addPluginStatusListener(this);
					waitingForMainDeck = true;
					try
					{
						mainDeckLock.wait(MAX_MAINDECK_BLOCK_TIME);
					}
					catch(InterruptedException e)
					{
						// the loop condition decides whether to keep waiting
					}
					waitingForMainDeck = false;
					ppc.removePluginStatusListener(this);
				}
			}
		}
		return !ppc.getCurrentStatus().isWaitingForChannelMetadata();
	}


	@Override
	public void receiveStatusUpdate(final IPluginStatus newStatus)
	{
		// Wakes the main deck waiter only once the status no longer awaits channel metadata.
		if(waitingForMainDeck)
		{
			if(!newStatus.isWaitingForChannelMetadata())
			{
				synchronized(mainDeckLock)
				{
					waitingForMainDeck = false;
					mainDeckLock.notify();
				}

			}
		}
		// Any status change wakes core-sync waiters, which then re-check their own condition.
		if(waitingForContent)
		{
			synchronized(contentLock)
			{
				contentLock.notifyAll();
			}
		}
	}


	/**
	 * Returns false at once for an unknown service id, true at once if already synchronized, and
	 * otherwise waits up to 10000 ms in 1000 ms slices.
	 */
	public boolean waitForServiceSynched(long questionedServiceID)
	{
		boolean result = true;
		IPluginController ppc = PushPluginController.instance();
		IService service = ppc.getServiceToId(questionedServiceID);
		if (service == null)
		{
			Log.d(AndroidSettings.LOG_TAG, "[WidgetBlocker]" + " No service object found for queried service: " + questionedServiceID);
			result = false;
		}
		else if(!synched(service))
		{
			ppc.addSynchingListener(this);
			long startTime = System.currentTimeMillis();
			while(!synched(service) && (System.currentTimeMillis()-startTime) < SERVICE_TIME_OUT)
			{
				synchronized (serviceLock)
				{
					try
					{
						serviceLock.wait(SERVICE_BLOCK_TIME);
					}
					catch (InterruptedException e)
					{ /* the loop condition decides whether to keep waiting */ }
				}
			}
			ppc.removeSynchingListener(this);
			// The result is read again after the loop, so a service that synchronizes right at the
			// deadline still counts.
			result = synched(service);
		}
		return result;
	}


	private boolean synched(IService service)
	{
		return (service.getSynchState() == SYNCHED);
	}


	/**
	 * Any service's sync change wakes every waiter; each checks its own service in its loop
	 * condition.
	 */
	@Override
	public void handleServiceSynchingChanged(IService service, byte nuState)
	{
		synchronized(serviceLock)
		{
			serviceLock.notifyAll();
		}
	}

	public boolean waitForCoreSynched()
	{
		IPluginController ppc = PushPluginController.instance();
		// The loop tests this one status object fetched before waiting, while the return value
		// reads a fresh status from the controller.
		IPluginStatus currentStatus = ppc.getCurrentStatus();
		long startTime = System.currentTimeMillis();


		ppc.addPluginStatusListener(this);
		while (!isSynched(currentStatus) && (System.currentTimeMillis() - startTime) < CONTENT_TIME_OUT)
		{
			synchronized (contentLock)
			{
				// Set inside the lock so receiveStatusUpdate starts notifying contentLock; cleared
				// only after the listener is removed.
				waitingForContent = true;
				try
				{
					contentLock.wait(MAX_CONTENT_BLOCK_TIME);
				}
				catch (InterruptedException e)
				{
					/* the loop condition decides whether to keep waiting */
				}

			}
		}
		ppc.removePluginStatusListener(this);
		waitingForContent = false;

		return isSynched(PushPluginController.instance().getCurrentStatus());
	}


	private boolean isSynched(IPluginStatus currentStatus)
	{
		// Synchronized means neither synching nor still waiting for channel metadata.
		return !currentStatus.isSynching() && !currentStatus.isWaitingForChannelMetadata();
	}

}
