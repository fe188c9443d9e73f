package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ADrawable;
import com.valtevo.me.client_modules.android.widgets.TextBlock;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

/**
 * Draws a message into a canvas, also handles image loading for the image shown on the left end side.
 */
public class CheckinAttendRenderer extends ADrawable implements IPictureChangedListener {
	/**
	 * Minimum height in device-independent units, converted with getDDP.
	 */
	private static final int MIN_HEIGHT = 50;
	private static final int TOP_BOTTOM_PADDING = 5;
	private static final int PIC_TEXT_PADDING = 4;

	/**
	 * In milliseconds: the "time ago" text is rebuilt at most once every 10 s.
	 */
	private static final int WHEN_STRING_RECOMPUTATION_FREQUENCY = 10000;

	/**
	 * These paints are static and shared by every renderer. Antialias changes in paint therefore
	 * affect all instances.
	 */
	private static Paint fromPaint;
    private static Paint fromLocalPaint;
	private static Paint timePaint;
	private static Paint messagePaint;
	private boolean fromLocalUser = false;
	private String fromName = "";
	private String  whenText = "";
	private String message = "";
	private boolean dirty = true;
	private int heightCache = 0;
	private TextBlock messageBox;
	private Context context;
    private ILoadedPicture pic;
    private long timeStamp;
    private long lastWhenRecomputation;
	
    /**
     * Create a render to draw commentary or attend class.
     * @param c where this is painting to
     * @param attendInfo - the information to represent in this comment box.
     */
	public CheckinAttendRenderer(Context c, IAttendInfo attendInfo) {
      // Attend entries carry no time stamp, so -1 suppresses the time line.
      this(c, attendInfo.getComment(), attendInfo.getUserId(), -1, null); 
	}

	/**
     * Create a render to draw commentary or checkin class.
     * @param c where this is painting to
     * @param checkin - the information to represent in this comment box.
     */
	public CheckinAttendRenderer(Context c, ICheckinInfo checkin) {
		this(c, checkin.getComment(), checkin.getUserId(), checkin.getTimeStamp(), checkin.getTimeZoneId());
	}

    /**
     * Create a render to draw commentary or checkin class.
     * @param timeStamp negative if no time should be shown
     */
	public CheckinAttendRenderer(Context c, String message, String userId, long timeStamp, String timeZoneId) {
        this.context = c;
        this.timeStamp = timeStamp;
	    
		initAssets();
		ISocialController fbController = PushPluginController.instance().getSocialController();
		
		
		// Placeholder id used when there is no local contact. fromLocalUser is only true if the
		// commenter's id equals it.
		String userID = " ";
		IContact localFbContact = fbController.getLocalFbContact();

		if (localFbContact != null) {
			userID = localFbContact.getID();
		}
		IContact contact = fbController.getContactByID(userId);
		// Unknown contacts show as "?" with no picture.
		if (contact == null) {
		    fromName = "?";
		} else {
		    fromName = contact.getName();
		    fromLocalUser = userId.equals(userID);
			String picturePath = contact.getPictureUrl();
			if (picturePath != null) {
				pic = PushPluginController.instance().getPictureController()
						.getPicture(contact.getPictureUrl());
				// The listener is registered only while the picture is loading. pictureChanged
				// then forces a re-layout around the image.
				if (!pic.hasFinishedLoading()) {
					pic.addPictureChangedListener(this);
				}
			}
		}
		this.message  = message != null ? message : "";

        // lastWhenRecomputation starts at 0, so this first call always builds the text.
        recomputeWhenTextIfNecessary();
		this.messageBox = new TextBlock(message);
		// Collapsed default. setMaxLines can override it before layout.
		this.messageBox.setMaxLines(3);
        messageBox.setDrawBackground(false);
        messageBox.setPaint(messagePaint);
	}

	private void recomputeWhenTextIfNecessary() {
        long nowMS = System.currentTimeMillis();
        // Example: last computed at 1,000,000 ms, rebuilt once the clock passes 1,010,000 ms.
        if (nowMS - WHEN_STRING_RECOMPUTATION_FREQUENCY > lastWhenRecomputation) {
            // A negative time stamp yields null, and then no space is reserved for the time line.
            whenText = timeStamp >= 0 ? Utilities.getDateToTimeAgo(context, timeStamp, null) : null;
            lastWhenRecomputation = nowMS;
        }
    }

