package com.valtevo.me.client_modules.android.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Utility Class<br/>
 * Contains some often used helper functions. 
 */
public class Utilities {
	
	/**
	 * Upper bound on the shrink steps in paintCentralFitting.
	 */
	private static final int MAX_RESIZE_TRIALS = 25;
	
	/**
	 * Single 1x1 bitmap returned by the rescaling methods whenever they run out of memory.
	 */
	private static Bitmap faultPic = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	
	/**
	 * Scratch rect reused by the bitmap methods to avoid allocating per call; its contents are
	 * only valid within one call.
	 */
	private static Rect paintRect = new Rect();
	
	private static Rect sourceRect = new Rect();
	
	private static Rect tmpClipBounds = new Rect();
	
	public static byte UNKNOWN = 0;
	public static byte YES     = 1;
	public static byte NO      = 2;
	
	private static byte compassAvailable = UNKNOWN;
	
	
	/**
	 * Only static helpers; no instances.
	 */
	private Utilities() {
	}

	/**
	 * Converts a color to gray color with the same luminance.
	 * 
	 * @param toConvert
	 * 							Color to convert to gray.
	 * @return Corresponding gray color.
	 */
	public static int convertColorToGray(int toConvert) {
		int r = (toConvert>>16) & 0xff;
		int g = (toConvert>>8) & 0xff;
		int b = toConvert & 0xff;
		
		// Unweighted mean of the channels, with alpha forced to opaque: 0x00FF0000 becomes
		// 0xFF555555.
		int average = (r + g + b) / 3;
		return 0xff000000 | (average<<16) | (average<<8) | average;
	}

	/**
	 * Scales and centre-crops src so it covers fillWidth x fillHeight exactly. It writes the
	 * shared static rects, so it must not run at the same time as itself or
	 * paintBitmapWithSameAspectRatio.
	 */
	public static Bitmap getRescaledBitmapToFill(Bitmap src, float fillWidth, float fillHeight) {
		Bitmap resizedBitmap = null;
		try {
			resizedBitmap = Bitmap.createBitmap( (int)fillWidth, (int)fillHeight, Bitmap.Config.ARGB_8888);
			
			float originalWidth = src.getWidth();
			float originalHeight = src.getHeight();
			
			float sourceAspectRatio = originalWidth / originalHeight;
			float targetAspectRatio = fillWidth / fillHeight;
			
			Canvas canvas = new Canvas(resizedBitmap);
			
			if(sourceAspectRatio > targetAspectRatio) {
				sourceRect.top = 0;
				sourceRect.bottom = src.getHeight();
				
				// Example: a 200x100 source into 100x100 gives snip = (200 - 100) / 2 = 50, so
				// source columns 50 to 150 are drawn.
				int snip = (int)((originalWidth - (targetAspectRatio * originalHeight)) / 2);
				sourceRect.left = snip;
				sourceRect.right = src.getWidth() - snip;
			}
			else {
				sourceRect.left = 0;
				sourceRect.right = (int)originalWidth;
				
				int snip = (int)((originalHeight - (originalWidth / targetAspectRatio)) / 2);
				sourceRect.top = snip;
				sourceRect.bottom = src.getHeight() - snip;
			}

			paintRect.left = 0;
			paintRect.top = 0;
			paintRect.right = (int)fillWidth;
			paintRect.bottom = (int)fillHeight;
			
			canvas.drawBitmap(src, sourceRect, paintRect, null);
		}
		catch (OutOfMemoryError e) {
			Log.e("Valtevo","[getFillBitmap] Caught an OutOfMemory-error!");
			
			System.gc();

			// Every out-of-memory failure returns this same shared instance, so callers must not
			// recycle or draw into it.
			resizedBitmap = faultPic;
		}
		
		return resizedBitmap;
	}
	
