package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.content.IPartneringProgram;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.constants.PBConstants;

import java.util.Stack;

/**
 * Button that draws a service into a cached bitmap. The bitmap is rebuilt only when dirty, and
 * only the number part is redrawn when nothing else relevant changed.
 */
public class ServiceButton extends MovableButton implements IPictureChangedListener {
	
	/**
	 * At most 25 released bitmaps are kept for reuse by all buttons; any beyond that are recycled.
	 */
	private static final int BITMAP_POOL_SIZE = 25;

	private static Drawable shadow = null;
	
	/** The patch has to be drawn fully and completely. */     
	private final static byte REPAINT_EVERYTHING = 0;
	
	/** Before drawing the patch, clear only the number-space. */
	private final static byte REPAINT_NUMBERS_ONLY = 1;
	
	private Bitmap drawBitmap = null;
	
	/**
	 * The service displayed/managed by this button.
	 */
	private IService service; 
	/** The url of the currently displayed icon. */
	private String serviceIconUrl;
	
	/** Shall the bitmap be repainted before next draw()? */
	private boolean dirty = true;

	private static Drawable framePatch = null;
	private static Drawable framePatchPressed = null;
	private static Drawable framePatchAllRead = null;
	private static Drawable framePatchAllReadPressed = null;
	
	private static Drawable numberPatch = null;
	private static Drawable numberPatchAllRead = null;
	private static Drawable unreadOverlay = null;
	
	private static Drawable actionReactiveIcon = null;
	private static Drawable serviceOffIcon = null;
	private static Bitmap overlayPic;
	private static int NUMBER_FRAME_PADDING_X = -1;
	private static int NUMBER_FRAME_PADDING_Y = -1;
	private static int NUMBER_FRAME_MARGIN_X = -1;
	private static int NUMBER_FRAME_MARGIN_Y = -1;
	private static int ACTION_ICON_MARGIN_X = -1;
	private static int ACTION_ICON_MARGIN_Y = -1;
	private static int ACTION_ICON_WIDTH = -1;
	private static int ACTION_ICON_HEIGHT = -1;
	private static Paint numberTextPaint = null; 
	private static Paint subTextPaint = null;
	private static Paint translucentLogoPaint = null;

	/* Which flags were set while the last repaint? Important for this class because we may do
	 * partial-repaints to save performance.
	 */
	private boolean lastPaintUnread = false;
	private boolean lastPaintWithIcon = false;
	private boolean lastPaintOff = true;
	private boolean lastPaintPressed = false;
	private int     lastPaintDecimals = 0;
	
	private long    lastPaintServiceID = -1;
	private int     lastPartnerCount = 0;


	
	private static Stack<Bitmap> bitmapPool = new Stack<Bitmap>();
	
	private Paint bitmapPaint;
	
	/** Small scaled pictures of all registered partnering programs.
	 * Those have to be indexed with {@link IService#getContainedPartneringPrograms()} and the result
	 * asked to PushPluginController for further details.
	 * If there's no picture for a present program yet, the index has null on it's respective place.
	 * 
	 * The array is created when the button bitmap is drawn.
	 */
	private Bitmap[] partnerIcons = null;

	public ServiceButton(final Context context, final IService serv) {
		bitmapPaint = new Paint();
		setService(serv);
	}

