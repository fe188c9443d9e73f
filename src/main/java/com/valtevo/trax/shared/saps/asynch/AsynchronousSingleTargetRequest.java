/*
 * Holds the single target name of an asynchronous request. resolveNames saves the first target as
 * originalName and from then on always resolves from that saved name, so repeated calls give the
 * same result. integrateAppId rewrites the target through UserId.composeUserId.
 */
package com.valtevo.trax.shared.saps.asynch;

import com.valtevo.trax.shared.ids.UserId;
import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.NameResolver;
import com.valtevo.trax.shared.saps.SingleTarget;

/**
 * An {@link AsynchronousRequest} having a single target.
 */
public abstract class AsynchronousSingleTargetRequest extends AsynchronousRequest implements SingleTarget {

	private String originalName = null;
	
	private String mt;

	public AsynchronousSingleTargetRequest(String id, String handleId, String MT) {
		super(id, handleId);
		this.mt = MT;
	}

	protected AsynchronousSingleTargetRequest() {
	}

	public String getMT() {
		return mt;
	}

	public void setMT(String mt) {
		this.mt = mt;
	}


	public void integrateAppId(String appId) {
		this.mt = UserId.composeUserId(appId, this.mt);
	}

	public void resolveNames(NameResolver nr) {
		if (originalName == null)
			originalName = mt;
		mt = nr.getResolvedName(originalName);
	}
}
