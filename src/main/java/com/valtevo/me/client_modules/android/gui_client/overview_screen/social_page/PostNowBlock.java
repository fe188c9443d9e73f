/*
 * Draws the content of the post-prompt row: a user icon, a separator and a bubble-shaped fake
 * input box holding a randomly picked prompt. recomputeContent lays out the rectangles and
 * refreshes the login icon whenever the block is dirty. paint then draws that cached layout at the
 * offsets PostNowRow passes in. Social state changes and a finished login picture both mark the
 * block dirty and ask the owning row to repaint. cleanUp drops those listener registrations.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.social_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ARenderBlock;
import com.valtevo.me.client_modules.android.widgets.AndroidDrawableWrapper;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

public class PostNowBlock extends ARenderBlock implements IPictureChangedListener, ISocialStateListener {
	private String txt;
	private ILoadedPicture currentlyRequestedLoadedPicture;
	private PostNowRow daddy;
	
	private Drawable fakeTextBox, unknownUserIcon, separatorDrawable;
	private Paint txtPaint;
	private Bitmap currentLoginIcon;
	/**
	 * Login type the icon was resolved for; -1 forces the next recomputeContent to resolve it
	 * again.
	 */
	private byte loginType = -1;

	private Rect iconRect = new Rect();
	private Rect separatorRect = new Rect(); 
	private Rect fakeInputRect = new Rect();
	private Rect postTextRect = new Rect();
	private Rect tmpRect = new Rect();

	/**
	 * Set on each touch-down; true when the touch landed left of the separator's right edge.
	 */
	private boolean faceTouched = false;
	
	private int padding;
	
	public PostNowBlock(PostNowRow daddy, Context c) {
        this.daddy = daddy;
        
        fakeTextBox = ResourceTranslator.getDrawable(c, "aq_bubble");
        unknownUserIcon = ResourceTranslator.getDrawable(c, "aq_valtevo_login_pic");
        separatorDrawable = ResourceTranslator.getDrawable(c, "aq_header_but");
        separatorDrawable.setAlpha(180);

		setBackgroundDrawable(new AndroidDrawableWrapper(ResourceTranslator.getDrawable(c, "aq_post_back")), new AndroidDrawableWrapper(ResourceTranslator.getDrawable(c, "aq_action_select_selected")));
		
		txtPaint = new Paint();
		txtPaint.setAntiAlias(true);
		txtPaint.setColor(PluginColors.socialpage_PostNowTxt);
		txtPaint.setTextSize((int) ResourceTranslator.getDimension(c, "socialpage_post_row_text_size"));
		
		// Math.random() lies in [0,1), so the index below ranges over 0..length-1; with three
		// prompts, 0.7 gives index 2.
		String[] prompts = c.getResources().getStringArray(ResourceTranslator.getArray("wall_post_prompts"));
		
		//set default text:
		txt = prompts[(int) (Math.random() * prompts.length)];
		
		//set padding in pixel:
		padding = (int) (7 * GuiSettings.SIZE_MULTIPLICATOR);
		
		// Unregistered in cleanUp; each status change marks the block dirty.
		PushPluginController.instance().getSocialController().addStatusListener(this);
	}
	
	public void cleanUp() {
		unknownUserIcon = null;
		fakeTextBox = null;
		separatorDrawable = null;
		currentLoginIcon = null;
		
		if (currentlyRequestedLoadedPicture != null) {
			currentlyRequestedLoadedPicture.removePictureChangedListener(this);
			currentlyRequestedLoadedPicture = null;
		}
		
		// Once this is cleared, invalidate no longer asks the row to repaint.
		daddy = null;

		PushPluginController.instance().getSocialController().removeStatusListener(this);
		
		super.cleanUp();
	}
	
	@Override
	public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
		if (drawBackground) {
			if (selected) {
				// While selected, the parts left and right of the separator get opposite
				// backgrounds, so a face touch highlights the icon part and any other touch the
				// input part; each part is clipped and restored separately.
				IDrawable faceDrawable = this.faceTouched ? this.contentBackSelected : this.contentBack;
				IDrawable contentBack = this.faceTouched ? this.contentBack : this.contentBackSelected;
				
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(xOffset, 0, separatorRect.left + xOffset, c.getHeight());
		        
		        if (faceDrawable != null) {
		        	faceDrawable.paint(c, xOffset, yOffset, quickMode);
		        }
		        c.restore();

		        c.save(Canvas.CLIP_SAVE_FLAG);
		        c.clipRect(separatorRect.left + xOffset, 0, c.getWidth(), c.getHeight());
		        
		        if (contentBack != null) {
		        	contentBack.paint(c, xOffset, yOffset, quickMode);
		        }
		        c.restore();
			}
			else {
				contentBack.paint(c, xOffset, yOffset, quickMode);
			}
		}
		
		return paintContent(c, bounds.left+xOffset, bounds.top+yOffset, bounds.width(), quickMode);
	}

	@Override
	protected boolean paintContent(Canvas c, int xPos, int yPos, int width, boolean quickMode) {
		// Layout and login icon are rebuilt only after a dirty mark.
		if (isDirty()) {
			recomputeContent();
		}
		
		//paint icon:
		if (currentLoginIcon == null) {
			// The placeholder is stretched to iconRect, while the login bitmap is drawn at its own
			// size, having been rescaled to iconRect when it was loaded.
			unknownUserIcon.setBounds(iconRect.left + xPos,
					iconRect.top + yPos,
					iconRect.right + xPos,
					iconRect.bottom + yPos);
			unknownUserIcon.draw(c);
		}
		else {
			c.drawBitmap(currentLoginIcon, iconRect.left + xPos, iconRect.top + yPos, null);
		}
		
		//paint separator:
		separatorDrawable.setBounds(separatorRect.left + xPos,
				separatorRect.top + yPos,
				separatorRect.right + xPos,
				separatorRect.bottom + yPos);
		separatorDrawable.draw(c);
		
		//paint fake input field:
		fakeTextBox.setBounds(fakeInputRect.left + xPos,
				fakeInputRect.top + yPos,
				fakeInputRect.right + xPos,
				fakeInputRect.bottom + yPos);
		fakeTextBox.draw(c);
		
		//paint text:
		tmpRect.set(postTextRect);
		// tmpRect is scratch space, also used by recomputeContent to read the bubble's padding.
		tmpRect.offset(xPos, yPos);
		
		Utilities.paintCentralFitting(txt, c, txtPaint, tmpRect);

		return false;
	}

	@Override
	public int getHeight() {
		return bounds.height();
	}
	
	/**
	 * All rects are block-local. Example: padding 10, height 60 and a 40x40 icon give the icon x
	 * 20..60, y 10..50; the separator starts at 80 and spans y 1..59; the box runs from the
	 * separator's right edge to width-10, y 10..50.
	 */
	private void recomputeContent() {
		iconRect.left = padding*2;
		// Odd margins round down: height 61 and icon 40 give a top of 10 and a rect 41 pixels
		// tall.
		int topBottomPadding = (bounds.height() - unknownUserIcon.getIntrinsicHeight())/2;
		iconRect.top = topBottomPadding;
		iconRect.right = iconRect.left + unknownUserIcon.getIntrinsicWidth();
		iconRect.bottom = bounds.height() - topBottomPadding;
		
		separatorRect.left = iconRect.right + padding*2;
		separatorRect.right = separatorRect.left + separatorDrawable.getIntrinsicWidth();
		separatorRect.top = 1;
		separatorRect.bottom = bounds.height() - 1;

		//compute fake input field:
		fakeInputRect.left = separatorRect.right;
		fakeInputRect.top = padding;
		fakeInputRect.right = bounds.width() - padding;
		fakeInputRect.bottom = bounds.height() - padding;

		//compute exact edit text location:
		fakeTextBox.getPadding(tmpRect);
		postTextRect.left = fakeInputRect.left + tmpRect.left;
		postTextRect.top = fakeInputRect.top + tmpRect.top;
		postTextRect.right = fakeInputRect.right - tmpRect.right;
		postTextRect.bottom = fakeInputRect.bottom - tmpRect.bottom;

		ISocialController sc = PushPluginController.instance().getSocialController();
		byte nuLoginType = sc.getStatus().getLastLogin();

		// Only a change of login type re-resolves the icon; the old icon and any pending picture
		// listener are dropped first, and types other than LOGIN_FACEBOOK keep the placeholder.
		if (nuLoginType != loginType) {
			loginType = nuLoginType;

			currentLoginIcon = null;
			if (currentlyRequestedLoadedPicture != null) {
				currentlyRequestedLoadedPicture.removePictureChangedListener(this);
				currentlyRequestedLoadedPicture = null;
			}
			
			//Facebook login: show the picture of the local Facebook contact
			if (loginType == ISocialController.LOGIN_FACEBOOK && sc.getLocalFbContact() == null) {
				// Contact not available yet; the next recompute tries again.
				loginType = -1;
			}
			else if (loginType == ISocialController.LOGIN_FACEBOOK) {
				ILoadedPicture pic = PushPluginController.instance().getPictureController().getPicture(sc.getLocalFbContact().getPictureUrl());
					
				if (pic.hasFinishedLoading()) {
					// Rescaled to fill iconRect's current size.
					currentLoginIcon = Utilities.getRescaledBitmapToFill((Bitmap) pic.picture(), iconRect.width(), iconRect.height());
				}
				else {
					// Setting loginType to -1 makes the recompute that pictureChanged triggers
					// re-enter this branch and pick up the loaded picture.
					pic.addPictureChangedListener(this);
					currentlyRequestedLoadedPicture = pic;
					loginType = -1;
				}
			}
		}
		
		setDirty(false);
	}

	@Override
	public void touchDown(float x, float y) {
		faceTouched = x < separatorRect.right;
		
		super.touchDown(x, y);
	}

	/**
	 * Change notices that arrive before loading finishes are ignored.
	 */
	public void pictureChanged(ILoadedPicture picture) {
		if (picture.hasFinishedLoading()) {
			invalidate();
		}
	}
	
	private void invalidate() {
		setDirty(true);
		// Read once so the check and the call use the same reference even if cleanUp clears the
		// field in between.
		PostNowRow daddyClone = daddy;
		if (daddyClone != null) {
			daddyClone.invalidate();
		}
	}

	public void socialStateChanged(ISocialStatus nuStatus) {
		invalidate();
	}
	
	public void setText(String nuText) {
		this.txt = nuText;
	}
	
	/**
	 * Read by PostNowRow.faceClick to choose between the profile and the input form.
	 */
	public boolean faceSelected() {
		return faceTouched;
	}

	public String getText() {
		return txt;
	}
}
