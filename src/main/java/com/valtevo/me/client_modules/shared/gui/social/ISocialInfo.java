package com.valtevo.me.client_modules.shared.gui.social;

/**
 * The information that this interface holds is a snapshot of the situation when the user was viewing
 * this result.
 *
 */
public interface ISocialInfo {
	/**
	 * Attend states where 0 means unset, which is not the same as not attending.
	 */
	public static final byte ATTEND_STATE_UNSET = 0;
	public static final byte ATTEND_STATE_ATTENDING = 1;
	public static final byte ATTEND_STATE_NOT_ATTENDING = 2;
	public static final byte ATTEND_STATE_MAYBE_ATTENDING = 3;
	
	/**
	 * A three-way answer for canCheckin and canAttend, with 0 meaning not yet known.
	 */
	public static final byte CHECKIN_OR_ATTENDABLE_UNKNOWN = 0;
	public static final byte CHECKIN_OR_ATTENDABLE = 1;
	public static final byte NOT_CHECKIN_OR_ATTENDABLE = 2;
	
	/**
	 * Unlike the other state groups, this one declares no zero value.
	 */
	public static final byte CHECKIN_STATE_CHECKEDIN = 1;
	public static final byte CHECKIN_STATE_NOT_CHECKEDIN = 2;
	
	/**
	 * Like states for getLikeState, while isLikable separately tells whether liking is possible.
	 */
	public static final byte LIKE_STATE_UNKNOWN = 0;
	public static final byte LIKE_STATE_LIKED = 1;
	public static final byte LIKE_STATE_NOT_LIKED = 2;
	
	/**
	 * A negative sentinel for the int counts, so it cannot clash with a real count of zero or
	 * more.
	 */
	public static final int UNKNOWN_COUNT = -3;
	
	/**
	 * Whether the user liked this event.
	 * @return like state and whether this user can like this
	 */
	public byte getLikeState();
	
	public boolean isLikable();
	
	public ICheckinInfo[] getFriendCheckins();
	
	/**
	 * The user's checkin for this event or event series.
	 * @return checkin state
	 */
	public byte isCheckedIn();
	
	/**
	 * Specifies whether an attend or checkin is performable for this push event.
	 * @return One of the CHECKIN_OR_ATTENDABLE_* constants
	 */
	public byte canCheckin();
	
	public byte canAttend();
	
	/**
	 * The user's attendance for this event or event series.
	 * @return attend state
	 */
	public byte isAttended();
	
	/**
	 * The users friends with their attend info about this system event
	 */
	public IAttendInfo[] getFriendAttends();

	/**
	 * Returns the comments for this event, or null if there are none.
	 * @return comments
	 */
	public IEventComment[] getComments();
	
	/**
	 * There may be more comments available by now, more than
	 * the cached
	 */
	public boolean hasMoreComments();
	
	public int getLikeCountOverall();
	
	public int getAttendCount(byte forAttendType);
	
	public int getOverallCheckinCount();
}
