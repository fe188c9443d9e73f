/*
 * Keeps a bounded history of used events, each stored as a copy whose ID carries the "rc_" prefix.
 * The subscription ID of the event's original owner is remembered so the copy can borrow that
 * owner's icon. processIncomingEvent looks an event up under both the plain and the prefixed ID.
 * It then adds a new copy or reports a reappearance, and evicts the oldest unlocked entry once the
 * count passes the configured maximum. prepareNewResult stamps a new copy, marks it read and, when
 * it has no picture of its own, turns its text blocks into picture blocks with the owner's icon.
 * Results are written after a -2 marker, the deck position and a count, and are read back in the
 * same order without the marker.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.para_services;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeSortingListenerMultiplexer;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.ContentBlockList;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.trax.shared.io.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ParaServiceRecentlyUsed extends ParaService {

    public static final String COP_ID_PREFIX = "rc_";

    /**
     * Maps a copy's prefixed ID to the subscription ID object (read back as a Long) of the event's
     * original channel; entries are added when a copy is created and removed when it is evicted as
     * the oldest.
     */
    private Hashtable originalResultOwners = new Hashtable();

    public ParaServiceRecentlyUsed(long ID, AContentController cc) {
        super(ID, cc);
        
        setRemovable(false);
        setName("* history *");// TODO i18n
    }

    public void processIncomingEvent(ClientUserEvent toProcess) {
        CoreResult prevEvent = getResult(toProcess.getId());
        // Example: for incoming "x" with no result "x", "rc_x" is tried; for incoming "rc_x", "x"
        // is tried.
        if (prevEvent == null) {
            // check if we have a ShallowEvent with this id
            if(toProcess.getId().startsWith(COP_ID_PREFIX)) {
                prevEvent = getResult(toProcess.getId().substring(COP_ID_PREFIX.length()));
            }
            else
                prevEvent = getResult(COP_ID_PREFIX + toProcess.getId());
        }
        if (prevEvent == null) {
            // The copy's ID is the incoming ID with the prefix, e.g. "abc" becomes "rc_abc".
            String nuID = COP_ID_PREFIX + toProcess.getId();
            PushEvent localCopy = new PushEvent(toProcess, ID, contentController);
            localCopy.setId(nuID);
            // The owner is recorded under the new ID, which is the key prepareNewResult reads
            // back; the cast throws ClassCastException if the incoming event is not a PushEvent.
            originalResultOwners.put(nuID, ((PushEvent) toProcess).getSubscriptionIDobject());
            acceptNewResult(contentController.buildNewCoreResult(ID, localCopy));
        } else {
            resultReappeared(prevEvent, toProcess);
        }
        synchronized (results) {
            // The test is strictly greater, so with a maximum of 20 a 21st result triggers one
            // eviction back to 20, and each call removes at most one entry.
            if (results.size() > DefaultOptions.PARA_CHANNEL_RECENTLY_MAX_SIZE) {
                removeOldestEntry();
            }
        }
    }

    public boolean removeEvent(String eventID) {
        // The plain ID is tried first; the prefixed one is tried only if that removal returns
        // false.
        return removeResultAndNotify(eventID) || removeResultAndNotify(COP_ID_PREFIX + eventID);
    }

    private void removeOldestEntry() {
        synchronized (results) {
            // ask for the sorted array
            ((ValtevoMeSortingListenerMultiplexer) sortingListener).addSortingListener(dummySortingListener);
            resortNowIfNecessary();
            PushEvent[] events = (PushEvent[]) getEvents();
            sortingListener.removeListener(dummySortingListener);
            
            // do NOT remove locked events
            for (int i = events.length - 1; i >= 0; i--) {
                if (!events[i].hasKeepLocks()) {
                    removeResultAndNotify(events[i]);
                    // also remove from map to prevent growing map
                    originalResultOwners.remove(events[i].getId());
                    break;
                }
            }
        }
    }

    private IEventSortingListener dummySortingListener = new IEventSortingListener() {

        public void handleResorting(IService changedService) {
        }
    };

    protected void prepareNewResult(CoreResult toProcess) {
        /*
         * Update the layout options of this event copy: 
         * When adding a copy to the History channel, enable
         * the display of an icon.
         */

        PushEvent pe = (PushEvent) toProcess;
        // The copy's reception time is overwritten with the current time.
        long currentTimemillis = System.currentTimeMillis();
        pe.setReceptionTime(currentTimemillis);
        pe.setRead(true); // no need to view this one
        if (DefaultOptions.PARA_CHANNEL_RECENTLY_ADAPT_EVENT_PICTURE) {
            if (!hasOwnPicture(pe)) {
                // Use original service icon url as an image for the event
                Long ownerID = (Long) originalResultOwners.get(pe.getID());
                if (ownerID != null) {
                    Service origOwner = (Service) contentController.getChannelToIDobject(ownerID);
                    if (origOwner != null) {
                        String origDaddyIconUrl = origOwner.getIconUrl();
                        pe.getPresentation().setIconUrl(origDaddyIconUrl);
                        pe.getPresentation().setLayout(
                                (byte) (pe.getPresentation().getLayout() | PBConstants.EVENT_LAYOUT_PICTURE_DOMINATED));
                        if (pe.getContentBlockList() != null) {
                            ContentBlock[] contentBlocks = pe.getContentBlockList().getContentBlocks();
                            for (int i = 0; i < contentBlocks.length; i++) {
                                byte type = contentBlocks[i].getContentBlockType();
                                switch (type) {
                                // A reference block stops the rewrite; the blocks after it keep
                                // their text type.
                                case PBConstants.CONTENT_BLOCK_REFERENCE:
                                    return;
                                case PBConstants.CONTENT_BLOCK_TEXT_DOMINATED:
                                    // replace text blocks by picture blocks showing the owner's icon
                                    PictureDominatedContentBlock replacement = new PictureDominatedContentBlock(
                                            ((TextDominatedContentBlock) contentBlocks[i]).getDescription(),
                                            origDaddyIconUrl);
                                    contentBlocks[i] = replacement;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a picture block whose URL is longer than 3 characters. Also true when layout bit 0
     * is set with an icon URL longer than 6 characters, but that counts only if there is no block
     * list or a reference block is reached. Blocks are checked in order and the first match wins.
     */
    private boolean hasOwnPicture(PushEvent pe) {
        // Example: an icon URL of 7 characters qualifies, one of 6 does not.
        boolean layoutPic = (pe.getPresentation().getLayout() & PBConstants.EVENT_LAYOUT_PICTURE_DOMINATED) != 0
                && pe.getPresentation().getIconUrl() != null && pe.getPresentation().getIconUrl().length() > 6;
        ContentBlockList contentBlockList = pe.getContentBlockList();
        if (contentBlockList != null) {
            ContentBlock[] contentBlocks = pe.getContentBlockList().getContentBlocks();
            for (int i = 0; i < contentBlocks.length; i++) {
                byte type = contentBlocks[i].getContentBlockType();
                switch (type) {
                case PBConstants.CONTENT_BLOCK_REFERENCE:
                    if (layoutPic) {
                        return true;
                    }
                    break;
                case PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED:
                    String picUrl = ((PictureDominatedContentBlock) contentBlocks[i]).getIconUrl();
                    // A 4-character URL already counts as the event's own picture.
                    if(picUrl != null && picUrl.length() > 3) {
                        return true;
                    }
                    break;
                }
            }
        }
        else return layoutPic;
        // An empty block array, or one with no matching block, ends here with false.
        return false;
    }
    
    
    public void serialize(CoreSerialisor s) throws IOException {
        DataOutputStream out = s.getOut();
        // The -2 marker differs from the -3 of the keep-locked channel.
        out.writeShort(-2); // HACK
        out.writeShort(getDeckPosition());
        synchronized(results) {
            int l = results.size();
            Util.writeShort(out, (short)l);
            for (int i = 0; i < l; i++) {
                ((PushEvent) results.elementAt(i)).serialize(s);
            }
        }
        
    }

    /**
     * The marker short written by serialize is not read here, so it must already be consumed when
     * this runs.
     */
    public void deserialize(CoreSerialisor s) throws IOException {
        DataInputStream in = s.getIn();
        deckPosition = in.readShort();
        int l = Util.readShort(in);
        synchronized(results) {
            // Existing results are replaced; originalResultOwners is not refilled, so restored
            // copies have no owner entry.
            results.removeAllElements();
        
            for (int i = 0; i < l; i++) {
                CoreResult nuResult = contentController.buildNewEmptyCoreResult(Util.readShort(in));
                nuResult.deserialize(s);
                results.addElement(nuResult);
            }
        }
        // Listeners get one bulk notice after the lock is released, with an empty removed array
        // and all restored events as new.
        notifyListeners_bulkInSubtree(this, contentController.buildResultArray(0), (PushEvent[])getEvents()); // TODO GC tuning
    }

    /**
     * All four handlers are empty, so content arrives only through processIncomingEvent and
     * deserialize.
     */
    public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
    }
    public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
    }
    public void handleEventRemoved(IPushEvent removed, IService inService) {
    }
    public void handleNewEvent(IPushEvent newEvent, IService inService) {
    }

}
