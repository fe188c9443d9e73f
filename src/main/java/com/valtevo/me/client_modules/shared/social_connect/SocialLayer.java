/*
 * Sends the app's social (Facebook-style) requests through SocialServerCalls and turns the JSON
 * replies into client objects such as contacts, check-in/attend info, like counts and comments.
 * serverCalls is only assigned in init, so init must run before any method that talks to the
 * server. Most methods encode event IDs with FacebookConstants, add BRANDING and
 * APP_ID_DISTINGUISHER from DefaultOptions, send the request, then either check the reply with
 * analyzeErrors, which throws FacebookConnectionException, or test "resp-succ" themselves and
 * quietly return. Every user ID seen in a reply is registered with the SocialController reached
 * through the shared PushPluginController. The static analyzeHttpException separately maps 5xx
 * error bodies to FacebookConnectionException codes.
 */
package com.valtevo.me.client_modules.shared.social_connect;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.client_modules.shared.social.AttendInfo;
import com.valtevo.me.client_modules.shared.social.CheckinAttendInfo;
import com.valtevo.me.client_modules.shared.social.CheckinInfo;
import com.valtevo.me.client_modules.shared.social.Contact;
import com.valtevo.me.client_modules.shared.social.EventComment;
import com.valtevo.me.client_modules.shared.social.Login;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.me.client_modules.shared.social.SocialEventInfo;
import com.valtevo.me.client_modules.shared.social.SocialStatus;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.me.shared.facebook.FacebookConstants;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.io.Base64;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This layer handles the social (fb) calls to the server.
 */
public class SocialLayer {

    /**
     * Source of the SocialController, its SocialStatus (for the fetched app ID) and the user name
     * sent with contact requests.
     */
    private final PushPluginController ppc;

    /**
     * Null until init runs; every server-calling method dereferences it.
     */
    private SocialServerCalls serverCalls;

    public SocialLayer(final PushPluginController ppc) {
        this.ppc = ppc;
    }

    /**
     * Builds a fresh SocialServerCalls around the given requestor; calling it again replaces the
     * previous one.
     */
    public void init(final IHttpRequestor httpRequestor) {
        this.serverCalls = new SocialServerCalls(httpRequestor);
    }

