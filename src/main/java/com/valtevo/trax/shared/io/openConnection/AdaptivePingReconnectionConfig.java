/*
 * Adds adaptive ping state to the reconnection settings: a weight array, a current bin index and
 * scaling parameters. The status object that adjusts this state reads and writes it through this
 * config, so it persists as long as the config does. The reported ping period grows geometrically
 * with the current bin.
 */
package com.valtevo.trax.shared.io.openConnection;

public class AdaptivePingReconnectionConfig extends ReconnectionConfig{
	
	public static final int WINDOW_SIZE = 11;
	public static final int WINDOW_CENTER = 6;
	public static final int WINDOW_WIDTH = 5;
	/**
	 * Null until a status object allocates it with WINDOW_SIZE entries, each set to initialWeight.
	 */
	private double [] weights;
	private int currentBin;
	private double weightScale;
	private double growthExponent;
	private double minWeight=0.01;
	private double maxWeight= 0.95;
	private double initialWeight=0.5;
	
	
	public AdaptivePingReconnectionConfig() {
		super();
		weightScale = 0.80;
		growthExponent = 1.25;
	}
	public AdaptivePingReconnectionConfig(int reconnectionTimeoutMinMillis,
			int reconnectionTimeoutMaxMillis,
			int problemsToReachMax,
			int pingPeriodMillis,
			int timeToWaitForPingResponseMillis){
		
		super(reconnectionTimeoutMinMillis, reconnectionTimeoutMaxMillis,
				problemsToReachMax, pingPeriodMillis, timeToWaitForPingResponseMillis);
		weightScale = 0.80;
		growthExponent = 1.25;
	}
	public double[] getWeights() {
		return weights;
	}
	public void setWeights(double[] weights) {
		this.weights = weights;
	}
	public double getWeightScale() {
		return weightScale;
	}
	public void setWeightScale(double weightScale) {
		this.weightScale = weightScale;
	}
	public int getCurrentBin() {
		return currentBin;
	}
	public void setCurrentBin(int currentBin) {
		this.currentBin = currentBin;
	}
	public double getGrowthExponent() {
		return growthExponent;
	}
	public void setGrowthExponent(double growthExponent) {
		this.growthExponent = growthExponent;
	}
	public double getMinWeight() {
		return minWeight;
	}
	public void setMinWeight(double minWeight) {
		this.minWeight = minWeight;
	}
	public double getMaxWeight() {
		return maxWeight;
	}
	public void setMaxWeight(double maxWeight) {
		this.maxWeight = maxWeight;
	}
	public double getInitialWeight() {
		return initialWeight;
	}
	public void setInitialWeight(double initialWeight) {
		this.initialWeight = initialWeight;
	}
	@Override
	public int getPingPeriodMillis() {
		// The base period times growthExponent to the power currentBin, truncated to int. With a
		// 10000 ms base, exponent 1.25 and bin 2, this gives 10000 * 1.5625 = 15625 ms.
		double period =  super.getPingPeriodMillis()*pow(growthExponent, currentBin);
		return (int)period;
	}
	/**
	 * Uses repeated multiplication, so an exponent of zero or less yields 1 and bin 0 returns the
	 * base period unchanged.
	 */
	private double pow(double basis, int exponent){
		double ret = 1;
		for(int i=0;i<exponent;i++){
			ret *= basis;
		}
		return ret;
	}
}
