package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;

/**
 * Favorites may not be editable for every account, so check canHandleFavorites before saving or
 * removing an event. init and shutdown bracket the controller's use; postFavoritesUpdate only
 * requests an update.
 */
public interface IFavoritesController {

    /**
     * Initializes the controller.
     */
    void init();

    /**
     * Shuts down the controller.
     */
    void shutdown();

    /**
     * Returns true if favorites can be edited and displayed for the current account.
     * @return whether favorites can be handled
     */
    boolean canHandleFavorites();

    /**
     * Adds an event to favorites.
     *
     * @param event the event to add to the favorites list
     */
    void saveEventAsFavorite( IPushEvent event );

    /**
     * Removes an event from the favorites list.
     *
     * @param event the event to remove
     */
    void removeEventFromFavorites( IPushEvent event );

    /**
     * Requests an update of the favorites.
     */
    void postFavoritesUpdate();
}
