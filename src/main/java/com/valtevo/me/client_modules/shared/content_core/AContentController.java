/*
 * Keeps a tree of content channels under a synthetic root channel, each channel holding results,
 * and acts as one layer of a protocol stack between topLayer above and subLayer below. Channels
 * enter from storage during init, from service lists through setServices and
 * annotate/addOrUpdateChannel, and are cached by ID in channelsIndex, while tree-wide work goes
 * through four ChannelTraversers picked in turn. The services its own channels need are merged
 * with those requested from above and pushed to subLayer, recomputed whenever channels, sleep mode
 * or awake locks change. It also tracks the latest position fix, manages keep locks and awake
 * locks on results and channels, and persists channels and kept results through the subclass's
 * storage adapter, deferring work to the ppc and trax threads. init must run before any storage or
 * threaded call, and shutDown detaches the controller, stores content and drops its references.
 */
package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.me.client_modules.shared.ChannelTraverser;
import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IContentStackElement;
import com.valtevo.me.client_modules.shared.IDashboardFieldListener;
import com.valtevo.me.client_modules.shared.IPluginController_SAP_Protocol;
import com.valtevo.me.client_modules.shared.IProtocol_SAP_PluginController;
import com.valtevo.me.client_modules.shared.ISleepModeListener;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ReusableObjects;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract controller for all content-related matters which are common to 
 * all client modules.
 * 
 * Storage access is left to the subclasses.
 */
public abstract class AContentController implements IContentStackElement, PositionListener, IPositionCache, ISleepModeListener{
  
  /**
   * Sentinel for a channel without a parent. It equals Long.MIN_VALUE, which addOrUpdateChannel
   * also compares against, so both constants must stay distinct from real IDs and from
   * each other.
   */
  public static final long NO_PARENT_ID = Long.MIN_VALUE;
  
  /**
   * ID of the synthetic root channel; it is never put into channelsIndex, so every lookup method
   * checks for it explicitly and returns rootChannel.
   */
  public static final long ROOT_CHANNEL_ID = Long.MIN_VALUE +1;
  
  /**
   * Marker deck position for a channel that has no position yet; addOrUpdateChannel replaces it
   * with the stored dashboard index or 888.
   */
  protected static final short UNDEFINED_DECK_POSITION = -32766;
  
  /**
   * Layer above; unknown services and events are passed up to it, and it receives the filtered
   * service list from setServices.
   */
  protected IPluginController_SAP_Protocol topLayer;
  
  /**
   * Layer below; receives the merged required-services lists and the dashboard field listeners.
   */
  protected IProtocol_SAP_PluginController subLayer;
  
  /**
   * Thread used for deferred storage and for delayed result deletion.
   */
  protected SingleCPUThread ppcThread;
  /**
   * Thread on which required services are recomputed and dashboard listeners are added.
   */
  protected SingleCPUThread traxThread;
  
  protected IStorageHandler storageHandler;
  /**
   * Built from storageHandler by the subclass in init; stays null until then, which storeChannels
   * and shutDown check.
   */
  protected AContentStorageAdapter storageAdapter;
  
  /**
   * Starts with a position of (0,0) from the constructor until init or the first fix replaces it.
   */
  protected PositionUpdate lastUpdate = new PositionUpdate();
  protected int lastPositionID = 0; // hence, an ID of 0 means no position fix has been received yet
  /**
   * Cached accuracy; a negative value means it must be recomputed from lastUpdate on the next
   * read.
   */
  private float latestPositionAccuracy;
  
  /**
   * Ever-growing counter; taken modulo the traverser count to pick the next ChannelTraverser, e.g.
   * counter 6 with 4 traversers selects traverser 2.
   */
  protected int 
    lastChannelTraverser = 0;
  
  /**
   * Service IDs and parallel scope codes required by this controller's own channels, rebuilt by
   * recomputeLocalRequireds.
   */
  protected long[] myLastRequiredServices = ReusableObjects.longArrayDummy;
  protected byte[] myLastRequiredScopes = ReusableObjects.byteArrayDummy;
  
  /**
   * Service IDs and parallel scopes last requested by the layer above; appended after the local
   * ones when combining.
   */
  protected long[] topLastRequiredServices = ReusableObjects.longArrayDummy;
  protected byte[] topLastRequiredScopes = ReusableObjects.byteArrayDummy;
  
  /**
   * True while the sleep mode is 2 or higher; changes which channels count as required.
   */
  protected boolean isHibernating = false;
 
  /**
   * Position resorting after a fix runs only while this count is above zero.
   */
  protected int overallSortingListeners = 0; 
  
  /**
   * Maps Long channel ID to CoreChannel as a lookup cache over the channel tree; set to null by
   * shutDown.
   */
  protected Hashtable channelsIndex = new Hashtable();
  /**
   * Maps Long channel ID to a Short dashboard position as given by the server or storage.
   */
  protected Hashtable dashboardSorting = new Hashtable();
  
  /**
   * Set when channels are annotated so the next required-services update recomputes the local
   * lists first.
   */
  protected boolean requiredsDirty = true;
  
  /**
   * do not iterate channels directly, they might change mid-process.
   */
  protected CoreChannel rootChannel;
  
  /**
   * Fixed pool of four traversers; each tree-wide operation takes the next one in turn.
   */
  protected ChannelTraverser channelTraverser[];
  
  public AContentController(){
    // buildChannel is abstract and runs here during superclass construction, so a subclass
    // override must not depend on the subclass's own instance fields.
    rootChannel =  buildChannel(ROOT_CHANNEL_ID);
    lastUpdate.setPosition(new Coord(0.0, 0.0));
    channelTraverser = new ChannelTraverser[4];
    for (int i = 0; i < channelTraverser.length; i++) {
      channelTraverser[i] = new ChannelTraverser();
    }
  }
  
