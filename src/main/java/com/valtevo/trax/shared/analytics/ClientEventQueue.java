/*
 * Collects client events in the order they are logged and nudges each new event's time forward so
 * that timestamps in the queue never decrease. It also gives each distinct subscription ID and
 * each distinct event ID a sequential number, kept in two lookup tables, and tracks the smallest
 * timestamp seen. As a piggy-backed PDU provider, getAndCleanData serialises the whole queue
 * through a Serialisor into a byte array and then empties it, so each logged event is handed out
 * once. logEvent and getAndCleanData synchronize on the queue; the other accessors and clear do
 * not.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.io.openConnection.IPiggyBackedPDUProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queue for events that happened on the client.
 */
public class ClientEventQueue implements Serialisable, IPiggyBackedPDUProvider {
	
	/**
	 * Timestamp of the oldest element.
	 */
	private long oldestData = Long.MAX_VALUE;
	
	/**
	 * Actual element list
	 */
	private Vector events = new Vector();
	
	/**
	 * Table mapping subscription IDs to sequential numbers.
	 */
	private Hashtable subsIdTable = new Hashtable();
	
	/**
	 * Table mapping an event id (string) to a sequential int.
	 */
	private Hashtable eventIdTable = new Hashtable();
	
	public ClientEventQueue() {
		super();
	}
	
	/**
	 * Reads the queue body, then skips any length-prefixed bytes a newer format version appended
	 * after it, so an older reader can still parse newer data.
	 */
	public void deserialize(Serialisor s) throws IOException {
		s.readClientEventQueue(this);
		s.skipShortLenBytesOfNewerVersion();
	}
	
	public void serialize(Serialisor s) throws IOException {
		// The zero-length trailer written after the body is what deserialize's skip step consumes;
		// the two methods must stay in this order.
		s.writeClientEventQueue(this);
		//forwards version compatibility
		s.writeZeroShortLenBytesForNewerVersion();
	}
	
	public void v1SkipAware() {
	}
	
	
	/**
	 * Gets the number of elements in the queue.
	 * 
	 * @return number of items (well, events).
	 */
	public int getSize() {
		return this.events.size();
	}
	
	/**
	 * Appends the event first, then adjusts its time against its predecessor, registers its IDs,
	 * and finally updates the oldest timestamp.
	 */
	public synchronized void logEvent(ClientEvent e) {
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
			TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[ClientEventQueue] logEvent: " + e);
		}
		
		this.events.addElement(e);
		
		//ensure that timestamps of added elements never decrease by increasing timestamp if required
		if (events.size() > 1) {
			// The new event is now last, so its predecessor sits at index size - 2.
			ClientEvent prev = (ClientEvent) events.elementAt((events.size() - 2));
			if (prev.getTime() > e.getTime()) {
				// For example, if the previous event is at 1000 and the new one is at 990, the new
				// event's time becomes 1001.
				e.setTime(prev.getTime() + 1);
			}
		}
		
		if (e instanceof ClientEventWithSubscriptionID) {
			ClientEventWithSubscriptionID eSub = (ClientEventWithSubscriptionID) e;
            Long key = new Long(eSub.getSubscriptionID());
            if (!subsIdTable.containsKey(key)) {
                // The next number is the current table size, so IDs get 0, 1, 2 in first-seen
                // order, and a repeated ID keeps its first number.
                Integer value = new Integer(subsIdTable.size());
                subsIdTable.put(key, value);
            }
        }
        
		// ClientEventWithEventId extends ClientEventWithSubscriptionID, so such an event passes
		// both checks and is entered in both tables.
		if (e instanceof ClientEventWithEventId) {
			ClientEventWithEventId eEv = (ClientEventWithEventId) e;
            String key = eEv.getEventId();
            if (!eventIdTable.containsKey(key)) {
                Integer value = new Integer(eventIdTable.size());
                eventIdTable.put(key, value);
            }
		}
        
		// Runs after the time adjustment so the recorded value is the adjusted time; since times
		// never decrease, this stays at the first event logged after a clear.
		this.oldestData = Math.min(this.oldestData, e.getTime());
	}

    public Hashtable getSubsIdTable() {
        return subsIdTable;
    }

    public void setSubsIdTable(Hashtable subsTable) {
        this.subsIdTable = subsTable;
    }
	
	public int size() {
		return this.events.size();
	}
	
	public ClientEvent get(int i) {
		return (ClientEvent) events.elementAt(i);
	}
	
	/**
	 * Compares the event lists and the subscription table only; eventIdTable and oldestData play
	 * no part in equality.
	 */
	public boolean equals(Object o) {
		boolean isEqual = o instanceof ClientEventQueue;
		
		if (isEqual) {
			isEqual = this.events.equals(((ClientEventQueue) o).events);
			isEqual = isEqual && this.subsIdTable.equals(((ClientEventQueue) o).subsIdTable);
		}
		
		return isEqual;
	}
	
	/**
	 * Resets all four pieces of state together, so numbering in both ID tables restarts at 0 on
	 * the next logEvent.
	 */
	public void clear() {
		this.oldestData = Long.MAX_VALUE;
		this.events.removeAllElements();
		this.subsIdTable.clear();
		this.eventIdTable.clear();
	}
	
	/**
	 * If serialize throws, clear is never reached and the events stay queued for a later attempt.
	 */
	public synchronized byte[] getAndCleanData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		Serialisor d = SerialisorFactoryFactory.getInstance().createInstance(null, os);
		
		this.serialize(d);
		
		// Closing the DataOutputStream flushes any buffered bytes into bos before toByteArray
		// reads them.
		os.close();
		
		//now free queue
		clear();
		
		return bos.toByteArray();
	}

    public boolean hasData() {
        return size() > 0;
    }
    
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	sb.append(super.toString()).append(" ").append(this.events.toString());
		return sb.toString();
	}

    public byte getPDUType() {
        return Constants.TYPE_ANALYTICS_QUEUE_DELIVERY;
    }

	public Hashtable getEventIdTable() {
		return eventIdTable;
	}

	public void setEventIdTable(Hashtable eventIdsTable) {
		this.eventIdTable = eventIdsTable;
	}
    
	/**
	 * @return timestamp of the oldest event in the queue
	 */
	public long getOldestDataAge() {
		// Long.MAX_VALUE while the queue is empty.
		return this.oldestData;
	}
}
