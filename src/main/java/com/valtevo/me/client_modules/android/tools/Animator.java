package com.valtevo.me.client_modules.android.tools;

import android.util.Log;

import java.util.ArrayList;

/**
 * Animates functions added by other modules in regular intervalls. Everything
 * is handled by creating an own thread just for the animated function calls.
 * In order to animate an object, you need to implement IAnimatable and register
 * your class via animateMe().
 * 
 */
public class Animator {
	
	/**
	 * end() clears this flag, and threadMethod leaves its loop the next time it checks it.
	 */
	private boolean						animating;
	private Thread							animatorThread;
	
	/** the basic interval in milliseconds */
	public static final int					BASIC_INTERVAL				= 25;
	
	/** the animator wakes up at least every 400 millis */
	public static final int					MAXIMUM_INTERVAL			= 400;
	private int								currentInterval;
	
	private ArrayList<Animateable>			animatables;
	private long							startTime;
	private Object							waitLock;
	
	private static Animator					instance;
	
	/**
	 * the system time of the current animator step. The
	 * value will be updated every time the animator thread awakes.
	 */
	public static long						CURRENT_STEP_TIME_MILLIS	= System.currentTimeMillis();
	
	/**
	 * creates a new Animator that is not running, add objects to be animated
	 * and call start() to start the animator, or the instance() for automatic
	 * initialization.
	 */
	private Animator() {
		this.animating = false;
		this.currentInterval = BASIC_INTERVAL;
		this.animatables = new ArrayList<Animateable>(10);
		this.animatorThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				threadMethod();
			}
		});
		// Priority 6 is one above Thread.NORM_PRIORITY (5).
		this.animatorThread.setPriority(6);
		this.waitLock = new Object();
	}
	
	/**
	 * returns the singleton of the animator.
	 */
	public static Animator instance() {
		if (instance == null) {
			instance = new Animator();
		}
		return instance;
	}
	
	/**
	 * adds an object to be animated in an interval of periodicity
	 * milliseconds.
	 */
	public void animateMe(IAnimatable toAnimate, int periodicity) {
		// check if the object was added before, then just update its
		// periodicity
		// or register it new to be animated
		synchronized (animatables) {
			boolean newPeriodicity = false;
			// Matching is by identity, so registering the same object again only updates its
			// periodicity.
			for (int i = animatables.size() - 1; i >= 0; i--) {
				if (animatables.get(i).animatable == toAnimate) {
					animatables.get(i).periodicity = periodicity;
					newPeriodicity = true;
					break; // stop looking once we found it
				}
			}
			if (!newPeriodicity) {
				animatables.add(new Animateable(toAnimate, periodicity));
			}
			// The interval only shrinks here. A longer periodicity never raises it; only
			// unanimateMe recomputes upward.
			if (periodicity < currentInterval) {
				setCurrentInterval(periodicity);
			}
		}
		// Wakes the thread from either wait, so a newly added object or a shorter interval takes
		// effect at once.
		synchronized (waitLock) {
			// wake up animator
			waitLock.notifyAll();
		}
	}
	
	/** removes an object from the animatables handled by the animator */
	public void unanimateMe(IAnimatable toUnanimate) {
		synchronized (animatables) {
			boolean recomputeInterval = false;
			for (int i = 0; i < animatables.size(); i++) {
				// This calls Animateable.equals(IAnimatable), an overload comparing the wrapped
				// object by identity. The i-- keeps the index on the element that shifted into the
				// removed slot.
				if (animatables.get(i).equals(toUnanimate)) {
					// Recomputing is only needed when a removed entry had the current minimum
					// periodicity.
					if (recomputeInterval || animatables.get(i).periodicity == currentInterval) {
						recomputeInterval = true;
					}
					animatables.remove(i);
					i--;
				}
			}
			if (recomputeInterval && animatables.size() > 0) {
				// recompute minimum interval
				setCurrentInterval(Math.min(animatables.get(0).periodicity, MAXIMUM_INTERVAL));
				for (int i = 1; i < animatables.size(); i++) {
					if (animatables.get(i).periodicity < currentInterval) {
						setCurrentInterval(animatables.get(i).periodicity);
					}
				}
			} else if (recomputeInterval) {
				// make animator wait the maximum interval while not animating
				// anything
				setCurrentInterval(MAXIMUM_INTERVAL);
			}
		}
	}
	
	/**
	 * sets the current interval at which the animator is waking up.
	 */
	private void setCurrentInterval(int nuInterval) {
		this.currentInterval = nuInterval;
	}
	
	/** starts the animator thread */
	public void start() {
		if (!this.animating) {
			
			this.animating = true;
			this.startTime = System.currentTimeMillis();
			
			// A Thread can be started only once, so a thread that end() has joined is replaced.
			if (animatorThread.getState() == Thread.State.TERMINATED) {
				animatorThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						threadMethod();
						
					}
				});
			}
			
			// reset last activity of all animated objects
			for (int i = 0; i < animatables.size(); i++) {
				// timeSinceStart restarts from 0 with the new startTime. Old lastActivity values
				// would make the difference in activate negative and hold objects back.
				animatables.get(i).lastActivity = 0;
			}
			try {
				animatorThread.start();
			} catch (IllegalThreadStateException e) {
				Log.e("Valtevo[Animator]", "Illegal thread state in Animator caught!");
			}
			
		}
	}
	
	/** terminates the thread by invoking join */
	public void end() {
		if (this.animating) {
			// add a dummy object to wake up the waiting animator thread
			this.animating = false;
			try {
				IAnimatable dummyAnimatable = new IAnimatable() {
					
					@Override
					public void animationStep() {
					}
				};
				// Registering the dummy notifies waitLock, so a thread blocked in the untimed wait
				// wakes, sees animating false and exits before join.
				animateMe(dummyAnimatable, 10000);
				this.animatorThread.join();
				unanimateMe(dummyAnimatable);
			} catch (InterruptedException e) {}
		}
	}
	
	private void threadMethod() {
		while (this.animating) {
			CURRENT_STEP_TIME_MILLIS = System.currentTimeMillis();
			long timeSinceStart = CURRENT_STEP_TIME_MILLIS - startTime;
			// wait only if there is nothing to do
			if (animatables.size() <= 0) {
				try {
					// wait until an object is added
					synchronized (waitLock) {
						if (animatables.size() <= 0) {
							waitLock.wait();
						}
					}
				} catch (InterruptedException e) {}
			}
			// iterate over animatables
			synchronized (animatables) {
				for (int i = 0; i < animatables.size(); i++) {
					try {
						// Each call is caught separately, so one failing object neither skips the
						// others nor kills the thread.
						animatables.get(i).activate(timeSinceStart);
					} catch (Exception e) {
						System.err.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
						System.err.println("~ Exception in Animator function: ~~~~~~~~~~");
						e.printStackTrace();
					}
				}
			}
			
			try {
				synchronized (waitLock) {
					waitLock.wait(this.currentInterval);
				}
			} catch (InterruptedException e) {}
		}
	}
	
	private class Animateable {
		/** the animated object */
		public IAnimatable	animatable;
		/** milliseconds between updates */
		public int			periodicity;
		/**
		 * time in milliseconds since the animator start at which the object
		 * was last animated by the method animationStep()
		 */
		private long		lastActivity;
		
		public Animateable(IAnimatable toAnimate, int periodicity) {
			this.animatable = toAnimate;
			this.periodicity = periodicity;
			this.lastActivity = 0;
		}
		
		public void activate(long timeSinceStart) {
			// Steps only fire on wake-ups, so the effective period rounds up to a multiple of the
			// interval. With a 25 ms interval, a periodicity of 30 fires every 50 ms.
			if (timeSinceStart - lastActivity >= periodicity) {
				this.lastActivity = timeSinceStart;
				this.animatable.animationStep();
			}
		}
		
		public boolean equals(IAnimatable toCompare) {
			return toCompare == this.animatable;
		}
	}
	
}
