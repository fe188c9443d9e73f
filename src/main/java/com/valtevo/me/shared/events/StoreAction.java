/*
 * Action holding a long feed identifier, which reports the store action type code. Serialization
 * goes through PBSerialisor with the same zero-length version trailer on write and trailer skip on
 * read as the other actions. equals and hashCode use only feedId.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class StoreAction
extends Action {

	/**
	 * Defaults to 0 when the no-argument constructor is used.
	 */
	private long feedId;

	public StoreAction(long nuFeedId) {
		this.feedId = nuFeedId;
	}

	public StoreAction() {
	}

	@Override
	public byte getActionType() {
		return PBConstants.ACTION_STORE;
	}

	@Override
	public void deserialize(PBSerialisor s)
			throws IOException {
		s.readStoreAction(this);
		// Skips bytes added by a newer version, so the stream stays aligned.
		s.getSerialisor().skipShortLenBytesOfNewerVersion();
	}

	@Override
	public void serialize(PBSerialisor s)
			throws IOException {
		s.writeStoreAction(this);
		s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
	}

	@Override
	public void v1SkipAware() {}

	public long getFeedId() {
		return this.feedId;
	}

	public void setFeedId(long nuFeedId) {
		this.feedId = nuFeedId;
	}

	@Override
	public String toString() {
		return "StoreAction (feedId=" +this. feedId + ")";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The high and low 32 bits are XORed together. For example, feedId 1 gives 31 + 1 = 32,
		// and feedId 1L<<32 also folds to 1, giving 32 as well.
		int result = prime + (int) (this.feedId ^ (this.feedId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		StoreAction other = (StoreAction)obj;
		if (this.feedId != other.feedId) {
			return false;
		}
		return true;
	}
}
