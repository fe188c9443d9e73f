/*
 * Collects into one channel the events that carry a given keep-lock byte, and tracks their IDs in
 * a table so each event is added only once. handleEventChanged adds or removes a single event as
 * its lock state flips. checkLoadedEvents scans a batch of loaded results and adds the newly
 * locked ones with one bulk notification. Both paths hold the results lock while they touch the ID
 * table and the results, and both may inject the channel into the controller. serialize writes a
 * marker short before the lock byte and deck position, but deserialize starts at the lock byte, so
 * the marker has to be read by the caller.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.para_services;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ParaServiceKeepLocked extends ParaService {
    
    private byte keepLock;
    /**
     * Keys and values are both the event ID, so the table works as a set for membership tests.
     */
    private Hashtable containedEventIDs = new Hashtable();
    /**
     * Shared counter for the controller-only constructor, so that each such instance takes the
     * next offset.
     */
    private static int tmpStartID = 50;
    
    public ParaServiceKeepLocked(long ID, AContentController cc, byte keepLock) {
        super(ID, cc);
        this.keepLock = keepLock;
        
        setName("pinnies"); // TODO i18n
        setRemovable(false);
        setSortingPriorities(DefaultOptions.PARA_CHANNEL_KEEP_INITIAL_SORTING_PRIORITIES);
        setIconUrl("http://t0.gstatic.com/images?q=tbn:IG-gIk8NJ4zpzM:http://www.seisd.net/sehs/PIC%25202007/pin%2520icon.png");
    }

    public ParaServiceKeepLocked(ValtevoMeContentController contentController) {
        // The first instance built this way gets ID KEEP_CHANNEL_ID_START + 50 and lock byte 0,
        // the next one KEEP_CHANNEL_ID_START + 51.
        this(ParaServiceController.KEEP_CHANNEL_ID_START + (tmpStartID++), contentController, (byte) 0); // HACK
    }

    
    public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
        // Lock state is compared with membership: the two branches cover the two transitions, and
        // an event whose state already matches its membership is ignored.
        boolean hasKeepLock = ((PushEvent) changedEvent).hasKeepLocks(keepLock);
        String key = changedEvent.getID();
        boolean contained = containedEventIDs.containsKey(key);
        
        if( hasKeepLock && !contained) {
            synchronized(results) {
                containedEventIDs.put(key, key);
                injectChannelIfNecessary();
                addResultAndNotify((PushEvent) changedEvent); // TODO perhaps has to be stored in more than one place
            }
        }
        else if(contained && !hasKeepLock) {
            synchronized(results) {
                containedEventIDs.remove(key);
                removeResultAndNotify(key);
            }
        }
    }
    
    public void checkLoadedEvents(CoreResult[] keptResults) {
        Vector newAccepteds = new Vector();
        synchronized(results) {
            int i;
            // The walk runs backwards, so the accepted results come out in reverse order: a locked
            // batch [a, b, c] becomes [c, b, a].
            for (i = keptResults.length - 1; i >= 0; i--) {
                CoreResult nowResult = keptResults[i];
                // The ID is recorded at once, so a duplicate ID later in the walk is skipped and
                // only its last occurrence in the batch is added.
                if(nowResult.hasKeepLocks(keepLock) && !containedEventIDs.containsKey(nowResult.getId())) {
                    newAccepteds.addElement(nowResult);
                    containedEventIDs.put(nowResult.getId(), nowResult.getId());
                }
            }
            int l = newAccepteds.size();
            if(l > 0) {
                CoreResult[] nuArray = contentController.buildResultArray(l);
                for (i = 0; i < l; i++) {
                    nuArray[i] = (CoreResult) newAccepteds.elementAt(i);
                }
                addResults(nuArray);
                // An empty removed array and the new array go out as one bulk change.
                notifyListeners_bulk(contentController.buildResultArray(0), nuArray);
                // Here injection happens after the results are added, while the single-event path
                // injects before adding.
                injectChannelIfNecessary();
            }
        }
    }
    
    private void injectChannelIfNecessary() {
        if(DefaultOptions.PARA_CHANNEL_KEEP_SHOW_ON_MAINDECK) {
            // Injection happens only while the channel has no parent, so repeated calls do not
            // inject it twice.
            if(getParentChannel() == null) {
                ((ValtevoMeContentController)contentController).injectService(this);
            }
        }
    }

    /**
     * Bulk changes, removals and new events are ignored; membership changes only through
     * handleEventChanged and checkLoadedEvents.
     */
    public void handleBulkEventChange(IService inService,
                                      IPushEvent[] removedEvents,
                                      IPushEvent[] newEvents) {
    }

    public void handleEventRemoved(IPushEvent removed, IService inService) {
    }

    public void handleNewEvent(IPushEvent newEvent, IService inService) {
    }
    
    public Vector getResultsToStore() {
        // Returns an empty vector, so this channel hands no results over for storage.
        return new Vector();
    }
    
    public byte getKeepLock() {
        return keepLock;
    }
    
    public void serialize(CoreSerialisor s) throws IOException {
        DataOutputStream out = s.getOut();
        // The -3 marker differs from the -2 written by the history channel, which lets a reader
        // tell the two apart before deserialize runs.
        out.writeShort(-3); // HACK
        out.writeByte(keepLock);
        out.writeShort(deckPosition);
    }

    public void deserialize(CoreSerialisor s) throws IOException {
        DataInputStream in = s.getIn();
        keepLock = in.readByte();
        //HACK
        ID = ParaServiceController.KEEP_CHANNEL_ID_START + keepLock;
        deckPosition = in.readShort();
    }

}
