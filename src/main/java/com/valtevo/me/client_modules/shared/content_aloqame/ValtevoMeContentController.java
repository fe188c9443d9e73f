/*
 * Keeps the client-side tree of content channels and push events for valtevo.me. It builds the
 * concrete event, service and array types the base controller asks for, and hands pinned, recent
 * and favorite handling to a ParaServiceController. Incoming events enter through postUserEvent
 * and replaceEvents, which also schedule delayed agents on the ppc thread to record them in an LRU
 * notified buffer; a second LRU buffer records read events with a per-service lifetime, and both
 * buffers are loaded and stored together with channels, kept results and para services through the
 * storage adapter. Channel metadata arrives as JSON in doAnnotate and annotate, where a new
 * service can take the place of a placeholder with the same feed, found by walking the tree. For
 * email, web, partner and tracking actions, getUrlToUrlAction builds the URL and appends the user
 * name, nonce, session and branding parameters.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.ChannelTraverser;
import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.IDashboardFieldListener;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceController;
import com.valtevo.me.client_modules.shared.content_aloqame.pull_services.FriendsChannelPullJob;
import com.valtevo.me.client_modules.shared.content_aloqame.pull_services.FriendsCheckinsService;
import com.valtevo.me.client_modules.shared.content_aloqame.pull_services.PullService;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.AContentStorageAdapter;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.IResultListenerMultiplexer;
import com.valtevo.me.client_modules.shared.content_core.ISortingListenerMultiplexer;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringWaiter;
import com.valtevo.me.client_modules.shared.gui.ISynchingListener;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.me.shared.constants.FieldConstantsValtevoMe;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.ContentBlockList;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.PartnerTransactionWebActionProperties;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.ReviewContentBlock;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.me.shared.events.TrackingWebActionProperties;
import com.valtevo.me.shared.events.UrlAction;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.lruqueue.IntLruQueue;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.fields.ByteArrayField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.security.BaseSecurityFunctions;
import com.valtevo.trax.shared.security.IBaseSecurityFunctionsProvider;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * specific content controller for valtevo.me
 */
public class ValtevoMeContentController extends AContentController implements IDashboardFieldListener {
    private static final boolean DEBUG = false;


    /**
     * Shared zero-length array that buildResultArray(0) returns, so an empty result costs no
     * allocation. It is static and shared by every instance; that causes no interference only
     * because it has no elements.
     */
    private static PushEvent[] coreResultArrayDummy = new PushEvent[0];



    /**
     * Registered with the metadata controller in init; getPartneringProgram and
     * hasPartneringProgram look partner programs up through it by ID.
     */
    private ValtevoMeClientMetaDataInterpreter    metaDataInterpreter
    = new ValtevoMeClientMetaDataInterpreter(this);

    //* communication with gui
    private Vector                              serviceEventListeners
    = new Vector();


    /**
     * Listeners for synching-state changes. Every access, in add, remove and
     * notifySynchStateChange, locks this vector itself, and a listener that is already registered
     * is not added again.
     */
    private Vector                              synchingListener
    = new Vector();

    /** remembers which events were already read, by their content identification code */
    private IntLruQueue                  readBuffer;

    /** remembers which events were already notified to the user, by their content identification code */
    private IntLruQueue         notifiedBuffer;




    /**
     * Added to the current time to build the sid parameter of tracking URLs, so consecutive calls
     * in the same millisecond yield different values: time 1000 with counter 4 gives sid=1004 and
     * leaves the counter at 5. It is only touched inside the synchronized getUrlToUrlAction.
     */
    private int     sequenceNumber             = 0;

    /**
     * A single visitor reused by getReferencingParaServices. Each call overwrites its eventID and
     * empties its collector, which is why that method is synchronized.
     */
    private ReferencingParaServicesCollector referencingParaServicesCollector
    = new ReferencingParaServicesCollector();

    /**
     * Holds the para services (pinned, recent, favorites). It is created in the constructor and is
     * loaded, stored, initialised and shut down along with this controller.
     */
    private ParaServiceController paraServiceController;
    /**
     * A single visitor reused by doAnnotate to find a placeholder channel by feed ID; it is reset
     * before each traversal.
     */
    private PlaceHolderFinder placeHolderFinder = new PlaceHolderFinder();
    /**
     * Supplies the string and location caches, the nonce provider, the user credentials, the
     * social controller and the traX client.
     */
    private PushPluginController ppc;


    /**
     * Constructor needs the push plugin controller reference.
     *
     * @param ppc
     */
    public ValtevoMeContentController(PushPluginController ppc) {
        super();
        this.ppc = ppc;
        // Both LRU queues are sized from DefaultOptions.QUEUES_SIZE and start empty;
        // loadStoredContent fills them later through loadQueues.
        this.readBuffer  = new IntLruQueue(DefaultOptions.QUEUES_SIZE);
        this.notifiedBuffer = new IntLruQueue(DefaultOptions.QUEUES_SIZE);
        // The para service controller gets this controller and ppc now, but is initialised only at
        // the end of init.
        this.paraServiceController = new ParaServiceController(this, ppc);
    }

    /**
     * Factory hook called by the base class. The casts in loadQueues, storeQueues,
     * loadStoredContent and storeContent depend on this adapter type.
     */
    protected AContentStorageAdapter buildStorageAdapter(IStorageHandler storageHandler) {
        // let the storage adapter handle all the content storage
        return new ValtevoMeContentStorageAdapter(this, storageHandler);
    }

    public CoreResult buildNewCoreResult(long ownerChannelID, ClientUserEvent clientUserEvent) {
        // Wraps the received user event in a PushEvent owned by the given channel, with this
        // controller as its provider.
        PushEvent ret = new PushEvent(clientUserEvent, ownerChannelID, this);

        // restore the reception time of events that were already notified before.
        long originalReceptionDate = getOriginalReceptionDate(ret);
        // getOriginalReceptionDate gives 0 when the notified buffer has been dropped, and callers
        // treat only a positive value as a stored time. An event seen earlier therefore keeps its
        // first reception time, and a new event keeps the time set when it was built.
        if (originalReceptionDate > 0) {
            ret.setReceptionTime(originalReceptionDate);
        }
        return ret;
    }

    /**
     * The type argument is ignored, so every empty result is a PushEvent; once it has been filled
     * it goes through emptyCoreResultFilled.
     */
    public CoreResult buildNewEmptyCoreResult(short type) {
        return new PushEvent(this);
    }

    /**
     * Applies the same reception-time restore as buildNewCoreResult to results created empty and
     * filled afterwards.
     */
    public void emptyCoreResultFilled(CoreResult filled) {
        // restore the reception time of events that were already notified before.
        long originalReceptionDate = getOriginalReceptionDate(((PushEvent)filled));
        if (originalReceptionDate > 0) {
            ((PushEvent)filled).setReceptionTime(originalReceptionDate);
        }
    }

   /**
    * returns the events of the pinned channel, sorted by the optionally given priorities.
    */
    public IPushEvent[] getPinnedEvents(byte[] optionalSortingPriorities) {
        // Looks the pinned para service up through the pinned keep-lock constant. With no such
        // service, the shared empty array is returned and no sorting work is done.
        Service pinnedParaService = paraServiceController.getPinnedChannel(ValtevoMeClientConstants.KEEP_LOCK_PINNED);
        IPushEvent[] ret = null;

        if ( pinnedParaService == null ) {
            ret = (IPushEvent[])buildResultArray(0);
        } else {
            // Priorities change only when supplied; null keeps the service's current ones.
            if(optionalSortingPriorities != null) {
                pinnedParaService.setSortingPriorities(optionalSortingPriorities);
            }

            // we add a dummy sorting listener to force resorting
            ((ValtevoMeSortingListenerMultiplexer)pinnedParaService.getSortingListenerMultiplexer()).addSortingListener(dummySortingListener);

            // lets trigger a resorting with the next traversal
            pinnedParaService.triggerResorting();

            // Events are read while the dummy listener is registered, so the forced resort has
            // happened by the time the array is returned.
            ret = pinnedParaService.getEvents();

            // The dummy listener is removed straight after the read, so it stays registered only
            // for this one call.
            pinnedParaService.getSortingListenerMultiplexer().removeListener(dummySortingListener);
        }

        return ret;
    }

