/*
 * Builds form-encoded POST bodies for social actions on events and users: fetching event details,
 * commenting, liking, checking in, attending, marking spam, and fetching contacts or check-in
 * data. Each body is sent through the injected IHttpRequestor to a URL looked up from
 * StringProvider, and the reply is parsed into a JSONObject. Every public call follows the same
 * order: guard with checkInitiated, build key=value pairs with append, resolve the URL, log the
 * body with the token masked when verbose logging is on, post, log the reply, then parse. The only
 * shared state is the requestor, set once in the constructor; if it is null, every public call
 * returns null instead of posting.
 */
package com.valtevo.me.client_modules.shared.social_connect;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.social.Contact;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

class SocialServerCalls {
	
	/**
	 * Final and assigned only in the constructor, so if it starts as null it stays null and
	 * checkInitiated turns every call into a null result.
	 */
	private final IHttpRequestor httpRequestor;
	
	public SocialServerCalls(IHttpRequestor httpRequestor) {
		this.httpRequestor = httpRequestor;
	}
	
	/**
	 * Posts the event ids, user identity, access token and comment paging window to the fetch-info
	 * URL and returns the parsed reply. commentStartPos and commentCount are sent as decimal
	 * strings, so 20 and 10 become csp=20&cc=10.
	 */
	public JSONObject fetchFBDetails(String[] valtevoEventIds,
			String traxUserID, String nickName,
			String accessToken, String fbUserID,
			String languageKey,
			int commentStartPos, int commentCount,
			String branding,
			String appIdDistinguisher,
			boolean fetchCheckinCount,
			String appId) throws HttpResponseException, IOException, JSONException {
		if (!checkInitiated())
			return null;
		final StringBuffer postData = new StringBuffer();
		// The first id opens the aid field and the remaining ids are appended raw with commas, so
		// {"a","b","c"} becomes aid=a,b,c. The array must hold at least one id, or reading index 0
		// throws ArrayIndexOutOfBoundsException.
		append(postData, "aid", valtevoEventIds[0]);
		final int l = valtevoEventIds.length;
		for (int i = 1; i < l; i++)
			postData.append(',').append(valtevoEventIds[i]);
		append(postData, "truid", traxUserID);
		append(postData, "at", accessToken);
		append(postData, "fbuid", fbUserID);
		append(postData, "lnk", languageKey);
		append(postData, "nin", nickName);
		append(postData, "branding", branding);
		append(postData, "appIdDist", appIdDistinguisher);
		append(postData, "csp", "" + commentStartPos);
		append(postData, "cc", "" + commentCount);
		append(postData, "fbappid", appId);
		// The check-in count is requested only when both the global option and the caller ask for
		// it; otherwise cic is left out entirely rather than sent as false.
		if (DefaultOptions.ACTIVATE_CHECKINS
				&& fetchCheckinCount)
			append(postData, "cic", "true");
		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_FETCH_INFO);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] fetching info with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			// The body is logged only through maskAccessToken, so the token value does not reach
			// the verbose log; every call below logs the same way.
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postData));
		}
		// getBytes and new String both use the platform default charset, so non-ASCII values
		// depend on the device setting. A reply that is not JSON makes the JSONObject constructor
		// throw JSONException.
		final String response = new String(httpRequestor.httpRequestRawPOST(url, postData.toString().getBytes()));
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] details response: " + response);
		return new JSONObject(response);
	}
	
	/**
	 * Posts a user comment for one event. loginType is sent as its decimal value under uidt, and
	 * each boolean becomes the text true or false.
	 */
	public JSONObject comment(
			final String valtevoEventId, final String comment,
			final String traxUserName, final String nickname, 
			final String accessToken, final String fbUserId,
			final boolean postToUsersOwnWall,
			final String languageKey,
			final String userEventBytes, final byte loginType,
			final String branding,
			final String appIdDistinguisher,
			final String appId)
					throws HttpResponseException, JSONException, IOException {
		if (!checkInitiated())
			return null;
		final StringBuffer postData = new StringBuffer();
		append(postData, "aid", valtevoEventId);
		// Only the free-text comment is url-encoded here, because an & or = inside it would
		// otherwise end the field early or start a new one in the form body.
		append(postData, "c", Util.urlEncode(comment));
		append(postData, "truid", traxUserName);
		append(postData, "at", accessToken);
		append(postData, "fbuid", fbUserId);
		append(postData, "nin", nickname);
		append(postData, "uidt", "" + loginType);
		append(postData, "ow", "" + postToUsersOwnWall);
		append(postData, "lnk", languageKey);
		append(postData, "ueb", userEventBytes);
		append(postData, "branding", branding);
		append(postData, "appIdDist", appIdDistinguisher);
		append(postData, "fbappid", appId);
		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_COMMENT);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] commenting with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postData));
		}
		final String response = new String(httpRequestor.httpRequestRawPOST(url, postData.toString().getBytes()));
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] comment response: " + response);
		return new JSONObject(response);
	}
	
	/**
	 * Sends the desired like state as lik=true or lik=false, together with whether to post to the
	 * user's wall under ow.
	 */
	public JSONObject like(final String valtevoEventId,
			final String traxUserName,
			final String accessToken, final String fbUserId,
			final boolean nowLiked, final String languageKey,
			final String userEventBytes, final boolean postToWall,
			final String branding,
			final String appIdDistinguisher,
			final String appId)
					throws HttpResponseException, JSONException, IOException {
		if (!checkInitiated())
			return null;
		final StringBuffer postData = new StringBuffer();
		append(postData, "aid", valtevoEventId);
		append(postData, "truid", traxUserName);
		append(postData, "at", accessToken);
		append(postData, "fbuid", fbUserId);
		append(postData, "lik", "" + nowLiked);
		append(postData, "lnk", languageKey);
		append(postData, "ow", "" + postToWall);
		append(postData, "ueb", userEventBytes);
		append(postData, "branding", branding);
		append(postData, "appIdDist", appIdDistinguisher);
		append(postData, "fbappid", appId);
		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_LIKE);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] liking with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postData));
		}
		final String response = new String(httpRequestor.httpRequestRawPOST(url, postData.toString().getBytes()));
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] like response: " + response);
		return new JSONObject(response);
	}
	
	/**
	 * Posts a check-in at realLocation. It must be non-null, because its latitude and longitude
	 * are read unconditionally.
	 */
	public JSONObject checkin(final String valtevoEventId,
			final String traxUserName, final String optionalMessage,
			final String accessToken, final String fbUserId,
			final String languageKey, final Coord realLocation,
			final String branding,
			final String appIdDistinguisher,
			final String appId)
					throws HttpResponseException, JSONException, IOException {
		if (!checkInitiated())
			return null;
		final StringBuffer postData = new StringBuffer();
		append(postData, "aid", valtevoEventId);
		append(postData, "truid", traxUserName);
		append(postData, "at", accessToken);
		append(postData, "fbuid", fbUserId);
		append(postData, "lnk", languageKey);
		append(postData, "lat", Utilities.getDelocalizedNumberString(realLocation.getLat()));
		append(postData, "lng", Utilities.getDelocalizedNumberString(realLocation.getLon()));
		append(postData, "branding", branding);
		append(postData, "appIdDist", appIdDistinguisher);
		append(postData, "fbappid", appId);
		// The message field c is added only for a non-empty message and is url-encoded like a
		// comment; a null or empty message leaves c out of the body.
		if (optionalMessage != null
				&& optionalMessage.length() > 0)
			append(postData, "c", Util.urlEncode(optionalMessage));
		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_CHECKIN);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] checking in with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postData));
		}
		final String response = new String(httpRequestor.httpRequestRawPOST(url, postData.toString().getBytes()));
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] checkin response: " + response);
		return new JSONObject(response);
	}
	
	/**
	 * Posts an attendance of the given type with the user's real location, which must be non-null
	 * for the same reason as in checkin.
	 */
	public JSONObject attend(final String valtevoEventId,
			final String traxUserName, 
			final byte attendType,
			final String accessToken, final String fbUserId,
			final String languageKey, final Coord realLocation,
			final String branding,
			final String appIdDistinguisher,
			final String appId)
					throws HttpResponseException, JSONException, IOException {
		if (!checkInitiated())
			return null;
		final StringBuffer postData = new StringBuffer();
		append(postData, "aid", valtevoEventId);
		append(postData, "truid", traxUserName);
		append(postData, "at", accessToken);
		append(postData, "fbuid", fbUserId);
		append(postData, "lnk", languageKey);
		// Byte.toString gives the signed decimal, so 3 becomes atttyp=3 and a byte of -1 becomes
		// atttyp=-1.
		append(postData, "atttyp", Byte.toString(attendType));
		append(postData, "lat", Utilities.getDelocalizedNumberString(realLocation.getLat()));
		append(postData, "lng", Utilities.getDelocalizedNumberString(realLocation.getLon()));
		append(postData, "branding", branding);
		append(postData, "appIdDist", appIdDistinguisher);
		append(postData, "fbappid", appId);

		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_ATTEND);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] attending in with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postData));
		}
		final String response = new String(httpRequestor.httpRequestRawPOST(url, postData.toString().getBytes()));
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] attending response: " + response);
		return new JSONObject(response);
	}
	
	/**
	 * Adds key=value to the form body, inserting & only when the buffer already holds something
	 * that does not end in &. Starting empty, append(b,"aid","7") then append(b,"at",null) yields
	 * aid=7&at=, because a null value is sent as an empty one rather than skipped. Keys and values
	 * are written as given, so callers must encode any value that may contain & or =.
	 */
	private void append(StringBuffer toEnlarge, String key, String value) {
		if (value == null)
			value = "";
		if (toEnlarge.length() > 0
				&&
				toEnlarge.charAt(toEnlarge.length() - 1) != '&')
			toEnlarge.append('&');
		toEnlarge.append(key).append('=').append(value);
	}
	
	/** Returns the post data for logging, with the access token value hidden. */
	private static String maskAccessToken(StringBuffer postData) {
		final String data = postData.toString();
		// The search includes the leading ampersand, so keys that merely end in "at", such as lat,
		// are not matched. Only the first at field is masked.
		final int start = data.indexOf("&at=");
		if (start < 0)
			return data;
		// 4 is the length of "&at=". For aid=7&at=XYZ&fbuid=9, start is 5, valueStart 9 and end
		// 12, giving aid=7&at=***&fbuid=9. When at is the last field, end falls back to the string
		// length.
		final int valueStart = start + 4;
		int end = data.indexOf('&', valueStart);
		if (end < 0)
			end = data.length();
		return data.substring(0, valueStart) + "***" + data.substring(end);
	}
	
	/**
	 * Every public call checks this first and returns null instead of
	 * throwing, so callers must handle a null result.
	 */
	private boolean checkInitiated() {
		if (httpRequestor == null) {
			if (CoreLog.canLogW())
				CoreLog.w("[SocialServerCalls] Got a call before initiated. ABORTED.");
			return false;
		}
		return true;
	}
	
	/**
	 * Appends the ids of only those contacts whose id type equals idtype, so fetchContacts can
	 * split one array into per-type lists. Contacts of other types are skipped, and an empty array
	 * adds nothing.
	 */
	private static void appendContacts(StringBuffer postParameters,
			Contact[] contacts, int idtype) {
		final int l = contacts.length;
		for (int i = 0; i < l; i++) {
			final Contact currentContact = contacts[i];
			if (currentContact.getIdType() == idtype)
				appendContact(postParameters, currentContact);
		}
	}
	
	private static void appendContact(StringBuffer b, Contact c) {
		// Reads the last character to choose a separator, so the buffer must not be empty. Right
		// after the field's = the first id goes in directly, and each further id gets a comma,
		// e.g. 1_userids=a,b.
		final char lastChar = b.charAt(b.length() - 1);
		if (lastChar != ',' && lastChar != '=')
			b.append(',');
		b.append(Util.urlEncode(c.getID()));
	}
	
	/**
	 * Asks the server about contacts of id types 1 and 2 in one post and returns the parsed reply,
	 * or null when there is no requestor. Unlike the other calls, a null or empty token or
	 * Facebook user id omits the at or fbuid field instead of sending it empty. The language comes
	 * from DefaultOptions.LANGUAGE_CODE rather than from a parameter.
	 */
	public JSONObject fetchContacts(final Contact[] incompletes, 
			final String traxUserName, final String accessToken,
			final String fbUserId,
			final String branding, final String appId,
			final String appIdDistinguisher) 
					throws HttpResponseException, IOException, JSONException {
		if (!checkInitiated())
			return null;
		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_CONTACTS);
		/* One comma-separated id list per id type: "1_userids=..." and "2_userids=..." */
		final StringBuffer postParameters = new StringBuffer();
		postParameters
		.append(1).append('_')
		.append("userids").append('=');
		appendContacts(postParameters, incompletes, 1);
		// The & is written by hand because the id lists bypass append. If type 1 has no contacts
		// the body reads 1_userids=&2_userids=, and a later append still adds & after a trailing =
		// or id.
		postParameters.append("&")
		.append(2).append('_')
		.append("userids").append('=');
		appendContacts(postParameters, incompletes, 2);
		append(postParameters, "truid", traxUserName);
		if (accessToken != null
				&& accessToken.length() > 0) 
			append(postParameters, "at", accessToken);
		if (fbUserId != null
				&& fbUserId.length() > 0)
			append(postParameters, "fbuid", fbUserId);
		append(postParameters, "lnk", 
				DefaultOptions.LANGUAGE_CODE);
		append(postParameters, "branding", branding);
		append(postParameters, "appIdDist", appIdDistinguisher);
		append(postParameters, "fbappid", appId);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] fetching contacts with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postParameters));
		}
		final byte[] responseArray = httpRequestor.httpRequestRawPOST(url, postParameters.toString().getBytes());
		// Only this call rejects a null or empty reply, throwing IOException so callers see an I/O
		// failure instead of a JSON parse error.
		if (responseArray == null
				||
				responseArray.length < 1)
			throw new IOException("[SocialServerCalls] Empty response! Rescheduled.");
		final String response = new String(responseArray);
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] contacts response: " + response);
		return new JSONObject(response);
	}
	
	/**
	 * Reports one comment of an event as spam along with the reporter's position, which must be
	 * non-null. Unlike most calls here, it sends no fbappid.
	 */
	public JSONObject markCommentAsSpam(String valtevoEventId, String commentID,
			String traxUserName, String accessToken, String fbUserId, 
			String languageKey,
			Coord position, String branding, String appIdDistinguisher) throws HttpResponseException, IOException, JSONException {
		if (!checkInitiated())
			return null;
		final StringBuffer postData = new StringBuffer();
		append(postData, "aid", valtevoEventId);
		append(postData, "lat", Utilities.getDelocalizedNumberString(position.getLat()));
		append(postData, "lng", Utilities.getDelocalizedNumberString(position.getLon()));
		append(postData, "commentId", commentID);
		append(postData, "truid", traxUserName);
		append(postData, "at", accessToken);
		append(postData, "fbuid", fbUserId);
		append(postData, "lnk", languageKey);
		append(postData, "branding", branding);
		append(postData, "appIdDist", appIdDistinguisher);
		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_MARK_AS_SPAM);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] marking as spam with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postData));
		}
		final String response = 
			new String(httpRequestor
					.httpRequestRawPOST(url, postData.toString().getBytes()));
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] spam response: " + response);
		return new JSONObject(response);
		
	}

	/**
	 * Fetches the user's check-in and attendance data. The body carries only identity and app
	 * fields, with no event id or language.
	 */
	public JSONObject fetchCheckinAttendInfo(String traxId,
			String fbAccessToken, String fbId, String branding,
			String appIdDistinguisher, String appId) throws HttpResponseException, IOException, JSONException {
		if (!checkInitiated())
			return null;
		final StringBuffer postData = new StringBuffer();
		append(postData, "truid", traxId);
		append(postData, "at", fbAccessToken);
		append(postData, "fbuid", fbId);
		append(postData, "branding", branding);
		append(postData, "appIdDist", appIdDistinguisher);
		append(postData, "fbappid", appId);
		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_FETCH_CHECKIN_ATTENDANCES);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] fetching checkin/attend info with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postData));
		}
		final String response = 
			new String(httpRequestor
					.httpRequestRawPOST(url, postData.toString().getBytes()));
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] checkin/attend response: " + response);
		return new JSONObject(response);
	}

	/**
	 * Builds the same body as fetchCheckinAttendInfo plus the language code under lnk, and posts
	 * it to the friend check-ins URL.
	 */
	public JSONObject fetchFriendCheckins(String traxId,
			String fbAccessToken, String fbId, 
			String languageCode,
			String branding, String appIdDistinguisher, String appId) throws HttpResponseException, IOException, JSONException {
		if (!checkInitiated())
			return null;
		final StringBuffer postData = new StringBuffer();
		append(postData, "truid", traxId);
		append(postData, "at", fbAccessToken);
		append(postData, "fbuid", fbId);
		append(postData, "lnk", languageCode);
		append(postData, "branding", branding);
		append(postData, "appIdDist", appIdDistinguisher);
		append(postData, "fbappid", appId);
		final String url = StringProvider.instance().getURL(IStringProvider.URL_SOCIAL_FETCH_FRIEND_CHECKINS);
		if (CoreLog.canLogV()) {
			CoreLog.v("[SocialServerCalls] fetching friends checkins with ");
			CoreLog.v("[SocialServerCalls]    url: " + url);
			CoreLog.v("[SocialServerCalls]    post-data: " + maskAccessToken(postData));
		}
		final String response = 
			new String(httpRequestor
					.httpRequestRawPOST(url, postData.toString().getBytes()));
		if (CoreLog.canLogV())
			CoreLog.v("[SocialServerCalls] friends checkin/attend response: " + response);
		return new JSONObject(response);
	}

}
