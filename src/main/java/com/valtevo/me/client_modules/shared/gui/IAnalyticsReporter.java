package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoInfo;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.me.shared.events.Action;

/**
 * Reports user actions and events from the GUI.
 */
public interface IAnalyticsReporter {

    /**
     * Time an event screen needs to be visible in order to log the view as intended view, in ms.
     */
    int MIN_EVENT_DISPLAY_TO_REPORT_TIME = 1000;

    /**
     * Screen names as fixed Strings. reportPageView takes its screen as an int, so these names are
     * not that argument. Keep each value stable: any report that carries one of these names will
     * carry the new text if a value is renamed. Screens outside this list have no constant here,
     * so adding a screen means adding a name beside these five and keeping it distinct from them.
     */
    public static final String SCREEN_MAIN_DECK       = "MainDeck";
    public static final String SCREEN_CHANNEL_MAP     = "ChannelMapScreen";
    public static final String SCREEN_RESULT_LIST     = "ResultListScreen";
    public static final String SCREEN_FLIP_LIST       = "FlipListScreen";
    public static final String SCREEN_SERVICES        = "ServicesScreen";

    /**
     * Reports an event being closed.
     *
     * @param pushEvent event that is being closed
     */
    void reportChannelClosed(IPushEvent pushEvent);

    /**
     * Reports entering a channel of a service.
     *
     * @param service service that is being entered
     */
    void reportChannelEntered(IService service);

     /**
     * Reports an event being seen.
     *
     * @param pushEvent event being seen
     * @param viewTimeInMillis duration of the view in milliseconds.
     *                         Views shorter than MIN_EVENT_DISPLAY_TO_REPORT_TIME should not be reported as real views.
     * @param screen screen on which the event was seen
     */
    void reportPageView(IPushEvent pushEvent, long viewTimeInMillis, int screen);

    /**
     * Reports a help page being opened.
     *
     * @param help identifier of the help page
     */
    void reportHelpOpened(String help);

    /**
     * Reports entering the shop.
     */
    void reportShopEntered();

    /**
     * Reports leaving the shop.
     */
    void reportShopLeft();

    /**
     * Reports clicking a button within the app.
     * Should not include widget clicks
     * @param button button clicked
     */
    void reportButtonClicked(String button);

    /**
     * Reports clicking on a widget with id <code>widgetId</code>.
     * @param widgetId id of widget clicked
     * @param pageIndex index of page you're on. First = 0.
     */
    void reportWidgetClick(long widgetId, int pageIndex);

    /**
     * Reports a shop channel being viewed.
     *
     * @param shopChannel shop channel being viewed
     */
    void reportShopChannelView(IShopChannel shopChannel);

    /**
     * Reports a shop list.
     *
     * @param shopList the list of shop channels just shown
     */
    void reportShopListView(IShopList shopList);

    /**
     * Reports a promo area being shown or hidden.
     *
     * @param promoInfo the promoinfo being displayed
     * @param shown whether it's being shown or not (hidden)
     */
    void reportPromoAreaShownHidden(IPromoInfo promoInfo, boolean shown);

    /**
     * Reports an event channel action activated.
     *
     * @param channel the event in which the button is being clicked
     * @param action button that was clicked
     */
    void reportActionActivated(IPushEvent channel, Action action);

    /**
     * Reports an event channel action activated.
     *
     * @param channel the event in which the button is being clicked
     * @param action button that was clicked
     */
    void reportActionActivated(IPushEvent channel, IAction action);

    /**
     * Reports a custom event with the given key.
     * @param internalKey key to report
     */
    void reportCustomAnalyticsEvent(String internalKey);

    /**
     * Reports the ad blocking setting being changed.
     * @param adBlockingOn the actual toggle on/off
     */
    void reportAdBlockingToggled(boolean adBlockingOn);

    /**
     * Reports ad loading being triggered for a service.
     */
    void reportAdLoadingTriggered(IService serviceForWhichWebPromosAreLoaded);
}
