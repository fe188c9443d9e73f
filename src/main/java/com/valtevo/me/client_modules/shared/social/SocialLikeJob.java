/*
 * Applies a like or unlike to an event locally at once, then sends it through the social layer.
 * preExecute changes the like state and the overall count and marks the like as set locally, then
 * notifies the owning channel. The changedByPreExecute flag lets undoPreExecution reverse only a
 * change this job made itself. doProcess calls likeFBEvent, and a JSONException puts the job back
 * on the queue after a delay.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;

import java.io.IOException;

public class SocialLikeJob extends SocialJob {

	private final IPushEvent event;
	private final boolean nowLiked;
	private final boolean postToOwnWall;
	/**
	 * True only while this job's preExecute has changed the state and no undo has run yet;
	 * undoPreExecution checks it and then clears it.
	 */
	private boolean changedByPreExecute;
	
	
	
	public SocialLikeJob(SocialController fbController, IPushEvent event, boolean nowLiked, boolean postToOwnWall) {
		super(fbController);
		this.event = event;
		this.nowLiked = nowLiked;
		this.postToOwnWall = postToOwnWall;
	}

	
	protected boolean readyForProcessing() {
		return true;
	}

	
	public void preExecute() {
		SocialEventInfo facebookInfo = (SocialEventInfo)event.getSocialInfo();
		
		
		// if no change - don't notify listeners
		boolean wasLiked = (facebookInfo.getLikeState()==ISocialInfo.LIKE_STATE_LIKED);
		if(wasLiked==nowLiked)
			return;
		changedByPreExecute = true;
			
		facebookInfo.setLikeState( (nowLiked? ISocialInfo.LIKE_STATE_LIKED:ISocialInfo.LIKE_STATE_NOT_LIKED) );
		
		int likeCountOverall = facebookInfo.getLikeCountOverall();
		// After a like the count is at least 1, and after an unlike it is at least 0. For example,
		// liking at 4 gives 5, liking at 0 gives 1, and unliking at 0 stays at 0.
		facebookInfo.setLikeCountOverall(Math.max((nowLiked? 1:0), likeCountOverall+(nowLiked?1:-1)));
		
		facebookInfo.setLocalLikeSet(true);
		
		
		CoreChannel owner = (CoreChannel)socialController.getPushPluginController().getServiceToId(event.getSubscriptionId());
		if(owner!=null)
			owner.notifyListeners_changed((PushEvent)event, IEventListener.CHANGE_TYPE_UNSPECIFIED);
	}

	
	public void undoPreExecution() {
		SocialEventInfo facebookInfo = (SocialEventInfo)event.getSocialInfo();
		
		// if the state is no longer the one set by this job, the user has changed it again, so better not undo.
		boolean wasLiked = (facebookInfo.getLikeState()==ISocialInfo.LIKE_STATE_LIKED);
		// Undo runs only when preExecute really changed something and the state still equals
		// nowLiked. Otherwise a later change made by the user would be overwritten.
		if(!changedByPreExecute || wasLiked!=nowLiked)
			return;
		changedByPreExecute = false;
		
		// restore original like state (easy - it's the opposite of what it is now)
		facebookInfo.setLikeState( (nowLiked? ISocialInfo.LIKE_STATE_NOT_LIKED:ISocialInfo.LIKE_STATE_LIKED) );
		
		int likeCountOverall = facebookInfo.getLikeCountOverall();
		// restore original count. again, easy - it's restoring the opposite of what happened above
		facebookInfo.setLikeCountOverall(Math.max(0, likeCountOverall+(nowLiked?-1:1)));
		
		facebookInfo.setLocalLikeSet(false);
		
		
		CoreChannel owner = (CoreChannel)socialController.getPushPluginController().getServiceToId(event.getSubscriptionId());
		if(owner!=null)
			owner.notifyListeners_changed((PushEvent)event, IEventListener.CHANGE_TYPE_UNSPECIFIED);
	}
	
	
	
	public void doProcess(SocialWorker facebookWorker, IHttpRequestor httpRequestor) throws IOException, FacebookConnectionException {
		try {
			Login loginFB = (Login)socialController.getLocalFbContact();
			
			socialController.getSocialLayer().likeFBEvent(event, nowLiked, socialController.getPushPluginController().getUserName(),loginFB.getAccessToken(), loginFB.getID(), DefaultOptions.LANGUAGE_CODE, postToOwnWall);
		} catch (JSONException e) {
			if(CoreLog.canLogW()) CoreLog.w("[FacebookLikeJob] JSONException when executing like job "+this+": "+e.getMessage()+". Rescheduled!");
			
			// Re-queued after JSON_EXCEPTION_RETRY_DELAY; the optimistic like state set in
			// preExecute stays in place while the job waits.
			facebookWorker.addJobLater(this, SocialClientConstants.JSON_EXCEPTION_RETRY_DELAY);
			return;
		}
	}
	
	
	/**
	 * This text is what the JSONException warning in doProcess prints for the job.
	 */
	public String toString() {
		return "FacebookLikeJob: "+event.getHeadline()+" -> "+(nowLiked? "LIKE":"UNlike");
	}

	
	public boolean needsAppId() {
		return true;
	}

}
