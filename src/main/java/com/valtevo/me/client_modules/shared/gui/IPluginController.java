package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.IPackagePictureProvider;
import com.valtevo.me.client_modules.shared.ITraXClientFactory;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPartneringProgram;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.geocoder.IReverseGeocodeCache;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputForm;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.UrlAction;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Entry point of the plugin_core for the GUI.
 */
public interface IPluginController {

    /**
     * Allowances returned by getMaximumAlertAllowance. The result is the strongest alert permitted
     * for an event, with values rising from 0 for none to 3 for ring. A GUI may use any weaker
     * alert than the one returned.
     */
    byte ALERT_NONE = 0;
    byte ALERT_LIGHTS = 1;
    byte ALERT_VIBRATE = 2;
    byte ALERT_RING = 3;

    /**
     * Values for setAwakeMode. They run from 0, fully awake, through 1, hibernation, to 2 for
     * AWAKE_MODE_FULL_ASLEEP.
     */
    byte AWAKE_MODE_FULLY_AWAKE = 0;
    byte AWAKE_MODE_HIBERNATION = 1;
    byte AWAKE_MODE_FULL_ASLEEP = 2;

    /**
     * Values for setBatteryState. CHARGING is 0 and comes before LOW, so the numbers do not rank
     * charge level. Compare these values for equality, never by order.
     */
    byte BATTERY_STATE_CHARGING = 0;
    byte BATTERY_STATE_LOW = 1;
    byte BATTERY_STATE_MEDIUM = 2;
    byte BATTERY_STATE_FULL = 3;

    /**
     * Passed by the GUI to signal to the core that the phone is asleep.
     *
     * @param isAsleep whether the phone is asleep
     */
    public void setPhoneIsAsleep(boolean isAsleep);

    /**
     * Initialises the plugin with main parameters.
     *
     * @param clientFactory factory for system interaction
     * @param baseLocation approximate current location
     * @param privilegedServicesData data of privileged services
     * @param pictureProvider provides service pictures that are in the package
     */
    void init(ITraXClientFactory clientFactory, Coord baseLocation, Object[] privilegedServicesData, IPackagePictureProvider pictureProvider);

    /**
     * Stores state before shutting down.
     */
    void storeForShutDown();

    /**
     * Shuts down the plugin_core.
     */
    public void shutDown();

    /**
     * Sets the listener to log events of the plugin_core.
     *
     * @param logger the listener to log events
     */
    public void setLogger(ILogger logger);

    /**
     * Returns a copy of all services.
     *
     * @return all services
     */
    public IService[] getServicesCopy();

    /**
     * Returns the service to a service ID. May return null.
     *
     * @param serviceId Id of service you're looking for
     * @return a service or null
     */
    IService getServiceToId(long serviceId);

    /**
     * Gets all services matching a certain tag.
     *
     * @param tag tag to search
     * @return all services that contain given tag
     */
    public IService[] getServicesWithTag(String tag);

    /**
     * Returns the partnering program with the given id, or null if it's not available.
     * @param partneringProgramId id of partnering program
     * @return partnering program or null
     */
    IPartneringProgram getPartneringProgram(short partneringProgramId);

    /**
     * Adds a listener to events of a service.
     *
     * @param eventListener the listener to events
     * @param service service whose events are listened to
     */
    public void addEventListener(IEventListener eventListener, IService service); 

    /**
     * Removes a listener from events.
     *
     * @param eventListener the listener to remove
     */
    void removeEventListener(IEventListener eventListener);

    /**
     * Adds a listener to service messages.
     *
     * @param serviceListener the listener to service messages
     */
    public void addServiceListener(IServiceListener serviceListener);

    /**
     * Removes a listener from service messages.
     *
     * @param serviceListener the listener to service messages
     */
    public void removeServiceListener(IServiceListener serviceListener);

    /**
     * Changes the scope of a service.
     *
     * @param serviceId service to change
     * @param eventTimeState new scope
     */
    void changeServiceScope(IService serviceId, int eventTimeState);

    // high level network access

    /**
     * Force a reconnect action.
     */
    public void forceReconnect();

    /**
     * Force a disconnect action.
     */
    public void forceDisconnect();

    /**
     * Whether a data connection is available according to the device.
     *
     * @return true if a data connection is available
     */
    public boolean isNetworkAvailable();

    // low level position handling

    /**
     * Turns use of GPS on and off.
     *
     * @param shouldUseGps if true, GPS is being used
     */
    public void useGps(boolean shouldUseGps);
    /**
     * Reads back the choice made with useGps(boolean).
     */
    public boolean usesGPS();

