package com.valtevo.me.client_modules.shared.promo;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.IPositionCache;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoInfo;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.StoreAction;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * 
 * This class represents the view logic of a PromoInfo channel.<br>
 * It can show the shown promo's picture, text, description, action and so on.
 *
 */
public class PromoInfo extends CoreResult implements IPromoInfo {
	
	private String extendedUrl;
	private Action action;
	// in'json:
	private byte type = 0;
	/**
	 * type, action and extendedUrl are filled lazily by readJson on the first getPromoType,
	 * getAction or getExtendedInfoUrl call.
	 */
	private boolean jsonRead = false;
	
	public PromoInfo(ClientUserEvent clientUserEvent, long ownerChannelID,
			IPositionCache positionCache) {
		super(clientUserEvent, ownerChannelID, positionCache);
	}

	public PromoInfo(IPositionCache controller) {
		super(controller);
	}

	/* ************************************************************************ *\
	 |*							IMPLEMENTATION									 *|
	\* ************************************************************************ */
	
	/**
	 * Returns null or as well an image url	
	 */
	public String getPictureUrl() {
		return getPresentation() == null ? null : getPresentation().getIconUrl();
	}
	/**
	 * Returns empty string or a short description
	 */
	public String getText() {
		return getPresentation() == null ? "" : getPresentation().getHeadline();
	}
	/**
	 * Returns null or as well an link for a link follow executor
	 */
	public String getExtendedInfoUrl() {
		if (!jsonRead) {
			readJson();
		}
		return extendedUrl;
	}
	
	/**
	 * Returns the promo type read from the json, 0 if none was read.
	 * @return
	 */
	public byte getPromoType() {
		if (!jsonRead) {
			readJson();
		}
		return type;
	}
	/**
	 * Returns the action or null
	 */
	public Action getAction() {
		if (!jsonRead) {
			readJson();
		}
		return action;
	}
	
	/**
	 * Reads json and sets the type and the action! 
	 */
	private synchronized void readJson() {
		if (getPresentation() == null) {
			if (CoreLog.canLogE()) CoreLog.e("[PromoInfo] Couldn't read json: No event presentation present.");
		} else {
			try {
				JSONObject json = new JSONObject(getPresentation().getDesc());
				// The byte cast truncates larger values, e.g. 300 becomes 44.
				type = (byte)json.optInt("type", 0);
				action = readAction(json);
				if (action == null) {
					// Falls back to the first action from getOnExecute when no custom action was
					// read.
					Action[] actions = Utilities.getActionArray(getOnExecute());
					if (actions.length > 0) {
						action = actions[0];
					}
				}
				// Null when "exti" is absent.
				extendedUrl = json.optString("exti", null);
			} catch (JSONException e) {
				if (CoreLog.canLogW()) CoreLog.w("[PromoInfo] Couldn't read json, JSONException: "+e);
			}
		}
		// Set even after a missing presentation or bad JSON, so reading is never retried and the
		// fields keep their defaults.
		jsonRead = true;
	}

	private Action readAction(JSONObject json) {
		if (json.has("cuac")) { // custom action
			try {
				JSONObject cuac = json.getJSONObject("cuac");
				int actionType = cuac.getInt("type");
				switch (actionType) {
				case 9:
					StoreAction store = new StoreAction();
					store.setFeedId(json.getLong("chan-id"));
					// TODO fill in action
					break;
				}
			} catch (JSONException e) {
				if (CoreLog.canLogW()) CoreLog.w("[PromoInfo] Couldn't read custom action: "+e);
			}
		}
		return null;
	}
	
}
