/*
 * Adjusts the config's bin index, and with it the ping period, using a window of weights that
 * serve as move probabilities. Idle pings shrink the lower weights and may schedule a move up,
 * which pingSent applies by shifting the window left. A lost connection shrinks the upper weights
 * and may move the bin down at once, shifting the window right.
 */
package com.valtevo.trax.shared.io.openConnection;

import com.valtevo.trax.shared.io.logging.TraXLog;

import java.util.Random;

public class AdaptivePingReconnectionStatus extends ReconnectionStatus {

	private AdaptivePingReconnectionConfig ac;
	private int nextBin;
	private Random random;
	
	public AdaptivePingReconnectionStatus(AdaptivePingReconnectionConfig reconnectionConfig) {
		super(reconnectionConfig);
		random=new Random(System.currentTimeMillis());
		this.ac = reconnectionConfig;
		
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE))
			TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[AdaptivePingReconnectionStatus]"
				+" INIT Adaptive ping "+ac.getGrowthExponent() + "\t" + ac.getPingPeriodMillis());
		
		// The weights live in the config, so a window left by an earlier status on the same config
		// is reused. Only a missing or wrongly sized array is rebuilt, and rebuilding also resets
		// the bin to 0.
		if (weights()==null || weights().length!=windowSize()){
			ac.setWeights(new double[windowSize()]);
			for(int i=0;i<weights().length;i++){
				weights()[i]=ac.getInitialWeight();
			}
			ac.setCurrentBin(0);
		}		
		nextBin=ac.getCurrentBin();
	}
	
	private int windowSize(){
		return ac.WINDOW_SIZE;
	}
	
	private double [] weights(){
		return ac.getWeights();
	}

	@Override
	public boolean ping() {
		boolean needToPing = false;
		if (!waitingForPingResponse()) {
			long lastAction = getLastAction();
			long now = System.currentTimeMillis();

			boolean doScaleUpAfterPinging = false;

			// The flag is cleared here, so each reported loss scales down exactly once.
			if (connectionWasLost) {
				connectionWasLost = false;
				scaleDown();
			} else if (lastMessageReceived < lastPingSent
					&& lastMessageSent < lastPingSent) {
				doScaleUpAfterPinging = true;
			}

			// Uses the bin-scaled period from the config, so higher bins space pings further
			// apart.
			long nextRequiredPingTime = lastAction + ac.getPingPeriodMillis();
			if (lastAction > 0 && now > nextRequiredPingTime)
				needToPing = true;
			
			if (needToPing && doScaleUpAfterPinging)
				scaleUp();
		
			
		}

		return needToPing;
	}
	
	public void pingSent(){
		super.pingSent();
		
		// shift if necessary
		if(nextBin!=ac.getCurrentBin()){
			for(int i=1;i<windowSize();++i){
				weights()[i-1]=weights()[i];
			}
			weights()[windowSize()-1]=ac.getInitialWeight();
			ac.setCurrentBin(nextBin);
		}
	}
	
	private void scaleUp(){
		for(int i=0;i<=windowCenter();i++){
			weights()[i]*=ac.getWeightScale();
			weights()[i]=Math.min(ac.getMaxWeight(), weights()[i]);
		}
		// Keeps the bin counter from approaching Integer.MAX_VALUE.
		if(ac.getCurrentBin()<Integer.MAX_VALUE-windowSize()){
			double randomNumber = random.nextDouble();
			double w=weights()[windowCenter()+1];
			if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE))
				TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[AdaptivePingReconnectionStatus] scaleUp " + randomNumber + "\t"+w);
			// The move-up probability is weights[7]; at 0.5 the bin is scheduled to rise half the
			// time.
			if(randomNumber<w){
				// bin fell out, moved to next bin.
				nextBin++;
			}
		}
	}
	
	private int windowCenter(){
		return ac.WINDOW_CENTER;
	}
	
	private int windowWidth(){
		return ac.WINDOW_WIDTH;
	}
	
	private void scaleDown(){
		for(int i=windowCenter();i<windowSize();i++){
			// This pushes the weight away from 1 and clamps it at minWeight. With scale 0.8, a
			// weight of 0.5 becomes 1 - 0.5 * 1.25 = 0.375, and a weight of 0.1 would reach -0.125
			// and is raised to 0.01.
			weights()[i]=1.0-(1.0-weights()[i])*(1/ac.getWeightScale());
			weights()[i]=Math.max(ac.getMinWeight(), weights()[i]);
		}
		if(ac.getCurrentBin()>0){
			double randomNumber = random.nextDouble();
			double w=1-weights()[windowCenter()-1];
			if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE))
				TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[AdaptivePingReconnectionStatus] scaleDown " + randomNumber + "\t"+w);
			// The move-down probability is one minus weights[5]. On success the right shift leaves
			// weights[0] in place, so its value fills both slots 0 and 1.
			if(randomNumber<w){
				ac.setCurrentBin(ac.getCurrentBin()-1);
				nextBin=ac.getCurrentBin();
				// bin prepended, moved to previous bin (before shift)
				for(int i=windowSize()-1;i>0;i--){
					weights()[i]=weights()[i-1];
				}
				ac.setCurrentBin(nextBin);
			}
		}
		
	}


}