    /**
     * Favorites come straight from the para service controller, with no forced resort, unlike
     * pinned and recent events.
     */
    public IService getFavoritesService() {
        return paraServiceController.getFavoritesChannel();
    }

    /**
     * get the events of the recent channel.
     * @param optionalSortingPriorities
     * @return
     */
    public IPushEvent[] getRecentEvents(byte[] optionalSortingPriorities) {
        // Follows the same steps as getPinnedEvents: optional priorities, a temporary dummy
        // sorting listener, a forced resort, the read, then removal of the listener.
        Service recentParaService = (Service)paraServiceController.getRecentChannel();
        IPushEvent[] ret;

        if ( recentParaService == null ) {
            ret = (IPushEvent[])buildResultArray(0);
        } else {

            if(optionalSortingPriorities != null) {
                recentParaService.setSortingPriorities(optionalSortingPriorities);
            }

            // we add a dummy sorting listener to force resorting
            ((ValtevoMeSortingListenerMultiplexer)recentParaService.getSortingListenerMultiplexer()).addSortingListener(dummySortingListener);

            // lets trigger a resorting with the next traversal
            recentParaService.triggerResorting();

            ret = recentParaService.getEvents();

            recentParaService.getSortingListenerMultiplexer().removeListener(dummySortingListener);
        }

        return ret;
    }

    /**
     * Size 0 returns the shared static empty array and any other size a new PushEvent array, so
     * callers can cast the result to IPushEvent[], as the pinned and recent getters do.
     */
    public CoreResult[] buildResultArray(int size) {
        return size == 0 ? coreResultArrayDummy : new PushEvent[size];
    }

    public CoreChannel[] buildChannelArray(int size) {
        // Channel arrays are typed as Service so callers can cast them to IService[].
        return new Service[size];
    }

    protected CoreChannel buildEmptyChannel(short type) {
        // 5: placeholder, 0-3: plain services, 8: friends check-ins, everything else: para services
        return
        type == 5 ? new PlaceholderService(this)
                : (  (type >= 0)
                        &&  (type <= 3) ? new Service(this)
                                : (type == 8 ? new FriendsCheckinsService(this) : paraServiceController.buildEmptyChannel(type)));
    }

    /**
     * Builds a plain Service for a known ID, whereas buildEmptyChannel picks the subclass from the
     * type.
     */
    protected CoreChannel buildChannel(long ID) {
        return new Service(ID, this);
    }

    /**
     * valtevo.me specific result-list-multiplexer
     */
    public IResultListenerMultiplexer buildResultListMultiplexer() {
        // The pinned and recent getters and addEventListener cast channel multiplexers to this
        // type.
        return new ValtevoMeResultListMultiplexer();
    }

    public ISortingListenerMultiplexer buildSortingListMultiplexer() {
        // addEventSortingListener and the pinned and recent getters cast sorting multiplexers to
        // this type.
        return new ValtevoMeSortingListenerMultiplexer();
    }


    protected boolean addOrUpdateChannel(CoreChannel newService, boolean setRequiredServicesIfNecessary) {
        // The base class decides whether the channel was added or updated. Each successful call,
        // not only the first one, then reports a completed annotation to ppc.
        boolean ret = super.addOrUpdateChannel(newService, setRequiredServicesIfNecessary);

        if(ret) {
            ppc.firstAnnotationComplete();
        }

        return ret;
    }

    /**
     * returns all child channels of the root channel.
     * @return
     */
    public Vector getAllChildServices() {
        return rootChannel.getAllChildChannels();
    }

    /**
     * Adds a listener, that gets notified, when the synching state of a service changes.
     * @param nuSynchingListener
     */
    public void addSynchingListener(ISynchingListener nuSynchingListener) {
        // The membership test and the insert run under one lock, so two threads cannot register
        // the same listener twice.
        synchronized(synchingListener) {
            if(!synchingListener.contains(nuSynchingListener)) {
                synchingListener.addElement(nuSynchingListener);
            }
        }
    }

    /**
     * to unregister for channel-synching
     * @param toRemove
     */
    public void removeSynchingListener(ISynchingListener toRemove) {
        // Removal runs under the same lock as registration and notification; removing an unknown
        // listener does nothing.
        synchronized(synchingListener) {
            if(synchingListener.contains(toRemove)) {
                synchingListener.removeElement(toRemove);
            }
        }
    }

