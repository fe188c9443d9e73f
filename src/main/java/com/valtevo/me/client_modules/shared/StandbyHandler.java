/*
 * Walks a client down through up to four sleep levels, one step at a time, telling the
 * PushPluginController about every change. setAwakeMode records the requested level and queues
 * work on the SingleCPUThread. A request for awake runs at once. A request for standby while in
 * deep hibernation lifts the state back to hibernation. Any other request schedules
 * proceedToNextStandby after a delay taken from DefaultOptions.SLEEP_MODE_DELAYS. nextStepTime is
 * the state shared between the scheduling and the queued runs: a queued step that fires before
 * that time does nothing, so only the most recently scheduled step takes effect.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.shared.threadpool.SingleCPUThread;

public class StandbyHandler {
    //SleepMode between awake and max-sleeping
    public final static byte SLEEP_STATE_AWAKE = 0;
    public final static byte SLEEP_STATE_STANDBY = 1;
    public final static byte SLEEP_STATE_HIBERNATE = 2;
    public final static byte SLEEP_STATE_DEEP_HIBERNATE = 3;

    /**
     * Cleared by shutDown; after that, sleep changes are no longer reported.
     */
    private PushPluginController ppc;

    private SingleCPUThread thread;
    private Runnable wakeUpAgent = new Runnable() {
        public void run() {
            fullyWakeUp();
        }
    };
    private Runnable wakeUpToHibernationAgent = new Runnable() {
        public void run() {
            wakeUpToHibernate();
        }
    };
    private Runnable nextStepAgent = new Runnable() {
        public void run() {
            proceedToNextStandby();
        }
    };

    //to keep track of state...
    private byte lastRequestedAwakeMode = SLEEP_STATE_AWAKE;
    /**
     * Earliest time at which a queued step may advance the state; Long.MAX_VALUE blocks every
     * pending step.
     */
    private long nextStepTime = Long.MAX_VALUE;

    private byte sleepState = SLEEP_STATE_AWAKE;

    /**
     * @param thread         used to schedule future executions
     * @param startAwakeMode SLEEP_STATE_AWAKE to start awake, otherwise the handler starts one sleep level deeper
     */
    public StandbyHandler(PushPluginController ppc, SingleCPUThread thread, byte startAwakeMode) {
        this.ppc = ppc;
        this.thread = thread;
        // Only sleepState moves here, one level past the given mode, while lastRequestedAwakeMode
        // stays awake.
        if (startAwakeMode != SLEEP_STATE_AWAKE) {
            changeSleepMode(sleepState, (byte) (startAwakeMode + 1));
        }
    }

    public byte getSleepState() {
        return sleepState;
    }

    public void setAwakeMode(byte newAwakeMode) {
        if (CoreLog.canLogV()) {
            CoreLog.v("[StandbyHandler] New awake-mode set: " + newAwakeMode);
        }
        // A repeated non-awake request is dropped, so it cannot restart the delay of a step that
        // is already pending; awake is always handled again.
        if (newAwakeMode > SLEEP_STATE_AWAKE && newAwakeMode == lastRequestedAwakeMode) {
            if (CoreLog.canLogV()) {
                CoreLog.v("[StandbyHandler] .. ignored. Same level already set.");
            }
        } else {
            lastRequestedAwakeMode = newAwakeMode;

            if (newAwakeMode == SLEEP_STATE_AWAKE) {
                execute(wakeUpAgent, -1);
            } else if (newAwakeMode == SLEEP_STATE_STANDBY && sleepState == SLEEP_STATE_DEEP_HIBERNATE) {
                execute(wakeUpToHibernationAgent, -1);
            } else {
                // The index is capped at the last entry, so a state deeper than the table still
                // gets a delay.
                int delay = DefaultOptions.SLEEP_MODE_DELAYS[Math.min(sleepState, DefaultOptions.SLEEP_MODE_DELAYS.length - 1)];

                // Minus one so that a step fired by executeLater exactly delay ms later passes the
                // too-early check, while any older queued step sees the moved deadline and aborts.
                nextStepTime = System.currentTimeMillis() + delay - 1;
                execute(nextStepAgent, delay);
            }
        }
    }
    private void execute(Runnable agent, int delay) {
        // Copied into a local so that a concurrent shutDown, which clears the field, cannot null
        // it between the check and the call.
        SingleCPUThread threadCopy = thread;
        if (threadCopy!=null) {
            // Zero or negative delays, such as the -1 passed for wake-ups, run the agent at once.
            if (delay > 0) {
                threadCopy.executeLater(agent, delay);
            } else {
                threadCopy.execute(agent);
            }
        }

    }

    protected void fullyWakeUp() {
        // Makes every queued step see "too early" and stop.
        nextStepTime = Long.MAX_VALUE;
        if (sleepState != SLEEP_STATE_AWAKE) {
            changeSleepMode(sleepState, SLEEP_STATE_AWAKE);
        }
    }



    protected void wakeUpToHibernate() {
        nextStepTime = Long.MAX_VALUE;
        if (sleepState > SLEEP_STATE_HIBERNATE) {
            nextStepTime = Long.MAX_VALUE;
            changeSleepMode(sleepState, SLEEP_STATE_HIBERNATE);
        }
    }


    protected void proceedToNextStandby() {
        if (CoreLog.canLogV()) {
            CoreLog.v("[StandbyHandler] Proceeding to next step: " + (sleepState + 1));
        }
        // Example with standby requested (1): state 0 becomes 1 and the next step is scheduled;
        // then 1 becomes 2. At 2 the condition below is false, because the request is below
        // hibernate, so stepping stops.
        if (sleepState < lastRequestedAwakeMode + 1) {
            //is it too early?
            long currentMillis = System.currentTimeMillis();
            if (currentMillis < nextStepTime) {
                if (CoreLog.canLogV()) {
                    CoreLog.v("[StandbyHandler] ... aborted: Too early.");
                }
            } else {
                changeSleepMode(sleepState, (byte) (sleepState + 1));
                //and schedule next one?
                if ((sleepState < StandbyHandler.SLEEP_STATE_HIBERNATE || lastRequestedAwakeMode >= StandbyHandler.SLEEP_STATE_HIBERNATE) &&
                        sleepState < StandbyHandler.SLEEP_STATE_DEEP_HIBERNATE) {
                    // Indexed by the new state, which the condition above limits to below deep
                    // hibernation.
                    int delay = DefaultOptions.SLEEP_MODE_DELAYS[sleepState];
                    nextStepTime = delay + currentMillis - 1;

                    //wait a bit
                    SingleCPUThread threadCopy = thread;
                    if (threadCopy != null) {
                        threadCopy.executeLater(nextStepAgent, delay);
                    }
                }
            }
        }
    }

    private void changeSleepMode(byte oldSleepMode, byte newSleepMode) {
        // The state is updated before the controller is told, so getSleepState already returns the
        // new level during the callback.
        sleepState  = newSleepMode;
        PushPluginController ppcCopy = ppc;
        if (ppcCopy != null) {
            ppcCopy.changeSleepMode(oldSleepMode, sleepState);
        }
    }

    public boolean isAwake() {
        return sleepState == SLEEP_STATE_AWAKE;
    }

    /**
     * Once this has run, execute and changeSleepMode do nothing, because thread and ppc are null.
     */
    public void shutDown(PushPluginController ppc) {
        this.ppc = null;
        this.thread = null;
        this.wakeUpAgent = null;
        this.wakeUpToHibernationAgent = null;
        this.nextStepAgent = null;
    }
}
