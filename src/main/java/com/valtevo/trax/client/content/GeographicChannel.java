package com.valtevo.trax.client.content;

import com.valtevo.trax.client.io.ClientSerialisor;
import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.coordref.GridCellCalculator;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.fields.DoubleField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Channel whose items are indexed by the grid cell of their latitude and longitude fields at this
 * channel's scope. It also tracks the last transaction id per cell.
 */
public class GeographicChannel extends Channel {

	private byte                        scope;
	private Hashtable                   cellToTransaction; // Integer cell to Integer transactionId
	private ChannelItem[]               indexedItems;
	private Vector                      indexedTmpVector;
	private GridCellCalculator          calc;

	// cell hashtable of Hashtables
	private Hashtable                   cellIdToChannelItems;
	/**
	 * lastIndexedCellId is only meaningful while cellIdIndexed is true; index(lat, lng) uses the
	 * pair to skip a rebuild while the position stays in one cell.
	 */
	private int                         lastIndexedCellId;
	private boolean                     geoIndexed;
	private boolean                     cellIdIndexed;
	/**
	 * Output slots of extractLatLong, overwritten on every call, so a value must be read before
	 * the next call.
	 */
	private double                      latTmp;
	private double                      lngTmp;


	/**
	 * Scope stays 0 here until setScope is called.
	 */
	public GeographicChannel() {
		super();
		cellToTransaction = new Hashtable();
		indexedTmpVector = new Vector();
		calc = new GridCellCalculator();
		cellIdToChannelItems = new Hashtable();
		geoIndexed = false;
		cellIdIndexed = false;
	}

	public GeographicChannel(int syncSourceId, byte scope) {
		super(syncSourceId);
		this.scope = scope;
		cellToTransaction = new Hashtable();
		indexedTmpVector = new Vector();
		calc = new GridCellCalculator();
		cellIdToChannelItems = new Hashtable();
		geoIndexed = false;
		cellIdIndexed = false;
	}

	/**
	 * Lists the channel items of cells that entered or left the watched set of grid cells.
	 *
	 * @param newCellIds    all cellIds currently watched
	 * @param oldCellIds    all cellIds previously watched
	 * @param newItems      the items of cells that are newly watched are added to this vector.
	 * @param removedItems  the items of cells that are no longer watched are added to this vector.
	 */
	public void filter(int[] newCellIds, int[] oldCellIds,
			           Vector newItems, Vector removedItems) {
		// A cell present in both arrays adds nothing to either vector. A cell listed twice in one
		// array adds its items twice.
		addNonPresent(newCellIds, oldCellIds, newItems);
		addNonPresent(oldCellIds, newCellIds, removedItems);
	}


	private void addNonPresent(int[] aCells, int[] bCells, Vector target) {
		int l = aCells.length;
		for (int i = 0; i < l; i ++) {
			int cellId = aCells[i];
			if (!contains(bCells,cellId)) {
				Hashtable indexed = (Hashtable) cellIdToChannelItems.get(new Integer(cellId));
				if (indexed != null) {
					// add to target
					Enumeration en = indexed.keys();
					while (en.hasMoreElements()) {
						target.addElement(en.nextElement());
					}
				}
			}
		}
	}

