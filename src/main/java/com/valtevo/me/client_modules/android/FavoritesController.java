/*
 * Keeps the client's favourite push events in step with an external favorites content provider.
 * Saving writes an event as a provider row keyed by trax_id, with the full JSON form of the event
 * in the content column. Removing deletes by trax_id or, if nothing matches, by the row's _id. A
 * ContentObserver registered in init reacts to outside changes by queuing postFavoritesUpdate on
 * the push plugin controller's thread. That update reads every row back and marks as favourite
 * each provider event that the local favorites service does not yet hold.
 */
package com.valtevo.me.client_modules.android;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceController;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceFavorites;
import com.valtevo.me.client_modules.shared.gui.IFavoritesController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.CallAction;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.NoAction;
import com.valtevo.me.shared.events.PointAnchor;
import com.valtevo.me.shared.events.ShowOnMapAction;
import com.valtevo.me.shared.events.TextContentSnippet;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.trax.shared.shape.Coord;
import com.motorola.contextual.location.ils.IlsAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FavoritesController implements IFavoritesController {

    /** JSON-GsonSerializer to save/restore PushEvents. */
    private PushEventGsonSerializer pushEventJsonSerializer;

    /** The ContentResolver to Query/Update/Insert. */
    private ContentResolver contentResolver;

    public FavoritesController(Context context) {
        // ! No synchronisation required because public methods are only called from the PPCThread!
        contentResolver = context.getContentResolver();
        // One serialiser works in both directions: toJson when saving and fromJson when rebuilding
        // events in getPushEventFromCursor.
        pushEventJsonSerializer = new PushEventGsonSerializer();
    }

    /*********************************************************************************************
     * Public Methods - IFavoritesController
     */

    @Override
    public void saveEventAsFavorite(IPushEvent nuFavorite) {
        Cursor cursor = null;
        int count;
        // The query counts the rows that already hold this event's trax_id, and the finally block
        // closes the cursor before any insert.
        try {
            // Query
            cursor = contentResolver.query(IlsAPI.FavoritesProviderAPI.CONTENT_URI, null,
                    "trax_id" + " = ?",
                    new String[]{nuFavorite.getID()}, null);
            if (cursor != null) {
                count = cursor.getCount();
            } else {
                // A null cursor ends the save with nothing inserted.
                AqLog.d(this, "ContentResolver returned null for query on Uri: " + IlsAPI.FavoritesProviderAPI.CONTENT_URI);
                return;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Insert
        if(count <= 0) {
            ContentValues values = new ContentValues();
            values.put("name", nuFavorite.getHeadline());
            AContentSnippet contentSnippet = nuFavorite.getContentSnippet();
            // The cast requires the event's snippet to be a TextContentSnippet; any other snippet
            // type throws ClassCastException here.
            String desc = ((TextContentSnippet) contentSnippet).getText();
            values.put("description", desc);
            // lat and lon are stored only when the event has a map position, so rows for other
            // events hold no coordinates.
            if (nuFavorite.getMapPosition() != null) {
                values.put("lat", nuFavorite.getMapPosition().getLat());
                values.put("lon", nuFavorite.getMapPosition().getLon());
            }
            values.put("trax_id", nuFavorite.getID());

            // Put Serialized PushEvent in Favorites Db
            String json = pushEventJsonSerializer.toJson(nuFavorite);
            // The content column carries the whole event, so getPushEventFromCursor can restore it
            // exactly instead of rebuilding it from the plain columns.
            values.put("content", json);

            // this part needs some special handling for the case if ILS is disabled.
            Uri insertUri = IlsAPI.FavoritesProviderAPI.CONTENT_URI;
            try {
                // insert throws IllegalArgumentException when the URI resolves to no provider;
                // catching it means a missing provider only produces a warning.
                Uri insertedUri = contentResolver.insert(insertUri, values);
                AqLog.d(this, "Inserted uri: " + insertedUri);
            } catch (IllegalArgumentException e) {
                AqLog.w(this, "Could not insert Favorite, Ils possibly missing:  " + e.getMessage());
            }
        }
    }

    @Override
    public void removeEventFromFavorites(IPushEvent nuFavorite) {
        // We have to decide here, if we are deleting a NATIVE or ANDROID Favorite Event
        // -> native Favorite:  delete via trax_id
        // -> Android Favorite: delete via _id
        String id = nuFavorite.getID();
        int delCount = 0;
        try {
            delCount = contentResolver.delete(IlsAPI.FavoritesProviderAPI.CONTENT_URI,
                    "trax_id" + " = ?",
                    new String[]{id});
            // The _id lookup runs only when no row matched by trax_id, for example a row created
            // outside this client whose event ID is its provider _id.
            if (delCount==0) {
                delCount = contentResolver.delete(IlsAPI.FavoritesProviderAPI.CONTENT_URI,
                    "_id" + " = ?",
                    new String[] {id});
            }
        } catch (IllegalArgumentException e) {
            AqLog.w(this, "Could not insert Favorite, Ils possibly missing:  " + e.getMessage());
        }

        // delCount is 0 when neither lookup matched or the provider was unavailable.
        AqLog.d(this, "Removed Favorite with Id " + id + " (" + delCount + ")");
    }

    private List<PushEvent> loadEvents(ParaServiceFavorites favService) {
        // ! No synchronisation required because called from postFavoritesUpdate()
        // -> ! is executed on the PPCThread
        // TODO: maybe should be made asynchronously from PluginControllers to reduce delay !

        List<PushEvent> events = new ArrayList<PushEvent>();
        Cursor cursor = null;
        try {
            // No selection is given, so every provider row is loaded.
            cursor = contentResolver.query(IlsAPI.FavoritesProviderAPI.CONTENT_URI, null, null, null, null);
            if (null != cursor && !cursor.isClosed()) {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop does
                // not run and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PushEvent pushEvent = getPushEventFromCursor(cursor);
                    events.add(pushEvent);
                    cursor.moveToNext();
                }
            }
        } catch (IllegalArgumentException e) {
            AqLog.w(this, "Could not query Favorites, Ils possibly missing:  " + e.getMessage());
        } finally {
            // The cursor is closed on every path, including when reading a row throws.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return  events;
    }

    private PushEvent getPushEventFromCursor(Cursor cursor) {
        if (null == cursor)
            return null;

        PushEvent pushEvent = null;
        IPluginController iPController = PushPluginController.instance();
        // Plain-row favorites need this controller's content controller, so the method returns
        // null when the singleton is some other IPluginController.
        if (!(iPController instanceof PushPluginController)) {
            AqLog.w(this, "IPluginController is not and PushPluginController -> can't load favorite");
            return null;
        }

        PushPluginController ppc = (PushPluginController)iPController;

        // Favorite as serialized JSON PushEvent
        int contentIndex = cursor.getColumnIndex("content");
        String favJson = cursor.getString(contentIndex);
        // Rows written by saveEventAsFavorite hold JSON here; rows without it go to the
        // plain-column branch below.
        if (!TextUtils.isEmpty(favJson)) {
            pushEvent = pushEventJsonSerializer.fromJson(favJson);
            // Each missing action is filled with NoAction.noActionDummy, so a restored event never
            // holds a null action.
            if (pushEvent.getOnReceiveAction()==null) {
                pushEvent.setOnReceive(NoAction.noActionDummy);
            }
            if (pushEvent.getOnDelete()==null) {
                pushEvent.setOnDelete(NoAction.noActionDummy);
            }
            if (pushEvent.getOnExecute()==null) {
                pushEvent.setOnExecute(NoAction.noActionDummy);
            }
            if (pushEvent.getOnShowDetails()==null) {
                pushEvent.setOnShowDetails(NoAction.noActionDummy);
            }
        // Favorite as plain provider row
        } else {
            // A row without JSON is turned into a new text event placed at the row's lat/lon
            // position.
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
            Coord pos = new Coord(lat, lon);
            EventPresentation ep = new EventPresentation();
            ep.setHeadline(cursor.getString(cursor.getColumnIndex("name")));
            ep.setDesc(cursor.getString(cursor.getColumnIndex("description")));
            ep.setIconUrl("");
            ep.setLayout(PBConstants.EVENT_LAYOUT_TEXT_DOMINATED);
            ep.setLayout(PBConstants.EVENT_LAYOUT_FLAG_DISTANCE);

            //Build Actions
            String traxId = cursor.getString(cursor.getColumnIndex("trax_id"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            cursor.getString(cursor.getColumnIndex("address"));
            String phone = cursor.getString(cursor.getColumnIndex("phone_number"));

            ArrayList<Action> actionArrayList = new ArrayList<Action>();
            // Always add a show on map action, since it always has a position
            actionArrayList.add(new ShowOnMapAction());
            // Add a web action if there is a URL
            if (!TextUtils.isEmpty(url)) {
                actionArrayList.add(new WebAction(url));
            }
            // Add a call action if there is a phone number
            if (!TextUtils.isEmpty(phone)) {
                CallAction callAction = new CallAction();
                callAction.setNumber(phone);
                actionArrayList.add(callAction);
            }

            // The actions run as one list in the order they were added: show on map, then web,
            // then call. For example, a row with a URL but no phone number gives ShowOnMap
            // followed by Web.
            Action execActions = (new ActionList(actionArrayList.toArray(new Action[0])));

            // The event ID defaults to the provider _id and is replaced below by trax_id when that
            // column is non-empty, which matches the two keys that removeEventFromFavorites tries.
            String id = cursor.getString(cursor.getColumnIndex("_id"));

            ClientUserEvent cue = new ClientUserEvent(id,
                    false, //isUrgent
                    NoAction.noActionDummy, //onReceive
                    NoAction.noActionDummy, //onDelete
                    execActions, //onExecute
                    NoAction.noActionDummy, //onShowDetails
                    null, //parameters
                    ep, //eventPresentation
                    new PointAnchor(pos) //contentAnchor
            );
            pushEvent = new PushEvent(cue, ParaServiceController.FAVORITE_CHANNEL_ID, ppc.getContentController());
            if (!TextUtils.isEmpty(traxId)) {
                pushEvent.setId(traxId);
            }
        }
        // Both branches mark the result as a favourite before returning it.
        pushEvent.setIsFavorite(true);
        return pushEvent;
    }

    /*********************************************************************************************
     * Public Methods - Content Observer
     */
    @Override
    public void init() {
        AqLog.d(this, "Added ContentObserver for URI: " + IlsAPI.FavoritesProviderAPI.CONTENT_URI);
        // notifyForDescendants is true, so changes on child URIs also trigger the observer.
        // ValtevoApplication.onCreate must already have run.
        ValtevoApplication.getAppContext().getContentResolver().registerContentObserver(IlsAPI.FavoritesProviderAPI.CONTENT_URI, true, favObserver);
    }

    @Override
    public void shutdown() {
        // Unregistration only takes effect because this is the same favObserver instance that init
        // registered.
        ValtevoApplication.getAppContext().getContentResolver().unregisterContentObserver(favObserver);
    }

    /**
     * The (anonymous) ContentObserver which posts a Favorites update to the PPCThread.
     */
    private ContentObserver favObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        // The handler uses the main looper, so onChange runs on the main thread and only posts the
        // update; changes flagged as selfChange are ignored.
        @Override public void onChange(boolean selfChange) {
            if (!selfChange) {
                postFavoritesUpdate();
            }
        }
    };

    @Override
    public void postFavoritesUpdate(){
        // The cast assumes the singleton is a PushPluginController; the comparison below runs on
        // its PPC thread, not the caller's.
        final PushPluginController ppc = (PushPluginController) PushPluginController.instance();
        ppc.getPPCThread().execute(new Runnable() {
            @Override
            public void run() {
                IService favService = ppc.getServiceToId(ParaServiceController.FAVORITE_CHANNEL_ID);
                IPushEvent[] localEvents = favService.getEvents();
                List<PushEvent> ilsEvents = loadEvents(null);
                // Events are indexed by ID; if two events share an ID, the later one overwrites
                // the earlier in each map.
                HashMap<String, IPushEvent> localEventIds = new HashMap<String, IPushEvent>();
                for (IPushEvent anEvent : localEvents) {
                    localEventIds.put(anEvent.getID(), anEvent);
                }
                HashMap<String, IPushEvent> ilsEventIds = new HashMap<String, IPushEvent>();
                for (IPushEvent anEvent : ilsEvents) {
                    ilsEventIds.put(anEvent.getID(), anEvent);
                }

                // Computes the set difference of IDs. With local {a, b} and provider {b, c}, only
                // c is added, b is left alone and a is not removed, so deletions in the provider
                // are not passed to the local list here.
                HashSet<String> newIlsIds = new HashSet<String>(ilsEventIds.keySet());
                newIlsIds.removeAll(localEventIds.keySet());

                if (newIlsIds.size() > 0) {
                    for (String aNewId : newIlsIds) {
                        AqLog.d(FavoritesController.this, "Adding new Favorite from Ils to local favorites, id: " + aNewId);
                        ppc.setEventAsFavorite(ilsEventIds.get(aNewId), true);
                    }
                }
                // The logged number is how many events were added, not the total count of
                // favorites.
                AqLog.d(FavoritesController.this, "Updated favorites from Provider, now: " + newIlsIds.size());
            }
        });
    }

    @Override
    public boolean canHandleFavorites() {
        boolean ilsOk = false;
        // A non-null client means the favorites URI resolves to an installed provider; it is
        // released at once because it is only used as a probe.
        ContentProviderClient contentProviderClient = contentResolver.acquireContentProviderClient(IlsAPI.FavoritesProviderAPI.CONTENT_URI);
        if(null != contentProviderClient) {
            ilsOk = true;
            contentProviderClient.release();
        }
        return ilsOk;
    }
}
