/*
 * Holds one shop channel's details and refreshes them from the server as a shop job. The
 * constructor caches the channel in the controller and points its URL at the channel detail page.
 * doProcess merges each JSON update into basic fields, sub-channels, top comments and the user's
 * own comment, then sends one change notification. Comments live in a Hashtable keyed by Long ID,
 * guarded by synchronizing on that table, with a sorted array copy rebuilt lazily on read. A
 * comment the user enters locally blocks server copies of it until rateJobComplete moves it to the
 * server's ID.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.Sorter;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannelRating;
import com.valtevo.me.client_modules.shared.gui.shop.IShopSubChannel;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ShopChannel extends AShopListElement implements IShopChannel {

	/**
	 * One minute in milliseconds, returned by getValidityTime.
	 */
	private final static long CHANNEL_VALIDITY_TIME = 60000L;

	/**
	 * Shared empty array, so children is never null and can be cleared without allocating.
	 */
	private static ShopSubChannel[] noChildren = new ShopSubChannel[0];

	/**
	 * Temporary key for a locally entered comment in the comments table; rateJobComplete replaces
	 * it with the ID the server assigns.
	 */
	private static final long LOCAL_COMMENT_INIT_ID = Long.MAX_VALUE - 2;

	private String description = "";

	private String publisherName;

	/**
	 * -1 while no rating is known; deserialize and processBasicJSON overwrite it.
	 */
	private byte rating = -1;
	private int ratingCount;
	private int commentCount;
	private float popularity = 0;
	/**
	 * Maps Long comment ID to ShopChannelRating; a put with an existing ID replaces the earlier
	 * entry. Every access synchronizes on this table.
	 */
	private Hashtable comments = new Hashtable();

	/**
	 * Sorted snapshot of the comments table handed out by getComments; rebuilt only when
	 * commentsCopyDirty is set.
	 */
	private IShopChannelRating[] commentsCopy;
	private boolean commentsCopyDirty = true;

	private ShopChannelRating localComment; // Changes to this will change the
											// entry in comments as well.
	private boolean localCommentEntered = false;

	private String price = "";
	/**
	 * Raw value of the server's chan-pystt field, compared on each update to detect a change.
	 */
	private byte payState = 0;

	private ShopSubChannel[] children = noChildren;
	private boolean isSubscribed = false;
	
	/**
	 * Key used by isRemovable to look up the subscribed service in the controller.
	 */
	private long subscriptionID;

	/**
	 * Reports the later timestamp as the smaller element, inverting timestamp order for the sort
	 * in buildCommentsCopy.
	 */
	private final static Sorter.IComparator commentComparator = new Sorter.IComparator() {

		@Override
		public byte aLargerB(final Object a, final Object b) {
			long aVal = ((ShopChannelRating) a).getTimeStamp();
			long bVal = ((ShopChannelRating) b).getTimeStamp();
			if (aVal > bVal) {
				return -1;
			}
			if (bVal > aVal) {
				return 1;
			}
			return 0;
		}

	};

	/**
	 * Registers with the controller through cashMe before any details are loaded, then builds the
	 * detail URL from the ID.
	 */
	public ShopChannel(final ShopController shopController, final long ID,
			final String name, final String iconUrl) {
		super(shopController);
		this.ID = ID;
		this.name = name;
		this.iconUrl = iconUrl;
		shopController.cashMe(this);
		resetUrl();
	}

	private void resetUrl() {
		setBasicUrl(StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_DETAIL) + "?id=" + ID);
	}

	/**
	 * Used for deserializing only!
	 * 
	 * @param shopController	the shop controller to register at
	 */
	protected ShopChannel(final ShopController shopController) {
		// The -101 ID is a placeholder; deserialize overwrites it and calls resetUrl again so the
		// URL matches the stored ID.
		this(shopController, -101, "", "");
	}

	public String getDescription() {
		return description;
	}

	public String getPublisher() {
		return publisherName;
	}

	/**
	 * Always returns true. When nuPosition is set, children is emptied first, so any sub-channels
	 * present in the update count as a change.
	 */
	public boolean doProcess(final ShopWorker worker, final JSONObject update,
			final boolean nuPosition) throws JSONException {
		boolean somethingChanged = false;
		somethingChanged |= processBasicJSON(update, false);
		if (nuPosition) {
			children = noChildren;
		}
		somethingChanged |= extractSubChannels(update);
		if (update.has("chan-top-cmnts")) {
			JSONArray jsonArray = update.optJSONArray("chan-top-cmnts");
			if (jsonArray != null) {
				somethingChanged |= processComments(jsonArray);
			}
		}
		somethingChanged |= extractLocalComment(update);
		if (somethingChanged) {
			notifyContentChanged();
		}
		return true;
	}

	/**
	 * Skipped once the user has entered a comment locally, so a server copy cannot overwrite a
	 * pending local edit. This only updates localComment; it does not add it to the comments
	 * table.
	 */
	private boolean extractLocalComment(final JSONObject update) throws JSONException {
		boolean result = false;
		if (!localCommentEntered && update.has("chan-my-cmt")) {
			JSONObject nuMyComment = update.getJSONObject("chan-my-cmt");
			if (nuMyComment != null) {
				if (localComment == null) {
					localComment = new ShopChannelRating(-123);
				}
				localComment.setRating((byte) nuMyComment.getInt("cmt-rtng"));
				if (nuMyComment.has("cmt-txt")) {
					localComment.setComment(nuMyComment.getString("cmt-txt"));
				}
				if (nuMyComment.has("cmt-id")) {
					localComment.reSetID(nuMyComment.getLong("cmt-id"));
				}
				if (nuMyComment.has("cmt-tmpstmp")) {
					localComment.setTimeStamp(nuMyComment.getLong("cmt-tmpstmp"));
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Entries without cmt-id are ignored; cmt-athr and cmt-rtng are required on the rest. Returns
	 * true if at least one entry was stored, even if it was identical to the old one.
	 */
	public boolean processComments(final JSONArray jsonArray) throws JSONException {
		boolean ret = false;
		int l = jsonArray.length();
		synchronized (comments) {
			for (int i = 0; i < l; i++) {
				JSONObject currentCommentJSON = jsonArray.getJSONObject(i);
				if (currentCommentJSON.has("cmt-id")) {
					long id = currentCommentJSON.getLong("cmt-id");
					ShopChannelRating currentComment = new ShopChannelRating(id);
					currentComment.setCommenterName(currentCommentJSON.getString("cmt-athr"));
					currentComment.setRating((byte) currentCommentJSON.getInt("cmt-rtng"));
					if (currentCommentJSON.has("cmt-tmpstmp")) {
						currentComment.setTimeStamp(currentCommentJSON.getLong("cmt-tmpstmp"));
					}
					if (currentCommentJSON.has("cmt-txt")) {
						currentComment.setComment(currentCommentJSON.getString("cmt-txt"));
					}
					comments.put(new Long(id), currentComment);
					commentsCopyDirty = true;
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * A change is detected by count only: same-length lists with different contents return false.
	 * A missing chan-subchans array leaves children as it was.
	 */
	private boolean extractSubChannels(final JSONObject update) throws JSONException {
		JSONArray jsonArray = update.optJSONArray("chan-subchans");
		int prevCount = children.length;
		if (jsonArray != null) {
			ShopSubChannel[] newSubChannels = new ShopSubChannel[jsonArray.length()];
			for (int i = 0; i < newSubChannels.length; i++) {
				JSONObject currentChild = jsonArray.getJSONObject(i);
				String name = currentChild.getString("chan-name");
				String icon = currentChild.getString("chan-icon-url");
				String s;
				if (currentChild.has("chan-publisher")) {
					s = currentChild.getString("chan-publisher");
				} else {
					s = "";
				}
				newSubChannels[i] = new ShopSubChannel(name, icon, s);
			}
			children = newSubChannels;
		}
		return (prevCount != children.length);
	}

	/**
	 * Each field is compared and assigned only if its key is present; absent keys keep their old
	 * values. Rating and rating count are read only together. doProcess passes false and notifies
	 * once itself, while MyListUpdateJob passes true.
	 */
	public boolean processBasicJSON(final JSONObject currentJSON,
			final boolean notifyChanges) throws JSONException {
		boolean ret = false;
		if (currentJSON.has("chan-pystt")) {
			byte tmpByte = (byte) currentJSON.getInt("chan-pystt");
			// Plain assignment is enough here because this is the first check and ret is still
			// false.
			ret = payState != tmpByte ? true : false;
			payState = tmpByte;
		}
		if (currentJSON.has("chan-desc")) {
			String tmpString = currentJSON.getString("chan-desc");
			ret |= !tmpString.equals(description);
			description = tmpString;
		}
		if (currentJSON.has("chan-publisher")) {
			String tmpString = currentJSON.optString("chan-publisher");
			ret |= !tmpString.equals(publisherName);
			publisherName = tmpString;
		}
		if (currentJSON.has("chan-rtng") && currentJSON.has("chan-rtng-cnt")) {
			byte tmpByte = (byte) currentJSON.optInt("chan-rtng");
			ret |= tmpByte != rating;
			rating = tmpByte;
			int tmpInt = currentJSON.optInt("chan-rtng-cnt");
			ret |= tmpInt != ratingCount;
			ratingCount = tmpInt;
		}
		if (currentJSON.has("chan-cmt-cnt")) {
			int tmpInt = currentJSON.optInt("chan-cmt-cnt");
			ret |= commentCount != tmpInt;
			commentCount = tmpInt;
		}
		if (currentJSON.has("chan-prze")) {
			String tmpString = currentJSON.getString("chan-prze");
			ret |= !tmpString.equals(price);
			price = tmpString;
		}
		if (currentJSON.has("chan-chng-date")) {
			long tmpTime = currentJSON.getLong("chan-chng-date");
			ret |= tmpTime != timeStamp;
			timeStamp = tmpTime;
		}
		if (currentJSON.has("chan-poplrty")) {
			float tmpPopularity = (float) currentJSON.getDouble("chan-poplrty");
			ret |= tmpPopularity == popularity ? false : true;
			popularity = tmpPopularity;
		}
		if (notifyChanges) {
			if (ret) {
				notifyContentChanged();
			}
		}
		return ret;
	}

	/**
	 * Compares with null in mind, and notifies only when the value actually differs.
	 */
	public void setPublisherName(final String nuPublisherName) {
		// publisherName stays null until the server or a deserialization sets it
		if (publisherName == null ? nuPublisherName != null : !publisherName.equals(nuPublisherName)) {
			publisherName = nuPublisherName;
			notifyContentChanged();
		}
	}

	public void setSubscriptionID(final long subscriptionID) {
		this.subscriptionID = subscriptionID;
		notifyContentChanged();
	}

	public long getSubscriptionID() {
		return subscriptionID;
	}

	public String createProcessUrl() {
		return completeUrlForProcessing(true, true);
	}

	public IShopSubChannel[] getSubChannels() {
		return children;
	}

	/**
	 * A change in subscription state drops the sub-channels; a notification is sent even when the
	 * state is unchanged.
	 */
	public void setSubscribed(final boolean isSubscribed) {
		if (this.isSubscribed != isSubscribed) {
			children = noChildren;
		}
		this.isSubscribed = isSubscribed;
		notifyContentChanged();
	}

	public long getValidityTime() {
		return CHANNEL_VALIDITY_TIME;
	}

	public boolean isCurrentlySubscribed() {
		return isSubscribed;
	}

	public byte getRating() {
		return rating;
	}

	public int getCommentCount() {
		return commentCount;
	}

	/**
	 * Callers share the returned array, so they must not modify it. The rebuild happens under the
	 * table lock, but the field is read after the lock is released.
	 */
	public IShopChannelRating[] getComments() {
		synchronized (comments) {
			if (commentsCopyDirty) {
				buildCommentsCopy();
				commentsCopyDirty = false;
			}
		}
		return commentsCopy;
	}

	protected void removeComment(final IShopChannelRating toRemove) {
		removeComment(toRemove.getID());
	}

	/**
	 * An unknown ID is logged and ignored. The notification runs whenever the copy is marked
	 * dirty, including a flag left over from an earlier change.
	 */
	protected void removeComment(final long toRemoveID) {
		synchronized (comments) {
			Long key = new Long(toRemoveID);
			if (comments.containsKey(key)) {
				comments.remove(key);
				commentsCopyDirty = true;
			} else {
				if (CoreLog.canLogW()) {
					CoreLog.w("[ShopChannel] Tried to remove unknown comment: "
							+ toRemoveID + ". Ignored.");
				}
			}
		}
		if (commentsCopyDirty) {
			notifyContentChanged();
		}
	}

	/**
	 * Copies the table values into a Vector, sorts it with commentComparator, then moves the
	 * result into a fresh array before replacing commentsCopy.
	 */
	private void buildCommentsCopy() {
		synchronized (comments) {
			Enumeration keys = comments.keys();
			Vector nuComments = new Vector();
			int i = 0;
			while (keys.hasMoreElements()) {
				nuComments.addElement(comments.get(keys.nextElement()));
				i++;
			}
			Sorter.bubbleSort(nuComments, commentComparator);
			IShopChannelRating[] nuCommentsCopy = new IShopChannelRating[nuComments
					.size()];
			for (i = nuCommentsCopy.length - 1; i >= 0; i--) {
				nuCommentsCopy[i] = (IShopChannelRating) nuComments
						.elementAt(i);
			}
			commentsCopy = nuCommentsCopy;
		}
	}

	public int getRatingCount() {
		return ratingCount;
	}

	/**
	 * False unless the channel is subscribed and the controller finds a service for
	 * subscriptionID; in that case the service decides.
	 */
	public boolean isRemovable() {
		boolean result = false;
		if (isSubscribed) {
			IService serviceToId = shopController.getServiceToId(subscriptionID);
			if (serviceToId != null) {
				result = serviceToId.isRemovable();
			}
		}
		return result;
	}

	@Override
	protected boolean shouldTryLoading() {
		return true;
	}

	public String getPrice() {
		return price;
	}

	public byte getPayState() {
		return payState;
	}

	public IShopChannelRating getLocalComment() {
		return localComment;
	}

	/**
	 * Calls with locallyEntered false are ignored once a local entry exists, so server data cannot
	 * replace the user's input.
	 */
	public void setLocalComment(final byte nuRating, final String nuCommentTxt,
			final boolean locallyEntered) {
		if (!localCommentEntered || locallyEntered) {
			boolean hadAlreadyComment;
			if (localComment != null) {
				hadAlreadyComment = true;
			} else {
				hadAlreadyComment = false;
			}
			int oldRating = hadAlreadyComment ? localComment.getRating() : 0;
			if (localComment == null) {
				localComment = new ShopChannelRating(LOCAL_COMMENT_INIT_ID);
			}
			localComment.setRating(nuRating);
			localComment.setCommenterName("");
			localComment.setComment(nuCommentTxt);
			// A fixed timestamp near the top of the long range; rateJobComplete replaces it with
			// the server's timestamp.
			localComment.setTimeStamp(9223372036854765807L);
			// First local rating: rating 4 with count 3, new rating 1 gives count 4 and (4*3 - 0 +
			// 1) / 4 = 3.25, stored as byte 3. Replacing an old 1 with 5 at rating 3, count 4:
			// (3*4 - 1 + 5) / 4 = 4.
			if (!hadAlreadyComment) {
				ratingCount++;
			}
			// Keeps the divisor of the average at least 1.
			if (ratingCount < 1) {
				ratingCount = 1;
			}
			// fold the new rating into the average rating, replacing an earlier local rating
			rating = (byte) ((rating * (hadAlreadyComment ? ratingCount : ratingCount - 1)
					- oldRating + nuRating) / (float) ratingCount);

			// A rating without text counts toward the average but never enters the comment list.
			synchronized (comments) {
				Long key = new Long(localComment.getID());
				if (!comments.containsKey(key) && nuCommentTxt != null
						&& nuCommentTxt.length() > 0) {
					comments.put(key, localComment);
					commentsCopyDirty = true;
				}
			}
			// Once set, the flag stays true for the life of this object.
			localCommentEntered |= (locallyEntered ? true : false);
			notifyContentChanged();
		}
	}

	/**
	 * Expects localComment to be set, normally by an earlier setLocalComment. Moves the table
	 * entry to the server ID only if the comment was listed, then forces a reload of the channel.
	 */
	public void rateJobComplete(final long nuID, final long nuTimeStamp) {
		if (localComment.getID() != nuID) {
			synchronized (comments) {
				Long key = new Long(localComment.getID());
				boolean listed = comments.containsKey(key);
				if (listed) {
					comments.remove(key);
				}
				Long key1 = new Long(nuID);
				localComment.reSetID(nuID);
				if (listed) {
					comments.put(key1, localComment);
					commentsCopyDirty = true;
				}
			}
			localComment.reSetID(nuID);
		}
		localComment.setTimeStamp(nuTimeStamp);
		shopController.forceUpdate(this);
		notifyContentChanged();
	}

	public String toString() {
		return name + "[" + ID + "]" + (isSubscribed ? "(\u266a)" : "(X)");
	}

	public byte getJobType() {
		return ClientShopConstants.JOB_TYPE_CHANNEL;
	}

	public float getPopularity() {
		return popularity;
	}

	/**
	 * The read order must mirror serialize exactly: base fields, publisher as a short-length
	 * string, description as an int-length string, then rating byte, count int and popularity
	 * float.
	 */
	@Override
	public void deserialize(final CoreSerialisor s) throws IOException {
		super.deserialize(s);
		resetUrl();
		DataInputStream ds = s.getIn();
		publisherName = Util.readShortLenString(ds);
		description = Util.readIntLenString(ds);
		rating = ds.readByte();
		ratingCount = ds.readInt();
		popularity = ds.readFloat();
	}

	/**
	 * Comment count, comments, price, pay state, sub-channels and subscription data are not
	 * written and reset to defaults after a round trip.
	 */
	@Override
	public void serialize(final CoreSerialisor s) throws IOException {
		super.serialize(s);
		DataOutputStream out = s.getOut();
 		Util.writeShortLenString(out, publisherName);
 		Util.writeIntLenString(out, description);
 		out.writeByte(rating);
 		out.writeInt(ratingCount);
 		out.writeFloat(popularity);
	}

}