  /**
   * inits references & loads stored channels +events.
   */
  public void init(PushPluginController ppc, SingleCPUThread ppcThread, SingleCPUThread traxThread, IStorageHandler storageHandler) {
    // Takes over the core's latest position so that caches built during loading see a real
    // position instead of (0,0).
    Coord corePosition = ppc.getLatestPosition();
    if (corePosition != null) {
      lastUpdate.setPosition(corePosition); // important for caching inits.
    }
    ppc.addSleepModeListener(this);
    this.ppcThread = ppcThread;
    this.traxThread = traxThread;
    this.storageHandler = storageHandler;
    // The adapter must exist before loadStoredContent, because loading reads through it.
    storageAdapter = buildStorageAdapter(storageHandler);
    
    // Registered only after the fields above are set, so incoming fixes find a ready controller.
    ppc.addInternalLocationListener(this);
    
    loadStoredContent();
  }
  
  /**
   * Implemented by subclasses to read channels and kept results through storageAdapter; called
   * once at the end of init.
   */
  protected abstract void loadStoredContent();
  
  
  public IPluginController_SAP_Protocol getElementAtop() {
    return topLayer;
  }

  public IProtocol_SAP_PluginController getElementBelow() {
    return subLayer;
  }
  
  public void setElementAtop(IPluginController_SAP_Protocol top) {
    topLayer = top;
  }

  public void setElementBelow(IProtocol_SAP_PluginController below) {
    subLayer = below;
  }
  
  //
  // PositionCaches
  //
  
  public Coord getLatestPosition() {
    return lastUpdate.getPosition();
  }

  public int getLastPositionID() {
    return lastPositionID;
  }
  
  //
  // PositionListener
  //
  public void newPositionFix(PositionUpdate pu) {
    // Fixes without a position are ignored entirely, so neither the ID nor the cached accuracy
    // change.
    if (pu.getPosition() != null) {
      // Increments on each accepted fix, so callers can compare IDs to see whether the position
      // has changed since they last read it.
      lastPositionID++;
      lastUpdate = pu;
      // Invalidates the accuracy cache; getLatestPositionAccuracy recomputes it lazily from the
      // new update.
      latestPositionAccuracy = -1;
      if (overallSortingListeners > 0) {
        // Resorting is skipped while no sorting listeners are registered, which avoids a tree
        // traversal on every fix.
        channelTraverser[lastChannelTraverser++ % channelTraverser.length].triggerPositionResorting(rootChannel);
      }
    }
  }

  
  public void handleSleepModeChanged(byte nuMode) {
    // Modes 0 and 1 count as awake; 2 and above count as hibernating.
    boolean hibernate = (nuMode >= 2);
    // Required services are only recomputed when the hibernation state actually flips, not on
    // every mode change.
    if (hibernate != isHibernating) {
      setRequiredServices();
    }
    isHibernating = hibernate;
  }
  
  public float getLatestPositionAccuracy() {
    // Any negative value, including the -1 set on each new fix, triggers recomputation.
    if (latestPositionAccuracy < 0) {
      computeLatestPositionAccuracy();
    }
    return latestPositionAccuracy;
  }

  private void computeLatestPositionAccuracy() {
    // Reads the confidence radius field of the last update; a missing field yields an accuracy of
    // 0.
    IntField intField = PositionUpdateFieldManager.getConfidenceMeters(lastUpdate);
    if (intField == null) {
      latestPositionAccuracy = 0;
    }else {
      latestPositionAccuracy = intField.getValue();
    }
  }
  
  //
  // General stuff
  //
  
  public CoreChannel annotate(PersonalService nowAnnotated, JSONObject currentChannelJSON, int dashboardIndex, boolean isLastChannel) throws JSONException {
    Long key;
    // The dashboard index is recorded before doAnnotate, so addOrUpdateChannel can already read it
    // as the start position of a new channel.
    dashboardSorting.put((key = new Long(nowAnnotated.getSubscriptionId())), new Short((short)dashboardIndex));
    CoreChannel ret = doAnnotate(nowAnnotated, currentChannelJSON, isLastChannel);
    // A non-null result means a channel was built or updated, so the local required-services lists
    // are marked for recomputation.
    if (ret != null) {
      requiredsDirty = true;
    }else {
      // A failed annotation leaves no sorting entry behind.
      dashboardSorting.remove(key);
    }
    return ret;
  }
  
