/*
 * Android service that keeps the home-screen widgets of ValtevoAppWidgetProvider up to date.
 * runUpdate, run on its own thread on each start and each position update, matches widget ids with
 * stored configs: services in use get the widget awake lock, configs of vanished widgets are
 * dropped, and every widget with a service is queued. Queued ids go into a set that an updater
 * thread drains, attaching one WidgetListener per widget whose event callbacks queue that widget
 * again. With no configs left the core service is stopped and this service stops itself; a static
 * reference lets other components queue updates without binding.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class WidgetControlService extends Service implements IPositionUpdateListener
{

	private static final boolean DEBUG							= false;

	/**
	 * Put on the click intent of the "off" view; a start carrying it first shows the please-wait
	 * view on every widget.
	 */
	private static final String RESTART_EXTRA = "restart";

	private Handler handler;

	/**
	 * Set on each start and cleared in onDestroy; null tells callers such as WidgetNextService to
	 * start the service instead.
	 */
	private static WidgetControlService activeInstance;

	/** A hash table, mapping widget ids to the listeners that
	 * request updates of their widget from this service. */
	private Hashtable<Integer, WidgetListener> widgetListeners = new Hashtable<Integer, WidgetListener>();

	/**
	 * A set, so repeated requests for one widget before the updater takes it collapse into one
	 * redraw; access is guarded by locking the set itself.
	 */
	private HashSet<Integer> widgetsToUpdate = new HashSet<Integer>(3);

	/**
	 * True from scheduling an updater thread until that thread begins running; a request after
	 * that point starts another updater thread.
	 */
	private boolean updaterScheduled = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler();
	}


	@Override
	public IBinder onBind(final Intent intent)
	{
		// Binding is not offered; the service is only driven by start commands.
		return null;
	}


	/**
	 * Receives starts to keep persistent service awake
	 *
	 * @param intent
	 *            the command intent
	 * @param flags
	 *            flags ({@code START_FLAG_REDELIVERY}, {@code START_FLAG_RETRY})
	 * @param startId
	 *            unique id to identify command
	 *
	 * @return the result code
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Set before any work so updates requested during this start already reach this instance.
		activeInstance = this;
		ResourceTranslator.initExplicitly(this);

		if(intent != null && intent.hasExtra(RESTART_EXTRA))
		{
			// Get widget manager and ids for the widgets to update
			ComponentName componentName = new ComponentName(this, ValtevoAppWidgetProvider.class);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			int[] widgetIds = widgetManager.getAppWidgetIds(componentName);

			// Shows the please-wait view on every widget until the update cycle replaces it.
			widgetManager.updateAppWidget(widgetIds, WidgetViewFactory.buildPleaseWaitView(this));
		}

		// onStartCommand runs on the main thread, so starting the core and the full update cycle
		// happen on a separate thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Without a widget there is nothing to show: the core is left to the other clients.
				if (WidgetPersistentData.getAllWidgetConfigs(WidgetControlService.this).length > 0) {
					ValtevoService.startService(WidgetControlService.this, new WidgetServiceConfig("widget"));
				}
				Log.v(AndroidSettings.LOG_TAG, "[WidgetControllerService] onStart -> runUpdate() called");
				runUpdate();
			}
		}).start();

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * On destroy. Detaches listeners and stops the rollator.
	 */
	@Override
	public void onDestroy()
	{
		// Clears the static reference first so new requests start a fresh service instead of
		// reaching this one.
		activeInstance = null;
		PushPluginController.instance().removePositionUpdateListener(this);
		WidgetRollator.getInstance().quit(this);
		removeAllListeners();
		super.onDestroy();
	}


	@Override
	public void handlePositionUpdate(Coord nuPosition)
	{
		// Each position update starts a full cycle on a new thread; runUpdate is synchronized, so
		// cycles run one at a time.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runUpdate();
			}
		}).start();

	}


	/**
	 * Queues this widget for an update and starts the updater if needed.
	 */
	public void updateWidget(int widgetId)
	{
		synchronized (widgetsToUpdate)
		{
			widgetsToUpdate.add(widgetId);
		}
		// Starts an updater only if none is pending; an updater that has already begun running
		// picks up this id only if its loop has not yet found the set empty.
		if (!updaterScheduled)
		{
			updaterScheduled = true;
			new Thread(updater).start();
		}
	}


	private Runnable updater = new Runnable()
	{
		@Override
		public void run()
		{
			// Cleared before draining so a request that arrives during the drain still gets an
			// updater.
			updaterScheduled = false;

			// With the screen off nothing is drawn and queued ids stay in the set for a later
			// updater.
			if (ScreenOnOffReceiver.isScreenOn())
			{
				int currentID;
				while (true)
				{
					synchronized (widgetsToUpdate)
					{
						// Picks and removes any one queued ID. -1 signals an empty set and
						// ends the loop.
						currentID = -1;
						for (Iterator<Integer> iterator = widgetsToUpdate.iterator(); iterator.hasNext();)
						{
							currentID = iterator.next();
							iterator.remove();
							break;
						}
					}

					if (currentID >= 0)
					{
						WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(WidgetControlService.this,
								currentID);
						if (widgetConfig != null)
						{
							// A widget without a stored config gets no listener but its view is
							// still built.
							addListenerForWidget(currentID, widgetConfig.getServiceID());
						}

						AppWidgetManager widgetManager = AppWidgetManager.getInstance(WidgetControlService.this);

						RemoteViews updateView = WidgetViewFactory.buildUpdate(WidgetControlService.this, currentID);
						// A null view leaves the widget showing its previous content.
						if (updateView != null)
						{
							widgetManager.updateAppWidget(currentID, updateView);
						}
						// A second request for this ID made while the view was being built stays
						// queued and is drawn in a later pass.
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] updater aborted, screen is off.");
			}
		}
	};


	/**
	 * Runs one update cycle. Starts a rollator and sets or removes eventListeners as needed.
	 * If there are no more widgets, kill the service.
	 */
	protected synchronized void runUpdate()
	{
		updateAllWidgets();
		AppWidgetManager.getInstance(this);
		int widgetsLeft = WidgetPersistentData.getAllWidgetConfigs(getApplicationContext()).length;

		// Config count decides shutdown, so a widget that lost its config no longer keeps the
		// service alive.
		if (widgetsLeft <= 0)
		{
			Log.i(AndroidSettings.LOG_TAG, "[WidgetControlService] no widgets left. Stopping.");
			boolean stopped = ValtevoService.stopService(false, "widget");
			removeAllListeners();
			stopSelf();
			// The process exits only if the core service really stopped and the setting allows it.
			if (stopped && AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END)
			{
				System.exit(-66);
			}
		}
		else
		{
			// Widgets remain, so the rollator is started again if it is not running.
			WidgetRollator.getInstance().restartIfNecessary(this);
			Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] widgets left: " + widgetsLeft);
		}
	}


	/**
	 * Shows the "off" view on every widget and stops both the core and this service; unlike
	 * shutdown in runUpdate, stored configs are kept.
	 */
	public void handleTurnOff()
	{
		stopAllWidgets();
		ValtevoService.stopService(false, "widget");
		removeAllListeners();
		stopSelf();
	}


	private void stopAllWidgets()
	{
		ComponentName componentName = new ComponentName(this, ValtevoAppWidgetProvider.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);

		// Both views are built once and reused for all widgets.
		RemoteViews rvHorz = getOffView(Orientation.HORZ);
		RemoteViews rvVert = getOffView(Orientation.VERT);
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			Orientation widgetOrientation = getWidgetOrientation(getApplication(),appWidgetIds[i]);
			if(widgetOrientation.equals(Orientation.HORZ))
				widgetManager.updateAppWidget(appWidgetIds[i], rvHorz);
			else
				widgetManager.updateAppWidget(appWidgetIds[i], rvVert);
		}
	}


	private RemoteViews getOffView(Orientation orientation)
	{
		// The layout name joins the orientation string, e.g. VERT gives "aq_widget_vert_off";
		// tapping the view restarts this service with the restart extra.
		RemoteViews rv = new RemoteViews(getPackageName(), ResourceTranslator.getLayoutId("aq_widget_" + orientation.toString() + "_off"));
		rv.setTextViewText(ResourceTranslator.getWidgetId("widget_headline"),String.format(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "widget_app_is_off"),ResourceTranslator.getString(ValtevoApplication.getAppContext(), "app_name")));
		Intent updateIntent = new Intent(this,WidgetControlService.class);
		updateIntent.putExtra(RESTART_EXTRA, true);
		// Request code 0 and the same intent make both orientation views share one PendingIntent.
		PendingIntent pi = PendingIntent.getService(this, 0, updateIntent, 0);
		rv.setOnClickPendingIntent(ResourceTranslator.getWidgetId("widget"), pi);
		return rv;
	}


	/**
	 * Falls back to HORZ when the widget has no config or no stored orientation.
	 */
	private static Orientation getWidgetOrientation(Context creationContext, int widgetID)
	{
		WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(creationContext,widgetID);
		Orientation orientation = Orientation.HORZ;
		if(widgetConfig != null && widgetConfig.getLastOrientation() != null)
			orientation = widgetConfig.getLastOrientation();
		return orientation;
	}


	private void updateAllWidgets()
	{

		Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] Updating all widgets...");

		// With the screen off the whole cycle is skipped, so stale configs and listeners stay
		// until the next cycle with the screen on.
		if(ScreenOnOffReceiver.isScreenOn())
		{
			IPluginController ppc = PushPluginController.instance();
			ppc.addPositionUpdateListener(this);

			// Remove first all listeners running for this service
			removeAllListeners();

			ComponentName componentName = new ComponentName(this, ValtevoAppWidgetProvider.class);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
			WidgetConfig[] allWidgetConfigs = WidgetPersistentData.getAllWidgetConfigs(this);
			Hashtable<Integer, WidgetConfig> prevConfigs = new Hashtable<Integer, WidgetConfig>();

			// first move all currently present configs into a hashmap
			int i;
			for (i = allWidgetConfigs.length - 1; i >= 0; i--)
			{
				prevConfigs.put(allWidgetConfigs[i].getWidgetID(), allWidgetConfigs[i]);
			}

			// look which current widgets still hold a configuration
			for (i = appWidgetIds.length - 1; i >= 0; i--)
			{
				int currentID = appWidgetIds[i];
				// Whatever stays in prevConfigs belongs to no current widget; e.g. configs for ids
				// 5 and 7 with only widget 7 present leaves 5 to be removed.
				prevConfigs.remove(currentID);

				long questionedServiceID = WidgetPersistentData.getServiceIDtoWidgetID(this, currentID);
				// Long.MIN_VALUE skips the widget: it is neither locked nor queued.
				if (questionedServiceID != Long.MIN_VALUE)
				{
					// Mark the service as used by a widget
					IService service = ppc.getServiceToId(questionedServiceID);
					if (service != null)
					{
						// removeWidgetConfig clears this same lock.
						ppc.setAwakeLocks(service, GuiSettings.WIDGET_AWAKE_LOCK);
					}
					// Queued ids are drawn later by the updater thread, not inside this
					// synchronized cycle.
					updateWidget(currentID);
				}
			}

			if (prevConfigs.size() > 0)
			{
				for (Enumeration<WidgetConfig> elements = prevConfigs.elements(); elements.hasMoreElements();)
				{
					WidgetConfig nextElement = elements.nextElement();
					Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] Removing seemingly unused widgetConfig: " + nextElement);
					removeWidgetConfig(nextElement);
				}
			}
		}
		else
		{
			Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] ... aborted, screen is off.");
		}
	}


	/**
	 * Releases the widget awake lock on its service, then deletes the stored config by writing
	 * null.
	 */
	private void removeWidgetConfig(WidgetConfig toRemove)
	{
		IPluginController ppc = PushPluginController.instance();
		IService service = ppc.getServiceToId(toRemove.getServiceID());
		if (service != null)
		{
			ppc.clearAwakeLocks(service, GuiSettings.WIDGET_AWAKE_LOCK);
		}
		WidgetPersistentData.setWidgetConfig(this, toRemove.getWidgetID(), null);
	}


	/**
	 * Keeps one listener per widget id, reusing it across cycles and moving it to a new service
	 * when the widget's service id changes.
	 */
	private void addListenerForWidget(int currentID, long serviceID)
	{
		synchronized (widgetListeners)
		{
			WidgetListener listener;
			if (!widgetListeners.containsKey(currentID))
			{
				listener = new WidgetListener(this, currentID);
				widgetListeners.put(currentID, listener);
			}
			else
			{
				listener = widgetListeners.get(currentID);
			}
			IPluginController ppc = PushPluginController.instance();
			// Unsubscribe the listener from a previously subscribed service
			if (listener.getSubscriptionId() != serviceID)
				ppc.removeEventListener(listener);
			// But subscribe it in any case
			listener.setSubscriptionId(serviceID);
			IService owner = ppc.getServiceToId(serviceID);
			// For an unknown service the listener keeps the new id but receives no events.
			if (owner != null)
			{
				PushPluginController.instance().addEventListener(listener, owner);
			}
		}
	}


	/**
	 * cleanUp detaches each listener from this service, so a callback that still arrives after
	 * removal queues nothing.
	 */
	private void removeAllListeners()
	{
		IPluginController ppc = PushPluginController.instance();
		synchronized (widgetListeners)
		{
			for (Enumeration<Integer> keys = widgetListeners.keys(); keys.hasMoreElements();)
			{
				WidgetListener currentListener = widgetListeners.get(keys.nextElement());
				currentListener.cleanUp();
				ppc.removeEventListener(currentListener);
			}
			widgetListeners.clear();
		}
	}


	/**
	 * Gets the reference to active instance of this service
	 *
	 * @return null, if no instance available
	 */
	public static WidgetControlService getActiveInstance()
	{
		return activeInstance;
	}
}
