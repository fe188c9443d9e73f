/*
 * Draws one shop row straight onto a Canvas: a channel row shows its icon, a price or subscription
 * checkmark, title, publisher and rating stars, and adds rating and comment counts when its height
 * grows, while a list row shows only name and snippet. Dimensions, drawables, star bitmaps and
 * paints are static and shared by all rows, loaded by the constructor while basicHeightChannel is
 * still zero. Height is animated by an interpolator that setNowTouched replaces and getHeight
 * reads. paint picks a background from click time, panning and touch state and returns true while
 * another frame is needed. Picture callbacks and activated() repaint the containing list, and
 * doCleanUp drops the listener and references.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.me.client_modules.shared.gui.shop.IShopListElement;
import com.valtevo.me.client_modules.shared.shop.ClientShopConstants;

/**
 * Shows a row in shop which can be any kind of job - either a list or a channel.<br />
 * Depending on scroll speed, click state and other states, it draws itself accordingly.
 */
public class ShopListRow extends ADynamicListRow implements IPictureChangedListener {
	
	/**
	 * FOCUS_TIME is in nanoseconds because it is added to System.nanoTime (250,000,000 ns = 250
	 * ms), while CLICK_ACTIVATED_TIME is in milliseconds because it is compared with
	 * System.currentTimeMillis.
	 */
	private static final long FOCUS_TIME = 250000000L,
					CLICK_ACTIVATED_TIME = 250L;
	/**
	 * Scales the rotating indent: a row centered at the list edge gets 0.5 * 2 * 0.4 = 0.4, so its
	 * indent is width * (1 - sqrt(1 - 0.16)), about 8% of the list width.
	 */
	private static final float RADIUS_FACTOR = 0.4f;
	
	/**
	 * Picks paintChannel or paintList, the channel or category heights, and whether rating text
	 * goes into accessibility events.
	 */
	private boolean jobIsChannel = false;
	/**
	 * Fetched lazily by paintChannel, which registers this row as its listener; doCleanUp
	 * unregisters it.
	 */
	private ILoadedPicture pic;
	
	/**
	 * Static and shared by all rows; a zero basicHeightChannel makes the next constructor load
	 * every shared resource.
	 */
	private static int basicHeightChannel = 0, basicHeightCategory = 0;
	private int basicHeight = 0;
	
	private static int focusHeightChannel = 0, focusHeightCategory = 0;
	private int focusHeight = 0;

	/**
	 * Set by paint while the height animation has not passed its end time; only then does
	 * getHeight(boolean) evaluate the interpolator again.
	 */
	private boolean volatileHeight = false;
	/**
	 * The initializer reads the static value at construction time, which is zero for the first
	 * row, so the constructor overwrites it with basicHeight.
	 */
	private int lastHeight = basicHeightChannel;
	
	// positions: we calculate them once for all rows
	private static int titlePaddingLeft = 0, titlePaddingTop = 0, providerPaddingTop = 0, pricePaddingTop = 0;
	
	/**
	 * Shared drawables: setBounds changes state seen by every row, so each draw call sets bounds
	 * immediately before drawing.
	 */
	private static Drawable selectedBackground, activatedBackground, subscribedCheckmark;
	private static Bitmap emptyStar, halfStar, fullStar;
	private static Paint titlePaint, providerPaint, pricePaint;
	
	/**
	 * One rect for all rows, filled by paint from the canvas clip and read by paintChannel to
	 * right-align price, checkmark, stars and counts, so it must be filled before paintChannel
	 * runs.
	 */
	private static Rect tmpClipRect = new Rect();
	/**
	 * Kept from the last rotating paint so drawShadow starts at the same indented x; it stays 0 if
	 * the effect was never on.
	 */
	private int tmpIndent;
	
	/**
	 * if true, we tell the row to do some sort of a rotating draw.
	 */
	private boolean rotationIndentEffect;
	
	/**
	 * Wall-clock time of the last activation; paint shows the pressed background for
	 * CLICK_ACTIVATED_TIME after it.
	 */
	private long clickTime;
	private DynamicListView containerList;

	private IShopJob shopJob;

	/**
	 * Built on first extended paint and reused after that.
	 */
	private String ratingCountString = null;
	private String commentCountString = null;

	// height-interpolation
	private Interpolators.Interpolator heightInterpolator;