  /**
   * Implemented by subclasses to build or update the channel for a service from its JSON; returns
   * null on failure.
   */
  public abstract CoreChannel doAnnotate(PersonalService nowAnnotated, JSONObject currentChannelJSON, boolean isLastChannel) throws JSONException;
  
  
  /**
   * Copies the common JSON keys onto a channel; each key is optional and an absent key leaves the
   * matching channel value untouched.
   */
  public void basicAnnotation(CoreChannel toAnnotate, JSONObject data) throws JSONException {
    if (data.has("parent")) {
      toAnnotate.setParentChannelID(data.getLong("parent"));
    }
    if (data.has("eventSorting")) {
      // For example "3,1,2" becomes the priorities {3, 1, 2}; a single non-numeric entry replaces
      // the whole array with {-1}.
      String[] splits = Utilities.split(data.getString("eventSorting"), ',');
      byte[] sortingPriorities = new byte[splits.length];
      try {
        for (int j = 0; j < sortingPriorities.length; j++) {
          sortingPriorities[j] = Byte.parseByte(splits[j]);
        }
      }catch (NumberFormatException e) {
        if (CoreLog.canLogW()) CoreLog.w("[ContentController] creating sorting priorities failed for channel " + toAnnotate + ". Set to default: distance.");
        sortingPriorities = new byte[] {-1};
      }
      toAnnotate.setSortingPriorities(sortingPriorities);
    }
    if (data.has("tags")) {
      JSONArray jsonArray = data.getJSONArray("tags");
      String[] tags = new String[jsonArray.length()];
      for (int i = 0; i < tags.length; i++) {
         tags[i] = jsonArray.getString(i);
      }
      toAnnotate.setTags(tags);
    }
  
    // scopes are given as "value:label" pairs, separated by ';'
    if (data.has("scopes")) {
      // For example "1:Near;2:Far" yields two scopes, 1 labelled "Near" and 2 labelled "Far"; an
      // entry without exactly one ':' is logged and skipped.
      String[] scopeStrings = Utilities.split(data.getString("scopes"), ";");
      Vector scopesVector = new Vector();
      int j;
      for (j = 0; j < scopeStrings.length; j++) {
        String[] valueLabelSplit = Utilities.split(scopeStrings[j], ":");
        if (valueLabelSplit.length != 2) {
          if (CoreLog.canLogW()) CoreLog.w("[ContentController] parsing scope failed: " + scopeStrings[j]);
        }else {
          scopesVector.addElement(
              new CoreChannel.Scope(Byte.parseByte(valueLabelSplit[0]), valueLabelSplit[1]));
        }
      }
      CoreChannel.Scope[] scopes = new CoreChannel.Scope[scopesVector.size()];
      for (j = 0; j < scopes.length; j++) {
        scopes[j] = (CoreChannel.Scope)scopesVector.elementAt(j);
      }
      toAnnotate.setScopes(scopes);
    }
    if (data.has("defScope")) {
      // Only the presence of "defScope" is checked; its value is not read and both indexes are set
      // to the first scope.
      toAnnotate.setDefaultScopeIndex((byte)0);
      toAnnotate.setScopeIndex((byte)0);
    }
  }
  
  public CoreChannel getChannelToId(long ID) {
    // Returns null once shutDown has cleared channelsIndex; otherwise the root ID is answered
    // directly and any other ID goes through the cached lookup.
    return channelsIndex == null ? null : (ID == ROOT_CHANNEL_ID ? rootChannel : getChannelToKey(new Long(ID)));
  }
  
  
  public CoreChannel[] getServicesWithTag(String tag) {
    // Walks the whole tree with one traverser, letting the collector gather every channel carrying
    // the tag; the result array is empty if none match.
    TagCollector collector = new TagCollector(tag);
    channelTraverser[lastChannelTraverser++ % channelTraverser.length].traverseChannels(rootChannel, collector);
    int count = collector.findings.size();
    CoreChannel[] ret = buildChannelArray(count);
    for (int i = 0; i < count; i++) {
      ret[i] = (CoreChannel)collector.findings.get(i);
    }
    return ret;
  }
  
  public CoreChannel getChannelToIDobject(Long ID) {
    // Same as getChannelToId but takes a boxed ID; a null ID returns null.
    return ID == null ? null : (ID.longValue() == ROOT_CHANNEL_ID ? rootChannel : getChannelToKey(ID));
  }
  
  /**
   * Looks the channel up in the index first, falls back to searching the channel tree
   * and caches the result in the index.
   */
  public CoreChannel getChannelToKey(Long key) {
    CoreChannel ret = (CoreChannel)channelsIndex.get(key);
    boolean found = (ret != null);
    if (!found) {
      // A tree search is needed for channels not yet in the index; misses are not cached, so a
      // missing ID is searched again on every call.
      ret = rootChannel.getChildChannelWithID(key);
    }
    if (!found && ret != null) {
      channelsIndex.put(key, ret);
    }
    return ret;
  }
  
  public CoreChannel findServiceByFeedID(long feedID) {
    // Searches the tree through the next traverser; which channel is returned for duplicate feed
    // IDs depends on that traverser.
    return channelTraverser[lastChannelTraverser++ % channelTraverser.length].findChannelWithFeedID(rootChannel, feedID);
  }
  
  
  public void shutDown(PushPluginController ppc) {
    // Listeners are removed first so no fix or sleep-mode change reaches the controller while it
    // is being torn down.
    ppc.removeSleepModeListener(this);
    ppc.removeInternalLocationListener(this);
    try {
      if (storageAdapter != null && rootChannel != null) {
        // Storage failures are logged and swallowed, so shutdown always proceeds to release the
        // references below.
        storeContent();
      }
    }catch (Exception e) {
      if (CoreLog.canLogE()) CoreLog.e("ERROR storing data during shutdown !");
    }
    storageHandler = null;
    rootChannel = null;
    channelTraverser = null;
    if (channelsIndex != null) channelsIndex.clear();
    channelsIndex = null; 
    
    // The shutdown cascades down the stack only when the layer below is itself a stack element.
    if (subLayer != null && subLayer instanceof IContentStackElement) {
      ((IContentStackElement)subLayer).shutDown(ppc);
    }
    subLayer = null;
    topLayer = null;
  }
  
  protected abstract void storeContent();

  /**
   * never null, but array can have length 0, if there's no services.
   */
  public CoreChannel[] getTopLevelChannels(){
    // After shutDown the root is null, which still yields an empty array.
    if (rootChannel == null) {
      return buildChannelArray(0);
    }else {
      CoreChannel[] childChannels = rootChannel.getChildChannels();
      if (childChannels == null) return buildChannelArray(0);
      else return childChannels;
    }
  }
  
