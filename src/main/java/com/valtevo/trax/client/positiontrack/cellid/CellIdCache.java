/*
 * Keeps cell-id lookup results in memory, keyed by cell id, area code, country code and network
 * code, and saves them through the storage handler. Each entry sits both in a Hashtable for lookup
 * and in a doubly linked list that runs from head (newest) to tail (oldest). Adding a cell again
 * moves it to the head, and the tail is evicted once the table grows past 100. The constructor
 * reloads the saved bytes and run() writes them back. add, markAsUnknown, get and run are
 * synchronized, and the private helpers rely on that lock or on running inside the constructor.
 */
package com.valtevo.trax.client.positiontrack.cellid;

import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.shape.Circle;
import com.valtevo.trax.shared.shape.Coord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public class CellIdCache implements Runnable {
    
    /**
     * Single storage key under which the whole cache is read and written as one byte array.
     */
    private static final String cacheStorageKey = "com.valtevo.trax.client.positiontrack.cellid.CellIdCache";
    
    /**
     * head is the most recently added entry and tail the oldest; both are null while the list is
     * empty. Each CellIdInfo links to a newer neighbour through before and to an older one through
     * after.
     */
    private CellIdInfo head;
    private CellIdInfo tail;
    /**
     * Must hold the same entries as the linked list, because store() and toString() take their
     * count from its size and walk that many nodes from tail.
     */
    private Hashtable entries /* <CellIdEntry, CellIdInfo> */ = new Hashtable();
    
    private IStorageHandler storageHandler;
    
	public CellIdCache(IStorageHandler storageHandler) {
		this.storageHandler = storageHandler;
		loadContent();
	}

    /**
     * Stamps the entry with the current time; an existing entry for the same cell is replaced and
     * moved to the head.
     */
    public synchronized void add(int cid, int lac, int mcc, int mnc, Circle coord) {
        add(cid, lac, mcc, mnc, new CellIdInfo(coord, System.currentTimeMillis()));
    }

    private void add(int cid, int lac, int mcc, int mnc, CellIdInfo cii) {
        CellIdEntry cie = new CellIdEntry(cid, lac, mcc, mnc);
        cii.setCellIdEntry(cie);
        
        // remove old entry if exists
        CellIdInfo e = (CellIdInfo) entries.get(cie);
        // Unlinking the old node first keeps the cell from sitting twice in the list once the new
        // info goes to the head.
        if (e != null) {
            remove(cie, (CellIdInfo)entries.get(cie));
        }
        
        // remove OLDEST entry if necessary
        if (entries.size() > 100) {
            // The check runs before the put, so the table settles at 101 entries: at 101 one is
            // evicted and the new one brings it back to 101.
            remove(tail.getCellIdEntry(), tail);
        }
        
        // add entry
        entries.put(cie, cii);
        // First entry: it is both ends of the list.
        if (head == null) {
            head = cii;
            tail = cii;
            cii.before = null;
            cii.after = null;
        } else {
            // Otherwise the new node goes in front of the old head, which becomes its older
            // neighbour.
            cii.after = head;
            head = cii;
            cii.after.before = cii;
        }
    }

    /**
     * A node with no before was the head, so head moves to its older neighbour. Otherwise its two
     * neighbours are joined, and if it had no after, tail moves back to its newer neighbour.
     */
    private void remove(CellIdEntry cie, CellIdInfo cii) {
        entries.remove(cie);
        
        if (cii.before == null) {
            head = cii.after;
            if (cii.after != null) {
                cii.after.before = null;
            }
        } else {
            cii.before.after = cii.after;
            if (cii.after != null) {
                cii.after.before = cii.before;
            } else {
                tail = cii.before;
            }
        }
    }

    /**
     * Caches a null circle for the cell, so a later lookup finds an entry whose position is
     * unknown instead of finding nothing.
     */
    public synchronized void markAsUnknown(int cid, int lac, int mcc, int mnc) {
        add(cid, lac, mcc, mnc, new CellIdInfo(null, System.currentTimeMillis()));
    }

    /**
     * Builds a fresh key from the four values, so the match depends on CellIdEntry's equality. An
     * entry that fails isValid() comes back as null, the same as a miss, and stays in the cache.
     */
    public synchronized CellIdInfo get(int cid, int lac, int mcc, int mnc) {
        CellIdInfo c = (CellIdInfo) entries.get(new CellIdEntry(cid, lac, mcc, mnc));
        CellIdInfo res = c;
        if (res != null) {
            if (!res.isValid()) {
                res = null;
            }
        }
        return res;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        int l = entries.size();
        sb.append(l + " entries in total:\n");
        // walk from the oldest to the newest entry without changing the list
        CellIdInfo info = tail;
        for (int i = 0; i < l; i++) {
            printCellIdInfo(sb, info);
            sb.append("\n\n");
            // At the head before is null, so info stays put; while list and table agree, the loop
            // still ends after exactly l nodes.
            if (info.before != null) {
                info = info.before;
            }
        }
        return sb.toString();
    }

    private void printCellIdInfo(StringBuffer sb, CellIdInfo info) {
        sb.append("CID: " + info.getCellIdEntry().getCid());
        sb.append(", LAC: " + info.getCellIdEntry().getLac());
        sb.append(", MCC: " + info.getCellIdEntry().getMcc());
        sb.append(", MNC: " + info.getCellIdEntry().getMnc());
        sb.append(", coords: " + info.getCoord());
        sb.append(", timestamp: " + new Date(info.getTimeStamp()));
    }
    
    private void writeCellIdInfo(DataOutputStream daos, CellIdInfo info) throws IOException {
        Util.writeInt(daos, info.getCellIdEntry().getCid());
        Util.writeInt(daos, info.getCellIdEntry().getLac());
        Util.writeInt(daos, info.getCellIdEntry().getMcc());
        Util.writeInt(daos, info.getCellIdEntry().getMnc());
        if (info.getCoord() != null) {
            Util.writeBoolean(daos, true);
            Util.writeDouble(daos, info.getCoord().getCenter().getLat());
            Util.writeDouble(daos, info.getCoord().getCenter().getLon());
            Util.writeInt(daos, info.getCoord().getRadius());
        } else {
            Util.writeBoolean(daos, false);
        }
        Util.writeLong(daos, info.getTimeStamp());
    }
    
    /**
     * Adds the record only if it passes isValid(). Since store() writes the oldest first and add()
     * puts each one at the head, the newest entry is at the head again after loading.
     */
    private void readCellIdInfo(DataInputStream dais) throws IOException {
        int cid = Util.readInt(dais);
        int lac = Util.readInt(dais);
        int mcc = Util.readInt(dais);
        int mnc = Util.readInt(dais);
        Circle c = null;
        if (Util.readBoolean(dais)) {
            // Java evaluates the arguments left to right, so latitude, longitude and radius are
            // read in the order writeCellIdInfo() wrote them; the third coordinate value is always
            // 0.
            c = new Circle(new Coord(Util.readDouble(dais), Util.readDouble(dais), 0f), Util.readInt(dais));
        }
        CellIdInfo cidi = new CellIdInfo(c, dais.readLong());
        if (cidi.isValid()) {
            add(cid, lac, mcc, mnc, cidi);
        }
    }

    /**
     * Serializes under the lock and hands the bytes to the storage handler; any exception is
     * logged and not rethrown.
     */
    public synchronized void run() {
        try {
            storageHandler.store(cacheStorageKey, store());
        } catch (Exception e) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CellIdCache] Exception during serialization of CellIdCache " + e, e);
            }
        }
    }

    private byte[] store() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        
        int l = entries.size();
        // Record count header, read back by load() before the records.
        daos.writeInt(l);
        // write from the oldest to the newest entry without changing the list
        CellIdInfo info = tail;
        for (int i = 0; i < l; i++) {
            writeCellIdInfo(daos, info);
            if (info.before != null) {
                info = info.before;
            }
        }
        return baos.toByteArray();
    }

    /**
     * null means nothing was stored and leaves the cache empty. A read error partway leaves the
     * records already added in the cache, because loadContent() only logs it.
     */
    private void load(byte[] restoredCellData) throws IOException {
        if (restoredCellData != null) {
        	ByteArrayInputStream bais = new ByteArrayInputStream(restoredCellData);
        	DataInputStream dais = new DataInputStream(bais);
	        
	        int size = dais.readInt();
	        for (int i = 0; i < size; i++) {
	            readCellIdInfo(dais);
	        }
        }
    }
    
    /**
     * Called from the constructor; any exception from reading or parsing is logged, so
     * construction still succeeds.
     */
    private void loadContent() {
        try {
            load(storageHandler.read(cacheStorageKey));
        } catch (Exception e) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CellIdCache] Exception during deserialization of CellIdCache " + e, e);
            }
        }
    }
}