	/**
	 * Scales to fit inside maxWidth x maxHeight, keeping the aspect ratio; the limiting side takes
	 * the box size. Example: 400x200 into 100x100 gives 100x50.
	 */
	public static Bitmap getRescaledBitampWithSameAspectRatio(Bitmap src, float maxWidth, float maxHeight) {
		Bitmap resizedBitmap = null;
		try {
			float originalWidth = src.getWidth();
			float originalHeight = src.getHeight();
			
			float sourceAspectRatio = originalWidth / originalHeight;
			float targetAspectRatio = maxWidth / maxHeight;
			
			
			if(sourceAspectRatio > targetAspectRatio) {
				resizedBitmap = Bitmap.createScaledBitmap(src, (int)maxWidth, (int)(maxWidth / sourceAspectRatio), true);
			}
			else {
				resizedBitmap = Bitmap.createScaledBitmap(src, (int)(maxHeight * sourceAspectRatio), (int)maxHeight, true);
			}
		}
		catch (OutOfMemoryError e) {
			Log.e("Valtevo", "[getRescaledBitmap] Caught an OutOfMemory-error!");
			System.gc();

			resizedBitmap = faultPic;
		}
		
		return resizedBitmap;
	}
	
	/**
	 * Paints a bmp to a canvas, centralized inside the targetRect.
	 * 
	 * @param canvas 
	 * 							to paint the bmp on.
	 * @param bmp			
	 * 							to be painted. 
	 * @param targetRect 
	 * 							in which the bmp will be centered.
	 * @param paint 
	 * 							to paint the bmp in case this is wanted.
	 */
	public static void paintCentralized(Canvas canvas, Bitmap bmp, Rect targetRect ,  Paint paint){
		// Sizes are subtracted and halved as ints before the float conversion, so odd differences
		// round toward zero. A bitmap larger than the rect gets a negative offset and overhangs
		// both sides equally.
		float left = targetRect.left + (targetRect.width()  - bmp.getWidth() )/2;
		float top  = targetRect.top  + (targetRect.height() - bmp.getHeight())/2;
		canvas.drawBitmap(bmp, left, top, paint);	
	}


	/**
	 * Paints a bmp to a canvas, painted to targetRect but keeping the 
	 * aspect ratio (no distortion of the bmp). 
	 * 
	 * @param canvas to paint the bmp on.
	 * @param bmp to be painted.
	 * @param targetRect to paint the bmp in without distortion.
	 * @param paint used for painting the bmp
	 * @param allowUpscaling indicates if the image may be enlarged, if needed
	 */
	public static void paintBitmapWithSameAspectRatio(Canvas canvas, Bitmap bmp, Rect targetRect, Paint paint, boolean allowUpscaling) {
		if( bmp == null)
			return;
		
		// Check should the bmp be drawn 1:1 ?
		if(allowUpscaling == false && bmp.getWidth() < targetRect.width() && bmp.getHeight() < targetRect.height() ) {
			// Reached only when upscaling is off and the bitmap is strictly smaller in both
			// directions; in every other case it is scaled to fit, which may shrink it.
			paintCentralized(canvas, bmp, targetRect, paint);
			return;
		}
		
		
		// get canvas clip bounds
		canvas.getClipBounds(tmpClipBounds);
		
		float bmpAspectRatio = (float)bmp.getWidth() / (float)bmp.getHeight();
		
		if( bmpAspectRatio > (float)targetRect.width() / (float)targetRect.height()){
			
			// Image is wider than the target rectangle. The width of the target is used.
			paintRect.left   = targetRect.left;
			paintRect.right  = targetRect.right;
			paintRect.top    = targetRect.top;
			// Example: a 200x100 target with a 400x100 bitmap (aspect 4 > 2) gives a 200x50 rect,
			// moved down by (100 - 50) / 2 = 25.
			paintRect.bottom = targetRect.top + (int)((float)targetRect.width() / bmpAspectRatio);
			
			// move paintRect to center target box.
			int moveDelta = ( targetRect.height() - paintRect.height() ) / 2;
			paintRect.top    += moveDelta;
			paintRect.bottom += moveDelta;
			
		} else {
			// Image is taller than the target rectangle. The height of the target is used.
			
			paintRect.top    = targetRect.top;
			paintRect.bottom = targetRect.bottom;
			paintRect.left   = targetRect.left;
			paintRect.right  = paintRect.left + (int)((float)targetRect.height() * bmpAspectRatio);
			
			// move paintRect to center target box.
			int moveDelta = ( targetRect.width() - paintRect.width() ) / 2;
			paintRect.left  += moveDelta;
			paintRect.right += moveDelta;
		}

		// The draw is skipped when the letterboxed rect lies entirely outside the current clip.
		if ( tmpClipBounds.intersects(paintRect.left, paintRect.top, paintRect.right, paintRect.bottom ) )
			canvas.drawBitmap(bmp, null, paintRect, paint);
	}
	
	
	/**
	 * Calculates a color representing the screen width px at position x.
	 * If the double concrete color-values are given the edges of the screen are concrete(monotone) color. 
	 * In the middle of the screen there is a blend between those two colors. 
	 * The value x determines where the position matches the blending<br>
	 * Thus if x is close to leftConcrete we have leftBlend otherwise the right one.
	 * 
	 * 
	 * @param canvas 
	 * 						to estimate the width from.
	 * @param x 			
	 * 						Where should the color be calculated.
	 * @param leftConcrete 
	 * 						Color
	 * @param rightConcrete
	 * 						Color
	 * @param leftSide
	 * 						If this is true the left blend concrete is the one we have at the very right
	 * 						side of the screen  
	 * @return
	 * 		Calculated/Interpolated color.
	 */
	public static int getRimColor(Canvas canvas, int x, int leftConcrete, int rightConcrete, boolean leftSide) {
		int left = leftConcrete;
		int right = rightConcrete;
		if (leftSide) {
			left = rightConcrete;
			right = leftConcrete;
		}
		
		// The width is split into thirds. With width 300, x up to 100 gives left, x from 200 gives
		// right, and x = 150 blends with strength 0.5. With leftSide the two colours swap.
		int cWIdthThird = canvas.getWidth() / 3;
		if (x <= cWIdthThird) {
			return left;
		} else {
			if (x >= 2 * cWIdthThird) {
				return right;
			} else {
				float percent = (float)(x - cWIdthThird) / (float)cWIdthThird;
				return blend(left, right, percent);				
			}
		}
	}

