package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.Sorter;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IScope;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CoreChannel implements ICoreSerialisable {
    protected static Sorter.IComparator childrenPositionSorter;

    protected CoreChannel[] childrenCopy;

    private byte keepAwakeLock = 0;

    protected Hashtable childChannels = new Hashtable();

    protected boolean childrenCopyDirty = true;

    protected AContentController contentController;

    protected int lastTransactionID;

    protected short deckPosition = AContentController.UNDEFINED_DECK_POSITION;

    protected static Sorter.IComparator distanceSorter;

    protected Vector results;

    protected CoreResult[] resultsCopy;

    protected boolean resultsCopyDirty;

    protected int currentScopeIndex = 0;

    protected int defaultScopeIndex = 0;

    protected IResultListenerMultiplexer resultListener;

    protected ISortingListenerMultiplexer sortingListener;

    protected Scope[] scopes;

    protected byte[] sortingPriorities = new byte[] {
        -1
    };

    protected boolean sortByDistance = true;

    protected Sorter.IComparator[] sorter = new Sorter.IComparator[] {
        distanceSorter
    };

    protected long ID;

    protected Long idObject;

    public static final long INVALID_ID = Long.MAX_VALUE - 2;

    protected String[] tags = ReusableObjects.stringDummy;

    protected CoreChannel parentChannel;

    protected long parentChannelID;

    protected static Sorter.IComparator titleSorter;

    protected static Sorter.IComparator timeSorter;

    protected long feedID;

    protected int sortedWithPositionID = Integer.MIN_VALUE;

    protected boolean indexSortingDirty = true;

    protected CoreResult[] tmpPrevResults;

    public CoreChannel(long dashboardID, AContentController control){
        // prepare like an empty service
        setID(dashboardID);
        contentController = control;
        results = new Vector();
        resultsCopyDirty = true;

        // on creation, this Service doesnt know of its parent service
        parentChannelID = AContentController.NO_PARENT_ID;

        resultListener = control.buildResultListMultiplexer();
        sortingListener = control.buildSortingListMultiplexer();

        // A single default scope, so the scope getters work before any scopes are set or loaded.
        scopes = new Scope[]{new Scope((byte) 4, "")};

        initSorter();
        sorter = new Sorter.IComparator[] { distanceSorter };
    }

    public CoreChannel(AContentController control){
        // Channels built without an ID carry INVALID_ID until deserialize sets the real one.
        this(INVALID_ID, control);
    }

    protected void initSorter(){
        if(distanceSorter == null){
            distanceSorter = new Sorter.IComparator() {

                public byte aLargerB(final Object a, final Object b) {
                    float aValue = ((CoreResult) a).getCurrentDistance();
                    float bValue = ((CoreResult) b).getCurrentDistance();
                    // Returns 1, -1 or 0 as the byte contract of aLargerB expects. Results with
                    // equal distances compare as 0.
                    return (byte) (aValue > bValue ? 1 : (bValue > aValue ? -1 : 0));
                }
            };

            titleSorter = new Sorter.IComparator() {
                public byte aLargerB(final Object a, final Object b) {
                    int dist = 0;
                    String aHead = ((CoreResult) a).getPresentation().getHeadline();
                    String bHead = ((CoreResult) b).getPresentation().getHeadline();

                    if(aHead != null && bHead != null) {
                        dist = aHead.compareTo(bHead);
                        dist = (dist == 0) ? 0 : ((dist > 0) ? 1 : -1);
                    }

                    return (byte) dist;
                }
            };

            childrenPositionSorter = new Sorter.IComparator() {
                public byte aLargerB(final Object a, final Object b) {
                    short aValue = ((CoreChannel) a).getDeckPosition();
                    short bValue = ((CoreChannel) b).getDeckPosition();

                    return (byte) (aValue > bValue ? 1 : (bValue > aValue ? -1 : 0));
                }
            };
        }
    }

    public IResultListenerMultiplexer getResultListenerMultiplexer() {
        return resultListener;
    }
    public ISortingListenerMultiplexer getSortingListenerMultiplexer() {
        return sortingListener;
    }

    public long getID() {
        return ID;
    }

    public CoreResult[] getResults(){
        // A channel with children reports the direct results of all its descendants, gathered
        // depth first in child order. Its own results vector is not included, and the same holds
        // for getOverallResultsCount.
        if(childChannels.size() > 0){
            if(resultsCopyDirty){
                Vector collector = new Vector();
                Vector children = getAllChildChannels();
                for(int i = 0; i < children.size(); i++){
                    CoreResult[] results = ((CoreChannel)children.elementAt(i)).getDirectResults();
                    for(int j = 0; j < results.length; j++){
                        collector.addElement(results[j]);
                    }
                }

                resultsCopy = contentController.buildResultArray(collector.size());
                for(int i = 0; i < resultsCopy.length; i++){
                    resultsCopy[i] = (CoreResult)collector.elementAt(i);
                }

                resultsCopyDirty = false;
            }
        } else {
            // Without children, the channel's own results are returned, through the cache rebuilt
            // by getDirectResults.
            getDirectResults();
        }
        return resultsCopy;
    }

    /**
     * Only the keys of ids are used, and they are compared against result IDs. Matches are
     * appended to collector in list order.
     */
    public void getResultsWithIds(Hashtable ids, Vector collector) {
        synchronized (results) {
            int size = results.size();

            for(int i = 0; i < size; i++){
                if(ids.containsKey( ((CoreResult) results.get(i)).getId() )){
                    collector.add(results.get(i));
                }
            }
        }
    }

    protected CoreResult[] getDirectResults(){
        if(resultsCopyDirty){
            // if somebody is writing, wait...
            synchronized (results){
                // Create and populate the array in an atomic step.
                // We may not allow a case where the array is partly
                // filled and a resorting shifts in unfilled places.
                resultsCopy = contentController.buildResultArray(results.size());
                final int resultsSize = resultsCopy.length;
                for(int i = 0; i < resultsSize; i++){
                    resultsCopy[i] = (CoreResult) results.elementAt(i);
                }
            }
        }
        return resultsCopy;
    }

    /**
     * @return Gives you the total of all results in all subchannels.
     **/
    public int getOverallResultsCount(){
        if(childChannels.size() <= 0){
            return results.size();
        } else {
            int ret = 0;
            CoreChannel[] children = getChildChannels();
            for(int i = 0; i < children.length; i++){
                ret += children[i].getOverallResultsCount();
            }
            return ret;
        }
    }

    /**
     * Returns true if this service must be kept awake (because of ongoing
     * transmissions etc).
     * @param matchPattern a pattern to match (allows 'or' filtering).
     */
    public boolean hasAwakeLocks(byte matchPattern){
        // True only when every bit of matchPattern is set. A pattern of 0 therefore always returns
        // true.
        return (keepAwakeLock & matchPattern) == matchPattern;
    }

    /**
     * Returns true if this service must be kept awake (because of ongoing
     * transmissions etc).
     */
    public boolean hasAwakeLocks(){
        return keepAwakeLock != 0;
    }

    /**
     * Service must be kept awake.
     * @param lock a bitfield of the reason(s) for sticking.
     */
    public void setAwakeLocks(byte lock){
        // Locks are a bitfield. Setting a bit that is already set has no effect, and clearing
        // removes only the given bits.
        keepAwakeLock |= lock;
    }

    /**
     * Gives out all locks currently set.
     */
    public byte getAwakeLocks(){
        return keepAwakeLock;
    }

    /**
     * Removes the lock from this service.
     * @param lock a bitfield of the reason(s) that were solved (nonpossessive).
     */
    public void clearAwakeLocks(byte lock){
        keepAwakeLock &= ~lock;
    }


    private void markResultsDirty(){
        resultsCopyDirty = true;
        CoreChannel current = getParentChannel();
        while(current != null){
            current.resultsCopyDirty = true;
            current = current.getParentChannel();
        }
    }

    public void addResult(CoreResult nuResult){
        synchronized (results){
            results.addElement(nuResult);
            markResultsDirty();
        }
    }


    /**
     * Add a bunch of fresh results at once to the end of the result list.
     * @param nuResults
     */
    public void addResults(CoreResult[] nuResults){
        synchronized (results){
            final int nuResultsLength = nuResults.length;
            for(int i = 0; i < nuResultsLength; i++){
                results.addElement(nuResults[i]);
            }

            markResultsDirty();
        }
    }

    /**
     * This adds a result when it is known to be actually a fresh one.
     * Use this if you feel safe. It won't check duplicates --> faster.
     * @param nuResult
     */
    public void addResultAndNotify(CoreResult nuResult){
        addResult(nuResult);
        notifyListeners_new(nuResult);
    }

    /**
     * This adds a result when it is known to be actually a fresh one.
     * Use this if you feel safe. It won't check duplicates --> faster.
     * Will simply added to the existing resultslist.
     * @param nuResults
     */
    public void addResultsAndNotify(CoreResult[] nuResults){
        addResults(nuResults);
        // The bulk notification carries an empty removed array, since nothing is taken out.
        notifyListeners_bulk(contentController.buildResultArray(0), nuResults);
    }

    public void processIncomingEvent(ClientUserEvent toProcess){
            // Results are matched by ID. A known ID updates the existing result in place instead
            // of adding a duplicate.
            CoreResult prevEvent = getResult(toProcess.getId());

            if(prevEvent == null){
                // The store had no trace of the event, complete news.
                // Transform event into a core result.
                acceptNewResult(buildLocalEvent(toProcess));

                resortNowIfNecessary();
            } else {
                resultReappeared(prevEvent, toProcess);

                resortNowIfNecessary();
            }
    }

    protected CoreResult buildLocalEvent(ClientUserEvent toProcess){
        return contentController.buildNewCoreResult(ID, toProcess);
    }


    /**
     * Process the event if it is already known to us, but has reappeared.
     * @param prevResult the result we already knew about
     * @param update the result that we just got from the server, same id
     */
    protected void resultReappeared(CoreResult prevResult, ClientUserEvent update){
        // Values are copied only when the content differs. No listener is notified from here.
        if(!prevResult.contentEquals(update)){
            // Replace old values.
            prevResult.adoptValues(update);
        }
    }

    /**
     * Adds the result and notifies the listeners.
     * @param toProcess
     */
    protected void acceptNewResult(CoreResult toProcess) {
        addResultAndNotify(toProcess);
    }

    /**
     * Adds the results event, but does NOT notify listeners.
     * @param toProcess
     */
    protected void acceptNewResultNoNotify(CoreResult toProcess) {
        addResult(toProcess);
    }

    /**
     * Copy all relevant aspects of update to origResult.
     * @param update
     * @param origResult
     */
    protected void adaptResult(ClientUserEvent update, CoreResult origResult){
        origResult.adoptValues(update);
    }

    /**
     * Process replace events that are send as bulk from the server. Listeners
     * are notified in bulk.
     * @param allReplaceEvents all replace events of the transaction.
     */
    protected void processReplaceEvents(ClientUserEvent[] allReplaceEvents) {
        /*
         * The replace events are of three classes:
         * - already known, just matching an ID
         * - new
         * - remove
         *
         * OVERALL simpler (simplified) algorithm:
         * 1. Roll through content array and build (if still unknown)
         * 2. Roll through prev content set and delete (if removed)
         * 3. Done
         */

        CoreResult[] tmpPrevResults;
        final int tmpPrevResultCount;

        // Snapshots the current results into the reusable buffer under the lock, so the matching
        // below can run without holding it. The buffer may be longer than tmpPrevResultCount, and
        // only the first tmpPrevResultCount entries belong to this call.
        synchronized (results) {
            tmpPrevResultCount = results.size();
            if(this.tmpPrevResults == null || this.tmpPrevResults.length < tmpPrevResultCount) {
                this.tmpPrevResults = new CoreResult[tmpPrevResultCount];
            }

            for(int i = 0; i < tmpPrevResultCount; i++){
                this.tmpPrevResults[i] = (CoreResult) results.elementAt(i);
            }
            tmpPrevResults = this.tmpPrevResults;
        }

        indexSortingDirty = true;
        resultsCopyDirty = true;

        // Gather all new results
        Vector newEvents = new Vector();
        final int replaceEventsCount = allReplaceEvents.length;
        // Each incoming event is matched by ID against the snapshot. Known ones adopt the new
        // values in place, and unknown ones are built into new results that are not yet in the
        // list.
        for(int i = 0; i < replaceEventsCount ; i++){
            final ClientUserEvent currentUE = allReplaceEvents[i];
            final String currentUEid = currentUE.getId();
            boolean found = false;
            // Compare to all known results
            for(int j = 0; j < tmpPrevResultCount; j++){
                CoreResult currentResult = tmpPrevResults[j];
                if(currentResult.getId().equals(currentUEid)){
                    resultReappeared(currentResult, currentUE);
                    found = true;
                    break;
                }
            }

            if(!found){
                // Add.
                CoreResult nuResult = buildLocalEvent(currentUE);
                newEvents.addElement(nuResult);
            }
        }

        // Roll through all known results and see which ones are no longer
        // re-provided by the server, those are to be removed.
        Vector removedEvents = new Vector();

        // Any previous result whose ID is absent from allReplaceEvents is a removal candidate. An
        // empty allReplaceEvents therefore makes every previous result a candidate.
        for(int i = 0; i < tmpPrevResultCount; i++){
            CoreResult currentResult = tmpPrevResults[i];

            boolean found = false;
            for(int j = 0; j < allReplaceEvents.length; j++){
                if(currentResult.getId().equals(allReplaceEvents[j].getId())){
                    found = true;
                    break;
                }
            }

            if(!found){
                // Remove.
                removedEvents.addElement(currentResult);
            }
        }

        // Now add/remove all new events in a guarded block, to prevent the
        // result list from getting messed up.

        synchronized(results){
            // Remove.
            // Important: Don't remove results with keep locks, they are only
            // flagged as outdated.
            for(int i = removedEvents.size() - 1; i >= 0; i--){
                CoreResult nowResult = (CoreResult) removedEvents.elementAt(i);
                boolean removed = processRemoveRequest(nowResult);
                if(!removed) {
                    removedEvents.removeElementAt(i);
                }
            }

            // Now add everything new.
            for(int i = 0; i < newEvents.size(); i++){
                CoreResult newResult = (CoreResult) newEvents.elementAt(i);
                // New results are added without individual notification. They are reported once,
                // in the bulk call below.
                acceptNewResultNoNotify(newResult);
            }
        }

        if(removedEvents.size() > 0 || newEvents.size() > 0) {
            markResultsDirty();
        }

        // Now perform bulk notification
        CoreResult[] removedArray = contentController.buildResultArray(removedEvents.size());
        for(int i = 0; i < removedArray.length; i++){
            removedArray[i] = (CoreResult) removedEvents.elementAt(i);
        }

        CoreResult[] newArray = contentController.buildResultArray(newEvents.size());
        for(int i = 0; i < newArray.length; i++){
            newArray[i] = (CoreResult) newEvents.elementAt(i);
        }

        notifyListeners_bulk(removedArray, newArray);

        resortNowIfNecessary();

        // Clears the shared buffer so it holds no references to removed results between calls.
        for(int i = 0; i < tmpPrevResultCount; i++){
            this.tmpPrevResults[i] = null;
        }
    }

    /**
     * Removes the result, or flags it as outdated if it is still locked.
     * @param toRemove
     * @return true if the result will indeed by removed, false if it must remain.
     */
    protected boolean processRemoveRequest(CoreResult toRemove){
        // Must run with the results lock held, because it may modify the vector. Both callers
        // shown here hold it.
        boolean removed = false;
        // A result that still has keep locks stays in the list and is only flagged as outdated.
        // Listeners hear about it once, with change type 0, on the first transition to outdated.
        if(toRemove.hasKeepLocks()) {
            // Expedite it and wait for the locks to disappear
            boolean wasOutdated = toRemove.isOutdated();
            toRemove.setOutdated(true);

            // also do not notify twice.
            if(!wasOutdated) {
                notifyListeners_changed(toRemove, IEventListener.CHANGE_TYPE_UNSPECIFIED);
            }
        } else {
            // Remove result.
            results.removeElement(toRemove);
            removed = true;
        }
        return removed;
    }

    /**
     * Remove this result and elect it as removed or expedited to deletion.
     * In both cases, selected listeners are notified of the operation.
     * @param toRemove result to remove.
     */
    protected void removeResultAndNotify(CoreResult toRemove){
        if(toRemove != null){
            removeResultAndNotify(toRemove.getId());
        }
    }

    /**
     * Will lookup the result by id and flag it as outdated. If the result
     * is not latched to, it will be removed.
     * Then notify listeners of this change.
     * @param toRemoveID id of the result to remove.
     * @return true if at all probably successful, false if request is a nonsense.
     */
    protected boolean removeResultAndNotify(String toRemoveID){
        CoreResult nowResult;
        boolean success = true;

        synchronized (results) {
            int i;
            // Returns false only when no result has this ID, which leaves i at -1. A match that is
            // kept because of keep locks still counts as success, but no removal is announced.
            for(i = results.size() - 1; i >= 0; i--){
                nowResult = (CoreResult) results.elementAt(i);
                if(nowResult.getId().equals(toRemoveID)){
                    boolean removed = processRemoveRequest(nowResult);
                    if(removed){
                        indexSortingDirty = true;
                        markResultsDirty();
                        notifyListeners_removed(nowResult);
                    }
                    break;
                }
            }
            // Will be equal if loop run through.
            if(i == -1){
                success = false;
            }
        }

        return success;
    }

    /**
     * Empties temporary caches to save memory.
     */
    public void emptyCashes() {
        // Drops cached data of every result and both cached arrays. They are rebuilt on their next
        // access, because the dirty flags are set.
        synchronized (results){
            for(int i = 0; i < results.size(); i++) {
                ((CoreResult)results.elementAt(i)).freeMemoryForSleepMode();
            }

            resultsCopyDirty = true;
            resultsCopy = null;
        }
        synchronized (childChannels) {
            childrenCopyDirty = true;
            childrenCopy = null;
        }
    }

    /**
     * Changes the sorting priorities of the result list.
     * @param sortingPriorities sorting codes, in order of priority.
     */
    public void setSortingPriorities(byte[] sortingPriorities){
        // A null or empty array is replaced by plain distance sorting, so sorter always has at
        // least one entry.
        if(sortingPriorities == null || sortingPriorities.length < 1) {
            sortingPriorities = new byte[]{-1};
        }
        this.sortingPriorities = sortingPriorities;

        // From here on, a change of position alone no longer triggers resortNow. Only
        // indexSortingDirty does.
        sortByDistance = false;

        sorter = new Sorter.IComparator[sortingPriorities.length];

        // Maps each priority code to a comparator. -1 is distance, -2 is time and -3 is title. Any
        // other code goes first to getCustomSorter, then falls back to an IndexSorter on that slot
        // of getAdditionalSortingIndices. For example, {-3, 2} sorts by headline first, then by
        // index 2. A code that is out of range for some result makes resortNow fall back to
        // distance sorting alone.
        for(int i = 0, count = sortingPriorities.length; i < count; i++){
            switch(sortingPriorities[i]){
                case(PBConstants.SERVICE_SORTING_DISTANCE):{
                    sorter[i] = distanceSorter;
                    break;
                }
                case(PBConstants.SERVICE_SORTING_RECEPTION_DATE):{
                    sorter[i] = timeSorter;
                    break;
                }
                case(PBConstants.SERVICE_SORTING_TITLE):{
                    sorter[i] = titleSorter;
                    break;
                }
                default:{
                    Sorter.IComparator customSorter = getCustomSorter(sortingPriorities[i]);
                    sorter[i] = customSorter != null ? customSorter : new IndexSorter(sortingPriorities[i]);
                    break;
                }
            }
        }

        resortNowIfNecessary();
    }

    /**
     * Override this in subclasses to enable custom sorting.
     * @param sortingType sorting priority ID
     * @return custom comparator or null, if the sorting priority is invalid/not supported
     */
    protected Sorter.IComparator getCustomSorter(final byte sortingType) {
        return null;
    }

    /**
     * Getter for sorting priorities.
     */
    public byte[] getSortingPriorities() {
        return sortingPriorities;
    }

    public void setFeedID(long feedID){
        this.feedID = feedID;
    }

    public long getFeedID(){
        return feedID;
    }

    /**
     * Performs a resort on the results.
     * @return true if the sorting had to be changed.
     */
    private boolean resortNow(){
        boolean resorted = false;

        final boolean positionChanged = (sortedWithPositionID != contentController.getLastPositionID());

        // Sorts only when the index sorting was invalidated, or when distance sorting is active
        // and the controller's position ID has moved since the last sort.
        if(indexSortingDirty || (sortByDistance && positionChanged)){
            synchronized (results) {
                // Fall back to plain distance sorting if a sorting index is out of range.
                try {
                    resorted = Sorter.bubbleSort(results, sorter);
                } catch (ArrayIndexOutOfBoundsException e){
                    resorted = Sorter.bubbleSort(results, distanceSorter);
                }
            }

            // Records the position used, so an unchanged position ID skips the next sort.
            sortedWithPositionID = contentController.getLastPositionID();
            indexSortingDirty = false;

            if(resorted) {
                resultsCopyDirty = true;
            }
        }
        return resorted;
    }

    public int getLastTransactionID() {
        return lastTransactionID;
    }

    public void setLastTransactionID(int nuTransactionID) {
        lastTransactionID = nuTransactionID;
    }

    /**
     * Locates the core result representing the same ID as the given result.
     * Returns null if not met.
     * @param toMatch Result to look for.
     * @return Result looked for or null, if not existing.
     */
    protected CoreResult getCoreResult(CoreResult toMatch){
        return getResult(toMatch.getId());
    }


    /**
     * Find the result with the given ID in this Service only.
     * @param id String to look for.
     * @return Result looked for or null, if not existing.
     */
    public CoreResult getResult(String id){
        CoreResult result;
        final int l = results.size();
        for(int i = 0; i < l; i++){
            if(((CoreResult) results.elementAt(i)).getId().equals(id)){
                result = (CoreResult) results.elementAt(i);
                return result;
            }
        }
        result = null;
        return result;
    }

    /**
     * Gives all channels that are directly fathered by this (not their grandchildren,
     * or being channels beneath this deep).
     * @return Array of all subchannels or null, if there are none.
     */
    public CoreChannel[] getChildChannels(){
        CoreChannel[] channels;
        // Returns null rather than an empty array when there are no children, so callers must
        // check for null.
        if(childChannels.size() <= 0){
            channels = null;
        } else {
            synchronized (childChannels) {
                if(childrenCopyDirty){
                    Vector childrenVector = new Vector(childChannels.size());
                    Enumeration elements = childChannels.elements();

                    // For server-sorted channels, each child's deckPosition is overwritten with
                    // the controller's position on every rebuild. Any position set from the GUI is
                    // therefore lost.
                    if(isServerSorted()){
                        while(elements.hasMoreElements()){
                            CoreChannel currentChild = (CoreChannel) elements.nextElement();
                            currentChild.setDeckPosition(contentController.getServerSortingPosition(currentChild));
                            childrenVector.addElement(currentChild);
                        }
                    } else {
                        while(elements.hasMoreElements()){
                            childrenVector.addElement(elements.nextElement());
                        }
                    }

                    // Orders children by deckPosition. Children that never received a position
                    // keep the default of -32766 and so compare below almost any assigned
                    // position.
                    Sorter.bubbleSort(childrenVector, childrenPositionSorter);

                    childrenCopy = contentController.buildChannelArray(childrenVector.size());
                    for(int i = 0, count = childrenCopy.length; i < count; i++){
                        childrenCopy[i] = (CoreChannel) childrenVector.elementAt(i);
                    }
                    childrenCopyDirty = false;
                }
            }
            channels = childrenCopy;
        }
        return channels;
    }

    public Vector getAllChildChannels(){
        Vector ret = new Vector();
        collectChildChannelsRecursively(ret);
        return ret;
    }

    private void collectChildChannelsRecursively(Vector toEnlarge){
        CoreChannel[] childs = getChildChannels();
        if(childs != null){
            for(int i = 0; i < childs.length; i++){
                toEnlarge.addElement(childs[i]);
                childs[i].collectChildChannelsRecursively(toEnlarge);
            }
        }
    }

    /**
     * Returns the ClientChannel/dashboard that is the parent of this channel.
     * null if this was directly under the top-level (the queue).
     */
    protected CoreChannel getParentChannel() {
        // Resolves the parent from its ID on first use and caches it. A freshly built channel has
        // parentChannelID Long.MIN_VALUE until it is attached.
        if(parentChannel == null){
            parentChannel = contentController.getChannelToId(parentChannelID);
        }
        return parentChannel;
    }

    /**
     * Add another service beneath this.
     * Performs a setParentService for it.
     * @param nuChild
     */
    public void addChildChannel(CoreChannel nuChild){
        Long key = new Long(nuChild.getID());
        synchronized (childChannels) {
            childrenCopyDirty = true;
            childChannels.put(key, nuChild);
        }
        if(!childChannels.isEmpty()) {
            childrenCopyDirty = true;
        }
        resultsCopyDirty = true;
        nuChild.setParentChannelID(ID);
    }

    /**
     * Remove the channel from the list of children.
     *
     * WARNING: Use this very carefully because the service won't
     * get a notification about the parent loosing the child.
     *
     * @param childToRemove
     */
    public void removeChildChannel(CoreChannel childToRemove){
        Long key = new Long(childToRemove.getID());
        synchronized (childChannels) {
            childrenCopyDirty = true;
            childChannels.remove(key);
        }
        resultsCopyDirty = true;
    }

    /**
     * Replace the channel registered under this ID with another one.
     * @param toBeReplaced
     * @param replacement
     */
    public void replaceChildChannel(CoreChannel toBeReplaced, CoreChannel replacement){
        synchronized (childChannels) {
            childrenCopyDirty = true;

            childChannels.remove(new Long(toBeReplaced.getID()));
            childChannels.put(new Long(replacement.getID()), replacement);
            replacement.setParentChannelID(ID);
        }
        resultsCopyDirty = true;
    }

    /**
     * Resorts the results if anybody listens for sorting changes, and
     * informs the listeners if the order changed.
     */
    public void triggerResorting() {
        // Unlike resortNowIfNecessary, this does not invalidate first, so it only sorts if the
        // sorting is already dirty or the position moved.
        if(sortingListener.hasListeners()) {
            boolean resorted = resortNow();

            // Report resorting to the listeners.
            if(resorted) {
                notifySortingListeners();
            }
        }
    }

    /**
     * Finds the child with the given ID recursively down this service. Null if it can not be
     * found.
     */
    public CoreChannel getChildChannelWithID(Long childID){
        CoreChannel foundChild;
        foundChild = (CoreChannel) childChannels.get(childID);
        if(foundChild == null){
            CoreChannel[] children = getChildChannels();
            if(children != null){
                int index = 0;
                do{
                    if(children[index] != null) {
                        foundChild = children[index].getChildChannelWithID(childID);
                        index++;
                    }
                } while(foundChild == null && index < children.length);
            } else {
                foundChild = null;
            }
        }

        return foundChild;
    }

    /**
     * Accesses the current sorting of the children and overwrites them.
     * @param services Array of service IDs that identify the services.
     * @param positions Array of positions (short). The positions array may be missing some entries from
     * the complete list of children.
     */
    public void setChildrenSorting(long[] services, short[] positions) {
        // services and positions are parallel arrays, and positions must be at least as long as
        // services. Unknown IDs are logged and skipped. The cached children array is rebuilt on
        // its next access.
        if(isServerSorted()) {
            CoreLog.w("[CoreChannel] GUI sorting request for channel " + this + " not allowed: server sorted. Ignored.");
        } else {
            synchronized (childChannels) {
                for(int i = 0, count = services.length; i < count; i++){
                    CoreChannel current = (CoreChannel) childChannels.get(new Long(services[i]));
                    if(current == null){
                        if(CoreLog.canLogE()){
                            CoreLog.e("[CoreChannel] Sorting list contained unknown channel:" + services[i] + ". Ignored.");
                        }
                    } else {
                        current.setDeckPosition(positions[i]);
                    }
                }
                childrenCopyDirty = true;
            }
        }
    }

    private boolean isServerSorted(){
        return hasTag("server-sorted");
    }

    /**
     * Notifies the listeners about a change in the state of the result.
     * This includes bubbling this event upstream the tree hierarchy of
     * channels.
     * @param changed
     * @param changeType
     */
    public void notifyListeners_changed(CoreResult changed, byte changeType){
        resultListener.handleResultChanged(changed, this, changeType);

        // Each ancestor is told about the event together with its own child on the path to the
        // origin. The first parent receives this channel, and the grandparent receives the parent.
        CoreChannel current = getParentChannel();
        CoreChannel subtree = this;
        while(current != null){
            current.notifyListeners_changedInSubtree(changed, subtree, changeType);
            subtree = current;
            current = current.getParentChannel();
        }
    }

    /**
     * Notifies the listeners about a new result in the content set.
     * This includes bubbling this event upstream the tree hierarchy of
     * channels.
     * @param newResult
     */
    public void notifyListeners_new(CoreResult newResult){
        resultListener.handleNewResult(newResult, this);

        CoreChannel current = getParentChannel();
        CoreChannel subtree = this;
        while(current != null){
            current.notifyListeners_newInSubtree(newResult, subtree);
            subtree = current;
            current = current.getParentChannel();
        }
    }

    /**
     * Notifies the listeners about a bunch of removed and new results in the content set.
     * This includes bubbling this event upstream the tree hierarchy of
     * channels.
     * @param removedResults
     * @param newResults
     */
    protected void notifyListeners_bulk(CoreResult[] removedResults, CoreResult[] newResults){
        resultListener.handleBulkResultChange(this, removedResults, newResults);

        CoreChannel current = getParentChannel();
        CoreChannel subtree = this;
        while(current != null){
            current.notifyListeners_bulkInSubtree(subtree, removedResults, newResults);
            subtree = current;
            current = current.getParentChannel();
        }
    }

    /**
     * Notifies the listeners about a removed result.
     * This includes bubbling this event upstream the tree hierarchy of
     * channels.
     * @param deleted
     */
    private void notifyListeners_removed(CoreResult deleted){
        resultListener.handleResultRemoved(this, deleted);

        CoreChannel current = getParentChannel();
        CoreChannel subtree = this;
        while(current != null){
            current.notifyListeners_removedInSubtree(deleted, subtree);
            subtree = current;
            current = current.getParentChannel();
        }
    }

    /**
     * This reports the result to all statically allocated listeners.
     * This is called from the bubbling instance in the hierarchy.
     * @param newResult
     * @param subtree
     */
    protected void notifyListeners_newInSubtree(CoreResult newResult, CoreChannel subtree){
        resultListener.handleNewResult(newResult, subtree);
    }

    /**
     * Bulk event
     * @param subtree
     * @param removedResults
     * @param newResults
     */
    protected void notifyListeners_bulkInSubtree(CoreChannel subtree,
            CoreResult[] removedResults, CoreResult[] newResults) {
        resultListener.handleBulkResultChange(subtree, removedResults, newResults);
    }

    /**
     * This reports the result to all statically allocated listeners.
     * This is called from the bubbling instance in the hierarchy.
     * @param changedResult
     * @param subtree
     * @param changeType
     */
    protected void notifyListeners_changedInSubtree(CoreResult changedResult, CoreChannel subtree, byte changeType){
        resultListener.handleResultChanged(changedResult, subtree, changeType);
    }

    /**
     * This reports removing the result to all statically allocated listeners.
     * This is called from the bubbling instance in the hierarchy.
     * @param removedResult
     * @param subtree
     */
    protected void notifyListeners_removedInSubtree(CoreResult removedResult, CoreChannel subtree){
        resultListener.handleResultRemoved(subtree, removedResult);
    }

    /**
     * Tell all subscribed resort listeners and information about the event.
     */
    private void notifySortingListeners() {
        sortingListener.handleResorting(this);
    }

    /**
     * Orders an resorting without actually enforcing the result to be
     * resorted. A resorting must be done metioning this flag before
     * the sorter will run again.
     */
    public void setSortingInvalid() {
        // Storing one less than the current position ID makes positionChanged true on the next
        // resortNow. For example, with a last position ID of 7, this stores 6.
        sortedWithPositionID = contentController.getLastPositionID()-1;
        indexSortingDirty = true;
    }

    /**
     * Invalidates the sorting and resorts, if anybody listens for
     * sorting changes.
     */
    public void resortNowIfNecessary() {
        // Always invalidates. The resort itself runs only while someone listens for sorting,
        // otherwise it waits for a later resortNow.
        setSortingInvalid();
        if(sortingListener.hasListeners()){
            if (resortNow()) {
                notifySortingListeners();
            }
        }
    }

    /**
     * Gives out the ID of the parent channel.
     **/
    public long getParentChannelID(){
        return parentChannelID;
    }

    /**
     * Use this to log this channels parent.
     * @param parentServiceID The parentservice.
     */
    public void setParentChannelID(long parentServiceID) {
        // Drops the cached parent, so the next getParentChannel looks it up again under the new
        // ID.
        parentChannel = null;
        parentChannelID = parentServiceID;
    }


    public short getDeckPosition() {
        return deckPosition;
    }

    public void setDeckPosition(short deckPosition) {
        this.deckPosition = deckPosition;
    }

    public boolean suspendWhenHibernating(){
        return true;
    }

    public String toString(){
        return " (" + ID + ")";
    }

    /**
     * Returns true if the service feels like having a title section
     * and similiar features.
     * Default: true.
     */
    public boolean isDashboardChannel() {
        return true;
    }

    /**
     * Tells if this service is required by the programm, eg. to perform
     * transmissions.
     * Default: That the service is only local if nobody is sticking to it. (Implicit).
     * @param inSleepMode if true, service may get into sleep mode.
     */
    public boolean isCurrentlyRequired(boolean inSleepMode) {
        // Outside sleep mode the channel is always required. In sleep mode it is required only
        // while at least one awake lock is held.
        return !inSleepMode || keepAwakeLock != 0;
    }

    /////////////////////////////// Scope Methods //////////////////////////////////


    public static class Scope implements IScope{

        public Scope(byte scopeCode, String scopeLabel) {
            this.scopeCode = scopeCode;
            this.scopeLabel = scopeLabel;
        }
        private byte scopeCode;
        private String scopeLabel;
        public void setScopeCode(byte scopeCode) {
            this.scopeCode = scopeCode;
        }
        public byte getScopeCode() {
            return scopeCode;
        }
        public void setScopeLabel(String scopeLabel) {
            this.scopeLabel = scopeLabel;
        }
        public String getScopeLabel() {
            return scopeLabel;
        }
    }
    /**
     * Returns the actual scope code of this service.
     */
    public byte getCurrentScopeCode() {
        return scopes[currentScopeIndex].getScopeCode();
    }

    /**
     * Returns the actual scope index of this service.
     */
    public int getCurrentScopeIndex() {
        return currentScopeIndex;
    }

    public Scope[] getAllScopes(){
        return scopes;
    }

    public void setScopes(Scope[] scopes) {
        this.scopes = scopes;
    }

    /**
     * @param index one of the scope indices 0-size-1.
     */
    public void setDefaultScopeIndex(int index) {
        // Not range-checked here. It is clamped only when resetScopeIndex applies it.
        this.defaultScopeIndex = index;
    }

    public void resetScopeIndex() {
        setScopeIndex(defaultScopeIndex);
    }

    /**
     * Changes the scope index. Out of range indices are clamped.
     * @param scopeIndex index of the scope to select.
     */
    public void setScopeIndex(int scopeIndex) {
        if(CoreLog.canLogV()){
            CoreLog.v("[CoreChannel] Changing scope to " + scopeIndex + "/" + (scopes.length - 1));
        }
        // Out-of-range indices are clamped rather than rejected. For example, with 3 scopes, 5
        // becomes 2 and -1 becomes 0. With an empty scopes array, the index becomes 0, and
        // getCurrentScopeCode then fails.
        if(scopeIndex >= scopes.length){
            if(CoreLog.canLogE()){
                CoreLog.e(
                        "[Service] Invalid scopeIndex: " + scopeIndex + ". Ignored."
                );
            }
            // Force to highest
            scopeIndex = scopes.length - 1;
        }

        if(scopeIndex < 0){
            if(CoreLog.canLogE()){
                CoreLog.e(
                        "[Service] Invalid scopeIndex: " + scopeIndex + ". Fallback."
                );
            }
            // Force to lowest
            scopeIndex = 0;
        }


        currentScopeIndex = scopeIndex;
    }

    /**
     * Returns true if this service is a scope-based one and its
     * scope can be changed by the user and there are also other
     * scopes available, that make a difference.
     */
    public boolean hasAdjustableScope() {
        // The simple check is that scopes present and more than one available
        return scopes != null && scopes.length > 1;
    }

    /**************************************************************************/

    /**
     * Returns a new Vector with all results that are to be stored currently.
     * Emphasis: "currently", because this may change at anytime during the
     * operation.
     * @return All results set to be stored - possibly none, Vector is empty.
     **/
    public Vector getResultsToStore() {
        Vector resultsToStore = new Vector();
        synchronized (results) {
            // if somebody is writing, wait...
            for(int i = results.size() - 1; i >= 0; i--){
                CoreResult currentResult = (CoreResult) results.elementAt(i);
                if(currentResult.isToBeStored()) {
                    resultsToStore.addElement(currentResult);
                }
            }
        }
        return resultsToStore;
    }

    /**************************************************************************/

    public void deserialize(CoreSerialisor s) throws IOException {
        DataInputStream in = s.getIn();

        // Reads fields in the same order that serialize writes them, starting after the type
        // short. A scope or priority count byte above 127 reads back negative, and the array
        // allocation then throws.
        setID(in.readLong());
        parentChannelID = in.readLong();
        lastTransactionID = in.readInt();
        scopes = new Scope[in.readByte()];
        for (int i = 0; i < scopes.length; i++) {
            scopes[i] = new Scope(in.readByte(), Util.readShortLenString(in));
        }

        defaultScopeIndex = Util.readInt(in);

        int tagLength = Util.readByte(in);
        String[] nuTags;
        if (tagLength == 0) {
            nuTags = ReusableObjects.stringDummy;
        } else {
            nuTags = new String[tagLength];
        }
        for (int i = 0; i < tagLength; i++) {
            nuTags[i] = Util.readByteLenString(in);
        }
        tags = nuTags;

        byte[] nuSortingPrios = new byte[in.readByte()];
        for (int i = 0; i < nuSortingPrios.length; i++) {
            nuSortingPrios[i] = in.readByte();
        }
        // Goes through setSortingPriorities rather than assigning the field, so the comparator
        // array is rebuilt as well. That call also resorts, so sortingListener must already exist,
        // which the constructor guarantees.
        setSortingPriorities(nuSortingPrios);

        deckPosition = in.readShort();

        // Runs last, after deckPosition is restored, so the next resort is forced whatever ran
        // during loading.
        setSortingInvalid();
    }

    private void setID(long id) {
        // Keeps the boxed idObject in step with ID, so both always describe the same channel.
        ID = id;
        idObject = new Long(ID);
    }

    /**
     * The field order here must match deserialize exactly. The type short is written first, but
     * deserialize starts at the ID, so whoever reads the stream must consume that short before
     * calling deserialize. Scope, tag and priority counts go out as single bytes, so each list
     * must stay below 128 entries to read back as the same non-negative count.
     */
    public void serialize(CoreSerialisor s) throws IOException {
        DataOutputStream o = s.getOut();

        o.writeShort(getType());
        o.writeLong(ID);
        o.writeLong(parentChannelID);
        o.writeInt(lastTransactionID);

        int scopeCount = scopes.length;
        o.writeByte(scopeCount);
        for (int i = 0; i < scopeCount; i++) {
            o.writeByte(scopes[i].getScopeCode());
            Util.writeShortLenString(o, scopes[i].getScopeLabel());
        }

        Util.writeInt(o, defaultScopeIndex);

        int tagLength = tags.length;

        Util.writeByte(o, (byte) tagLength);
        for (int i = 0; i < tagLength; i++) {
            Util.writeByteLenString(o, tags[i]);
        }

        o.writeByte(sortingPriorities.length);
        for (int i = 0; i < sortingPriorities.length; i++) {
            o.writeByte(sortingPriorities[i]);
        }

        o.writeShort(deckPosition);
    }


    protected int getType() {
        return 0;
    }

    public boolean hasTag(String queryTag) {
        boolean found;
        // Reads the tags reference once, so a concurrent setTags cannot mix two arrays during the
        // scan.
        String[] tagsCopy = tags;

        for (int i = tagsCopy.length - 1 ; i >= 0 ; --i) {
            if (tagsCopy[i].equals(queryTag)) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }


    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * Compares the float stored at a fixed slot of each result's getAdditionalSortingIndices. An
     * index outside that array throws ArrayIndexOutOfBoundsException, which resortNow handles.
     */
    private static class IndexSorter implements Sorter.IComparator {
        private int indexToSort = 0;

        public IndexSorter(final int index) {
            this.indexToSort = index;
        }

        public byte aLargerB(final Object a, final Object b) {
            float aValue = ((CoreResult) a).getAdditionalSortingIndices()[this.indexToSort];
            float bValue = ((CoreResult) b).getAdditionalSortingIndices()[this.indexToSort];
            return (byte) (aValue > bValue ? 1 : (bValue > aValue ? -1 : 0));
        }
    }

    protected Long getIDobject() {
        return idObject;
    }
}
