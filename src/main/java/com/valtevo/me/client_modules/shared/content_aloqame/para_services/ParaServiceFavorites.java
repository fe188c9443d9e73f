/*
 * Holds copies of the events a user has flagged as favorites, and listens on the content
 * controller for events in every other channel. originalOwners maps each event ID to the
 * subscription ID of its owning channel; it is filled when a copy is built and is used to re-flag
 * the owner's event and notify the owner. Removal is deferred: removeFavorite unflags the copy and
 * schedules a Remover after REMOVE_FAVORITE_DELAY, and the Remover keeps the entry if it was
 * re-flagged in the meantime. The static lastRemovedID records the owner of the last removed
 * favorite, so that a quick re-add can reuse the original event. Serialization is skipped when a
 * favorites controller can handle favorites.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.para_services;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeResultListMultiplexer;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.IFavoritesController;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.io.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ParaServiceFavorites extends ParaService {

    /**
     * Static, so it is shared by every instance; the Remover sets it to the owner subscription ID
     * of the entry it removed, and addFavorite reads it.
     */
    private static Long                   lastRemovedID;
    /**
     * Maps a String event ID to the Long subscription ID of the event's owning channel; entries
     * are written in buildLocalEvent, dropped by the Remover and serialized after the events.
     */
    private Hashtable                    originalOwners;
    public static final String          LOCAL_SERVICE_ICON = "local://aq_service_icon_fav.png";

    public ParaServiceFavorites(long ID, ValtevoMeContentController cc) {
        super(ID, cc);
        
        originalOwners = new Hashtable();
        setIconUrl(LOCAL_SERVICE_ICON);
        setName(StringProvider.instance().getString(IStringProvider.STRING_FAVORITES));
        setAutoSuspendInSleepMode(true);
        setServiceState(IService.SERVICE_STATE_STEALTH);
        setTags(new String[]{ "favs" });
        // Registers this channel as an event listener on the content controller, which is how the
        // handle methods below receive events from other channels.
        cc.addEventListener(this, null);
        addDebugListener();
    }
    
    /**
     * Adds a listener to this channel's own multiplexer that only logs each change verbosely,
     * together with the current result count.
     */
    private void addDebugListener() {
        ((ValtevoMeResultListMultiplexer) this.getResultListenerMultiplexer()).addEventListener(new IEventListener() {
            public void handleNewEvent(IPushEvent newEvent, IService inService) {
                CoreLog.v("[ParaServiceFavorites] new event: " + newEvent.getHeadline());
                CoreLog.v("[ParaServiceFavorites] .. now overall events: " + results.size());
            }
            public void handleEventRemoved(IPushEvent removed, IService inService) {
                CoreLog.v("[ParaServiceFavorites] event removed: " + removed.getHeadline());
                CoreLog.v("[ParaServiceFavorites] .. now overall events: " + results.size());
            }
            public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
                CoreLog.v("[ParaServiceFavorites] event changed: " + changedEvent.getHeadline());
                CoreLog.v("[ParaServiceFavorites] .. now overall events: " + results.size());
            }
            public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
                CoreLog.v("[ParaServiceFavorites] bulk change, " + removedEvents.length + " removed, " + newEvents.length + " new");
                CoreLog.v("[ParaServiceFavorites] .. now overall events: " + results.size());
            }
        });
    }

    /**
     * Events arriving in this channel itself are ignored; an event in another channel whose ID is
     * already mapped is flagged, and that channel notifies its listeners with
     * CHANGE_TYPE_FAVORITE.
     */
    public void handleNewEvent(IPushEvent newEvent, IService inService) {
        if ( inService != this && originalOwners.containsKey(newEvent.getID()) ) {
            //a new favorite arrived here -> set flag and notify orig owner
            ((PushEvent) newEvent).setIsFavorite(true);
            ((Service) inService).notifyListeners_changed((CoreResult) newEvent, IEventListener.CHANGE_TYPE_FAVORITE);
        }
    }

    public void handleEventRemoved(IPushEvent removed, IService inService) {
        //nothing
    }

    /**
     * Changes to a mapped event in another channel are run through processIncomingEvent, so the
     * favorite copy here follows the owner's version.
     */
    public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
        if ( inService != this && originalOwners.containsKey(changedEvent.getID()) ) {
            //do what a common new message does @this service
            processIncomingEvent((PushEvent) changedEvent);
        }
    }

    /**
     * Only the new events are handled, from last to first; removed events are ignored, as in
     * handleEventRemoved.
     */
    public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
        //handle new events
        for (int i = newEvents.length-1; i >= 0; i--) {
            handleNewEvent(newEvents[i], inService);
        }
    }

    /**
     * Flags the event and finds its owner through its subscription ID. When that owner carries the
     * favs tag and lastRemovedID is set, the channel under lastRemovedID is searched for the same
     * event ID. For example, if lastRemovedID is 42 and channel 42 still holds that ID, channel
     * 42's event is flagged, notified and added instead of the passed one. If no owner channel is
     * found, no owner is notified, but the event is still added.
     */
    public void addFavorite(PushEvent nuFavorite) {
        synchronized (nuFavorite) {
            if ( nuFavorite != null ) {
                nuFavorite.setIsFavorite(true);
                CoreChannel channelToId = contentController.getChannelToId(nuFavorite.getSubscriptionId());
                
                //by default accept
                PushEvent favorite = nuFavorite;
                
                if ( channelToId != null ) {
                    //check if channel to add is getting readded quite immediately after removing an old favorite
                    if ( lastRemovedID != null && channelToId.hasTag("favs") ) {
                        CoreChannel origChannel = contentController.getChannelToId(lastRemovedID);
                        if ( origChannel != null ) {
                            PushEvent origEvent = (PushEvent) origChannel.getResult(nuFavorite.getID());
                            if ( origEvent != null ) {
                                //simple re-add, because there was a quick remove & readd
                                origEvent.setIsFavorite(true);
                                favorite = origEvent;
                                channelToId = origChannel;
                            }
                        }
                    }
                    channelToId.notifyListeners_changed(favorite, IEventListener.CHANGE_TYPE_FAVORITE);
                }
                //then add here
                processIncomingEvent(favorite);
            }
        }
    }
    
    //attention this must be sync on EVENT !!!
    public void removeFavorite(PushEvent unfavorited) {
        // The caller's event is unflagged first; the owner's copy is unflagged and the owner
        // notified only when a mapping exists, and a missing mapping only logs a warning.
        synchronized (unfavorited) {
            unfavorited.setIsFavorite(false);
            
            //catch already dead channels
            if ( !originalOwners.containsKey(unfavorited.getID()) ) {
                if ( CoreLog.canLogW() ) {
                    CoreLog.w("[ParaServiceFavorites] Original channel info missing! " + unfavorited);
                }
            }
            else {
                //normal episode
                CoreChannel channelToId = contentController.getChannelToId((Long) originalOwners.get(unfavorited.getID()));
                //we have a remove which simply ignores this and does not update the favorite (this) but the original owner
                if ( channelToId != null ) {
                    CoreResult result = channelToId.getResult(unfavorited.getID());
                    
                    if ( result != null ) {
                        ((PushEvent) result).setIsFavorite(false);
                        channelToId.notifyListeners_changed(result, IEventListener.CHANGE_TYPE_FAVORITE);
                    }
                }
            }
            
            // If this list holds no event with that ID, the method returns after the owner update,
            // and no Remover is scheduled.
            PushEvent event = (PushEvent) getEvent(unfavorited.getID());
            if ( event == null ) {
                return;
            }

            event.setIsFavorite(false);
            // Removal is deferred. The copy stays in the list unflagged, with a removal time
            // REMOVE_FAVORITE_DELAY ms ahead, and Remover decides then.
            event.setTimeToRemoveFromFavList(System.currentTimeMillis() + DefaultOptions.REMOVE_FAVORITE_DELAY);
            // Listeners see the unflagged copy while it is still in the list.
            notifyListeners_changed(event, IEventListener.CHANGE_TYPE_FAVORITE);
            ((ValtevoMeContentController) contentController).getTraXThread().executeLater(new Remover(unfavorited), DefaultOptions.REMOVE_FAVORITE_DELAY);
        }
    }
    
    /**
     * Runs after the delay, holding the event that was passed to removeFavorite, and decides
     * between restoring the favorite and removing it, under a lock on that event.
     */
    private class Remover implements Runnable {
        
        private final PushEvent  toDelete;

        public Remover(PushEvent unfavorited) {
            super();
            toDelete = unfavorited;
        }

        public void run() {
            synchronized (toDelete) {
                //double check for already re-flagged favs -> (!) Event might have been deleted
                if ( toDelete.isFavorite() || System.currentTimeMillis() + 20L <= toDelete.getTimeToRemoveFromFavList() ) {
                    if ( CoreLog.canLogV() ) CoreLog.v("[ParaServiceFavorites] not removing event, seems re-favorited: " + toDelete);
                    // If the list holds this very object, the owner's copy is re-flagged and the
                    // owner notified; if it holds a different object with the same ID, only that
                    // object is flagged; if it holds nothing, nothing happens.
                    PushEvent e = (PushEvent) getEvent(toDelete.getID());
                    if ( e == toDelete ) {
                        //need here original incoming service
                        CoreChannel channelToId = contentController.getChannelToId((Long) originalOwners.get(e.getID()));
                        if ( channelToId != null ) {
                            CoreResult result = channelToId.getResult(toDelete.getID());
                            if ( result != null ) {
                                ((PushEvent) result).setIsFavorite(true);
                                channelToId.notifyListeners_changed(result, IEventListener.CHANGE_TYPE_FAVORITE);
                            }
                        }
                    }
                    else if ( e != null ) {
                        e.setIsFavorite(true);
                    }
                }
                else {
                    // The removal path drops the entry and its mapping, and keeps the owner ID in
                    // lastRemovedID for a later quick re-add.
                    removeResultAndNotify(toDelete);
                    Object longID = originalOwners.remove(toDelete.getID());
                    if ( longID != null ) {
                        lastRemovedID = (Long) longID;
                    }
                }
            }
        }
    }

    /**
     * Delegates to the favorites controller when one exists, first initialising it and then
     * posting an update; without one it does nothing.
     */
    public void init() {
        IFavoritesController favoritesController = getFavoritesController();
        if ( favoritesController != null ) {
            favoritesController.init();
            favoritesController.postFavoritesUpdate();
        }
    }
    
    public void shutdown() {
        IFavoritesController favoritesController = getFavoritesController();
        if ( favoritesController != null ) {
            favoritesController.shutdown();
        }
    }
    
    /**
     * Writes, in order: a short storage type, a short deck position, a short event count, each
     * event, a short mapping count, and then each mapping as a short-length string key followed by
     * a long owner ID, all while holding the lock on results.
     */
    public void serialize(CoreSerialisor s) throws IOException {
        IFavoritesController favoritesController = getFavoritesController();
        if ( favoritesController == null || !favoritesController.canHandleFavorites() ) {
            DataOutputStream outStream = s.getOut();
            
            outStream.writeShort(ParaServiceController.STORAGE_TYPE_FAVORITE);
            
            //write basic info for all channels
            outStream.writeShort(getDeckPosition());
            
            //now events
            synchronized (results) {
                int l = results.size();
                Util.writeShort(outStream, (short) l);
                for (int i = 0; i < l; i++) {
                    ((PushEvent) results.elementAt(i)).serialize(s);
                }
                
                //and now mappings
                Enumeration keys = originalOwners.keys();
                String          nowKey;
                Util.writeShort(outStream, (short) originalOwners.size());
                while ( keys.hasMoreElements() ) {
                    nowKey = (String) keys.nextElement();
                    Util.writeShortLenString(outStream, nowKey);
                    Util.writeLong(outStream, (Long) originalOwners.get(nowKey));
                }
            }
        }
    }

    /**
     * Reads from the deck position on, replaces all results with freshly built events that are
     * forced to favorite, and adds the stored mappings; a mismatch between the mapping count and
     * the event count is only logged.
     */
    public void deserialize(CoreSerialisor s) throws IOException {
        IFavoritesController favoritesController = getFavoritesController();
        if ( favoritesController == null || !favoritesController.canHandleFavorites() ) {
            DataInputStream inStream = s.getIn();
            
            //read basic info all channels
            deckPosition = inStream.readShort();
            
            //now events
            int l = Util.readShort(inStream);
            synchronized (results) {
                results.removeAllElements();
                PushEvent nuResult;
                for (int i = 0; i < l; i++) {
                    // The short read here selects the empty result type that is built before the
                    // event deserializes itself.
                    nuResult = (PushEvent) contentController.buildNewEmptyCoreResult(Util.readShort(inStream));
                    nuResult.deserialize(s);
                    nuResult.setIsFavorite(true);
                    results.addElement(nuResult);
                }
                
                //now mappings
                short originalOwnerMappings = Util.readShort(inStream);
                if ( originalOwnerMappings != results.size() ) {
                    CoreLog.e("[ParaServiceFavorites] Error! Deserialized " + results.size() + " results and " + originalOwnerMappings + " mappings");
                }
                // Mappings are read in reverse index order, which has no effect because they go
                // into a hash table.
                for (int i = originalOwnerMappings-1; i >= 0; i--) {
                    originalOwners.put(Util.readShortLenString(inStream), Util.readLong(inStream));
                }
            }
        }
        //feed listeners
        notifyListeners_bulkInSubtree(this, contentController.buildResultArray(0), (PushEvent[]) getEvents());
    }
    
    /**
     * Looks up the controller through the PushPluginController singleton on every call; the result
     * may be null, and the callers check for that.
     */
    private IFavoritesController getFavoritesController() {
        PushPluginController ppc = (PushPluginController) PushPluginController.instance();
        return ppc.getFavoritesController();
    }

    /**
     * Gives the copy its owner's icon when the owner is found, and always records the event ID to
     * owner mapping that the listener methods and the Remover rely on.
     */
    protected CoreResult buildLocalEvent(ClientUserEvent toProcess) {
        PushEvent ret = (PushEvent) super.buildLocalEvent(toProcess);
        Service channelToId = (Service) contentController.getChannelToId(((CoreResult) toProcess).getSubscriptionId());
        if ( channelToId != null ) {
            ret.setCustomServicePic(channelToId.getIconUrl());
        }
        originalOwners.put(toProcess.getId(), ((PushEvent) toProcess).getSubscriptionId());
        return ret;
    }

    /**
     * Flags the copy before the parent stores it, then notifies first the owner, if it is found by
     * subscription ID object, and then this channel's own listeners, both with
     * CHANGE_TYPE_FAVORITE.
     */
    protected void acceptNewResult(CoreResult copyOfNuResult) {
        ((PushEvent) copyOfNuResult).setIsFavorite(true);
        super.acceptNewResult(copyOfNuResult);
        //notify the original owner as well
        CoreChannel owner = contentController.getChannelToIDobject(copyOfNuResult.getSubscriptionIDobject());
        
        if ( owner != null ) {
            owner.notifyListeners_changed(copyOfNuResult, IEventListener.CHANGE_TYPE_FAVORITE);
        }
        notifyListeners_changed(copyOfNuResult, IEventListener.CHANGE_TYPE_FAVORITE);
    }

}
