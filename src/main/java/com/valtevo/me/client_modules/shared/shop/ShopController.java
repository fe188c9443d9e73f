package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.AnalyticsReporter;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.PlaceholderService;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.IPositionCache;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.me.client_modules.shared.gui.shop.IShopSuggestionsController;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class defines the controller logic of the ShopChannel system.
 */
public class ShopController implements IShopController, IServiceListener, PositionListener, IPositionCache {
    private final PushPluginController ppc;
    private final ValtevoMeContentController contentController;

    private ShopWorker shopWorker = new ShopWorker(this);
    private ShopSuggestionsController suggestionsController = new ShopSuggestionsController(this);

    // lists
    private ShopListServerSorted categoriesList;
    private ShopListServerSorted featuredList;
    private ShopList myChannels;
    private ShopList allList;
    private ShopManInTheMiddle manInTheMiddle;

    // cache
    private Hashtable shopChannelsCache = new Hashtable();
    private Hashtable shopListCache = new Hashtable();
    private Hashtable recentSearches = new Hashtable();

    /**
     * Defines weather the current 'myChannels' container must be refreshed from content controller.
     */
    private boolean myChannelsDirty = true;
    
    /**
     * Defines old and new entering dates for the store. Needed for drop down functionality.
     */
    private long lastChannelStoreUpdate = 0;
    private long lastChannelStoreEntering = 0;

    /* last fixed position */
    private Coord lastValidPosition = null;

    /* Position transaction id, incremented whenever the position moved significantly */
    private int positionTransactionID = 0;

    /**
     * Default constructor
     * @param ppc reference to used PushPluginController Instance
     * @param cc reference to used ContentController Instance
     */
    public ShopController(PushPluginController ppc, ValtevoMeContentController cc) {
        this.ppc = ppc;
        this.contentController = cc;
    }

    /**
     * Init function for ShopController, should be called right after creation.
     * @param httpRequestor The HTTP requestor to use for server communication 
     * @param storageHandler Storage to use for persistence 
     * @param protocolThread The single thread to use for server write access
     * @param procrastinator thread passed on to the shop worker
     */
    public void init(IHttpRequestor httpRequestor, IStorageHandler storageHandler, ThreadExecutor protocolThread, SingleCPUThread procrastinator) {
        shopWorker.init(httpRequestor, procrastinator);
        ppc.addInternalLocationListener(this);
        
        this.manInTheMiddle = new ShopManInTheMiddle(protocolThread);
        this.contentController.addServiceListener(this);

        if (ShopStorageAdapter.validVersion(storageHandler)) {
            UnsubscribeJob[] oldUnsubscribeJobs = ShopStorageAdapter.loadUnsubscribeJobs(this, storageHandler);
            SubscribeJob[] oldSubscribeJobs = ShopStorageAdapter.loadSubscribeJobs(this, storageHandler);
            
            // Math.max keeps a time set before init from being lowered by an older stored value.
            this.lastChannelStoreEntering = Math.max(this.lastChannelStoreEntering, ShopStorageAdapter.loadLastChannelStoreEntering(storageHandler));
            this.lastChannelStoreUpdate = Math.max(this.lastChannelStoreUpdate, ShopStorageAdapter.loadLastChannelStoreUpdate(storageHandler));

            if (DefaultOptions.STORE_SHOP_ALL_LIST) {
                allList = ShopStorageAdapter.loadShopList(this, storageHandler, -6L);
            }

            if (oldSubscribeJobs != null) {
                shopWorker.addJobs(oldSubscribeJobs, false);
            }

            if (oldUnsubscribeJobs != null) {
                shopWorker.addJobs(oldUnsubscribeJobs, true);
                // hide jobs that still will be finally done
                for (int i = oldUnsubscribeJobs.length - 1; i >= 0; i--) {
                    manInTheMiddle.hideChannel(oldUnsubscribeJobs[i].getToUnsubscribeID(), false);
                }
            }
        }
    }