    /**
     * Queries the server so as to fetch additional information about the
     * passed contacts. The local FB-Contact is acquired through the
     * {@link SocialController}.
     * @param toComplete
     * @throws HttpResponseException
     * @throws IOException
     */
    public void completeContacts(final Contact[] toComplete)
	    throws HttpResponseException, IOException {
	// An empty array returns before any request is made.
	if (toComplete.length < 1) {
	    if (CoreLog.canLogV()) {
		CoreLog.v("[FacebookLayer] completeContacts aborted, no incomplete contacts.");
	    }
	    return;
	}

	try {
	    // The local FB contact supplies the access token and FB ID for the request, so it has to
	    // be known before contacts can be completed.
	    final SocialController sc = (SocialController) ppc.getSocialController();
	    final Login fbContact = (Login) sc.getLocalFbContact();

	    final JSONObject responseJSON = serverCalls.fetchContacts(toComplete,
		    ppc.getUserName(), fbContact.getAccessToken(),
		    fbContact.getID(), DefaultOptions.BRANDING, getAppId(),
		    DefaultOptions.APP_ID_DISTINGUISHER);

	    // A null reply is treated as nothing to do, with no logging.
	    if (responseJSON == null) {
		return;
	    }
	    // Here a missing "resp-succ" defaults to true, so only an explicit false aborts;
	    // analyzeErrors uses the opposite default.
	    if (!responseJSON.optBoolean("resp-succ", true)) {
		if (CoreLog.canLogV()) {
		    CoreLog.v("[SocialLayer] completeContacts failed, message: "
			    + responseJSON.optString("resp-err", "none"));
		}
		CoreLog.w("[SocialLayer] completeContacts NOT successful. Aborted.");
		return;
	    }

	    // To check for not transmitted contacts (like doublets)
	    final Hashtable toCompletes = new Hashtable();
	    // Keyed by contact ID, so duplicate IDs in the input collapse into one entry and the last
	    // one wins.
	    for (int i = 0; i < toComplete.length; i++) {
		toCompletes.put(toComplete[i].getID(), toComplete[i]);
	    }

	    JSONObject nowJSON;
	    Contact nowContact;
	    // Each top-level key of the reply is a contact ID mapped to that contact's data; keys that
	    // were not requested are processed too.
	    for (final Enumeration responseContactIds = responseJSON.keys(); responseContactIds
		    .hasMoreElements();) {
		final String currentKey = (String) responseContactIds
			.nextElement();
		nowJSON = responseJSON.getJSONObject(currentKey);

		// Checks if this is a new contact or a reload to complete some
		// already-fetched contacts
		if (toCompletes.containsKey(currentKey)) {
		    // Removing the entry marks it as answered, so whatever is left in the table after this
		    // loop is what the server did not return.
		    nowContact = (Contact) toCompletes.remove(currentKey);
		} else {
		    // Unrequested IDs update an already known contact, or else create a new one with ID
		    // type 2.
		    nowContact = (Contact) sc.getContactByID(currentKey);
		    if (nowContact == null) {
			nowContact = new Contact(currentKey, (byte) 2);
		    }
		}

		// The name is only overwritten when the reply has one, but the picture URL is always
		// replaced and becomes null when "picture" is absent.
		if (nowJSON.has("name")) {
		    nowContact.setName(nowJSON.getString("name"));
		}
		nowContact.setPictureUrl( nowJSON.optString("picture", null));
		nowContact.setComplete(true);

		sc.addOrUpdateContact(nowContact);
	    }

	    // The following contacts there was no info available for (except for
	    // ID).
	    for (final Enumeration missingContacts = toCompletes.keys(); missingContacts
		    .hasMoreElements();) {
		// These contacts are still passed to the controller but are not marked complete. Example:
		// request [A, B, A] gives table {A, B}; reply {A:{..}, C:{..}} updates A and C as
		// complete, then B is added unchanged.
		nowContact = (Contact) toCompletes.get(missingContacts
			.nextElement());
		sc.addOrUpdateContact(nowContact);
	    }

	} catch (final JSONException e) {
	    // JSON errors are logged and swallowed; contacts handled before the error stay updated.
	    // HTTP and IO exceptions propagate to the caller.
	    if (CoreLog.canLogE()) {
		CoreLog.e("[SocialLayer] completeContacts JSONexception: "
			+ e + ". Aborted.");
	    }
	}
    }

    /**
     * Casts the controller's status to SocialStatus to read the app ID fetched earlier; used where
     * callers pass no app ID.
     */
    private String getAppId(){
	return ((SocialStatus) ppc.getSocialController().getStatus())
		.getFetchedAppId();
    }