  /**
   * Adds a keep lock to a result and notifies its owner; returns true if the result already had
   * the lock or now holds it, false if it has no owner or its owner does not hold it.
   */
  public boolean keepResult(CoreResult toKeep, byte keepLock, boolean triggerStorage) {
    if (toKeep == null) return false;
    if (toKeep.hasKeepLocks(keepLock)) {
      if (CoreLog.canLogW()) CoreLog.w("[AContentController] Tried to keep (" + keepLock
          + ") an already kept event: " + toKeep.getId() + ". ignored.");
      return true;
    }
    toKeep.setKeepLocks(keepLock);
    // The owner is the channel whose ID equals the result's subscription ID.
    CoreChannel owner = getChannelToIDobject(toKeep.getSubscriptionIDobject());
    if (owner == null) {
      if (CoreLog.canLogE()) CoreLog.e("[AContentController] Tried to keep event without owner: " + 
          toKeep.getSubscriptionIDobject() + ". Ignored.");
      return false;
    }
    if (owner.getCoreResult(toKeep) == null) {
      toKeep.clearKeepLocks(keepLock); // result is not held by its owner, so undo the lock
      return false;
    }else {
      // Listeners are told the result changed so views can reflect the new lock.
      owner.notifyListeners_changed(toKeep, IEventListener.CHANGE_TYPE_UNSPECIFIED);
      // Storage is delayed and runs on ppcThread, so several locks set in a row can be stored by
      // later runs of the same request.
      if (triggerStorage) storeKeepEventsAsynch();
      return true;
    }
  }
  
  /**
   * Removes the lock from every result of the channel using the same deletion delay for each.
   */
  public void removeAllKeepLocks(CoreChannel channel, byte toRemove, int deleteDelay) {
    CoreResult[] results = channel.getResults();
    for (int i = 0; i < results.length; i++) {
      removeKeepLock(results[i], toRemove, deleteDelay);
    }
  }
  
  /**
   * Removes one keep lock and deletes the result if it ends up with no locks and outdated; a
   * negative delay deletes at once on the calling thread, otherwise deletion is queued on
   * ppcThread after the delay.
   */
  public void removeKeepLock(CoreResult removeFrom, byte keepLock, int delayUntilAutoRemoval) {
    if (removeFrom == null) {
      if (CoreLog.canLogW()) CoreLog.w("[AContentController] Tried to remove keepLock " + keepLock
          + " from null result. ignored.");
      return;
    }
    if (!removeFrom.hasKeepLocks(keepLock)) {
      if (CoreLog.canLogW()) CoreLog.w("[AContentController] Tried to remove missing keepLock " + keepLock 
          + " from result: " + removeFrom.getId() + ". ignored.");
      return;
    }
    removeFrom.clearKeepLocks(keepLock);
    CoreChannel owner = getChannelToIDobject(removeFrom.getSubscriptionIDobject());
    if (owner != null) {
      owner.notifyListeners_changed(removeFrom, IEventListener.CHANGE_TYPE_UNSPECIFIED);
    }else {
      if (CoreLog.canLogW()) CoreLog.w("[AContentController] Tried to remove keepLock from ownerless event. Weird and ignored.");
    }
    if (!removeFrom.hasKeepLocks() && removeFrom.isOutdated()) {
      if (CoreLog.canLogV()) CoreLog.v("[AContentController] removing un-locked, outdated event: " + removeFrom);
      if (delayUntilAutoRemoval < 0) {
        // Deletion runs through ResultDeleteAgent in both branches, so the lock and outdated
        // checks are repeated at deletion time.
        new ResultDeleteAgent(removeFrom).run();
      }else {
        ppcThread.executeLater(new ResultDeleteAgent(removeFrom), delayUntilAutoRemoval);
      }
    }
    // Kept results are stored after every accepted removal, whether or not the result was deleted.
    storeKeepEventsAsynch();
  }

  private void storeKeepEventsAsynch() {
    // Storage is deferred by 150 on ppcThread rather than done inline in the caller.
    ppcThread.executeLater(new Runnable() {
      public void run() {
        storeKeepResults();
      }
    }, 150);
  }
  
  /**
   * @param ids filter for results with these IDs; nothing is collected if null or empty.
   * @param collector receives the matching results.
   */
  public void getResultsWithIds(Hashtable ids, Vector collector) {
    // The empty-filter check avoids a tree traversal that could not find anything.
    if (ids == null || ids.size() < 1) return;
    channelTraverser[lastChannelTraverser++ % channelTraverser.length].collectResultsWithIds(rootChannel, ids, collector);
  }

  public CoreResult[] getKeptResults() {
    // The traverser decides which results count as kept; the vector is copied into a
    // subclass-typed array.
    Vector retVector = channelTraverser[lastChannelTraverser++ % channelTraverser.length].collectResultsToStore(rootChannel);
    CoreResult[] retArray = buildResultArray(retVector.size());
    for (int i = 0; i < retArray.length; i++) {
      retArray[i] = (CoreResult)retVector.elementAt(i);
    }
    return retArray;
  }
  
  protected void storeKeepResults() {
    // Writes every currently kept result, replacing nothing selectively; it is driven by
    // storeKeepEventsAsynch.
    storageAdapter.storeResults(getKeptResults());
  }

  public abstract CoreResult[] buildResultArray(int size);

