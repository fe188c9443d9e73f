package com.valtevo.me.client_modules.shared.gui.social;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.trax.shared.io.IHttpRequestor;

public interface ISocialController {

	/**
	 * Login type codes, where 0 means unknown. getLastLogin and setLastLoginTypeManually use the
	 * same byte form.
	 */
	public static final byte LOGIN_UNKNOWN = 0;
	public static final byte LOGIN_VALTEVO_NICK = 1;
	public static final byte LOGIN_FACEBOOK = 2;

	/**
	 * Listeners get the whole status on every change, including after requestMoreComments
	 * responses arrive.
	 */
	public void addStatusListener(ISocialStateListener aListener);

	public void removeStatusListener(ISocialStateListener aListener);

	public String getFacebookLoginURL(String aCallbackURLFragment, boolean aForWriteAccess);

	/**
	 * @param aWriteAccess
	 * @return permissions needed for reading or writing
	 */
	public String getLoginPermissions(boolean aWriteAccess);

	public String fetchFacebookAppId();

	public ISocialStatus getStatus();

	/**
	 * 
	 * @param aURL
	 * @param aVia
	 * @return true, if URL contained valid facebook authentication redirect data, false, otherwise
	 */
	public boolean interpretFbLoginRedirect(String aURL, IHttpRequestor aVia);

	public void setAccessToken(String aAccessToken, IHttpRequestor aVia);

	public IContact getLocalFbContact();

	/**
	 * attendState is a byte, as are the ATTEND_STATE_* constants in ISocialInfo.
	 */
	public void attend(IPushEvent pe, byte attendState);

	public void checkin(IPushEvent pe, String aServiceType);

	/**
	 * Calling this method will cause the social controller to retrieve more facebook comments asynchronously.
	 * If facebook responds, all social status listeners will be updated. If not so, nothing
	 * will happen here.
	 */
	public void requestMoreComments(IPushEvent aEvent);

	/**
	 * Posts a comment to the given event
	 * @param comment the comment text
	 */
	public void postComment(IPushEvent aEvent, String comment,
			boolean anonymous, byte aVisibilityId);

	public void likeEvent(IPushEvent inaPushEvent, boolean isLike,
			boolean silent);

	public String getWallPageURL(IPushEvent apEvent);

	public String getProfilePageURL(IEventComment comment);

	public String getMyProfileURL();

	/**
	 * @param c comment struct
	 * @return true if it is a your own facebook comment
	 */
	public boolean isCommentFromLocalUser(IEventComment c);

	public IContact getContactByID(String aID);

	public IContact getContact(IEventComment c);

	/**
	 * Logs out of facebook only, while the Valtevo nickname has its own setter and getter.
	 */
	public void fbLogout();

	/**
	 * Takes a login type byte, as listed in the LOGIN_* constants above.
	 */
	public void setLastLoginTypeManually(byte val);

	/**
	 * Specifies the callback that should be called when logging in to facebook
	 * fails in some ways. If not specified no callback is called.
	 * @param notifier
	 */
	public void setSocialNotifier(ISocialErrorNotifier notifier);

	public void markCommentAsSpam(IPushEvent event, IEventComment fbComment);

	public void setValtevoNickName(String aNickName);

	public String getValtevoNickName();

}
