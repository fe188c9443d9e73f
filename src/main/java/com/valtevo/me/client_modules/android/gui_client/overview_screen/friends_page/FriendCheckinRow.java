/*
 * List row for one check-in: either a friend's check-in or the local user's own, taken from
 * ICheckinAttendInfo. setData copies name, place or comment, timestamp and time zone into fields
 * and picks the picture URL. The first draw then registers the row with the picture controller and
 * caches a rescaled bitmap once the picture has loaded. pictureChanged clears that cache and asks
 * the list to repaint the row. The picture sits on the left and the name, a relative time and a
 * place line to its right. The time text is refreshed at most every ten seconds, and overflowing
 * text is covered by a gradient at the right edge. Paints and drawables are static, built by the
 * first constructor and shared by all rows.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.IContact;

public class FriendCheckinRow extends AExpandingListRow implements IPictureChangedListener, IRowFactory.IHandledRow {
	
	/**
	 * Shared by every row; draw changes their anti-alias flag on each call.
	 */
	private static Paint namePaint;
	private static Paint placePaint;
	private static Paint timePaint;
	private static Drawable fadeEdge;
	private static Drawable fadeEdgeSelected;
	private static float fadeEdgeMaxWidth;
	private static Drawable dummyPic;
	
	/**
	 * 10 000 ms between recomputations of the relative time text.
	 */
	private static final long TIME_RECOMPUTATION_FREQUENCY = 1000*10;
	/**
	 * Passed through GuiSettings.getDDP before use as a horizontal gap.
	 */
	private static final int PADDING = 10;
	
	private IFriendCheckinResult friendCheckinData;
	private ICheckinAttendInfo checkinAttendData;
	private String userName;
	private String timeString;
	private long lastTimeStringComputation;
	private long timeStamp;
	private String timeZoneId;
	private String placeName;
	
	/**
	 * Read only inside setData, so showMessageInsteadOfPlace must be called before setData to
	 * affect the place line.
	 */
	private boolean showMessageInsteadOfPlace;

	/**
	 * The rescaled picture; null means drawPic rescales again from the loaded picture.
	 */
	private Bitmap tmpBitmap = null;
	/**
	 * Whether this row has registered as listener for the current contactPicUrl; setData resets it
	 * when it sets a new URL.
	 */
	private boolean pictureRequested = false;
	
	private String contactPicUrl = null;

	public FriendCheckinRow(Context c, DynamicListView list) {
		super(c, list);
		// namePaint stands for all the static fields, which are filled together.
		if (namePaint == null) {
			namePaint = new Paint();
			namePaint.setAntiAlias(true);
			namePaint.setTextSize(ResourceTranslator.getDimension(c, "result_list_headline_text_size"));
			namePaint.setColor(PluginColors.listscreen_Headline);
			
			placePaint = new Paint();
			placePaint.setAntiAlias(true);
			placePaint.setTextSize(c.getResources().getDimension(ResourceTranslator.getDimensionsId("result_list_snippet_text_size")));
			placePaint.setColor(PluginColors.listscreen_Snippet);
			
			timePaint = new Paint();
			timePaint.setAntiAlias(true);
			timePaint.setTextSize(c.getResources().getDimension(ResourceTranslator.getDimensionsId("result_list_distance_text_size")));
			timePaint.setColor(PluginColors.listscreen_Distance);
			
			int backColor = PluginColors.background;
			// The gradient runs from a fully transparent copy of the background colour to the
			// opaque colour, so text under it fades out towards the right.
			int[] listScreenBackgroundColors = {
					Color.argb(0, Color.red(backColor), Color.green(backColor), Color.blue(backColor)), 
					PluginColors.background};
			fadeEdge = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, listScreenBackgroundColors);
			
			backColor = PluginColors.listscreen_SelectRowBackground;
			int[] listScreenSelectedBackgroundColors = {
					Color.argb(0, Color.red(backColor), Color.green(backColor), Color.blue(backColor)), 
					backColor};
			fadeEdgeSelected = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, listScreenSelectedBackgroundColors);
			
			fadeEdgeMaxWidth = c.getResources().getDimension(ResourceTranslator.getDimensionsId("fadeedge_max_height"));
			
			dummyPic = ResourceTranslator.getDrawable(c, "aq_valtevo_login_pic");
		}
	}

	@Override
	public void setData(Object data) {
		// Data of any other type leaves the previous data fields as they were.
		if (data != null && data instanceof IFriendCheckinResult) {
			friendCheckinData = (IFriendCheckinResult)data;
			checkinAttendData = null;
			userName = friendCheckinData.getUserName();
			// For a friend's check-in, message mode leaves the place line empty.
			if (showMessageInsteadOfPlace) {
				placeName = "";
			} else {
				placeName = friendCheckinData.getCheckinPlaceName(); 
			}
			timeStamp = friendCheckinData.getCheckinTimeStamp();
			timeZoneId = friendCheckinData.getTimeZone();
		} else if (data != null && data instanceof ICheckinAttendInfo) {
			friendCheckinData = null;
			checkinAttendData = (ICheckinAttendInfo)data;
			IContact localContact = PushPluginController.instance().getSocialController().getLocalFbContact();
			// Without a local contact the name is null, and draw then skips all text.
			userName = localContact != null ? localContact.getName() : null;
			if (showMessageInsteadOfPlace) {
				placeName = checkinAttendData.getUserCheckinComment();
			} else {
				placeName = checkinAttendData.getUserCheckinPlaceName(); 
			}
			timeStamp = checkinAttendData.getUserCheckinTimeStamp();
			// No time zone is passed for the user's own check-in.
			timeZoneId = null;
		}
		// lastTimeStringComputation is reset to 0, so the first call for new data always computes.
		lastTimeStringComputation = 0;
		// With lastTimeStringComputation at 0, this recomputes the time text straight away unless
		// the timestamp is 0 or the row has no list context.
		recomputeTimeStringIfNecessary();
		tmpBitmap = null;

		IPictureController picController = PushPluginController.instance().getPictureController();
		// Unregisters from the old picture before the URL is replaced.
		if (contactPicUrl != null) {
			picController.getPicture(contactPicUrl).removePictureChangedListener(this);
		}
		if (friendCheckinData == null && checkinAttendData == null) { 
			contactPicUrl = null;
		} else if (friendCheckinData != null) {
			contactPicUrl = friendCheckinData.getUserIcon();
			pictureRequested = false;
		} else {
			IContact localFbContact = PushPluginController.instance().getSocialController().getLocalFbContact();
			if (localFbContact != null) {
				contactPicUrl = localFbContact.getPictureUrl();
			} else {
				contactPicUrl = null;
			}
			pictureRequested = false;
		}
	}
	
	private void recomputeTimeStringIfNecessary() {
		// A timestamp of 0 means there is no time to show.
		if (timeStamp == 0) {
			timeString = null;
			return;
		}
		
		long nowMillis = System.currentTimeMillis();
		// For example, if the text was computed at time t, a draw at t+4 s keeps it and one at
		// t+11 s recomputes it. Without a context the text is cleared and the timestamp is not
		// updated, so the next call tries again.
		if (nowMillis - lastTimeStringComputation > TIME_RECOMPUTATION_FREQUENCY) {
			DynamicListView list = containerList;
			Context c = null;
			if (list != null) {
				c = list.getHost().getContext();
			}
			if (c != null) {
				timeString = Utilities.getDateToTimeAgo(c, timeStamp, timeZoneId);
				lastTimeStringComputation = nowMillis;
			} else {
				timeString = null;
			}
		}
	}

	private void drawPic(Canvas canvas, int xPos, int yPos, int height) {
		// Get pic from cache or renew
		if (contactPicUrl != null && !pictureRequested) {
			PushPluginController.instance().getPictureController().
				getPicture(contactPicUrl).addPictureChangedListener(this);
			pictureRequested = true;
		}
		
		if (contactPicUrl != null) {
			ILoadedPicture pic = PushPluginController.instance().getPictureController().getPicture(contactPicUrl);
			// The first finished draw rescales the picture to a SERVICE_LOGO_HEIGHT square and
			// stops listening. pictureRequested stays true, so this URL is not registered again.
			if (pic.hasFinishedLoading()) {
				Bitmap bmpCopy = tmpBitmap;
				if (bmpCopy == null) {
					bmpCopy = Utilities.getRescaledBitmapToFill((Bitmap)pic.picture(), 
							PluginLayout.SERVICE_LOGO_HEIGHT, PluginLayout.SERVICE_LOGO_HEIGHT);
					pic.removePictureChangedListener(this);
				}
				// Centres vertically: a row 80 high and a bitmap 60 high put the top 10 pixels
				// below yPos.
				canvas.drawBitmap(bmpCopy, xPos + GuiSettings.getDDP(PADDING), yPos + (height-bmpCopy.getHeight())/2, null);
				tmpBitmap = bmpCopy;
				return;
			}
		}
		
		
		// With no URL or a picture still loading, the placeholder is drawn at the same size and
		// centred, but without the left padding.
		int y = yPos + (height - PluginLayout.SERVICE_LOGO_HEIGHT) / 2;
		dummyPic.setBounds(xPos, 
				y,
				xPos + PluginLayout.SERVICE_LOGO_HEIGHT, y + PluginLayout.SERVICE_LOGO_HEIGHT);
		dummyPic.draw(canvas);
	}

	public void draw(Canvas canvas, int xPos, int yPos, int width, int height,
			boolean moving, boolean isSelected) {
		// A row without data draws nothing.
		if (friendCheckinData == null && checkinAttendData == null) return;
		
		int rightBound = xPos + width;
		
		drawPic(canvas, xPos, yPos, height);
		
		// Anti-aliasing is turned off while the list is moving.
		namePaint.setAntiAlias(!moving);
		placePaint.setAntiAlias(!moving);
		timePaint.setAntiAlias(!moving);
		
		recomputeTimeStringIfNecessary();
		
		if (userName != null) {
			// The text column starts after the picture and two paddings.
			int textX = xPos + PluginLayout.SERVICE_LOGO_HEIGHT + GuiSettings.getDDP(PADDING)*2;
			// Text is clipped to the row's right bound until the restore below.
			canvas.save(2);
			canvas.clipRect(textX, 0, rightBound, 10000);
			canvas.drawText(userName, textX, yPos+5-namePaint.ascent(), namePaint);
			// The second line's baseline sits under the name, using the name's text size, the
			// place paint's ascent and a 7-pixel gap.
			int tmpY = (int)(yPos + 5 + namePaint.getTextSize() - placePaint.ascent() + 7);
			if (timeString != null && timeString.length() > 0) {
				canvas.drawText(timeString, textX, tmpY, timePaint);
				// The place line moves down by one time-line spacing plus 5 when a time is shown.
				tmpY += timePaint.getFontSpacing() + 5;
			}
			boolean placeNameTooLong = false;
			if (placeName != null && placeName.length() > 0) {
				canvas.drawText(placeName, textX, tmpY, placePaint);
				placeNameTooLong = (textX + placePaint.measureText(placeName) > rightBound);
			}
			canvas.restore();
			
			
			boolean nameTooLong = textX + namePaint.measureText(userName) > rightBound;

			// The fade is drawn only when not moving and when the name or the place overflows;
			// selected rows use the gradient that ends in the selection colour.
			if (!moving && (nameTooLong || placeNameTooLong)) {
				Drawable fade;
				if (isSelected) {
					fade = fadeEdgeSelected;
				} else {
					fade = fadeEdge;
				}
				fade.setBounds((int)(rightBound-fadeEdgeMaxWidth), yPos, rightBound, yPos+height);
				fade.draw(canvas);
			}
		}
	}

	@Override
	protected void doCleanUp() {
		super.doCleanUp();
		IPictureController picController = PushPluginController.instance().getPictureController();
		if (contactPicUrl != null) {
			picController.getPicture(contactPicUrl).removePictureChangedListener(this);
		}
		contactPicUrl = null;
		tmpBitmap = null;
	}

	@Override
	public void pictureChanged(ILoadedPicture picture) {
		// Clearing the cache makes the next draw rescale the new picture.
		tmpBitmap = null;
		invalidate();
	}
	
	private void invalidate() {
		// Asks the containing list to repaint only this row.
		containerList.invalidateMe(this);
	}


	@Override
	protected int getDefaultRowHeight() {
		return PluginLayout.LISTSCREEN_ROW_HEIGHT;
	}

	@Override
	protected int computeExtensionHeight() {
		return PluginLayout.LISTSCREEN_ROW_HEIGHT;
	}

	@Override
	protected boolean drawContent(Canvas canvas, int xOffset, int topY,
			int contentWidth, boolean moving, boolean selected) {
		// Draws with the row's current, possibly animating, height.
		draw(canvas, xOffset, topY, contentWidth, currentHeight, moving, selected);
		return false;
	}

	@Override
	protected boolean drawExtension(Canvas canvas, int xOffset, int topY,
			boolean moving) {
		return false;
	}

	@Override
	protected boolean isExpandable() {
		return false;
	}

	@Override
	public Object getData() {
		// Returns whichever of the two data kinds setData stored last.
		return checkinAttendData == null ? friendCheckinData : checkinAttendData;
	}

	@Override
	public boolean contains(Object data) {
		// Matches only a friend's check-in, and only when it is the identical object.
		return data != null && data instanceof IFriendCheckinResult && data == friendCheckinData;
	}

	public void showMessageInsteadOfPlace(boolean show) {
		showMessageInsteadOfPlace = show;
	}
}
