/*
 * Simulates a random walk by moving from the current point toward a random target inside the box.
 * Each position request advances one of the steps equal increments; at the end of a leg it picks a
 * new target and pauses for a random time. The Coord x component carries latitude and y carries
 * longitude, and the Random it is given may be shared.
 */
package com.valtevo.trax.client.positiontrack.simulator;

import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Random;

public class RandomWaypointPositionProvider extends SimulatedPositionProvider {

	private Coord cur;
	private int curStep = 0;
	private double latD;
	private double lngD;

	private double maxLat;
	private double maxLng;
	private int maxSleepMillis;

	private double minLat;
	private double minLng;
	private int minSleepMillis;
	private Random random;
	private int steps;
	private Coord trg;
	/**
	 * Wall-clock time until which the walk pauses; -1 means no pause is pending.
	 */
	private long walkTime = -1;

	public RandomWaypointPositionProvider(double minLat, double maxLat, double minLng, double maxLng, Coord start, int steps, int minSleepMillis, int maxSleepMillis, Random random) {
		this.random = random;
		this.maxLat = maxLat;
		this.maxLng = maxLng;
		this.minLat = minLat;
		this.minLng = minLng;
		if(TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER))
			TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[RandomWaypointPositionProvider] starting random movement at: "+start);
		this.cur = start;
		this.steps = steps;
		this.maxSleepMillis = maxSleepMillis;
		this.minSleepMillis = minSleepMillis;
		calcTarget();
	}

	public void updateConfiguration(double minLat, double maxLat, double minLng, double maxLng, int steps, int minSleepMillis, int maxSleepMillis) {
		this.maxLat = maxLat;
		this.maxLng = maxLng;
		this.minLat = minLat;
		this.minLng = minLng;
		this.steps = steps;
		this.maxSleepMillis = maxSleepMillis;
		this.minSleepMillis = minSleepMillis;
		calcTarget();
	}

	@Override
	protected Coord calculatePositionFix() {
		// When a leg ends, checkTargetReached picks the next target and sets the pause, but
		// calcCur still takes the first step of the new leg in the same call. Later calls return
		// the unchanged point until the pause is over.
		if(!waiting()){
			checkTargetReached();
			calcCur();
		}
		return this.cur;
	}

	private boolean waiting() {
		return this.walkTime > System.currentTimeMillis();
	}
	private void calcCur(){
		this.cur = new Coord(this.cur.getX()+this.latD,this.cur.getY()+this.lngD,0.0F);
		this.curStep++;
	}

	private void calcTarget(){
		int latR = this.random.nextInt(100);
		int lngR = this.random.nextInt(100);
		double lat = this.minLat + (this.maxLat-this.minLat)/100 * latR;
		double lng = this.minLng + (this.maxLng-this.minLng)/100 * lngR;
		this.trg = new Coord(lat, lng, 0.0F);
		// Per-step delta: going from latitude 10.0 to 13.7 over 100 steps moves 0.037 per call.
		this.latD = (this.trg.getX()-this.cur.getX()) / this.steps;
		this.lngD = (this.trg.getY()-this.cur.getY()) / this.steps;
		this.curStep = 0;
	}

	public Coord getCurrentPosition() {
		return this.cur;
	}

	private void checkTargetReached() {
		if(this.curStep>=this.steps){
			//target reached, pause for a random time to add a more realistic random walk behavior
			calcTarget();
			// Pause is minSleepMillis plus 0 to |max - min| ms; for example, 2000 and 5000 give
			// between 2000 and 5000 ms.
			this.walkTime = System.currentTimeMillis()+this.minSleepMillis + this.random.nextInt(Math.abs(this.maxSleepMillis-this.minSleepMillis)+1);
		}
	}


}
