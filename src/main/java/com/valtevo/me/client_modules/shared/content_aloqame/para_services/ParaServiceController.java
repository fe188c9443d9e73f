/*
 * Owns the para channels of a content controller: recently used, favorites and keep-locked. load
 * sets them up by reusing channels already registered under fixed IDs, or by creating them, and
 * store hands the recent and favorites channels to the storage adapter. Favorite changes are
 * passed to a Favoriter that runs on the client's single CPU thread. The recent channel is built
 * lazily the first time a recent action arrives. buildEmptyChannel maps a storage type back to an
 * empty channel instance for loading.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.para_services;

import com.valtevo.me.client_modules.shared.AnalyticsReporter;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentStorageAdapter;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class ParaServiceController {

    /**
     * Fixed IDs under which the favorites and recent channels are looked up with getChannelToId
     * and created; the two values differ by one.
     */
    public static final long        FAVORITE_CHANNEL_ID = 9223372036854775800L;
    public static final long        RECENT_CHANNEL_ID = 9223372036854775801L;

    /**
     * Each keep channel's ID is this start plus its configured lock value; for example, a lock of
     * 3 gives KEEP_CHANNEL_ID_START + 3.
     */
    protected static final long     KEEP_CHANNEL_ID_START = -9223372036854775758L;

    /**
     * Storage type tags; buildEmptyChannel accepts only RECENTLY, KEEP and FAVORITE and throws for
     * any other value, CHAT included.
     */
    public static final short    STORAGE_TYPE_CHAT = -1;
    public static final short    STORAGE_TYPE_RECENTLY = -2;
    public static final short    STORAGE_TYPE_KEEP = -3;
    public static final short    STORAGE_TYPE_FAVORITE = -4;
    
    private ParaServiceRecentlyUsed recentlyChannel;
    
    private ParaServiceFavorites    favoritesChannel;
    
    private ParaServiceKeepLocked[] keepChannels;
    
    private final ValtevoMeContentController contentController;
    
    private final PushPluginController          ppc;

    public ParaServiceController(ValtevoMeContentController cc, PushPluginController ppc) {
        contentController = cc;
        this.ppc = ppc;
        // Starts as an empty array so that getPinnedChannel returns null, rather than failing,
        // before load has run.
        keepChannels = new ParaServiceKeepLocked[0];
    }
    
    public void init() {
        //nothing
    }
    
    public void load(ValtevoMeContentStorageAdapter storageAdapter) {
        loadRecent(storageAdapter);
        initFavorites();
        initKeepChannels();
    }
    
    /**
     * Builds one keep channel per configured lock, reusing an existing channel with the derived ID
     * or creating one, and registers each as an event listener; with no locks configured the array
     * stays empty.
     */
    private void initKeepChannels() {
        if ( DefaultOptions.PARA_CHANNEL_KEEP_LOCKS.length > 0 ) {
            keepChannels = new ParaServiceKeepLocked[DefaultOptions.PARA_CHANNEL_KEEP_LOCKS.length];
            ParaServiceKeepLocked prevChannel;
            long nowID;
            for (int i = keepChannels.length-1; i >= 0; i--) {
                nowID = KEEP_CHANNEL_ID_START + DefaultOptions.PARA_CHANNEL_KEEP_LOCKS[i];
                // The cast throws ClassCastException if a channel of another type is registered
                // under this ID.
                prevChannel = (ParaServiceKeepLocked) contentController.getChannelToId(nowID);
                if ( prevChannel != null ) {
                    keepChannels[i] = prevChannel;
                }
                else {
                    keepChannels[i] = new ParaServiceKeepLocked(nowID, contentController, DefaultOptions.PARA_CHANNEL_KEEP_LOCKS[i]);
                }
                contentController.addEventListener(keepChannels[i], null);
            }
            
            // Kept results are fetched once, only after every keep channel exists and is
            // registered, and the same array is checked by each channel.
            CoreResult[] keptResults = contentController.getKeptResults();
            
            for (int i = keepChannels.length-1; i >= 0; i--) {
                keepChannels[i].checkLoadedEvents(keptResults);
            }
        }
    }
    
    /**
     * Recent is persisted only when it is activated and not shown on the main deck; favorites are
     * always handed over, although their serialize may write nothing.
     */
    public void store(ValtevoMeContentStorageAdapter storageAdapter) {
        if ( DefaultOptions.PARA_CHANNEL_RECENTLY_ACTIVATED
             && !DefaultOptions.PARA_CHANNEL_RECENTLY_SHOW_ON_MAINDECK ) {
            storageAdapter.storeParaChannel(ParaServiceController.STORAGE_TYPE_RECENTLY, recentlyChannel);
        }
        storageAdapter.storeParaChannel(ParaServiceController.STORAGE_TYPE_FAVORITE, favoritesChannel);
    }

    private void initFavorites() {
        // An already registered favorites channel is reused, and only a new one is injected; init
        // runs in both cases.
        favoritesChannel = (ParaServiceFavorites) contentController.getChannelToId(FAVORITE_CHANNEL_ID);
        if ( favoritesChannel == null ) {
            favoritesChannel = new ParaServiceFavorites(FAVORITE_CHANNEL_ID, contentController);
            contentController.injectService(favoritesChannel);
        }
        favoritesChannel.init();
    }

    /**
     * With the feature off, recentlyChannel stays null; when the main deck display is off, the
     * stored copy replaces the result of the controller lookup.
     */
    private void loadRecent(ValtevoMeContentStorageAdapter storageAdapter) {
        if ( DefaultOptions.PARA_CHANNEL_RECENTLY_ACTIVATED ) {
            recentlyChannel = (ParaServiceRecentlyUsed) contentController.getChannelToId(RECENT_CHANNEL_ID);
            if ( !DefaultOptions.PARA_CHANNEL_RECENTLY_SHOW_ON_MAINDECK ) {
                recentlyChannel = (ParaServiceRecentlyUsed) storageAdapter.loadParaChannel(this, STORAGE_TYPE_RECENTLY);
            }
        }
    }

    /**
     * Builds the recent channel on the first action if load left it null; the event must be a
     * PushEvent, or the cast throws.
     */
    public void handleRecentAction(IPushEvent event) {
        if ( DefaultOptions.PARA_CHANNEL_RECENTLY_ACTIVATED ) {
            if ( recentlyChannel == null ) {
                buildAndAddRecentlyChannel();
            }
            
            recentlyChannel.processIncomingEvent((PushEvent) event);
        }
    }

    /**
     * Returns false when no recent channel exists yet, otherwise the channel's own removeEvent
     * result.
     */
    public boolean removeFromRecent(String eventID) {
        return (recentlyChannel == null) ? false : recentlyChannel.removeEvent(eventID);
    }

    /**
     * Creates and injects the favorites channel if load has not, then defers the actual add or
     * remove to a Favoriter run on the TraX client's single CPU thread.
     */
    public void handleFavoriteChange(IPushEvent nuFavorite, boolean favorite) {
        if ( favoritesChannel == null ) {
            favoritesChannel = new ParaServiceFavorites(FAVORITE_CHANNEL_ID, contentController);
            contentController.injectService(favoritesChannel);
        }
        
        ppc.getTraXClient().getSingleCPUThread().execute(new Favoriter(nuFavorite, favorite));
    }
    
    /**
     * Reports the change to analytics, then adds to or removes from the favorites channel; a null
     * event skips both steps.
     */
    private class Favoriter implements Runnable {
        
        private final IPushEvent       changed;
        private final boolean           favorite;

        public Favoriter(IPushEvent changed, boolean favorite) {
            this.changed = changed;
            this.favorite = favorite;
        }

        public void run() {
            if ( changed != null ) {
                AnalyticsReporter ar = (AnalyticsReporter) ppc.getAnalyticsReporter();
                ar.reportEventUnFavored(changed, favorite);
                if ( favorite ) {
                    favoritesChannel.addFavorite((PushEvent) changed);
                }
                else {
                    favoritesChannel.removeFavorite((PushEvent) changed);
                }
            }
        }
    }

    /**
     * The new channel has an empty icon URL, stealth state, auto-suspend in sleep mode and the
     * configured initial sorting priorities; it is injected into the controller only when shown on
     * the main deck, and is otherwise held only here.
     */
    private void buildAndAddRecentlyChannel() {
        recentlyChannel = new ParaServiceRecentlyUsed(RECENT_CHANNEL_ID, contentController);
        recentlyChannel.setIconUrl("");
        recentlyChannel.setAutoSuspendInSleepMode(true);
        recentlyChannel.setServiceState(IService.SERVICE_STATE_STEALTH);
        recentlyChannel.setSortingPriorities(DefaultOptions.PARA_CHANNEL_RECENTLY_INITIAL_SORTING_PRIORITIES);
        if ( DefaultOptions.PARA_CHANNEL_RECENTLY_SHOW_ON_MAINDECK ) {
            contentController.injectService(recentlyChannel);
        }
    }

    /**
     * Factory used when loading stored channels; the keep channel is built without an ID, while
     * recent and favorites get their fixed IDs.
     */
    public Service buildEmptyChannel(short type) {
        ParaService service;
        if ( type == STORAGE_TYPE_RECENTLY ) {
            service = new ParaServiceRecentlyUsed(RECENT_CHANNEL_ID, contentController);
        }
        else if ( type == STORAGE_TYPE_KEEP ) {
            service = new ParaServiceKeepLocked(contentController);
        }
        else if ( type == STORAGE_TYPE_FAVORITE ) {
            service = new ParaServiceFavorites(ParaServiceController.FAVORITE_CHANNEL_ID, contentController);
        }
        else {
            // The error is logged before the RuntimeException is thrown.
            CoreLog.e("[ParaServiceController] Unknown storage channel type: " + type + ". Crash immanent.");
            throw new RuntimeException("[ParaServiceController] Unknown storage channel type: " + type);
        }
        
        return service;
    }
    
    public IService getRecentChannel() {
        return recentlyChannel;
    }
    
    /**
     * Scans from the last keep channel to the first and returns the first whose lock matches, or
     * null if none does.
     */
    public Service getPinnedChannel(byte keepLock) {
        for (int i = keepChannels.length-1; i >= 0; i--) {
            if ( keepChannels[i].getKeepLock() == keepLock ) {
                return keepChannels[i];
            }
        }
        return null;
    }

    public IService getFavoritesChannel() {
        return favoritesChannel;
    }
    
    /**
     * Only the favorites channel is shut down; the recent and keep channels are left as they are.
     */
    public void shutdown() {
        if ( favoritesChannel != null ) {
            favoritesChannel.shutdown();
        }
    }

}