    /**
     * Gets the latest position available.
     *
     * @return latest position
     */
    public Coord getLatestPosition();
    /**
     * Accuracy of latest returned position.
     * @return latest position accuracy
     */
    public float getLatestPositionAccuracy();

    /**
     * Returns the latest real position.
     * @return latest real position
     */
    public Coord getLatestRealPosition();
    /**
     * Accuracy of latest real position.
     * @return accuracy
     */
    public float getLatestRealPositionAccuracy();

    /**
     * Sets a new position.
     */
    public void feedPosition( Coord newPosition );

    /**
     * Toggles manual positioning.
     *
     * @param reportPosition whether manual positioning is on
     */
    public void toggleManualPositioning(boolean reportPosition);

    /**
     * Refresh positioning priorities, e.g. after a change of preferences.
     */
    void refreshPositioningPriorities();

    /**
     * Returns the IGeoCoder in use.
     * @return geocoder currently used by this plugin
     */
    public IGeoCoder getGeoCoder();

    /**
     * Requests completion of a push event with more information.
     *
     * @param pushEvent event to request more information about
     */
    void requestPushEventCompletion(IPushEvent pushEvent);

    /**
     * Adds a listener to changes of service synching states.
     *
     * @param synchingListener listens to changes of service synching states
     */
    public void addSynchingListener(ISynchingListener synchingListener);
    /**
     * Removes a listener to changes of service synching states.
     *
     * @param synchingListener ISynchingListener to be removed
     */
    void removeSynchingListener(ISynchingListener synchingListener);

    /**
     * Adds a listener to changes of event sorting of a service.
     *
     * @param sortingListener listens to changes of event sorting
     */
    public void addEventSortingListener(IEventSortingListener sortingListener, IService service);
    /**
     * Removes a listener to changes of event sorting.
     *
     * @param sortingListener IEventSortingListener to be removed
     */
    void removeEventSortingListener(IEventSortingListener sortingListener);


    /**
     * Returns the reactive query URL of a service.
     *
     * @return url for reactive queries
     */
    public String getReactiveQueryURL(IService service);

    /**
     * Logs in with the given credentials.
     *
     * @param username name in system
     * @param passwordHash hashed password supplied by user
     */
    public void registerLogin(String username, String passwordHash);

    /**
     * Creates a new account.
     *
     * @param username name in system
     * @param passwordHash hashed password supplied by user
     */
    public void registerCreateAccount(String username, String passwordHash, String displayName, String alienId, byte alienType, int serviceTypeId);

    /**
     * Registers an alien account.
     *
     * @param alienId ID of the alien account
     */
    public void registerAlienAccount(String alienId);

    /**
     * Clears awake locks of a service.
     */
    void clearAwakeLocks(IService serviceFeedRequestType, byte lockType);

    /**
     * Sets awake locks of a service.
     *
     * @param serviceFeedRequestType service to lock
     * @param lockType type of lock
     * @see #clearAwakeLocks(IService, byte)
     */
    void setAwakeLocks(IService serviceFeedRequestType, byte lockType);

    /**
     * Sets the awake mode, one of the AWAKE_MODE_ constants.
     */
    void setAwakeMode(byte awakeMode);

    /**
     * Sets the battery state, one of the BATTERY_STATE_ constants.
     */
    void setBatteryState(byte batteryStatus);

    /**
     * Determines how an alert for an event may behave.
     *
     * @param messageEvent creating event
     * @return one of ALERT_NONE, ALERT_LIGHTS, ALERT_VIBRATE, or ALERT_RING
     */
    byte getMaximumAlertAllowance(IPushEvent messageEvent);

    /**
     * Returns the notification string for an event.
     *
     * @param hotel given service
     * @param messageEvent originating push message
     * @return notification string to display to user in status bar, etc.
     */
    public String getNotificationString(IPushEvent messageEvent, IService hotel);

    /**
     * Sets the sorting of services.
     *
     * @param sortingDirection sorting directions
     * @param sortOrder order of service IDs
     */
    public void setServicesSorting(IService hotel, long[] sortOrder, short[] sortingDirection);

    /**
     * Listeners receive a whole IPluginStatus through receiveStatusUpdate. getCurrentStatus lets a
     * newly added listener read the present state at once instead of waiting for the next update.
     * Remove each listener with the same instance that was added.
     */
    public void addPluginStatusListener(IPluginStatusListener statusListener);
    public void removePluginStatusListener(IPluginStatusListener statusListener);
    public IPluginStatus getCurrentStatus();

    /**
     * Returns a string describing the accuracy of the current position.
     * @return visual location accuracy
     */
    String getCurrentPositionAccuracyString();

