/*
 * Keeps the transaction id of this channel's latest merge. It sets that id on each merge update
 * and writes it to the client serialised form after the base channel's data.
 */
package com.valtevo.trax.client.content;

import com.valtevo.trax.client.io.ClientSerialisor;
import com.valtevo.trax.shared.content.ChannelItem;

import java.io.IOException;

public class NormalChannel extends Channel {
	private int lastTransactionId;

	public NormalChannel() {
		super();
		lastTransactionId = 0;
	}

	public NormalChannel(int sourceOfSync) {
		super(sourceOfSync);
		lastTransactionId = 0;
	}

	/**
	 * Stores the id first, then hands the delta to the inherited mergeUpdate, whose argument order
	 * puts the listener before the transaction id.
	 */
	public void mergeUpdate(ChannelItem[] delta, int transactionId, MergeUpdateListener updateListener) {
		lastTransactionId = transactionId;
		mergeUpdate(delta, updateListener, transactionId);
	}

	public byte getChannelType() {
		return Channel.CHANNEL_TYPE_NORMAL;
	}

	protected void itemsChanged() {
		// nothing to do
	}

	/**
	 * Reads the base channel's data, then this channel's values, then skips a length-prefixed
	 * block. The order must match serialize, which writes the same three parts and a zero-length
	 * block.
	 */
	public void deserialize(ClientSerialisor s) throws IOException {
		super.deserialize(s);

		// read normal channel values
		s.readNormalChannel(this);
		s.getSerialisor().skipIntLenBytesOfNewerVersion();
	}

	public void serialize(ClientSerialisor s) throws IOException {
		super.serialize(s);

		// write normal channel values
		s.writeNormalChannel(this);
		s.getSerialisor().writeZeroIntLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
		// is not implemented in this version
	}

	public int getLastTransactionId() {
		return lastTransactionId;
	}

	public void setLastTransactionId(int lastTransactionId) {
		this.lastTransactionId = lastTransactionId;
	}
}
