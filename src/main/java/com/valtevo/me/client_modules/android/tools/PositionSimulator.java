package com.valtevo.me.client_modules.android.tools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Random;

/**
 * Used to simulate non-existent GPS inside emulator
 *
 */

public class PositionSimulator {
	/**
	 * There must be at least two entries. With one, the loop at the next-index pick never ends
	 * once a city has been chosen.
	 */
	private static Coord CITIES[] = new Coord[] { new Coord(48.137941, 11.573753), /*munich*/
	                                              new Coord(52.522697, 13.407440), /*Berlin*/
	                                              new Coord(53.551017, 9.986744) /*Hamburg*/
	                                              };

	/**
	 * Periods are in milliseconds: 60 s between city jumps, 10 s between small jumps.
	 */
	private static final int CITY_JUMP_FREQUENCY = 60000;
	private static final int SMALL_JUMP_FEQUENCY = 10000;
	private static final double SMALL_JUMP_MAX_DISTANCE = 0.01; // 0.01 degree ~ 1.1 km

	private static boolean running = false;
	private static Handler handler;

	/* periodically jumps to a random city different from the current one */
	private static Runnable cityJump = new Runnable()  {
		private Random r;

		// Will be used to make sure that next destination differes from the previous one
		private int currentCityIndex = -1;

		public void run() {
			if (running) {
				if (r == null) {
					r = new Random();
				}

				Log.d("Valtevo", "[PositionSimulator] City jump!");
				int nuIndex = currentCityIndex;
				while (nuIndex == currentCityIndex) {
					nuIndex = r.nextInt(CITIES.length);
				}
				PushPluginController.instance().feedPosition(CITIES[nuIndex]);
				currentCityIndex = nuIndex;
				// Reposts itself until running is false or stop() removes the pending post.
				handler.postDelayed(this, CITY_JUMP_FREQUENCY);
			}
		}
	};

	/* periodically moves the latest position by a small random distance */
	private static Runnable smallJump = new Runnable() {

		public void run() {
			if (running) {
				Log.d("Valtevo", "[PositionSimulator] Small jump!");
				IPluginController ppc = PushPluginController.instance();
				Coord nuPosition = new Coord(ppc.getLatestPosition());
				nuPosition.setLat(nuPosition.getLat() + jumpDistance());
				nuPosition.setLon(nuPosition.getLon() + jumpDistance());
				ppc.feedPosition(nuPosition);
				handler.postDelayed(this, SMALL_JUMP_FEQUENCY);
			}
		}

        private double jumpDistance() {
            // Math.random() is in [0, 1), so the offset is in [-0.01, 0.01), e.g. 0.75 gives
            // 0.005.
            return (Math.random() * 2 - 1) * SMALL_JUMP_MAX_DISTANCE;
        }
	};

	/** Starts simulator. Does noting if it is already running */
	public static synchronized void start() {
		if (!running) {
			Log.d("Valtevo", "[PositionSimulator] started!");
			if (handler == null) {
				// The handler is bound to the main looper, so both jump runnables run on the main
				// thread whichever thread calls start().
				handler = new Handler(Looper.getMainLooper()); // bind handler to main thread
			}


			IPluginController ppc = PushPluginController.instance();
			Coord startCoord = ppc.getLatestPosition();
			// Trigger client to do connect logic from position
			// (emulator does not give us position and it will look to user like application freezes)
			ppc.feedPosition(startCoord);

			PushPluginController.instance().toggleManualPositioning(true);
			// schedule the city jumps and the small jumps at different intervals
			smallJump.run();
			handler.postDelayed(cityJump, CITY_JUMP_FREQUENCY);
			handler.postDelayed(smallJump, SMALL_JUMP_FEQUENCY);
			running = true;
		}
	}

	/** Stops simulator */
	public static synchronized void stop() {
		Log.d("Valtevo", "[PositionSimulator] stopped!");
		// Safe to call when not running. The handler is null only if start() never ran.
		running = false;
		if (handler != null) {
			handler.removeCallbacks(cityJump);
			handler.removeCallbacks(smallJump);
		}
	}

	/** Returns whether client is currently sending simulated positions */
	public static boolean isRunning() {
		return running;
	}

}
