/*
 * Base for channels whose content arrives as JSON updates passed to interpretUpdate. It marks
 * itself as a non-dashboard channel with service type 8, holds a content version number, and can
 * push its current results to listeners in one bulk call.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.pull_services;

import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public abstract class PullService extends Service {
	/**
	 * Stays -1 until setContentVersionID is called.
	 */
	private int contentVersionID = -1;
	
	public PullService(long ID, AContentController contentController) {
		super(ID, contentController);
		this.serviceType = 8;
	}

	public boolean isDashboardChannel() {
		return false;
	}
	
	public void setContentVersionID(int contentVersionID) {
		this.contentVersionID = contentVersionID;
	}
	
	public int getContentVersionID() {
		return this.contentVersionID;
	}
	
	public void notifyContent() {
		CoreResult toNotify[] = this.getResults();
		// Sends every current result in a single bulk notification, paired with an empty result
		// array.
		this.notifyListeners_bulk(this.contentController.buildResultArray(0), toNotify);
	}

	public abstract void interpretUpdate(JSONObject update) throws JSONException;
}
