/*
 * Refreshes the social info of an event together with nearby events of the same service in one
 * batched fetch. readyForProcessing checks the centre event with shouldRePullEvent. doProcess then
 * passes this job as the decider to pullEnvironment, so neighbours are chosen by the same test.
 * Each fetched info is merged into the event's own info with adaptToUpdate, and the owning
 * service's listeners are notified only for events whose info changed.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;

import java.io.IOException;

public class SocialInfoUpdateJob extends SocialJob implements SocialJob.ICollectEnvironmentDecider {
	
	/**
	 * Limits handed to pullEnvironment: at most this many events, within this many positions of
	 * the centre event.
	 */
	protected int pullMaxAmount = SocialClientConstants.INFO_PULL_JOB_MAX_SIZE;
	protected int pullMaxDistance = SocialClientConstants.INFO_PULL_JOB_MAX_DISTANCE;
	
	protected final IPushEvent event;
	private final int startCommentIndex;
	private final int commentCount;
	private final boolean forced;

	public SocialInfoUpdateJob(SocialController fbController, IPushEvent event, boolean forced, int startCommentIndex,
			int commentCount) {
		super(fbController);
		this.event = event;
		this.startCommentIndex = startCommentIndex;
		this.commentCount = commentCount;
		this.forced = forced;
	}
	
	@Override
	public boolean readyForProcessing() {
		boolean ready;
		if (!shouldRePullEvent(event, forced)) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[FacebookInfoUpdateJob] Job for " + event.getHeadline()
						+ " not executed: Still valid or not likable.");
			}
			ready = false;
		} else {
			ready = true;
		}
		return ready;
	}

	/**
	 * True when the job is forced, when the user is online now but the info was pulled while
	 * offline, or when the info is older than the validity time. An info that was never updated
	 * has time 0, so its age test passes.
	 */
	protected boolean shouldRePullEvent(IPushEvent event, boolean forced) {
		SocialEventInfo si = (SocialEventInfo) event.getSocialInfo();
		// re-pull if forced, if logged in now but pulled without login, or if outdated
		boolean loggedIn = (socialController.getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE);
		return (forced || (!si.getPulledWithLogin() && loggedIn)
				|| System.currentTimeMillis() - si.getLastUpdateTime() > SocialClientConstants.EVENT_INFO_VALIDITY_TIME);
	}
	
	@Override
	public void doProcess(SocialWorker facebookWorker, IHttpRequestor httpRequestor)
			throws IOException, FacebookConnectionException {
		Service owner = (Service) socialController.getPushPluginController().getServiceToId(
				event.getSubscriptionId());

		// get surrounding events
		IPushEvent[] toFetchEvents = pullEnvironment(
				event, pullMaxAmount, pullMaxDistance, this);
		
		// events are given
		if (toFetchEvents != null && toFetchEvents.length >= 1) {
			// fetch information
			try {
				// Captured before the fetch and stamped on every fetched info, so
				// shouldRePullEvent can later tell offline pulls apart.
				final boolean pulledWithLogin;
				if (ISocialStatus.FACEBOOK_ONLINE == socialController.getStatus().getFacebookState()) {
					pulledWithLogin = true;
				} else {
					pulledWithLogin = false;
				}
				
				Login fbLogin = (Login) socialController.getLocalFbContact();
				SocialEventInfo[] fetchedInfos = socialController.getSocialLayer().fetchFBInfo(
						toFetchEvents,
						socialController.getPushPluginController().getUserName(),
						socialController.getValtevoNickName(), fbLogin.getAccessToken(),
						fbLogin.getID(),
						DefaultOptions.LANGUAGE_CODE, startCommentIndex, commentCount,
						true, ((SocialStatus) socialController.getStatus()).getFetchedAppId());
				
				// Results pair with requested events by index, so a null result or any length
				// mismatch aborts without touching any info.
				if (fetchedInfos != null && fetchedInfos.length == toFetchEvents.length) {
					
					// Incomplete contacts are pulled before the merge loop starts.
					if (socialController.hasIncompleteContacts()) {
						try {
							socialController.pullIncompleteContactsNow();
						} catch (Exception e) {
							// only log problem -> will not stop execution of the info-pull
							CoreLog.w("[FacebookInfoUpdateJob] Pulling of ids failed: " + e
									+ ". Rescheduled.");
						}
					}
					
					int infoCount = fetchedInfos.length;
					// set fetched data if fetched
					long currentMillis = System.currentTimeMillis();
					
					for (int i = 0; i < infoCount; i++) {
						IPushEvent tmpEvent = toFetchEvents[i];
						SocialEventInfo tmpFBinfo = (SocialEventInfo) tmpEvent.getSocialInfo();
						// Every requested event gets the new time and login flag, even when its
						// fetched entry is null, so it counts as fresh until the validity time
						// passes again.
						tmpFBinfo.setLastUpdateTime(currentMillis);
						tmpFBinfo.setPulledWithLogin(pulledWithLogin);
						
						if (fetchedInfos[i] != null) {
							// GUI blocks are invalidated and listeners notified only when
							// adaptToUpdate reports a change.
							if (tmpFBinfo.adaptToUpdate(socialController, fetchedInfos[i])) {
								((PushEvent) tmpEvent).invalidateGuiContentBlocks();
								owner.notifyListeners_changed((CoreResult) tmpEvent,
										IEventListener.CHANGE_TYPE_UNSPECIFIED);
							}
						}
					}
				} else {
					if (CoreLog.canLogE()) {
						CoreLog.e("[FacebookInfoUpdateJob] Invalid response! Aborted.");
					}
				}
			} catch (JSONException e) {
				if (CoreLog.canLogW()) {
					CoreLog.w("[FacebookInfoUpdateJob] JSONexception: " + e
							+ ". Rescheduling.");
				}
				// Re-queues itself; the flag passed to addJob is true only for a forced job with
				// fewer than three trials.
				facebookWorker.addJob(this, forced && trials < 3);
			}
		} else {
			if (CoreLog.canLogV()) {
				CoreLog.v("[FacebookInfoUpdateJob] Nothing to pull. Aborted.");
			}
		}
	}

	@Override
	protected boolean announceFail() {
		return false;
	}
	
	/**
	 * Uses the job's own forced flag, so a forced job accepts every neighbour within the limits.
	 */
	public boolean collectEvent(IPushEvent event) {
		return shouldRePullEvent(event, forced);
	}
	
	public String toString() {
		return "SocialInfoJob "
				+ (forced ? "(forced)" : "(not forced)")
				+ " for center-event: " + event.getHeadline();
	}

	public boolean needsFbConnection() {
		return false;
	}

	/**
	 * Makes SocialJob.process reschedule this job until an app ID has been fetched; the fetch call
	 * passes that ID along.
	 */
	public boolean needsAppId() {
		return true;
	}
}