  /**
   * Restores kept results and hands them to their owning channels in bulks of consecutive results
   * with the same subscription ID, marking each as outdated.
   */
  protected void loadKeepResults() {
    if (storageHandler == null) return;
    CoreResult[] loadedEvents = storageAdapter.loadResults();
    if (loadedEvents != null && loadedEvents.length > 0) {
      long lastOwnerID = -1;
      CoreChannel lastOwner = null;
      int i;
      // Finds the first loaded result whose owner exists; results before it are dropped.
      for (i = 0; i < loadedEvents.length && lastOwner == null; i++) {
        lastOwner = getChannelToId((lastOwnerID = loadedEvents[i].getSubscriptionId()));
      }
      // The loop increments once more after finding the owner, so this step points back to that
      // first owned result; if none was found the method logs and stops.
      i--; // step back to the first event with a known owner
      if (lastOwner == null) {
        CoreLog.e("[ValtevoMeContentController] NO service owner found for kept events! aborted.");
      }else {
        Vector collector = new Vector();
        for (; i < loadedEvents.length; i++) {
          CoreResult current = loadedEvents[i];
          current.setOutdated(true);
          prepareLoadedKeptResult(current);
          // A new subscription ID flushes the collected bulk to the previous owner; e.g. IDs
          // 5,5,7,5 give bulks [5,5], [7] and [5].
          if (current.getSubscriptionId() != lastOwnerID) {
            if (lastOwner != null) {
              CoreResult[] currentBulk = buildResultArray(collector.size());
              collector.copyInto(currentBulk);
              lastOwner.addResultsAndNotify(currentBulk);
            }
            collector.removeAllElements();
            lastOwnerID = current.getSubscriptionId();
            lastOwner = getChannelToId(lastOwnerID);
            if (lastOwner == null) {
              CoreLog.e("[ValtevoMeContentController] Missing service for loaded pinned event! ignored.");
              // When the owner is missing, lastOwner stays null, so results collected for that ID
              // are cleared at the next flush without being delivered.
              continue;
            }
          }
          collector.addElement(current);
        }
        // Delivers the final bulk, since the loop only flushes on an ID change.
        CoreResult[] currentBulk = buildResultArray(collector.size());
        collector.copyInto(currentBulk);
        if (lastOwner != null) lastOwner.addResultsAndNotify(currentBulk);
      }
    }
  }
  
  /**
   * Hook called for each loaded kept result after it is marked outdated and before it is handed to
   * its owner.
   */
  protected void prepareLoadedKeptResult(CoreResult keptResult){
    // optional override here.
  }

  public void setAwakeLocks(CoreChannel channel, byte locks) {
    if (CoreLog.canLogE()) CoreLog.e("[AContentController] setAwakeLock " + locks + " for " + channel);
    if (channel == null) return;
    // Setting locks the channel already has is a no-op, so required services are not recomputed.
    if (channel.hasAwakeLocks(locks)) return;
    boolean hadPreviousLocks = channel.hasAwakeLocks();
    channel.setAwakeLocks(locks);
    // Required services change only in hibernation and only when the channel goes from having no
    // awake lock to having one.
    if (isHibernating && hadPreviousLocks != channel.hasAwakeLocks()) {
      setRequiredServices();
    }
  }
  
  public void clearAwakeLocks(CoreChannel channel, byte locks) {
    // Clearing locks the channel does not have is ignored.
    if (channel == null || !channel.hasAwakeLocks(locks)) return;
    boolean hadPreviousLocks = channel.hasAwakeLocks();
    channel.clearAwakeLocks(locks);
    // Mirrors setAwakeLocks: recomputation happens only in hibernation and only when the channel
    // loses its last awake lock.
    if (isHibernating && hadPreviousLocks != channel.hasAwakeLocks()) {
      setRequiredServices();
    }
  }

  /**
   * Subclass factory for a channel with the given ID; also used by the constructor for the root.
   */
  protected abstract CoreChannel buildChannel(long id);

  protected abstract CoreChannel buildEmptyChannel(short deckPosition);

  
  /**
   * Flattens the whole tree below the root and stores it as one array; does nothing until init has
   * built the adapter.
   */
  public synchronized void storeChannels() {
    if (storageAdapter != null) {
      Vector allChildren = rootChannel.getAllChildChannels();
      CoreChannel[] toStore = buildChannelArray(allChildren.size());
      allChildren.copyInto(toStore);
      storageAdapter.storeChannels(toStore);
    }
  }

  protected abstract CoreChannel[] buildChannelArray(int size);

  /**
   * Adds stored channels to the tree in array order, so a parent must come before its children for
   * them to attach.
   */
  public void loadChannels() {
    CoreChannel[] loadedChannels = storageAdapter.loadChannels();
    if (loadedChannels != null && loadedChannels.length > 0) {
      int channelCount = loadedChannels.length;
      for (int i = 0; i < channelCount; i++) {
        CoreChannel currentLoaded = loadedChannels[i];
        Long key = new Long(currentLoaded.getID());
        // The dashboard position is recorded even for channels skipped as duplicates below.
        dashboardSorting.put(key, new Short(currentLoaded.getDeckPosition()));
        if (rootChannel.getChildChannelWithID(key) != null) {
          if (CoreLog.canLogW()) CoreLog.w("Loaded an already added service (ID: " + key +"). ignored");
          continue;
        }
        long parentID = loadedChannels[i].getParentChannelID();
        // Channels without a parent or with the root as parent become top-level channels.
        if (parentID == NO_PARENT_ID || parentID == ROOT_CHANNEL_ID) {
          rootChannel.addChildChannel(loadedChannels[i]);
        }else {
          // The parent comes from the loaded channel itself, not from the ID index; if it cannot
          // be resolved the channel is skipped.
          CoreChannel parentChannel = loadedChannels[i].getParentChannel();
          if (parentChannel == null) {
            if (CoreLog.canLogW()) CoreLog.w("Loaded a channel with missing parent. ignored");
            continue;
          }else {
            parentChannel.addChildChannel(loadedChannels[i]);
          }
        }
        // The last-one flag is true only for the final array element, even if that element was
        // skipped, in which case no call carries it.
        notifyChannelListeners_channelAdded(loadedChannels[i], (i == channelCount - 1));
      }
    }
  }
  