    /**
     * Returns the man-in-the-middle instance of this controller.
     * @return {@link ShopManInTheMiddle} instance
     */
    public ShopManInTheMiddle getManInTheMiddle() {
        return manInTheMiddle;
    }

    /**
     * Shuts the shop worker down and stores all unfinished jobs using storeJobs(). This controller may NOT be used after calling this method. <br>
     * @param storageHandler the storage handler for persistence
     */
    public void shutDown(IStorageHandler storageHandler) {
        // The worker is stopped before its jobs are collected and written. The controller may not
        // be used after this call.
        shopWorker.shutDown();
        storeJobs(storageHandler);
    }

    /**
     * Stores the unfinished subscribe and unsubscribe jobs of the shopWorker, together with the store update and entering times.
     * @param storageHandler the storage handler to use
     */
    public void storeJobs(IStorageHandler storageHandler) {
        Vector unfinishedJobs = new Vector();
        shopWorker.getAllJobs(unfinishedJobs);

        Vector subscribeJobs = new Vector();
        // The loop runs backwards so removeElementAt does not shift entries that have not been
        // visited yet. Afterwards unfinishedJobs holds only UnsubscribeJobs. SubscribeJobs move to
        // their own vector, and every other job type is dropped and never stored.
        for (int i = unfinishedJobs.size() - 1; i >= 0; i--) {
            ShopJob currentJob = (ShopJob) unfinishedJobs.elementAt(i);
            if (!(currentJob instanceof UnsubscribeJob)) {
                if (currentJob instanceof SubscribeJob) {
                    subscribeJobs.addElement(currentJob);
                }

                unfinishedJobs.removeElementAt(i);
            }
        }

        // When storageHandler is null, the jobs are still collected but nothing is persisted.
        if (storageHandler != null) {
            ShopStorageAdapter.writeVersion(storageHandler);
            ShopStorageAdapter.storeUnsubscribeJobs(this, storageHandler, unfinishedJobs);
            ShopStorageAdapter.storeSubscribeJobs(this, storageHandler, subscribeJobs);

            ShopStorageAdapter.storeLastChannelStoreUpdate(storageHandler, lastChannelStoreUpdate);
            ShopStorageAdapter.storeLastChannelStoreEntering(storageHandler, lastChannelStoreEntering);

            if (DefaultOptions.STORE_SHOP_ALL_LIST) {
                ShopStorageAdapter.storeShopList(storageHandler, allList);
            }
        }
    }

    /**
     * Returns the shop's category list containing all available categories.
     * @param requestUpdate set to true to trigger a server update of an already existing list.
     * @return the list containing all available categories. Will be always the same object.
     */
    public IShopList getCategories(final boolean requestUpdate) {
        // The first call only creates the list. A worker job is queued only by a later call with
        // requestUpdate set.
        if (categoriesList == null) {
            categoriesList = new ShopListServerSorted(-1L, this);
            categoriesList.setName(StringProvider.instance().getString(IStringProvider.STRING_SHOP_CATALOG));
        } else if (requestUpdate) {
            shopWorker.addJob(this.categoriesList, true);
        }

        return categoriesList;
    }

    /**
     * Returns the shop's featured channels list.
     * @param triggerUpdate set to true to request a server update of the list.
     * @return the list containing all featured channels. Will be always the same object.
     */
    public IShopList getFeaturedChannels(final boolean triggerUpdate) {
        if (featuredList == null) {
            featuredList = new ShopListServerSorted(-2L, this);
        }

        if (triggerUpdate) {
            requestUpdate(featuredList);
        }

        return featuredList;
    }

