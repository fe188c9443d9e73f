/*
 * Supplies page headers as TextHeader instances and wraps the same "aq_flipheader" drawable
 * resource for both the left and right header fillers, looking it up on every call so each side
 * gets its own wrapper.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.TextHeader;
import com.valtevo.me.client_modules.android.plugin.IPageHeaderFactory;

public class TextHeaderFactory implements IPageHeaderFactory {

    @Override
    public TextHeader createHeader(Context context, String text) {
        return new TextHeader(context, text);
    }

    @Override
    public ADrawable getHeaderFillerLeft(Context c) {
        return new AndroidDrawableWrapper(ResourceTranslator.getDrawable(c, "aq_flipheader"));
    }

    @Override
    public ADrawable getHeaderFillerRight(Context c) {
        return new AndroidDrawableWrapper(ResourceTranslator.getDrawable(c, "aq_flipheader"));
    }
}
