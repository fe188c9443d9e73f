/*
 * Pairs a channel item's id and updated fields with the id of the transaction that last updated
 * it, and reads and writes that pairing through the client serialisor.
 */
package com.valtevo.trax.client.content;

import com.valtevo.trax.client.io.ClientSerialisable;
import com.valtevo.trax.client.io.ClientSerialisor;
import com.valtevo.trax.shared.content.ChannelItem;

import java.io.IOException;

public class VersionedChannelItem extends ChannelItem implements ClientSerialisable {
	private int lastUpdateTransactionId;

	/**
	 * Builds the versioned item from d's id and updated fields plus the transaction id given by
	 * the caller.
	 */
	public VersionedChannelItem(ChannelItem d, int transactionId) {
		setId(d.getId());
		setUpdatedFields(d.getUpdatedFields());
		setLastUpdateTransactionId(transactionId);
	}

	public VersionedChannelItem() {
		super();
	}

	public int getLastUpdateTransactionId() {
		return lastUpdateTransactionId;
	}

	public void setLastUpdateTransactionId(int lastUpdateTransactionId) {
		this.lastUpdateTransactionId = lastUpdateTransactionId;
	}

	/**
	 * Unlike the channel classes, it reads no superclass data first. The trailing skip must mirror
	 * the zero-length block that serialize writes.
	 */
	public void deserialize(ClientSerialisor s) throws IOException {
		// read versioned item values
		s.readVersionedChannelItem(this);
		s.getSerialisor().skipIntLenBytesOfNewerVersion();
	}

	public void serialize(ClientSerialisor s) throws IOException {
		// write versioned item values
		s.writeVersionedChannelItem(this);
		s.getSerialisor().writeZeroIntLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
		// is not implemented in this version
	}
}
