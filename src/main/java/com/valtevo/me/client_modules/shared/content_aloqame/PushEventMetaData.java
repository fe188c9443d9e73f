/*
 * Decodes a byte array of extension fields into event start dates, start/stop time ranges and a
 * time-zone index. The constructor runs a FieldStreamReader over the bytes, and the reader calls
 * back into the nested listener. The listener gathers values in Vectors, and its getters copy them
 * into arrays once reading ends. Range pairs are built from state: entering the range parent node
 * sets a flag, start and stop fields fill a two-slot buffer, and leaving the node stores that
 * buffer.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.gui.content.IPushEventMetaData;
import com.valtevo.me.shared.constants.ExtensionFields;
import com.valtevo.trax.shared.io.FieldStreamReader;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class PushEventMetaData implements IPushEventMetaData {
	/**
	 * Keeps the shared placeholder array when the input is absent, too short or fails to parse.
	 */
	private long[] dates = ReusableObjects.longArrayDummy;
	private long[][] ranges = ReusableObjects.longArrayArrayDummy;
	/**
	 * Stays -1 when no time-zone field is read or parsing fails.
	 */
	private short timeZoneIndex = -1;
	

	public PushEventMetaData(byte[] extensionData) {
		// Input of zero or one byte is skipped, leaving all defaults in place.
		if(extensionData != null && extensionData.length > 1) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(extensionData));
			PushEventMetaDataFieldListener l = new PushEventMetaDataFieldListener();
			FieldStreamReader r = new FieldStreamReader(in, l);
			try {
				r.read();
				// These fields are assigned only after read() returns, so an IOException
				// mid-stream leaves all three at their defaults rather than partly filled.
				dates = l.getDates();
				ranges = l.getRanges();
				timeZoneIndex = l.getTimeZoneIndex();
			} catch (IOException e) {
				CoreLog.e("[PushEvent] IOException when loading extension data for snippet: " + e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	
	

	@Override
	public long[] getDates() {
		return dates;
	}

	@Override
	public long[][] getRanges() {
		return ranges;
	}
	
	public short getTimeZoneIndex() {
		return timeZoneIndex;
	}

	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer("dates(");
		ret.append(dates.length).append("):");
		int i;
		for(i=0; i<dates.length; i++) {
			ret.append(dates[i]).append(',');
		}
		ret.append("\ntime ranges(").append(ranges.length).append("):");
		for(i=0; i<ranges.length; i++) {
			ret.append('(').append(ranges[i][0]).append('|').append(ranges[i][1]).append("),");
		}
		return ret.toString();
	}
	
	private static class PushEventMetaDataFieldListener extends AFieldStreamListener {
		private Vector dates = new Vector();
		private Vector ranges = new Vector();
		private short timeZoneIndex = -1;
		/**
		 * True from entering a range parent node until the next leave; start or stop fields seen
		 * outside it are logged and dropped.
		 */
		private boolean nowInRangeEntry = false;
		/**
		 * Slot 0 holds the start and slot 1 the stop; a slot not set inside a node is stored as 0.
		 */
		private long[] currentRangeCollector = new long[2];
		
		public PushEventMetaDataFieldListener() {
			super();
		}
				
		@Override
		public void handleLongField(short key, long value) throws IOException {
			switch(key) {
				case ExtensionFields.USER_EVENT_START_DATES_ENTRY:
					dates.addElement(new Long(value));
					break;
				case ExtensionFields.USER_EVENT_START_STOP_RANGE_START_ENTRY:
					if(!nowInRangeEntry) {
						if(CoreLog.canLogW())
							CoreLog.w("[PushEventMetaData] got a range field (0) in invalid node!");
						break;
					}
					currentRangeCollector[0] = value;
					break;
				case ExtensionFields.USER_EVENT_START_STOP_RANGE_STOP_ENTRY:
					if(!nowInRangeEntry) {
						if(CoreLog.canLogW())
							CoreLog.w("[PushEventMetaData] got a range field (1) in invalid node!");
						break;
					}
					currentRangeCollector[1] = value;
					break;
			}
		}

		public long[][] getRanges() {
			int l = ranges.size();
			long[][] ret = new long[l][];
			for(int i=0; i<l; i++)
				ret[i] = (long[])(long[])ranges.elementAt(i);
			return ret;
		}
		
		public long[] getDates() {
			int l = dates.size();
			long[] ret = new long[l];
			for(int i=0; i<l; i++)
				ret[i] = ((Long)dates.elementAt(i)).longValue();
			return ret;
		}
		
		public short getTimeZoneIndex() {
			return timeZoneIndex;
		}
		
		@Override
		public void handleEnterChildren(short parentKey) throws IOException {
			// key 5 opens a time range node
			if(parentKey == ExtensionFields.USER_EVENT_START_STOP_RANGE_PAIR_PARENT)
				nowInRangeEntry = true;
		}
		
		@Override
		public void handleShortField(short key, short value) throws IOException {
			if(key == ExtensionFields.USER_EVENT_TIME_ZONE_INDEX)
				timeZoneIndex = value;
		}
		
		@Override
		public void handleLeaveChildren() throws IOException {
			if(nowInRangeEntry) {
				// The buffer object is stored by reference, so a new one must be allocated before
				// the next node or its values would overwrite this entry.
				ranges.addElement(currentRangeCollector);
				currentRangeCollector = new long[2];
				nowInRangeEntry = false;
			}
		}
	}
}