    /**
     * Returns this client's active channels, as a ShopList. This information is taken from the content controller, and cached by the IShopList. The list
     * is rebuilt whenever the service list changed. This method will provide the same object during a session.
     * @return the list of all services this client has subscribed
     */
    public IShopList getMyChannels() {
        // The list is rebuilt only while it is dirty. The same list object and the same
        // MyListUpdateJob are reused, so listeners stay attached across rebuilds.
        if (myChannelsDirty) {
            IService[] servicesCopy = contentController.getServicesCopy();
            Vector collector = new Vector();

            // add all channels to my channels, exclude instore feeds.
            for (int i = 0, l = servicesCopy.length; i < l; i++) {
                if (servicesCopy[i].getServiceType() != 4) {
                    collector.addElement(servicesCopy[i]);
                }
            }

            ShopChannel[] nuElements = new ShopChannel[collector.size()];
            for (int i = nuElements.length - 1; i >= 0; i--) {
                nuElements[i] = getOrCreateChannel((IService) collector.elementAt(i));
                nuElements[i].setSubscribed(true);
            }

            if (myChannels == null) {
                myChannels = new ShopListServerSorted(-4L, this);
                myChannels.setName(StringProvider.instance().getString(IStringProvider.STRING_SHOP_MY_CHANNELS));
            }

            myChannels.setChannels(nuElements);
            myChannels.setLoadingState(ClientShopConstants.SHOPJOB_UP_TO_DATE);

            if (myListUpdateJob == null) {
                myListUpdateJob = new MyListUpdateJob(this, myChannels);
            }

            shopWorker.addJob(myListUpdateJob, true);

            myChannelsDirty = false;
        }

        return myChannels;
    }

    /**
     * Returns the shop list with the given ID. The categories, featured and my channels lists are handled directly, all other lists are only returned
     * if they are cached.
     * @param ID the list to lookup
     * @return the loaded list, or null if not or not yet loaded.
     */
    public IShopList getListByID(long ID) {
        // Only the categories, featured and my-channels IDs are resolved directly. Any other ID
        // comes from the list cache and gives null when that list was never cached.
        return (ID == -1L) ? getCategories(false) : ((ID == -2L) ? getFeaturedChannels(false) : ((ID == -4L) ? getMyChannels()
                : ((IShopList) shopListCache.get(new Long(ID)))));
    }

    /**
     * Triggers a server search for channels using the given query string. Queries shorter than 2 chars return an empty dummy list.<br>
     * Lists of recent queries are cached, so triggering the same search again returns the very same list object. The cache is cleared once it holds
     * more than 20 queries.
     * @param queryString the string to search for
     * @return a ShopList, that will notify listeners as soon as new content arrives.
     */
    public IShopList searchChannels(String queryString) {
        ShopList list;

        // Null and short queries get a new empty list on every call. That list is never cached and
        // no search is reported to analytics.
        if (queryString == null || queryString.length() < 2) {
            if (CoreLog.canLogW()) {
                CoreLog.w("[ShopController] Queries shorter than 2 chars are not allowed. Returning dummy.");
            }

            list = new SearchShopList("", this); // just return an empty list
            list.setLoadingState(ClientShopConstants.SHOPJOB_FAILED);

        } else {
            ((AnalyticsReporter) ppc.getAnalyticsReporter()).reportShopSearch(queryString);
            
            if (recentSearches.containsKey(queryString)) {
                list = (ShopList) recentSearches.get(queryString);

            } else {
                list = new SearchShopList(queryString, this);

                // The table is cleared when it holds more than 20 queries. Example: with 21
                // queries cached, a 22nd new query clears the table and is then stored as its only
                // entry.
                if (recentSearches.size() > 20) {
                    recentSearches.clear();
                }

                recentSearches.put(queryString, list);
            }

            // A cached list is retried and re-queued only in loading state 0 or 4, or in state 3
            // when tryLoadingNow allows it. Otherwise the existing list is returned as it is.
            list.retry();

            byte loadingState = list.getLoadingState();
            if (loadingState == ClientShopConstants.SHOPJOB_NOT_YET_PROCESSED || loadingState == ClientShopConstants.SHOPJOB_FAILED
                    || (loadingState == ClientShopConstants.SHOPJOB_UP_TO_DATE && list.tryLoadingNow())) {
                shopWorker.addJob(list, true);
            }
        }

        return list;
    }

