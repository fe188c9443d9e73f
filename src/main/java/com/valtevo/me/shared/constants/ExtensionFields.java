package com.valtevo.me.shared.constants;

/**
 * A number of constants intended to encapsulate field indexes in the extension array of custom UserEvent objects.
 *
 */
public class ExtensionFields
{
	/**
	 * The user event extension field for the URL of the rating snippet star image.
	 */
	public static final short USER_EVENT_RATING_SNIPPET_STAR_URL = 1;

	/**
	 * The user event extension field for the parent list of all start dates.
	 */
	public static final short USER_EVENT_START_DATES_LIST_PARENT = 2;
	/**
	 * The user event extension field for an entry of the start dates list.
	 */
	public static final short USER_EVENT_START_DATES_ENTRY = 3;

	/**
	 * The user event extension field containing the parent list of all start and stop range pairs.
	 */
	public static final short USER_EVENT_START_STOP_RANGE_LIST_PARENT = 4;
	/**
	 * The user event extension field for the parent of a start and stop range pair.
	 */
	public static final short USER_EVENT_START_STOP_RANGE_PAIR_PARENT = 5;
	/**
	 * The user event extension field containing the start date of a (start, end) range pair.
	 */
	public static final short USER_EVENT_START_STOP_RANGE_START_ENTRY = 6;
	/**
	 * The user event extension field containing the end date of a (start, end) range pair.
	 */
	public static final short USER_EVENT_START_STOP_RANGE_STOP_ENTRY = 7;

	/**
	 * The user event extension field indicating whether image cropping is disallowed.
	 */
	public static final short USER_EVENT_DISALLOW_IMAGE_CROPPING = 8;

	/**
	 * The user event extension field indicating whether this event is likable.
	 */
	public static final short USER_EVENT_IS_LIKABLE = 9;
	
	/**
	 * The user event extension field containing the table used for the content-action mapping.
	 */
	public static final short USER_EVENT_ACTION_CONTENT_MAPPING_TABLE = 10;

	/**
	 * The user event extension field containing a row of the table used for the content-action mapping.
	 */
	public static final short USER_EVENT_ACTION_CONTENT_MAPPING_ROW = 11;

	/**
	 * The user event extension field containing the action index.
	 */
	public static final short USER_EVENT_ACTION_INDEX = 12;

	/**
	 * The user event extension field containing the content block index.
	 */
	public static final short USER_EVENT_CONTENT_BLOCK_INDEX = 13;

	/**
	 * The user event extension field indicating the time zone.
	 */
	public static final short USER_EVENT_TIME_ZONE_INDEX = 14;

}
