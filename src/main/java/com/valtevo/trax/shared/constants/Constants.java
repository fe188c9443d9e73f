/*
 * Holds the shared numeric codes and keys: message types, API info kinds, client notification
 * outcomes, ping modes, header and field ids, error codes, location sources, network types and
 * content delivery kinds. Most are byte or short compile-time constants, and numbers recur across
 * groups (7 is both TYPE_POLLING_RESPONSE and API_TARGET_NOTIFICATION), so a value only means
 * something within its own group. The mutable part is the lookup endpoint: a host and two ports,
 * from which lookupURL and httpLookupURL are derived and which the setters rebuild. A static table
 * maps error codes 20 to 24 to their constant names.
 */
package com.valtevo.trax.shared.constants;

public class Constants {
	public static final byte TYPE_POLLING = (byte) 0;
	public static final byte TYPE_POSITION_UPDATE = (byte) 1;

	public static final byte TYPE_ADD_JOB = (byte) 2;
	public static final byte TYPE_REMOVE_JOB = (byte) 3;

	public static final byte TYPE_POLLING_RESPONSE = (byte) 7;

	public static final byte TYPE_API_QUERY = (byte) 10;
	public static final byte TYPE_API_REPORT = (byte) 11;
	public static final byte TYPE_API_REQUEST = (byte) 12;

	public static final byte TYPE_API_RESPONSE = (byte) 13;

	public static final byte TYPE_API_REMOVE_QUERY = (byte) 14;
	public static final byte TYPE_API_CLIENT_REQUEST = (byte) 15;
	public static final byte TYPE_API_CLIENT_RESPONSE = (byte) 16;
	public static final byte TYPE_API_CLIENT_REQUEST_NO_ACK = (byte) 17;

	/**
	 * API info kinds are numbered separately from the TYPE_ codes above; 7 and 13 appear in both
	 * sets.
	 */
	public static final byte API_UPDATE_INFO = (byte) 4;
	public static final byte API_KNN_INFO = (byte) 6;
	public static final byte API_TARGET_NOTIFICATION = (byte) 7;
	public static final byte API_RANGE_INFO = (byte) 8;
	public static final byte API_RANGE_TRIGGER_INFO = (byte) 13;
	public static final byte API_STATUS_INFO = (byte) 15;
	public static final byte API_UNNAMED_STATUS_INFO = (byte) 16;
	public static final byte API_SYNCH_STATUS_INFO = (byte) 17;
	public static final byte API_SYNCH_GENERAL_STATUS_INFO = (byte) 18;
	public static final byte API_TARGETED_STATEFULL_INFO = (byte) 19;

	/**
	 * Outcome codes for a client notification, where 0 means delivered; 22 equals
	 * ERROR_OF_UNKNOWN_TYPE_OR_TARGET_NOT_CONNECTED_OR_COULDN_NOT_INSERT_PERSONAL_SERVICE_EVENT,
	 * so getErrorString(22) returns that error's name.
	 */
	public static final byte CLIENT_NOTIFICATION_DELIVERED = (byte) 0;
	public static final byte CLIENT_NOTIFICATION_TARGET_NOT_CONNECTED = (byte) 1;
	public static final byte CLIENT_NOTIFICATION_INTERNAL_SERVER_ERROR = (byte) 3;
	public static final byte CLIENT_NOTIFICATION_ERROR_AT_TARGET = (byte) 4;
	public static final byte CLIENT_NOTIFICATION_NO_HANDLER_AT_TARGET = (byte) 5;
	public static final byte CLIENT_NOTIFICATION_MESSAGE_REJECTED_BY_TARGET = (byte) 6;
	public static final byte CLIENT_NOTIFICATION_ERROR_AT_SENDER = (byte) 7;
	public static final byte CLIENT_NOTIFICATION_NOT_RESPONDED_FROM_SERVER_WITHIN_TIMEOUT = (byte) 8;
	public static final byte CLIENT_NOTIFICATION_SENDER_NOT_CONNECTED = (byte) 9;
	public static final byte CLIENT_NOTIFICATION_ERROR_PROCESSING_AT_SERVER = (byte) 22;

