/*
 * Supplies cell-based position fixes to GenericPositionProvider from three triggers: a repeating
 * 50 s alarm that broadcasts to IntentReceiver, network-provider location updates, and one lookup
 * on the executor when tracking starts. Each trigger goes through onLocationChanged, which may
 * swap in a more accurate recent GPS fix, builds a PositionUpdate and passes it to newPositionFix.
 * doStopTrying assumes doStartTrying ran first, since it unregisters the receiver and cancels the
 * PendingIntent that start created. The active flag makes callbacks that arrive after stop do
 * nothing.
 */
package com.valtevo.trax.client.android.positiontrack;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.client.saps.PositioningConstants;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

import java.util.Date;

/**
 * Cell ID Position Provider for the Android platform, based on Alarms and the 
 * Location Manager.
 * 
 */
public class AndroidPositionProviderCellAlarms extends GenericPositionProvider implements LocationListener {

  /**
   * The broadcast intent and the receiver's IntentFilter both use this action, so alarm broadcasts
   * reach IntentReceiver only while the two match.
   */
  private static final String BROADCAST_NAME = "com.valtevo.me.client_modules.CELL_ID_LOCATION_UPDATE";

  /**
   * Reported through getPeriodicity, while getPeriodicTask returns null; 2 hours is 7,200,000 ms,
   * which fits in an int.
   */
  private static final int WAKE_LOCK_POKE_PERIOD = 2 * 60 * 60 * 1000; // poke
  // wakelock
  // regularly,
  // 2 hours

  private static final int ALARM_INTERVAL = 50 * 1000;   // 50 second min interval between alarm polls for location

  private static final int ALERT_RADIUS = 700;  // Radius for a proximity alert

  /**
   * Two minutes: a more accurate GPS fix replaces the cell fix only if its time plus this value is
   * later than the cell fix's time.
   */
  private static final long MAX_GPS_FIX_AGE = (1000 * 60 * 2); 

  private static final boolean DEBUG = false;

  private Intent broadCastIntent;
  private PendingIntent pendingIntent;
  private IntentReceiver intentReceiver;

  private Context context;
  private ThreadExecutor threadExecutor;
  private LocationManager locationManager;
  private AlarmManager alarmManager;

  /**
   * onLocationChanged returns early while this is false, which drops the startup task, listener
   * calls or broadcasts that arrive after doStopTrying.
   */
  private boolean active = false;

  /**
   * Static, so it counts start calls minus stop calls across all instances.
   */
  private static int openStopStartCycles = 0;

  public AndroidPositionProviderCellAlarms(TraXClient traxClient, SingleCPUThread threadExecutor,
      Context context) {
    super(threadExecutor);
    this.context = context;
    this.threadExecutor = threadExecutor;

    broadCastIntent = new Intent(BROADCAST_NAME);
    intentReceiver = new IntentReceiver();
    // Both system services are fetched through the application context, which is also the context
    // the receiver is registered with.
    locationManager = (LocationManager) context.getApplicationContext().getSystemService(
        Context.LOCATION_SERVICE);
    alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(
        Context.ALARM_SERVICE);
  }

  protected void doStartTrying() {
    active = true;
    // register broadcast receiver
    pendingIntent = PendingIntent.getBroadcast(context, 0, broadCastIntent, 0);
    // Registered on the application context; doStopTrying must unregister from the same context.
    context.getApplicationContext().registerReceiver(intentReceiver,
        new IntentFilter(BROADCAST_NAME));
    // register alarm
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
        + ALARM_INTERVAL, ALARM_INTERVAL, pendingIntent);

    // Gives a first position right away on the executor, instead of waiting 50 s for the first
    // alarm.
    threadExecutor.execute(new Runnable() {
      public void run() {
        onLocationChanged(getBestLastLocation());
      }
    });

