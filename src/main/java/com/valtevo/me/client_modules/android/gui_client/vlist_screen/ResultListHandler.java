/*
 * Keeps a list view in step with the events of one service. It reads the service's event array,
 * registers with the push controller for event, sorting and position changes, and rebuilds or
 * redraws the list when these fire. A row click notifies the registered listeners and then opens
 * the detail screen at that event. Loading more asks the controller to move the service to its
 * next scope index. The controller listeners are attached by repopulate; unhook and cleanUp detach
 * them, and unhook also marks the service read.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;
import android.content.Intent;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.PullDownInfoBox;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.AListHandler;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListHost;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.LoadingMoreRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;

public class ResultListHandler extends AListHandler implements IEventListener, IEventSortingListener, IPositionUpdateListener, IPictureChangedListener {

    /**
     * Handle of the service icon. It is kept so this listener can be removed when the service
     * changes or the handler is cleaned up.
     */
    private ILoadedPicture loadedPicture;

    private boolean hidePersistentEvent = false;
    protected IService service = null;
    /**
     * Every access below synchronizes on this list itself.
     */
    private ArrayList<ADynamicListRow.IRowClickListener> rowClickListeners = new ArrayList<ADynamicListRow.IRowClickListener>();

    /**
     * Run through the host's UI thread on position updates. It checks the field again because
     * cleanUp may have nulled the box by then.
     */
    private Runnable pullDownBoxInvalidator = new Runnable() {
        @Override
        public void run() {
            if (pullDownInfoBox != null) {
                pullDownInfoBox.setDirty(true);
            }
        }
    };

    private PullDownInfoBox pullDownInfoBox;

    public ResultListHandler(Context c, DynamicListView listView, IService service, IRowFactory rowFactory) {
        super(c, listView, rowFactory);

        this.service = service;
        // Only the icon listener is registered at construction; the event listeners wait for the
        // first repopulate.
        registerPictureListener();

        pullDownInfoBox = new PullDownInfoBox(c);
        listView.setPullDownContent(pullDownInfoBox);
    }

    public ResultListHandler(Context c, DynamicListView listView, IRowFactory factory) {
        this(c, listView, null, factory);
    }

    /**
     * Registers the listener for the icon picture of the service.
     */
    private void registerPictureListener() {
        synchronized (this) {
            // Unregistering first means a change of service never leaves the old icon's listener
            // attached.
            unregisterPictureListener();

            if (service != null) {
                loadedPicture = PushPluginController.instance().getPictureController().getPicture(service.getIconUrl(), this);
            }
        }
    }

    /**
     * Removes the listener for the icon picture of the service.
     */
    private void unregisterPictureListener() {
        synchronized (this) {
            if (loadedPicture != null) loadedPicture.removePictureChangedListener(this);
            loadedPicture = null;
        }
    }

    /**
     * Defines if a persistent event at the start of the event list should be hidden.
     *
     * @param hide True, if the persistent event should be hidden
     */
    public void hidePersistentEvent(boolean hide) {
        hidePersistentEvent = hide;
        // The list is rebuilt only when a service is set and the list already has rows; otherwise
        // the flag applies at the next repopulate.
        if (service != null && listView.getRows().length > 0) {
            repopulate(service);
        }
    }

    /**
     * Fills the list with all the events currently available.
     *
     * @param s service that events should be filled in
     */
    public void repopulate(IService s) {
        service = s;
        registerPictureListener();

        PushPluginController.instance().addEventListener(this, service);
        PushPluginController.instance().addEventSortingListener(this, service);
        PushPluginController.instance().addPositionUpdateListener(this);

        PullDownInfoBox pullDownInfoBoxCopy = pullDownInfoBox;
        if (pullDownInfoBoxCopy != null) pullDownInfoBoxCopy.setDirty(true);

        repopulateView(false);
    }

    @Override
    protected ArrayList<Object> getCurrentData() {
        ArrayList<Object> newEvents = new ArrayList<Object>();

        if (service != null) {
            IPushEvent[] eventsArray = service.getEvents();
            int i = 0;

            // Only the first event is checked. For [P, A, B] with P persistent, the list gets [A,
            // B]; for [A, P], both stay.
            if (hidePersistentEvent) {
                if (eventsArray.length > 0) {
                    if (eventsArray[0].isPersistent()) i = 1;
                }
            }

            for (; i < eventsArray.length; i++) {
                newEvents.add(eventsArray[i]);
            }
        }

        return newEvents;
    }

    @Override
    protected void loadMoreElements(Object nuTag) {
        // The tag is the scope index to switch to, as produced by getMoreElementsTriggerTag. At
        // scope 1 of 3 the tag is 2, which is below 3, so the controller changes the scope to 2.
        Integer rowTagInt = (Integer) nuTag;
        int tagValue = 0;

        if (rowTagInt != null) {
            tagValue = rowTagInt.intValue();
            if (tagValue < service.getScopes().length) {
                PushPluginController.instance().changeServiceScope(service, tagValue);
            }
        }
    }

    /**
     * Marks the service as read and unhooks from all the listeners used to represent the channel.
     */
    public void unhook() {
        // Uses the current service field, which is null if repopulate was never called.
        PushPluginController.instance().setServiceRead(service);
        PushPluginController.instance().removeEventListener(this);
        PushPluginController.instance().removeEventSortingListener(this);
        PushPluginController.instance().removePositionUpdateListener(this);
    }

    @Override
    public void cleanUp() {
        // Click listeners are dropped first, so no listener is called while the handler is being
        // torn down.
        synchronized (rowClickListeners) {
            rowClickListeners.clear();
        }

        unhook();

        if (pullDownInfoBox != null) {
            pullDownInfoBox.cleanUp();
        }

        pullDownInfoBox = null;

        super.cleanUp();
        unregisterPictureListener();
    }

    @Override
    public void onClicked(IDynamicListRow clickedRow) {
        final IPushEvent CLICKEDEVENT = (IPushEvent) ((IRowFactory.IHandledRow) clickedRow).getData();
        // Clicks on rows without an event, or before a service is set, do nothing: no listener is
        // called and no screen opens.
        if (CLICKEDEVENT == null || service == null) return;

        synchronized (rowClickListeners) {
            // Walking backward lets a listener remove itself during its callback without another
            // listener being skipped.
            for (int i = rowClickListeners.size() - 1; i >= 0; i--) {
                rowClickListeners.get(i).onClicked(clickedRow);
            }
        }

        // The detail screen gets the service ID and the clicked event's ID so it can open at that
        // event.
        final Intent DETAILSINTENT = new Intent(listView.getHost().getContext(), DetailScreen.class);
        DETAILSINTENT.putExtra("serviceId", service.getID());
        DETAILSINTENT.putExtra("startEvent", CLICKEDEVENT.getID());

        listView.getHost().getContext().startActivity(DETAILSINTENT);
    }

    @Override
    public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
        repopulateView(true, true);
    }

    @Override
    public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
        // The whole list is redrawn. Only the first row holding this exact event object has its
        // cached content dropped.
        listView.postInvalidate();
        IDynamicListRow[] rows = listView.getRows();

        for (int i = 0; i < rows.length; i++) {
            final IDynamicListRow CURRENTROW = rows[i];

            if (CURRENTROW instanceof IRowFactory.IHandledRow && ((IRowFactory.IHandledRow) CURRENTROW).getData() == changedEvent) {
                ((IRowFactory.IHandledRow) CURRENTROW).invalidateContent();
                return;
            }
        }
    }

    @Override
    public void handleEventRemoved(IPushEvent removed, IService inService) {
        repopulateView(true);
    }

    @Override
    public void handleNewEvent(IPushEvent newEvent, IService inService) {
        repopulateView(true);
    }

    @Override
    public void handleResorting(IService changedService) {
        repopulateView(true);
    }

    @Override
    public void handlePositionUpdate(Coord nuPosition) {
        // The view and host are read into locals and checked for null before use.
        DynamicListView listViewCopy = listView;
        if (listViewCopy == null) return;
        listViewCopy.postInvalidate();

        IDynamicListHost host = listViewCopy.getHost();
        if (host == null) return;

        host.runInUiThread(pullDownBoxInvalidator);
    }

    @Override
    public void handleFirstDisplay(LoadingMoreRow shownRow) {
        // Showing the loading row has the same effect as loadMoreElements: a tag below the scope
        // count switches the service to that scope.
        Integer rowTagInt = (Integer) shownRow.getTag();
        int tagValue = 0;

        if (rowTagInt != null) {
            tagValue = rowTagInt.intValue();

            if (tagValue < service.getScopes().length) {
                PushPluginController.instance().changeServiceScope(service, tagValue);
            }
        }
    }

    @Override
    public void pictureChanged(ILoadedPicture picture) {
        listView.postInvalidate();
    }

    @Override
    protected String getEmptyMessage() {
        return ResourceTranslator.getString(ValtevoApplication.getAppContext(), "currently_no_events");
    }

    @Override
    protected Integer getMoreElementsTriggerTag() {
        // The next scope index, or null without a service.
        return service == null ? null : new Integer(service.getCurrentScopeIndex() + 1);
    }

    @Override
    protected boolean canLoadMoreElements() {
        // With 3 scopes and current index 2 this is false, so no loading row is offered at the
        // last scope.
        return service != null && service.hasAdjustableScope() && service.getCurrentScopeIndex() < service.getScopes().length - 1;
    }

    /**
     * Adds a row click listener to the list.
     *
     * @param listener the listener to be notified
     */
    public void addRowClickListener(ADynamicListRow.IRowClickListener listener) {
        synchronized (rowClickListeners) {
            // Adding the same listener twice leaves a single entry.
            if (!rowClickListeners.contains(listener)) rowClickListeners.add(listener);
        }
    }

    /**
     * Removes a row click listener from the list.
     *
     * @param listener listener to be removed
     */
    public void removeRowClickListener(ADynamicListRow.IRowClickListener listener) {
        synchronized (rowClickListeners) {
            rowClickListeners.remove(listener);
        }
    }
}
