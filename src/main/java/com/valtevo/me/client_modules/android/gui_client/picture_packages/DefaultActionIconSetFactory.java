/*
 * Lazily creates one shared factory that fills an eight-slot bitmap array with bundled action
 * indicator drawables, each resolved by name through ResourceTranslator and unwrapped from its
 * BitmapDrawable.
 */
package com.valtevo.me.client_modules.android.gui_client.picture_packages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

/**
 * Builds the set of action icons from the bundled drawables.
 */
public class DefaultActionIconSetFactory {

	private static DefaultActionIconSetFactory instance;

	public static DefaultActionIconSetFactory getInstance() {
		if (instance == null) instance = new DefaultActionIconSetFactory();
		return instance;
	}

	public Bitmap[] buildActionIconSet(Context context) {
		// Slots 0 and 1 are never assigned and stay null, so callers indexing this array must
		// expect null entries.
		Bitmap[] ret = new Bitmap[8];
		context = context.getApplicationContext();
		
		/*
		 * Only the action-icons are set at this point; the remaining slots stay empty.
		 */
		ret[2] = getBitmap(context, "aq_action_indicator_web");
		ret[5] = getBitmap(context, "aq_action_indicator_mail");
		ret[3] = getBitmap(context, "aq_action_indicator_map");
		ret[4] = getBitmap(context, "aq_action_indicator_call_");
		ret[6] = getBitmap(context, "aq_action_indicator_chat");
		ret[7] = getBitmap(context, "aq_action_indicator_chat_active");

		return ret;
	}

	private Bitmap getBitmap(Context context, String id) {
		Drawable d = context.getResources().getDrawable(ResourceTranslator.getDrawableId(id));
		// A null drawable maps to a null bitmap, so that slot of the returned array stays empty
		// instead of failing.
		return d == null? null : ((BitmapDrawable)d).getBitmap();
	}

}