  /**
   * Applies a new child order to the root (null parent) or a bundle, but only if it differs from
   * the current one, then stores channels asynchronously.
   */
  public void setSorting(CoreChannel bundleParent, long[] services, short[] positions) {
    CoreChannel[] originalSorting;
    if (bundleParent == null) {
      originalSorting = rootChannel.getChildChannels();
    }else {
      originalSorting = bundleParent.getChildChannels();
    }
    if (originalSorting == null) return;
    // A difference is a changed child count or any child whose ID is listed with a different
    // position; e.g. children 4@0 and 9@1 against services {9,4} positions {0,1} differ. Children
    // whose ID is not listed do not count.
    boolean differenceFound = originalSorting.length != services.length;
    int channelCount = originalSorting.length;
    for (int i = 0; !differenceFound && i < channelCount; i++) {
      long currentID = originalSorting[i].getID();
      for (int j = 0; j < services.length; j++) {
        if (currentID == services[j]) {
          if (originalSorting[i].getDeckPosition() != positions[j]) {
            differenceFound = true;
          }
          break;
        }
      }
    }
    if (differenceFound) {
      if (bundleParent == null) {
        rootChannel.setChildrenSorting(services, positions);
      }else {
        bundleParent.setChildrenSorting(services, positions);
      }
      storeChannelsAsynch();
    }
  }
  
  /**
   * Counts the top-level channels which contain at least one active service.
   */
  public int getActiveTopLevelServiceCount() {
    // Walks each active service up to its top-level ancestor and counts distinct ancestors, so two
    // active services in one bundle count once.
    Vector activeServices = channelTraverser[lastChannelTraverser++ % channelTraverser.length].collectRequiredServices(rootChannel, true);
    Hashtable activeTopLevelServices = new Hashtable(activeServices.size());
    for (int i = activeServices.size() - 1; i >= 0; i--) {
      CoreChannel current = (CoreChannel)activeServices.elementAt(i);
      // Assumes every active channel lies below rootChannel; the loop climbs parent links until
      // the parent is the root.
      while (current.getParentChannel() != rootChannel) {
        current = current.getParentChannel();
      }
      activeTopLevelServices.put(current, current);
    }
    return activeTopLevelServices.size();
  }
  
  public boolean hasActiveChannelsInHibernationMode(){
    return channelTraverser[lastChannelTraverser++ % channelTraverser.length].findActiveInHibernateChannel(rootChannel);
  }
  
  public void emptyCashes() {
    channelTraverser[lastChannelTraverser++ % channelTraverser.length].emptyCashes(rootChannel);
  }
  
  /**
   * Queues a full recomputation on traxThread, so the lists are read and pushed there rather than
   * on the calling thread.
   */
  protected synchronized void setRequiredServices() {
    traxThread.execute(new RequiredServicesSetAgent(true));
  }
  
  /**
   * Rebuilds the local ID and scope arrays from the channels the traverser reports as required for
   * the current hibernation state, then clears the dirty flag.
   */
  private void recomputeLocalRequireds() {
    Vector activeServices = channelTraverser[lastChannelTraverser++ % channelTraverser.length].collectRequiredServices(rootChannel, isHibernating); 
    myLastRequiredServices = new long[activeServices.size()];
    myLastRequiredScopes = new byte[myLastRequiredServices.length];
    int myLength = myLastRequiredServices.length;
    for (int i = 0; i < myLength; i++) {
      CoreChannel current = (CoreChannel)activeServices.elementAt(i);
      myLastRequiredServices[i] = current.getID();
      myLastRequiredScopes[i] = current.getCurrentScopeCode();
    }
    requiredsDirty = false;
  }
  
  /**
   * For example local IDs {1,2} and IDs {7,8,9} from above give {1,2,7,8,9} with scopes in the
   * same order; with no scopes from above the local arrays are passed unchanged.
   */
  private void combineAndSetRequiredServices() {
    // appends the services required by the layer above to the locally required ones.
    int myLength = myLastRequiredServices.length;
    long[] combinedIDs = myLastRequiredServices;
    byte[] combinedScopes = myLastRequiredScopes;
    if ((topLastRequiredScopes.length) > 0) {
      int topLength = topLastRequiredServices.length;
      combinedIDs = new long[myLength + topLength];
      combinedScopes = new byte[combinedIDs.length];
      int i;
      for (i = 0; i < myLength; i++) {
        combinedIDs[i] = myLastRequiredServices[i];
        combinedScopes[i] = myLastRequiredScopes[i];
      }
      int insertIndex = i;
      for (i = 0; i < topLength; i++) {
        combinedIDs[insertIndex] = topLastRequiredServices[i];
        combinedScopes[insertIndex] = topLastRequiredScopes[i];
        insertIndex++;
      }
    }
    CoreLog.e("[AContentController] set required services called with " + combinedIDs.length + " IDs.");
    // The combined lists and the current hibernation flag are handed to the layer below in one
    // call.
    subLayer.setRequiredServices(combinedIDs, combinedScopes, isHibernating);
  }
  
  /**
   * Unknown service IDs are ignored.
   */
  public void deleteUserEvent(long serviceID, String eventID){
    CoreChannel ownerChannel;
    if ((ownerChannel = getChannelToId(serviceID)) != null){
      ownerChannel.removeResultAndNotify(eventID);
    }
  }
  
