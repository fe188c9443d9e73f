package com.valtevo.me.client_modules.shared.shop;

/**
 * Some constants used for communicating with the shop server.
 * 
 */
public class ClientShopConstants {

	/**
	 * The page size for a channel page that is initially loaded.
	 */
	protected static final int CHANNEL_PAGE_SIZE_START = 15;

	/**
	 * The amount of extra channels loaded when slightly scrolling down.
	 */
	protected static final int CHANNEL_PAGE_SIZE_MORE = 25;
	
	/**
	 * The job works with a ShopChannel.
	 */
	public static final byte JOB_TYPE_CHANNEL = 1;
	
	/**
	 * The job works with a ShopList.
	 */
	public static final byte JOB_TYPE_LIST = JOB_TYPE_CHANNEL + 1;

	/**
	 * The job creates a new subscription on the server.
	 */
	public static final byte JOB_TYPE_SUBSCRIBE = JOB_TYPE_LIST + 1;
	
	/**
	 * The job removes an existing subscription from the server.
	 */
	public static final byte JOB_TYPE_UNSUBSCRIBE = JOB_TYPE_SUBSCRIBE + 1;
	
	/**
	 * The job updates the list of channels a user is currently subscribed to.
	 */
	public static final byte JOB_TYPE_MY_LIST_UPDATE = JOB_TYPE_UNSUBSCRIBE + 1;

	/**
	 * The job pulls more comments of a channel from the server.
	 */
	public static final byte JOB_TYPE_COMMENT_REQUEST = JOB_TYPE_MY_LIST_UPDATE + 1;
	
	/**
	 * The job is a rating.
	 */
	public static final byte JOB_TYPE_RATE = JOB_TYPE_COMMENT_REQUEST + 1;

	/**
	 * The job reports a spam comment.
	 */
	public static final byte JOB_TYPE_SPAM = JOB_TYPE_RATE + 1;
	
	/**
	 * The suggested jobs are about administrating the SuggestionsController.
	 */
	public static final byte JOB_TYPE_SUGGESTIONS_CONTROLLER = JOB_TYPE_SPAM + 1;
	
	/**
	 * Requests a page of a list of channels.
	 */
	public static final byte JOB_TYPE_PAGE_REQUEST = JOB_TYPE_SUGGESTIONS_CONTROLLER + 1;

	/**
	 * A default maximum number of trials for a shop job.
	 */
	protected final static int JOB_DEFAULT_MAX_TRIALS = 10;

	/**
	 * A shop job with this state has not yet been scheduled to run.
	 */
	public final static byte SHOPJOB_NOT_YET_PROCESSED = 0;

	/**
	 * A shop job with this state is scheduled for processing.
	 */
	public final static byte SHOPJOB_SCHEDULED_FOR_PROCESSING = 1;

	/**
	 * This element is currently processed.
	 */
	public final static byte SHOPJOB_CURRENTLY_PROCESSED = 2;

	/**
	 * Server data of a shop list is up-to-date and does not need to be fetched
	 * again. This is basically later changed to not-yet-processed if the data
	 * is not needed after some amount of time.
	 */
	public final static byte SHOPJOB_UP_TO_DATE = 3;

	/**
	 * Fetching data failed the maximum amount of tries or server did not answer
	 * with what was expected.
	 */
	public final static byte SHOPJOB_FAILED = 4;

	/**
	 * When updating the list of channels a user is currently subscribed to, the
	 * data will be valid for a minute after an update, so in most cases the
	 * updatejob won't process the job.
	 */
	protected final static long LIST_VALIDITY_TIME = 1000 * 60 * 1;

	/**
	 * The default amount of comments that will be requested from the server if
	 * there are some initial comments already loaded.
	 */
	protected final static int DEFAULT_COMMENT_REQUEST_AMOUNT = 20;

	/**
	 * The minimum amount of characters after which to start a shop suggestion search.
	 */
	public static final byte SUGGESTIONS_MIN_CHARS = 3;

}
