/*
 * Reads partner program definitions from server metadata updates and lets callers look them up by
 * ID. Each update that carries a "partners" array replaces the whole table and then tells the
 * content controller to reset its partnering programs; updates without that key leave the table as
 * it is.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IClientMetaDataInterpreter;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.util.Vector;

public class ValtevoMeClientMetaDataInterpreter implements IClientMetaDataInterpreter {

	private PartneringProgram[] partneringPrograms = new PartneringProgram[0];

	private final ValtevoMeContentController cc;

	public ValtevoMeClientMetaDataInterpreter(ValtevoMeContentController cc) {
		this.cc = cc;
	}

	@Override
	public void interpretMetaDataUpdate(JSONObject update)
			throws JSONException
	{
		if (update.has("partners"))
			readPartnerTable(update);
	}

	private void readPartnerTable(JSONObject update) {
		if (update.has("partners")) {
			Vector ppCollector = new Vector();
			try {
				JSONArray partners = update.getJSONArray("partners");
				int l = partners.length();
				if (CoreLog.canLogV()) {
					CoreLog.v("[ValtevoMeClientMetaDataInterpreter] I got " + l + " partnering programs:");
				}
				for (int i = 0; i < l; i++) {
					JSONObject nowJSON = partners.getJSONObject(i);
					CoreLog.v("[ValtevoMeClientMetaDataInterpreter] " + nowJSON);
					// Each entry needs "id" and "transUrl", which throw if absent, while the other
					// fields default to an empty string; the ID is narrowed to short, so 70000
					// would become 4464.
					PartneringProgram currentPP =
							new PartneringProgram(
									(short) nowJSON.getInt("id"));
					currentPP.setTransactionURL(nowJSON.getString("transUrl"));
					currentPP.setName(nowJSON.optString("name", ""));
					currentPP.setMainDeckIndicator(
							nowJSON.optString("mainDeckIndicatorUrl", ""));
					currentPP.setPointBubble(
							nowJSON.optString("pointBubbleUrl", ""));
					ppCollector.addElement(currentPP);
				}
			}
			catch (JSONException e) {
				CoreLog.e("[ValtevoMeClientMetaDataInterpreter] JSONException when reading partnering programs: " + e);
				e.printStackTrace();
			}
			PartneringProgram[] nuPartneringPrograms = new PartneringProgram[ppCollector.size()];
			int l = nuPartneringPrograms.length;
			for (int i = 0; i < l; i++)
				nuPartneringPrograms[i] = (PartneringProgram) ppCollector.elementAt(i);
			// The new array is swapped in whole before the controller reset, so the controller
			// sees the new table when it resets.
			partneringPrograms = nuPartneringPrograms;
			cc.resetPartneringPrograms();
		}
		else if (CoreLog.canLogV()) {
			CoreLog.v("[ValtevoMeClientMetaDataInterpreter] No partnering programs in update.");
		}
	}

	public PartneringProgram[] getPartneringPrograms() {
		return partneringPrograms;
	}

	/**
	 * A linear scan that returns the first match, so with duplicate IDs the earliest entry wins;
	 * returns null when none matches.
	 */
	public PartneringProgram getPartneringProgram(short id) {
		int l = partneringPrograms.length;
		for (int i = 0; i < l; i++) {
			if (partneringPrograms[i].getID() == id)
				return partneringPrograms[i];
		}
		return null;
	}
}