    /**
     * sets the lines of text drawn at max for the message. This should be set before setBounds is called!
     * @param nuMaxLines
     */
    public void setMaxLines(int nuMaxLines) {
        messageBox.setMaxLines(nuMaxLines);
    }
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Any bounds change forces a height recomputation on the next getHeight or paint.
		dirty = true;
		super.setBounds(left, top, right, bottom);
	}
	
	@Override
	public int getHeight() {
		if (dirty) {
			recomputeContent();
		}
		return this.heightCache;
	}
	
	/** is called internally to recompute certain values cached for this object. */
	private void recomputeContent() {
		dirty = false;
		
		final int widthContent = bounds.right; /* here this is not right but rather width, since we are only reading 
		but we are never zeroing this -> so its the right boundary */
		
		if (pic != null && pic.hasFinishedLoading()) {
	        // Text starts right of the picture plus padding. The height is the larger of picture
	        // and text, plus top and bottom padding only when a picture is shown.
	        messageBox.setBounds(((Bitmap) pic.picture()).getWidth() + bounds.left + PIC_TEXT_PADDING, 0, 
				widthContent, bounds.bottom);
            int bottomContent = (int) ((message != null && message.length() >= 1 ? this.messageBox.getHeight() : 0) + 
                    fromPaint.getFontSpacing());
            if (whenText != null && whenText.length() > 0) {
                bottomContent += timePaint.getFontSpacing();
            }
			// Example: picture 60 high and text 45 gives 60 plus twice getDDP(5).
			heightCache = Math.max(((Bitmap) pic.picture()).getHeight(), bottomContent);
	        heightCache += GuiSettings.getDDP(TOP_BOTTOM_PADDING) * 2;
		} else {
		    messageBox.setBounds(bounds.left, 0, widthContent, bounds.bottom);
		    heightCache = (int) ((message != null && message.length() >= 1 ? this.messageBox.getHeight() : 0) + 
		            fromPaint.getFontSpacing());
            if (whenText != null && whenText.length() > 0) {
                heightCache += timePaint.getFontSpacing();
            }
		}
		
	    final int COMMENT_MINHEIGHT = GuiSettings.getDDP(MIN_HEIGHT);
		// Height is never below getDDP(50).
		heightCache = heightCache < COMMENT_MINHEIGHT ? COMMENT_MINHEIGHT : heightCache;
	}
	
	/** frees cached images and resources this object is holding upon. */
	@Override
	public void cleanUp() {
		// Removing the listener stops the picture from calling back into this renderer after
		// cleanup.
		messageBox.cleanUp();
		messageBox = null;
        context = null;
        if (pic != null) {
            pic.removePictureChangedListener(this);
        }
        pic = null;
	}
	
	/**
	 * paints the content of this renderer.
	 * @param canvas - where to paint to.
	 * @return once this returns true, its invalidated and a new layout has to be done.
	 */
	@Override
	public boolean paint(Canvas canvas, int offsetX, int offsetY, boolean quickMode) {
		boolean workToLeft = false;
		
		if (messageBox != null) {
			if (dirty) {
				recomputeContent();
			}
			fromPaint.setAntiAlias(!quickMode);
            fromLocalPaint.setAntiAlias(!quickMode);
			timePaint.setAntiAlias(!quickMode);
			
			/* determine image offset */
			int imageOffset = 0;
			if (pic != null && pic.hasFinishedLoading()) {
				imageOffset = ((Bitmap) pic.picture()).getWidth() + PIC_TEXT_PADDING;
			}
			
			/* determine text bounds and offsets */
            recomputeWhenTextIfNecessary();
			int timeStampHeight = 0;
			if (whenText != null && whenText.length() > 1) {
                timeStampHeight = (int) timePaint.getFontSpacing();
            }

			int messageHeight = 0;
			if (message != null && message.length() > 0) {
				messageHeight = messageBox.getHeight();
			}
			
			int totalHeight = (int) (timeStampHeight + messageHeight + fromPaint.getFontSpacing());
			
			/* text painting offsets */
			int y = (int) (offsetY + (heightCache - totalHeight) / 2 - fromPaint.ascent());
			int x = offsetX + imageOffset + PIC_TEXT_PADDING;
			
			/* paint text */
			canvas.drawText(fromName, x, y, fromLocalUser ? fromLocalPaint : fromPaint);
			y = (int) (y + fromPaint.getFontSpacing());
			
		    if (timeStampHeight > 0) {
		        // The time text sits 3 device-independent units above its baseline slot.
		        canvas.drawText(whenText, x, y - GuiSettings.getDDP(3), timePaint);
		        y = (int) (y + timePaint.getFontSpacing());
		    }

			if (messageHeight > 0) {
				// The text block is placed by its own left bound. Adding ascent turns the baseline
				// back into a top edge.
				messageBox.paint(canvas, offsetX, (int) (y + fromPaint.ascent()), quickMode);
			}
			
			/* add the picture as anything is rendered, its in a different layer than text to avoid 
			 something being painted above */
			if ( pic != null && pic.hasFinishedLoading()) {
				Bitmap drawMe = (Bitmap) pic.picture();
				canvas.drawBitmap(drawMe, offsetX, offsetY + (heightCache - drawMe.getHeight()) / 2, null);
			}
			
			// If the content became dirty while painting, for example because the picture loaded,
			// the caller must lay out again.
			workToLeft = dirty;
		}
		
		return workToLeft;
	}

	@Override
	public void pictureChanged(ILoadedPicture picture) {
		// Marked dirty first, so the height is recomputed when listeners ask for it.
		this.dirty = true;
		invalidated();
	}
	
	/** initializes the needed resources. */
	private static void initAssets() {
		// Only the first call creates the paints, taking colors and sizes from the plugin options
		// at that moment.
		if (fromPaint == null) {
		  fromPaint = new Paint();
		  fromPaint.setColor(PluginColors.detailpage_Content);
		  fromPaint.setTypeface(Typeface.DEFAULT_BOLD);
		  fromPaint.setTextSize(PluginLayout.DETAILSCREEN_COMMENTER_TEXT_SIZE);

		  fromLocalPaint = new Paint(fromPaint);
		  fromLocalPaint.setColor(PluginColors.detailpage_CommentFromLocal);

		  timePaint = new Paint();
		  timePaint.setColor(PluginColors.listscreen_Snippet);
		  timePaint.setTextSize(PluginLayout.DETAILSCREEN_COMMENT_TIME_TEXT_SIZE);

		  messagePaint = new Paint();
	      messagePaint.setColor(PluginColors.detailpage_Content);
	      messagePaint.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE);
		}
	}

    /** @see TextBlock#isTruncated() */
    public boolean isTruncated() {
        return messageBox.isTruncated();
    }
}
