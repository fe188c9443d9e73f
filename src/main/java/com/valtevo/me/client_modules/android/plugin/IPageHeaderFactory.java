/*
 * Declares creation of a titled header drawable for a context, plus separate left and right filler
 * drawables, each also built from a context.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.content.Context;

import com.valtevo.me.client_modules.android.widgets.ADrawable;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;

public interface IPageHeaderFactory {
    FlipHeader.AHeaderDrawable createHeader(Context ctx, String title);

    ADrawable getHeaderFillerLeft(Context ctx);

    ADrawable getHeaderFillerRight(Context ctx);
}
