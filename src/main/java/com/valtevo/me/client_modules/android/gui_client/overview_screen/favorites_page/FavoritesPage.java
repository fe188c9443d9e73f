/*
 * Channel page titled with the localised "favorites" string; its list shows a localised hint while
 * empty, and it reports the page tag "favs".
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.favorites_page;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.AChannelPage;

public class FavoritesPage extends AChannelPage {

    public FavoritesPage(Context c) {
        super(c, ResourceTranslator.getString(c, "favorites"));
        list.setEmptyMessage(ResourceTranslator.getString(c, "no_favorites_yet_press_to_add"));
    }

    @Override
    protected String getPageTag() {
        return "favs";
    }

}