    /**
     * Invalidates the last update of the given job and pushes it to the worker.
     * @param toUpdate the job to push
     */
    public void forceUpdate(IShopJob toUpdate) {
        if (toUpdate != null) {
            ((ShopJob) toUpdate).invalidateLastUpdate();
            shopWorker.addJob((ShopJob) toUpdate, true);
        }
    }

    /**
     * Requests an update for the given job. For the my channels list, the list is refreshed from the content controller.
     * @param toUpdate the job to update
     */
    public void requestUpdate(IShopJob toUpdate) {
        if (toUpdate != null) {
            // A clean my-channels list is neither refetched nor queued here, because getMyChannels
            // only does work while the dirty flag is set.
            if (toUpdate == this.myChannels) {
                getMyChannels();
            } else {
                ((ShopJob) toUpdate).retry();
                shopWorker.addJob((ShopJob) toUpdate, false);
            }
        }
    }

    /**
     * Triggers a server subscription request for the given channel. The request is processed asynchronously by the shop worker; the channel is
     * marked as subscribed immediately.
     * @param toSubscribe              the channel the client wants to subscribe
     * @param optionalListToUpdate     if not null, this list is updated together with the subscription
     * @param targetDeckPosition       the deck position for the subscribed channel
     */
    public void subscribeToChannel(IShopChannel toSubscribe, IShopList optionalListToUpdate, short targetDeckPosition) {
        // inject place holder
        PlaceholderService placeHolder = new PlaceholderService(contentController, toSubscribe.getID());
        // The placeholder is always built, but it is injected into the content controller only
        // when this option is enabled.
        if (DefaultOptions.SHOP_INSERT_PLACEHOLDER) {
            placeHolder.setIconUrl(toSubscribe.getIconUrl());
            placeHolder.setDeckPosition(targetDeckPosition);
            placeHolder.setName(toSubscribe.getName());
            contentController.injectService(placeHolder);
        }

        // add job
        SubscribeJob addJob = new SubscribeJob(this, ((ShopChannel) toSubscribe).getID(), targetDeckPosition);
        ((ShopChannel) toSubscribe).setSubscribed(true);

        // The optional list is queued in the same batch as the subscribe job, right after it.
        if (optionalListToUpdate != null) {
            shopWorker.addJobs(new ShopJob[] { addJob, (ShopList) optionalListToUpdate }, true);
        } else {
            shopWorker.addJob(addJob, true);
        }

        // Report subscription to analytics resolver
        ((AnalyticsReporter) ppc.getAnalyticsReporter()).reportShopChannelSubscribed(toSubscribe.getID(), true);
    }

    /**
     * Adds a subscribe job for the given feed to the shop worker.
     * @param feedID the id to subscribe
     * @param pos    the position to feed
     */
    public void forceSubscribeChannel(long feedID, short pos) {
        SubscribeJob subJob = new SubscribeJob(this, feedID, pos);
        shopWorker.addJob(subJob, true);
    }

    /**
     * @see IShopController#unsubscribeChannel(IShopChannel, byte)
     */
    public void unsubscribeChannel(IShopChannel toUnsubscribe) {
        unsubscribeChannel(toUnsubscribe, (byte) 0);
    }