	public static int clamp(int toClamp, int minIncl, int maxIncl) {
		return toClamp < minIncl ? minIncl : toClamp > maxIncl ? maxIncl : toClamp;
	}

	public static float clamp(float toClamp, float minIncl, float maxIncl) {
		return toClamp < minIncl ? minIncl : toClamp > maxIncl ? maxIncl : toClamp;
	}
	
	/**
	 *   Paint text wrapped in the given dimensions
	 * @param txt
	 * @param canvas
	 * @param p
	 * @param upperLeftX
	 * @param upperLeftY
	 * @param maxX
	 * @param maxY
	 */
	public static void paintWordWrapped(String txt, Canvas canvas, Paint p, float upperLeftX, float upperLeftY, float maxX, float maxY) {
		// Splits on single spaces only; repeated spaces yield empty words that still advance by
		// one space width.
		String [] txtParts = txt.split(" ");
		float spaceWidth = p.measureText(" ");
		// basic impl.
		float xPos = upperLeftX;
		// ascent is negative, so the first baseline sits one ascent below upperLeftY and glyph
		// tops start at upperLeftY.
		float yPos = upperLeftY - p.ascent();
		float fontSpacing = p.getFontSpacing();
		for(int i = 0; i < txtParts.length; ++i) {
			float measuredWidth = p.measureText(txtParts[i]);
			// A word wider than the line moves down a line even at the line start, leaving that
			// line empty, and is then drawn past maxX.
			if (xPos + measuredWidth > maxX) {
				xPos = upperLeftX;
				yPos += fontSpacing;
				if (yPos - p.ascent() > maxY)
					break;     // stop painting
			}
			canvas.drawText(txtParts[i], xPos, yPos, p);		
			xPos = xPos + measuredWidth + spaceWidth;
		}
	}	

	/**
	 *   Paint text wrapped in the given dimensions
	 * @param txt
	 * @param canvas
	 * @param p
	 * @param upperLeftX
	 * @param upperLeftY
	 * @param maxX
	 * @param maxLines
	 */
	public static void paintWordWrapped(String txt, Canvas canvas, Paint p, float upperLeftX, float upperLeftY, float maxX, int maxLines) {
		String [] txtParts = txt.split(" ");
		float spaceWidth = p.measureText(" ");
		// basic impl.
		float xPos = upperLeftX;
		float yPos = upperLeftY - p.ascent();
		int line = 0;
		float fontSpacing = p.getFontSpacing();
		for(int i = 0; i < txtParts.length; ++i) {
			float measuredWidth = p.measureText(txtParts[i]);
			if (xPos + measuredWidth > maxX) {
				// Only wraps when something is already on the line, so an overlong word is drawn
				// on its own line past maxX. line counts wraps, so for maxLines >= 1 at most
				// maxLines lines are drawn.
				if (xPos != upperLeftX) {
					yPos += fontSpacing;
					xPos = upperLeftX;
					++line;
				}
				if (line >= maxLines)
					break;     // stop painting
			}
			canvas.drawText(txtParts[i], xPos, yPos, p);		
			xPos = xPos + measuredWidth + spaceWidth;
		}
	}	
	
