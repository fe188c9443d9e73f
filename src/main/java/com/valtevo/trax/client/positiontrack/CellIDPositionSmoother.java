package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.client.constants.ClientConstants;
import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

/**
 * This class tries to hold back position fixes that seem inconsistent due to noisy data. In
 * particular, we maintain the last accepted PU, and delay a new fix if the velocity we deduce
 * is above a threshold.
 * 
 */
public class CellIDPositionSmoother implements PositionListener {
    private static final int MY_LOG_LEVEL = TraXLog.LOG_LEVEL_FINEST;
    private PositionUpdate lastAcceptedPU;
    private PositionListener listener;
    private CoordinateReferenceSystem sys;
    private PositionUpdate waitingPU;
    private SingleCPUThread singleCPUThread;
    
    public CellIDPositionSmoother(SingleCPUThread singleCPUThread) {
        this.singleCPUThread = singleCPUThread;
    }
    
    @Override
    public void newPositionFix(PositionUpdate pu) {
        // The first fix, a fix arriving while another is delayed, and a fix in a different
        // coordinate system are all accepted without a velocity check.
        boolean firstPU = lastAcceptedPU == null;
        boolean coordSystemChange = firstPU
                || pu.getCoordinateReferenceSystemId() != lastAcceptedPU
                        .getCoordinateReferenceSystemId();
        boolean alreadyDelayed = waitingPU != null;
        if (firstPU || alreadyDelayed || // accept the first PU or after delaying one
                coordSystemChange) {
            acceptPU(pu);
        } else if (checkVelocity(pu)) { // accept only if all conditions on velocity are met
            acceptPU(pu);
        } else {
            delayPU(pu); // delay for one minute to maybe confirm
        }
    }
    
    private boolean checkVelocity(PositionUpdate newPu) {
        boolean result;
        
        setValidCoordinateSystem(newPu);
        
        double dS = sys.getDistance(newPu.getPosition(), lastAcceptedPU.getPosition());
        if (TraXLog.isLoggable(MY_LOG_LEVEL)) {
            TraXLog.log(MY_LOG_LEVEL, "[CellIDPositionSmoother] Jump distance " + dS);
        }
        // Under 100 always passes. From 100 to 2000 the value from getVelocity must be below 41,
        // and above 2000 below 83.
        if (dS < ClientConstants.maxDistanceMetersShortJump) { // new PU is definitely not a jump if closer than 100m
            result = true;
        } else {
            double velocity = getVelocity(lastAcceptedPU, newPu);
            if (dS > ClientConstants.maxDistanceMetersLongJump) { // jumps longer than 2km are more permissive
                result = velocity < ClientConstants.maxAssumableVelocityMetersPerSecondForLongJump;
            } else {
                result = velocity < ClientConstants.maxAssumableVelocityMetersPerSecondForShortJump;
            }
        }
        return result;
    }
    
    /**
     * Runs only when nothing is waiting. Any later fix is accepted directly and clears waitingPU,
     * so this timer then finds a mismatch.
     */
    private void delayPU(final PositionUpdate pu) {
        if (TraXLog.isLoggable(MY_LOG_LEVEL)) {
            TraXLog.log(MY_LOG_LEVEL, "[CellIDPositionSmoother] Delaying position fix " + pu);
        }
        waitingPU = pu;
        singleCPUThread.executeLater(new Runnable() {
            private PositionUpdate delayedPU = pu;
            
            @Override
            public void run() {
                processDelayedPU(delayedPU);
            }
        }, ClientConstants.millisDelayBeforeAcceptingJumpingPosition);
    }
    
    /**
     * Compared by identity, so only the exact fix that was delayed can be accepted by its own
     * timer.
     */
    private void processDelayedPU(PositionUpdate delayedPU) {
        // if no new PU has been received in the meantime, it is safe to accept this one
        if (waitingPU == delayedPU) {
            if (TraXLog.isLoggable(MY_LOG_LEVEL)) {
                TraXLog.log(MY_LOG_LEVEL, "[CellIDPositionSmoother] Accepting delayed position fix "
                        + delayedPU);
            }
            acceptPU(delayedPU);
        } else if (TraXLog.isLoggable(MY_LOG_LEVEL)) {
            TraXLog.log(MY_LOG_LEVEL, "[CellIDPositionSmoother] Ignoring delayed position fix "
                    + delayedPU);
        }
    }
    
    private double getVelocity(PositionUpdate lastPU, PositionUpdate newPu) {
        setValidCoordinateSystem(newPu);
        
        double dS = sys.getDistance(newPu.getPosition(), lastPU.getPosition());
        double dT = newPu.getTime().getTime() - lastPU.getTime().getTime();
        // A zero time difference makes v infinite under double division, so the fix fails the
        // velocity check and is delayed.
        double v = (dS / dT) * 1000;
        if (TraXLog.isLoggable(MY_LOG_LEVEL)) {
            TraXLog.log(MY_LOG_LEVEL, "[CellIDPositionSmoother] Jump time " + dT);
            TraXLog.log(MY_LOG_LEVEL, "[CellIDPositionSmoother] Jump velocity " + v);
        }
        return v;
    }
    
    private void setValidCoordinateSystem(PositionUpdate newPu) {
        // The system is looked up only when the id changes, so repeated fixes reuse it.
        if (sys == null || sys.getId() != newPu.getCoordinateReferenceSystemId()) {
            sys = CoordinateReferenceSystem.getInstanceById(newPu.getCoordinateReferenceSystemId());
        }
    }
    
    private void acceptPU(PositionUpdate pu) {
        if (TraXLog.isLoggable(MY_LOG_LEVEL)) {
            TraXLog.log(MY_LOG_LEVEL, "[CellIDPositionSmoother] Accepting position fix " + pu);
        }
        lastAcceptedPU = pu;
        waitingPU = null;
        // The listener must be set before the first fix is accepted, since a null listener throws
        // here.
        listener.newPositionFix(pu);
    }
    
    public PositionListener getListener() {
        return listener;
    }
    
    public void setListener(PositionListener listener) {
        this.listener = listener;
    }
}