    /**
     * Sets the position update listener.
     * @param currentListener the listener to set
     */
    void setPositionUpdateListener(IPositionUpdateListener currentListener);
    /**
     * Add and remove pair beside setPositionUpdateListener. Pass the same instance to remove as
     * was added, and remove listeners whose screen is gone so they stop receiving positions.
     */
    void addPositionUpdateListener(IPositionUpdateListener addedListener);
    void removePositionUpdateListener(IPositionUpdateListener removedListener);

    /**
     * Notifies the core that the device is low on memory.
     */
    void lowOnMemory();

    /**
     * Returns the URL for an action of an event.
     * @param hotel event of the action
     * @param serviceCall action
     * @return URL of the action
     */
    String getUrlToUrlAction(IPushEvent hotel, Action serviceCall);

    /**
     * Pins or unpins an event.
     * @param recentEvent the event
     * @param pinned true if the user wants the event to be pinned, or false if the user wants to unpin the event
     */
    public void pinEvent(IPushEvent recentEvent, boolean pinned);

    /**
     * Method for tagging an event as a favorite.
     * @param recentEvent event in question
     * @param favorite true for setting event to favorite, false for removing the favorite tag
     */
    void setEventAsFavorite(IPushEvent recentEvent, boolean favorite);

    /**
     * Returns pinned events.
     * @param activityIds ids of events
     * @return array of pinned events
     */
    IPushEvent[] getPinnedEvents(byte[] activityIds);

    /**
     * Removes an event from the recent events channel.
     * @param activityId id of an event to remove
     * @return true if operation was successful, false otherwise
     */
    boolean removeFromRecentEventChannel(String activityId);

    /**
     * Adds an event to the recent events channel.
     *
     * @param event event to add
     */
    void addEventToRecentEventChannel(IPushEvent event);

    /**
     * Returns recent events.
     * @return array of events
     */
    IPushEvent[] getRecentEvents(byte[] descriptions);

    /**
     * Marks a whole service as read; setEventRead does this for a single event.
     */
    void setServiceRead(IService service);

    void setServiceState(IService service, byte newState, boolean createJustForState);

    /**
     * Reports whether a call of an event was accepted.
     *
     * @param socialId event of the call
     * @param acceptCall whether the call was accepted
     */
    void callAccepted(IPushEvent socialId, boolean acceptCall);

    /**
     * Generates the e-mail subject and text for an e-mail action.
     *
     * @param recentEvent event which is to be used to generate the mail
     * @param action the action that was clicked
     * @return subject and text of the e-mail
     */
    String[] createEmailSubjectAndText(IPushEvent recentEvent, EMailAction action);

    /**
     * Returns the input form for a URL action.
     * @param hotel event of the action
     * @param urlAction the URL action
     * @return input form
     */
    IInputForm getInputFormForUrlAction(IPushEvent hotel, UrlAction urlAction);

    /**
     * Submits a filled out input form.
     *
     * @param inputValues the filled out form
     * @param recipient event with the input form
     * @param output URL action of the form
     * @return submitted arguments
     */
    String[] submitInputForm(IInputForm inputValues, IPushEvent recipient, UrlAction output);

    /**
     * Get the storage handler used for this plugin_core.
     *
     * @return storage handler used
     */
    public IStorageHandler getStorageHandler();

    /**
     * Short URLs come back either at once or later through an IShortUrlWaiter. A waiter whose
     * result is no longer wanted should be passed to abortRequest.
     */
    public IShortUrlCache getShortUrlCache();

    /**
     * Marks an event as read.
     * @param event the event read
     */
    void setEventRead(IPushEvent event);

    /**
     * Cache of location texts; reverse geocoding has its own cache from getReverseGeocodeCache.
     */
    ILocationStringCache getLocationStringCache();

    /**
     * Strings are looked up by int id. getString returns the text if it is available now,
     * otherwise null, and the IStringWaiter is called when it loads.
     */
    IStringCache getStringCache();

    /**
     * Retrieves the social controller.
     * @return social controller
     */
    ISocialController getSocialController();

    IShopController getShopController();

    /**
     * Loading placeholders and failure pictures are set on this controller, not per picture.
     */
    IPictureController getPictureController();

    IPromoController getPromoController();

    /**
     * Page views shorter than MIN_EVENT_DISPLAY_TO_REPORT_TIME, 1000 ms, should not be reported as
     * real views.
     */
    public abstract IAnalyticsReporter getAnalyticsReporter();

    public IReverseGeocodeCache getReverseGeocodeCache();

    /**
     * previewRequestListener is an IRegistrationListener, so its result arrives through
     * registrationComplete with the created user id.
     */
    public void addPreviewCode(String previewCode, String previewReceiverText, IRegistrationListener previewRequestListener);

}
