/*
 * Holds the social state of one event (likes, check-ins, attendance and comments) and merges
 * freshly fetched server data into it. adaptToUpdate copies counts and flags from a newly fetched
 * instance, keeps a like the user set locally, and adds only comment IDs not yet stored. Server
 * comments live in a Hashtable keyed by ID. Comments the user wrote locally wait in a separate
 * buffer until the server returns them, and getComments sorts both into one cached array. Every
 * method that changes either comment store holds the instance lock and clears that cached array,
 * so the next getComments rebuilds it.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.Sorter;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SocialEventInfo implements ISocialInfo {

	/**
	 * Shared empty result that getComments returns when neither store holds a comment, so callers
	 * always get a non-null array.
	 */
	private static final EventComment[] noComments = new EventComment[0];
	/**
	 * Orders by time stamp: returns 1 when a is earlier than b, -1 when a is later and 0 when they
	 * are equal; for stamps 100 and 200 it returns 1.
	 */
	private static Sorter.IComparator commentComparator = new Sorter.IComparator() {
		@Override
		public byte aLargerB(Object a, Object b) {
			long aVal = ((EventComment) a).getTimeStamp();
			long bVal = ((EventComment) b).getTimeStamp();
			return (aVal < bVal ? (byte) 1 : (bVal < aVal ? (byte) -1 : (byte) 0));
		}
	};

	private boolean likable = true;
	private boolean localLikeSet = false;
	private byte likeState = 0; // 1 = liked
	/**
	 * Starts at -3 and stays there until setLikeCountOverall or adaptToUpdate writes a value.
	 */
	private int likeCountOverall = -3;
	private long lastUpdateTime = 0;

	// comments
	private boolean hasMoreComments = false;
	/**
	 * Server comments keyed by their ID; null until the first comment arrives.
	 */
	private Hashtable comments = null;
	/**
	 * Cache built by buildSortedCommentsCopy; null means the next getComments must rebuild it.
	 */
	private EventComment[] sortedCommentsCopy = null;
	/**
	 * Comments added through addLocalComment, held until a server update contains a comment with
	 * the same sender and text.
	 */
	private Vector localCommentsBuffer = null;

	// checkin
	private byte checkedIn = 2;
	private byte attendedIn = 0;
	private byte attendable = 0; // 0 = unknown, 1 = yes, 2 = no
	private byte checkinable = 0; // 0 = unknown, 1 = yes, 2 = no
	private int checkinCountOverall = -3;
	private int attendCountOverall = -3;
	/**
	 * One count per attend type, indexed directly by the type byte, so valid types are 0 to 3.
	 */
	private int[] attendCounts = new int[4];
	private CheckinInfo[] friendCheckins;
	private AttendInfo[] friendAttends;

	// without login it is more likely to get less information here
	private boolean pulledWithLogin;

	private short timeZoneIndex;

	public byte getLikeState() {
		return likeState;
	}
	
	public int getLikeCountOverall() {
		return likeCountOverall;
	}
	
	public void setLikeState(byte nuLikeState) {
		likeState = nuLikeState;
	}
	
	public void setLastUpdateTime(long time) {
		lastUpdateTime = time;
	}
	
	/**
	 * Trims server comments to the first three of the sorted order by removing the rest from the
	 * Hashtable by ID. Local buffer entries also appear in the sorted array, but only the
	 * Hashtable is trimmed, so those entries stay. Clearing the cache afterwards makes the next
	 * getComments rebuild from what remains.
	 */
	public void freeCaches() {
		synchronized (this) {
			// comments: keep only the three newest
			IEventComment[] facebookComments = getComments();
			int count = facebookComments.length;
			// The null check covers the case where only local comments exist and the Hashtable was
			// never created.
			for (int i = 3; i < count && comments != null; i++) {
				String id = ((EventComment)facebookComments[i]).getID();
				if (id != null) {
					comments.remove(id);
				}
			}
			sortedCommentsCopy = null;
		}
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLocalLikeSet(boolean localLikeSet) {
		this.localLikeSet = localLikeSet;
	}

	public boolean isLocalLikeSet() {
		return localLikeSet;
	}

	/**
	 * Merges a freshly fetched instance into this one and returns true if any compared value
	 * differed, which the caller uses to decide whether to refresh the GUI and notify listeners.
	 * Scalar fields and friend arrays are taken over from the update, while comments are only
	 * added, never replaced.
	 */
	public boolean adaptToUpdate(SocialController sController, SocialEventInfo update) {
		boolean ret = false;

		// like
		ret |= likeCountOverall != update.likeCountOverall;
		boolean localLiked = (localLikeSet && likeState == ISocialInfo.LIKE_STATE_LIKED ? true : false);
		int localLikeAddedCount = (localLiked ? 1 : 0);
		// A like set locally keeps the count at least 1: a server count of 0 combined with a local
		// like gives max(1, 0) = 1.
		likeCountOverall = Math.max(localLikeAddedCount, update.likeCountOverall);
		// The server's like state is adopted only when the user has not set one locally.
		if (!localLikeSet) {
			ret |= likeState != update.likeState;
			likeState = update.likeState;
		}
		
		ret |= attendable != update.attendable;
		ret |= checkinable != update.checkinable;
		attendable = update.attendable;
		checkinable = update.checkinable;

		ret |= checkinCountOverall != update.checkinCountOverall;
		checkinCountOverall = update.checkinCountOverall;

		// friend-checkins
		ret |= (friendCheckins == null ? 0 : friendCheckins.length)
				 != (update.friendCheckins == null ? 0 : update.friendCheckins.length);
		// The length comparison just above is the only change test for friend lists; the update's
		// array itself then replaces the current one.
		friendCheckins = update.friendCheckins;
		ret |= (friendAttends == null ? 0 : friendAttends.length)
				!= (update.friendAttends == null ? 0 : update.friendAttends.length);
		friendAttends = update.friendAttends;

		// attendCounts
		for (int i = attendCounts.length - 1; i >= 0; i--) {
			// Both arrays come from the same four-entry field initializer, so the indexes line up.
			ret |= attendCounts[i] != update.attendCounts[i];
			attendCounts[i] = update.attendCounts[i];
		}

		// Only the comment structures are guarded by the lock; the fields above are written
		// without it.
		synchronized (this) {
			// comments
			boolean commentChange = false;
			if (update.comments != null) {
				int nuComments = update.comments.size();
				if (nuComments > 0) {
					if (comments == null) {
						comments = new Hashtable(nuComments);
					}
					// add comments which have not been already added
					Enumeration elements = update.comments.elements();
					while (elements.hasMoreElements()) {
						EventComment comment = (EventComment)elements.nextElement();
						String currentID = comment.getID();
						// Known IDs are skipped, so existing comments are never overwritten, and
						// IDs the controller marks as spam are never added.
						if (!comments.containsKey(currentID)
								&& !sController.isMarkedAsSpam(currentID)) {
							comments.put(comment.getID(), comment);
							commentChange = true;
						}
					}
					// Runs on every non-empty update, so local comments that now arrive from the
					// server drop out of the buffer.
					ret |= removeReappearedComments(update.comments);
				}
			}
			if (commentChange) {
				sortedCommentsCopy = null;
			}
			ret |= commentChange;
		}

		hasMoreComments = update.hasMoreComments;

		return ret;
	}

	/**
	 * Drops each buffered local comment for which the update holds a comment with the same sender
	 * ID and message text; local comments are matched this way, not by ID. Walking the buffer
	 * backwards keeps the unvisited indexes stable after removeElementAt. Returns true if any
	 * entry was removed, and sets the buffer to null once it is empty.
	 */
	private boolean removeReappearedComments(Hashtable nuComms) {
		boolean somethingChanged = false;
		if (localCommentsBuffer != null && localCommentsBuffer.size() > 0) {
			for (int i = localCommentsBuffer.size() - 1; i >= 0; i--) {
				EventComment nowComment = (EventComment) localCommentsBuffer.elementAt(i);
				String nowFromID = nowComment.getFromID();
				String nowMessage = nowComment.getMessage();

				// find comment in update
				Enumeration els = nuComms.elements();
				while (els.hasMoreElements()) {
					EventComment nowNuComment = (EventComment) els.nextElement();
					if (nowNuComment.getFromID().equals(nowFromID) && nowNuComment.getMessage().equals(nowMessage)) {
						localCommentsBuffer.removeElementAt(i);
						somethingChanged = true;
						break;
					}
				}
			}
		}
		if (localCommentsBuffer != null && localCommentsBuffer.size() < 1) {
			localCommentsBuffer = null;
		}
		return somethingChanged;
	}
	
	public void setLikeCountOverall(int overall) {
		likeCountOverall = overall;
	}

	public void setLikable(boolean nowLikable) {
		likable = nowLikable;
	}

	public boolean isLikable() {
		return likable;
	}

	public void setHasMoreComments(boolean has) {
		hasMoreComments = has;
	}

	/**
	 * Returns the cached sorted array, building it first when a mutator has cleared it; all
	 * callers receive that same array.
	 */
	public IEventComment[] getComments() {
		synchronized (this) {
			if (sortedCommentsCopy == null) {
					buildSortedCommentsCopy();
			}
			return sortedCommentsCopy;
		}
	}

	/**
	 * Must run under the instance lock, as getComments ensures. Server comments are gathered
	 * before local ones, sorted with commentComparator, and then copied into a new array.
	 */
	private void buildSortedCommentsCopy() {
		if ((comments != null && comments.size() > 0)
				|| (localCommentsBuffer != null && localCommentsBuffer.size() > 0)) {
			// prepare -> fetch elements only once
			Vector collector = new Vector();
			// add fetched comments
			if (comments != null) {
				Enumeration els = comments.elements();
				while (els.hasMoreElements()) {
					collector.addElement(els.nextElement());
				}
			}
			int localCount = localCommentsBuffer == null ? 0 : localCommentsBuffer.size();
			// add local comments
			for (int i = 0; i < localCount; i++) {
				collector.addElement(localCommentsBuffer.elementAt(i));
			}
			// sort
			Sorter.bubbleSort(collector, commentComparator);
			// create new array
			int sortedCount = collector.size();
			sortedCommentsCopy = new EventComment[sortedCount];
			for (int i = 0; i < sortedCount; i++) {
				sortedCommentsCopy[i] = (EventComment) collector.elementAt(i);
			}
		} else {
			sortedCommentsCopy = noComments;
		}
	}

	/**
	 * Adds or overwrites entries by ID without removing existing ones, and the array must not be
	 * null. Because the loop walks from the end, when two entries share an ID the one with the
	 * lower index is put last and stays.
	 */
	public void setComments(EventComment[] nuComments) {
		synchronized (this) {
			if (nuComments.length > 0 && comments == null) {
				comments = new Hashtable();
			}
			for (int i = nuComments.length - 1; i >= 0; i--) {
				comments.put(nuComments[i].getID(), nuComments[i]);
			}
			sortedCommentsCopy = null;
		}
	}

	/**
	 * Buffers a comment the user just wrote, so it shows up in getComments before the server
	 * returns it.
	 */
	public void addLocalComment(EventComment nuComment) {
		synchronized (this) {
			if (localCommentsBuffer == null) {
				localCommentsBuffer = new Vector(1);
			}
			localCommentsBuffer.addElement(nuComment);
			sortedCommentsCopy = null;
		}
	}

	public void removeLocalComment(EventComment nuComment) {
		synchronized (this) {
			if (localCommentsBuffer != null) {
				localCommentsBuffer.removeElement(nuComment);
				sortedCommentsCopy = null;
			}
		}
	}

	/**
	 * Removes the ID from the Hashtable and from any local buffer entries with the same ID. When
	 * no server comment was ever stored, it only logs, and the local buffer is left untouched.
	 */
	public void removeComment(String spamID) {
		if (comments == null) {
			if (CoreLog.canLogW()) {
				CoreLog.w("[SocialEventInfo] Tried to remove comment that is not "
						+ "contained here:" + spamID + ". Aborted.");
			}
		} else {
			synchronized (this) {
				// remove comment
				comments.remove(spamID);
				// remove from local comments, if contained
				if (localCommentsBuffer != null) {
					// The backward loop keeps a removal from skipping the entry that follows it.
					for (int i = localCommentsBuffer.size() - 1; i >= 0; i--) {
						if (((EventComment) localCommentsBuffer.elementAt(i)).getID().equals(spamID)) {
							localCommentsBuffer.remove(i);
						}
					}
				}
				sortedCommentsCopy = null;
			}
		}
	}

	public boolean hasMoreComments() {
		return hasMoreComments;
	}

	public void setCheckinState(byte nuCheckinState) {
		checkedIn = nuCheckinState;
	}

	public int getOverallCheckinCount() {
		return checkinCountOverall;
	}

	public void setCheckinCountOverall(int checkinCount) {
		this.checkinCountOverall = checkinCount;
	}

	public byte canCheckin() {
		return checkinable;
	}

	public byte canAttend() {
		return attendable;
	}

	public byte isCheckedIn() {
		return checkedIn;
	}

	public byte isAttended() {
		return attendedIn;
	}

	public void setAttendanceState(byte attendState) {
		attendedIn = attendState;
	}

	/**
	 * Stores 1 for true and 2 for false; 0 remains only until one of these setters or
	 * adaptToUpdate runs.
	 */
	public void setCanAttend(boolean attendable) {
		this.attendable = (byte) (attendable ? 1 : 2);
	}

	public void setCanCheckin(boolean isCheckinable) {
		this.checkinable = (byte) (isCheckinable ? 1 : 2);
	}

	public void setFriendCheckins(CheckinInfo[] friendCheckins) {
		this.friendCheckins = friendCheckins;
	}

	public ICheckinInfo[] getFriendCheckins() {
		return friendCheckins;
	}

	public IAttendInfo[] getFriendAttends() {
		return friendAttends;
	}

	public void setFriendAttends(AttendInfo[] nuFriendAttends) {
		friendAttends = nuFriendAttends;
	}
	
	/**
	 * attendType indexes attendCounts directly, so values outside 0 to 3 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setAttendCount(byte attendType, int count) {
		attendCounts[attendType] = count;
	}
	
	public int getAttendCount(byte attendType) {
		return attendCounts[attendType];
	}

	/**
	 * Sets whether this info was pulled with login or not. If not it might miss
	 * some information and needs to be pulled again after login. 
	 *
	 * @param pulledWithLogin
	 *			- boolean
	 */
	public void setPulledWithLogin(boolean pulledWithLogin) {
		this.pulledWithLogin = pulledWithLogin;
	}
	
	
	public boolean getPulledWithLogin() {
		return pulledWithLogin;
	}

	public void setTimeZoneIndex(short timeZoneIndex) {
		this.timeZoneIndex = timeZoneIndex;
	}
}
