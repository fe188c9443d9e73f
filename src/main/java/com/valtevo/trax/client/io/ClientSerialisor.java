/*
 * Reads and writes client-side state as a fixed-order binary layout over a pair of data streams:
 * channels, dashboards, LRU queues, tracking connection settings and integers. A content object's
 * serialize or deserialize calls back into the matching write or read method here. That method
 * writes plain fields with Util primitives and hands nested data, such as field lists, channel
 * items and arrays, to the lower-level Serialisor. Read methods consume fields in the order their
 * write counterparts produce them, so each pair must change together. Either stream may be null
 * when only one direction is used, as ClientUtil does.
 */
package com.valtevo.trax.client.io;

import com.valtevo.trax.client.content.Channel;
import com.valtevo.trax.client.content.Dashboard;
import com.valtevo.trax.client.content.GeographicChannel;
import com.valtevo.trax.client.content.NormalChannel;
import com.valtevo.trax.client.content.VersionedChannelItem;
import com.valtevo.trax.client.content.personal.PersonalServiceChannel;
import com.valtevo.trax.client.lruqueue.LruQueue;
import com.valtevo.trax.client.lruqueue.SerialisableLruQueue;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ClientSerialisor {

	/**
	 * Source for the read methods; null when the instance only writes, as in
	 * ClientUtil.writeClientSerialisable.
	 */
	private DataInputStream in;

	/**
	 * Sink for the write methods; null when the instance only reads, as in
	 * ClientUtil.readSerialisable.
	 */
	private DataOutputStream out;

	/**
	 * Lower-level serialisor that field lists, channel items, double arrays and string arrays go
	 * through instead of Util.
	 */
	private Serialisor ser;

	public Serialisor getSerialisor() {
		return this.ser;
	}

	public ClientSerialisor(DataInputStream in, DataOutputStream out) {
		// The shared factory builds the lower-level Serialisor from the same two streams, so both
		// layers read and write one byte sequence.
		this(in, out, SerialisorFactoryFactory.getInstance().createInstance(in, out));
	}

	public ClientSerialisor(DataInputStream in, DataOutputStream out, Serialisor ser) {
		this.in = in;
		this.out = out;
		this.ser = ser;
	}

	// Channel
	public void writeChannel(Channel channel) throws IOException {
		// The type byte goes first so that readChannel() can choose the concrete channel class
		// before anything else is read; the id and the counted item array follow.
		Util.writeByte(this.out, channel.getChannelType());
		Util.writeInt(this.out, channel.getId());
		this.writeClientSerialisables(channel.getItems());
	}

	public void readChannel(Channel channel) throws IOException {
		// Starts after the type byte, which readChannel() has already consumed to pick this
		// instance.
		channel.setId(Util.readInt(this.in));
		channel.setItems(this.readVersionedChannelItems());
	}

	private void writeClientSerialisables(ClientSerialisable[] serialisables) throws IOException {
		// A null array is written as count 0, so it reads back as an empty array, not as null.
		if (serialisables == null)
			Util.writeInt(this.out, 0);
		else {
			Util.writeInt(this.out, serialisables.length);
			for (int i = 0; i < serialisables.length; i++) {
				ClientSerialisable s = serialisables[i];
				s.serialize(this);
			}
		}
	}

	private VersionedChannelItem[] readVersionedChannelItems() throws IOException {
		int count = Util.readInt(this.in);
		// Every element is read as a fresh VersionedChannelItem whatever type was written; a count
		// of 0 gives an empty array.
		VersionedChannelItem[] items = new VersionedChannelItem[count];
		for (int i = 0; i < count; i++) {
			items[i] = new VersionedChannelItem();
			items[i].deserialize(this);
		}
		return items;
	}

	// NormalChannel
	public void writeNormalChannel(NormalChannel channel) throws IOException {
		Util.writeInt(this.out, channel.getLastTransactionId());
	}

	public void readNormalChannel(NormalChannel channel) throws IOException {
		channel.setLastTransactionId(Util.readInt(this.in));
	}

	// GeographicChannel
	public void writeGeographicChannel(GeographicChannel channel) throws IOException {
		// Layout: scope byte, entry count, then one cellId/transactionId int pair per entry in the
		// table's enumeration order.
		Util.writeByte(this.out, channel.getScope());

		Hashtable h = channel.getCellIdToTransactions();
		Util.writeInt(this.out, h.size());
		for (Enumeration keys = h.keys(); keys.hasMoreElements();) {
			Integer cellId = (Integer) keys.nextElement();
			Integer transactionId = (Integer) h.get(cellId);
			Util.writeInt(this.out, cellId);
			Util.writeInt(this.out, transactionId);
		}
	}

	public void readGeographicChannel(GeographicChannel channel) throws IOException {
		channel.setScope(Util.readByte(this.in));

		int count = Util.readInt(this.in);
		Hashtable h = new Hashtable();
		for (int i = 0; i < count; i++) {
			// Java evaluates arguments left to right, so the first int read becomes the cell id
			// key and the second the transaction id, matching the write order.
			h.put(new Integer(Util.readInt(this.in)), new Integer(Util.readInt(this.in)));
		}
		channel.setCellIdToTransactions(h);
	}

	// general read/write channel/versioned channel item
	public Channel readChannel() throws IOException {
		// The type byte written first by writeChannel selects the channel instance, whose own
		// deserialize then reads the rest of the record.
		Channel ch = Channel.getCleanChannel(Util.readByte(this.in));
		ch.deserialize(this);
		return ch;
	}

	public void readDashboard(Dashboard dashboard) throws IOException {
		dashboard.setLastTransactionId(Util.readInt(this.in));
		FieldList fl = new FieldList();
		// The field list follows the transaction id directly and is read by the lower-level
		// serialisor.
		fl.deserialize(this.ser);
		dashboard.setFields(fl);
	}

	public void writeDashboard(Dashboard dashboard) throws IOException {
		Util.writeInt(this.out, dashboard.getLastTransactionId());
		dashboard.getFields().serialize(this.ser);
	}

	public void writeVersionedChannelItem(VersionedChannelItem item) throws IOException {
		// The item body goes through the lower-level serialisor and its last-update transaction id
		// trails it as a plain int; readVersionedChannelItem reads in the same order.
		item.serialize(this.ser);
		Util.writeInt(this.out, item.getLastUpdateTransactionId());
	}

	public void readVersionedChannelItem(VersionedChannelItem item) throws IOException {
		item.deserialize(this.ser);
		item.setLastUpdateTransactionId(Util.readInt(this.in));
	}

	public void writePersonalServiceChannel(PersonalServiceChannel channel) throws IOException {
		Util.writeLong(this.out, channel.getServiceId());
	}

	public void readPersonalServiceChannel(PersonalServiceChannel channel) throws IOException {
		channel.setServiceId(Util.readLong(this.in));
	}

	public void writeTrackingConnection(TrackingConnection c) throws IOException {
		// Layout: five timing ints, app and user ids, five weighting doubles, the current bin, the
		// weight array, then the token and URL list, each behind a presence flag.
		Util.writeInt(this.out, c.getPingPeriodMillis());
		Util.writeInt(this.out, c.getTimeToWaitForPingResponseMillis());
		Util.writeInt(this.out, c.getProblemsToReachMax());
		Util.writeInt(this.out, c.getReconnectionTimeoutMinMillis());
		Util.writeInt(this.out, c.getReconnectionTimeoutMaxMillis());

		Util.writeShortLenString(this.out, c.getAppId());
		Util.writeShortLenString(this.out, c.getUserId());
		Util.writeDouble(this.out, c.getMinWeight());
		Util.writeDouble(this.out, c.getMaxWeight());
		Util.writeDouble(this.out, c.getInitialWeight());
		Util.writeDouble(this.out, c.getWeightScale());
		Util.writeDouble(this.out, c.getGrowthExponent());
		Util.writeInt(this.out, c.getCurrentBin());
		this.ser.writeIntLenDoubles(c.getWeights());
		String token = c.getSecurityToken();
		// The boolean flag lets a null token survive the round trip, since the string writer is
		// only called for a non-null value.
		if (token != null) {
			Util.writeBoolean(this.out, true);
			Util.writeShortLenString(this.out, token);
		} else {
			Util.writeBoolean(this.out, false);
		}
		String[] tURLs = c.getTrackingURLs();
		if (tURLs != null) {
			Util.writeBoolean(this.out, true);
			this.ser.writeShortLenStrings(tURLs);
		} else {
			Util.writeBoolean(this.out, false);
		}
	}

	public void readTrackingConnection(TrackingConnection c) throws IOException {
		c.setPingPeriodMillis(Util.readInt(this.in));
		c.setTimeToWaitForPingResponseMillis(Util.readInt(this.in));
		c.setProblemsToReachMax(Util.readInt(this.in));
		c.setReconnectionTimeoutMinMillis(Util.readInt(this.in));
		c.setReconnectionTimeoutMaxMillis(Util.readInt(this.in));

		c.setAppId(Util.readShortLenString(this.in));
		c.setUserId(Util.readShortLenString(this.in));
		c.setMinWeight(Util.readDouble(this.in));
		c.setMaxWeight(Util.readDouble(this.in));
		c.setInitialWeight(Util.readDouble(this.in));
		c.setWeightScale(Util.readDouble(this.in));
		c.setGrowthExponent(Util.readDouble(this.in));
		c.setCurrentBin(Util.readInt(this.in));
		c.setWeights(this.ser.readIntLenDoubles());
		// When a flag is false no setter is called, so the target keeps whatever token or URLs it
		// already held.
		if (Util.readBoolean(this.in))
			c.setSecurityToken(Util.readShortLenString(this.in));
		if (Util.readBoolean(this.in))
			c.setTrackingURLs(this.ser.readShortLenStrings());
	}

	public void readLRUQueue(SerialisableLruQueue queue) throws IOException {
		// Layout mirrors writeLRUQueue: max size, entry count, then per entry the object body, an
		// int timestamp and a long store time.
		queue.setMaxSize(Util.readInt(this.in));
		int count = Util.readInt(this.in);
		LruQueue.Entry[] entries = new LruQueue.Entry[count];
		for (int i = 0; i < count; i++) {
			LruQueue.Entry e = new LruQueue.Entry();
			// No type tag is stored, so the queue's factory must produce the same concrete type
			// that was written; a new prototype per entry keeps entries from sharing one object.
			ClientSerialisable prototype = queue.getPrototypeFactory().createPrototype();
			prototype.deserialize(this);
			e.setObj(prototype);
			e.setTimestamp(Util.readInt(this.in));
			e.setStoreTime(Util.readLong(this.in));
			entries[i] = e;
		}
		queue.setContent(entries);
	}

	public void writeLRUQueue(SerialisableLruQueue queue) throws IOException {
		// The max size is written before the count, matching the order readLRUQueue expects.
		Util.writeInt(this.out, queue.getMaxSize());
		Util.writeInt(this.out, queue.size());
		LruQueue.Entry[] items = queue.getItems();
		for (int i = 0; i < items.length; i++) {
			LruQueue.Entry e = items[i];
			((ClientSerialisable) e.getObj()).serialize(this);
			Util.writeInt(this.out, e.getTimestamp());
			Util.writeLong(this.out, e.getStoreTime());
		}
	}

	public void writeSerialisableInteger(SerialisableInteger serialisableInteger) throws IOException {
		Util.writeInt(this.out, serialisableInteger.getIntValue());
	}

	public void readSerialisableInteger(SerialisableInteger serialisableInteger) throws IOException {
		serialisableInteger.setIntValue(Util.readInt(this.in));
	}

}
