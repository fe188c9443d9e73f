/*
 * Turns a pulled JSON update about friends' check-ins into FriendCheckinResult objects and passes
 * the whole batch to the inherited processReplaceEvents. interpretUpdate first checks that the
 * update has the required "meta" and "data" keys. It then checks that the channel id matches and
 * lets the controller annotate this service from the meta block. Only after that does it build one
 * result per data entry. The constructor registers two sorting types, and getCustomSorter maps
 * each of them to one of the two static comparators below.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.pull_services;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.Sorter;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.geocoding.CoreAddress;
import com.valtevo.me.client_modules.shared.gui.CoreConstants;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

public class FriendsCheckinsService extends PullService {
	public static final long FRIENDS_CHANNEL_ID = -1234;
	public static final String ID_PREFIX = "fcheckin_";
	
	/**
	 * Orders by user name. The result of String.compareTo is clamped to -1, 0 or 1 before the byte
	 * cast, because a raw difference could fall outside the byte range and wrap its sign. If
	 * either name is null, the pair counts as equal.
	 */
	private final static Sorter.IComparator friendNameSorter = new Sorter.IComparator() {
		public byte aLargerB(Object a, Object b) {
			String nameA = ((IFriendCheckinResult)a).getUserName();
			String nameB = ((IFriendCheckinResult)b).getUserName();
			int order = 0;
			
			if (nameA != null && nameB != null) {
				int dist = nameA.compareTo(nameB);
				order = (dist == 0 ? 0 : (dist > 0 ? 1 : -1));
			}
			
			return (byte)order;
		}
	};
	
	/**
	 * Inverts the timestamp order: a counts as larger when its check-in is older. For example,
	 * a=100 and b=200 gives 1, and equal stamps give 0.
	 */
	private final static Sorter.IComparator activityTimeSorter = new Sorter.IComparator() {
		public byte aLargerB(Object a, Object b) {
			long aValue = ((IFriendCheckinResult)a).getCheckinTimeStamp();
			long bValue = ((IFriendCheckinResult)b).getCheckinTimeStamp();
			return (aValue < bValue ? (byte)1 : (bValue < aValue ? (byte)-1 : (byte)0));
		}
	};
	
	public FriendsCheckinsService(ValtevoMeContentController contentController) {
		super(FRIENDS_CHANNEL_ID, contentController);
		// Activity time is listed before name, and getCustomSorter resolves both types.
		this.setSortingPriorities(new byte[]{
			CoreConstants.SORT_FRIENDS_BY_ACTIVITY_TIME,
			CoreConstants.SORT_FRIENDS_BY_NAME
		});
		
		this.setName(StringProvider.instance().getString(IStringProvider.STRING_FRIENDS));
	}

	public void interpretUpdate(JSONObject update) throws JSONException {
		if (CoreLog.canLogV()) CoreLog.v("[FriendsCheckinsService] interpreting update...");
		
		// If either key is missing, the update is dropped with a warning and no exception, leaving
		// the current results untouched.
		if (!update.has("meta") || !update.has("data")) {
			CoreLog.w("[FriendsCheckinsService] Got an underdefined update! Aborted.");
		} else {
			JSONObject metaData = update.getJSONObject("meta");
			
			// The meta id must equal FRIENDS_CHANNEL_ID (-1234). Any other id is dropped before
			// annotation or parsing.
			if (metaData.getLong("id") != FRIENDS_CHANNEL_ID) {
				CoreLog.w("[FriendsCheckinsService] Weird update with wrong id: " + metaData.getLong("id") + ". Aborted.");
			} else {
				((ValtevoMeContentController)contentController).basicAnnotation(this, metaData);
				((ValtevoMeContentController)contentController).annotate(this, metaData);
				
				
				JSONArray data = update.getJSONArray("data");
				
				int count = data.length();
				// One slot per data entry, each filled in order. An empty data array still reaches
				// processReplaceEvents as a zero-length batch.
				FriendCheckinResult nuResults[] = new FriendCheckinResult[count];
				
				for (int i = 0; i < count; i++) {
					JSONObject nowResultData = data.getJSONObject(i);
					// Result ids are namespaced, so an entry id "42" becomes "fcheckin_42". A
					// JSONException while reading any entry leaves interpretUpdate before
					// processReplaceEvents, so a partly parsed batch is never applied.
					FriendCheckinResult nowResult = new FriendCheckinResult(ID_PREFIX + nowResultData.getString("id"), contentController);
					nowResult.setCheckinTimeStamp(nowResultData.getLong("utc"));
					String userName = nowResultData.getString("userName");
					String userId = nowResultData.getString("userId");
					String userIcon = nowResultData.getString("picture");
					nowResult.setUser(userId, userName, userIcon);
					
					JSONObject place = nowResultData.getJSONObject("place");
					String placeName = place.getString("name");
					String placeId = place.getString("id");
					
					JSONObject location = place.getJSONObject("location");
					double lat = location.getDouble("latitude");
					double lon = location.getDouble("longitude");
					
					CoreAddress nowAddress = new CoreAddress();
					// City, street and zip are read with optString, so they may be absent, unlike
					// the fields read with get.
					nowAddress.setCityName(location.optString("city"));
					nowAddress.setAddressLine(location.optString("street"));
					nowAddress.setZipCode(location.optString("zip"));
					// The address and the check-in place each get their own Coord built from the
					// same latitude and longitude, with altitude 0.
					nowAddress.setPosition(new Coord(lat, lon, 0.0f));
					
					nowResult.setCheckinPlace(placeId, placeName, new Coord(lat, lon, 0.0f), nowAddress);
					
					// A missing "tz" becomes -1 after the cast to short.
					nowResult.setCheckinTimeZoneIndex((short)place.optInt("tz", -1));
					
					if (CoreLog.canLogV()) CoreLog.v("[FriendsCheckinsService] Adding result: " + userName + " in " + placeName);
					nuResults[i] = nowResult;
				}
				
				if (CoreLog.canLogV()) CoreLog.v("[FriendsCheckinsService] interpreting updates done!");
				
				// The full batch is handed over at once for replacement.
				this.processReplaceEvents(nuResults);
			}
		}
	}

	/**
	 * Sorting types this service does not own fall through to the superclass.
	 */
	protected Sorter.IComparator getCustomSorter(byte sortingType) {
		if (sortingType == CoreConstants.SORT_FRIENDS_BY_ACTIVITY_TIME) return activityTimeSorter;
		if (sortingType == CoreConstants.SORT_FRIENDS_BY_NAME) return friendNameSorter;
		return super.getCustomSorter(sortingType);
	}
	
	/**
	 * Rebuilds a friend check-in result from a generic user event under this service's ID.
	 */
	protected CoreResult buildLocalEvent(ClientUserEvent toProcess) {
		return new FriendCheckinResult(toProcess, ID, contentController);
	}
}
