/*
 * Re-fetches the comments of one event through the SocialInfoUpdateJob base class, then tells the
 * event's owning service that its comments changed. The fetch starts near the end of the current
 * comment list, and collectEvent matches only this job's event.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.IOException;

public class SocialJobPullComments extends SocialInfoUpdateJob {

	
	public SocialJobPullComments(SocialController fbController, IPushEvent event) {
		// The start offset keeps the last two known comments in range, floored at 0: 5 comments
		// start at 3, and 1 comment starts at 0. pullMaxAmount is set after the base constructor
		// runs, so it replaces whatever value the base gave it.
		super(fbController, event, true, Math.max((0), event.getSocialInfo().getComments().length-2), SocialClientConstants.DEFAULT_COMMENT_PULL_AMOUNT);
		pullMaxAmount = 1;
	}

	
	@Override
	public void doProcess(SocialWorker facebookWorker, IHttpRequestor httpRequestor) throws IOException, FacebookConnectionException {
		super.doProcess(facebookWorker, httpRequestor);
		
		Service service = (Service)socialController.getPushPluginController().getServiceToId(event.getSubscriptionId());

		if (service != null) {
			service.notifyListeners_changed((PushEvent)event, IEventListener.CHANGE_TYPE_COMMENTS);
		}
	}
	/**
	 * Returns true only when the given event equals the one this job was built for.
	 */
	public boolean collectEvent(IPushEvent toCollect) {
		return toCollect.equals(event);
	}


}