	/**
	 * Loads the drawables and paints shared by all buttons. overlayPic, assigned last, acts as the
	 * loaded flag. This must run before any button paints, since these statics stay null or -1
	 * until then.
	 */
	public static void init(final Context appLongExistingContext) {
		if (overlayPic == null) {
			framePatch = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_patch"));				
			framePatchPressed = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_patch_x"));
			framePatchAllRead = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_patch_old"));
			framePatchAllReadPressed = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_patch_old_x"));
			numberPatch = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_number_patch"));
			numberPatchAllRead = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_number_patch_old"));
			actionReactiveIcon = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_icon_reactive"));
			serviceOffIcon = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_off"));
			unreadOverlay = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_unread_overlay"));
			shadow = appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_service_shadow"));

			
			numberTextPaint = new Paint();
			numberTextPaint.setColor(PluginColors.maindeck_EventCount);
			numberTextPaint.setAntiAlias(true);
			numberTextPaint.setTextSize(appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_number_text_size")));

			subTextPaint = new Paint();
			subTextPaint.setColor(PluginColors.maindeck_ChannelName);
			subTextPaint.setAntiAlias(true);
			subTextPaint.setTextSize(appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_sub_text_height")));
			translucentLogoPaint = new Paint();
			translucentLogoPaint.setAlpha(180);
			NUMBER_FRAME_PADDING_X = (int) appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_number_field_padding_x"));
			NUMBER_FRAME_PADDING_Y = (int) appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_number_field_padding_y"));
			NUMBER_FRAME_MARGIN_X  = (int) appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_number_field_margin_x"));
			NUMBER_FRAME_MARGIN_Y  = (int) appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_number_field_margin_y"));
			ACTION_ICON_MARGIN_X   = (int) appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_action_icon_margin_x"));
			ACTION_ICON_MARGIN_Y   = (int) appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_action_icon_margin_y"));
			ACTION_ICON_WIDTH      = (int) appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_action_icon_width"));
			ACTION_ICON_HEIGHT     = (int) appLongExistingContext.getResources().getDimension(ResourceTranslator.getDimensionsId("service_button_action_icon_heigth"));
			overlayPic = ((BitmapDrawable)appLongExistingContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_glossy_overlay"))).getBitmap();
			
		}
		
	}
	/**
	 * Empties the pool of reusable bitmaps.
	 */
	public static void clearStaticBuffers() {
		bitmapPool.removeAllElements();
	}

	/**
	 * Nu Status speichern und invalidate() aufrufen.
	 */
	protected void setPressed(boolean nuPressed) {
		dirty = true;
		super.setPressed(nuPressed);
	}

	public boolean isRemovable() {
		return service.isRemovable();
	}

	@Override
	public boolean getEnabled() {
		if (service.getServiceType() == PBConstants.SERVICE_TYPE_REACTIVE_ONLY) {
			return true;
		}
		if (service.getServiceType() == PBConstants.SERVICE_TYPE_HYBRID) {
			return true;
		}
		if (service.getServiceType() == PBConstants.SERVICE_TYPE_BUNDLE && service != null && service.getChildServices() != null && service.getChildServices().length > 0) {
			return true;
		}
		if (service.getOverallEventCount() > 0) {
			return true;
		}
		return false;
	}
	

	@Override
	protected void setSize(Utilities.Size nuSize) {
		// A size change forces a rebuild, and the size check in createDrawBitmap then triggers a
		// full repaint.
		synchronized (this) {
			dirty = true;
		}
		super.setSize(nuSize);
	}

	/**
	 * Setzt einen neuen Service ein und klinkt sich ggf. aus dem alten aus.
	 */
	public void setService(IService nuService) {
		// A null service is ignored and the current one is kept.
		if (nuService == null) return;
		dirty = true;
		if (service != null) { // Altem Service Grund für Entladen geben
			// serviceIconUrl still holds the old URL here, so this unregisters from the old icon.
			PushPluginController.instance().getPictureController().getPicture(serviceIconUrl).removePictureChangedListener(this);
		}
		service = nuService;
		serviceIconUrl = service.getIconUrl();
		ILoadedPicture pic = PushPluginController.instance().getPictureController().getPicture(serviceIconUrl);
		// A listener is only needed while the icon is loading; a finished picture is drawn
		// directly.
		if (!pic.hasFinishedLoading()) {
			pic.addPictureChangedListener(this);
		}
		notifyInvalidationListener();
	}

	@Override
	public boolean doPaint(Canvas canvas, Point offset) {
		if (dirty) {
			createDrawBitmap();
		}
		
		final int offsetX;
		final int offsetY;
		// Full opacity is 255; disabled buttons use 100.
		bitmapPaint.setAlpha(getEnabled()? 255 : 100);
		synchronized (this) {
			if (pressed) {
				offsetX = currentLocation.x + offset.x + PluginLayout.MAINDECK_PRESSED_OFFSET_X;
				offsetY = currentLocation.y + offset.y + PluginLayout.MAINDECK_PRESSED_OFFSET_Y;
				canvas.drawBitmap(drawBitmap, offsetX, offsetY, bitmapPaint);
			} else {
				offsetX = currentLocation.x + offset.x;
				offsetY = currentLocation.y + offset.y;
				canvas.drawBitmap(drawBitmap, offsetX, offsetY, bitmapPaint);
			}
		}
		// Partner icons stack downward from 5 dp above the button, right-aligned 5 dp beyond its
		// right edge, with 1 px between them. Null entries leave no gap.
		int y = offsetY - GuiSettings.getDDP(5);
		if (partnerIcons != null && partnerIcons.length > 0) {
			for (int i = 0; i < partnerIcons.length; i++) {
				if (partnerIcons[i] != null) {
					int leftOffset = size.width + offsetX - partnerIcons[i].getWidth() + GuiSettings.getDDP(5);
					canvas.drawBitmap(partnerIcons[i],  leftOffset, y, null);
					y += partnerIcons[i].getHeight() + 1;
				}
			}
		}
		return false;
	}

	@Override
	public void doCleanUp() {
		if (service != null) {
			PushPluginController.instance().getPictureController().getPicture(serviceIconUrl).removePictureChangedListener(this);
		}
		// Hand the bitmap to the shared pool while it has room; otherwise free it.
		if (drawBitmap != null) {
			if (bitmapPool.size() < BITMAP_POOL_SIZE) {
				bitmapPool.push(drawBitmap);
			} else {
				drawBitmap.recycle();
			}
		}
		drawBitmap = null;
	}

	public IService getService() {
		return service;
	}
	
	@Override
	public String getAccessibilityString() {
		return service == null ? "" : service.getName();
	}

	private void createDrawBitmap() {
		// Cleared first, so an invalidation arriving during this repaint schedules another one.
		dirty = false;
		byte whatToRepaint;
		
		
		/**
		 * Flags that are important for rendering:
		 * - unread
		 * - pressed
		 * - off
		 * - showing icon yet? (Did it already finish loading?)
		 * - pressed
		 * - decimal count of the number
		 */
		final boolean serviceIsUnread = service.isUnread();
		final boolean serviceIsOff;
		if(service.getServiceState() == IService.SERVICE_STATE_OFF)
			serviceIsOff = true;
		else
			serviceIsOff = false;
		
		final int eventCount = service.getOverallEventCount();
		final int nowDecimals = decimals(eventCount);
		final String nowIconUrl = service.getIconUrl();
		// If the icon URL changed, stop listening to the old picture. Resetting lastPaintWithIcon
		// forces a full repaint once the new icon has loaded.
		if (!nowIconUrl.equals((serviceIconUrl == null ? "" : serviceIconUrl))) {
			PushPluginController.instance().getPictureController().getPicture(serviceIconUrl).removePictureChangedListener(this);
			serviceIconUrl = nowIconUrl;
			lastPaintWithIcon = false;
		}
		ILoadedPicture servicePic = PushPluginController.instance().getPictureController().getPicture(nowIconUrl);
		int nowPartnerProgCount = service.getContainedPartneringPrograms().length;
		
		/*      Figure out what has to be repainted - pictures can still be stored in the current
		*       old bitmap, so if possible keep them.  */
		if (lastPaintServiceID != service.getID()       ||
			serviceIsUnread != lastPaintUnread          ||
			nowDecimals < lastPaintDecimals             ||
			serviceIsOff != lastPaintOff                ||
			servicePic.hasFinishedLoading() != lastPaintWithIcon ||
			pressed != lastPaintPressed                 ||
			nowPartnerProgCount != lastPartnerCount)
		{
			// A full repaint is needed when any of these changed, or when the count lost digits.
			// For example, going from 10 to 9 shrinks the number patch, which would leave the old
			// wider patch visible.
			whatToRepaint = REPAINT_EVERYTHING;
		} else {
			// An equal or growing digit count makes the new number patch cover the old one, so the
			// rest of the bitmap is kept.
			whatToRepaint = REPAINT_NUMBERS_ONLY;
		}
		// Remember the state just painted for the next comparison.
		lastPaintOff = serviceIsOff;
		lastPaintServiceID = service.getID();
		lastPaintUnread = serviceIsUnread;
		lastPaintWithIcon = servicePic.hasFinishedLoading();
		lastPaintPressed = pressed;
		lastPaintDecimals = nowDecimals;
		lastPartnerCount = nowPartnerProgCount;
		
		/* All that flag-shit is not necessary if we don't got a bitmap.. or if the old bitmap is
		 * corrupt or recycled..  */
		try {
			// An existing bitmap is reused only if it is intact and exactly the button size. Any
			// other case takes a pooled or new bitmap and always repaints everything.
			if (drawBitmap != null && !drawBitmap.isRecycled() 
					&& drawBitmap.getWidth() == size.width
					&& drawBitmap.getHeight() == size.height) {
				if(whatToRepaint == REPAINT_EVERYTHING) {
					drawBitmap.eraseColor(0x00000000);
				}
			} else {
				whatToRepaint = REPAINT_EVERYTHING;
				if (!bitmapPool.isEmpty()) {
					drawBitmap = bitmapPool.pop();
					drawBitmap.eraseColor(0x00000000);
				} else if(PluginLayout.MAINDECK_DRAW_SHADOWS) {
					// With shadows, the bitmap is enlarged by the shadow offsets so the shadow
					// fits.
					drawBitmap = Bitmap.createBitmap(size.width + PluginLayout.MAINDECK_SHADOW_OFFSET_X,
							size.height + PluginLayout.MAINDECK_SHADOW_OFFSET_Y, Bitmap.Config.ARGB_8888);
				} else {
					drawBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
				}
			}
		} catch (OutOfMemoryError e) {
			// On out-of-memory, report low memory and fall back to a 1x1 bitmap so the drawing
			// below still has a canvas.
			Logger.log("[ServiceButton] Caught an OutOfMemory-exception!", "er");
			PushPluginController.instance().lowOnMemory();
			System.gc();
			drawBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Irgendeinen Bitmap erstellen
		}

		Canvas canvas = new Canvas(drawBitmap);
		
		// The logo area is the logo height plus the horizontal slack. For example, a width of 80
		// with a logo width of 64 gives 16, so the area is 64+16 high. The text area is a bottom
		// strip of text size + 2 px.
		int buttonPadding = (size.width - PluginLayout.SERVICE_LOGO_WIDTH);
		Rect truncLogoPaddingRect = new Rect(0, 0, size.width, PluginLayout.SERVICE_LOGO_HEIGHT + buttonPadding);
		Rect truncTextPaddingRect = new Rect(0, (int)((size.height - (subTextPaint.getTextSize() + 2))), size.width, size.height);

		
		Drawable drawPatch;
		Drawable drawNumberPatch;
		// Unread services use the normal frame and number patches; read ones use the "old"
		// variants.
		if (serviceIsUnread) {
			drawPatch = (pressed ? framePatchPressed : framePatch );
			drawNumberPatch = numberPatch;
		} else {
			drawPatch = (pressed ? framePatchAllReadPressed : framePatchAllRead );
			drawNumberPatch = numberPatchAllRead;
		}

		if(whatToRepaint == REPAINT_EVERYTHING) {
			// Shadow:
			if(PluginLayout.MAINDECK_DRAW_SHADOWS && !pressed) {
				shadow.setAlpha(PluginLayout.MAINDECK_SHADOW_OPACITY_BUTTON);
				shadow.setBounds(PluginLayout.MAINDECK_SHADOW_OFFSET_X, PluginLayout.MAINDECK_SHADOW_OFFSET_Y - 2,
						PluginLayout.MAINDECK_SHADOW_OFFSET_X + size.width,
						PluginLayout.MAINDECK_SHADOW_OFFSET_Y + truncLogoPaddingRect.bottom);
				shadow.draw(canvas);
			}
	
			// Background:
			drawPatch.setBounds(truncLogoPaddingRect);
			drawPatch.draw(canvas);
			
			// Content-Logo:
			/* TODO: The resize-thing could be optimized by storing the resized bitmap somewhere and
			 * overwriting it once the original logo changed.
			 */
			Bitmap contentBitmap = (Bitmap)servicePic.picture();
			if (contentBitmap != null) {
				Bitmap scaledContentBmp = contentBitmap;
				// Rescale only when the logo is more than 5 px off the target in either dimension.
				if (Math.abs(scaledContentBmp.getWidth() - PluginLayout.SERVICE_LOGO_WIDTH) > 5 ||
				    Math.abs(scaledContentBmp.getHeight() - PluginLayout.SERVICE_LOGO_HEIGHT) > 5) {
					scaledContentBmp = Utilities.getRescaledBitampWithSameAspectRatio(
							contentBitmap, PluginLayout.SERVICE_LOGO_WIDTH, PluginLayout.SERVICE_LOGO_HEIGHT);
				}
				// The logo is centered in the logo area; read services draw it at alpha 180.
				canvas.drawBitmap(scaledContentBmp,
						(size.width - scaledContentBmp.getWidth()) / 2,
						(truncLogoPaddingRect.height() - scaledContentBmp.getHeight()) / 2, 
						service.isUnread() ? null : translucentLogoPaint);
			}
			canvas.drawBitmap(overlayPic, null, truncLogoPaddingRect, null);
		}
		// Draw Number?
		if (eventCount > 0 && shouldDrawEventCount()) {
			String numberText =  eventCount + "";
			float textWidth = numberTextPaint.measureText(numberText);
			// The number frame sits at the bottom-right of the logo area, inset by the margins. It
			// is as wide as the text plus twice the horizontal padding.
			Rect numberBounds = new Rect(
					(int)(truncLogoPaddingRect.width() - textWidth - NUMBER_FRAME_PADDING_X * 2 - NUMBER_FRAME_MARGIN_X),
					(int)(truncLogoPaddingRect.height() - numberTextPaint.getTextSize() - NUMBER_FRAME_PADDING_Y * 2 - NUMBER_FRAME_MARGIN_Y), 
					truncLogoPaddingRect.width() - NUMBER_FRAME_MARGIN_X,
					truncLogoPaddingRect.height() - NUMBER_FRAME_MARGIN_Y);
			
			drawNumberPatch.setBounds(numberBounds);
			drawNumberPatch.draw(canvas);

			// ascent() is negative, so subtracting it moves the baseline below the frame's top
			// edge.
			canvas.drawText(numberText, numberBounds.left + NUMBER_FRAME_PADDING_X,
			numberBounds.top - numberTextPaint.ascent() + NUMBER_FRAME_MARGIN_Y / 2 + NUMBER_FRAME_PADDING_Y - 1, numberTextPaint);
		}
	
		// Draw unread Overlay
		if (service.isUnread() && PluginLayout.MAINDECK_DRAW_UNREAD_OVERLAY) {
			unreadOverlay.setBounds(truncLogoPaddingRect);
			unreadOverlay.draw(canvas);
		}
		// Reactive_icon:
		if (service.getServiceType() == PBConstants.SERVICE_TYPE_REACTIVE_ONLY) {
			Rect actionIconBounds = new Rect(size.width - ACTION_ICON_MARGIN_X - ACTION_ICON_WIDTH,
					ACTION_ICON_MARGIN_Y, size.width - ACTION_ICON_MARGIN_X, ACTION_ICON_MARGIN_Y+ACTION_ICON_HEIGHT);
			actionReactiveIcon.setBounds(actionIconBounds);
			actionReactiveIcon.draw(canvas);
			
		}
		
		// Service Off:
		if (serviceIsOff) {
			// The off icon is centered at its intrinsic size.
			final int offXMargin = (truncLogoPaddingRect.width() - serviceOffIcon.getIntrinsicWidth()) / 2;
			final int offYMargin = (truncLogoPaddingRect.height() - serviceOffIcon.getIntrinsicHeight()) / 2;
			serviceOffIcon.setBounds(offXMargin, offYMargin ,truncLogoPaddingRect.width() - offXMargin, truncLogoPaddingRect.height() - offYMargin);
			serviceOffIcon.draw(canvas);
		}
		
		
		// The name is drawn only on a full repaint. The shadow layer is set every time because the
		// text paint is shared by all buttons.
		if(whatToRepaint == REPAINT_EVERYTHING) {
			// Service name:
			if(PluginLayout.MAINDECK_DRAW_SHADOWS && !pressed) {
				subTextPaint.setShadowLayer(4, PluginLayout.MAINDECK_SHADOW_OFFSET_X, PluginLayout.MAINDECK_SHADOW_OFFSET_Y, Color.argb(0xFF, 0, 0, 0));
			} else {
				subTextPaint.setShadowLayer(0, 0f, 0f, 0);
			}
			Utilities.paintCentralFitting(service.getName(), canvas, subTextPaint, truncTextPaddingRect);
		}
		
		
		
		// PartnerProgs:
		// All the partner-programms this service is partnering for
		final short[] containedPartneringPrograms = service.getContainedPartneringPrograms();
		final int partnerProgramCount = containedPartneringPrograms.length;
		// The array is reallocated only when the count changes. Unknown programs and pictures
		// still loading leave null entries.
		if (partnerIcons == null || partnerIcons.length != partnerProgramCount) {
			partnerIcons = new Bitmap[partnerProgramCount];
		}
		
		for (int i = 0; i < partnerProgramCount; i++) {
			
			IPartneringProgram currentPP = PushPluginController.instance().getPartneringProgram(containedPartneringPrograms[i]);
			
			if (currentPP == null) {
				Log.d("ChannelDeck","[ServiceButton] Got an unknown contained PartneringProgram (" + containedPartneringPrograms[i] + ") for " + "service " + service + ". Ignored.");	
			} else {
				ILoadedPicture pic = PushPluginController.instance().getPictureController().getPicture(currentPP.getMainDeckIndicator());
				if (pic.hasFinishedLoading()) {				
					// Rescale it, if nessesary:
					partnerIcons[i] = Utilities.getRescaledBitampWithSameAspectRatio((Bitmap) pic.picture(),
							PluginLayout.PARTNER_ICON_MAX_WIDTH,
							PluginLayout.PARTNER_ICON_MAX_HEIGHT);
				} else {
					// When this picture finishes loading, pictureChanged marks the button dirty,
					// so the icon appears on the next paint.
					pic.addPictureChangedListener(this);
				}
			} // end else: PartneringProgram was found for this id.
		} // end for each contained partner-program.
	}

	/**
	 * Subclasses may return false to hide the event count.
	 */
	protected boolean shouldDrawEventCount() {
		return true;
	}

	private int decimals(int x) {
		// Digit count, capped at 4. For example, 5 gives 1, 42 gives 2, and 12345 gives 4.
		return (x < 10 ? 1 : (x < 100 ? 2 : (x < 1000 ? 3 : 4)));
	}

	@Override
	public void doInvalidate() {
		// Marks for rebuild without notifying the invalidation listener.
		dirty = true;
	}
	
	@Override
	public void pictureChanged(ILoadedPicture picture) {
		dirty = true;
		// Tell the owner to repaint so the loaded picture shows up.
		notifyInvalidationListener();
	}
}