    /**
     * @see IShopController#unsubscribeChannel(IShopChannel, byte)
     */
    public void unsubscribeChannel(IShopChannel toUnsubscribe, byte reason) {
        if (CoreLog.canLogV()) {
            CoreLog.v("[ShopController] Unsubscribing channel " + toUnsubscribe + ", reason: " + reason + ".");
        }

        // Null or not-subscribed channels are logged and ignored.
        if (toUnsubscribe == null) {
            if (CoreLog.canLogW())
                CoreLog.w("[ShopController] can't unsubscribe undefined channel. aborted.");
        } else if (!toUnsubscribe.isCurrentlySubscribed()) {
            if (CoreLog.canLogW())
                CoreLog.w("[ShopController] can't unsubscribe not subscribed channel " + toUnsubscribe + ". aborted.");
        } else {
            // The lookup uses the channel's subscription ID, not its channel ID.
            Service service = (Service) contentController.getChannelToId(((ShopChannel) toUnsubscribe).getSubscriptionID());
            if (service == null) {
                System.err.println("[ShopController] Got an unsubscribe request for unknown ShopChannel " + toUnsubscribe.getName() + ". ignored.");
            } else {
                unsubscribeChannel(service, reason);
            }                  
        }
    }

    /**
     * @see IShopController#unsubscribeChannel(IService, byte)
     */
    public void unsubscribeChannel(IService toUnsubscribe) {
        unsubscribeChannel(toUnsubscribe, (byte) 0);
    }

    public void requestMoreComments(IShopChannel channel) {
        // Channels of any other IShopChannel implementation are ignored.
        if (channel instanceof ShopChannel) {
            ShopCommentRequestJob job = new ShopCommentRequestJob(this, (ShopChannel)channel, ClientShopConstants.DEFAULT_COMMENT_REQUEST_AMOUNT);
            shopWorker.addJob(job, true);
        }
    }

    /**
     * @see IShopController#unsubscribeChannel(IService, byte)
     */
    public void unsubscribeChannel(IService toUnsubscribeIService, byte reason) {
        Service toUnsubscribe = (Service) toUnsubscribeIService;
        
        // Report unsubscription to analytics resolver
        ((AnalyticsReporter) ppc.getAnalyticsReporter()).reportShopChannelSubscribed(toUnsubscribe.getFeedID(), false);
        
        // The pending-subscribe check and removal from the content controller are skipped for
        // dashboard channels. For other channels, only the first queued SubscribeJob for this feed
        // ID is cancelled. If that cancel succeeds, the method returns right after removing the
        // channel locally, and no UnsubscribeJob is queued.
        if (!(toUnsubscribe.isDashboardChannel())) {
            // look if we have a subcription job for that channel that didn't start yet
            Vector allJobs = new Vector();
            this.shopWorker.getAllJobs(allJobs);

            boolean successfullyCanceled = false;
            for (int i = 0; i < allJobs.size(); i++) {
                if ((allJobs.elementAt(i) instanceof SubscribeJob) && (((SubscribeJob) allJobs.elementAt(i)).getToSubscribeID() == toUnsubscribe.getFeedID())) {
                    successfullyCanceled = ((SubscribeJob) allJobs.elementAt(i)).cancel();
                    break;
                }
            }
            contentController.removeChannel(toUnsubscribe);
            if (successfullyCanceled)
                return;
        }

        if (toUnsubscribe.getChildServices() != null && toUnsubscribe.getChildServices().length > 0) {
            Vector subChannels = toUnsubscribe.getAllChildChannels(); // the child channels of the bundle
            long[] toHide = new long[subChannels.size() + 1]; 

            // toHide holds the root at index 0 and the children at 1..n, so children fill from
            // index i - 1 of the vector. Example: a bundle with children c0 and c1 gives toHide =
            // [root, c0, c1].
            for (int i = toHide.length - 1; i > 0; i--) {
                // hide everything
                toHide[i] = ((IService) subChannels.elementAt(i - 1)).getID();
            }

            // hide actual channel too
            toHide[0] = toUnsubscribe.getID();

            if (manInTheMiddle != null) {
                manInTheMiddle.hideChannels(toHide);
            }
            
            // Walking backwards queues the jobs as c1, c0, root, so every child is unsubscribed
            // before its bundle root.
            for (int i = toHide.length - 1; i >= 0; i--) {
                // unsubscribe the children first, the root last
                UnsubscribeJob removeJob = new UnsubscribeJob(this, toHide[i], reason);
                shopWorker.addJob(removeJob, true);
            }
        } else {
            if (toUnsubscribe.getServiceState() != IService.SERVICE_STATE_OFF) {
                ppc.setServiceState(toUnsubscribe, IService.SERVICE_STATE_OFF, true);
            }

            if (manInTheMiddle != null) {
                manInTheMiddle.hideChannel(toUnsubscribe.getID(), true);
            }
            
            // this channel is on the lowest level, or it is the only channel in this bundle
            UnsubscribeJob removeJob = new UnsubscribeJob(this, toUnsubscribe.getID(), reason);
            shopWorker.addJob(removeJob, true);
        }
    }

