package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapViewFactory;
import com.valtevo.me.client_modules.android.gui_client.settings.GPSControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.trax.shared.shape.Coord;
import com.google.android.maps.MapActivity;

/**
 * Activity to draw a zoomable map. It receives GPS location updates and allows changing the map
 * mode.
 */
public class MapScreen extends MapActivity implements IMapViewFactory, LocationListener {

    /**
     * {@link BasicMapScreen} to add additional basic functionality. For complete documentation of
     * certain methods see {@link BasicMapScreen}.
     */
    protected BasicMapScreen basicScreen;

    /**
     * This id must differ from ids handled by the basic screen, because onCreateDialog checks it
     * first.
     */
    private static final int MAP_MODE_DIALOG_ID = 11;

    /**
     * Minimum distance in meters between GPS updates.
     */
    private static final int LOCATION_UPDATE_MIN_DISTANCE = 25;

    /**
     * Minimum time in milliseconds between GPS updates.
     */
    private static final int LOCATION_UPDATE_MIN_TIME = 7500;

    /**
     * The current way how the map is drawn.
     */
    private static int currentMapMode = 0;

    /**
     * Location manager to receive details.
     */
    private LocationManager locationManager;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location manager must exist before onResume, which registers this activity for
        // updates.
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        basicScreen = new BasicMapScreen();
        // This activity serves both as the parent activity and as the IMapViewFactory.
        basicScreen.onCreate(this, this, savedInstanceState);
    }

    /**
     * Gets called when the activity is restarted.
     * 
     * @return non-config configuration
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return basicScreen.onRetainNonConfigurationInstance();
    }

    /**
     * Creates the options menu with the map mode item and the items of the basic screen.
     * 
     * @param menu
     *            menu to which the options should be added
     * @return <code>true</code> for the menu to be displayed; if you return <code>false</code> it
     *         will not be shown
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The map mode item is added before the basic screen's items, so it appears first. The
        // basic screen's return value decides whether the menu is shown.
        final MenuItem changeMapMode = menu.add(ResourceTranslator.getString(this, "map_mode"));
        changeMapMode.setIcon(android.R.drawable.ic_menu_mapmode);
        changeMapMode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                changeMapModeClicked();
                return true;
            }
        });

        return basicScreen.onCreateOptionsMenu(menu);
    }

    /**
     * Prepares the options menu through the basic screen.
     * 
     * @param menu
     *            options menu
     * @return <code>true</code> for the menu to be displayed; if you return <code>false</code> it
     *         will not be shown
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return basicScreen.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens dialog to change map mode.
     */
    protected void changeMapModeClicked() {
        showDialog(MAP_MODE_DIALOG_ID);
    }

    /**
     * Gets called after return from a sub activity.
     * 
     * @param requestCode
     *            code to indicate the type of the activity; -1 means it was not started with
     *            startActivityForResult()
     * @param resultCode
     *            result code from the child activity
     * @param data
     *            data from the child activity
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The basic screen sees the result before the default handling runs.
        basicScreen.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Create dialogs. It's automatically called each time {@link #showDialog(int)} is called.
     * 
     * @param id
     *            The id of the dialog.
     * @return The dialog that was created; a generic error dialog if the id is not known.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog ret;
        if (id == MAP_MODE_DIALOG_ID) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Item order must match changeCurrentMapMode: 0 normal, 1 satellite, 2 traffic.
            // Traffic is offered only when the plugin option is set, and the stored mode is
            // preselected.
            builder.setSingleChoiceItems(PluginOptions.ADD_TRAFFIC_OPTION_ON_MAP_SCREENS
                ? new String[] {
                    ResourceTranslator.getString(this, "map_mode_normal"),
                    ResourceTranslator.getString(this, "map_mode_satellite"),
                    ResourceTranslator.getString(this, "map_mode_traffic") }
                : new String[] {
                    ResourceTranslator.getString(this, "map_mode_normal"),
                    ResourceTranslator.getString(this, "map_mode_satellite") }, currentMapMode,

            new DialogInterface.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                public void onClick(final DialogInterface dialog, final int which) {
                    changeCurrentMapMode(which);
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.setTitle(ResourceTranslator.getString(this, "map_mode"));
            ret = builder.create();
        } else {
            ret = basicScreen.onCreateDialog(id);

            // When the basic screen does not know the id, a generic message dialog is returned
            // instead of null.
            if (ret == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Something went wrong (uncritically) >.< \nPlease try again.");
                ret = builder.create();
            }
        }

        return ret;
    }

    private void changeCurrentMapMode(final int which) {
        // The cast relies on the map view having come from createMapView, which always builds a
        // GoogleMapViewWrapper. With no map view yet, nothing changes and the mode is not stored.
        GoogleMapViewWrapper mapView = (GoogleMapViewWrapper)basicScreen.getMapView();
        if (mapView != null) {
            switch (which) {
            // One layer is switched off before the other is switched on, so at most one of
            // satellite and traffic is active. Unknown indices fall back to the normal mode.
            case 1:
                mapView.setTraffic(false);
                mapView.setSatellite(true);
                break;
            case 2:
                mapView.setSatellite(false);
                mapView.setTraffic(true);
                break;
            case 0:
            default:
                mapView.setSatellite(false);
                mapView.setTraffic(false);
            }

            // The mode is static, so it outlives recreation of this activity; onResume reapplies
            // it.
            currentMapMode = which;
        }
    }

    /**
     * Task that gets executed when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // GPS updates are requested here only for profiles above 1.
        if (GPSControl.instance().getCurrentProfile(this) > 1) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, this);
        }
        basicScreen.onResume(this);
        // The stored mode is reapplied after the basic screen has resumed.
        changeCurrentMapMode(currentMapMode);
    }

    /**
     * Task that gets executed when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed on pause so GPS is not kept on while hidden, and onResume requests
        // them again.
        locationManager.removeUpdates(this);
        basicScreen.onPause(this);
    }

    /**
     * Cleans up the activity when it's going to be destroyed.
     */
    @Override
    protected void onDestroy() {
        basicScreen.onDestroy(this);
        // Updates are removed here as well; this has no effect when onPause already removed them.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * @return <code>true</code> if a route is displayed, else <code>false</code>
     */
    protected boolean isRouteDisplayed() {
        // MapActivity requires this method; this screen reports that no route is shown.
        return false;
    }

    /**
     * Gets called if a key is pressed.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The basic screen gets the key first, and the default handling runs only when it did not
        // consume it.
        return basicScreen.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Gets called if a key is released.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The basic screen gets the key release first, with the same fallback as onKeyDown.
        return basicScreen.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Creates a new map view that is android specific.
     */
    public IMapView createMapView(final Activity parent) {
        return new GoogleMapViewWrapper(parent);
    }

    /**
     * {@inheritDoc}
     */
    public void onLocationChanged(final Location location) {
        // The local copy makes the null check and the call use the same reference. Altitude is
        // narrowed to float for the coord.
        BasicMapScreen mapScreenCopy = basicScreen;
        if (mapScreenCopy != null) {
            Coord c = new Coord(location.getLatitude(), location.getLongitude(), (float)location.getAltitude());
            mapScreenCopy.handlePositionUpdate(c);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onProviderDisabled(final String provider) {
        // nothing to do yet
    }

    /**
     * {@inheritDoc}
     */
    public void onProviderEnabled(final String provider) {
        // nothing to do yet
    }

    /**
     * {@inheritDoc}
     */
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        // nothing to do yet
    }

    /**
     * @return basic map screen
     */
    protected BasicMapScreen getBasicMapScreen() {
        return basicScreen;
    }
}
