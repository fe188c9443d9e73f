package com.valtevo.me.shared.util;

/**
 * This class creates EventIds out of feed ids and the seed-ID of the event.
 * This is a static class.
 */

public class EventIdHelper {
	
	/**
	 * createEventId(42, "abc") gives "42|abc". The seedId is appended unchanged, so a seedId that
	 * itself contains '|' makes the result ambiguous to split.
	 */
	public static final char EVENTID_SEPARATOR = '|'; 


	/**
     * This method creates a String which is containing feedId and seedId separated by a '|' and can be used to identify an EventID.
     * 
     * @param feedId the Id of a Feed
     * @param seedId the Id of Seed
     * @return String containing a uniqueEventId-String
     */
    public static String createEventId (long feedId, String seedId){
    	StringBuffer sb = new StringBuffer(new Long(feedId).toString());
		sb.append(EVENTID_SEPARATOR);
		// A null seedId is appended as the text "null".
		sb.append(seedId);

		return sb.toString();
	}
	
    /**
     * Creates a proximity EventId of the form myFeedId|feedIdOfTarget|accessTokenOfTarget.
     * 
     * @param myFeedId the Id of the own Feed
     * @param feedIdOfTarget the Id of the target's Feed
     * @param accessTokenOfTarget the access token of the target
     * @return String containing the EventId
     */
    public static String createProximityEventId (long myFeedId, long feedIdOfTarget, String accessTokenOfTarget){
		StringBuffer sb = new StringBuffer(new Long(myFeedId).toString());
		sb.append(EVENTID_SEPARATOR);
		sb.append(new Long(feedIdOfTarget).toString());
		sb.append(EVENTID_SEPARATOR);
		sb.append(accessTokenOfTarget);
		return sb.toString();
	}
	
    /**
     * Like {@link #createProximityEventId(long, long, String)}, but with the two feed ids swapped:
     * feedIdOfTarget|myFeedId|accessTokenOfTarget.
     */
    public static String createProximityEventIdOfTarget (long myFeedId, long feedIdOfTarget, String accessTokenOfTarget){
		// myFeedId 1, feedIdOfTarget 2 and token "t" give "2|1|t", while createProximityEventId
		// gives "1|2|t" for the same arguments.
		StringBuffer sb = new StringBuffer(new Long(feedIdOfTarget).toString());
		sb.append(EVENTID_SEPARATOR);
		sb.append(new Long(myFeedId).toString());
		sb.append(EVENTID_SEPARATOR);
		sb.append(accessTokenOfTarget);
		return sb.toString();
	}
	
}
