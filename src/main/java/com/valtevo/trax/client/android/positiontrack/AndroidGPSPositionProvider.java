package com.valtevo.trax.client.android.positiontrack;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.client.saps.PositioningConstants;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.util.Date;

/**
 * Automatons Position Provider which using the Android LocationManager to gather GPS position data.
 * 
 */
public class AndroidGPSPositionProvider extends GenericPositionProvider implements LocationListener {

  private static long UPDATE_MIN_TIME_GPS = 60 * 1000; 
  private static float UPDATE_MIN_DISTANCE_GPS = 150; // NOTE: This should fall beneath the
  // level of positional accuracy (varies!)
  private static final boolean DEBUG = false;

  /**
   * The instance currently registered for GPS updates, or null. updateProfile uses it to apply new
   * settings right away.
   */
  private static AndroidGPSPositionProvider activeInstance = null;

  private boolean isActive = false;
  private PositionUpdate positionUpdate;
  private LocationManager locationManager;

  private int updateRequestTimes = 0;
  private int lastStatus = LocationProvider.TEMPORARILY_UNAVAILABLE;

  public AndroidGPSPositionProvider(TraXClient traxClient, ThreadExecutor threadExecutor,
      Context context) {
    super(threadExecutor);
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * The interval (ms) and distance (m) are stored statically and apply to every later
   * registration. A running provider is re-registered with them at once.
   */
  public static void updateProfile(long updateMinInterval, float updateMinDistance) {
    UPDATE_MIN_TIME_GPS = updateMinInterval;
    UPDATE_MIN_DISTANCE_GPS = updateMinDistance;
    // Read into a local so that a concurrent doStopTrying clearing the field cannot null it
    // between the check and the call.
    AndroidGPSPositionProvider activeCopy = activeInstance;
    if (activeCopy != null) {
      activeCopy.reset();
    }
  }

  /**
   * Stop and start happen under one lock, so no registration with the old profile stays active. An
   * inactive provider is left untouched.
   */
  private void reset() {
    synchronized (locationManager) {
      if (isActive) {
        doStopTrying();
        doStartTrying();
      }
    }
  }

  /**
   * Registered on the main looper, so callbacks arrive on the main thread whichever thread starts
   * tracking.
   */
  protected void doStartTrying() {
    synchronized (locationManager) {
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_MIN_TIME_GPS,
          UPDATE_MIN_DISTANCE_GPS, this, Looper.getMainLooper());
      updateRequestTimes++;
      isActive = true;
      activeInstance = this;
    }
  }

  protected void doStopTrying() {
    synchronized (locationManager) {
      locationManager.removeUpdates(this);
      updateRequestTimes--;
      isActive = false;
      activeInstance = null;
    }
  }

  protected void finalize() throws Throwable {
    synchronized (locationManager) {
      locationManager.removeUpdates(this);
    }
    super.finalize();
  }

  public Runnable getPeriodicTask() {
    return null;
  }

  public int getPeriodicity() {
    return -1;
  }

  public byte getType() {
    return PositioningConstants.POS_SRC_EMBEDDED_GPS;
  }

  public boolean isAvailable() {
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  public boolean doIsHot(int maxAge) {
    // hot once the provider reports AVAILABLE or a fix has arrived
    return lastStatus == LocationProvider.AVAILABLE;
  }

  public void sleep(int maxDistance, long minTime) {
    // DUMMY implementation, sleeping not implemented for this provider
  }

  public void wakeup() {
    // DUMMY implementation, sleeping not implemented for this provider
  }

  public boolean isSleeping() {
    return false;
  }

  // ------------------------------------------
  // --------- from LocationListener ----------
  // ------------------------------------------

  public void onLocationChanged(Location location) {
    // check if have more recent cell id lat/lon
    // and use those instead, if they have a better accurance figure
    // we do this here because we would otherwise loose any "lastKnown" from cell if we
    // are hogging the gps as the "lastKnown" source
    Location cellLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    // Cell fixes 120000 ms or older are ignored. A fix without accuracy reports 0 from
    // getAccuracy, so a cell fix can never replace it.
    if (cellLocation != null) {
      if ((System.currentTimeMillis() - cellLocation.getTime()) < (1000 * 60 * 2)) { // cell fix is
        // newer than 2
        // minutes...
        if (cellLocation.getAccuracy() < location.getAccuracy()) { // cell fix has better accuracy
          location = cellLocation; // from here we continue with the cell designated location data
        }
      }
    }

    long sysMillis = System.currentTimeMillis();

    // Any delivered fix marks the provider hot, even if no status callback has reported AVAILABLE
    // yet.
    lastStatus = LocationProvider.AVAILABLE;

    positionUpdate = new PositionUpdate();

    positionUpdate.setTime(new Date(sysMillis));

    // A NaN coordinate becomes 0, and altitude is narrowed to float.
    positionUpdate.setPosition(new Coord((Double.isNaN(location.getLatitude()) ? 0d : location
        .getLatitude()), (Double.isNaN(location.getLongitude()) ? 0d : location.getLongitude()),
        (Double.isNaN(location.getAltitude()) ? 0f : (float) location.getAltitude())));

    positionUpdate.setCoordinateReferenceSystemId((byte) 1);
    positionUpdate.setPositioningMethod(PositionUpdate.METHOD_GPS);

    if (location.hasAccuracy()) {
      // use the explicit accuracy value if the location has it:
      PositionUpdateFieldManager.setConfidenceMeters(positionUpdate, (int) location.getAccuracy());
    }
    else {
      // otherwise use a static default value (roughly) based on this position providers type:
      PositionUpdateFieldManager.setConfidenceMeters(positionUpdate, 20);
    }

    newPositionFix(positionUpdate);
  }

  public void onProviderDisabled(String provider) {

  }

  public void onProviderEnabled(String provider) {

  }

  /**
   * A status other than AVAILABLE, such as OUT_OF_SERVICE, makes doIsHot false until the next fix
   * arrives.
   */
  public void onStatusChanged(String provider, int status, Bundle extras) {
    lastStatus = status;
  }

  public static boolean profileControllingAvailable() {
    return true;
  }

}
