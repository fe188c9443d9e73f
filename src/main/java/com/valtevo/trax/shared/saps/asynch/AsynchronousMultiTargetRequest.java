/*
 * Holds the target names of an asynchronous request and rewrites them in place. resolveNames
 * copies the targets into originalNames on the first call only, then replaces each target with the
 * resolver's result, so later calls resolve from those first names, not from earlier results.
 * getOriginalName maps a resolved target back by position, and integrateAppId rewrites each target
 * through UserId.composeUserId.
 */
package com.valtevo.trax.shared.saps.asynch;

import com.valtevo.trax.shared.ids.UserId;
import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.MultiTarget;
import com.valtevo.trax.shared.saps.NameResolver;

/**
 * An {@link AsynchronousRequest} having multiple targets.
 */
public abstract class AsynchronousMultiTargetRequest extends AsynchronousRequest implements MultiTarget {

	private String[] originalNames;

	public String[] getOriginalNames() {
		return originalNames;
	}

	/**
	 * Returns the original name at the first index whose target equals newName. For example, with
	 * targets {"b1","b2"} and originals {"a1","a2"}, "b2" gives "a2". Returns null when nothing
	 * matches or when names were never resolved.
	 */
	public String getOriginalName(String newName) {
		String resolvedName = null;
		int l = (originalNames != null && mts != null) ? mts.length : 0;
		for (int i = 0; i < l; ++i) {
			String mt = mts[i];
			if (mt != null && mt.equals(newName)) {
				resolvedName = originalNames[i];
				break;
			}
		}
		return resolvedName;
	}

	private String mts[];


	public AsynchronousMultiTargetRequest(String id, String handleId, String MTs[]) {
		super(id, handleId);
		this.mts = MTs;
	}

	protected AsynchronousMultiTargetRequest() {
	}

	public String[] getMTs() {
		return mts;
	}

	public void setMTs(String[] mt) {
		this.mts = mt;
	}

	public void resolveNames(NameResolver nr) {
		int l = mts.length;
		
		if (originalNames == null) {
			originalNames = new String[l];
			
			for (int i = 0; i < l; ++i)
				originalNames[i] = mts[i];
		}
		
		for (int i = 0; i < l; ++i) {
			mts[i] = nr.getResolvedName(originalNames[i]);
		}
	}

	public String toString() {
		return "originalNames=" + this.toString(this.originalNames) + ", mts=" + this.toString(this.mts);
	}

	private String toString(String resolved[]) {
		StringBuffer sb = new StringBuffer();
		int l = (resolved == null) ? 0 : resolved.length;
		for (int i = 0; i < l; ++i) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(resolved[i]);
		}
		return sb.toString();
	}

	public String[] getOriginalNames(String resolved) {
		return originalNames;
	}

	public void integrateAppId(String appId) {
		for (int i = 0; i < this.mts.length; ++i)
			this.mts[i] = UserId.composeUserId(appId, this.mts[i]);
	}

}
