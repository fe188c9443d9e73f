package com.valtevo.me.shared.facebook;

import com.valtevo.trax.shared.io.Base64;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * This class collects constants regarding facebook JSON parameters on both sides
 * (client, server)
 */
public class FacebookConstants {


	/**
	 * Common FB parameter names
	 */
	public static class FBParameters {

		/**
		 * The FB access token parameter name
		 */
		public static final String AccessToken = "access_token";

		/**
		 * The FB ID parameter name
		 */
		public static final String IDs = "ids";

		/**
		 * The FB id-link message for created walls
		 */
		public static final String WallPostMessage = "message";
		
		/** Post Caption */
		public static final String WallPostCaption = "caption";
		
		/** Post description */
		public static final String WallPostDescription = "description";
		
		/** Post link */
		public static final String WallPostLink = "link";
		
		/** Post link name */
		public static final String WallPostLinkName = "name";
		/** Post picture */
		public static final String WallPostPicture = "picture";

	}

	/** The type of an FB error */
	public static class FBerrorTypes {

		/** Facebook authentification exception */
		public static final String AuthException = "OAuthException";
		
		/** Generic FB exception */
		public static final String GenericException = "Exception";

	}

	/** The separator between multiple BASE64 - encoded event ids in the message of a wall post */
	public static final char BASE64_ENCODED_EVENT_IDS_SEPARATOR = '|';

	/**
	 * @see #encodeEventId(String)
	 * @see #decodeEventId(String)
	 * @see #BASE64_ENCODED_EVENT_IDS_SEPARATOR
	 */
	public static class EventIdEncoder {

		/**
		 * The buffer is never cleared, so one encoder builds one message; with no ids added the
		 * message is empty.
		 */
		private StringBuffer sb = new StringBuffer();

		/**
		 * @param eventId adds a event id to the message to append
		 * @throws IOException in a case of runtime exception on the IO
		 */
		public void addEventId(final String eventId) throws IOException {
			// The separator goes only between ids, never before the first or after the last: two
			// ids give "A|B". Splitting on it only works while encoded ids never contain '|'.
			if (sb.length() > 0) {
				sb.append(BASE64_ENCODED_EVENT_IDS_SEPARATOR);
			}
			sb.append(encodeEventId(eventId));
		}

		/**
		 * @return the encoded post message
		 */
		public String getPostMessage() {
			return sb.toString();
		}


	}

	/**
	 * Encode an event id for transmission in the description field of an FB post
	 * @param eventId decoded event id
	 * @return base64 encoding having a restricted number of special characters
	 * @throws IOException
	 */
	public static String encodeEventId(final String eventId) throws IOException {

		// getBytes() uses the platform default charset, and decodeEventId rebuilds with the
		// default too, so non-ASCII ids round-trip only when both sides share it.
		byte[] evid = eventId.getBytes();
		// option flag 16 selects the Base64 variant used for event ids
		return Base64.encodeBytes(evid, 0, evid.length, 16);
	}

	/**
	 * Decode an event id received from a message field of an FB post
	 * @param encodedEventId base64 encoding having a restricted number of special characters
	 * @return event id in its decoded format
	 * @throws IOException
	 */
	public static String decodeEventId(final String encodedEventId) throws IOException {
		// The flag must match the one used in encodeEventId, or decoding fails or yields other
		// bytes.
		return new String(Base64.decode(encodedEventId, 16));
	}

	/**
	 * Use google image api to get a map's image URL
	 * @param location - the center of the map
	 * @return the URL of the map image
	 */
	public static String getWallPostMapPicURL(final Coord location) {
		// The marker is latitude first, then longitude, joined by a comma.
		return "http://maps.google.com/maps/api/staticmap?zoom=13&size=90x90&maptype=roadmap&sensor=false&markers="
			+ getDelocalizedNumberString(location.getLat()) + "," + getDelocalizedNumberString(location.getLon());
	}

	/**
	 * @param location - the location
	 * @param locationName some name of the location
	 * @return an URI to google maps presenting the location by name
	 */
	public static String getWallPostMapLinkURL(final Coord location, final String locationName) {
		// The location name goes in parentheses after the coordinates, URL encoded as UTF-8.
		return "http://maps.google.com/maps?q=" + getDelocalizedNumberString(location.getLat()) + ","
			+ getDelocalizedNumberString(location.getLon()) + "(" + Util.urlEncode(locationName) + ")";
	}

	private static String getDelocalizedNumberString(final double number) {
		// Very small or large values come out in exponent form, e.g. 0.00001 gives "1.0E-5".
		String converted = number + "";
		return converted.replace(',', '.');
	}

}