    /**
     * Looks up current checkins/attends from a user, encapsulates them and
     * returns it.
     * @param traxId
     * @param fbAccessToken
     * @param fbId
     * @param appId
     */
    public CheckinAttendInfo loadCheckinAttendInfo(final String traxId,
	    final String fbAccessToken, final String fbId, final String appId)
	    throws HttpResponseException, IOException {

	// Returns null for a null reply, an explicit failure flag or a JSON error; otherwise returns a
	// filled CheckinAttendInfo, which may be empty.
	try {
	    final JSONObject responseJSON = serverCalls.fetchCheckinAttendInfo(
		    traxId, fbAccessToken, fbId, DefaultOptions.BRANDING,
		    DefaultOptions.APP_ID_DISTINGUISHER, appId);

	    if (responseJSON == null) {
		return null;
	    }
	    if (!responseJSON.optBoolean("resp-succ", true)) {
		if (CoreLog.canLogV()) {
		    CoreLog.v("[SocialLayer] loadCheckinAttendInfo failed, message: "
			    + responseJSON.optString("resp-err", "none"));
		}
		CoreLog.w("[SocialLayer] loadCheckinAttendInfo NOT successful. Aborted.");
		return null;
	    }

	    final CheckinAttendInfo info = new CheckinAttendInfo();

	    // fetch checkins
	    final JSONArray checkinsJSON = responseJSON.optJSONArray("checkins");
	    // Only the first entry of "checkins" is read; any further entries are ignored.
	    if (checkinsJSON != null && checkinsJSON.length() > 0) {
		final JSONObject checkinJSON = checkinsJSON.getJSONObject(0);
		final JSONArray checkinEventIDs = checkinJSON.optJSONArray("eventIds");

		// A missing "utc" leaves the check-in timestamp at 0.
		info.setCheckinTimeStamp(checkinJSON.optLong("utc", 0));

		if (checkinEventIDs != null) {
		    final int l = checkinEventIDs.length();
		    if (l > 0) {
			for (int i = 0; i < l; i++) {
			    // IDs in the reply are in encoded form and are decoded back to client event IDs
			    // before being stored.
			    info.addCheckinEventID(FacebookConstants
				    .decodeEventId(checkinEventIDs.getString(i)));
			}
		    }
		}

		final JSONObject placeJSON = checkinJSON.optJSONObject("place");
		if (placeJSON != null) {
		    // Place data is only set when a "place" object exists; otherwise ID, name, position
		    // and time zone stay unset.
		    info.setUserCheckinPlaceId(placeJSON.optString("id"));
		    info.setUserCheckinPlaceName(placeJSON.optString("name"));
		    final JSONObject locationJSON = placeJSON.optJSONObject("location");
		    if (locationJSON != null) {
			// The altitude is fixed at 0.
			info.setPosition(new Coord(locationJSON.optDouble("latitude"), locationJSON.optDouble("longitude"), 0.0F));
		    }

		    // A missing "tz" gives -1, and the value is cast to short.
		    info.setTimeZoneIndex((short) placeJSON.optInt("tz", -1));
		}

	    }

	    // fetch attends
	    final JSONArray attendancesJSON = responseJSON.optJSONArray("attendances");
	    // Each attendance entry gives one Attendance per event ID, all sharing that entry's
	    // timestamp and the ATTENDING state. Example: [{utc: 5, eventIds: [a, b]}] adds two
	    // Attendance objects, both with timestamp 5.
	    if (attendancesJSON != null && attendancesJSON.length() > 0) {
		final int attendaces_length = attendancesJSON.length();
		for (int i = 0; i < attendaces_length; i++) {
		    final JSONObject nowAttendance = attendancesJSON
			    .getJSONObject(i);
		    final long timeStamp = nowAttendance.optLong("utc", 0);
		    final JSONArray eventIdsJSON = nowAttendance
			    .optJSONArray("eventIds");

		    if (eventIdsJSON != null) {
			final int l = eventIdsJSON.length();
			if (l > 0) {
			    for (int j = 0; j < l; j++) {
				// A new object is created for every event ID, so no two events share the same
				// Attendance instance.
				final CheckinAttendInfo.Attendance toAdd = new CheckinAttendInfo.Attendance();

				toAdd.setTimeStamp(timeStamp);
				toAdd.setAttendanceState(ISocialInfo.ATTEND_STATE_ATTENDING);

				info.addAttendance(FacebookConstants
					.decodeEventId(eventIdsJSON
						.getString(j)), toAdd);
			    }
			}
		    }

		}
	    }

	    return info;
	} catch (final JSONException e) {
	    // Logged at warning level, unlike the error level used in completeContacts; the method
	    // then falls through to return null.
	    if (CoreLog.canLogW()) {
		CoreLog.w("[SocialLayer] loadCheckinAttendInfo JSONexception: "
			+ e + ". Aborted.");
	    }
	}
	return null;
    }

