package com.valtevo.me.client_modules.android.gui_client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.TextContentSnippet;

/**
 * Listens to the core's internal notifications and raises a phone native notification, based on the client's
 * configuration, which can be tap on to open the detail view of the actual event.
 */
public class Notificator extends BroadcastReceiver implements IPluginStatusListener, IEventListener,
		MediaPlayer.OnErrorListener {
	
	/**
	 * Values of notificationState.
	 */
	private static final byte NOTIFICATION_STATE_NOT_SHOWN = 0;
	private static final byte NOTIFICATION_STATE_STILL_RUNNING = 1;
	private static final byte NOTIFICATION_STATE_EVENT = 2;
	
	/**
	 * The notifier's global instance.
	 */
	private static Notificator instance;
	/**
	 * The broadcast name to which the notification intent broadcasts.
	 */
	public static String BROADCAST_NAME = "com.valtevo.me.client_modules_x.NOTIFICATION_CLICK";
	
	/**
	 * Vibration pattern to vibrate 50ms, pause for 100ms and vibrate again for 50ms.
	 */
	private static final long[] vibrationPattern = {0L, 50L, 100L, 50L};
	
	/**
	 * A vibration pattern that does nothing.
	 */
	private static final long[] vibrationOffPattern = {0L, 0L, 0L};
	
	/**
	 * The Android application's context.
	 */
	private Context context;
	/**
	 * The UI queueing handler.
	 */
	private Handler handler;
	/**
	 * The application's notification manager.
	 */
	private NotificationManager notificationManager;
	/**
	 * The application's notification.
	 */
	private Notification notification;
	/**
	 * ID of the last event for which this notificator has placed a notification.
	 */
	private static String latestEventID = "";
	/**
	 * ID of the last service for which this notificator has placed a notification.
	 */
	private static long latestServiceID = -1L;
	/**
	 * The notification broadcast receiver that is waiting for the user to open the notification.
	 */
	private NotificationBroadcastReceiver notificationBroadcastReceiver;
	/**
	 * The state of the last shown notification. 
	 * */
	private byte notificationState = NOTIFICATION_STATE_NOT_SHOWN;
	/**
	 * The media player to play the notification sound.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Set by shutDown and never cleared here; once it is true, no event notification is posted any
	 * more.
	 */
	private boolean shuttingDown = false;

	/**
	 * Number of calls counted as running; stopIncomingCallNotification never lets it drop below 0.
	 */
	private int calls = 0;
	
	/**
	 * The id to identify the agent's notification.
	 */
	private int NOTIFICATION_ID = 125;
	/**
	 * The id to identify the core's incoming call notification. 
	 */
	private int CALL_NOTIFICATION_ID = 555;
	
	/**
	 * Whether the screen is considered to be on.
	 */
	private boolean screenIsOn = true;
	
	/**
	 * Construct a new notification manager.
	 * @param context the application's context.
	 */
	private Notificator(Context context){
		notificationBroadcastReceiver = new NotificationBroadcastReceiver();
		this.context = context;
		handler = new Handler(context.getMainLooper());
		// The receiver filter below and the broadcast intents built in RingNotifier both use this
		// per-package name, so a click is only delivered within the host application.
		BROADCAST_NAME = context.getApplicationContext().getPackageName()+".NOTIFICATION_CLICK";
		if(PluginOptions.ALLOW_NOTIFICATIONS){
			// When notifications are disallowed, the click receiver is never registered. shutDown
			// checks the same flag before unregistering it, so the flag must not change in
			// between.
			context.registerReceiver(notificationBroadcastReceiver, new IntentFilter(BROADCAST_NAME));
		}
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Registered on this object itself, so shutDown has to unregister it again.
		context.registerReceiver(this,filter);
		// creating the base notification which the regular and call notification use.
		notification = new Notification(ResourceTranslator.getDrawableId("aq_icon_con"),
			String.format(ResourceTranslator.getString(context,"notification_running_in_background"),
				DefaultOptions.BRAND_NAME), 
			System.currentTimeMillis());
		// With auto-cancel, tapping the notification also removes it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// The LED blinks 500 ms on and 3000 ms off, in opaque orange (alpha 0xFF).
		notification.ledOnMS = 500;
		notification.ledOffMS = 3000;
		notification.ledARGB = 0xFFFF6600;
		RemoteViews rv = null;
		try {
			// The package name comes from the host application's R class, so the layout id is
			// resolved in that package.
			rv = new RemoteViews(Class.forName(getPathToR()).getPackage().getName(), ResourceTranslator.getLayoutId("aq_notification"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		rv.setTextViewText(ResourceTranslator.getWidgetId("notification_headline"), 
			String.format(ResourceTranslator.getString(context,"notification_client_is_active"),
				DefaultOptions.BRAND_NAME));
		rv.setTextViewText(ResourceTranslator.getWidgetId("notification_description"), "");
		notification.contentView = rv;
		Intent restartIntent = new Intent(context,OverviewScreen.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
		// activity.
		PendingIntent restartPI = PendingIntent.getActivity(context, 0, 
			restartIntent,
			PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = restartPI;
	}
	
	/**
	 * Initialise the mediaplayer for the notification sound. 
	 */
	private void initMediaPlayer() {
		// MediaPlayer.create returns null on failure. After 10 failed attempts this gives up, and
		// mediaPlayer stays null, so the next event tries again.
		MediaPlayer nuMp = null;
		int i = 0;
		while(i < 10 && nuMp == null){
			nuMp = MediaPlayer.create(context, ResourceTranslator.getRawId("aq_notification_sound"));
			i++;
		}
		if(nuMp == null){
			Logger.log("[Notificator] Creation of mediaplayer failed. aborted.", "ve");
			return;
		}
		// If configuring the player fails, it is released and mediaPlayer stays null.
		try {
			nuMp.setLooping(false);
			nuMp.setOnErrorListener(this);
		} catch (Exception e) {
			try {
				nuMp.release();
			} catch (Exception e2) {}
			return;
		}
		mediaPlayer = nuMp;
	}

	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus) {
		// The still-running notification is only raised when nothing is shown yet, the screen is
		// on, and sleep mode has at least one active standby service.
		if(notificationState == NOTIFICATION_STATE_NOT_SHOWN && screenIsOn && 
			newStatus.isInSleepMode() && newStatus.getActiveStandbyServices() > 0){
			// just entered sleep mode, display "still running" notification.
			showStillRunningNotification(newStatus.getActiveStandbyServices());
		}else if(notificationState == NOTIFICATION_STATE_STILL_RUNNING && !newStatus.isInSleepMode()){
			// no longer in sleep mode, cancel "still running" notification.
			notificationManager.cancel(NOTIFICATION_ID);
			notificationState = NOTIFICATION_STATE_NOT_SHOWN;
		}
		// An event notification is withdrawn while hibernating if its service is not usable;
		// notificationState stays EVENT here.
		if(notificationState == NOTIFICATION_STATE_EVENT && 
			newStatus.isInSleepMode() && 
			newStatus.isHibernating() && 
			!notifiedServiceIsActive()){
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Determine whether the service for which an event notification was shown (or its outermost bundle)
	 * is in state 1 or in a state of 3 or above.
	 * @return whether the service is already usable for the agent.
	 */
	private boolean notifiedServiceIsActive() {
		// if the service has a bundle, depending on that is also sufficient.
		IService service = PushPluginController.instance().getServiceToId(latestServiceID);
		// Walks up to the outermost bundle. getServiceToId must return a service for
		// latestServiceID.
		while(service.getBundle() != null){
			service = service.getBundle();
		}
		return (service.getServiceState() >= IService.SERVICE_STATE_VIBRATE ||
				service.getServiceState() == IService.SERVICE_STATE_STEALTH);
	}
	
	private void showStillRunningNotification(int activeStandbyServices) {
	}

	@Override
	public void onReceive(Context c, Intent intent) {
	}

	@Override
	public void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType) {
		// Every change is handled like a new event, so it can raise the alert again.
		handleNewEvent(changedEvent,inChildService);
	}

	@Override
	public void handleEventRemoved(IPushEvent removed, IService inChildService) {
		if(notificationState == NOTIFICATION_STATE_EVENT){
			// check whether the removed event is the one that is currently held by the notificator
			if(removed.getID().equals(latestEventID)){
				// cancel the notification that references to the new event.
				IPluginStatus status = PushPluginController.instance().getCurrentStatus();
				if(status.isInSleepMode()){
					showStillRunningNotification(status.getActiveStandbyServices());
				}else{
					notificationManager.cancel(NOTIFICATION_ID);
				}
			}
		}
	}

	/**
	 * Raises a new event notification, if permitted/requested so by the client's configuration.
	 * @param newEvent the event that is to be notified on.
	 * @param inChildService the service to which the event belongs.
	 */
	@Override
	public void handleNewEvent(IPushEvent newEvent,
			IService inChildService) {
		// Posted to the main looper, so the notification, the media player and the latest IDs are
		// only touched on the UI thread.
		handler.post(new RingNotifier(newEvent,inChildService));
	}
	
	/**
	 * Runnable to propagate an incoming event to the notificator, if so required.
	 */
	private class RingNotifier implements Runnable {
		
		private final IPushEvent newEvent;
		private final IService inChildService;
		/**
		 * The allowance already taken for the event, or -1. Taking it again within the recovery
		 * time gives 0, because the controller records each allowance it grants.
		 */
		private final byte presetAllowance;

		public RingNotifier(IPushEvent newEvent, IService inChildService){
			this(newEvent, inChildService, (byte) -1);
		}

		public RingNotifier(IPushEvent newEvent, IService inChildService, byte presetAllowance){
			this.newEvent = newEvent;
			this.inChildService = inChildService;
			this.presetAllowance = presetAllowance;
		}
		
		@Override
		public void run() {
			// Allowance 0 or 1 raises nothing. 2 vibrates and posts the notification, and 3 or
			// more also plays the sound; for example, allowance 3 gives notificationNow 3,
			// vibration and sound.
			byte allowance = presetAllowance >= 0 ? presetAllowance
					: PushPluginController.instance().getMaximumAlertAllowance(newEvent);
			if(allowance != IPluginController.ALERT_NONE && allowance != IPluginController.ALERT_LIGHTS){
				// The IDs are stored before posting, so that a click on the notification opens
				// this event.
				latestServiceID = newEvent.getSubscriptionId();
				latestEventID = newEvent.getID();
				String nuTickerText = PushPluginController.instance().getNotificationString(newEvent, inChildService);
				
				int nuFlags = Notification.FLAG_AUTO_CANCEL;
				boolean playSound = false;
				byte notificationNow = 0;
				if(allowance >= IPluginController.ALERT_RING){
					notificationNow = 3;
					playSound = true;
				}
				if(allowance >= IPluginController.ALERT_VIBRATE){
					notification.vibrate = vibrationPattern;
					notificationNow = (byte) Math.max(notificationNow, 2);
				}
				if(allowance >= IPluginController.ALERT_VIBRATE){
					if(mediaPlayer == null){
						initMediaPlayer();
					}
					if(playSound){
						if(mediaPlayer != null && !mediaPlayer.isPlaying()){
							try{
								// If start throws IllegalStateException, the player is stopped,
								// prepared and started again. A further failure is swallowed and
								// only the sound is lost.
								mediaPlayer.start();
							}catch (IllegalStateException e) {
								// possibly the mediaplayer's state is seen "raw" at this point, i.e. that it's new and "fresh".
								try {
									mediaPlayer.stop();
									mediaPlayer.prepare();
									mediaPlayer.start();
								} catch (Exception e2) {
								}
							}
						}
					}
					notification.tickerText = nuTickerText;
					try {
						RemoteViews cv = new RemoteViews(Class.forName(getPathToR()).getPackage().getName()
								, ResourceTranslator.getLayoutId("aq_notification"));
						cv.setTextViewText(ResourceTranslator.getWidgetId("notification_headline"), 
								"("+Utilities.dateToTime(newEvent.getReceptionDate())+") "+newEvent.getHeadline());
						AContentSnippet snippet = newEvent.getContentSnippet();
						// Without a snippet, the description keeps its layout default. Snippet
						// types other than text and rating clear it.
						if(snippet != null){
							int snippetType = snippet.getContentSnippetType();
							// text and rating snippets carry text
							if(snippetType == PBConstants.CONTENT_SNIPPET_TEXT ||
								snippetType == PBConstants.CONTENT_SNIPPET_RATING){
								cv.setTextViewText(ResourceTranslator.getWidgetId("notification_description"), 
									((TextContentSnippet)snippet).getText());
							}else{
								cv.setTextViewText(ResourceTranslator.getWidgetId("notification_description"), "");
							}
						}
						notification.contentView = cv;
					} catch (ClassNotFoundException e) {
						Log.e("[Notificator]", "ClassNotFoundException when trying to create new RemoteViews!");
					}
					notification.flags = nuFlags;
					notification.icon = ResourceTranslator.getDrawableId("aq_icon_con_new");
					Intent broadCast = new Intent(BROADCAST_NAME);
					// Request code 0 and flags 0 give back the existing pending intent for this
					// broadcast. It carries no extras, so the receiver reads its target from
					// latestServiceID and latestEventID.
					PendingIntent broadcastPI = PendingIntent.getBroadcast(context.getApplicationContext(),
						0, broadCast, 0);
					notification.contentIntent = broadcastPI;
					if(PluginOptions.ALLOW_NOTIFICATIONS && !shuttingDown){
						notificationManager.notify(NOTIFICATION_ID, notification);
						// The state only becomes EVENT when the notification was actually posted.
						notificationState = NOTIFICATION_STATE_EVENT;
					}
					// The shared notification object is reset after posting, so sound, flags and
					// vibration do not carry over to the next notify call.
					notification.sound = null;
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.vibrate = vibrationOffPattern;
				}
			}
		}
		
	}
	
	/**
	 * @return the path to the application's R class.
	 */
	private String getPathToR() {
		return context.getApplicationContext().getPackageName()+".R";
	}

	/**
	 * Clear all existing notifications and drop the global instance.
	 */
	public void hideAllNotifications() {
		// hide call and service notification
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager.cancel(CALL_NOTIFICATION_ID);
		// cancelAll also removes any other notification of the application. Clearing instance
		// makes the next init build a new notificator.
		notificationManager.cancelAll();
		instance = null;
	}
	
	/**
	 * Get the global notificator instance, constructing it first if there is none yet.
	 * @param context the application's context.
	 * @return the global notificator instance.
	 */
	public static Notificator init(Context context){
		if(instance == null){
			instance = new Notificator(context);
		}
		return instance;
	}
	
	/**
	 * @return the global notificator instance.
	 */
	public static Notificator instance(){
		return instance;
	}

	/**
	 * Shut down the notificator and clear all currently visible notifications.
	 */
	public synchronized void shutDown() {
		// Set first, so that a RingNotifier already queued on the handler does not post after
		// shutdown.
		shuttingDown = true;
		// Must mirror the registrations made in the constructor. A second shutDown call on the
		// same instance would make unregisterReceiver throw IllegalArgumentException.
		context.unregisterReceiver(this);
		if(PluginOptions.ALLOW_NOTIFICATIONS){
			context.unregisterReceiver(notificationBroadcastReceiver);
		}
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		hideAllNotifications();
	}
	
	/**
	 * Count an incoming call.
	 */
	public synchronized void startIncomingCallNotification(){
		calls++;
		if(calls == 1){
		}
	}
	
	/**
	 * Stop the call notification.
	 */
	public synchronized void stopIncomingCallNotification(){
		// Extra stops leave the count at 0, and the call notification is cancelled whenever no
		// call is left.
		calls--;
		if(calls <= 0){
			calls = 0;
			notificationManager.cancel(CALL_NOTIFICATION_ID);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The player is released and cleared, so the next event creates a fresh one. Returning
		// true marks the error as handled, so no completion callback follows.
		try {
			mp.stop();
		} catch (IllegalStateException e) {
		}
		try {
			mp.release();
			if(mp == mediaPlayer){
				mediaPlayer = null;
			}
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	public void handleBulkEventChange(IService inChildService,
			IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		if(newEvents != null && newEvents.length > 0){
			IPushEvent toNotify = newEvents[0];
			// The first event with the strictly highest allowance wins, and ties keep the earlier
			// event. If every allowance is 0, newEvents[0] is used.
			int previousMaxUrgency = 0;
			// if there is more than one new event: find the one event to notify on, the one that has a maximum
			// urgency assigned, respectively.
			IPluginController ppc = PushPluginController.instance();
			int i;
			for(i = 0; i < newEvents.length; i++){
				byte currentUrgency = ppc.getMaximumAlertAllowance(newEvents[i]);
				if(currentUrgency > previousMaxUrgency){
					previousMaxUrgency = currentUrgency;
					toNotify = newEvents[i];
				}
			}
			if(!shuttingDown){
				// notify on the one event, with the allowance the scan above has taken for it.
				handler.post(new RingNotifier(toNotify, inChildService, (byte) previousMaxUrgency));
				// The notifier only queues its work, so this state still reflects the
				// notification shown before this bulk change.
				if(notificationState == NOTIFICATION_STATE_EVENT){
					// handle deletes
					for(i = removedEvents.length-1; i >= 0; i--){
						handleEventRemoved(removedEvents[i], inChildService);
					}
				}
			}
		}else if(!shuttingDown && removedEvents != null && notificationState == NOTIFICATION_STATE_EVENT){
			for(int i = removedEvents.length-1; i >= 0; i--){
				handleEventRemoved(removedEvents[i], inChildService);
			}
		}
	}
	
	/**
	 * BroadcastReceiver to call when the user clicks on the notification.
	 */
	private class NotificationBroadcastReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context c, Intent intent) {
			notificationState = NOTIFICATION_STATE_NOT_SHOWN;
			Intent startIntent;
			// The detail screen needs a service ID of 0 or more and a non-empty event ID;
			// otherwise the overview opens.
			if(latestServiceID >= 0 && latestEventID.length() >= 1){
				startIntent = new Intent(c,DetailScreen.class);
				startIntent.putExtra("serviceId", latestServiceID);
				startIntent.putExtra("startEvent", latestEventID);
			}else{
				startIntent = new Intent(c,OverviewScreen.class);
			}
			ValtevoActivity.closeAllActivities();
			// NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP drops
			// any copy of the target still left in the task.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			c.startActivity(startIntent);
		}
		
	}

}
