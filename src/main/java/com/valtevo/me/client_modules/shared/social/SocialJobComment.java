/*
 * Posts a user's comment on a push event and shows it locally before the network call finishes.
 * The constructor builds a local EventComment with the login id for the chosen login type, the
 * current time and the message. preExecute adds this comment to the event's SocialEventInfo and
 * tells the owning channel that comments changed. undoPreExecution removes the same comment and
 * notifies again. doProcess sends the comment through the social layer, and a JSONException puts
 * the job back on the worker's queue after a delay.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;

import java.io.IOException;

public class SocialJobComment extends SocialJob {

	private final IPushEvent event;
	private final String message;
	private final byte loginType;
	private final boolean alsoPostToWall;
	
	/**
	 * Built once in the constructor and shared by preExecute and undoPreExecution, so the object
	 * that undo removes is the same one that was added.
	 */
	private final EventComment nuComment;
	
	public SocialJobComment(SocialController socialController, IPushEvent event, String message, byte loginType, boolean alsoPostToWall) {
		super(socialController);
		this.event = event;
		this.message = message;
		this.loginType = loginType;
		this.alsoPostToWall = alsoPostToWall;
		
		nuComment = EventComment.createNewLocalComment(loginType);
		nuComment.setFromID(socialController.getLoginId(loginType));
		long currentMillis = System.currentTimeMillis();
		nuComment.setTimeStamp(currentMillis);
		nuComment.setMessage(message);
	}

	@Override
	protected boolean readyForProcessing() {
		return true;
	}

	@Override
	public void preExecute() {
		SocialEventInfo facebookInfo = (SocialEventInfo)event.getSocialInfo();
		facebookInfo.addLocalComment(nuComment);
		
		// The owning channel is looked up by the event's subscription id; if none is registered,
		// the local comment still changes but no listener is told.
		CoreChannel owner = (CoreChannel)socialController.getPushPluginController().getServiceToId(event.getSubscriptionId());
		if(owner!=null)
			owner.notifyListeners_changed((PushEvent)event, IEventListener.CHANGE_TYPE_COMMENTS);
	}

	@Override
	protected void undoPreExecution() {
		SocialEventInfo facebookInfo = (SocialEventInfo)event.getSocialInfo();
		facebookInfo.removeLocalComment(nuComment);
		
		CoreChannel owner = (CoreChannel)socialController.getPushPluginController().getServiceToId(event.getSubscriptionId());
		if(owner!=null)
			owner.notifyListeners_changed((PushEvent)event, IEventListener.CHANGE_TYPE_COMMENTS);
	}
	
	public void doProcess(SocialWorker facebookWorker, IHttpRequestor httpRequestor) throws IOException, FacebookConnectionException {
		// facebook comments wait until the user id is known
		if(loginType==ISocialController.LOGIN_FACEBOOK && rescheduledForUserID(facebookWorker))
			return;
		
		try {
			Login fbLogin = (Login)socialController.getLocalFbContact();

			String succMessage = socialController.getSocialLayer().postComment(event,message,alsoPostToWall, fbLogin.getAccessToken(), fbLogin.getID(), socialController.getValtevoNickName(), DefaultOptions.LANGUAGE_CODE,socialController.getPushPluginController().getUserName(), loginType,((SocialStatus)socialController.getStatus()).getFetchedAppId());
			// A non-null string returned by postComment is passed to notifyGeneralFail; a null
			// result reports nothing.
			if(succMessage!=null)
				socialController.notifyGeneralFail(succMessage);
		} catch (JSONException e) {
			if(CoreLog.canLogW()) CoreLog.w("[FacebookCommentJob] JSONException when executing job "+this+": "+e.getMessage()+". Rescheduled!");
			
			// The job re-queues itself after JSON_EXCEPTION_RETRY_DELAY; the local comment added
			// in preExecute stays visible while it waits.
			facebookWorker.addJobLater(this, SocialClientConstants.JSON_EXCEPTION_RETRY_DELAY);
		}
	}

	public boolean needsFbConnection() {
		// A Facebook connection is needed only when both hold: the login is Facebook and the
		// comment also goes to the wall.
		return loginType==ISocialController.LOGIN_FACEBOOK && alsoPostToWall;
	}

	public boolean needsAppId() {
		return true;
	}

	protected boolean needsUserId() {
		return false;
	}
	

}
