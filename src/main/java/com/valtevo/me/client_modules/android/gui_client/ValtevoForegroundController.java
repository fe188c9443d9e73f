/*
 * Moves the application through three states, each reported to the registered listeners:
 * foreground, background once BACKGROUND_DELAY ms pass after a backgrounded report, and off after
 * a further OFF_DELAY ms. Callers only report foregrounded or backgrounded events, and the
 * transitions run as agents on one lazily started SingleCPUThread worker. Pending delayed agents
 * are cancelled by deadline: each stores the time it may act, and foregrounding resets these to
 * Long.MAX_VALUE, so a later run falls short and does nothing.
 */
package com.valtevo.me.client_modules.android.gui_client;

import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.util.ArrayList;

/**
 * Tracks whether the application is in the foreground, in the background, or has stayed
 * in the background long enough to be switched off, and notifies registered listeners
 * about state changes.
 */
public class ValtevoForegroundController {

	public static final byte FOREGROUND = 0;
	public static final byte BACKGROUND = 1;
	public static final byte BACKGROUND_OFF = 2;

	/**
	 * Public and mutable; read at the moment each agent is scheduled.
	 */
	public static int BACKGROUND_DELAY = 1200;
	public static int OFF_DELAY = 1000 * 20;
	
	private SingleCPUThread guiThread = null;
	private byte state = FOREGROUND;
	
	/**
	 * Deadlines the delayed agents must reach before acting; Long.MAX_VALUE means cancelled.
	 */
	private long backgroundTime = Long.MAX_VALUE; 
	private long backOffTime = Long.MAX_VALUE;
	
	private ArrayList<IForegroundListener> listener = new ArrayList<IForegroundListener>();
	
	private Runnable foregroundAgent = new Runnable() {
		
		@Override
		public void run() {
			backgroundTime = Long.MAX_VALUE;
			backOffTime = Long.MAX_VALUE;
			if (state != FOREGROUND) {
				byte oldState = state;
				state = FOREGROUND;
				notifyForegroundListeners(oldState, state);
			}
		}
	};
	
	private Runnable backgroundAgent = new Runnable() {
		
		@Override
		public void run() {
			// Only acts from FOREGROUND. A later updateBackgrounded moves backgroundTime forward,
			// so earlier scheduled runs fall short of it and only the last one switches the state.
			if (state != BACKGROUND && state != BACKGROUND_OFF) {
				long currentTime = System.currentTimeMillis();
				// The -1 lets a run exactly OFF_DELAY ms later pass the check. Set at t=0 with the
				// default 20000, backOffTime is 19999, and a run at 20000 qualifies.
				backOffTime = currentTime + OFF_DELAY - 1;
				if (currentTime >= backgroundTime) {
					byte oldState = state;
					state = BACKGROUND;
					notifyForegroundListeners(oldState, state);
					getOrStartThread().executeLater(offAgent, OFF_DELAY);
				}
			}
		}
	};
	
	private Runnable offAgent = new Runnable() {
		
		@Override
		public void run() {
			if (state != BACKGROUND_OFF) {
				long currentTime = System.currentTimeMillis();
				if (currentTime >= backOffTime) {
					byte oldState = state;
					state = BACKGROUND_OFF;
					notifyForegroundListeners(oldState, state);
					// The worker is stopped once the state is off, unless a foregrounding call has
					// queued its agent meanwhile. The next update call starts a new one through
					// getOrStartThread.
					synchronized (ValtevoForegroundController.this) {
						if (guiThread != null && backOffTime != Long.MAX_VALUE) {
							guiThread.die();
							guiThread = null;
						}
					}
				}
			}
		}
	};
	
	public void addForegroundListener(IForegroundListener nuListener) {
		synchronized (listener) {
			if (!listener.contains(nuListener)) {
				listener.add(nuListener);
			}
		}
	}
	
	public void removeForegroundListener(IForegroundListener toRemove) {
		synchronized (listener) {
			if (listener.contains(toRemove)) {
				listener.remove(toRemove);
			}
		}
	}
	
	public void updateForegrounded() {
		synchronized (this) {
			// Cleared under the lock before the agent is queued, so a pending offAgent neither
			// switches off nor stops the worker.
			backOffTime = Long.MAX_VALUE;
			getOrStartThread().execute(foregroundAgent);
		}
	}
	
	public void updateBackgrounded() {
		synchronized (this) {
		SingleCPUThread thread = getOrStartThread();
		// Example: called at t=5000 with the default 1200, the deadline is 6199, and the agent
		// queued for 1200 ms later meets it.
		backgroundTime = System.currentTimeMillis() + BACKGROUND_DELAY - 1;
		thread.executeLater(backgroundAgent, BACKGROUND_DELAY);
		}
	}
	
	private SingleCPUThread getOrStartThread() {
		synchronized (this) {
			SingleCPUThread thread;
			if (guiThread == null) {
				guiThread = new SingleCPUThread();
				new Thread(guiThread).start();
				thread = guiThread;
			}  else {
				thread = guiThread;
			}
			return thread;
		}
	}
	
	protected void notifyForegroundListeners(byte oldState, byte nuState) {
		synchronized (listener) {
			// Listeners are called on the worker thread, in reverse registration order, while the
			// list lock is held.
			for (int i = listener.size() - 1; i >= 0; i--) {
				listener.get(i).handleForegroundStateChanged(oldState, nuState);
			}
		}
	}

	public interface IForegroundListener {
		public void handleForegroundStateChanged(byte oldState, byte nuState);
	}
	
}