    /**
     * Does a request at server for social-stuff.
     * @param traxId
     * @param fbAccessToken
     * @param fbId
     * @return The JSON-object from the server
     * @throws JSONException
     * @throws FacebookConnectionException
     * @throws HttpResponseException
     * @throws IOException
     */
    public JSONObject fetchFriendCheckins(final String traxId,
	    final String fbAccessToken, final String fbId)
	    throws JSONException, FacebookConnectionException,
	    HttpResponseException, IOException {

	// Returns the raw reply for the caller to interpret; analyzeErrors throws before returning if
	// the reply reports failure.
	final JSONObject friendsCheckins = serverCalls.fetchFriendCheckins(
		traxId, fbAccessToken, fbId, DefaultOptions.LANGUAGE_CODE,
		DefaultOptions.BRANDING, DefaultOptions.APP_ID_DISTINGUISHER,
		getAppId());

	analyzeErrors(friendsCheckins);

	return friendsCheckins;
    }

    /**
     * Returns null for an empty event array; otherwise an array with one entry per event, at the
     * same indices as the events.
     */
    public SocialEventInfo[] fetchFBInfo(final IPushEvent[] events,
	    final String traxUserID, final String nickName,
	    final String accessToken, final String fbID,
	    final String languageKey, final int commentStart,
	    final int commentCount, final boolean loadCheckinInfo,
	    final String appId) throws IOException, JSONException,
	    FacebookConnectionException {
	final int l = events.length;
	SocialEventInfo[] res;

	if (l < 1) {
	    res = null;
	} else {
	    res = new SocialEventInfo[l];

	    // Encoded IDs are kept because the reply is keyed by them and they are needed again for
	    // the lookup below.
	    String[] encodedIDs = new String[l];
	    for (int i = 0; i < l; i++) {
		encodedIDs[i] = FacebookConstants
			.encodeEventId(events[i].getID());
		final SocialEventInfo fbe = new SocialEventInfo();
		// Pre-filled with LIKE_STATE_UNKNOWN so events the server says nothing about still get a
		// usable, default entry.
		fbe.setLikeState(ISocialInfo.LIKE_STATE_UNKNOWN);
		res[i] = fbe;
	    }

	    // One request covers all events; comment paging (start, count) applies to each event.
	    final JSONObject fbData = serverCalls.fetchFBDetails(encodedIDs,
		    traxUserID, nickName, accessToken, fbID, languageKey,
		    commentStart, commentCount, DefaultOptions.BRANDING,
		    DefaultOptions.APP_ID_DISTINGUISHER, loadCheckinInfo, appId);

	    // Throws on a failed reply before any parsing, so a failure never returns partly filled
	    // results.
	    analyzeErrors(fbData);

	    for (int i = 0; i < l; i++) {
		final String nowID = encodedIDs[i];
		if (fbData.has(nowID)) {
		    final JSONObject post = fbData.getJSONObject(nowID);

		    final SocialEventInfo nowFBI = res[i];
		    if (CoreLog.canLogV()) {
			CoreLog.v("[LikedController]<fetchFBInfo-count> Pulled info: "+ post);
		    }

		    // Like count and like state keep their defaults when the keys are absent.
		    if (post.has("likes")) {
			nowFBI.setLikeCountOverall(post.getInt("likes"));
		    }

		    if (post.has("melikey")) {
			nowFBI.setLikeState(post.getBoolean("melikey") ? ISocialInfo.LIKE_STATE_LIKED
				: ISocialInfo.LIKE_STATE_NOT_LIKED);
		    }

		    // Missing permission flags default to false, so the user cannot check in or attend
		    // unless the server says so.
		    nowFBI.setCanCheckin(post.optBoolean("cnchk", false));
		    nowFBI.setCanAttend(post.optBoolean("cnatt", false));

		    final JSONArray friendCheckins = post
			    .optJSONArray("fcheckins");
		    if (friendCheckins != null) {
			nowFBI.setFriendCheckins(pullFriendCheckins(friendCheckins));
		    }

		    final JSONArray friendAttends = post
			    .optJSONArray("fattendances");
		    if (friendAttends != null) {
			nowFBI.setFriendAttends(pullFriendAttends(friendAttends,
				events[i]));
		    }

		    // Per-type attend counts: each element carries a type (cast to byte) and its count,
		    // both required.
		    final JSONArray attCounts = post.optJSONArray("attendances");
		    if (attCounts != null) {
			final int al = attCounts.length();
			for (int m = 0; m < al; m++) {
			    final JSONObject currentAttendType = attCounts
				    .getJSONObject(m);
			    nowFBI.setAttendCount(
				    (byte) currentAttendType.getInt("atttyp"),
				    currentAttendType.getInt("ac"));
			}
		    }

		    // A missing "checkins" key sets the count explicitly to 0 rather than leaving it
		    // unset.
		    if (post.has("checkins")) {
			final int checkinCount = post.getInt("checkins");
			nowFBI.setCheckinCountOverall(checkinCount);

			if (CoreLog.canLogV()) {
			    CoreLog.v("[SocialLayer] " + eventString(events[i])
				    + " has checkins: " + checkinCount);
			}
		    } else {
			nowFBI.setCheckinCountOverall(0);

			if (CoreLog.canLogV()) {
			    CoreLog.v("[SocialLayer] " + eventString(events[i])
				    + " has NO checkins");
			}
		    }

		    final JSONArray commentsJSON = post.optJSONArray("comments");
		    if (commentsJSON != null) {
			nowFBI.setComments(pullComments(commentsJSON));
		    }
		    // Tells the UI whether more comments exist beyond the requested page; defaults to
		    // false.
		    nowFBI.setHasMoreComments(post.optBoolean("morcomm", false));

		} else {
		    // Events absent from the reply keep the defaults set when the array was built.
		    if (CoreLog.canLogV()) {
			CoreLog.v("[LikedController] nothing fetched for "
				+ eventString(events[i]));
		    }
		}
	    }

	}
	return res;
    }