  /**
   * Events for services this layer does not own are passed up to the layer above.
   */
  public void postUserEvent(long subscriptionID, ClientUserEvent newUserEvent){
    CoreChannel owner; 
    if ((owner = getChannelToId(subscriptionID)) == null){
      topLayer.postUserEvent(subscriptionID, newUserEvent);
    }else{
      owner.processIncomingEvent(newUserEvent);
    }
  }
  
  
  protected void notifyChannelListeners_channelAdded(CoreChannel added, boolean lastOne) {
    // The index is updated under its own lock before listeners run, so they can already look the
    // channel up by ID.
    synchronized (channelsIndex) {
      channelsIndex.put(new Long(added.getID()), added);
    }
    doNotifyChannelListeners_channelAdded(added, lastOne);
  }
  
  /**
   * Subclass hook to inform channel listeners; lastOne marks the final channel of a batch.
   */
  protected abstract void doNotifyChannelListeners_channelAdded(CoreChannel added, boolean lastOne);
  
  protected void notifyChannelListeners_channelRemoved(CoreChannel removed) {
    Long key = new Long(removed.ID);
    // The index entry is removed before listeners are told, so lookups by that ID no longer return
    // the removed channel.
    synchronized (channelsIndex) {
      if (channelsIndex.containsKey(key)) {
        channelsIndex.remove(key);
      }
    }
    doNotifyChannelListeners_channelRemoved(removed);
  }
  
  protected abstract void doNotifyChannelListeners_channelRemoved(CoreChannel removed);

  protected abstract void doNotifyChannelListeners_channelChanged(CoreChannel changed);
  
  protected void storeChannelsAsynch() {
    // Before init the thread is null and no store is queued.
    if (ppcThread != null) {
      ppcThread.execute(new Runnable() {
        public void run() {
          storeChannels();
        }
      });
    }
  }
  
  //
  // IPluginController_SAP_Protocol
  //
  public void replaceEvents(long serviceID, ClientUserEvent[] allReplaceEvents){
    // Replacement events for unknown services go to the layer above; known ones replace the
    // channel's events.
    CoreChannel owner; 
    if ((owner = getChannelToId(serviceID)) == null){
      topLayer.replaceEvents(serviceID, allReplaceEvents);
    }else{
      owner.processReplaceEvents(allReplaceEvents);
    }
    
  }
  
  /**
   * Reconciles the channel tree with the given service list: dashboard channels missing from it
   * are removed, positions are taken from list order, and only new or changed services are passed
   * upwards.
   */
  public void setServices(PersonalServices personalServices){
    PersonalService[] ps = personalServices.getServices();
    Vector ret = new Vector();

    Vector deleteList = new Vector();
    Vector allChannels = rootChannel.getAllChildChannels();
    int allChannels_size = allChannels.size();
    for (int i = 0; i < allChannels_size; i++) {
      boolean found = false;
      CoreChannel currentChannel = (CoreChannel)allChannels.elementAt(i);
      if (currentChannel.isDashboardChannel()) {
        long currentID = currentChannel.getID();
        for (int j = 0; j < ps.length; j++){
          if (currentID == ps[j].getSubscriptionId()){
            found = true;
            // The dashboard position is the service's index in the list, e.g. the third service
            // gets position 2.
            dashboardSorting.put(new Long(currentChannel.getID()), new Short((short)j));
            break;
          }
        }
        if (!found){
          deleteList.addElement(currentChannel);
        }
      }
    }
    for (int i = 0; i < deleteList.size(); i++) {
      CoreChannel current = (CoreChannel)deleteList.elementAt(i);
      CoreChannel currentDaddy = current.getParentChannel();
      if (currentDaddy != null) {
        channelsIndex.remove(current);
        currentDaddy.removeChildChannel(current);
        doNotifyChannelListeners_channelChanged(currentDaddy);
      }
      notifyChannelListeners_channelRemoved(current);
    }

    int psCount = ps.length;
    for (int i = 0; i < psCount; i++) {
      PersonalService currentPS = ps[i];
      CoreChannel existingChannel = getChannelToId(currentPS.getSubscriptionId());
      // A service is forwarded if no channel exists for it or its transaction ID differs from the
      // channel's last one; unchanged services stop here.
      if (existingChannel == null || existingChannel.getLastTransactionID() != ps[i].getTransactionId()){
        ret.addElement(currentPS);
      }
    }
    if (deleteList.size() > 0) {
      // Channels are stored only if something was removed.
      storeChannelsAsynch();
    }
    
    PersonalService[] retArray = new PersonalService[ret.size()];
    for (int i = retArray.length - 1; i >= 0; i--) {
      retArray[i] = (PersonalService)ret.elementAt(i);
    }
    // The layer above receives only the forwarded services, in their original list order.
    topLayer.setServices(new PersonalServices(retArray));
    
  }

  /**
   * @return true on success, false if the parent bundle of a new channel is unknown.
   */
  protected boolean addOrUpdateChannel(CoreChannel newService, boolean isLastChannel) {
    // An unknown channel is positioned, attached and announced; a known one only triggers a
    // changed notification.
    if (getChannelToIDobject(newService.getIDobject()) == null) {
      if (newService.getDeckPosition() == UNDEFINED_DECK_POSITION) {
        // Fallback position for a new channel with no stored dashboard index.
        short startSortingIndex = 888;
        synchronized (dashboardSorting) {
          Object storedSorting = dashboardSorting.get(newService.getIDobject());
          if (storedSorting != null) {
            startSortingIndex = ((Short)storedSorting).shortValue();
          }
        }
        newService.setDeckPosition(startSortingIndex);
      }

      long nuParentID = newService.getParentChannelID();
      // Channels without a parent or with the root as parent are attached directly below the root.
      if (nuParentID == NO_PARENT_ID || nuParentID == ROOT_CHANNEL_ID){
        rootChannel.addChildChannel(newService);
      }else {
        CoreChannel bundleParent = getChannelToId(newService.getParentChannelID());
        if (bundleParent == null) {
          if (CoreLog.canLogW()) CoreLog.w("[ContentController] <addOrUpdateChannel> a new channel was added for an unknown bundle O_o. Will be repulled soon.");
          return false;
        }
        bundleParent.addChildChannel(newService);
        // Bundle children are indexed and the parent is reported as changed, because its child
        // list grew.
        channelsIndex.put(new Long(newService.getID()), newService);
        doNotifyChannelListeners_channelChanged(bundleParent);
      }

      if (isLastChannel) {
        // Required services are recomputed once per batch, on its last channel, before the added
        // notification.
        setRequiredServices();
      }
      notifyChannelListeners_channelAdded(newService, isLastChannel);
    }else {
      doNotifyChannelListeners_channelChanged(newService);
    }
    return true;
  }