	/**
	 * Ping modes take 0 to 3, 7 and 8, with NO_PING as 0.
	 */
	public static final byte PING_NO_ACK = (byte) 1;
	public static final byte PING_ACK_REQUEST = (byte) 2;
	public static final byte PING_ACK_RESPONSE = (byte) 3;
	public static final byte PING_ENABLE_COMPRESSION = (byte) 8;
	public static final byte NO_PING = (byte) 0;
	public static final byte NO_PING_ZIPPED = (byte) 7;
	public static final byte TRIGGER_POLICY_SINGLE_PU = 0;
	public static final byte TRIGGER_POLICY_MULTIPLE_PUs = 1;

	public static final byte TREAT_DISCONNECTS_AS_SEPARATION = 0;
	public static final byte TREAT_DISCONNECTS_AS_PROXIMITY = 1;

	public static final byte DEVICE_CONNECTED = (byte) 2;
	public static final byte DEVICE_DISCONNECTED = (byte) 3;

	public static final byte DISTANCE_BASED = (byte) 2;
	public static final byte GRID_BASED = (byte) 5;
	public static final byte GENERIC_ZONE_BASED = (byte) 4;
	public static final byte ACTION_TYPE_NONE = 0;
	public static final byte ACTION_TYPE_FIXED_NOTIFICATION = 1;
	public static final byte ACTION_TYPE_DYNAMIC_NOTIFICATION = 2;
	public static final byte SUCCESS_CODE = (byte) 0;
	public static final byte ZONE_TRIGGER_STATE_UNKNOWN = (byte) 0;
	public static final byte ZONE_TRIGGER_STATE_ENTERED = (byte) 1;
	public static final byte ZONE_TRIGGER_STATE_LEFT = (byte) 2;
	/**
	 * A charset name in the form that String.getBytes(String) and new String(byte[], String)
	 * accept.
	 */
	public static final String ENCODING = "UTF-8";
	public static final String PLATTFORM_J2ME = "J2ME";
	/**
	 * Location source codes run from 0 to 6 without gaps.
	 */
	public static final byte GPS = 0;
	public static final byte WGS84 = 1;
	public static final byte LOCAL_CELL_ID = 2;
	public static final byte MANUAL_OR_UNSPECIFIED = 3;
	public static final byte SIMULATOR = 4;
	public static final byte SKY_HOOK = 5;
	public static final byte RELOCATE = 6;
	/**
	 * Network type codes 0 to 3; UNKNOWN_NETWORK below is -2, outside this range.
	 */
	public static final byte NETWORK_TYPE_WIFI = 0;
	public static final byte NETWORK_TYPE_GSM = 1;
	public static final byte NETWORK_TYPE_CDMA = 2;
	public static final byte NETWORK_TYPE_CDMA_ON_BLACKBERRY = 3;

	public static final byte PERIODIC = (byte) 1;

	/**
	 * Header ids are not declared in numeric order, and 9 to 11 and 16 are not defined here, so
	 * check the whole list before adding an id.
	 */
	public static final short HEADER_ID_APPID = (short) 0;
	public static final short HEADER_ID_USER = (short) 1;
	public static final short HEADER_ID_SECRET = (short) 2;
	public static final short HEADER_ID_PING_PERIOD = (short) 3;
	public static final short HEADER_ID_RECONNECTION_TIMEOUT_MIN = (short) 4;
	public static final short HEADER_ID_PLATFORM = (short) 5;
	public static final short HEADER_ID_MAJOR_PROT_ID = (short) 6;
	public static final short HEADER_ID_MINOR_PROT_ID = (short) 7;
	public static final short HEADER_ID_TIME_OUT_PING_RESPONSE = (short) 8;
	public static final short HEADER_ID_RECONNECTION_TIMEOUT_MAX = (short) 13;
	public static final short HEADER_ID_RECONNECTION_PROBLEMS_TO_REACH_MAX = (short) 14;
	public static final short HEADER_ID_NONCE = (short) 15;
	public static final short HEADER_ID_AUTHORIZATION = (short) 12;
	public static final short HEADER_ID_COUNTRY = (short) 19;
	public static final short HEADER_ID_FIRST_FIX = (short) 20;
	public static final short HEADER_ID_NETWORK = (short) 18;
	public static final short HEADER_ID_PLATFORM_DETAILS = (short) 17;

	public static final int UNKNOWN_COUNTRY = -1;

	public static final short FIELD_STREAM_KEY_TOKEN_REQUEST = (short) 0;
	public static final short FIELD_STREAM_KEY_TOKEN_STR = (short) 1;
	public static final short FIELD_STREAM_KEY_TOKEN_LAT = (short) 2;
	public static final short FIELD_STREAM_KEY_TOKEN_LNG = (short) 3;

