/*
 * Stand-in for the Motorola ILS (location services) API: only the favourites provider's content
 * URI that the app's FavoritesController reads and writes.
 */
package com.motorola.contextual.location.ils;

import android.net.Uri;

public class IlsAPI {

    public static class FavoritesProviderAPI {

        public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.contextual.location.ils.favorites/favorites");
    }
}