    /**
     * Registers each attending friend as a contact with ID type 2 and builds one AttendInfo per
     * entry; a missing "atttyp" becomes 3 and a missing "tz" becomes -1.
     */
    private AttendInfo[] pullFriendAttends(
	    final JSONArray friendAttends,
	    final IPushEvent event) throws JSONException {
	final SocialController sc = (SocialController) ppc
		.getSocialController();

	final int fl = friendAttends.length();
	final AttendInfo[] ret = new AttendInfo[fl];

	// Builds the verbose-log detail string. Example: entries x:1 and y:3 produce "(x: 1, (y: 3,
	// )".
	final StringBuilder sb = new StringBuilder();

	for (int k = 0; k < fl; k++) {
	    final JSONObject nowAttend = friendAttends.getJSONObject(k);

	    final String tmp = nowAttend.optString("from");
	    sc.addOrUpdateContact(new Contact(tmp, (byte) 2));

	    final byte attType = (byte) nowAttend.optInt("atttyp", 3);

	    final AttendInfo tmpAttendInfo = new AttendInfo(tmp, attType);
	    tmpAttendInfo.setComment(nowAttend.optString("message", null));
	    tmpAttendInfo.setTimeZoneIndex((short) nowAttend.optInt("tz", -1));

	    ret[k] = tmpAttendInfo;

	    sb.append("(");
	    sb.append(tmp);
	    sb.append(": ");
	    sb.append(attType);
	    sb.append(", ");
	}
	sb.append(")");

	if (CoreLog.canLogV()) {
	    CoreLog.v("[SocialLayer] " + eventString(event)
		    + " has attends: " + fl
		    + ", details: " + sb.toString());
	}

	return ret;
    }