	private boolean contains(int[] cellIds, int cellId) {
		int l = cellIds.length;
		for (int i = 0; i < l ;i ++) {
			if (cellIds[i] == cellId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 for a cell that has never been part of a merge.
	 */
	public int getLastTransactionId(int cellId) {
		Integer inte = new Integer(cellId);
		if (!cellToTransaction.containsKey(inte)) {
			return 0;
		} else {
			return ((Integer) cellToTransaction.get(inte)).intValue();
		}
	}


	public void mergeUpdate(ChannelItem[] delta, int[] cells,
			                int transactionId, MergeUpdateListener updateListener) {
		// update cell/transactionId hash
		for (int i = 0; i < cells.length; i ++) {
			// Every listed cell gets the id, even one with no item in delta. This happens before
			// the super merge.
			cellToTransaction.put(new Integer(cells[i]), new Integer(transactionId));
		}
		// super
		super.mergeUpdate(delta, updateListener, transactionId);
	}

	/**
	 * Rebuilds the whole cell index on every change. It also drops the cached indexedItems state,
	 * so the next index(lat, lng) rebuilds even in the same cell.
	 */
	protected void itemsChanged() {
		doIndex();
	}

	/**
	 * Builds the index lazily only once; later rebuilds come only through itemsChanged.
	 */
	private void index() {
		if (! geoIndexed) {
			doIndex();
		}
	}

	private void doIndex() {
		cellIdToChannelItems.clear();
		geoindexItems(getItems(), cellIdToChannelItems);
		geoIndexed = true;
		cellIdIndexed = false;
	}


	/**
	 * Collects the items of the cells around the given position, unless that position
	 * lies in the cell that was indexed last.
	 *
	 * @return true if the indexed items were rebuilt
	 */
	public boolean index(double lat, double lng) {
		// Only the centre cell is compared, so moving inside one cell returns false and keeps the
		// previous indexedItems.
		int newCellId = calc.getGridCellId(lat, lng, scope);
		boolean changed;
		if (!cellIdIndexed || newCellId != lastIndexedCellId) {
			// index items in the cells of interest

			int[] cellIds = calc.getGridCellIds(lat, lng, scope);

			indexedTmpVector.removeAllElements();

			// for each cell add all channelItems
			for (int i = 0; i < cellIds.length; i ++) {
				// add all items in the cell
				Hashtable indexed = (Hashtable) cellIdToChannelItems.get(new Integer(cellIds[i]));
				if (indexed != null) {
					// add to vector
					Enumeration en = indexed.keys();
					while (en.hasMoreElements()) {
						ChannelItem next = (ChannelItem) en.nextElement();
						indexedTmpVector.addElement(next);
					}
				}
			}

			// convert to array
			int l = indexedTmpVector.size();
			indexedItems = new ChannelItem[l];
			for (int i = 0; i < l ;i ++) {
				indexedItems[i] = (ChannelItem) indexedTmpVector.elementAt(i);
			}
			lastIndexedCellId = newCellId;
			cellIdIndexed = true;
			changed = true;
		} else {
			changed = false;
		}
		return changed;
	}

	/**
	 * Null until index(lat, lng) has run once.
	 */
	public ChannelItem[] getIndexedItems() {
		return indexedItems;
	}

	/**
	 * Get the k items closest to the specified position. Only the cells contained
	 * within the scope are searched.
	 *
	 * @return kClosestItems. If the number of items is less than k, less than k items might be returned.
	 */
	public DistanceToChannelItem[] findKClosestItemsWithinScope(double lat, double lng, int k) {
		index();

		// Slots still holding Double.MAX_VALUE are empty. k of 0 yields an empty result.
		int[] cellIds = calc.getGridCellIds(lat, lng, scope);
		// dist list
		double[] distances = new double[k];
		for (int i = 0; i < k; i ++) {
			distances[i] = Double.MAX_VALUE;
		}
		// channelItems
		ChannelItem[] res = new ChannelItem[k];

		// distance calculators
		Coord myPos = new Coord(lat, lng, 0f);
		Coord otherPos = new Coord();
		WGS84 ref = new WGS84();

		int sortings = 0;
		// for each cell add the distances of all items.
		// add any elements that are closest
		for (int i = 0; i < cellIds.length; i ++) {
			Hashtable indexed = (Hashtable) cellIdToChannelItems.get(new Integer(cellIds[i]));
			if (indexed != null) {
				// get distance and insert
				Enumeration en = indexed.keys();
				while (en.hasMoreElements()) {
					ChannelItem next = (ChannelItem) en.nextElement();
					if (extractLatLong(next)) {
    					// calculate distance
    					otherPos.setX(latTmp);
    					otherPos.setY(lngTmp);
    					// Items lacking either coordinate never reach this point. They are also
    					// never in the index.
    					double dist = ref.getDistance(myPos, otherPos);
    					// if distance is smaller than any members of distances, insert it and update channelItem list
    					if (sortIn(res, distances, next, dist)) {
    						// sortings counts filled slots and stops at k. For example, with k=3
    						// and distances 5, 2, 7, 1 the slots become [1,2,5] and sortings stays
    						// 3.
    						if (sortings < k) {
    							sortings ++;
    						}
    					}
					}
				}
			}
		}

		// convert results to correct format
		DistanceToChannelItem[] result = new DistanceToChannelItem[sortings];
		for (int i = 0; i < sortings ; i ++) {
			result[i] = new DistanceToChannelItem(res[i], distances[i]);
		}
		return result;
	}

	/**
	 * Keeps distances ascending and res parallel to it. The shift starts at length-2, so the
	 * farthest entry falls off the end. A distance equal to an existing one goes after it, and one
	 * no smaller than every slot is dropped with false. With k=1 the loop is skipped and slot 0 is
	 * replaced.
	 */
	private boolean sortIn(ChannelItem[] res, double[] distances, ChannelItem it, double distance) {
		boolean inserted = false;
		// check sorting
		for (int i = 0; i < distances.length; i ++) {
			if (distance < distances[i]) {
				// sort in
				int last = distances.length-2;
				for (int j = last; j >= i; j --) {
					distances[j+1] = distances[j];
					res[j+1] = res[j];
				}
				distances[i] = distance;
				res[i] = it;
				// return true once it has been inserted
				inserted = true;
				break;
			}
		}
		return inserted;
	}


	/**
	 * Get all items of a cellId. Can be used to add all the items to a component when adding cell
	 *
	 * @return the items of the cell, or null if the cell has none
	 */
	public Hashtable getChannelItems(Integer cellId) {
		// The returned table is the live index entry, whose keys and values are the same items.
		// Changes to it alter the index.
		index();
		return (Hashtable) this.cellIdToChannelItems.get(cellId);
	}

	private void geoindexItems(ChannelItem[] items, Hashtable target) {
		if (items != null) {
			int il = items.length;
			for (int i = 0; i < il; i ++) {
				ChannelItem ci = items[i];
				if (extractLatLong(ci)) {
					// get cell
					int cellId = calc.getGridCellId(latTmp, lngTmp, scope);

					// add to cell
					// get hash
					Integer inte = new Integer(cellId);
					// Items are stored as keys, so two items that are equal by equals/hashCode
					// occupy one entry per cell.
					Hashtable indexed = (Hashtable) target.get(inte);
					if (indexed == null) {
						indexed = new Hashtable();
						target.put(inte,indexed);
					}
					// add item
					indexed.put(ci, ci);
				}
			}
		}
	}

	/**
	 * Key 0 must be a DoubleField latitude and key 1 a DoubleField longitude, in any order. Any
	 * other field type there throws ClassCastException. Returns true as soon as both are seen. On
	 * false, one of latTmp/lngTmp may still have been overwritten.
	 */
	private boolean extractLatLong(ChannelItem it) {
		boolean result = true;
		boolean latSet = false;
		boolean lngSet = false;
		Field[] fields = it.getUpdatedFields().getFields();
		int fl = fields.length;
		for (int j = 0; j < fl; j ++) {
			Field f = fields[j];
			switch (f.getKey()) {
				case FieldConstants.FIELD_KEY_LATITUDE:
					latSet = true;
					latTmp = ((DoubleField) f).getValue();
					if (lngSet) return result;
					break;
				case FieldConstants.FIELD_KEY_LONGITUDE:
					lngSet = true;
					lngTmp = ((DoubleField) f).getValue();
					if (latSet) return result;
					break;
			}
		}
		return false;
	}

	// to be used via serialisor
	public void setScope(byte scope) {
		this.scope = scope;
	}

	/**
	 * Reads must mirror serialize: superclass data, then this class, then the trailing block.
	 */
	public void deserialize(ClientSerialisor s) throws IOException {
		super.deserialize(s);

		s.readGeographicChannel(this);
		s.getSerialisor().skipIntLenBytesOfNewerVersion();
	}

	public void serialize(ClientSerialisor s) throws IOException {
		super.serialize(s);

		s.writeGeographicChannel(this);
		// Writes an empty trailing block for newer versions. deserialize skips that block whatever
		// its length.
		s.getSerialisor().writeZeroIntLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
		// will not be used in this version
	}

	// to be used via serialisor
	public Hashtable getCellIdToTransactions() {
		return cellToTransaction;
	}

	// to be used via serialisor
	public void setCellIdToTransactions(Hashtable cellToTransaction) {
		this.cellToTransaction = cellToTransaction;
	}

	public byte getScope() {
		return scope;
	}

	/**
	 * Type codes must stay distinct: Normal 0, Geographic 1, PersonalService 2.
	 */
	public byte getChannelType() {
		return Channel.CHANNEL_TYPE_GEO;
	}
}
