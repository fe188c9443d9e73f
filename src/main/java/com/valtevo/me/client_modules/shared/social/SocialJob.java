/*
 * Base for jobs run by a SocialWorker. The worker calls shouldProcessNow, which counts trials and
 * asks the subclass whether to run, and then process. process reschedules the job while a needed
 * app ID or user ID is missing, and otherwise calls doProcess. A FacebookConnectionException from
 * doProcess goes to fbException, which, depending on the exception type, undoes pre-execution,
 * reschedules the job or reports the failure. pullEnvironment collects events near a given event
 * for batched work, and the preExecuted flag keeps preExecute and its undo paired.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Vector;

public abstract class SocialJob {
	
	/**
	 * Lets a subclass decide, for each neighbour, whether pullEnvironment includes it.
	 */
	protected interface ICollectEnvironmentDecider {
		public boolean collectEvent(IPushEvent toCollect);
	}
	
	protected SocialController socialController;
	/**
	 * Counts shouldProcessNow calls and is compared against JOB_MAX_TRIALS here and in
	 * fbException.
	 */
	protected int trials = 0;
	protected boolean preExecuted = false;

	public SocialJob(SocialController socialController) {
		this.socialController = socialController;
	}
	
	/**
	 * Every call counts as a trial, even one that returns false. Once trials reach JOB_MAX_TRIALS,
	 * the job is dropped through tooManyTrials and readyForProcessing is not asked.
	 */
	public boolean shouldProcessNow(SocialWorker worker, SingleCPUThread procrastinator) {
		trials++;
		boolean ready;
		if (trials >= SocialClientConstants.JOB_MAX_TRIALS) {
			tooManyTrials(worker);
			ready = false;
		} else {
			ready = readyForProcessing();
		}
		return ready;
	}
	
	protected void tooManyTrials(SocialWorker worker) {
		if (CoreLog.canLogW()) {
			CoreLog.w("[SocialJob] Too many trials, job aborted: "
					+ this);
		}
	}
	
	protected abstract boolean readyForProcessing();
	
	public void process(SocialWorker facebookWorker, IHttpRequestor requestor)
			throws IOException {
		try {
			// The checks short-circuit: when the app-ID check reschedules, the user-ID check is
			// skipped, and doProcess runs only if neither check rescheduled the job.
			if (!(needsAppId() && rescheduledForAppId(facebookWorker))
					&& !(needsUserId() && rescheduledForUserID(facebookWorker))) {
				doProcess(facebookWorker, requestor);
			}
		} catch (FacebookConnectionException e) {
			fbException(facebookWorker, e);
		}
	}
	
	protected boolean needsUserId() {
		return false;
	}
	
	protected void fbException(SocialWorker facebookWorker,
			FacebookConnectionException e) {
		if (CoreLog.canLogW()) {
			CoreLog.w("[SocialJob] FacebookConnectionException"
					+ " when executing job " + this);
		}
		switch (e.getType()) {
		// authentication failed
		case FacebookConnectionException.NOT_AUTHORIZED:
			undoPreExecution();
			socialController.fbAuthenticationErrorOccurred(this);
			break;
		// allow reschedule in case of temporary problems
		case FacebookConnectionException.TEMPORARILY_FAILED:
			// Under the trial limit the job is retried after a delay. At the limit there is no
			// break, so control falls into default and the job fails like any other error.
			if (trials >= SocialClientConstants.JOB_MAX_TRIALS) {
				if (CoreLog.canLogW()) {
					CoreLog.w("[SocialJob] ... aborting temporarily failed"
							+ " job (too many trials): " + this);
				}
				// abort
			} else {
				if (CoreLog.canLogW()) {
					CoreLog.w("[SocialJob] ... rescheduling temporarily failed"
							+ " job " + this);
				}
				facebookWorker.addJobLater(this, SocialClientConstants.DEFAULT_RETRY_DELAY);
				break;
			}
		// anything else -> unexpected error or illegal action
		default:
			undoPreExecution();
			// Subclasses return false from announceFail to keep the failure from reaching the
			// controller.
			if (announceFail()) {
				socialController.fbJobFailed(this, e);
			}
		}
	}
	
	protected boolean announceFail() {
		return true;
	}

	public abstract void doProcess(SocialWorker facebookWorker,
			IHttpRequestor requestor)
			throws IOException, FacebookConnectionException;
	
	public boolean needsFbConnection() {
		return false;
	}
	
	public abstract boolean needsAppId();

	
	protected boolean rescheduledForAppId(SocialWorker worker) {
		boolean rescheduled;
		// Without an app ID, this asks the controller to fetch one and puts the job back in the
		// queue, returning true so process skips doProcess.
		if (!((SocialStatus) socialController.getStatus())
				.hasFetchedAppId()) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[SocialJob] No appId yet! Rescheduled.");
			}
			// try to re-fetch
			socialController.scheduleAppIdPulling();
			worker.addJob(this, false);
			rescheduled = true;
		} else {
			rescheduled = false;
		}
		return rescheduled;
	}

	protected boolean rescheduledForUserID(SocialWorker worker) {
		boolean rescheduled = false;
		String userID = socialController.getLocalFbContact().getID();
		// A null or empty ID means the local contact's ID is not known yet.
		if (userID == null || userID.length() < 1) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[SocialJob] No valid userID yet (" + userID
						+ "). Rescheduled.");
			}
			rescheduled = true;
			// renew in higher prioritization
			worker.addJob(new FacebookConnectionTestJob(socialController),
					true);
			worker.addJob(this, false);
		}
		return rescheduled;
	}
	
	/**
	 * Returns the events around centerEvent in the owning service's list that the decider accepts,
	 * or null when the owner or the event cannot be found. The indexes widen one step on each side
	 * per loop, starting with the centre itself on the left and its successor on the right, and
	 * stop once the right index passes centre plus maxDistance. With maxDistance 2 and centre
	 * index 5, the steps check 5 and 6, then 4 and 7, then stop at 8. Because the size limit is
	 * checked once per step and a step can add two events, the result can hold maxCount + 1
	 * events.
	 */
	public IPushEvent[] pullEnvironment(IPushEvent centerEvent, int maxCount, int maxDistance,
			ICollectEnvironmentDecider collectDecider) {
		IService owner = socialController.getPushPluginController().getServiceToId(
				centerEvent.getSubscriptionId());

		IPushEvent[] ret;
		if (owner == null) {
			if (CoreLog.canLogW()) {
				CoreLog.w("[SocialJob] missing owner in pull job for event "
						+ centerEvent + ". Aborted.");
			}
			ret = null;
		} else {
			IPushEvent[] events = owner.getEvents();

			int eventCount = events.length;

			// find center event
			int centerIndex = 0;
			// Matches by reference, not by equals.
			while (centerIndex < eventCount && centerEvent != events[centerIndex]) {
				centerIndex++;
			}

			if (centerIndex >= eventCount) {
				if (CoreLog.canLogW()) {
					CoreLog.w("[SocialJob] event for info-job is missing. Aborted.");
				}
				ret = null;
			} else {
				// collect events around the index
				Vector collector = new Vector();

				int leftIndex = centerIndex;
				int rightIndex = leftIndex + 1;
				int leftThreshold = centerIndex - maxDistance;
				int rightThreshold = centerIndex + maxDistance;
				IPushEvent tmpEvent;
				while (collector.size() < maxCount
						&& (leftIndex >= 0 || rightIndex < eventCount)) {
					if (leftIndex < leftThreshold || rightIndex > rightThreshold) {
						break;
					}
					if (leftIndex >= 0) {
						// add left event
						tmpEvent = events[leftIndex];
						if (collectDecider.collectEvent(tmpEvent)) {
							collector.addElement(tmpEvent);
						}
					}
					if (rightIndex < eventCount) {
						// add right event
						tmpEvent = events[rightIndex];
						if (collectDecider.collectEvent(tmpEvent)) {
							collector.addElement(tmpEvent);
						}
					}
					leftIndex--;
					rightIndex++;
				}

				// create array
				int collected = collector.size();
				// The result is an empty array when the decider rejects every event checked.
				ret = new IPushEvent[collected];
				for (int i = 0; i < collected; i++) {
					ret[i] = (IPushEvent) collector.elementAt(i);
				}
			}
		}

		return ret;
	}
	
	/**
	 * preExecute runs at most once until undoPreexecutionIfNecessary resets the flag.
	 */
	public void preExecuteIfNecessary() {
		if (!preExecuted) {
			preExecute();
			preExecuted = true;
		}
	}
	
	protected void undoPreexecutionIfNecessary() {
		if (preExecuted) {
			undoPreExecution();
			preExecuted = false;
		}
	}
	
	/**
	 * Both hooks do nothing here; subclasses override them.
	 */
	protected void preExecute() {}
	
	protected void undoPreExecution() {}
}
