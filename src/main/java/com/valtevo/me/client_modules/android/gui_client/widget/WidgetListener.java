/*
 * Turns event changes of one subscribed service into redraw requests for one widget, sent to the
 * WidgetControlService that created it. That service records the subscription id and calls cleanUp
 * when it drops the listener; after cleanUp every callback is a no-op.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class WidgetListener implements IEventListener
{

	private WidgetControlService controlService;

	public WidgetListener(WidgetControlService controlService, int widgetId)
	{
		this.controlService = controlService;
		widgetID = widgetId;
	}

	private final int widgetID;

	private long serviceID;

	@Override
	public void handleBulkEventChange(final IService inService,
			final IPushEvent[] removedEvents, final IPushEvent[] newEvents)
	{
		// A bulk change with both arrays empty does not redraw.
		if (newEvents.length > 0 || removedEvents.length > 0)
		{
			updateWidget();
		}
	}


	/**
	 * A change to an existing event triggers no redraw.
	 */
	@Override
	public void handleEventChanged(final IPushEvent changedEvent,
			final IService inService, final byte changeType)
	{
	}


	@Override
	public void handleEventRemoved(final IPushEvent removed,
			final IService inService)
	{
		updateWidget();
	}


	@Override
	public void handleNewEvent(final IPushEvent newEvent, final IService inService)
	{
		updateWidget();
	}


	/**
	 * requests an update for the listeners widget from its controlService
	 */
	private void updateWidget()
	{
		// Reads the field once so a concurrent cleanUp between the null check and the call cannot
		// cause a NullPointerException.
		WidgetControlService controlServiceCopy = controlService;
		if (controlServiceCopy != null)
			controlServiceCopy.updateWidget(widgetID);
	}


	/**
	 * Detaches this listener from its control service and resets the subscription.
	 */
	public void cleanUp()
	{
		controlService = null;
		// Reset to 0 so the next addListenerForWidget sees a different id and unsubscribes before
		// resubscribing.
		serviceID = 0;
	}


	public void setSubscriptionId(long serviceID)
	{
		this.serviceID = serviceID;
	}


	public long getSubscriptionId()
	{
		return serviceID;
	}

}