    /**
     * Same pattern as pullFriendAttends for check-ins: each author becomes a type-2 contact; a
     * missing timestamp or time zone becomes -1 and a missing message becomes null.
     */
    private CheckinInfo[] pullFriendCheckins(final JSONArray friendCheckins)
	    throws JSONException {
	final SocialController sc = (SocialController) ppc
		.getSocialController();

	final int fl = friendCheckins.length();
	final CheckinInfo[] ret = new CheckinInfo[fl];
	for (int j = 0; j < fl; j++) {

	    final JSONObject nowCheckin = friendCheckins.getJSONObject(j);
	    final String userId = nowCheckin.optString("from");
	    sc.addOrUpdateContact(new Contact(userId, (byte) 2));
	    final CheckinInfo nuCheckinInfo = new CheckinInfo();
	    nuCheckinInfo.setUserId(userId);
	    nuCheckinInfo.setComment(nowCheckin.optString("message", null));

	    nuCheckinInfo.setTimeStamp(nowCheckin.optLong("created_timestamp",
		    -1));
	    nuCheckinInfo.setTimeZoneIndex((short) nowCheckin.optInt("tz", -1));

	    ret[j] = nuCheckinInfo;

	}
	return ret;
    }

    /**
     * Null-tolerant label for log lines, e.g. "Concert(42)"; a null event gives "(?)".
     */
    private String eventString(final IPushEvent event) {
	return event == null ? "(?)" : (event.getHeadline() + "("
		+ event.getID() + ")");
    }

    /**
     * "id", "message" and "from" are required; if any is missing, getString throws and the whole
     * fetchFBInfo call fails.
     */
    private EventComment[] pullComments(final JSONArray commentsJSON)
	    throws JSONException {
	final int cl = commentsJSON.length();

	final SocialController sc = (SocialController) ppc
		.getSocialController();

	final EventComment[] ret = new EventComment[cl];
	for (int j = 0; j < cl; j++) {
	    final JSONObject nowComment = commentsJSON.getJSONObject(j);
	    // A missing "idtype" defaults to 1 and is used both for the comment and for any contact
	    // created for its author.
	    final byte userIdType = (byte) nowComment.optInt("idtype", 1);
	    final EventComment nuComm = new EventComment(nowComment
		    .getString("id"), userIdType);

	    nuComm.setMessage(nowComment.getString("message"));
	    final long timeStamp = nowComment.optLong("created_timestamp",
		    System.currentTimeMillis() - 172800000L/* 2 days */);
	    nuComm.setTimeStamp(timeStamp);

	    final String fromID = nowComment.getString("from");
	    Contact contact = (Contact) sc.getContactByID(fromID);
	    // Only unknown authors are added, using the name and picture from the comment (name
	    // defaults to " ? "); existing contacts are not updated from comment data.
	    if (contact == null) {
		contact = new Contact(fromID, userIdType);
		contact.setPictureUrl(nowComment.optString(
			"picture", null));
		contact.setName(nowComment.optString(
			"name", " ? "));
		sc.addOrUpdateContact(contact);
	    }

	    nuComm.setFromID(fromID);

	    ret[j] = nuComm;
	}
	return ret;
    }

    /**
     * Sends the like or unlike together with the serialized event, so the server receives the
     * event data as well as its ID.
     */
    public void likeFBEvent(final IPushEvent toLike, final boolean nowLiked,
	    final String traxUserName, final String accessToken,
	    final String fbUserID, final String languageKey,
	    final boolean postToOwnWall) throws IOException,
	    FacebookConnectionException, JSONException {
	final JSONObject response = serverCalls.like(FacebookConstants
		.encodeEventId(toLike.getID()), traxUserName, accessToken,
		fbUserID, nowLiked, languageKey, buildUserEventBytes(toLike),
		postToOwnWall, DefaultOptions.BRANDING,
		DefaultOptions.APP_ID_DISTINGUISHER, getAppId());
	analyzeErrors(response);
    }

