package com.valtevo.trax.client.android.positiontrack;

import android.content.Context;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.PositionProvider;
import com.valtevo.trax.client.positiontrack.PositionProviderFactory;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

/**
 * GPS Position Provider Factory will return a suitable GPS Position Provider depending on the Platform.
 * 
 */
public class AndroidGPSPositionProviderFactory implements PositionProviderFactory {

  private TraXClient traxClient;
  private ThreadExecutor singleThread;
  private Context context;

  public AndroidGPSPositionProviderFactory(TraXClient traxClient, ThreadExecutor singleThread,
      Context context) {
    this.traxClient = traxClient;
    this.singleThread = singleThread;
    this.context = context;
  }

  /**
   * Create and return a new GPS Position Provider for the Android Platform
   */
  public PositionProvider createInstance() {
    return new AndroidGPSPositionProvider(traxClient, singleThread, context);
  }
  
  /**
   * True whenever the device has a GPS provider at all. Whether it is switched on is checked
   * separately by the provider's isAvailable.
   */
  public static boolean isPositionSupported(Context context) {
    LocationProvider lp = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).getProvider(
        LocationManager.GPS_PROVIDER);
    return (lp!=null);
  }

}