	public static final byte AUTH_ACK = 1;
	public static final byte AUTH_NACK = 0;

	public static final int MAX_PDU_SIZE = 10000000;

	public static final int HASH_CODE_PRIME = 31;

	/**
	 * Error codes 20 to 24 are the only ones getErrorString can name; 22 to 24 follow further
	 * down.
	 */
	public static final byte ERROR_SERVER_TOO_LOADED = (byte) 20;

	public static final byte OVERLOADED_TRY_AGAIN_LATER = (byte) 2;
	public static final byte ERROR_IO_EXCEPTION = (byte) 21;
	public static final int UNKNOWN_NETWORK = -2;
	/**
	 * Position update field ids: cause 0, heading 1, confidence 2.
	 */
	public static final short FIELD_ID_PU_HEADING = (short) 1;
	public static final short FIELD_ID_PU_CONFIDENCE_METERS = (short) 2;
	public static final short FIELD_ID_PU_CAUSE = (short) 0;

	/**
	 * Position update causes run from 0 to 4.
	 */
	public static final byte PU_CAUSE_UNKNOWN = (byte) 0;
	public static final byte PU_CAUSE_PERIODIC = (byte) 1;
	public static final byte PU_CAUSE_DISTANCE = (byte) 2;
	public static final byte PU_CAUSE_ZONE_ENTERED = (byte) 3;
	public static final byte PU_CAUSE_ZONE_LEFT = (byte) 4;

	public static final int CURRENT_MAJOR_PROT_ID = 1;
	public static final int CURRENT_MINOR_PROT_ID = 0;

	public static final byte PROTOCOL_MODE_DIRECTLY_OVER_TCP = (byte) 0;
	public static final byte PROTOCOL_MODE_INJECTED_HTTP = (byte) 1;

	/**
	 * These continue the error sequence after 20 and 21; their names sit in errorStrings slots 2,
	 * 4 and 3.
	 */
	public static final byte ERROR_OF_UNKNOWN_TYPE_OR_TARGET_NOT_CONNECTED_OR_COULDN_NOT_INSERT_PERSONAL_SERVICE_EVENT = (byte) 22;
	public static final byte ERROR_SOME_MODULE_DIDNT_ACCEPT_THE_REQUEST = (byte) 23;
	public static final byte ERROR_COULD_NOT_INSERT_PERSONAL_SERVICE_EVENT = (byte) 24;

	public static final byte TYPE_ADD_ARBITRARY_EVENT = (byte) 40;
	public static final byte TYPE_ARBITRARY_EVENT = (byte) 41;
	public static final byte TYPE_REMOVE_ARBITRARY_EVENT = (byte) 42;

	public static final byte TYPE_CONTENT_DELIVERY_SYNCHRONIZATION = (byte) 45;

	public static final byte CONTENT_DELIVERY_TYPE_GENERAL = (byte) 0;
	public static final byte CONTENT_DELIVERY_TYPE_CHANNEL = (byte) 1;
	public static final byte CONTENT_DELIVERY_TYPE_PERSONAL = (byte) 2;

	/**
	 * Handler codes cover 0 to 3 but are declared out of numeric order.
	 */
	public static final byte NOTIFICATION_HANDLER_CONTENT_DELIVERY_MODULE = (byte) 0x1;
	public static final byte NOTIFICATION_HANDLER_APPLICATION = (byte) 0x0;
	public static final byte NOTIFICATION_INTERMEDIATE_HANDLER_PERSONAL_SERVICES_THEN_TO_APPLICATION = (byte) 0x2;
	public static final byte NOTIFICATION_HANDLER_APPLICATION_AFTER_INTERMEDIATE_HANDLER = (byte) 0x3;

	/**
	 * 64000 * 4 = 256000.
	 */
	public static final int DEFAULT_READER_SIZE = 64000 * 4;

	public static final byte TYPE_PING_ACK_REQUEST_WITH_PERIOD_UPDATE = (byte)46;

	public static final byte TYPE_ANALYTICS_QUEUE_DELIVERY = (byte)47;

	public static final byte TYPE_API_QUERY_ACCEPT = (byte) 29;
	public static final byte TYPE_API_REQUEST_ERROR = (byte) 30;
	public static final byte TYPE_API_QUERY_ERROR = (byte) 31;

