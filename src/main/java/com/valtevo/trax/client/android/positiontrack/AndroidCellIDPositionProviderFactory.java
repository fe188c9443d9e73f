package com.valtevo.trax.client.android.positiontrack;

import android.content.Context;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.PositionProvider;
import com.valtevo.trax.client.positiontrack.PositionProviderFactory;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

/**
 * Cell ID Position Provider Factory will return a suitable Cell ID Position Provider depending on the Platform.
 * 
 */
public class AndroidCellIDPositionProviderFactory implements PositionProviderFactory {

  private TraXClient traxClient;
  private SingleCPUThread singleThread;
  private Context context;

  /**
   * Every provider this factory creates gets these same three objects, so they all share one
   * thread and one context.
   */
  public AndroidCellIDPositionProviderFactory(TraXClient traxClient, SingleCPUThread singleThread,
      Context context) {
    this.traxClient = traxClient;
    this.singleThread = singleThread;
    this.context = context;
  }

  /**
   * Create and return a new Cell ID Position Provider for the current Platform
   */
  public PositionProvider createInstance() {
    return new AndroidPositionProviderCellAlarms(traxClient, singleThread, context);
  }
  
  /**
   * Only checks that the network provider exists on the device. It returns true even when the user
   * has switched that provider off.
   */
  public static boolean isPositionSupported(Context context) {
    // supported if the network location provider exists
    LocationProvider lp = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).getProvider(
        LocationManager.NETWORK_PROVIDER);
    return (lp!=null);
  }
  
}