    /**
     * Unlike likeFBEvent, branding and app ID come from the caller instead of
     * DefaultOptions.BRANDING and getAppId.
     */
    public void checkin(final IPushEvent toCheck,
	    final String traxUserName, final String optionalMessage,
	    final String accessToken, final String fbUserId,
	    final String languageKey, final Coord location, final String branding, final String appId) throws IOException,
	    FacebookConnectionException, JSONException {
	final JSONObject response = serverCalls.checkin(FacebookConstants
		.encodeEventId(toCheck.getID()), traxUserName,
		optionalMessage, accessToken, fbUserId, languageKey, location, branding, DefaultOptions.APP_ID_DISTINGUISHER, appId);
	analyzeErrors(response);
    }

    /**
     * Same flow as checkin, with the attend type sent in place of a message.
     */
    public void attend(final IPushEvent toCheck,
	    final String traxUserName, final byte attendType,
	    final String accessToken, final String fbUserId,
	    final String languageKey, final Coord location, final String branding, final String appId) throws IOException,
	    FacebookConnectionException, JSONException {
	final JSONObject response = serverCalls.attend(FacebookConstants
		.encodeEventId(toCheck.getID()), traxUserName, attendType,
		accessToken, fbUserId, languageKey, location, branding, DefaultOptions.APP_ID_DISTINGUISHER, appId);
	analyzeErrors(response);
    }

    /**
     * Sends the event ID and comment ID with the reporter's position; no app ID is passed for this
     * request.
     */
    public void markCommentAsSpam(final IPushEvent commentContainer,
	    final String commentID, final String traxUserName,
	    final String accessToken, final String fbUserId,
	    final String languageKey, final Coord position)
	    throws IOException,
	    JSONException, FacebookConnectionException {
	final JSONObject response = serverCalls
		.markCommentAsSpam(FacebookConstants
			.encodeEventId(commentContainer.getID()), commentID,
			traxUserName, accessToken, fbUserId, languageKey,
			position, DefaultOptions.BRANDING,
			DefaultOptions.APP_ID_DISTINGUISHER);
	analyzeErrors(response);

    }

    public String postComment(final IPushEvent toComment,
	    final String message, final boolean alsoPostToWall, final String accessToken, final String fbUserID, final String nickName,
	    final String languageKey, final String traxUserName, final byte loginType,
	    final String appId)
	    throws IOException, JSONException,
	    FacebookConnectionException {
	// The serialized event goes with the comment; the login type tells the server which kind of ID
	// fbUserID is.
	final JSONObject response = serverCalls.comment(FacebookConstants.
		encodeEventId(toComment.getID()), message, traxUserName, nickName, accessToken, fbUserID, alsoPostToWall,
		languageKey, buildUserEventBytes(toComment), loginType, DefaultOptions.BRANDING,
		DefaultOptions.APP_ID_DISTINGUISHER, appId);

	analyzeErrors(response);

	// success message from server, or null if the response has no such
	// property
	return response.optString("succ-mes", null);
    }

    /**
     * Serializes the event with PBSerialisor and Base64-encodes the bytes; the cast requires a
     * ClientUserEvent. On an IOException it logs and returns null, and callers send that null on.
     */
    private String buildUserEventBytes(final IPushEvent toLike) {
	String s;
	try {
	    s = Base64.encodeBytes(PBSerialisor
		    .serializableAsBytes((ClientUserEvent) toLike), 16);
	} catch (final IOException e) {
	    CoreLog
		    .e("[SocialLayer] IOException when encoding UserEvent: "
			    + e.getMessage());
	    e.printStackTrace();
	    s = null;
	}
	return s;
    }

