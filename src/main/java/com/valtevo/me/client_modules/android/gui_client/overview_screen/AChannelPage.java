/*
 * Shows, as one page of a flip view, the event list of a service chosen by the tag that each
 * subclass returns from getPageTag. The constructor builds a DynamicListView hosted by this page
 * and wraps it in a ResultListHandler that starts empty. repopulate() later binds the first
 * service carrying the tag; if there is none yet, it registers as a service listener so
 * handleNewService can bind the first tagged service once it arrives. Drawing, touch, key and
 * trackball input from the hosting IFlipPageHost go to the list, and size queries go back to that
 * host. After cleanUp the list, handler, header and parent are null, so paint, touch and key
 * handling do nothing.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.IOrientationProcessor;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.EventRowFactory;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListHandler;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IDynamicListHost;
import com.valtevo.me.client_modules.android.widgets.IFlipPageHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;

public abstract class AChannelPage implements FlipView.IFlipPage, IDynamicListHost, IServiceListener, IOrientationProcessor {
    protected DynamicListView list;
    protected FlipHeader.AHeaderDrawable header;
    protected ResultListHandler resultListHandler;
    protected IFlipPageHost parent;
    /**
     * Sums trackball movement across events until the list consumes one or the horizontal sum
     * passes 0.4 either way, and is then reset.
     */
    private PointF trackBallMovementCollector = new PointF();
    protected IService service;

    public AChannelPage(Context context, String pageName) {
        this.list = new DynamicListView(this);
        // buildResultListHandler runs inside this constructor, so an override sees the fields of
        // its own subclass still at their default values.
        this.resultListHandler = buildResultListHandler(context, this.list);
        this.resultListHandler.hidePersistentEvent(true);
        // Starts with no service bound, so the list stays empty until repopulate is called.
        this.resultListHandler.repopulate(null);
        this.header = PluginLayout.pageHeaderFactory.createHeader(context, pageName);
    }

    /**
     * Subclasses may override this to supply another handler or row factory.
     */
    protected ResultListHandler buildResultListHandler(Context context, DynamicListView list) {
        return new ResultListHandler(context, list, new EventRowFactory());
    }

    @Override
    public void setParentingPageHost(IFlipPageHost container) {
        this.parent = container;
    }

    @Override
    public void sizeChanged(int oldPageWidth, int oldPageHeight, int nuPageWidth, int nuPageHeight) {
    }

    @Override
    public int handleTrackBallInput(MotionEvent event) {
        int direction = 0;
        trackBallMovementCollector.x += event.getX();
        trackBallMovementCollector.y += event.getY();
        if (list.onTrackballEvent(event))
            trackBallMovementCollector.set(0, 0);
        else {
            if (trackBallMovementCollector.x > 0.4f) {
                trackBallMovementCollector.set(0, 0);
                direction = 1;
            } else if (trackBallMovementCollector.x < -0.4f) {
                trackBallMovementCollector.set(0, 0);
                direction = -1;
            }
        }
        return direction;
    }


    @Override
    public void paint(Canvas canvas, int xOffset) {
        if (list != null) {
            // The list is drawn at the page's top as reported by the host, shifted horizontally by
            // xOffset.
            int py = parent.getMyTop(this);
            list.onDraw(canvas, xOffset, py);

        }
    }

    @Override
    public boolean handleTouchEvent(MotionEvent toHandle) {
        if (list != null) {
            list.onTouchEvent(toHandle);
        }
        // Reports the touch as unhandled even though the list has received it.
        return false;
    }

    @Override
    public int handleKeyInput(int keyCode, KeyEvent event) {
        // Result codes: 0 when the list is gone or it consumed the key, -3 for back, 1 for right,
        // -1 for left, and for keys the list does not consume, -4 for up, -5 for down and -9 for
        // any other. Back, right and left are never offered to the list.
        int result = 0;

        if (list != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                result = -3;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                result = 1;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                result = -1;
            } else {
                boolean byListViewHandled = list.onKeyDown(keyCode, event);

                if (!byListViewHandled) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return -4;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return -5;
                    }
                }
                if (!byListViewHandled)
                    result = -9;
            }
        }
        return result;
    }

    /**
     * Binds the first service carrying this page's tag. When none exists yet, the field keeps its
     * current value, which is null on a first call, and the page waits for handleNewService.
     */
    public void repopulate() {
        // we need a service for the resulthandler:
        IService[] all = PushPluginController.instance().getServicesWithTag((getPageTag()));
        if (all.length > 0) {
            // take the first Service
            this.service = all[0];
        } else {
            // if we are up, it might take some time till the first is loaded
            PushPluginController.instance().addServiceListener(this);
        }
        // Runs in both branches, so when no service is found the handler is repopulated with
        // whatever service was held before.
        this.repopulate(this.service);
    }

    /**
     * Stores the service even when the handler is already gone, so getService and hasMapEvents
     * still see it.
     */
    protected void repopulate(IService newService) {
        this.service = newService;

        if (this.resultListHandler != null) {
            this.resultListHandler.repopulate(newService);
        }
    }

    public void unhook() {
        if (this.resultListHandler != null) {
            this.resultListHandler.unhook();
        }
    }

    @Override
    public void cleanUp() {
        if (this.list != null) {
            this.list.cleanUp();
            this.list = null;
        }

        if (this.resultListHandler != null) {
            // The field is cleared before the handler's cleanUp runs, so a repopulate or unhook
            // reached meanwhile skips the handler.
            ResultListHandler his = this.resultListHandler;
            this.resultListHandler = null;
            his.cleanUp();
        }

        // if we are permanently dead, we do not need the controller no more
        PushPluginController.instance().removeServiceListener(this);


        if (this.header != null) {
            this.header.cleanUp();
        }
        this.header = null;
        this.parent = null;
    }

    @Override
    public boolean acceptsDragable(FlipView.IDragable inQuestion) {
        return false;
    }

    @Override
    public void handleDragableEntered(FlipView.IDragable entered, int pixelX, int pixelY) {
    }

    @Override
    public void postInvalidate() {
        if (parent != null) {
            this.parent.postInvalidate();
        }
    }

    @Override
    public void runInUiThread(Runnable runnable) {
        if (parent != null)
            this.parent.runInUiThread(runnable);
    }

    @Override
    public int getHeight() {
        return parent.getMyBottom(this) - parent.getMyTop(this);
    }

    @Override
    public int getWidth() {
        // Without a host, the width falls back to 1 rather than 0.
        return parent == null ? 1 : parent.getMyWidth(this);
    }


    @Override
    public void reclaimFocus() {
        System.out.println("[SocialPage] reclaimFocus not implemented yet!");
    }

    @Override
    public void bringToFront() {
        System.out.println("[SocialPage] bringToFront not implemented yet!");
    }

    @Override
    public void setList(DynamicListView dynamicListView) {
        list = dynamicListView;
    }


    @Override
    public Context getContext() {
        return parent.getContext();
    }

    @Override
    public void handleNewService(IService newService) {
        // Services without this page's tag are ignored and the listener stays registered; the
        // first tagged one is bound and the listener removed, so later tagged services do not
        // replace it.
        if(newService.hasTag(getPageTag())){
            repopulate(newService);
            PushPluginController.instance().removeServiceListener(this);
        }
    }

    @Override
    public void handleServiceDeleted(IService deletedService) {
    }

    @Override
    public void handleServiceChanged(IService changedService) {
    }

    @Override
    public void handleServiceReplaced(IService oldService, IService replacement) {
    }

    @Override
    public FlipHeader.AHeaderDrawable getHeader() {
        return this.header;
    }

    /**
     * Returns true as soon as one event of the bound service has a map position; with no service,
     * it returns false.
     */
    public boolean hasMapEvents(){
        boolean found = false;
        IPushEvent[] eventsArray;
        if(service == null){
            eventsArray = new IPushEvent[0];
        }
        else
            eventsArray = service.getEvents();

        for(int i=0; i<eventsArray.length; i++){
            if(eventsArray[i].getMapPosition() != null){
                found = true;
                break;
            }
        }
        return found;
    }

    public void showChannelOnMap(Activity activity){
        // Does nothing without a bound service; otherwise the map screen is started with the
        // service ID and the showService flag set.
        if(service != null){
            Intent openMapView = MapScreenIntentFactory.createMapScreenIntent(activity.getBaseContext());
            openMapView.putExtra("service", service.getID());
            openMapView.putExtra("showService", true);
            activity.startActivity(openMapView);
        }
    }

    public void setPageBackground(IDrawable pageBackground) {
        list.setBackground(pageBackground);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    protected abstract String getPageTag();

    @Override
    public void orientationChanged(float bearing) {
        // Reading parent once keeps the null check and both host calls on the same host even if
        // cleanUp clears the field in between. With a width of 480 and a visualizer width of 30,
        // the area from x 440 to 480 over the full page height is invalidated.
        IFlipPageHost lTmp = parent;
        if (lTmp != null) {
            // only the strip of the list direction visualizer at the right edge is redrawn
            final int width = lTmp.getMyWidth(this);
            lTmp.invalidateInMyCoordinates(width - PluginLayout.LIST_DIRECTION_VISUALIZER - 10, 0, width, lTmp.getMyHeight(this));
        }
    }

    public IService getService() {
        return this.service;
    }
}
