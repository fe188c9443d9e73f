/*
 * Holds the static state of one form post: the chosen picture as a bitmap and as compressed bytes,
 * the login type, the form, a sending flag, and a cached URL action and event. The picture and
 * login type setters call update, which invokes every registered listener's dataUpdated on the
 * calling thread while holding the listener list's lock. reset, which the static initializer also
 * runs once, drops all listeners and clears the picture, form, login type and sending flag. It
 * also deletes both temporary camera files, while urlAction and event are left as they are.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidPictureFactory;
import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldLogin;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputForm;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFormField;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.shared.constants.InputFormConstants;
import com.valtevo.me.shared.events.UrlAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PostSession
{

	private static ArrayList<IOnUpdateListener> onUpdateListener = new ArrayList<IOnUpdateListener>();

	private static Bitmap pictureBmp;
	private static byte[] picBytes;
	private static byte loginType;

	private static IInputForm inputForm;

	private static boolean sending;

	private static UrlAction urlAction;//just cache object for URL dialog to inform about pressed URL
	
	private static IPushEvent event;

	/**
	 * Bounds used by both setPicture variants; they are public and mutable, so a change applies to
	 * the next picture set.
	 */
	public static int maxWidth = 800;
	public static int maxHeight = 800;


	static
	{
		reset();
	}

	public static void setPicture(Context context, Uri nuPic)
	{
		if(nuPic == null)
		{
			PostSession.pictureBmp = null;
			PostSession.picBytes = null;
			//no return, has to be finalized with update();
		}
		else
		{
			InputStream fileInputStream = null;
			try
			{
				fileInputStream = context.getContentResolver().openInputStream(nuPic);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;//just get scale for now
				// This first decode only fills outWidth and outHeight and consumes the stream, so
				// the stream is closed and reopened before the real decode.
				BitmapFactory.decodeStream(fileInputStream, null, opts);
				fileInputStream.close();
				fileInputStream = context.getContentResolver().openInputStream(nuPic);
				opts.inJustDecodeBounds = false;
				int sampling = 1;
				// Doubles the sample size until both dimensions fit. For example, 3000x2000 with
				// 800 limits needs 4 for the width (3000/4=750), and the height 2000/4=500 already
				// fits, so the bitmap is decoded at about 750x500.
				while(opts.outWidth/sampling > maxWidth)
					sampling *= 2;
				while(opts.outHeight/sampling > maxHeight)
					sampling *= 2;
				opts.inSampleSize = sampling;

				PostSession.pictureBmp = BitmapFactory.decodeStream(fileInputStream, null, opts);
				PostSession.picBytes = AndroidPictureFactory.compress(pictureBmp, false);//NICETOHAVE: check if bitmaps really have to be exactly 800x800, no bigger nor smaller, cropped or transparency?
				// Keeps bitmap and bytes consistent: if compression yields null, both are null.
				if(PostSession.picBytes == null) PostSession.pictureBmp = null;
			}
			catch(FileNotFoundException e)
			{
				// If opening or decoding throws before the assignment above, the previous picture
				// stays, and update still runs.
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					fileInputStream.close();
				}
				catch(Exception e)
				{}
			}
		}

		PostSession.update();
	}

	public static void setPicture(Activity activity, Bitmap nuPic)
	{
		if(nuPic == null)
		{
			PostSession.pictureBmp = null;
			PostSession.picBytes = null;
			//no return, has to be finalized with update();
		}
		else
		{
			// Only images larger than the bounds in either dimension are rescaled, keeping the
			// aspect ratio; smaller ones are used as given.
			PostSession.pictureBmp = nuPic.getWidth() > maxWidth || nuPic.getHeight() > maxHeight ?
					Utilities.getRescaledBitampWithSameAspectRatio(nuPic, maxWidth, maxHeight) : nuPic;

			PostSession.picBytes = AndroidPictureFactory.compress(pictureBmp, false);//NICETOHAVE: check if bitmaps really have to be exactly 800x800, no bigger nor smaller, cropped or transparency?
			if(PostSession.picBytes == null) PostSession.pictureBmp = null;
		}

		PostSession.update();
	}


	public static void setLoginType(byte nuLoginType)
	{
		PostSession.loginType = nuLoginType;
		PostSession.update();
	}

	public static void addOnUpdateListener(IOnUpdateListener nuListener)
	{
		synchronized(onUpdateListener)
		{
			onUpdateListener.add(nuListener);
		}
	}

	public static void removeOnUpdateListener(IOnUpdateListener listener)
	{
		synchronized(onUpdateListener)
		{
			onUpdateListener.remove(listener);
		}
	}

	public static void update()
	{
		synchronized(onUpdateListener)
		{
			// Listeners run synchronously on the caller's thread, one after another, in
			// registration order.
			for(int i = 0; i < onUpdateListener.size(); i++)
			{
				onUpdateListener.get(i).dataUpdated();
			}
		}
	}

	public static void reset()
	{
		synchronized(onUpdateListener)
		{
			// Listeners of a previous form are dropped, so each new form must register its own
			// listeners again.
			PostSession.onUpdateListener.clear();
		}
		PostSession.pictureBmp = null;
		PostSession.picBytes = null;
		PostSession.inputForm = null;
		PostSession.loginType = ISocialController.LOGIN_UNKNOWN;
		PostSession.sending = false;
		
		//clean up tmp-pics (if still present)
		try
		{
			File externTmpPic = new File(PictureSourceSelectDialog.getDefaultTmpFilePath());
			if(externTmpPic.exists())
			{
				// The delete result is ignored, and any exception during this cleanup is only
				// logged.
				externTmpPic.delete();
			}
			File fallbackTmpPic = new File(PictureSourceSelectDialog.getFallbackTmpFilePath());
			if(fallbackTmpPic.exists())
			{
				fallbackTmpPic.delete();
			}
		}
		catch(Exception e)
		{
			Log.d(AndroidSettings.LOG_TAG, "[PostSession] caught exception when cleaning up tmp pics: " + e);
		}
	}


	public static byte getLoginType()
	{
		return loginType;
	}

	public static Bitmap getPictureBmp()
	{
		return pictureBmp;
	}

	public static byte[] getPicBytes()
	{
		return picBytes;
	}


	public static void setInputForm(IInputForm nuInputForm)
	{
		// Does not call update, so listeners are not told about the new form or a changed login
		// type.
		inputForm = nuInputForm;

		IInputFormField[] inputFields = null;
		if(nuInputForm == null)
		{
			inputFields = new IInputFormField[]{};
		}
		else
		{
			inputFields = nuInputForm.getInputFields();
		}
		int fieldCount = inputFields != null ? inputFields.length : 0;
		for(int i = 0; i < fieldCount; i++)
		{
			if(inputFields[i].getFieldType() == InputFormConstants.TYPE_LOGIN)
			{
				// If several login fields exist, the last one decides; with no login field, or
				// with a null form, the previous login type is kept.
				loginType = ((IInputFieldLogin)inputFields[i]).getCurrentLoginType();
			}
		}
	}

	public static IInputForm getInputForm()
	{
		return inputForm;
	}


	public static void setSending(boolean value)
	{
		PostSession.sending = value;
	}

	public static boolean isSending()
	{
		return PostSession.sending;
	}

	public static UrlAction getUrlAction()
	{
		return urlAction;
	}

	public static void setUrlAction(UrlAction urlAction)
	{
		PostSession.urlAction = urlAction;
	}

	public static IPushEvent getEvent()
	{
		return event;
	}

	public static void setEvent(IPushEvent event)
	{
		PostSession.event = event;
	}

}