    /**
     * A missing "resp-succ" counts as failure here. On failure, ERROR_ACTION picks the exception
     * code: 2 gives NOT_AUTHORIZED, 3 gives PERMANENTLY_FAILED and 101 gives TOO_FAR_AWAY; any
     * other value, including a missing one (-1), gives TEMPORARILY_FAILED.
     */
    private void analyzeErrors(final JSONObject fbData) throws JSONException,
	    FacebookConnectionException {
	final boolean success = fbData.optBoolean("resp-succ", false);
	final String errorMessage = fbData.optString("resp-err",
		"No error message sent.");

	if (CoreLog.canLogV()) {
	    CoreLog
		    .v("[SocialLayer] analyzing response, success: " + success
			    + (success ? "" : (", errorMessage:" + errorMessage)));
	}

	if (!success) {
	    final int actionType = fbData.optInt("ERROR_ACTION", -1);
	    switch (actionType) {
	    case 2: {
		throw new FacebookConnectionException(FacebookConnectionException.NOT_AUTHORIZED);
	    }
	    case 3: {
		throw new FacebookConnectionException(FacebookConnectionException.PERMANENTLY_FAILED,
			errorMessage);
	    }
	    case 101: {
		throw new FacebookConnectionException(FacebookConnectionException.TOO_FAR_AWAY,
			errorMessage);
	    }
	    default: {
		throw new FacebookConnectionException(FacebookConnectionException.TEMPORARILY_FAILED,
			errorMessage);
	    }
	    }
	}
    }

    public static void analyzeHttpException(
	    final HttpResponseException httpException)
	    throws FacebookConnectionException {
	// Integer division keeps only the hundreds digit: 503/100 = 5 is handled, while 404/100 = 4
	// returns without throwing, so the caller must deal with the original exception.
	if (httpException.getResponseCode() / 100 == 5) {
	    final byte[] response = httpException.getErrorResponse();
	    // A missing body, or one shorter than 4 bytes, cannot hold a JSON error object and is
	    // reported as a temporary failure.
	    if (response == null || response.length < 4) {
		throw new FacebookConnectionException(FacebookConnectionException.TEMPORARILY_FAILED);
	    }

	    try {
		// Decodes the body with the platform default charset.
		JSONObject fbError = new JSONObject(new String(httpException
			.getErrorResponse()));

		if (fbError.has("error")) {
		    fbError = fbError.getJSONObject("error");
		    final String errorType = fbError.getString("type");

		    // An "OAuthException" type means the token is not accepted; the caller gets
		    // NOT_AUTHORIZED.
		    if (errorType.equals("OAuthException")) {
			throw new FacebookConnectionException(FacebookConnectionException.NOT_AUTHORIZED);
		    } else if (errorType.equals("Exception")) {
			final String message = fbError.optString("message", "");

			// Only an "Exception" whose message contains "(#341)" is permanent; other "Exception"
			// messages fall through to the temporary failure below.
			if (message.indexOf("(#341)") >= 0) {
			    throw new FacebookConnectionException(FacebookConnectionException.PERMANENTLY_FAILED);
			}

		    } else {
			// Unknown error tpye => fallback
			CoreLog
				.w("[LikedController] Unknown error tpye in fb-response to 500: "
					+ errorType
					+ ". Fallback to IOException.");
		    }

		    // Reached for unknown error types and for "Exception" without "(#341)".
		    throw new FacebookConnectionException(FacebookConnectionException.TEMPORARILY_FAILED);
		} else {
		    CoreLog
			    .w("[LikedController] Weird: Response code 500 but no error info from fb.");
		}
	    } catch (final JSONException e) {
		// Malformed JSON, or an error object without "type", ends here; like a body without
		// "error", the method then returns normally without throwing.
		CoreLog
			.w("[LikedController] JSONException when interpreting 500 response. Raising normal IOException.");
	    }
	}
    }

}
