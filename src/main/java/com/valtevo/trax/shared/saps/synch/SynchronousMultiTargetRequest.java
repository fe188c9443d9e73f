/*
 * Holds the target names of a request sent to several targets and rewrites them in place:
 * integrateAppId joins an application id to each name through UserId.composeUserId, resolveNames
 * swaps each name for what a NameResolver returns, and toString joins them with commas.
 */
package com.valtevo.trax.shared.saps.synch;

import com.valtevo.trax.shared.ids.UserId;
import com.valtevo.trax.shared.saps.MultiTarget;
import com.valtevo.trax.shared.saps.NameResolver;
import com.valtevo.trax.shared.saps.SynchronousRequest;

public abstract class SynchronousMultiTargetRequest implements
		SynchronousRequest, MultiTarget {

	protected String[] mts;

	public SynchronousMultiTargetRequest(String[] mts) {
		super();
		this.mts = mts;
	}

	public SynchronousMultiTargetRequest() {
		super();
	}

	public String[] getMTs() {
		return mts;
	}

	public void setMTs(String MTs[]) {
		this.mts = MTs;
	}

	/**
	 * Writes back into the same array, so anyone holding it sees the new names; mts must not be
	 * null here, while toString treats null as no targets.
	 */
	public void integrateAppId(String appId) {
		for (int i = 0; i < mts.length; i++)
			mts[i] = UserId.composeUserId(appId, mts[i]);
	}

	public void resolveNames(NameResolver nr) {
		int l = mts.length;
		for (int i = 0; i < l; i++)
			mts[i] = nr.getResolvedName(mts[i]);
	}

	public String toString() {
		int l;
		StringBuffer sb = new StringBuffer();
		if (mts == null)
			l = 0;
		else
			l = mts.length;
		for (int i = 0; i < l; i++) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(mts[i]);
		}
		return sb.toString();
	}
}
