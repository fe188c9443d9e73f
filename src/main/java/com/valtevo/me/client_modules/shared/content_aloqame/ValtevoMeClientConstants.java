package com.valtevo.me.client_modules.shared.content_aloqame;

/**
 * Collection of constants to be used throughout the project.
 *
 */
public class ValtevoMeClientConstants {

	/** keep lock for pinned results */
	public static final byte KEEP_LOCK_PINNED = 1;
	/** keep lock for most recent results */
	public static final byte KEEP_LOCK_RECENT = 2;

	/**
	 * The time in milliseconds that an event removal is delayed.
	 */
	public static int UNKEEP_TO_DELETE_DELAY = 2000;

	/**
	 * The time in milliseconds that a mark-all-as-notified operation is delayed.
	 */
	protected static final int MARK_AS_NOTIFIED_DELAY = 3 * 1000;

	/** default number of minutes until an already notified event can be notified again. */
    protected static final int DEFAULT_RENOTIFY_DELAY_MINUTES = 60 * 24;

	/** default number of minutes that a result is remembered as "already read". */
	protected static final int DEFAULT_READ_REMEMBER_MINUTES = 60 * 24 * 14;

    /** Delays in milliseconds for promo blocks. */
    public static final int PROMO_START_DELAY = 30 * 1000;
    /**
     * Milliseconds between successive promo blocks, after the initial 30 second start delay.
     */
    public static final int PROMO_INBETWEEN_DELAY = 20 * 1000;

    /**
     * Awake lock flags are distinct bits that can be combined with bitwise OR, for example 0x01 |
     * 0x04 gives 0x05.
     */
    public static final byte AWAKE_LOCK_DONT_AUTOSUSPEND = 0x01;
    public static final byte AWAKE_LOCK_NOTIFY_STATE = 0x02;
    public static final byte AWAKE_LOCK_EXTERNAL = 0x04;

}