	/**
	 * Paints the text in a way that it has no line breaks and it is 
	 * painted centered (both vertical and horizontal) in the area
	 * provided by paintRect.
	 * 
	 * @param aText
	 *   text to paint
	 * @param canvas
	 *   canvas to draw on
	 * @param p
	 *   the paint specifying the text style
	 * @param paintRect
	 *   the rectangle for paining
	 * @return
	 *   width of the correctly painted text.
	 */
	public static float paintCentral(String aText, Canvas canvas, Paint p, RectF paintRect) {
		float width = p.measureText(aText);
		Paint.FontMetrics fm = p.getFontMetrics();
		// Line height spans the font's top to bottom; subtracting ascent turns the centred top
		// edge into a baseline.
		float lineHeight = -fm.top + fm.bottom;

		canvas.drawText(aText, paintRect.left + (paintRect.width() - width)  / 2, 
		                       paintRect.top  + (paintRect.height() - lineHeight) / 2 - p.ascent(), p);
		
		return width;
	}
	
	/**
	 *   This function similar to paintCentral(). It paints the given text
	 * centered in the paint box defined by paintRect. If the text is too
	 * long for the paintRect it is rescaled such, that it fits the box.
	 * @param aText
	 *   text to paint
	 * @param canvas
	 *   canvas to draw on
	 * @param p
	 *   the paint specifying the text style
	 * @param paintRect
	 *   the rectangle for paining
	 * @return
	 *   width of the correctly painted text.
	 */
	public static float paintCentralFitting(String aText, Canvas canvas, Paint p, Rect paintRect) {
		// Works on a copy so the caller's text size is left unchanged.
		Paint paint = new Paint(p);
		float width = paint.measureText(aText);
		float maxWidth = paintRect.width();
		
		// Each trial shrinks the size to 80%. After 25 trials the text is at about 0.4% of the
		// original (0.8^25 ≈ 0.0038); if it still doesn't fit it is drawn anyway and the returned
		// width exceeds the rect.
		for (int i = 0; i < MAX_RESIZE_TRIALS && width > maxWidth; ++i) {   
			paint.setTextSize( paint.getTextSize() * 0.8f );
			width = paint.measureText(aText);
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = -fm.top + fm.bottom;
		
		canvas.drawText(aText, paintRect.left + (paintRect.width()  - width)      / 2, 
		                       paintRect.top  + (paintRect.height() - lineHeight) / 2 - paint.ascent(), paint);
		
		return width;
	}
	
	/**
	 *   This function renders a text into a bitmap which is then rotated by 90°.
	 * The resulting bitmap can be drawn onto any canvas. The compiled image
	 * is 'normal' oriented (not upside down).
	 * @param toPaint
	 *    text to paint
	 * @param paint
	 *    defining fonts and colors
	 * @return
	 *    a bitmap containing the text
	 */
	public static Bitmap getRotatedText(String toPaint, Paint paint) {
		int width  = (int)paint.measureText(toPaint);
		int height = (int)(-paint.ascent() + paint.descent());
		
		// Bitmap.createBitmap throws for zero width or height, so an empty string cannot be
		// rendered here.
		Bitmap tmpBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(tmpBmp);
		
		c.drawText(toPaint, 0, -paint.ascent(), paint);
		
		Matrix matrix = new Matrix();
		// Rotating by -90 degrees makes the text read bottom to top; the result is as wide as the
		// text height and as tall as the text width.
		matrix.postRotate(-90);

		return Bitmap.createBitmap(tmpBmp, 0, 0, tmpBmp.getWidth(), tmpBmp.getHeight(), matrix, false);
	}

	/**
	 * Blends two colors linear.
	 * 
	 * @param colorA
	 * 				The color A as a 32bit number in the format: A | R | G | B
	 * @param colorB
	 * 				The color B as a 32bit number in the format: A | R | G | B
	 * @param bStrength
	 * 				A value between 0.0 and 1.0 to express the strength of colorB in the
	 * 				calculated blend. If bStrength is 0.0 the returned color will be
	 * 				colorA. If bStrength is 1.0 colorB is returned. If bStrength is 0.5 the
	 * 				color channels of colorA and colorB are arithmetic averages of themselves.
	 * 
	 * @return
	 * 			The blend color of colorA and colorB as a 32bit number in the format:
	 * 			A | R | G | B
	 */
	public static int blend(int colorA, int colorB, float bStrength) {
		float aStrength = 1 - bStrength;
		
		// Unsigned shifts keep the alpha byte from sign-extending. Example: 0xFF000000 and
		// 0xFFFFFFFF at 0.5 give 0xFF7F7F7F, since 127.5 is truncated. bStrength must stay within
		// 0..1, otherwise a channel can leave 0..255 and spill into its neighbour.
		int a = (int)((colorA >>> 24) * aStrength + (colorB >>> 24) * bStrength);
		int r = (int)(((colorA >>> 16)&0xff) * aStrength + ((colorB >>> 16)&0xff) * bStrength);
		int g = (int)(((colorA >>> 8)&0xff) * aStrength + ((colorB >>> 8)&0xff) * bStrength);
		int b = (int)((colorA&0xff) * aStrength + (colorB&0xff) * bStrength);
		
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
	
	/**
	 * Inverts the colors while keeping the alpha constant.
	 * 
	 * @param color
	 * 				Color to invert.
	 * 
	 * @return
	 * 			The inverted color.
	 */
	public static int invertColor(int color) {
		int r = 0xff - ((color >>> 16) & 0xff);
		int g = 0xff - ((color >>> 8) & 0xff);
		int b = 0xff - (color & 0xff);
		
		// Alpha is kept as is: 0x80FF0000 becomes 0x8000FFFF.
		return (color&0xff000000) | (r << 16) | (g << 8) | b;
	}
	
	/**
	 * Determines if the application is installed on the SD Card.
	 * 
	 * @return 
	 * 		True if the application is installed on the SD Card.
	 */
	public static boolean installedToSdCard(Activity activity) {
		String path = activity.getPackageCodePath();
	    String externalStorageName = Environment.getExternalStorageDirectory().getName();
	    
	    File f = new File(path);
	    // Walks up from the package code path, comparing each folder name case-insensitively with
	    // only the last name of the external storage directory. Reaching the root without a match
	    // means false.
	    while (!externalStorageName.equalsIgnoreCase(f.getName())) {
	    	f = f.getParentFile();
	        // No parent
	        if (f == null) {
	        	return false;
	        }
	    }
	    
	    // Found it!
	    return true;
	}
	
	/**
	 * Checks which location listener is available on device.
	 * 
	 * @param context
	 * 				{@link Context} <b>required</b>
	 * 
	 * @return
	 * 			Array of booleans: first is networkLocationListener, second is gpsLocationListener.
	 */
	public static boolean[] getAvailablePositionSources(Context context) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are listed, so a provider that exists but is switched off reports
		// false.
		List<String> pList = lm.getProviders(true);
		
		boolean[] ret = new boolean[]{false, false};
		for(String o: pList){
			ret[0] |= (o.equals(LocationManager.NETWORK_PROVIDER));
			ret[1] |= (o.equals(LocationManager.GPS_PROVIDER));
		}
		
		return ret;
	}
	
	/**
	 * Is compass available?
	 * 
	 * @param context
	 * 				<b>Required.</b>
	 * @return
	 * 		True if compass is available.
	 */
	public static boolean isCompassAvailable(Context context) {
		// The result is cached for the life of the process; after the first call the context is
		// ignored.
		if(compassAvailable == UNKNOWN) {
			//Checking if compass is available
			SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensAvailable = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			compassAvailable = (sensAvailable.size() > 0) ? YES : NO;
		}
		
		return compassAvailable == YES;
	}
	
	/**
	 * Reformats the given UTC time stamp into a local time stamp
	 * and return this as a string. The given timeZoneId will be 
	 * used to determine the time zone to calculate the local date.
	 * If the id is empty, the default time zone is used; if it is
	 * not known, UTC is used.
	 * 
	 * @param utcTimeStamp
	 *   unix time stamp
	 * @param sourceTimeZoneId
	 *   time zone in which to display the date
	 *    if sourceTimeZoneId is null or empty, the default time zone is used;
	 *    if it is not known, UTC time will be used
	 * @return
	 */
	public static String getDateString( Context aContext, long utcTimeStamp, String sourceTimeZoneId ) {
		String strDate = "";
		
		// Without a context nothing is formatted and an empty string is returned.
		if ( aContext == null ) {
			return strDate;
		}
		
		long adjustedTime = adjustToTimeZone(utcTimeStamp, sourceTimeZoneId);
		// Weekday and date only, no time of day.
		int formatFlags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL;		
		strDate = DateUtils.formatDateTime(aContext, adjustedTime, formatFlags);
		
		return strDate;
	}
	
	/**
	 * Reformats the given UTC time stamp into a local time stamp
	 * and return this as a string. The given timeZoneId will be 
	 * used to determine the time zone to calculate the local date.
	 * If the id is empty, the default time zone is used; if it is
	 * not known, UTC is used.
	 * 
	 * @param utcTimeStamp
	 *   unix time stamp
	 * @param sourceTimeZoneId
	 *   time zone in which to display the date
	 *    if sourceTimeZoneId is null or empty, the default time zone is used;
	 *    if it is not known, UTC time will be used
	 * @return
	 */
	public static String getDateTimeString( Context aContext, long utcTimeStamp, String sourceTimeZoneId ) {
		String strDate = "";
		
		if ( aContext == null ) {
			return strDate;
		}
		
		long adjustedTime = adjustToTimeZone(utcTimeStamp, sourceTimeZoneId);
		// Same as getDateString, plus the time of day.
		int formatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL;		
		strDate = DateUtils.formatDateTime(aContext, adjustedTime, formatFlags);
		
		return strDate;
	}
	
	/**
	 *  Adjusts the given UTC time stamp to a local time stamp of the zone id.
	 * 
	 * @param utcTimeStamp
	 *   unix time UTC
	 * @param sourceTimeZoneId
	 *   time zone in which to display the date
	 *    if sourceTimeZoneId is null or empty, the default time zone is used;
	 *    if it is not known, UTC time will be used
	 * @return
	 *    time-stamp adjusted to the specified time zone 
	 */
	private static long adjustToTimeZone(long utcTimeStamp, String sourceTimeZoneId) {
		// the given utc time stamp is a proper unix timestamp, but may be interpreted in a different timezone
		// getting correct local timestamp by deducting utc time stamp from timezone offset.
		TimeZone tZone = TimeZone.getDefault();
		// The stamp is first shifted back by the device zone's offset and then forward by the
		// target zone's offset, because DateUtils formats in the device zone. Example: device at
		// UTC+1 and target at UTC+9 gives t - 3,600,000 + 32,400,000, i.e. t plus eight hours, so
		// the device-zone output shows the target's wall clock.
		long utcTimeInLocalZone = utcTimeStamp - tZone.getOffset(utcTimeStamp);
		
		
		if( sourceTimeZoneId == null || sourceTimeZoneId.length() < 1){
			AqLog.d( "Utilities", "Missing timeZoneId, using default."); 
			tZone = TimeZone.getDefault();
		} else {
			try {
				// TimeZone.getTimeZone returns GMT for an unknown id instead of throwing, so an
				// unknown id is formatted as UTC; the catch only handles other failures.
				tZone = TimeZone.getTimeZone( sourceTimeZoneId );
			} catch ( Exception e ) {
				AqLog.e( "Utilities", "Getting TimeZone for id " + sourceTimeZoneId + " failed: " + e );
				AqLog.e( "Utilities", "... fallback to default time zone.");
				tZone = TimeZone.getDefault();
			}
		}
		
		// The target offset is looked up at the already shifted instant, so near a daylight-saving
		// change the result can differ by the size of that change.
		long utcTimeInTargetZone = utcTimeInLocalZone + tZone.getOffset(utcTimeInLocalZone);
		return utcTimeInTargetZone;
	}
	
	/**
	 * Formats the date (timestamp) to a human readable string.
	 * Depending on the exact date it will show either minutes,
	 * hours, day of week, or full date.
	 * 
	 * @param context
	 *   context for resources lookup
	 * @param utcTimeStamp
	 *   unix time stamp
	 * @param sourceTimeZoneId
	 *   time zone in which to display the date
	 *    if sourceTimeZoneId is null or empty, the default time zone is used;
	 *    if it is not known, UTC time will be used
	 * @return
	 */
	public static String getDateToTimeAgo(Context context, long utcTimeStamp, String sourceTimeZoneId) {
		String strDate = "";
		
		if ( context == null ) {
			return strDate;
		}
		
        final long NUM_SECOND_PER_MINUTE = 60L;
        
        long systemTimeMillis = System.currentTimeMillis();
        long timeDifferenceSecond = ( systemTimeMillis - utcTimeStamp ) / DateUtils.SECOND_IN_MILLIS;
        
        // round time difference to full minutes / hours
        long timeDifferenceMinutes = (30L + timeDifferenceSecond) / NUM_SECOND_PER_MINUTE;
        // Minutes round to the nearest minute (30 s added before dividing), and hours round up
        // from 40 minutes past: 99 minutes gives (20 + 99) / 60 = 1 hour, 100 minutes gives 2
        // hours.
        long timeDifferenceHours   = (20L + timeDifferenceMinutes) / 60L;
        
        
        // return nn  + " minutes ago"
        if ( timeDifferenceSecond < NUM_SECOND_PER_MINUTE ) {
        	// Any difference under a minute, including a stamp in the future, is shown as one
        	// minute.
        	timeDifferenceMinutes = 1L;
        }
        // The limit is 59 minutes; a 59-minute difference falls to the hours branch and reads as
        // one hour.
        if ( timeDifferenceMinutes < NUM_SECOND_PER_MINUTE - 1 ) {
        	strDate = String.format( context.getResources().getQuantityString(ResourceTranslator.getPluralId("time_ago_minutes"), (int)timeDifferenceMinutes), timeDifferenceMinutes);    
        }
                
        // return nn + "hours ago"
        else if ( timeDifferenceHours < 24L ) {
        	// This branch uses the difference against the unadjusted stamp.
        	strDate = String.format(context.getResources().getQuantityString(ResourceTranslator.getPluralId("time_ago_hours"), (int)timeDifferenceHours), timeDifferenceHours);	
		}
        
        else {
        	// Adjust date and time to the time zone of the source
        	long adjustedTime = adjustToTimeZone(utcTimeStamp, sourceTimeZoneId);
        	// From here on the difference is measured against the zone-adjusted stamp, so the day
        	// count below shifts with the zone offset.
        	systemTimeMillis = System.currentTimeMillis();    // Updating system time after time zone adjustment
        	
        	// recompute the rounded difference against the adjusted time
        	timeDifferenceSecond = ( systemTimeMillis - adjustedTime ) / DateUtils.SECOND_IN_MILLIS;
        	timeDifferenceMinutes = (30L + timeDifferenceSecond) / NUM_SECOND_PER_MINUTE;
        	timeDifferenceHours   = (20L + timeDifferenceMinutes) / 60L;
        	// Days round at half a day: 60 hours gives (12 + 60) / 24 = 3 days. Fewer than 5
        	// rounded days show weekday and time, more show a date.
        	long timeDifferenceDays = (12L + timeDifferenceHours) / 24L;
        	
        	final Calendar c = Calendar.getInstance();
        	c.setTimeInMillis( adjustedTime );
        	
        	// return week day + time
        	if ( timeDifferenceDays < 5L ) {
        		String dayName = DateUtils.getDayOfWeekString(c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
        		String timeText = DateUtils.formatDateTime( context, adjustedTime, (DateUtils.FORMAT_SHOW_TIME));
        		strDate = dayName + ", "+ timeText;
        	}
        	
        	// return date
        	else {
        		final Calendar curC = Calendar.getInstance();
        		curC.setTimeInMillis( systemTimeMillis );

        		// The year is left out only when the stamp falls in the current calendar year.
        		boolean sameYear = c.get(Calendar.YEAR) == curC.get(Calendar.YEAR);
        	
        		int formatFlags = DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL;
        		if (sameYear) {
        		    formatFlags |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE;
        		}
        	
        		strDate = DateUtils.formatDateTime(context, adjustedTime, formatFlags);
        	}
        }
        
        return strDate;
	}
	
	/**
	 * Mutable width/height pair; both start at 0.
	 */
	public static class Size {
		public int width = 0;
		public int height = 0;
		
		public Size() {
		}
		
		public Size(int pWidth, int pHeight) {
			this.width = pWidth;
			this.height = pHeight;
		}
		
		public void set(int pWidth, int pHeight) {
			this.width = pWidth;
			this.height = pHeight;	
		}
	}
}