	public ShopListRow(Context contextWrapper, DynamicListView containerViewList, IShopJob shopJob) {
		super();
		this.containerList = containerViewList;
		
		this.shopJob = shopJob;

		// job type 1 is a channel
		jobIsChannel = shopJob.getJobType() == ClientShopConstants.JOB_TYPE_CHANNEL;

		// Only the first row, or any row while basicHeightChannel is still zero, loads the shared
		// dimensions, drawables and paints.
		if (basicHeightChannel == 0) {

			// ----- load dimension data
			basicHeightChannel = contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_row_height_channel"));
			focusHeightChannel = contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_row_height_channel_focus"));

			basicHeightCategory = contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_row_height_category"));
			focusHeightCategory = contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_row_height_category_focus"));
			
			titlePaddingLeft = contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_titlepadding_left"));
			titlePaddingTop = contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_titlepadding_top"));
			providerPaddingTop = contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_providerpadding_top"));
			pricePaddingTop = contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_pricepadding_top"));
			
			selectedBackground = contextWrapper.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_shopbutton_focused"));
			activatedBackground = contextWrapper.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_shopbutton_pressed"));
			subscribedCheckmark = contextWrapper.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_valid"));

			// The casts require these resources to be BitmapDrawables; any other drawable type
			// throws ClassCastException here.
			emptyStar = ((BitmapDrawable)contextWrapper.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_empty"))).getBitmap();
			halfStar = ((BitmapDrawable)contextWrapper.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_half"))).getBitmap();
			fullStar = ((BitmapDrawable)contextWrapper.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_full"))).getBitmap();
			
			// ----- build paints
			titlePaint = new Paint();
			titlePaint.setColor(PluginColors.shoplist_Title);
			titlePaint.setTextSize(contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_title_font_height")));
			titlePaint.setTypeface(Typeface.create((Typeface)null, Typeface.BOLD));

			providerPaint = new Paint();
			providerPaint.setColor(PluginColors.shoplist_Provider);
			providerPaint.setTextSize(contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_provider_font_height")));

			pricePaint = new Paint();
			pricePaint.setColor(Color.GRAY);
			pricePaint.setTextSize(contextWrapper.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("shoplist_price_font_height")));

		}
		
		basicHeight = (jobIsChannel ? basicHeightChannel : basicHeightCategory);
		focusHeight = (jobIsChannel ? focusHeightChannel : focusHeightCategory);
		
		// Start and end are both basicHeight with an end time of 1 ns, so the height is constant
		// and the first paint sets volatileHeight to false.
		heightInterpolator = new Interpolators.LinearInterpolator(basicHeight, basicHeight, 0L, 1L); 
		lastHeight = basicHeight;
		
	}
	
	
	/**
	 * Notifies click listeners, then stamps the click time and asks the list to repaint from any
	 * thread so paint switches to the pressed background; the local copy keeps a concurrent
	 * doCleanUp from nulling the field between the check and the call.
	 */
	@Override
	public void activated() {
		// set last-used click timer on each click
		
		notifyClickListener();
		
		clickTime = System.currentTimeMillis();
		// dependable on click time, so re-trigger repaint here
		DynamicListView containerListCopy = containerList;
		if (containerListCopy != null) containerListCopy.postInvalidate();
		
	}
	
	/**
	 * Unregisters from the picture so no more pictureChanged calls come in, then drops the job and
	 * list; paintChannel draws nothing once shopJob is null.
	 */
	@Override
	public void doCleanUp() {
		// remove listener and references
		
		if (pic != null) {
			pic.removePictureChangedListener(this);
			pic = null;
		}

		shopJob = null;

		containerList = null;
		
	}
	
	/**
	 * contentRefresh is ignored; the interpolator is consulted only while an animation is running,
	 * otherwise the cached height is returned.
	 */
	@Override
	public int getHeight(boolean contentRefresh) {

		// ----- either interpolated height or the last computed one
		if (volatileHeight) {
			lastHeight = getHeight(System.nanoTime());
		} else {
			lastHeight = lastHeight;
		}
		
		return lastHeight;
		
	}

	/**
	 * Get height, but use a passed 'now'-timer instead of checking the current time.
	 */
	private int getHeight(long now) {
		
		// Also caches the result in lastHeight, which paint uses for background bounds and
		// paintList for centering.
		lastHeight = (int)heightInterpolator.getValue(now);
		return lastHeight;
		
	}

	/**
	 * Each new animation starts from the height at this moment, so releasing mid-focus shrinks
	 * from wherever the row has got to. Focus overshoots toward focusHeight and release returns
	 * linearly to basicHeight, both over FOCUS_TIME.
	 */
	@Override
	protected void setNowTouched(boolean isNowTouched) {
		
		long now = System.nanoTime();
		
		if (isNowTouched) {
			// animated-focus
			heightInterpolator = new Interpolators.OverBumpInterpolator(getHeight(now), focusHeight, now, now + FOCUS_TIME);
		} else {
			// animated-defocus
			heightInterpolator = new Interpolators.LinearInterpolator(getHeight(now), basicHeight, now, now + FOCUS_TIME);
		}
		
		// paint reads touched to choose the selected background.
		touched = isNowTouched;
		
	}

	
	/**
	 * Returns true when the list should draw another frame: while pressed, while the height
	 * animates, or while the list height is below 10 pixels in rotating mode.
	 */
	@Override
	public boolean paint(Canvas g, int baseX, int baseY, int width, boolean scrolling, boolean panning) {
		
		int drawWidth;
		int realBaseX;
		
		boolean needsRefresh = false;
		
		// current clip bounds
		g.getClipBounds(tmpClipRect);
		
		// antialiasing
		titlePaint.setAntiAlias(!scrolling);
		providerPaint.setAntiAlias(!scrolling);
		pricePaint.setAntiAlias(!scrolling);

		// A row activated within the last 600 ms is treated as panning, so it keeps the selected
		// background.
		panning = panning | ((System.currentTimeMillis() - lastActivationTime) < 600L);
		
		// by default, we use the width we got
		realBaseX = baseX;
		drawWidth = width;
		
		final Long now = System.nanoTime();
		
		// ----- do rotating indent
		if (rotationIndentEffect) {
			
			DynamicListView containerListCopy = containerList;
			// A cleaned-up row draws nothing in rotating mode.
			if (containerListCopy == null) return false;
			
			int listHeight = containerListCopy.getHeight(); 
			
			needsRefresh |= listHeight < 10;
			
			// Distance in pixels between the row's vertical center and the list's vertical center.
			int centerDistance = Math.abs((baseY + getHeight(now) / 2) - (listHeight / 2));
			
			// distance from the list center relative to half the list height, scaled by the radius factor
			float intendancePercentage = ((float)centerDistance / (float)listHeight) * 2f * RADIUS_FACTOR;
			
			// the indent from the total width
			tmpIndent = (int)(containerListCopy.getWidth() * (1.0 - Math.sqrt(1 - intendancePercentage * intendancePercentage)));
			
			// Example: list 1000 px high and 480 px wide, row center 300 px off center: 300 / 1000
			// * 2 * 0.4 = 0.24, sqrt(1 - 0.0576) = 0.9708, indent = 480 * 0.0292 = 14 px.
			realBaseX = baseX + tmpIndent;
			// Shrinks the width by the indent so the right edge stays at baseX + width.
			drawWidth -= realBaseX - baseX;
			
		}
		
		// The pressed background wins over the selected one and keeps requesting frames until 250
		// ms after the click have passed.
		boolean activatedBg = (System.currentTimeMillis() - clickTime < CLICK_ACTIVATED_TIME);

		if (activatedBg) {
			needsRefresh |= activatedBg;
			activatedBackground.setBounds(realBaseX, baseY, realBaseX + drawWidth, baseY + lastHeight);
			activatedBackground.draw(g);
		} else if (panning || touched) {
			selectedBackground.setBounds(realBaseX, baseY, realBaseX + drawWidth, baseY + lastHeight);
			selectedBackground.draw(g);
		} else {
			drawBackground(g, realBaseX, baseY, drawWidth, panning);
		}
		
		/* self-drawing */
		
		if (jobIsChannel) {
			// Both paint methods return false, so they never request a frame themselves.
			needsRefresh |= paintChannel(g, realBaseX, baseY);
		} else {
			needsRefresh |= paintList(g, realBaseX, baseY);
		}
		
		drawSeparator(g, realBaseX, baseY, drawWidth);
				
		// Stays true up to and including the end time, so one more frame is drawn after the
		// animation reaches its final height.
		volatileHeight = now <= heightInterpolator.getEndX();
		needsRefresh |= volatileHeight;
		
		return needsRefresh;
		
	}

	/**
	 * Everything after the icon lookup is drawn only once the icon bitmap is loaded; until then
	 * only background and separator show.
	 */
	private boolean paintChannel(Canvas g, int drawX, int drawY) {
		IShopChannel shopChannel = (IShopChannel)shopJob;
		
		if (shopChannel != null) {
			String title = shopChannel.getName();
			String provider = shopChannel.getPublisher();
	
			// draw icon, then title, provider and price
			
			boolean unfocused = false;
			// The current animated height; above basicHeight the row counts as extended and shows
			// rating and comment counts.
			final int height = getHeight(unfocused);
			final boolean extended = height > basicHeight;
	
			// The listener repaints the list once the icon arrives.
			if (pic == null) {
				pic = PushPluginController.instance().getPictureController().getPicture(shopChannel.getIconUrl());
				pic.addPictureChangedListener(this);
			}
			
			// icon: vertically centered in 'height'
			Bitmap bmp = ((Bitmap)pic.picture());
			if (bmp != null) {
				
				// Centers the icon vertically: height 80 and icon 48 put its top 16 px below
				// drawY.
				g.drawBitmap(bmp, drawX + titlePaddingLeft, drawY + (height - bmp.getHeight()) / 2, null);
				
				// price or checkmark
				byte state = shopChannel.getPayState();
				
				// Left edge of the price text, which also becomes the right clip edge for the
				// title; with no price it stays at the clip's right edge.
				int priceTakenWidth = tmpClipRect.right;
				
				// Pay states 0 and 1 show nothing, 2 shows the already-purchased label, and any
				// other state shows the price; a subscribed channel shows the checkmark instead.
				if (!shopChannel.isCurrentlySubscribed() && state != 0 && state != 1) {
					String drawnPrice;
					// pay state 2: already paid
					if (state == 2) {
						drawnPrice = ResourceTranslator.getString(ValtevoApplication.getAppContext(), "already_purchased");
	
						pricePaint.setColor(PluginColors.shoplist_AlreadyPaid);
					} else {
						drawnPrice = shopChannel.getPrice();
	
						pricePaint.setColor(PluginColors.shoplist_Price);
					}
					
					// Despite its name this holds the text width, used to right-align the price.
					final float fontHeight = pricePaint.measureText(drawnPrice);
					priceTakenWidth = (int)(tmpClipRect.right - fontHeight);
					
					g.drawText(drawnPrice, priceTakenWidth, drawY + pricePaddingTop, pricePaint);
				} else if (shopChannel.isCurrentlySubscribed()) {
					int checkmarkDrawX = (tmpClipRect.right - subscribedCheckmark.getIntrinsicWidth()) - titlePaddingLeft;
					
					subscribedCheckmark.setBounds(checkmarkDrawX, drawY, checkmarkDrawX + subscribedCheckmark.getIntrinsicWidth(), drawY + subscribedCheckmark.getIntrinsicHeight());
					subscribedCheckmark.draw(g);
				}
				
				// title
				
				int titleDrawX = drawX + bmp.getWidth() + 2 * titlePaddingLeft;
				final float titlePropertyWidth = titlePaint.measureText(title);
				
				// A title that would run into the price is clipped at the price's left edge; 32767
				// leaves the bottom unbounded and save/restore drops the clip again.
				if ((titleDrawX + titlePropertyWidth) > priceTakenWidth) {
					g.save(Canvas.CLIP_SAVE_FLAG);
					
					g.clipRect(0, 0, priceTakenWidth, 32767);
					g.drawText(title, titleDrawX, drawY + titlePaddingTop, titlePaint);
					
					g.restore();
				} else {
					g.drawText(title, titleDrawX, drawY + titlePaddingTop, titlePaint);
				}
				
				// provider
				
				if (provider != null) g.drawText(provider, drawX + bmp.getWidth() + 2 * titlePaddingLeft, drawY + providerPaddingTop, providerPaint);
				
				// AND
				// rating stars
				
				int rating = shopChannel.getRating();
				int ratingCount = shopChannel.getRatingCount();
				
				// Rating runs 0 to 10 in half-star steps; stars appear only when at least one
				// rating exists.
				if (rating >= 0 && rating <= 10 && ratingCount > 0) {
					// there are ratings and 'rating' makes sense
					
					int ratingDrawY = drawY + basicHeight - fullStar.getHeight() - 2;
					
					int fullRatingWidth = 5 * fullStar.getWidth() + 2;
					int ratingDrawX = tmpClipRect.right - fullRatingWidth;
					
					// iterate through all five stars
					Bitmap star;
					for (int cntStar = 0; cntStar < 5; cntStar++) {
						
						// what star from the icon-set to choose, by interval:
						if ((cntStar + 1) * 2 <= rating) {
							// full star
							star = fullStar;
						} else if ((cntStar * 2) + 1 <= rating) {
							// half star							
							star = halfStar;
						} else {
							// empty star
							star = emptyStar;
						}
						
						g.drawBitmap(star, ratingDrawX, ratingDrawY, null);
						
						ratingDrawX += fullStar.getWidth();
						
					}
	
					if (extended) {
						if (ratingCountString == null) {
							ratingCountString = "(" + ratingCount + " " + ResourceTranslator.getString(ValtevoApplication.getAppContext(), "ratings") + ") ";
						}
						
						// center the text below the stars if it fits, otherwise align it right
						float textWidth0 = providerPaint.measureText(ratingCountString);
						float drawTextX;
						
						// Example: stars 102 px wide and text 60 px give x = right - 81, so the
						// text spans right-81 to right-21, centered under the stars.
						if (textWidth0 < fullRatingWidth) {
							// adjust to the stars: center in the stars
							drawTextX = tmpClipRect.right - ((fullRatingWidth + textWidth0) / 2f);
						} else {
							drawTextX = tmpClipRect.right - textWidth0;
						}
	
						// ascent is negative, so subtracting it puts the text top at the basic row
						// bottom, inside the extended area.
						g.drawText(ratingCountString, drawTextX, drawY + basicHeight - providerPaint.ascent(), providerPaint);
					}
				}
	
				// AND
				// extension: comment count
				
				if (extended) {
					// Shown only for more than one comment, and only while extended.
					if (shopChannel.getCommentCount() > 1) {
						if (commentCountString == null) {
							commentCountString = shopChannel.getCommentCount() + " comments";	// TODO translatable
						}
	
						g.drawText(commentCountString, drawX + bmp.getWidth() + 2 * titlePaddingLeft, drawY + basicHeight - providerPaint.ascent(), providerPaint);
					}
					
				}
				
			}

		}
		
		return false;
	}

	@Override
	public void drawShadow(Canvas g, int baseX, float baseY, int maxWidth, Drawable shadowImage) {
		// bottomY comes from the base row; the shadow begins at the last paint's indent so it
		// lines up with the indented row.
		int drawY = (int)(baseY + bottomY);
		shadowImage.setBounds(baseX + tmpIndent, drawY, baseX + maxWidth, drawY + PluginLayout.SHADOW_WIDTH_DEEP);
		shadowImage.draw(g);
	}
	
	/**
	 * Casts shopJob, so it is called only for non-channel jobs.
	 */
	private boolean paintList(Canvas g, int drawX, int drawY) {
		
		IShopList shopList = (IShopList)shopJob;
		
		String title = shopList.getName();
		String provider = shopList.getSnippet();
		
		// center the texts vertically in the current height
		drawY += (lastHeight - basicHeight) / 2;
		
		g.drawText(title, drawX + titlePaddingLeft, drawY + titlePaddingTop, titlePaint);
		if (provider != null) g.drawText(provider, drawX + titlePaddingLeft, drawY + providerPaddingTop, providerPaint);
		
		return false;
		
	}

	public IShopJob getJob() {
		return shopJob;
	}

	/**
	 * Also controls isOpaque, because the indent leaves a strip at the left unpainted.
	 */
	public void setRotationIndentEffect(boolean rotationIndentEffect) {
		this.rotationIndentEffect = rotationIndentEffect;
	}


	/**
	 * A callback that arrives after doCleanUp unregisters this row from the picture that sent it;
	 * otherwise it schedules a repaint of the list.
	 */
	@Override
	public void pictureChanged(ILoadedPicture picture) {
		DynamicListView containerListCopy = containerList;
		if (containerListCopy == null) {
			Logger.log("[ShopListRow] Received 'pictureChanged' after clean-up!! DEBUG ME!!", "er");
			
			picture.removePictureChangedListener(this);
		} else {
			containerListCopy.postInvalidate();
		}
	}

	
	/**
	 * Both job types are read through IShopListElement for the name; channels with ratings also
	 * add a rating out of 10.
	 */
	@Override
	public void populateAccessibilityEvent(AccessibilityEventWrapper ae) {
		
		ae.addText(((IShopListElement)shopJob).getName());

		if (jobIsChannel) {
			IShopChannel shopItem = (IShopChannel)shopJob;

			int rating = shopItem.getRating();
			int ratingCount = shopItem.getRatingCount();
			
			if (ratingCount > 0 && rating >= 0) {
				ae.addText("rated " + rating + "/10");
			}
		}

	}


	@Override
	public boolean isOpaque() {
		// With the rotating indent the row does not cover its full width, so it cannot report
		// itself opaque.
		return !rotationIndentEffect;
	}

	
}