  /**
   * Called from the layer above: stores its request, recomputes the local lists only when dirty,
   * and pushes the combined lists down synchronously.
   */
  public void setRequiredServices(long[] serviceIDs, byte[] scales, boolean hibernateUnrequiredServices) {
    topLastRequiredServices = serviceIDs;
    topLastRequiredScopes = scales;
    if (requiredsDirty) {
      recomputeLocalRequireds();
    }
    combineAndSetRequiredServices();
  }

  /**
   * @param channel
   * @return -1 if channel is unknown !
   */
  public short getServerSortingPosition(CoreChannel channel) {
    // Looks up the position recorded by annotate, loadChannels or setServices.
    Long key = channel.getIDobject();
    short shortValue;
    if (dashboardSorting.containsKey(key)) {
      shortValue = ((Short)dashboardSorting.get(key)).shortValue();
    }else {
      CoreLog.w("[AContentController] This is highly unusual: queried a sorting position for an unknown channel " + channel);
      shortValue = -1;
    }
    return shortValue;
  }

  public void addDashboardFieldListenerAsynch(short[] fieldIDs, IDashboardFieldListener dashboardFieldListener) {
    // Runs the addition on traxThread, keeping calls to the layer below on that thread.
    traxThread.execute(new DashboardListenerAdder(fieldIDs, dashboardFieldListener));
  }
  
  /**
   * Passes the listener on to the layer below; see addDashboardFieldListenerAsynch() for
   * doing this on the trax thread.
   */
  public void addDashboardFieldListener(short[] fieldIDs, IDashboardFieldListener dashboardFieldListener) {
    // Silently does nothing while no layer below is set.
    if (subLayer != null) subLayer.addDashboardFieldListener(fieldIDs, dashboardFieldListener);
  }

  public void setSynchingContent(long serviceID, boolean synching) {
    // Only this overload checks topLayer for null.
    if (topLayer != null) {
      topLayer.setSynchingContent(serviceID, synching);
    }
  }

  public void setSynchingContent(boolean synching) {
    topLayer.setSynchingContent(synching);
  }
  
  public abstract CoreResult buildNewCoreResult(long subscriptionID, ClientUserEvent userEvent);
  
  public abstract CoreResult buildNewEmptyCoreResult(short deckPosition);
  
  public abstract ISortingListenerMultiplexer buildSortingListMultiplexer();
  
  public abstract IResultListenerMultiplexer buildResultListMultiplexer();
  
  public abstract void emptyCoreResultFilled(CoreResult result);
  
  protected abstract AContentStorageAdapter buildStorageAdapter(IStorageHandler storageHandler);
  
  /**
   * Carries the arguments of addDashboardFieldListenerAsynch to traxThread.
   */
  private class DashboardListenerAdder implements Runnable {
    private final short[] fieldIDs;
    private final IDashboardFieldListener dashboardFieldListener;

    public DashboardListenerAdder(short[] fieldIDs, IDashboardFieldListener dashboardFieldListener) {
      this.fieldIDs = fieldIDs;
      this.dashboardFieldListener = dashboardFieldListener;
    }

    public void run() {
      addDashboardFieldListener(fieldIDs, dashboardFieldListener);
    }
  }

  /**
   * Queued by setRequiredServices; with true it always rebuilds the local lists before combining,
   * otherwise only when they are dirty.
   */
  private class RequiredServicesSetAgent implements Runnable{
    private final boolean recomputeMyRequireds;

    public RequiredServicesSetAgent(boolean recomputeMyRequireds) {
      this.recomputeMyRequireds = recomputeMyRequireds;
    }

    public void run() {
      if (requiredsDirty || recomputeMyRequireds) {
        recomputeLocalRequireds();
      }
      combineAndSetRequiredServices();
    }
    
  }
  
  /**
   * Deletes an outdated result through its owner channel, checking the state again at run time
   * because a lock may have been set since it was queued.
   */
  protected class ResultDeleteAgent implements Runnable{
    private CoreResult toDelete;
    
    public ResultDeleteAgent(CoreResult toDelete) {
      this.toDelete = toDelete;
    }
    
    public void run() {
      if (toDelete.isOutdated() && !toDelete.hasKeepLocks()) {
        deleteUserEvent(toDelete.getSubscriptionId(), toDelete.getId());
      }
    }
  }
  
  /**
   * Gathers every visited channel carrying the tag into findings for getServicesWithTag.
   */
  private static class TagCollector implements ChannelTraverser.IChannelChanger{
    private Vector findings = new Vector();
    private final String tag;
    
    public TagCollector(String tag) {
      this.tag = tag;
    }

    /**
     * Returns false for every channel, whether or not it matched.
     */
    public boolean processChannel(CoreChannel service) {
      if (service.hasTag(tag)) {
        findings.add(service);
      }
      return false;
    }
    
  }
}
