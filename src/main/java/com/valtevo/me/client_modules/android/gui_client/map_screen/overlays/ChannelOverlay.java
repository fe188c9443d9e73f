package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicMapLegend;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class provides a overlay that paints all push-events for one channel.
 */
public class ChannelOverlay extends AMultiMarkerOverlay implements View.OnClickListener,IInvalidationListener {
    

    /**
     * Null after doCleanUp or when no channel was given. buildMapMarkers then returns an empty
     * array, and onClick does nothing.
     */
    protected IService service;
    /**
     * Used only for events that have no matching previous marker. The six-argument constructor
     * replaces it.
     */
    protected IMapPushEventFactory factory = new DefaultMarkerFactory();

    // ================================================================================-

    /**
     * constructor
     * @param mapView view of the linked map
     * @param service the channel
     */
    public ChannelOverlay(BasicMapScreen mapScreen, IService service, ABasicMapLegend legend, IMapView mapView) {
        super(mapScreen, legend, mapView);
        this.service = service;

        mapScreen.getHeader().showService(service);
    }

    /**
     * Constructor
     * @param mapScreen
     * @param service the service/channel
     * @param legend the legend
     * @param mapView the mapView
     * @param customMapPushEventFactory the factory which produces MapPushEvent Instances
     * @param showStreetView whether streetview should be showed or not
     */
    public ChannelOverlay(BasicMapScreen mapScreen, IService service,
                          ABasicMapLegend legend, IMapView mapView, IMapPushEventFactory customMapPushEventFactory, boolean showStreetView) {
        this(mapScreen, service, legend, mapView);                
        factory = customMapPushEventFactory;
        
        setShouldDisplayStreetView(showStreetView);

        mapScreen.getHeader().showService(service);
    }

    // ================================================================================-

    /**
     * getter: serivce
     * @return serivce of this channel-overlay
     */
    public IService getService() {
        return service;
    }

    /**
     * setter: service
     * @param service new service of this overlay
     */
    public void setServiceSynch(IService service) {
        // Only a different service triggers a rebuild, so setting the same one again keeps the
        // current markers. A null current service always takes the new value.
        if (this.service == null || !this.service.equals(service)) {
            this.service = service;
            invalidateContentSynch();            
        }
    }


    // ================================================================================-

    @Override
    protected IMapMarker[] buildMapMarkers() {
        // Rebuilds the marker array from the service's events. Only events with a map position get
        // a marker. A marker that already shows an event with the same ID is reused, so its
        // selection and animation state survive a refresh. The result is sorted with latSorter, so
        // array order differs from channel order.
        MapPushEvent toAdd;
        MapPushEvent[] nuArray;
        ArrayList<MapPushEvent> nuMapPushEvents;

        
        
        // No channel: return an empty array and skip the street view update.
        if (service == null) {
            nuArray =  new MapPushEvent[0];
        }else {
            
            // Snapshot of the current markers, searched by event ID for reuse.
            IMapMarker[] oldMarkers = mapMarkers;

            IPushEvent[] pushEvents = service.getEvents();            
            nuMapPushEvents = new ArrayList<MapPushEvent>(pushEvents.length);
            // Counts only events with a map position, so channel indices run 0..n-1 without gaps
            // even when events are skipped.
            int channelIndex = 0;
            for (int i = 0, pushEvents_length = pushEvents.length; i < pushEvents_length; i++) {
                IPushEvent currentEvent = pushEvents[i];
                

                if (currentEvent.getMapPosition() != null) {
                    toAdd = findAccordingMarker(currentEvent, oldMarkers);
                    if (toAdd == null) {
                        toAdd = factory.buildMapPushEvent(mapScreen.getMapScreen());
                        toAdd.setPushEvent(currentEvent);

                        // Only new markers get a delay, and it uses the event's index in the
                        // service, not its channel index. The fourth event (i = 3) is shifted by
                        // 120,000,000 ns, which is 0.12 s on the nanoTime axis of the appear
                        // animation.
                        toAdd.setAppearAnimationDelay(40000000L * i);
                    }
                    // Also set on reused markers, since their place among the mapped events may
                    // have changed.
                    toAdd.setChannelIndex(channelIndex);
                    channelIndex++;
                    nuMapPushEvents.add(toAdd);
                }
            }

            nuArray = new MapPushEvent[nuMapPushEvents.size()];

            for (int i = 0; i < nuArray.length; i++) {
                nuArray[i] = nuMapPushEvents.get(i);
            }

            MapPushEvent[] debug = (MapPushEvent[]) nuArray;
            // Sorts in place; debug and nuArray are the same array.
            Arrays.sort(debug, latSorter);

            if(shouldDisplayStreetView){
                // The street view button is updated from the handler 50 ms later, not inside this
                // build.
                handler.postDelayed(streetViewUpdater, 50);  
            }
        }

        return (IMapMarker[]) nuArray;
    }

