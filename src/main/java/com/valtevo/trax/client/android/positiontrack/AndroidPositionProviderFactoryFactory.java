/*
 * Picks a position provider factory for a requested source byte. Embedded GPS and local cell ID
 * get Android factories built from the stored Context and the client's single CPU thread, but only
 * when the device reports support; otherwise the method returns null for that source rather than
 * trying the parent. Every other source goes to the platform-independent parent initFactory with
 * all arguments passed through.
 */
package com.valtevo.trax.client.android.positiontrack;

import android.content.Context;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.PositionProviderFactory;
import com.valtevo.trax.client.positiontrack.PositionProviderFactoryFactory;
import com.valtevo.trax.client.positiontrack.simulator.RandomWaypointConfigurator;
import com.valtevo.trax.client.saps.PositioningConstants;

public class AndroidPositionProviderFactoryFactory extends PositionProviderFactoryFactory
{

  /**
   * Android context passed to both support checks and to both Android factories.
   */
  private Context context;


  public AndroidPositionProviderFactoryFactory(Context context, String skyhookUserName, String skyhookRealm)
  {
    this.context = context;
  }


  @Override
  public PositionProviderFactory initFactory(byte positionProvider, PositionProviderFactory external,
      RandomWaypointConfigurator randomWaypointConfigurator, TraXClient traXClient, String blankCellIdServlerURL)
  {
    // Stays null when a support check fails, and that null is what the caller receives.
    PositionProviderFactory positionProviderFactory = null;
    switch (positionProvider)
    {
    case PositioningConstants.POS_SRC_EMBEDDED_GPS:
      if (AndroidGPSPositionProviderFactory.isPositionSupported(this.context))
        positionProviderFactory = new AndroidGPSPositionProviderFactory(traXClient, traXClient.getSingleCPUThread(),
            this.context);
      break;

    case PositioningConstants.POS_SRC_LOCAL_CELL_ID:
      if (AndroidCellIDPositionProviderFactory.isPositionSupported(this.context))
        positionProviderFactory = new AndroidCellIDPositionProviderFactory(traXClient, traXClient.getSingleCPUThread(),
            this.context);
      break;

    default:
      // all other provider types are handled by the platform-independent factory
      positionProviderFactory = super.initFactory(positionProvider, external, randomWaypointConfigurator,
          traXClient, blankCellIdServlerURL);
      break;
    }

    return positionProviderFactory;
  }
}
