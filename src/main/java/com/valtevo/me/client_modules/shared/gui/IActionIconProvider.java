package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.events.Action;

/**
 * Provides icons for actions, as well as for events and service entries.
 */
public interface IActionIconProvider {

    /**
     * Loads the icon for an action.
     *
     * @param event      event that the action is attached to
     * @param actionOpen action to load the icon for
     * @return the icon requested or null
     */
    Object getIconToAction(IPushEvent event, Action actionOpen);

    /**
     * Loads the icon for an event or service entry.
     * @return the icon requested
     */
    Object getIcon(byte iconType);
}
