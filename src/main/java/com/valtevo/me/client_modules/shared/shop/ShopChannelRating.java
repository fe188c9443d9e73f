package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.gui.shop.IShopChannelRating;

/**
 * A channel rating is a tuple of a rating value and a text comment which is
 * left by a user on a channel. Each channel contains a certain amount of
 * channel ratings, usually only some of them.
 * 
 */
public class ShopChannelRating implements IShopChannelRating {
	
	/**
	 * The channel rating's ID.
	 */
	private long ID = -1;
	
	/**
	 * The name of the commenter.
	 */
	private String commenterName = "";
	
	/**
	 * The comment as entered by the user.
	 */
	private String comment = null;
	
	/**
	 * When the comment was left at.
	 */
	private long timeStamp = 0;
	
	/**
	 * The rating value.
	 */
	private byte rating = -1;

	/**
	 * Creates a new shop channel rating.
	 * @param ID	the comment's ID
	 */
	public ShopChannelRating(final long ID) {
		// The other fields start as rating -1, timestamp 0, an empty commenter name and a null
		// comment.
		this.ID = ID;
	}

	public void setCommenterName(final String commenterName) {
		this.commenterName = commenterName;
	}

	/**
	 * @return the commenterName
	 */
	public String getCommenterName() {
		return commenterName;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	public void setRating(final byte rating) {
		this.rating = rating;
	}

	/**
	 * @return the ID
	 */
	public long getID() {
		return ID;
	}

	/**
	 * @return the rating
	 */
	public byte getRating() {
		return rating;
	}

	/**
	 * @return the timeStamp
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(final long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	/**
	 * Changes the rating's ID.
	 * @param nuID	the new ID
	 */
	public void reSetID(final long nuID) {
		// Changing the ID does not re-key this rating in ShopChannel's comment table. The caller
		// has to move the entry.
		ID = nuID;
	}

	/**
	 * Checks if this comment is equal to another comment indicated by the
	 * parameter, including rating value.
	 * @param b	the comment to compare to.
	 * @return	true, if their contents are the same at the time, false
	 * 			otherwise
	 */
	public boolean contentEquals(final ShopChannelRating b) {
		if ((b == null)) return false;
		return	(rating == b.getRating()) &&
				((commenterName == null && b.getCommenterName() == null) || commenterName != null && commenterName.equals(b.getCommenterName()))
				&&
				((comment == null && b.getComment() == null) || comment != null && comment.equals(b.getComment()));
	}
	
}