    /**
     * find marker of the oldMarkers-Array which is linked to the PushEvent currentEvent
     * @param currentEvent
     * @param oldMarkers
     * @return the requested marker, or <b>null</b> if no matching marker was found
     */
    private MapPushEvent findAccordingMarker(IPushEvent currentEvent, IMapMarker[] oldMarkers) {

        // No previous markers means there is nothing to reuse.
        if (oldMarkers != null) {
            String id = currentEvent.getID();

            for (IMapMarker m : oldMarkers) {
                // The first marker with an equal event ID wins. Markers that are not MapPushEvents
                // are never reused.
                if (m instanceof MapPushEvent && ((MapPushEvent) m).getPushEvent().getID().equals(id)) {
                    return (MapPushEvent) m;
                }
            }

            return null;
        } else return null;
    }

    /**
     * runner to update streetview
     */
    private Runnable streetViewUpdater= new Runnable() {
        public void run() {
            updateStreetViewButton();
        }
    };

    

    @Override
    public void doCleanUp() {
        super.doCleanUp();
        // Cleared after the superclass cleanup, so later rebuilds produce no markers.
        service = null;
    }

    // ================================================================================-

    /**
     * clickhandler: if the user clicks, this will open the selected event in detailscreen
     */
    public void onClick(View v) {

        super.onClick(v);

        // start detailscreen for selected pushevent
        if (service != null && legend != null) {
            IPushEvent clickedEvent = ((MapPushEvent) getCurrentMarker()).getPushEvent();
            if (clickedEvent != null) {
                Intent detailScreenIntent = new Intent(v.getContext(), DetailScreen.class);
                // DetailScreen receives the channel and the clicked event under the keys serviceId
                // and startEvent.
                detailScreenIntent.putExtra("serviceId", service.getID());
                detailScreenIntent.putExtra("startEvent", clickedEvent.getID());
                v.getContext().startActivity(detailScreenIntent);
            }
        }
    }

    @Override
    public void enrichMenu(Activity activity, Menu toEnrich) {
        super.enrichMenu(activity, toEnrich);
        // The help entry comes after the superclass items and only when the plugin option enables
        // it.
        if (PluginOptions.SHOW_VALTEVO_HELP) {
            MenuItem toAdd = toEnrich.add(ResourceTranslator.getString(activity ,"menu_help"));
            toAdd.setIcon(android.R.drawable.ic_menu_help);
            toAdd.setOnMenuItemClickListener(new HelpMenuAgent(activity));
        }
    }

    

    

    @Override
    public String getNavigationTargetName() {
        IMapMarker currentMapEvent = getCurrentMarker();

        String s;
        // Anything other than a MapPushEvent, including no current marker, gives an empty name.
        // Otherwise the headline is URL-encoded.
        if (!(currentMapEvent instanceof ChannelOverlay.MapPushEvent))
            s = "";
        else {
            IPushEvent pushEvent = ((ChannelOverlay.MapPushEvent) currentMapEvent).pushEvent;
            s = pushEvent == null ? "" : Util.urlEncode(pushEvent.getHeadline());
        }

        return s;
    }

     /**
      * Returns null instead of failing when the marker at that index is not a MapPushEvent.
      */
     public MapPushEvent getEventToIndex(int index) {
         IMapMarker markerToIndex = getMarkerToIndex(index);
         if (markerToIndex instanceof MapPushEvent) {
             markerToIndex = (MapPushEvent) markerToIndex;
         }else markerToIndex = null;
         return (MapPushEvent)markerToIndex;
     }