	public static final byte DISCONNECT_AND_LOOKUP = (byte)9;

	/**
	 * Private defaults that only seed the public lookupHost, lookupPort and httpLookupPort fields
	 * below.
	 */
	private static final String defaultLookupHost = "lookup.example";
	private static final int defaultTcpLookupPort = 31005;
	private static final int defaultHttpLookupPort = 80;
	/**
	 * Five slots, one for each error code from 20 to 24, filled in the static block.
	 */
	private static final String[] errorStrings = new String[5];
	/**
	 * Public and mutable; assigning these fields directly leaves lookupURL and httpLookupURL
	 * unchanged, while the setters rebuild them.
	 */
	public static int lookupPort = defaultTcpLookupPort;
	public static int httpLookupPort = defaultHttpLookupPort;
	public static String lookupHost = defaultLookupHost;

	/**
	 * These initializers must stay below lookupHost, lookupPort and httpLookupPort: static fields
	 * initialize in declaration order, so moving them up would build the URLs from a null host and
	 * port 0.
	 */
	public static String lookupURL = makeLookupURL();
	public static String httpLookupURL = makeHttpLookupURL();

	/**
	 * Scale range is 0 to 10, defaulting to 4.
	 */
	public static final byte PERSONAL_SERVICES_MIN_SCALE = 0;
	public static final byte PERSONAL_SERVICES_DEFAULT_SCALE = 4;
	public static final byte PERSONAL_SERVICES_MAX_SCALE = 10;

	public static final String PERSONAL_SERVICES_KEY_FEED_ID = "feed";
	public static final String PERSONAL_SERVICES_KEY_FEED_NAME = "name";

	public static final String PERSONAL_SERVICES_KEY_SUBSCRIPTION_ID = "id";

	static {
		// Slot = code - 20, so slot 2 holds code 22, slot 3 code 23 and slot 4 code 24. The block
		// runs after the field initializers above, so the array already exists.
		errorStrings[0] = "ERROR_SERVER_TOO_LOADED";
		errorStrings[1] = "ERROR_IO_EXCEPTION";
		errorStrings[2] = "ERROR_OF_UNKNOWN_TYPE_OR_TARGET_NOT_CONNECTED_OR_COULDN_NOT_INSERT_PERSONAL_SERVICE_EVENT";
		errorStrings[4] = "ERROR_COULD_NOT_INSERT_PERSONAL_SERVICE_EVENT";
		errorStrings[3] = "ERROR_SOME_MODULE_DIDNT_ACCEPT_THE_REQUEST";
	}

	/**
	 * Only PROTOCOL_MODE_INJECTED_HTTP (1) gives "http"; every other byte, including an unknown
	 * one, gives "tcp".
	 */
	public static final String getProtocolString(byte p) {
		if (p == PROTOCOL_MODE_INJECTED_HTTP) {
			return "http";
		} else {
			return "tcp";
		}
	}

	// error codes start at 20 (ERROR_SERVER_TOO_LOADED)
	public static final String getErrorString(byte errorCodeFrom20) {
		// Code 23 gives 23 - 20 = 3, the name ERROR_SOME_MODULE_DIDNT_ACCEPT_THE_REQUEST; any code
		// below 20 or above 24 indexes outside 0 to 4 and throws ArrayIndexOutOfBoundsException.
		return errorStrings[errorCodeFrom20 - 20];
	}

	/**
	 * Rebuilds lookupURL right away so it embeds the new port; httpLookupURL is unaffected.
	 */
	public static void setLookupPort(int port) {
		lookupPort = port;
		lookupURL = makeLookupURL();
	}

	/**
	 * Rebuilds only httpLookupURL, the one URL that embeds this port.
	 */
	public static void setHttpLookupPort(int port) {
		httpLookupPort = port;
		httpLookupURL = makeHttpLookupURL();
	}

	/**
	 * Both URLs embed the host, so both are rebuilt.
	 */
	public static void setLookupHost(String host) {
		lookupHost = host;
		lookupURL = makeLookupURL();
		httpLookupURL = makeHttpLookupURL();
	}

	private static String makeLookupURL() {
		return "socket://" + lookupHost + ":" + lookupPort;
	}

	private static String makeHttpLookupURL() {
		return "socket://" + lookupHost + ":" + httpLookupPort;
	}


}
