/*
 * Holds the parameters of a random waypoint walk: a latitude/longitude box, the number of steps
 * per leg, the milliseconds per step and the bounds of the pause between legs. Values are stored
 * as given, with no range or ordering checks. The eight-argument constructor and configure take
 * their arguments in the same order as RandomWaypointFactory's constructor.
 */
package com.valtevo.trax.client.positiontrack.simulator;

public class RandomWaypointConfigurator {

	private double maxLat;
	private double maxLng;
	private int maxSleepMillis;
	private double minLat;
	private double minLng;
	private int minSleepMillis;
	/**
	 * The 1000 and 100 defaults only matter with the no-argument
	 * constructor; the other fields start at 0.
	 */
	private int millisPerStep = 1000;
	private int steps = 100;

	public RandomWaypointConfigurator() {}
	/**
	 * Arguments come as min/max pairs for latitude and longitude, then steps and millisPerStep,
	 * then the min/max pause; each one overwrites the field default.
	 */
	public RandomWaypointConfigurator(double minLat, double maxLat, double minLng, double maxLng, int steps, int millisPerStep, int minSleepMillis, int maxSleepMillis) {
		this.maxLat = maxLat;
		this.maxLng = maxLng;
		this.minLat = minLat;
		this.minLng = minLng;
		this.steps = steps;
		this.maxSleepMillis = maxSleepMillis;
		this.minSleepMillis = minSleepMillis;
		this.millisPerStep = millisPerStep;
	}

	/**
	 * Overwrites all eight fields in one call, in the constructor's argument order, so an instance
	 * built with the no-argument constructor can be fully reconfigured.
	 */
	public void configure(double minLat, double maxLat, double minLng, double maxLng, int steps, int millisPerStep, int minSleepMillis, int maxSleepMillis) {
		this.maxLat = maxLat;
		this.maxLng = maxLng;
		this.minLat = minLat;
		this.minLng = minLng;
		this.steps = steps;
		this.maxSleepMillis = maxSleepMillis;
		this.minSleepMillis = minSleepMillis;
		this.millisPerStep = millisPerStep;
	}

	public double getMaxLat() {
		return this.maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMaxLng() {
		return this.maxLng;
	}

	public void setMaxLng(double maxLng) {
		this.maxLng = maxLng;
	}

	public int getMaxSleepMillis() {
		return this.maxSleepMillis;
	}

	public void setMaxSleepMillis(int maxSleepMillis) {
		this.maxSleepMillis = maxSleepMillis;
	}

	public double getMinLat() {
		return this.minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMinLng() {
		return this.minLng;
	}

	public void setMinLng(double minLng) {
		this.minLng = minLng;
	}

	public int getMinSleepMillis() {
		return this.minSleepMillis;
	}

	public void setMinSleepMillis(int minSleepMillis) {
		this.minSleepMillis = minSleepMillis;
	}

	public int getMillisPerStep() {
		return this.millisPerStep;
	}

	public void setMillisPerStep(int millisPerStep) {
		this.millisPerStep = millisPerStep;
	}

	public int getSteps() {
		return this.steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}


}