    // Network updates come at most every 50 s or after 700 m of movement, and are delivered on the
    // main looper.
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ALARM_INTERVAL, 700,
        this, Looper.getMainLooper());

    openStopStartCycles++;
  }

  /**
   * 
   * @param freshCell cell location fresh from the API call 
   * @return {@link Location}
   */
  private Location getBestLastLocation(Location freshCell) {
    try {
      Location freshGps = locationManager
          .getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if ((freshCell == null) && (freshGps == null)) {
        return null;
      }
      if (freshCell == null) {
        return freshGps;
      }
      // A lower getAccuracy value means a better fix. Example: cell fix 500 m at time T and GPS
      // fix 30 m at T minus 90 s: 30 < 500 and T-90s+120s > T, so GPS wins; a GPS fix from T minus
      // 3 min loses.
      if (freshGps != null) {
        // prefer a more accurate GPS fix that is not much older than the cell fix
        if (freshGps.getAccuracy() < freshCell.getAccuracy()) {
          if ((freshGps.getTime() + MAX_GPS_FIX_AGE) > freshCell.getTime()) {
            return freshGps;
          }
        }
      }
    } catch (Exception beex) {
      // Any exception from the lookups is logged and the cell fix is returned unchanged.
      if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
        TraXLog.log(TraXLog.LOG_LEVEL_WARNING,
            "[AndroidPositionProviderCellAlarms] handled (but unexpected) exception in getBestLocation:",
            beex);
      }
    }
    return freshCell;
  }

  /**
   * Uses the last known network fix as the cell fix, so the result can be null when neither
   * provider has a fix.
   */
  private Location getBestLastLocation() {
    return getBestLastLocation(locationManager
        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
  }

  protected void doStopTrying() {
    active = false;

    locationManager.removeUpdates(this);
    
    context.getApplicationContext().unregisterReceiver(intentReceiver);
    // The alarm is cancelled with the same PendingIntent it was set with, and then the
    // PendingIntent itself is cancelled; the next start gets a new one from getBroadcast.
    alarmManager.cancel(pendingIntent);
    pendingIntent.cancel();

    openStopStartCycles--;
  }

  public Runnable getPeriodicTask() {
    return null;
  }

  public int getPeriodicity() {
    return WAKE_LOCK_POKE_PERIOD;
  }

  public byte getType() {
    return PositioningConstants.POS_SRC_LOCAL_CELL_ID;
  }

  public boolean isAvailable() {
    // Always true regardless of device state, and doIsHot likewise ignores maxAge.
    return true;
  }

  public boolean doIsHot(int maxAge) {
    return true;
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
    // A null location comes from the startup task or the receiver when neither provider has a fix.
    if ((location == null) || (!active)) {
      return;
    }
    // Locations from the network listener are also compared against the last GPS fix before use.
    location = getBestLastLocation(location);
    if (location == null) {
      return;
    }

    long sysMillis = System.currentTimeMillis();

    PositionUpdate positionUpdate = new PositionUpdate();

    positionUpdate.setTime(new Date(sysMillis));

    // NaN coordinates or altitude become 0.
    positionUpdate.setPosition(new Coord((Double.isNaN(location.getLatitude()) ? 0d : location
        .getLatitude()), (Double.isNaN(location.getLongitude()) ? 0d : location.getLongitude()),
        (Double.isNaN(location.getAltitude()) ? 0f : (float) location.getAltitude())));

    positionUpdate.setCoordinateReferenceSystemId((byte) 1);
    positionUpdate.setPositioningMethod(PositionUpdate.METHOD_LOCAL_CELL_ID);
    
    // Without an accuracy value, a fixed confidence of 300 m is used.
    if (location.hasAccuracy()) {
      // use the explicit accuracy value if the location has it:
      PositionUpdateFieldManager.setConfidenceMeters(positionUpdate, (int) location.getAccuracy());
    }
    else {
      // otherwise use a static default value (roughly) based on this position providers type:
      PositionUpdateFieldManager.setConfidenceMeters(positionUpdate, 300); // accuracy of cell is typically in a range of a 100 to 1000m
    }
    
    newPositionFix(positionUpdate);

  }

  public void onProviderDisabled(String provider) {
  }

  public void onProviderEnabled(String provider) {
  }

  public void onStatusChanged(String provider, int status, Bundle extras) {
  }


  // ************************************
  // **** Android Dependent Classes *****
  // ************************************

  private class IntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the last known fixes are read here; the broadcast itself carries no location.
      Location newLocation = getBestLastLocation();
      if (newLocation != null) {
        // the proximity flag isn't actually in use
        if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
        }
        onLocationChanged(newLocation);
      }
    }
  };

}