    // ================================================================================-

    class HelpMenuAgent implements MenuItem.OnMenuItemClickListener {

        private final Activity activity;

        public HelpMenuAgent(Activity activity) {
            super();
            this.activity = activity;
        }


        public boolean onMenuItemClick(MenuItem item) {
            // Reports under the fixed label ChannelMapScreen before opening the browser.
            PushPluginController.instance().getAnalyticsReporter().reportHelpOpened("ChannelMapScreen");

            Intent showHelpIntent = new Intent(activity.getBaseContext(), ValtevoBrowser.class);
            showHelpIntent.putExtra("url", StringProvider.instance().getURL(IStringProvider.URL_HELP_CHANNEL_MAP));
            showHelpIntent.putExtra("info", true);
            activity.startActivity(showHelpIntent);
            // True marks the click as handled.
            return true;
        }


    }

    // ================================================================================-

    /**
     * implementation of an event on the map
     */
    public static class MapPushEvent extends DefaultMapMarker {

        /**
         * position of the lastPaint event
         */
        public Point lastPaintPoint = new Point();
        
        /**
         * Position among the events with a map position, in service order; set on every rebuild.
         */
        private int channelIndex;

        /**
         * true iff last time this marker was painted
         */
        private boolean currentlyPainted = false;

        /**
         * current interpolator for size change
         */
        public Interpolators.Interpolator sizeInterpolator;


        /**
         * things to get to this event
         */
        private Coord coord;
        private IPushEvent pushEvent;
        private float currentSize = SMALL_MARKER_COLORDISK_SIZE;

        /**
         * After the interpolator's end time it is dropped, and the last computed size is kept.
         * Without an interpolator the size stays at SMALL_MARKER_COLORDISK_SIZE.
         */
        public float getCurrentSize(long nanoTime) {

            if (sizeInterpolator != null) {
                currentSize = sizeInterpolator.getValue(nanoTime);

                if (nanoTime > sizeInterpolator.getEndX()) {
                    sizeInterpolator = null;
                }
            }
            return currentSize;
        }

        // ================================================================================-

        public MapPushEvent(Context c, Interpolators.Interpolator startInterpolator) {
            super(c);
            this.sizeInterpolator = startInterpolator;
        }

        /**
         * sets the position of the last paint point of this event
         * @param nuPoint
         */
        public void setLastPaintPoint(Point nuPoint) {
            // Copies the coordinates, so the caller may reuse its Point.
            lastPaintPoint.x = nuPoint.x;
            lastPaintPoint.y = nuPoint.y;
        }

        // ================================================================================-

        /**
         * setter: pushEvent
         * NOTE: This Method will change the values of coord
         * @param pushEvent the new pushEvent for this marker. May
         * be <code>null</code>, which leaves the coordinate unchanged
         */
        public void setPushEvent(IPushEvent pushEvent) {
            this.pushEvent = pushEvent;
            // A null event leaves coord at its previous value.
            if (this.pushEvent != null) {
                this.coord = this.pushEvent.getMapPosition();
            }
        }

        /**
         * getter: pushEvent
         */
        public IPushEvent getPushEvent() {
            return pushEvent;
        }

        // ================================================================================-

        /**
         * set the channelIndex of this event
         * @param channelIndex
         */
        public void setChannelIndex(int channelIndex) {
            this.channelIndex = channelIndex;
        }

        /**
         * getChannelIndex
         */
        public int getChannelIndex() {
            return channelIndex;
        }

        // ================================================================================-

        /**
         * sets whether this event was painted since the last request
         *
         * @param currentlyPainted
         */
        public void setCurrentlyPainted(boolean currentlyPainted) {
            this.currentlyPainted = currentlyPainted;
        }

        /**
         * was (somewhere) painted since the last reset
         *
         * @return
         */
        public boolean isCurrentlyPainted() {
            return currentlyPainted;
        }

        // ================================================================================-

        /**
         * returns the coordinates to this element
         *
         * @return
         */
        public Coord getCoord() {
            return coord;
        }

        /**
         * returns the position of the last paintation of this event
         * @return
         */
        public Point getLastPaintPoint() {
            return lastPaintPoint;
        }

    }
}