    public IShopChannel getShopChannelToService(IService service) {
        ShopChannel cashChannel = getOrCreateChannel(service);

        // Only services outside a bundle are marked subscribed. The cache is keyed by feed ID,
        // while the subscription ID stored here is the service ID.
        if (service.getBundle() == null) {
            cashChannel.setSubscribed(true);
        }

        cashChannel.setSubscriptionID(service.getID());
        return cashChannel;
    }

    public IShopChannel getShopChannelToID(long ID) {
        return getCachedChannel(ID);
    }

    public IShopChannel getTrialShopChannelToID(long ID) {
        ShopChannel cachedChannel = getCachedChannel(ID);
        // A channel that is not cached is returned with empty name and icon, and this method does
        // not add it to the cache.
        if (cachedChannel == null) {
            cachedChannel = new ShopChannel(this, ID, "", "");
        }

        return cachedChannel;
    }

    public void rateChannel(IShopChannel ratedChannel, byte rating, String commentText) {
        // Ratings outside 0..10 and a null channel are ignored without logging. The local comment
        // is set before the server job is queued.
        if (ratedChannel != null && rating >= 0 && rating <= 10) {
            if (!((ShopChannel) ratedChannel).isCurrentlySubscribed()) {
                if (CoreLog.canLogW()) {
                    CoreLog.w("[ShopController] Can't rate a channel that is not locally subsctribed(" + ratedChannel + ")! Ignored");
                }
            } else {
                ((ShopChannel) ratedChannel).setLocalComment(rating, commentText, true);

                // Report channel rating to analytics resolver
                ((AnalyticsReporter) ppc.getAnalyticsReporter()).reportShopChannelRated(ratedChannel, rating, commentText);
                
                shopWorker.addJob(new ShopRateJob(this, ratedChannel, rating, commentText), false);
            }
        }
    }

    protected void cashMe(ShopChannel toCache) {
        // The first instance stored for an ID wins, and later instances with the same ID never
        // replace it.
        synchronized (shopChannelsCache) {
            Long feedId = new Long(toCache.getID());
            if (!shopChannelsCache.containsKey(feedId)) {
                shopChannelsCache.put(feedId, toCache);
            }
        }
    }

    protected void cashMe(ShopList toCache) {
        synchronized (shopListCache) {
            Long listId = new Long(toCache.getID());
            if (!shopListCache.containsKey(listId)) {
                shopListCache.put(listId, toCache);
            }
        }
    }

    protected ShopChannel getCachedChannel(long feedID) {
        synchronized (shopChannelsCache) {
            return ((ShopChannel) shopChannelsCache.get(new Long(feedID)));
        }
    }

    protected ShopList getCachedList(long ID) {
        synchronized (shopListCache) {
            return (ShopList) shopListCache.get(new Long(ID));
        }
    }

    private ShopChannel getOrCreateChannel(IService service) {
        synchronized (shopChannelsCache) {
            ShopChannel toAdd;
            // test if such a ShopChannel already exists
            Long key = new Long(((Service) service).getFeedID());

            if (shopChannelsCache.containsKey(key)) {
                toAdd = (ShopChannel) shopChannelsCache.get(key);

            } else {
                toAdd = new ShopChannel(this, key.longValue(), service.getName(), service.getIconUrl());
                shopChannelsCache.put(key, toAdd);
            }

            return toAdd;
        }
    }