    /**
     * completes a push event: adds or removes terms content blocks for partner transactions
     * and geocodes address content blocks.
     */
    public void requestPushEventCompletion(IPushEvent toComplete) {
        // The event must be a PushEvent. Utilities.getActionArray turns its on-execute action into
        // an array, which is scanned for partner-transaction web actions.
        PushEvent e = (PushEvent)toComplete;
        Action[] actionArray = Utilities.getActionArray(e.getOnExecuteAction());
        int l = actionArray.length;

        for(int i = 0; i < l; ++i) {
            Action nowAction = actionArray[i];

            // Only open-browser actions whose web action type is partner transaction are handled;
            // every other action is skipped.
            if(
                    (nowAction.getActionType() == PBConstants.ACTION_OPEN_BROWSER) &&
                    (((WebAction)nowAction).getWebActionType() == PBConstants.WEB_ACTION_PARTNER_TRANSACTION)
            ) { // if we have a transaction-web-action
                PartnerTransactionWebActionProperties props =
                        (PartnerTransactionWebActionProperties)((WebAction)nowAction).getWebActionProperties();
                PartneringProgram pp = getPartneringProgram(props.getPartnerProgramID());

                // No known partnering program for the action's program ID: the terms block for the
                // action's terms ID is removed, and the owning channel is notified of the
                // content-block change if it can be found.
                if(pp == null) { // tc are not valid/not given.
                    // lets fetch and remove the tc-content-block.
                    ContentBlock[] localContentBlocks = e.getLocalContentBlocks();

                    // The scan runs from the last local block to the first and stops at the first
                    // match, so each action removes at most one terms block.
                    for(int j = localContentBlocks.length-1; j >= 0; --j) {
                        ContentBlock nowCB = localContentBlocks[j];

                        if(
                                (nowCB instanceof TermsContentBlock) &&
                                (((TermsContentBlock)nowCB).getTermsID() == props.getTermsID())
                        ) {
                            e.removeLocalContentBlock(nowCB);
                            CoreChannel owner = getChannelToIDobject(e.getSubscriptionIDobject());

                            if(owner != null) {
                                owner.notifyListeners_changed(e, IEventListener.CHANGE_TYPE_CONTENT_BLOCKS);
                            }

                            break;
                        }
                    }
                } else { // okay, we have a partnership, so lets fetch the tcs and add them as a local content-block
                    int termsID = props.getTermsID();
                    // The string cache is asked for the terms by terms ID. If it returns null,
                    // TermsContentBlockWaiter adds the block later through addTermsContentBlock,
                    // and the duplicate check there stops a double add if both paths deliver.
                    String terms = ppc.getStringCache().getString(termsID, new TermsContentBlockWaiter(e));

                    if(terms != null) {
                        addTermsContentBlock(e, termsID, terms);
                    }
                }
            }
        }

        // lets look for content-blocks we have to populate.
        IContentBlock[] content = toComplete.getContent();
        l = content.length;

        for(int i = 0; i < l; ++i) {
            IContentBlock nowBlock = content[i];

            // Only address blocks with no address info that are not yet scheduled are geocoded.
            // The scheduled flag is set before any lookup, so a repeated completion request for
            // the same event starts no second lookup.
            if(nowBlock.getType() == IContentBlock.TYPE_ADDRESS) { // address block
                final GuiAddressContentBlock b = (GuiAddressContentBlock)nowBlock;

                if((b.getAddressInfo() == null)  && !b.isScheduledForGeocoding()) { // may want to geocode it
                    b.setScheduledForGeocoding(true);

                    // we have to check, if there is an address (cached) for the position. (not the locationID!)
                    IAddress cachedAddress = ppc.getLocationStringCache().getCachedAddress(toComplete.getMapPosition(), 5);

                    // A cache hit for the event's map position updates the block at once, and no
                    // waiter is created.
                    if(cachedAddress != null) { // okay, it is already loaded, lets update it and be happy.
                        updateAddressBlock(toComplete, b, cachedAddress);
                    } else {
                        // nope, it is not loaded, now we try to fetch it
                        cachedAddress = ppc.getLocationStringCache().getAddress(toComplete.getMapPosition(), 5, new AddressWaiter(toComplete, b));

                        // A non-null result from getAddress is displayed at once; otherwise
                        // AddressWaiter calls updateAddressBlock when the address is found.
                        if(cachedAddress != null) { // okay, lets display and be happy
                            updateAddressBlock(toComplete, b, cachedAddress);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the fetching flag, stores the address, then notifies the owning channel with
     * CHANGE_TYPE_ADDRESS. If the owner is no longer found, the block is still updated but no
     * listener hears of it.
     */
    private void updateAddressBlock(IPushEvent toComplete, GuiAddressContentBlock block, IAddress address) {
        block.setFetching(false);
        block.setAddress(address);

        // notify the service owning the event
        CoreChannel owner = getChannelToIDobject(((PushEvent)toComplete).getSubscriptionIDobject());

        if(owner != null) {
            owner.notifyListeners_changed((PushEvent)toComplete, IEventListener.CHANGE_TYPE_ADDRESS);
        }
    }

    private void addTermsContentBlock(PushEvent pe, int termsID, String string) {
        // Locking the event makes the duplicate check and the add one step, so the immediate path
        // in requestPushEventCompletion and the waiter callback cannot both add a block for the
        // same terms ID.
        synchronized(pe) {
            // first, lets check, that we have not already added the block.
            ContentBlock[] localContentBlocks = pe.getLocalContentBlocks();

            for(int i = localContentBlocks.length-1; i >= 0; --i) {
                ContentBlock nowBlock = localContentBlocks[i];

                if(nowBlock instanceof TermsContentBlock) {
                    if(((TermsContentBlock)nowBlock).getTermsID() == termsID) {
                        if(CoreLog.canLogV()) { CoreLog.v("[ValtevoMeContentController] adding of termsblock aborted. Already added."); }
                        return;
                    }
                }
            }

            // yey, so lets add the terms
            pe.addLocalContentBlock(new TermsContentBlock(termsID, string));
            // The owning channel is looked up by the event's subscription ID object; if none is
            // found, the block stays added but nobody is notified.
            CoreChannel owner = getChannelToIDobject(pe.getSubscriptionIDobject());

            if(owner != null) {
                owner.notifyListeners_changed(pe, IEventListener.CHANGE_TYPE_CONTENT_BLOCKS);
            }
        }
    }

    /**
     * main method to set an event read.
     * IPushEventProvider interface method
     * @param toSetRead
     */
    public void setEventRead(IPushEvent toSetRead) {
        PushEvent nowRead = (PushEvent) toSetRead;
        // Only the change from unread to read does anything; an event that is already read
        // triggers no buffer update and no notification.
        if (! nowRead.getRead() ) {
            nowRead.setRead(true);

            // If the subscription ID maps to no channel, the root channel stands in, both for the
            // read-remember time and for the change notification.
            Service ownerService = (Service) getChannelToId( toSetRead.getSubscriptionId() );
            if (ownerService == null)
                ownerService = (Service)rootChannel;


            // now, update buffer
            updateReadBuffer( (PushEvent)toSetRead, ownerService.getReadRememberTimeMins() );

            // do full notify
            ownerService.notifyListeners_changed(nowRead, IEventListener.CHANGE_TYPE_READ);
        }
    }


    /**
     * part of the ipushinterface: this constructs an array of strings of len 2,
     * first element is the subject of the email, second one the body.
     * Both are empty if event or eAction is null.
     */
    public String[] createEmailSubjectTexts(IPushEvent event, EMailAction eAction) {
        // Both parts default to empty strings, which are returned unchanged when the event or the
        // email action is null.
        String [] ret = {"",""};
        if (event!=null && eAction !=null) {
            // The subject is the localized prefix, one space, then the event headline.
            ret[0] = StringProvider.instance().getString(IStringProvider.STRING_EMAIL_SUBJECT_PREFIX)
            + " "
            + event.getHeadline();


            StringBuffer text = new StringBuffer( StringProvider.instance().getString(IStringProvider.STRING_EMAIL_TEXT_PRE_CONTENT) );
            String linkText = null;
            // The link comes from the browser action that the email action references by index in
            // the action list, if the index is in range. For example, index 2 in a list of three
            // actions whose third opens a browser yields that action's URL; index 3 yields
            // nothing.
            if (event.getOnExecuteAction().getActionType() == PBConstants.ACTION_LIST) {
                Action[] actions = ((ActionList)event.getOnExecuteAction()).getActions();
                if ( eAction.getReferencedWebActionIndex() >= 0
                        && eAction.getReferencedWebActionIndex() < actions.length
                        && actions[eAction.getReferencedWebActionIndex()].getActionType() == PBConstants.ACTION_OPEN_BROWSER) {
                    linkText = ((WebAction)actions[eAction.getReferencedWebActionIndex()]).getUrl();
                }
            }
            // With no referenced URL, the text falls back to the first content block: the
            // description of a text- or picture-dominated block, or the text of a review block.
            // Other block types leave no link text.
            if (linkText == null
                    && event.getContentBlocks() != null
                    && event.getContentBlocks().getContentBlocks() != null
                    && event.getContentBlocks().getContentBlocks().length > 0
            ) {
                ContentBlockList blks = event.getContentBlocks();
                if (blks != null && blks.getContentBlocks()!=null && blks.getContentBlocks().length>0) {
                    ContentBlock blk = blks.getContentBlocks()[0];
                    if (blk instanceof TextDominatedContentBlock) {
                        linkText = ((TextDominatedContentBlock)blk).getDescription();
                    } else if (blk instanceof PictureDominatedContentBlock) {
                        linkText = ((PictureDominatedContentBlock)blk).getDescription();
                    } else if (blk instanceof ReviewContentBlock){
                        linkText = ((ReviewContentBlock)blk).getReviewText();
                    }
                }
            }

            // The body is the pre-content text, then the link text if there is one, then the
            // post-content text.
            if (linkText != null) {
                text.append(linkText);
            }
            text.append(StringProvider.instance().getString(IStringProvider.STRING_EMAIL_TEXT_POST_CONTENT));
            ret[1] = text.toString();

        }
        return ret;
    }

    /*
     * complete a web-url by replacing wildcards etc
     * IPushEventProvider interface method
     *
     */
    public synchronized String getUrlToUrlAction(IPushEvent event, Action action) {
        // The method is synchronized, which also keeps increments of sequenceNumber in the
        // tracking branch from overlapping.
        String ret = null;
        // A null action or one that is not a UrlAction gives null and logs an error. An action
        // that is neither email nor open-browser also falls through to null, with no log.
        if (action==null || !(action instanceof UrlAction)) {
            CoreLog.log(ILogger.ERROR ,"[PushPluginController]: requested url to illegal action! aborted.");
            ret = null;
        } else if (action.getActionType() == PBConstants.ACTION_EMAIL) { // email to server action

            // An email action without an event gets the bare servlet URL with no query parameters.
            if (event == null) {
                CoreLog.e("[ValtevoMeContentController] Request for url-completion for EMailAction event==null. Returned dummy!");
                return StringProvider.instance().getURL(IStringProvider.URL_EMAIL_SERVLET);
            }

            // otherwise: all good
            String[] fetcherResult = ppc.getNonceProvider().fetchHashedNonceAndSessionID();
            // If no nonce and session pair is available, the email URL is the empty string, not
            // null.
            if (fetcherResult == null) {
                ret = "";
            } else {

                // The query carries traxUsername, hashedNonce, sessionId, subscriptionId, hline
                // and branding, in that order. Only the user name and headline are URL-encoded;
                // the nonce and session values from the fetcher are appended as they are.
                ret = StringProvider.instance().getURL(IStringProvider.URL_EMAIL_SERVLET)
                .concat("?");
                ret = ret.concat( "traxUsername="
                        + Util.urlEncode(ppc.getUserName())
                        + "&" );
                ret = ret.concat( "hashedNonce="
                        + fetcherResult[0]
                        + "&" );
                ret = ret.concat( "sessionId="
                        + fetcherResult[1]
                        + "&" );
                ret = ret.concat( "subscriptionId="
                        + event.getSubscriptionId()
                        + "&" );
                ret = ret.concat( "hline="
                        + Util.urlEncode( event.getHeadline() )
                        + "&" );
                ret = ret.concat( "branding="
                        + DefaultOptions.BRANDING );

                // The link parameter is added only when the on-execute action is a list and the
                // email action's index points to a browser action inside it; a bad reference is
                // logged and the link left out.
                if (event.getOnExecuteAction().getActionType() == PBConstants.ACTION_LIST) {
                    EMailAction eAction = (EMailAction) action;
                    Action[] actions    = ((ActionList)event.getOnExecuteAction()).getActions();
                    if ( eAction.getReferencedWebActionIndex() >= 0
                            && eAction.getReferencedWebActionIndex() < actions.length
                            && actions[eAction.getReferencedWebActionIndex()].getActionType() == PBConstants.ACTION_OPEN_BROWSER) {
                        ret = ret.concat( "&link="
                                + Util.urlEncode(
                                        ((WebAction)actions[eAction.getReferencedWebActionIndex()]).getUrl()
                                )
                        );
                    } else {
                        CoreLog.log(ILogger.ERROR ,"[PushPluginController]: Illegal reference in EmailAction. Link omitted.");
                    }

                }
            }
        } else if (action.getActionType() == PBConstants.ACTION_OPEN_BROWSER) { // web action
            WebAction wa = (WebAction)action;
            // Wildcards are replaced using the service that owns the event; a null event passes a
            // null service.
            ret = ppc.replaceWildCards(
                    ((WebAction)action).getUrl(),
                    (event==null?null:(Service)getChannelToId(event.getSubscriptionId()))
            );

            if(wa.getWebActionType() == PBConstants.WEB_ACTION_PARTNER_TRANSACTION) { // partner transaction
                PartnerTransactionWebActionProperties wap =
                        (PartnerTransactionWebActionProperties)wa.getWebActionProperties();
                PartneringProgram pp = getPartneringProgram(wap.getPartnerProgramID());

                if(pp == null) {
                    if(CoreLog.canLogV()) { CoreLog.v("[ValtevoMeContentController] Tried to exececute partner" +
                            " transaction for unknown partner " + wap.getPartnerProgramID()); }
                } else {
                    // With a known program, the wildcard-expanded URL is URL-encoded and appended
                    // to the program's transaction URL, so the original target becomes part of
                    // that URL. An unknown program leaves the URL unchanged, with only a verbose
                    // log.
                    ret = pp.getTransactionURL() + Util.urlEncode(ret);
                }
            }

            // Authenticated, partner-transaction and tracking actions get credentials appended. If
            // no nonce and session pair can be fetched, the URL is returned without them.
            if(
                    (wa.getWebActionType() == PBConstants.WEB_ACTION_AUTHENTICATED) ||
                    (wa.getWebActionType() == PBConstants.WEB_ACTION_PARTNER_TRANSACTION)                ||
                    (wa.getWebActionType() == PBConstants.WEB_ACTION_TRACKING)
            ) { // web actions that need the user's credentials
                String[] nonceAndSessionID = ppc.getNonceProvider().fetchHashedNonceAndSessionID();
                if(nonceAndSessionID != null) {
                    IBaseSecurityFunctionsProvider secFuncs = BaseSecurityFunctions.getInstance();
                    // Here hashedNonce is not the fetched value itself: it is the hex form of a
                    // signature made from the user name, the password and the first fetched
                    // element. The email branch, by contrast, sends that element directly.
                    String hash = secFuncs.byteArrToHexStr(
                            secFuncs.makeSignature(ppc.getUserName(), ppc.getPassword(),
                                    nonceAndSessionID[0])
                    );

                    // Choosing the separator: a URL with no '?' gets '?', a query that does not
                    // end in '&' gets '&', and one ending in '&' gets nothing. For example,
                    // "x?a=1" becomes "x?a=1&traxUsername=…".
                    if(ret.indexOf('?') < 0) {
                        ret = ret.concat("?");
                    } else if(ret.charAt(ret.length()-1) != '&') {
                        ret = ret.concat("&");
                    }

                    ret = ret.concat(
                            "traxUsername="
                            + Util.urlEncode(ppc.getUserName())
                            + "&"
                    );
                    ret = ret.concat(
                            "hashedNonce="
                            + hash
                            + "&"
                    );
                    ret = ret.concat(
                            "sessionId="
                            + nonceAndSessionID[1]
                            + "&"
                    );
                    ret = ret.concat(
                            "branding="
                            + DefaultOptions.BRANDING
                    );
                    // Tracking URLs also get sid (current time plus the post-incremented counter)
                    // and bm (the billing model from the tracking properties).
                    if (wa.getWebActionType() == PBConstants.WEB_ACTION_TRACKING) { // tracking action
                        ret = ret.concat(
                                "&sid="
                                + (System.currentTimeMillis() + (sequenceNumber ++))
                        );
                        ret = ret.concat("&bm="+((TrackingWebActionProperties)wa.getWebActionProperties()).getBillingModel());
                    }
                }

            }
        }
        return ret;
    }



    /**
     * Shuts down the controller, drops the buffers and shuts down the para service controller.
     */
    public void shutDown(PushPluginController ppc) {
        // Base shutdown runs first, then both buffers are dropped. After that
        // getOriginalReceptionDate returns 0 through its null check, and the para service
        // controller is shut down last.
        super.shutDown(ppc);
        notifiedBuffer  = null;
        readBuffer      = null;
        paraServiceController.shutdown();
    }


    /**
     * load the queues, channels, kept results and para services.
     */
    protected void loadStoredContent() {
        // The queues load before channels and kept results, so any results built during the later
        // steps already see the restored notified times in getOriginalReceptionDate.
        loadQueues();
        loadChannels();
        loadKeepResults();
        paraServiceController.load((ValtevoMeContentStorageAdapter)storageAdapter);
    }

    /**
     * Store all the content.
     */
    protected void storeContent() {
        // Channels, queues, kept results and para services are all stored through the same
        // adapter, which is cast to the type built in buildStorageAdapter.
        storeChannels();
        storeQueues();
        storeKeepResults();
        paraServiceController.store((ValtevoMeContentStorageAdapter)storageAdapter);
    }

    private void storeQueues() {
        ((ValtevoMeContentStorageAdapter)storageAdapter).storeNotifyQueue(notifiedBuffer);
        ((ValtevoMeContentStorageAdapter)storageAdapter).storeReadQueue(readBuffer);
    }

    /**
     * check, if the given incomming event was already shown to the user.
     * @param inQuestion
     * @return
     */
    public boolean wasAlreadyNotified(PushEvent inQuestion) {
        // Unlike getOriginalReceptionDate this does no null check on the buffer, so it can only be
        // called before shutDown.
        return notifiedBuffer.contains(inQuestion.getContentIdentificationCode());
    }

    /**
     * Any non-zero state counts as on. Required services are recalculated only when finished is
     * true, so a caller changing several services can pass false until the last one.
     */
    public void setServiceState(IService serviceToChange, byte nuState, boolean finished) {
        // first, we take care, that we have a good state-on-off switch:
        boolean nowOn = nuState != 0;
        ((Service)serviceToChange).setServiceState(nuState);
        if (finished) {
            setRequiredServices();
        }
        // Switching off marks every event of the service as outdated and notifies its owning
        // channel. Each event's deletion is then scheduled on the traX thread after
        // UNKEEP_TO_DELETE_DELAY rather than done at once.
        if (! nowOn) {
            // we have to delete the associated events in a controlled manner
            PushEvent[] toKill = (PushEvent[])serviceToChange.getEvents();
            // The event list can hold events of child channels. The owner is looked up again only
            // when the subscription ID changes; for example, IDs 7, 7, 9 on service 7 notify the
            // service twice, then child channel 9.
            long lastID = serviceToChange.getID();
            Service currentDaddyService = (Service)serviceToChange;
            for (int i = 0; i < toKill.length; i ++) {
                if (toKill[i].getSubscriptionId() != lastID) {
                    long nuID         = toKill[i].getSubscriptionId();
                    currentDaddyService   = (Service)((Service)serviceToChange).getChildChannelWithID( new Long(nuID));
                    lastID            = nuID;
                }
                toKill[i].setOutdated(true);
                currentDaddyService.notifyListeners_changed(toKill[i], IEventListener.CHANGE_TYPE_UNSPECIFIED);
                // now lets delete them from the result list
                traxThread.executeLater( new ResultDeleteAgent(toKill[i]), ValtevoMeClientConstants.UNKEEP_TO_DELETE_DELAY );
            }
        }
        // do a long-term storeage
        storeChannelsAsynch();
    }





    /**
     * to put the given event into the recent channel.
     * @param toAdd
     */
    public void addEventToRecentEventChannel(IPushEvent toAdd) {
        // The para service controller decides how the event enters the recent channel.
        paraServiceController.handleRecentAction(toAdd);
    }

    /**
     * removes the event with the given id from the recent channel.
     * @param eventID
     */
    public boolean removeFromRecentEventChannel(String eventID) {
        // Returns the para service controller's answer on whether an event with that ID was
        // removed.
        return paraServiceController.removeFromRecent(eventID);
    }


    public void setEventAsFavorite(IPushEvent nuFavorite, boolean favorite) {
        // The favorite flag is passed on unchanged; true adds and false removes, as the para
        // service controller handles it.
        paraServiceController.handleFavoriteChange(nuFavorite, favorite);
    }



    /**
     * the un/pin-method for events.
     * overhands accordingly to the keep-meachnism
     */
    public void pinEvent(IPushEvent toPinEvent, boolean nowPinned) {
        // A null event only logs a warning; no lock is added or removed.
        if(toPinEvent == null) {
            if(CoreLog.canLogW()) { CoreLog.w("[ValtevoMeContentController] Tried to un/pin null event. aborted."); }
        } else {
            PushEvent toPin = (PushEvent)toPinEvent;

            if(nowPinned) {
                // now lets mark the event as read and old
                keepResult(toPin, ValtevoMeClientConstants.KEEP_LOCK_PINNED, true);
                toPin.setReceptionTime(System.currentTimeMillis()); // mark event as old and do not put to new-list
                toPin.setRead(true); // mark as read
                // Added directly rather than through the delayed agent, with the same time to live and
                // the same hashCode key as MarkAsNotifiedAgent.
                notifiedBuffer.add(toPin.hashCode(), ValtevoMeClientConstants.DEFAULT_RENOTIFY_DELAY_MINUTES); // prevent double-view
            } else {
                // Unpinning only removes the pinned keep lock, with UNKEEP_TO_DELETE_DELAY as the
                // delay. The read flag and reception time changed by pinning are not restored.
                removeKeepLock(toPin, ValtevoMeClientConstants.KEEP_LOCK_PINNED, ValtevoMeClientConstants.UNKEEP_TO_DELETE_DELAY);
            }
        }
    }



    /**
     * since the CoreControllers start routine is very limited, we have to have something else here as well!
     * @param ppc
     * @param ppcThread
     * @param traxThread
     * @param storageHandler
     */
	public void init(PushPluginController ppc, SingleCPUThread ppcThread, SingleCPUThread traxThread,
			IStorageHandler storageHandler) {
		// Base init runs first with the threads and storage handler. Then the metadata interpreter
		// is registered, the pull-services dashboard field is subscribed asynchronously with
		// handleDashboardField as handler, required services are calculated, and the para service
		// controller is initialised last.
		super.init(ppc, ppcThread, traxThread, storageHandler);
        ppc.getMetaDataController().addMetaDataInterpreter(metaDataInterpreter);
        addDashboardFieldListenerAsynch(new short[]{FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_PULL_SERVICES}, this);

        setRequiredServices();

        paraServiceController.init();
    }


    /**
     * for the event Engineer
     * @param id
     * @return
     */
    public boolean hasPartneringProgram(short id) {
        // True only if the metadata interpreter currently knows a program with this ID.
        return metaDataInterpreter.getPartneringProgram(id) != null;
    }

    public PartneringProgram getPartneringProgram(short id) {
        // May return null for an unknown ID; requestPushEventCompletion and getUrlToUrlAction both
        // branch on that.
        return metaDataInterpreter.getPartneringProgram(id);
    }

    /**
     * hook for preparing loaded kept results.
     * @param keptResult
     */
    protected void prepareLoadedKeptResult(CoreResult keptResult) {
        if(keptResult instanceof PushEvent) {
            PushEvent event = (PushEvent)keptResult;
            // do nothing for now!
        }
    }

    //***********
    //
    // private methods
    //
    //*************


    private void loadQueues() {
        ((ValtevoMeContentStorageAdapter)storageAdapter).loadNotifyQueue(notifiedBuffer);
        ((ValtevoMeContentStorageAdapter)storageAdapter).loadReadQueue(readBuffer);
    }


    /**
     * A null service or an index outside the service's scopes array is ignored silently. With
     * three scopes, for example, index 2 is accepted and index 3 ignored; an accepted change
     * recalculates required services and schedules channel storage.
     */
    public void changeServiceScope(IService toModify, int nuScopeIndex) {
        if(
                (toModify != null) &&
                (nuScopeIndex >= 0) &&
                (nuScopeIndex < toModify.getScopes().length)
        ) {
            ((Service)toModify).setScopeIndex(nuScopeIndex);
            setRequiredServices();
            storeChannelsAsynch();
        }
    }

    public void resetAllServiceScopes() {
        // Resets the scope index of every channel returned by getServicesCopy, from last to first,
        // then recalculates required services once; no storage is scheduled here.
        if(CoreLog.canLogV()) { CoreLog.v("[ValtevoMeContentConrtoller] resetting service scopes."); }
        final IService[] services = getServicesCopy();
        for(int i = services.length-1; i >= 0; --i) {
            ((CoreChannel)services[i]).resetScopeIndex();
        }
        setRequiredServices();
    }


    //**********
    //
    // some access to the internal buffers by subclasses
    //
    //************
    protected void updateReadBuffer(PushEvent event, int ttl) {
        // The TTL is passed on as given; setEventRead supplies the owning service's read-remember
        // minutes, which annotate sets from timeTillUnread.
        readBuffer.add( event.getContentIdentificationCode(), ttl);
    }

    protected boolean alreadyInReadBuffer(PushEvent event) {
        // Membership in the read buffer is keyed by content identification code, the same key
        // updateReadBuffer uses.
        return readBuffer.contains( event.getContentIdentificationCode() );
    }

    protected long getOriginalReceptionDate(PushEvent event) {
        // Gives 0 after shutDown has dropped the buffer; otherwise it gives the store time the
        // queue holds for the event's content identification code.
        return notifiedBuffer == null ? 0l : notifiedBuffer.getStoreTime(event.getContentIdentificationCode());
    }

    protected void markSoonAsNotified(PushEvent toMark) {
        // Scheduled on the ppc thread after MARK_AS_NOTIFIED_DELAY, with the same agent
        // postUserEvent uses.
        ppcThread.executeLater(new MarkAsNotifiedAgent(toMark), ValtevoMeClientConstants.MARK_AS_NOTIFIED_DELAY);
    }



    //************
    //
    // event interface implementation
    //
    //******************
    public void postUserEvent(long subscriptionID, ClientUserEvent newUserEvent) {
        // The base class handles the event first; ppc is told an event was accepted on every call,
        // and the notified mark is scheduled, not applied inline.
        super.postUserEvent(subscriptionID, newUserEvent);
        ppc.firstEventAccepted();
        // mark the event as notified a bit later
        ppcThread.executeLater(new MarkAsNotifiedAgent(newUserEvent), ValtevoMeClientConstants.MARK_AS_NOTIFIED_DELAY);
    }


    /**
     * The whole replacement array goes to one bulk agent, so all of its events are marked in a
     * single delayed task.
     */
    public void replaceEvents(long serviceID, ClientUserEvent[] allReplaceEvents) {
        super.replaceEvents(serviceID, allReplaceEvents);
        ppc.firstEventAccepted();
        ppcThread.executeLater(new MarkBulkAsNotifiedAgent(allReplaceEvents), ValtevoMeClientConstants.MARK_AS_NOTIFIED_DELAY);
    }

    /**
     * add a new event listener to the given service, or to the root channel if service is null.
     */
    public void addEventListener(IEventListener nuListener, IService service) {
        ((ValtevoMeResultListMultiplexer)(service == null ? this.rootChannel : (CoreChannel)service)
                .getResultListenerMultiplexer()).addEventListener(nuListener);
    }


    /**
     * Remover for event-listeners.
     */
    public void removeEventListener(IEventListener toRemove) {
        // The listener is removed from the root multiplexer directly and also through one channel
        // traverser picked round-robin by lastChannelTraverser modulo the array length. With two
        // traversers, counter values 0, 1, 2 pick traversers 0, 1, 0.
        rootChannel.getResultListenerMultiplexer().removeListener(toRemove);
        this.channelTraverser[(lastChannelTraverser ++) % channelTraverser.length].removeResultListener(rootChannel, toRemove);
    }


    //*******************
    //
    // service listener methods
    //
    //**********************
    public void addServiceListener(IServiceListener nuListener) {
        // A second registration of the same listener is refused with a warning, so each listener
        // is notified once per event.
        if(serviceEventListeners.contains(nuListener)) {
            if(CoreLog.canLogW()) { CoreLog.w("[ValtevoMeContentController] listener tried to re-register: " + nuListener); }
        } else {
            serviceEventListeners.addElement(nuListener);
        }
    }


    private void printServiceListeners()
    {
        // Logs every registered service listener with its index at error level.
        for (int i = 0; i < serviceEventListeners.size(); i ++ ) {
            CoreLog.e(" ** sl "+i+": " +serviceEventListeners.get(i));
        }
    }


    public void removeServiceListener(IServiceListener toRemove) {
        // Removing a listener that is not registered does nothing.
        if(serviceEventListeners.contains(toRemove)) {
            serviceEventListeners.removeElement(toRemove);
        }
    }


    //****************
    //
    // sorting method overhands
    //
    //**************
    public void addEventSortingListener(IEventSortingListener nuListener, IService service) {
        // Both arguments must be non-null, otherwise nothing happens. After the listener is added,
        // the next round-robin traverser triggers a position resort from the root.
        if(
                (service != null) &&
                (nuListener != null)
        ) {
            ((ValtevoMeSortingListenerMultiplexer)((Service)service).getSortingListenerMultiplexer())
            .addSortingListener(nuListener);

            this.channelTraverser[(lastChannelTraverser ++) % channelTraverser.length].triggerPositionResorting(rootChannel);
        }
    }

    public void removeEventSortingListener(IEventSortingListener toRemove) {
        // Removal goes through a round-robin traverser starting at the root channel, not through a
        // single service's multiplexer.
        this.channelTraverser[(lastChannelTraverser ++) % channelTraverser.length].removeEventSortingListener(rootChannel, toRemove);
    }


    //******************
    //
    // service-listener notification-section
    //
    //***********************
    protected void doNotifyChannelListeners_channelAdded(CoreChannel added, boolean done) {
        // Service listeners are called in registration order on the calling thread; the done flag
        // is not used.
        for(int i = 0; i < serviceEventListeners.size(); ++ i) {
            ((IServiceListener)serviceEventListeners.elementAt(i)).handleNewService((IService)added);
        }
    }

    protected void doNotifyChannelListeners_channelChanged(CoreChannel changed) {
        // Each listener receives the changed channel cast to Service.
        for(int i = 0; i < serviceEventListeners.size(); ++ i) {
            ((IServiceListener)serviceEventListeners.elementAt(i)).handleServiceChanged((Service)changed);
        }
    }

    protected void doNotifyChannelListeners_channelRemoved(CoreChannel removed) {
        // Each listener receives the removed channel as an IService.
        for(int i = 0; i < serviceEventListeners.size(); ++ i) {
            ((IServiceListener)serviceEventListeners.elementAt(i)).handleServiceDeleted((IService)removed);
        }
    }

    /**
     * Used only when doAnnotate replaces a placeholder, so listeners can swap the old service for
     * the new one.
     */
    private void notifyServiceListeners_replacedService(IService oldService, IService replacement) {
        for(int i = 0; i < serviceEventListeners.size(); ++ i) {
            ((IServiceListener)serviceEventListeners.elementAt(i)).handleServiceReplaced(oldService, replacement);
        }
    }

    //*******************
    //
    // content controller overwrites
    //
    //******************


    public CoreChannel doAnnotate(PersonalService nowChannel, JSONObject data, boolean isLastChannel) throws JSONException {
        // check if we already have it
        Service updateChannel           = (Service)getChannelToId(nowChannel.getSubscriptionId());
        // Stays null when a new channel has a missing or unsupported type.
        Service ret                     = null;

        // For a known channel, basic and specific annotation run and the type changes only if the
        // data has "type". No placeholder search and no add happen on this path.
        if(updateChannel != null) { // we have it.
            basicAnnotation(updateChannel, data);
            updateChannel.setServiceType((byte)data.optInt("type", updateChannel.getServiceType()));
            annotate(updateChannel, data);
            ret = updateChannel;
        }  else {
            int type = data.optInt("type", Integer.MIN_VALUE);

            // A new channel is rejected when "type" is missing or is 6 or more; for example, type
            // 7 returns null and nothing is added to the tree.
            if(((type >= 6) || (type == Integer.MIN_VALUE))) {
                //ERROR!!!
                ret = null;
            } else { // service will be notified!
                // lets create the service and add it
                Service newService = new Service(nowChannel.getSubscriptionId(), this);
                basicAnnotation(newService, data);
                newService.setServiceType((byte)type);
                annotate(newService, data);

                // When channels start inactive, the new service is switched off before it is
                // added; a placeholder replacement below overrides this with the placeholder's
                // state.
                if(DefaultOptions.CHANNELS_START_AS_INACTIVE) {
                    newService.setServiceState(IService.SERVICE_STATE_OFF);
                }

                ret = newService; // pre-set the return value

                // replace, if already in tree
                boolean alreadyAdded = false;
                // A feed ID of 0 skips the placeholder search and leads straight to a normal add.
                if(newService.getFeedID() != 0) {
                    // look for a placeholder with the same feed
                    placeHolderFinder.reset(newService.getFeedID());
                    channelTraverser[(lastChannelTraverser ++) % channelTraverser.length].traverseChannels(rootChannel, placeHolderFinder);
                    PlaceholderService placeHolder = placeHolderFinder.getFoundPlaceHolder();

                    // The replacement inherits the placeholder's state and deck position and takes
                    // its place under the same parent. The ID index is swapped under its own lock,
                    // and requireds are marked dirty before they are recalculated.
                    if(placeHolder != null) { // replace it with the new service
                        newService.setServiceState(placeHolder.getServiceState());
                        newService.setDeckPosition(placeHolder.getDeckPosition());
                        placeHolder.getParentService().replaceChildChannel(placeHolder, newService);
                        synchronized (channelsIndex) {
                            channelsIndex.put(new Long(newService.getID()), newService);
                            channelsIndex.remove(new Long(placeHolder.getID()));
                        }
                        notifyServiceListeners_replacedService(placeHolder, newService);
                        this.requiredsDirty = true;
                        setRequiredServices();

                        alreadyAdded = true;
                    }
                }

                // Without a placeholder the service is added normally; isLastChannel decides
                // whether required services are set during the add.
                if(!alreadyAdded) {
                    boolean successfullyAdded = addOrUpdateChannel(newService, isLastChannel);

                    if(!successfullyAdded) { // adding failed
                        CoreLog.e("[ValtevoMeContentController] TODO: we need to re-pull the channel!");
                    }
                }

                // The persistent event is announced for every accepted new service, whether it
                // replaced a placeholder or was added, and even when the add failed.
                if(newService.getPersistentEvent() != null) {
                    newService.notifyListeners_new(newService.getPersistentEvent());
                }
            }
        }

        return ret;
    }


    //***************
    //
    // channel annotation
    //
    //***************
    public void annotate(Service service, JSONObject data) throws JSONException {
        // Every key is optional and an absent key leaves the field as it is. A present key with
        // the wrong type makes the getters throw JSONException, which leaves this method and
        // aborts doAnnotate.
        if(data.has("icon")) {
            service.setIconUrl(data.getString("icon"));
        }
        if(data.has("name")) {
            service.setName(data.getString("name"));
        }

        if(data.has("persistentevent")) {
            try {
                // The value is a hex string decoded into bytes and read back as a ClientUserEvent
                // through PBSerialisor. An IOException is logged and the service's earlier
                // persistent event is kept.
                ByteArrayInputStream stream = new ByteArrayInputStream(BaseSecurityFunctions.getInstance().hexStrToByteArr(data.getString("persistentevent")));
                //simple serializing:
                PBSerialisor ser = new PBSerialisor(new DataInputStream(stream), null);
                ClientUserEvent persistentEvent = new ClientUserEvent();
                persistentEvent.deserialize(ser);
                stream.close();

                // we set this now without notification
                service.setPersistentEvent(persistentEvent, false);
            } catch(IOException e) {
                if(CoreLog.canLogE()) { CoreLog.e("[ValtevoMeContentController] failed deserializing persistent event for service " + service + ". ignored."); }
            }
        }

        if(data.has("feed")) {
            // The feed ID is what doAnnotate matches against placeholders when it adds a new
            // service.
            long feedID = data.getLong("feed");
            service.setFeedID(feedID);
        }

        if(data.has("autoSuspend")) {
            service.setAutoSuspendInSleepMode(data.getBoolean("autoSuspend"));
        }

        if(data.has("notification")) {
            service.setNotificationString(data.getString("notification"));
        }

        if(data.has("idToken")) {
            service.setUserToken(data.getString("idToken"));
        }

        if(data.has("configUrl")) {
            service.setConfigurationURL(data.getString("configUrl"));
        }

        if(data.has("queryString")) {
            service.setReactiveQueryString(data.getString("queryString"));
        }

        if(data.has("timeTillUnread")) {
            // Read-remember minutes, used by setEventRead as the TTL of read-buffer entries for
            // this service's events.
            service.setReadRememberTimeMins(data.getInt("timeTillUnread"));
        }

        if(data.has("removable")) {
            service.setRemovable(data.getBoolean("removable"));
        }
    }


    //*****************************
    //
    // frontend-support-methods for deck manager
    //
    //****************************

    public void injectService(Service toAdd) {
        // Added without setting required services, which matches the false passed on.
        addOrUpdateChannel(toAdd, false);
    }

    //*****************************
    //
    // channel-callbacks for some job-finders
    //
    //*****************************

    public void pullChannelUpdated(PullService pullService) {
        // Whether the channel is new is checked before the add; the add itself uses the same
        // ID-keyed lookup.
        final boolean isNew  = getChannelToId(pullService.getID()) == null;
        addOrUpdateChannel(pullService, false);

        // Only a newly added pull channel has its content announced again, as a task on the traX
        // client's thread; updates of known channels skip this.
        if(isNew) {
            // notify the content of the new channel on the traX thread
            this.ppc.getTraXClient().getSingleCPUThread().execute(new ContentReNotifier(pullService));
        }
    }



    public void removeChannel(Service toUnsubscribe) {
        Service daddy = toUnsubscribe.getParentService();

        // A service without a parent cannot be removed and only logs a warning; otherwise it is
        // detached from its parent and channel listeners are told.
        if(daddy == null) {
            if(CoreLog.canLogW()) { CoreLog.w("[AlqoaMeContentController] tried to remove daddy-less service " + toUnsubscribe + ". ignored."); }
        } else {
            daddy.removeChildChannel(toUnsubscribe);
            notifyChannelListeners_channelRemoved(toUnsubscribe);
        }
    }


    /**
     * The returned Vector is the shared collector itself, so the next call empties and refills it.
     * Callers that keep the result must copy it first.
     */
    public synchronized Vector getReferencingParaServices(PushEvent toNotify) {
        this.referencingParaServicesCollector.eventID = toNotify.getId();
        this.referencingParaServicesCollector.collector.removeAllElements();
        // Walks the whole tree from the root, gathering para services that hold a result with the
        // event's ID.
        this.channelTraverser[(lastChannelTraverser ++) % channelTraverser.length].traverseChannels(rootChannel, referencingParaServicesCollector);

        return this.referencingParaServicesCollector.collector;
    }


    public IService[] getServicesCopy() {
        // The cast relies on the top-level channel array being built as Service[] by
        // buildChannelArray.
        return (IService[])getTopLevelChannels();
    }


    public void setSynchingContent(long serviceID, boolean synching) {
        Service channelToId = (Service)getChannelToId(serviceID);

        if(channelToId != null) {
            // A channel found here is set to SYNCHING or SYNCHED. An unknown ID is passed on to
            // topLayer, if there is one.
            channelToId.setSynching(synching ? ISynchingListener.SYNCHING : ISynchingListener.SYNCHED);
        } else if(topLayer != null) { // not ours, hand it over
            // Delegates to topLayer, which can itself hand the ID further up the same way.
            topLayer.setSynchingContent(serviceID, synching);
        }
    }


    protected void notifySynchStateChange(IService changed, byte nuState) {
        synchronized(synchingListener) {
            // Listeners are notified from last to first under the vector's lock, so a registration
            // made on another thread waits until notification ends.
            for(int i = synchingListener.size()-1; i >= 0; --i) {
                ((ISynchingListener)synchingListener.elementAt(i)).handleServiceSynchingChanged(changed, nuState);
            }
        }
    }


    public void resetPartneringPrograms() {
        // Visits every channel in the tree from the root and drops each service's cached partner
        // programs.
        this.channelTraverser[(lastChannelTraverser ++) % channelTraverser.length].traverseChannels(rootChannel, new ChannelTraverser.IChannelChanger() {
            public boolean processChannel(CoreChannel service) {
                ((Service)service).invalidatePartnerPrograms();
                return false;
            }
        });
    }


    public SingleCPUThread getTraXThread() {
        // Fetched from ppc's traX client on each call rather than cached.
        return ppc.getTraXClient().getSingleCPUThread();
    }


    /**
     * handles the personal services dashboard field (id 11) and starts pull jobs for the friends channel.
     */
    public void handleDashboardField(short id, Field field) {
        // Only the pull-services field ID is expected; any other ID is logged as an error. A null
        // field or one that is not a byte field gives an "invalid field" log instead.
        if(id != FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_PULL_SERVICES) {
            if(CoreLog.canLogE()) { CoreLog.e("[ValtevoMeContentController] got an unexpected dashboard field: " + (int)id); }
        } else if((field != null) && (field.getFieldType() == FieldConstants.FIELD_TYPE_BYTES)) {
            PersonalServices personalServices = new PersonalServices();
            // The byte value is deserialised into a PersonalServices holder before its services
            // are scanned.
            Util.readSerialisable(((ByteArrayField)field).getValue(), personalServices,
                    SerialisorFactoryFactory.getInstance());
            int l = personalServices.getServices().length;

            for(int i = 0; i < l; ++i) {
                PersonalService nowPService = personalServices.getServices()[i];

                if(nowPService.getSubscriptionId() == FriendsCheckinsService.FRIENDS_CHANNEL_ID) {
                    PullService friendsService = (PullService)getChannelToId(FriendsCheckinsService.FRIENDS_CHANNEL_ID);

                    // A friends pull job is queued when no friends channel exists yet or its
                    // content version differs from the transaction ID. For example, version 4 with
                    // transaction 5 queues a job, and equal values queue nothing.
                    if((friendsService == null) || (friendsService.getContentVersionID() != nowPService.getTransactionId())) {
                        SocialController sc = (SocialController)ppc.getSocialController();
                        sc.addJob(new FriendsChannelPullJob(this, sc, nowPService));
                    }
                } else {
                    // Every other subscription ID only logs a warning.
                    CoreLog.w("[ValtevoMeContentController] got a not yet supported PullService: "
                            + nowPService.getSubscriptionId());
                }
            }
        } else if(CoreLog.canLogE()) {
            CoreLog.e("[ValtevoMeContentController] got an invalid dashboard field: " + (int)id);
        }
    }


    /**
     * Traversal visitor that fills collector with para services holding a result for eventID;
     * getReferencingParaServices sets both before each walk.
     */
    private static class ReferencingParaServicesCollector implements ChannelTraverser.IChannelChanger {
        public String   eventID     = "";
        public Vector   collector   = new Vector();

        public boolean processChannel(CoreChannel service) {
            Service nowService = (Service)service;

            // Collects para services that hold a result with the given event ID.
            if(
                    (nowService.getServiceType() == PBConstants.SERVICE_TYPE_PARA)  &&
                    (nowService.getResult(eventID) != null)
            ) {
                collector.addElement(nowService);
            }

            // Returns false for every channel, including matches.
            return false;
        }
    }

    /**
     * Listener with no behaviour, attached only for the length of one read in getPinnedEvents and
     * getRecentEvents to force a resort.
     */
    private static IEventSortingListener dummySortingListener = new IEventSortingListener() {
        public void handleResorting(IService changedService) {
            // dynamically do nothing
        }
    };


    /**
     * Delayed task that puts one event into notifiedBuffer with DEFAULT_RENOTIFY_DELAY_MINUTES as
     * its lifetime; it runs on the ppc thread.
     */
    private class MarkAsNotifiedAgent implements Runnable {
        private ClientUserEvent toMarkAsNotified;


        public MarkAsNotifiedAgent(ClientUserEvent toMarkAsNotified)
        {
            this.toMarkAsNotified = toMarkAsNotified;
        }


        public void run() {
            // Keyed by the event's hashCode. wasAlreadyNotified and
            // getOriginalReceptionDate look entries up by content identification code.
            notifiedBuffer.add(
                    toMarkAsNotified.hashCode(),
                    ValtevoMeClientConstants.DEFAULT_RENOTIFY_DELAY_MINUTES
            );
        }
    }

    private class MarkBulkAsNotifiedAgent implements Runnable {
        private ClientUserEvent[] toMarkAsNotified;


        public MarkBulkAsNotifiedAgent(ClientUserEvent[] toMarkAsNotified)
        {
            this.toMarkAsNotified = toMarkAsNotified;
        }


        public void run() {
            // Adds every event of the batch, from last to first, with the same lifetime and key as
            // the single-event agent.
            for(int i = toMarkAsNotified.length-1; i>= 0; --i)
            notifiedBuffer.add(
                    toMarkAsNotified[i].hashCode(),
                    ValtevoMeClientConstants.DEFAULT_RENOTIFY_DELAY_MINUTES
            );
        }
    }

    /**
     * Task run on the traX client thread that asks a newly added pull service to announce its
     * content.
     */
    private static class ContentReNotifier implements Runnable {
        private final PullService pullService;



        public ContentReNotifier(PullService pullService) {
            this.pullService = pullService;
        }



        public void run() {
            pullService.notifyContent();
        }
    }

    /**
     * Visitor used by doAnnotate to find the placeholder with a given feed ID. The type is checked
     * before the cast, so non-placeholder channels are never cast to PlaceholderService.
     */
    private class PlaceHolderFinder implements ChannelTraverser.IChannelChanger {
        private long                feedID;
        private PlaceholderService  foundPlaceholder;


        public boolean processChannel(CoreChannel service) {
            // False keeps non-matching channels from being reported as found; a match sets
            // foundPlaceholder and returns true.
            boolean ret = false;

            if(
                    (((Service)service).getServiceType() == PBConstants.SERVICE_TYPE_PLACE_HOLDER) &&
                    ((PlaceholderService)service).getFeedID() == feedID
            ) {
                this.foundPlaceholder = (PlaceholderService)service;
                ret                   = true;
            }

            return ret;
        }


        /**
         * Must be called before each traversal, so a placeholder left over from an earlier search
         * is not reported again.
         */
        public void reset(long feedID) {
            this.feedID           = feedID;
            this.foundPlaceholder = null;
        }


        public PlaceholderService getFoundPlaceHolder() {
            return foundPlaceholder;
        }
    }

    /**
     * Adds the terms block once the string cache has loaded the terms. The loaded string's ID is
     * used as the terms ID, because the request in requestPushEventCompletion asked for the string
     * by terms ID.
     */
    private class TermsContentBlockWaiter implements IStringWaiter {
        private final PushEvent pushEvent;


        public TermsContentBlockWaiter(PushEvent pushEvent) {
            this.pushEvent = pushEvent;
        }

        public void handleStringLoaded(int stringID, String loadedString) {
            addTermsContentBlock(this.pushEvent, stringID, loadedString);
        }
    }

    /**
     * Holds the event and its address block until the location cache finds an address for the
     * event's position.
     */
    private class AddressWaiter implements ILocationStringWaiter {
        private final IPushEvent        toComplete;
        private final GuiAddressContentBlock addressBlock;


        public AddressWaiter(IPushEvent toComplete, GuiAddressContentBlock b) {
            this.toComplete   = toComplete;
            this.addressBlock = b;
        }

        /**
         * The found coordinate is not used; the address goes to updateAddressBlock, the same
         * method the immediate path uses.
         */
        public void handleLocationStringFound(Coord coord, IAddress address) {
            updateAddressBlock(this.toComplete, this.addressBlock, address);
        }
    }
}
