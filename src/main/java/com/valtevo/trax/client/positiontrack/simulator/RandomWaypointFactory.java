/*
 * Creates random-walk simulated providers that use this factory's box, step and pause settings and
 * share its single Random instance. Each provider starts at a random grid point inside the box and
 * reports millisPerStep as its period.
 */
package com.valtevo.trax.client.positiontrack.simulator;

import com.valtevo.trax.client.positiontrack.PositionProvider;
import com.valtevo.trax.client.positiontrack.PositionProviderFactory;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Random;

public class RandomWaypointFactory implements PositionProviderFactory {

	private double minLat;
	private double minLng;
	private double maxLat;
	private double maxLng;
	private Random random = new Random();
	private int steps;
	private int millisPerStep = 1000;
	private int minSleepMillis;
	private int maxSleepMillis;

	public RandomWaypointFactory(double minLat, double maxLat, double minLng, double maxLng, int steps, int millisPerStep, int minSleepMillis, int maxSleepMillis) {
		this.maxLat = maxLat;
		this.maxLng = maxLng;
		this.minLat = minLat;
		this.minLng = minLng;
		this.steps = steps;
		this.maxSleepMillis = maxSleepMillis;
		this.minSleepMillis = minSleepMillis;
		this.millisPerStep = millisPerStep;
	}

	@Override
	public PositionProvider createInstance() {
		// The start point lies on a 100 by 100 grid: with minLat 10, maxLat 20 and latR 37, the
		// start latitude is 10 + 0.1 * 37 = 13.7. Because latR stops at 99, the max edge itself is
		// never picked.
		int latR = this.random.nextInt(100);
		int lngR = this.random.nextInt(100);
		double startLat = this.minLat + (this.maxLat-this.minLat)/100 * latR;
		double startLng = this.minLng + (this.maxLng-this.minLng)/100 * lngR;
		RandomWaypointPositionProvider res = new RandomWaypointPositionProvider(
				this.minLat, this.maxLat, this.minLng, this.maxLng, new Coord(startLat, startLng, 0.0F), this.steps, this.minSleepMillis, this.maxSleepMillis, this.random);
		res.setSleepInterval(millisPerStep);
		return res;
	}

}