    public void requestNextPage(IShopList toFill, byte sorting) {
        // Only sorting values 0..2 are accepted, and the my-channels list is never paged.
        if (toFill != null && sorting >= 0 && sorting <= 2 && toFill != myChannels) {
            shopWorker.addJob(((ShopList) toFill).createPageJob(sorting), true);
        } else {
            if (CoreLog.canLogW()) {
                CoreLog.w("[ShopController] invalid 'next page' request for :" + toFill + ". Ignored.");
            }
        }
    }

    public IService getServiceToId(long subscriptionID) {
        return (Service) contentController.getChannelToId(subscriptionID);
    }

    public IShopSuggestionsController getSuggestionsController() {
        return suggestionsController;
    }

    public PushPluginController getPluginController() {
        return ppc;
    }

    private MyListUpdateJob myListUpdateJob;

    private void myChannelChanged() {
        myChannelsDirty = true;

        // A rebuild happens at once only when the list has job listeners. Otherwise it waits for
        // the next getMyChannels call. The change notification is sent in both cases.
        if (myChannels != null) {
            if (myChannels.jobListeners.size() > 0) {
                // this will force a recalculation
                getMyChannels();
            }

            myChannels.notifyContentChanged();
        }
    }

    // ---------------------------------------------------------------
    // ## IServiceListener methods
    // ---------------------------------------------------------------

    public void handleNewService(IService newService) {
        ShopChannel cashChannel = getOrCreateChannel(newService);

        // Bundle children keep their subscribed flag as it is and only get a subscription ID.
        if (newService.getBundle() == null) {
            cashChannel.setSubscribed(true);
        }

        cashChannel.setSubscriptionID(newService.getID());
        myChannelChanged();
    }

    public void handleServiceChanged(IService changedService) {
        // nothing to do
    }

    public void handleServiceReplaced(IService oldService, IService replacement) {
        // Replacement is handled as a delete followed by a new service.
        handleServiceDeleted(oldService);
        handleNewService(replacement);
        myChannelChanged();
    }

    public void handleServiceDeleted(IService deletedService) {
        // sync up!
        synchronized (shopChannelsCache) {
            ShopChannel cashChannel = getOrCreateChannel(deletedService);

            // The subscribed flag is cleared only for services outside a bundle.
            if (deletedService.getBundle() == null) {
                cashChannel.setSubscribed(false);
            }

            myChannelChanged();
        }
    }

    // ---------------------------------------------------------------
    // ## drop down methods
    // ---------------------------------------------------------------

    /**
     * Stores time when user has entered the shop. Important for drop down.
     */
    public void channelStoreEntered() {
        lastChannelStoreEntering = System.currentTimeMillis();
    }

    /**
     * see {@link IShopController#hasNewContent()}
     */
    public boolean hasNewContent() {
        // This is false while both times are still 0, and also once the store has been entered
        // after the last update.
        return (lastChannelStoreEntering < lastChannelStoreUpdate);
    }

    public void newPositionFix(PositionUpdate pu) {
        if (lastValidPosition == null) {
            lastValidPosition = pu.getPosition();

        } else {
            // The anchor only moves when a fix is more than 25000 away from it, and only then does
            // the transaction ID go up. Fixes closer than that are compared against the old
            // anchor, not the previous fix, so slow drift still adds up. The first fix sets the
            // anchor without bumping the ID.
            if (WGS84.getInstance().getDistanceFast(lastValidPosition, pu.getPosition()) > DefaultOptions.SHOP_INVALIDATE_DISTANCE) {
                lastValidPosition = pu.getPosition();
                positionTransactionID++;
            }
        }
    }

    public int getLastPositionID() {
        return positionTransactionID;
    }

    public Coord getLatestPosition() {
        return lastValidPosition;
    }

    public float getLatestPositionAccuracy() {
        // Accuracy is not tracked, so callers always get -1.
        return -1;
    }
}
