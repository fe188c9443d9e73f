/*
 * Coordinates the client's social features: a Facebook login and a ValtevoMe nickname login, a
 * cache of contacts, comments marked as spam, and the user's own check-ins and attendances.
 * Network work is queued as jobs on a SocialWorker. Local state changes for check-ins and
 * attendances run as Runnables on the core single CPU thread under checkinLock. Every change of
 * login, app id or check-in state is pushed through the shared SocialStatus to the registered
 * state listeners. The constructor must be followed by init before jobs can run, because init
 * wires the requestor, content controller and storage. fetchFacebookAppId blocks on fetchAppIdLock
 * until appIdFetched wakes it or five waits time out.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.AnalyticsReporter;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.IDashboardFieldListener;
import com.valtevo.me.client_modules.shared.ISleepModeListener;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.pull_services.FriendsChannelPullJob;
import com.valtevo.me.client_modules.shared.content_aloqame.pull_services.FriendsCheckinsService;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialErrorNotifier;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.me.client_modules.shared.social_connect.SocialLayer;
import com.valtevo.me.shared.constants.FieldConstantsValtevoMe;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.me.shared.facebook.FacebookConstants;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.Semaphor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SocialController implements ISocialController, IDashboardFieldListener, IEventListener, ISleepModeListener {

	private SocialWorker worker;
	private ISocialErrorNotifier errorNotifier;
	private SocialStatus status;
	/**
	 * Registered ISocialStateListener instances, kept free of duplicates; every read and write
	 * synchronizes on this Vector.
	 */
	private Vector stateListeners;
	private Login loginValtevo;
	private Login loginFB;
	/**
	 * All known contacts keyed by their ID, including the local Facebook login and the local
	 * ValtevoMe contact.
	 */
	private Hashtable contactsCache;
	/**
	 * Subset of the cached contacts still waiting to be pulled, keyed by ID; entries leave when a
	 * complete contact is put or when getAndRemoveIncompleteContacts hands them out.
	 */
	private Hashtable incompleteContacts;
	/**
	 * Contacts whose pull failed, keyed by ID; within this class they are only added.
	 */
	private Hashtable failedContacts;
	/**
	 * Spam-marked comment IDs, each stored as both key and value so the table works as a set;
	 * persisted on every change.
	 */
	private Hashtable spamComments;
	/**
	 * The check-ins and attendances currently applied to events; replaced by
	 * updateCheckinAttendances and mutated in place by CheckinAgent and Attender, always under
	 * checkinLock.
	 */
	private CheckinAttendInfo latestCheckinAttendInfo;
	/**
	 * Highest transaction ID accepted from the dashboard field: -1 before any update, -2 after a
	 * discard; updates with a lower ID are ignored.
	 */
	private int lastCheckinTransactionId;
	/**
	 * Scratch buffer reused for event lookups; its contents are only meaningful inside a
	 * checkinLock block.
	 */
	private Vector tmpVector;
	private Hashtable tmpAddedCollector;
	private Hashtable tmpRemovedCollector;
	/** lock guarding latestCheckinAttendInfo and the scratch collections */
	private final Object checkinLock = new Object();
	
	/** lock used to wait for the app id fetch */
	private Semaphor fetchAppIdLock;
	private AppIdFetchJob appIdFetchJob;
	/** 1 hour (in mills) is target periodicity for friend checkin pulls */
	protected final static int FRIENDS_PULL_PERIODICITY = 1000 * 60 * 60;
	/** 15 minutes (in mills) since last friend pull needed for force pull on switching foreground: */
	protected final static int FRIENDS_CHANNEL_REPULL_DELAY = 1000 * 60 * 15;
	
	private PushPluginController ppc;
	private ValtevoMeContentController contentController;
	private IHttpRequestor httpRequestor;
	private IStorageHandler storageHandler;
	private SocialLayer facebookLayer;
	/**
	 * Time of the last friend pull triggered on wake-up or by the periodic task, used to throttle
	 * pulls on returning to foreground.
	 */
	private long lastAwake;
	private Runnable periodicFriendsPuller;
	/**
	 * Last mode passed to handleSleepModeChanged; the periodic puller reads it to skip pulls while
	 * it is 3.
	 */
	private byte lastSleepMode = 0;

	/**
	 * Registers this controller as an event listener with the push plugin controller right away,
	 * so events can reach it before init; the worker is created with a back reference to this
	 * controller.
	 */
	public SocialController(PushPluginController ppcontroller) {
		worker = new SocialWorker(this);
		status = new SocialStatus();
		stateListeners = new Vector();
		loginValtevo = new Login("", (byte) 1);
		loginFB = new Login("", (byte) 2);
		contactsCache = new Hashtable();
		incompleteContacts = new Hashtable();
		failedContacts = new Hashtable();
		spamComments = new Hashtable();
		latestCheckinAttendInfo = new CheckinAttendInfo();
		lastCheckinTransactionId = -1;
		fetchAppIdLock = new Semaphor();
		appIdFetchJob = new AppIdFetchJob(this);
		tmpAddedCollector = new Hashtable();
		tmpRemovedCollector = new Hashtable();
		tmpVector = new Vector();
		this.ppc = ppcontroller;
		ppc.addEventListener(this, null);
		facebookLayer = new SocialLayer(ppc);
	}

	/**
	 * Must run once after construction: content controller and requestor are stored first because
	 * the jobs and listeners set up below use them.
	 */
	public void init(IHttpRequestor httpRequestor, ValtevoMeContentController contentController, 
			IStorageHandler storageHandler, SingleCPUThread coreCpuThread) {
		this.contentController = contentController;
		this.httpRequestor = httpRequestor;
		facebookLayer.init(httpRequestor);
		worker.init(httpRequestor, coreCpuThread);
		// Restores logins, spam list and check-ins before registering for dashboard updates, so
		// the stored check-in state is applied before any fresh transaction arrives.
		loadStoredData();
		contentController.addDashboardFieldListenerAsynch(
				new short[]{FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_CHECKINATTENDS_SERVICES}, this);
		runConnectionTestCall();
		preFetchAppId(false);
		// The first friend pull is queued through the social controller held by ppc rather than
		// directly on this instance.
		SocialController sc = (SocialController) ppc.getSocialController();
		sc.addJob(new FriendsChannelPullJob(contentController, sc, 
				new PersonalService(FriendsCheckinsService.FRIENDS_CHANNEL_ID, 0)));
		lastAwake = System.currentTimeMillis();
		ppc.addSleepModeListener(this);
		// Runs on the worker every FRIENDS_PULL_PERIODICITY ms (one hour); it queues a friends
		// channel pull and resets lastAwake so a wake-up shortly afterwards does not pull again.
		periodicFriendsPuller = new Runnable() {
			public void run() {
				if (lastSleepMode != 3) {
					if (CoreLog.canLogV()) {
						CoreLog.log(ILogger.VERBOSE, "Scheduling periodic friend pull job");
					}
					addJob(new FriendsChannelPullJob(SocialController.this.contentController, SocialController.this, 
						new PersonalService(FriendsCheckinsService.FRIENDS_CHANNEL_ID, 0)));
					lastAwake = System.currentTimeMillis();
				}
			}
		};
		// Registered last, after lastAwake and the sleep mode listener are set, so the first
		// periodic run sees initialised timing state.
		worker.addPeriodicTask(periodicFriendsPuller, FRIENDS_PULL_PERIODICITY);
	}
	
	private void runConnectionTestCall() {
		worker.addJob(new FacebookConnectionTestJob(this), true);
	}
	
	private void preFetchAppId(boolean inFront){
		worker.addJob(appIdFetchJob, inFront);
	}
	
	/**
	 * Check-ins are persisted before the worker is shut down, so the in-memory state written is
	 * the latest one applied.
	 */
	public void shutDown() {
		ppc.removeEventListener(this);
		storeCheckinAndAttendings();
		worker.shutDown();
	}
	
	/**
	 * Does nothing unless the Facebook module is enabled; the update job is put at the front of
	 * the worker queue.
	 */
	public void updateSocialInfo(final IPushEvent event, final boolean forced) {
		if (DefaultOptions.ACTIVATE_FACEBOOK_MODULE) {
			final SocialInfoUpdateJob pullInfoJob = 
					new SocialInfoUpdateJob(this, event, forced, 0, 3);
			worker.addJob(pullInfoJob, true);
		}
	}

	/**
	 * creates a login URL for the fetched app ID with the login permissions of the current app.
	 * 
	 * @param withOfflinePermission also requests offline access
	 */
	public String getFacebookLoginURL (String redirectURL, boolean withOfflinePermission) {
		// May block the calling thread for up to 20 seconds while the app ID is fetched; the scope
		// list matches getLoginPermissions, and redirectURL is appended unencoded.
		final String fetchedAppID = fetchFacebookAppId();
		return withOfflinePermission ? 
				"https://graph.facebook.com/oauth/authorize?client_id=" + fetchedAppID + 
				"&display=touch&type=user_agent&scope=publish_stream,publish_checkins,user_checkins,friends_checkins,rsvp_event,create_event,user_events,offline_access&redirect_uri="+redirectURL :
					"https://graph.facebook.com/oauth/authorize?client_id=" + fetchedAppID + 
				"&display=touch&type=user_agent&scope=publish_stream,publish_checkins,user_checkins,friends_checkins,rsvp_event,create_event,user_events&redirect_uri="+redirectURL;
	}
	
	/** loads the stored logins, last login type, spam list and checkins/attendances */
	private void loadStoredData () {
		// The FB login is restored only when both token and user id are stored. It counts as
		// complete only if a picture URL was stored. Nicknames shorter than 2 characters are
		// dropped, the same rule setValtevoNickName applies.
		final IStorageHandler storage = getStorageHandler();
		final String loadedAccessToken = SocialStorageAdapter.loadFbAccessToken(storage);
		final String loadedUserID = SocialStorageAdapter.loadFbUserID(storage);
		if (loadedUserID != null && loadedAccessToken != null) {
			loginFB.setAccessToken(loadedAccessToken);
			loginFB.setUserID(loadedUserID);
			loginFB.setName(SocialStorageAdapter.loadFbUserName(storage));
			loginFB.setPictureUrl(SocialStorageAdapter.loadFbUserPic(storage));
			loginFB.setComplete(loginFB.getPictureUrl() != null);
			putLocalFbUserContact();
			notifyFacebookState(ISocialStatus.FACEBOOK_ONLINE);
		}
		String valtevoNickName = SocialStorageAdapter.loadValtevoNickName(storage);
		if (valtevoNickName != null && valtevoNickName.length() < 2) {
			valtevoNickName = null;
		}
		loginValtevo.setName(valtevoNickName);
		updateLocalValtevoContact();
		// Listeners are notified only when setLastLogin reports a change of the login type.
		if (status.setLastLogin(SocialStorageAdapter.loadLastLoginType(storage))) {
			notifyStatusListeners();
		}
		synchronized (spamComments) {
			SocialStorageAdapter.loadSpamList(storage, spamComments);
		}
		loadCheckinAndAttendings();
	}

	private void loadCheckinAndAttendings() {
		final CheckinAttendInfo storedData = SocialStorageAdapter.loadCheckinAttendInfo(getStorageHandler());
		// Worked example: a stored info with transaction ID 5 is applied as 4. At load time
		// lastCheckinTransactionId is still -1, so 4 passes the filter, and a later dashboard
		// value of 5 differs from the accepted ID and triggers a fresh update.
		if (storedData != null) {
			/** will make sure the next update will take priority over stored one.*/
			storedData.setTransactionID(storedData.getTransactionId()-1);
			updateCheckinAttendances(storedData);
		}
	}
	
	private void storeCheckinAndAttendings() {
		synchronized (checkinLock) {
			SocialStorageAdapter.storeCheckinAttendInfo(getStorageHandler(), latestCheckinAttendInfo);
		}
	}

	private void storeFBCredentials () {
		final IStorageHandler storage = getStorageHandler();
		SocialStorageAdapter.storeFbAccessToken(storage, loginFB.getAccessToken());
		SocialStorageAdapter.storeFbUserID(storage, loginFB.getID());
		SocialStorageAdapter.storeFbUserName(storage, loginFB.getName());
		SocialStorageAdapter.storeFbUserPic(storage, loginFB.getPictureUrl());
	}
	
	private void putLocalFbUserContact() {
		addOrUpdateContact(loginFB);
	}
	
	private void storeValtevoNickName(final String nuNickName) {
		SocialStorageAdapter.storeValtevoNickName(getStorageHandler(), nuNickName);
	}

	private void storeLastLoginType(byte loginType) {
		SocialStorageAdapter.storeLastLoginType(getStorageHandler(), loginType);
	}

	public IContact getLocalFbContact() {
		return loginFB;
	}

	public PushPluginController getPushPluginController() {
		return ppc;
	}
	
	public SocialLayer getSocialLayer() {
		return facebookLayer;
	}
	
	public ValtevoMeContentController getContentController() {
		return contentController;
	}

	/**
	 * Clears the fetched app ID so the next fetchFacebookAppId waits for a new one, queues that
	 * fetch at the back, then drops the access token and reports the invalid state to listeners
	 * and the error notifier.
	 */
	public void fbAuthenticationErrorOccurred(SocialJob facebookJob) {
		status.setFetchedAppId(null);
		notifyStatusListeners();
		preFetchAppId(false);
		loginFB.setAccessToken(null);
		notifyFacebookState(ISocialStatus.FACEBOOK_INVALID_ACCESS_TOKEN);
		notify(ISocialErrorNotifier.FB_AUTHENTICATION_INVALID, null);
	}

	/**
	 * Only TOO_FAR_AWAY gets its own error code; every other exception type is reported as
	 * GENERAL_FAIL with the exception message.
	 */
	public void fbJobFailed(SocialJob facebookJob, FacebookConnectionException e) {
		if (e.getType() == FacebookConnectionException.TOO_FAR_AWAY) {
			notify(ISocialErrorNotifier.TOO_FAR_AWAY, e.getMessage());
		} else {
			notify(ISocialErrorNotifier.GENERAL_FAIL, e.getMessage());
		}
	}
	
	protected void notifyFacebookState(final byte nuState) {
		status.setFacebookState(nuState);
		notifyStatusListeners();
	}

	protected void notifyGeneralFail (final String message) {
		final ISocialErrorNotifier en = errorNotifier;
		if (en != null) {
			en.notifyError(ISocialErrorNotifier.GENERAL_FAIL, message);
		}
	}

	/**
	 * The token is stored before the connection test job is queued, and listeners are told the
	 * state is online without waiting for that test.
	 */
	public void setAccessToken(final String token, final IHttpRequestor requestor) {
		loginFB.setAccessToken(token);
		storeFBCredentials();
		runConnectionTestCall();
		notifyFacebookState(ISocialStatus.FACEBOOK_ONLINE);
	}
	
	/** looks for "#access_token=" in the provided URL and sets the token found behind it. 
	 * @return always false
	 */
	public boolean interpretFbLoginRedirect(final String url, final IHttpRequestor requestor) {
		// Worked example: "x#access_token=abcd&expires_in=0" yields "abcd&expires_in=0", which is
		// at least 4 characters, and is cut at the first '&' to "abcd" before setAccessToken is
		// called.
		String token = null;
		if (url != null && url.length() >= "#access_token=".length()) {
			final String tokenKey = "#access_token=";
			int tkIndex = url.indexOf(tokenKey);
			// Requires at least two characters after the 14-character key; otherwise no token is
			// set.
			if (tkIndex >= 0 && 
					(tkIndex + tokenKey.length() + 1 < url.length())) {
				token = url.substring(tkIndex+tokenKey.length());
				// The length check applies before cutting, so "ab&cd" passes and becomes "ab"; an
				// '&' in the first position is not cut because the loop needs an index above 0.
				if (token.length() >= 4) {
					/** chop off any following parameters cause of "&"..*/
					while(token.indexOf('&') > 0) {
						token = token.substring(0, token.indexOf('&'));
					}
					setAccessToken(token, requestor);
				}
			}
		}
		return false;
	}
	
	/**
	 * sets user id, name and pictureURL. if picture url is null, the user is not completed for ValtevoMe.
	 * @param nuID
	 * @param userName
	 * @param userPic
	 */ 
	protected void setFBUser(final String nuID, final String userName, final String userPic) {
		// nuID must not be null. When the Facebook user ID changes, the old user's check-ins are
		// discarded, a fresh check-in update is queued and all contacts are queued for re-pulling
		// before the new identity is stored.
		if (loginFB != null && (! nuID.equals(loginFB.getID()))) {
			discardCheckinsAttendings();
			forceUpdateMyCheckinsAttends();
			forceRepullContacts();
		}
		loginFB.setUserID(nuID);
		loginFB.setName(userName);
		loginFB.setPictureUrl(userPic);
		loginFB.setComplete(userPic != null);
		putLocalFbUserContact();
		storeFBCredentials();
	}

	private void discardCheckinsAttendings() {
		synchronized (checkinLock) {
			// Setting -2 before applying an empty info lets that info pass the transaction filter
			// and makes any next dashboard transaction ID differ from the accepted one.
			lastCheckinTransactionId = -2;
			updateCheckinAttendances(new CheckinAttendInfo());
		}
	}

	/**
	 * The login fields are set to empty strings rather than null, and those empty values are
	 * written to storage so a restart sees the logged-out user.
	 */
	public void fbLogout() {
		discardCheckinsAttendings();
		loginFB.setAccessToken("");
		loginFB.setName("");
		loginFB.setUserID("");
		notifyFacebookState(ISocialStatus.FACEBOOK_INVALID_ACCESS_TOKEN);
		forceRepullContacts();
		storeFBCredentials();
	}
	
	public String getValtevoNickName() {
		return loginValtevo.getName();
	}
	
	/**
	 * The user ID is refreshed from ppc on every call, so the returned login always carries the
	 * current ppc user name.
	 */
	public Login getValtevoLogin() {
		loginValtevo.setUserID(ppc.getUserName());
		return loginValtevo;
	}

	/**
	 * Nicknames that are null or shorter than 2 characters are ignored without any change or
	 * notification.
	 */
	public void setValtevoNickName(final String nuNickName) {
		if (nuNickName != null && nuNickName.length() >= 2) {
			loginValtevo.setName(nuNickName);
			updateLocalValtevoContact();
			storeValtevoNickName(nuNickName);
		}
	}

	/** updates the contact cache entry for the local ValtevoMe user. */
	private void updateLocalValtevoContact() {
		// The local ValtevoMe contact is keyed by the ppc user name. Without a nickname of at least
		// 2 characters it is named "I". complete is only ever set to true here, never reset.
		Contact localContact = (Contact) getContactByID(ppc.getUserName());
		if (localContact == null) {
			localContact = new Contact(ppc.getUserName(), (byte) 1);
			localContact.setPictureUrl(null);
		}
		final String valtevoNickName = loginValtevo.getName();
		if (valtevoNickName != null && valtevoNickName.length() >= 2) {
			localContact.setName(valtevoNickName);
			localContact.setComplete(true);
		} else {
			localContact.setName("I");
		}
		addOrUpdateContact(localContact);
	}

	/**
	 * The type is written to storage only when it differs from the current one, the same condition
	 * that triggers the notification.
	 */
	public void updateAndStoreLastLoginType(final byte loginType) {
		if (status.setLastLogin(loginType)) {
			notifyStatusListeners();
			storeLastLoginType(loginType);
		}
	}
	
	/**
	 * publishes a comment to valtevoME.
	 * also notifies status listeners if last login has been updated.
	 */
	public void postComment(final IPushEvent event, final String message, final boolean postToWall, 
			final byte loginType) {
		// The last login type is updated even when the event is null and nothing gets posted.
		updateAndStoreLastLoginType(loginType);
		if (event == null) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[FacebookController] tried to comment on null event. Aborted.");
			}
		} else {
			worker.addJob(new SocialJobComment(this, event, message, loginType, postToWall), false);
			((AnalyticsReporter) ppc.getAnalyticsReporter()).reportComment(event, message);
		}
	}

	public void checkin(final IPushEvent event, final String optionalMessage) {
		if (event != null && canCheckIn(event)) {
			/** updates the local info on the core thread before the job checks in on Facebook */
			ppc.getTraXClient().getSingleCPUThread().execute(new CheckinAgent(event, optionalMessage));
			// The local state change and this network job run on separate threads, so the UI shows
			// the check-in without waiting for the Facebook call.
			worker.addJob(new CheckinJob(this, event, optionalMessage), false);
		}
	}

	/**
	 * Worked example: a switch to mode 0 after 20 minutes gives a delta of 1,200,000 ms, which
	 * exceeds the 900,000 ms of FRIENDS_CHANNEL_REPULL_DELAY, so a friend pull is queued and
	 * lastAwake is reset.
	 */
	public void handleSleepModeChanged(byte nuMode) {
		this.lastSleepMode = nuMode;
		final long timeDelta = (System.currentTimeMillis()-lastAwake);
		if (nuMode == 0 && timeDelta > FRIENDS_CHANNEL_REPULL_DELAY) {
			if (CoreLog.canLogV()) {
				CoreLog.log(ILogger.VERBOSE, "Scheduling automatic friend checkin update job, " +
						"time since last: "+(timeDelta/1000)+"s");
			}
			addJob(new FriendsChannelPullJob(contentController, this, 
					new PersonalService(FriendsCheckinsService.FRIENDS_CHANNEL_ID, 0)));
			lastAwake = System.currentTimeMillis();
		}
	}

	/**
	 * Like checkin, the local attendance state is set on the core thread while the job that sends
	 * it is queued on the worker.
	 */
	public void attend(final IPushEvent event, final byte attendType) {
		if (event != null && canAttend(event)) {
			ppc.getTraXClient().getSingleCPUThread().execute(new Attender(event, attendType));
			worker.addJob(new AttendJob(this, event, attendType), false);
		}
	}

	/**
	 * Only CHECKIN_OR_ATTENDABLE allows attending; canCheckIn below applies the same rule.
	 */
	private boolean canAttend(final IPushEvent event) {
		return ((event.getSocialInfo().canAttend() == ISocialInfo.CHECKIN_OR_ATTENDABLE));
	}

	private boolean canCheckIn(final IPushEvent event) {
		return event.getSocialInfo().canCheckin() == ISocialInfo.CHECKIN_OR_ATTENDABLE;
	}

	public void likeEvent(final IPushEvent event, final boolean nowLiked, final boolean alsoPostToWall) {
		if (event != null) {
			worker.addJob(new SocialLikeJob(this, event, nowLiked, alsoPostToWall), false);
		}
	}

	public void recheckFanState() {
		runConnectionTestCall();
	}

	/**
	 * errorNotifier is read once into a local so a concurrent setSocialNotifier cannot change it
	 * between the null check and the call.
	 */
	private void notify(final byte errorCode, final String message) {
		final ISocialErrorNotifier en = errorNotifier;
		if (CoreLog.canLogV()) {
			CoreLog.v("[FacebookController] notifying error " + errorCode + ", message: " + message);
		}
		if (en != null) {
			en.notifyError(errorCode, message);
		}
	}

	public void setSocialNotifier(final ISocialErrorNotifier errorNotifier) {
		this.errorNotifier = errorNotifier;
	}

	public ISocialErrorNotifier getFacebookNotifier() {
		return errorNotifier;
	}

	public void scheduleMe(final SocialJob jobToSchedule) {
		worker.addJob(jobToSchedule, false);
	}

	/**
	 * Marks every cached contact incomplete, then queues a pull job that works through them.
	 */
	private void forceRepullContacts() {
		synchronized (incompleteContacts) {
			incompleteContacts.putAll(contactsCache);
		}
		worker.addJob(new SocialJobPullContacts(this), false);
	}

	/**
	 * Contacts with a null ID are ignored; a complete contact replaces the cache entry and leaves
	 * the incomplete set, while an incomplete one is added to it.
	 */
	public void addOrUpdateContact(final Contact contact) {
		if (contact != null) {
			final String id = contact.getID();
			if (id != null) {
				contactsCache.put(id, contact);
				synchronized (incompleteContacts) {
					if (! contact.complete()) {
						incompleteContacts.put(id, contact);
					} else {
						if (incompleteContacts.containsKey(id)) {
							incompleteContacts.remove(id);
						}
					}
				}
			}
		}
	}

	/** @param comment the EventComment whose fromID should be used
	 * @return a contact if available for this comment, null for a null comment
	 */
	public IContact getContact(final IEventComment comment) {
		return comment != null ? (Contact) getContactByID(comment.getFromID()) : null;
	}

	public IContact getContactByID(final String fromID) {
		return (IContact) contactsCache.get(fromID);
	}

	/**
	 * Requires a non-null comment with a non-null fromID. Both the ValtevoMe user name and the FB id
	 * count as the local user.
	 */
	public boolean isCommentFromLocalUser(final IEventComment comment) {
		// Throws if the comment or its fromID is null.
		final String fromID = comment.getFromID();
		return fromID.equals(ppc.getUserName()) || fromID.equals(loginFB.getID());
	}

	/**
	 * Local effects come first: the ID is persisted as spam, the comment is removed from the event
	 * and listeners are notified, and only then is the server job queued.
	 */
	public void markCommentAsSpam(final IPushEvent event, final IEventComment toMark) {
		if (event != null && toMark != null) {
			final String spamID = ((EventComment) toMark).getID();
			synchronized (spamComments) {
				spamComments.put(spamID, spamID);
				SocialStorageAdapter.storeSpamCommentList(getStorageHandler(), spamComments);
			}
			final SocialEventInfo socialInfo = (SocialEventInfo) ((PushEvent) event).getSocialInfo();
			socialInfo.removeComment(spamID);
			final CoreChannel owner = (CoreChannel) ppc.getServiceToId(event.getSubscriptionId());
			if (owner != null) {
				owner.notifyListeners_changed((CoreResult) event, IEventListener.CHANGE_TYPE_COMMENTS);
			}
			final MarkCommentAsSpamJob job = new MarkCommentAsSpamJob(this, event, ((EventComment) toMark).getID());
			worker.addJob(job, false);
		}
	}

	public boolean isMarkedAsSpam(final String commentID) {
		synchronized (spamComments) {
			return spamComments.containsKey(commentID);
		}
	}

	/**
	 * Reads the size without the incompleteContacts lock, so the answer may change before the
	 * caller acts on it.
	 */
	public boolean hasIncompleteContacts() {
		return incompleteContacts.size() > 0;
	}

	/**
	 * Must be called with the incompleteContacts lock held; which contacts come first depends on
	 * the Hashtable enumeration order.
	 */
	private Vector getIncompleteContacts(final int pullSize) {
		final Vector ret = new Vector();
		final Enumeration elements = incompleteContacts.elements();
		// The size check runs before each add, so up to pullSize contacts are collected.
		while (elements.hasMoreElements() && ret.size() < pullSize) {
			ret.addElement(elements.nextElement());
		}
		return ret;
	}

	public Vector getAndRemoveIncompleteContacts(final int pullSize) {
		Vector ret;
		synchronized (incompleteContacts) {
			ret = getIncompleteContacts(pullSize);
			// Removes the handed-out contacts under the same lock as the selection, so two callers
			// never receive the same incomplete contact.
			for (int i = ret.size()-1; i >= 0; i--) {
				incompleteContacts.remove(((Contact) ret.elementAt(i)).getID());
			}
		}
		return ret;
	}

	/**
	 * Runs the pull on the calling thread instead of the worker, and only if the job reports it is
	 * ready.
	 */
	public void pullIncompleteContactsNow() {
		final SocialJobPullContacts pullContactsJob = new SocialJobPullContacts(this);
		if (pullContactsJob.readyForProcessing()) {
			try {
				pullContactsJob.doProcess(worker, httpRequestor);
			} catch (Exception e) {
				CoreLog.v("[FacebookController] Pulling of contacts failed. Fallback.");
				// Any exception during the pull sends the job to its tooManyTrials handling
				// instead of propagating.
				pullContactsJob.tooManyTrials(worker);
			}
		}
	}

	/** remembers a contact whose pulling failed */
	public void addFailedPullContact(Contact nowContact) {
		// Throws if the contact or its ID is null, since Hashtable rejects null keys.
		synchronized (failedContacts) {
			failedContacts.put(nowContact.getID(), nowContact);
		}
	}

	/**
	 * Any login type other than LOGIN_FACEBOOK yields the ppc user name.
	 */
	public String getLoginId(final byte loginType) {
		final String id;
		switch (loginType) {
			case ISocialController.LOGIN_FACEBOOK: {
				id = loginFB.getID();
				break;
			} default:
				id = ppc.getUserName();
				break;
		}
		return id;
	}
	
	public ISocialStatus getStatus() {
		return status;
	}

	/**
	 * Ignores listeners that are already registered, so each listener gets one callback per
	 * change.
	 */
	public void addStatusListener(final ISocialStateListener toAdd) {
		synchronized (stateListeners) {
			if (! stateListeners.contains(toAdd)) {
				stateListeners.addElement(toAdd);
			}
		}
	}

	public void removeStatusListener(final ISocialStateListener toRemove) {
		synchronized (stateListeners) {
			if (stateListeners.contains(toRemove)) {
				stateListeners.removeElement(toRemove);
			}
		}
	}
	
	/**
	 * Callbacks run while the listener Vector is locked, so adding or removing listeners from
	 * another thread waits until all have been called.
	 */
	private void notifyStatusListeners() {
		synchronized (stateListeners) {
			for (int i = 0; i < stateListeners.size(); i++) {
				((ISocialStateListener) stateListeners.get(i)).socialStateChanged(status);
			}
		}
	}

	public void requestMoreComments(IPushEvent event) {
		if (event != null) {
			// Comment pulls are put at the front of the worker queue, ahead of normal jobs.
			worker.addJob(new SocialJobPullComments(this, event), true);
		}
	}

	public void setLastLoginTypeManually(byte lastLogin) {
		updateAndStoreLastLoginType(lastLogin);
	}

	/**
	 * Example shape: base?uid=<id>&uidt=<type>&1_uid=<valtevo id>&2_uid=<fb
	 * id>&clat=<lat>&clng=<lng>. If the last login is neither 1 nor 2, "uid=" stays empty.
	 */
	public String getMyProfileURL() {
		final StringBuffer ret = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_USER_PROFILE_PAGE));
		ret.append('?').append("uid").append('=');
		final byte lastLoginType = getStatus().getLastLogin();
		final Login valtevoLogin;
		if (lastLoginType == ISocialController.LOGIN_VALTEVO_NICK) {
			// getValtevoLogin is used here so the ID written is the current ppc user name.
			valtevoLogin = getValtevoLogin();
		} else if (lastLoginType == ISocialController.LOGIN_FACEBOOK) {
			valtevoLogin = loginFB;
		} else {
			valtevoLogin = null;
		}
		if (valtevoLogin != null) {
			ret.append(valtevoLogin.getID());
			ret.append('&');
			ret.append("uidt");
			ret.append('=');
			ret.append(valtevoLogin.getIdType());
		}
		this.appendLocalLoginsAndPosition(ret);
		return ret.toString();
	}
	
	/**
	 * Appends both local IDs as "&1_uid=" and "&2_uid=", then the latest position as "&clat=" and
	 * "&clng="; without a known position a default Coord is written.
	 */
	private void appendLocalLoginsAndPosition(final StringBuffer ret) {
		ret.append('&');
		ret.append(1);
		ret.append('_');
		ret.append("uid");
		ret.append('=');
		ret.append(loginValtevo == null ? "" : getValtevoLogin().getID());
		ret.append('&');
		ret.append(2);
		ret.append('_');
		ret.append("uid");
		ret.append('=');
		ret.append(loginFB == null ? "" : loginFB.getID());
		Coord latestPosition = PushPluginController.instance().getLatestPosition();
		if (latestPosition == null) {
			latestPosition = new Coord();
		}
		ret.append("&clat=");
		ret.append(Utilities.getDelocalizedNumberString(latestPosition.getLat()));
		ret.append("&clng=");
		ret.append(Utilities.getDelocalizedNumberString(latestPosition.getLon()));
	}

	/**
	 * The profile owner comes from the comment's fromID and login ID type, followed by the local
	 * logins and position.
	 */
	public String getProfilePageURL(IEventComment iEventcomment) {
		final StringBuffer ret = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_USER_PROFILE_PAGE));
		final EventComment comment = (EventComment) iEventcomment;
		ret.append('?').append("uid").append('=');
		ret.append(comment.getFromID());
		ret.append('&');
		ret.append("uidt");
		ret.append('=');
		ret.append(comment.getLoginIdType());
		this.appendLocalLoginsAndPosition(ret);
		return ret.toString();
	}

	public String getWallPageURL(IPushEvent event) {
		String s = null;
		// Returns null unless the event's like state is known and it has at least one like or
		// comment.
		if (event != null && (
				(! (event.getSocialInfo().getLikeState() == ISocialInfo.LIKE_STATE_UNKNOWN)) &&
						(event.getSocialInfo().getLikeCountOverall() > 0 || event.getSocialInfo().getComments().length > 0))) {
			final StringBuffer ret = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_USER_PROFILE_PAGE));
			ret.append("?eventid=");
			try {
				ret.append(FacebookConstants.encodeEventId(event.getID()));
			} catch (IOException e) {
				CoreLog.e("[SocialController] IOException when encoding event id: "+e);
				// A failed event ID encoding yields null instead of a partial URL.
				return s;
			}
			// The position written as lat/lng is the device's latest position, and the same
			// position is appended again as clat/clng below.
			Coord eventPos = PushPluginController.instance().getLatestPosition();
			if (eventPos != null) {
				ret.append("&lat=");
				ret.append(Utilities.getDelocalizedNumberString(eventPos.getLat()));
				ret.append("&lng=");
				ret.append(Utilities.getDelocalizedNumberString(eventPos.getLon()));
			}
			appendLocalLoginsAndPosition(ret);
			s = ret.toString();
		}
		return s;
	}

	/**
	 * Accepts only the check-in and attendance services field carrying an IntField transaction ID;
	 * other IDs or formats are logged and dropped.
	 */
	public void handleDashboardField(short id, Field field) {
		if (CoreLog.canLogE()) {
			CoreLog.e("[SocialController] Dashboard update! "+id+", "+field);
		}
		if (id != FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_CHECKINATTENDS_SERVICES) {
			CoreLog.e("[SocialController] Got an unexpected update of dashboard field with id "+id+
					": "+field);
		} else {
			if (! (field instanceof IntField)) {
				CoreLog.e("[SocialController] Goat a dashboard update for (my) id"+id+
						" with wrong format: "+field);
			} else {
				final int nuTransactionID = ((IntField) field).getValue();
				if (nuTransactionID == lastCheckinTransactionId) {
					if (CoreLog.canLogV()) {
						CoreLog.v("[SocialController] Got an dashboard update but nothing changed. Aborted.");
					}
				} else {
					// The new ID is recorded before the job is queued, so any update carrying a
					// lower transaction ID is rejected by updateCheckinAttendances from now on.
					lastCheckinTransactionId = nuTransactionID;
					worker.addJob(new CheckinAttendUpdateJob(this, nuTransactionID), false);
				}
			}
		}
	}

	/**
	 * Queues a fetch for the currently accepted transaction ID, even if that ID has not changed.
	 */
	public void forceUpdateMyCheckinsAttends() {
		worker.addJob(new CheckinAttendUpdateJob(this, lastCheckinTransactionId), false);
	}
	
	public void updateCheckinAttendancesAsynch(final CheckinAttendInfo update) {
		final TraXClient traXClient = ppc.getTraXClient();
		// Without a TraX client the update is dropped silently.
		if (traXClient != null) {
			traXClient.getSingleCPUThread().execute(new UpdateAgent(update));
		}
	}

	/**
	 * Carries one CheckinAttendInfo onto the core single CPU thread so updateCheckinAttendances
	 * runs there.
	 */
	private class UpdateAgent implements Runnable {
		private final CheckinAttendInfo update;
		public UpdateAgent(final CheckinAttendInfo update) {
			this.update = update;
		}
		public void run() {
			updateCheckinAttendances(update);
		}
	};
	
	private void updateCheckinAttendances(final CheckinAttendInfo update) {
		// Only the transaction ID is compared; an update with the same ID as the accepted one is
		// still applied.
		if (update == null || update.getTransactionId() < lastCheckinTransactionId) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[SocialController] checkin update ignored, wrong transactionID: " + 
						(update == null ? "null" : String.valueOf(update.getTransactionId())) + 
						" instead of " + lastCheckinTransactionId);
			}
		} else {
			// The tmp collectors and tmpVector are shared scratch space, also used by
			// CheckinAgent, and are only touched inside blocks synchronized on
			// checkinLock.
			synchronized (checkinLock) {
				// The check-in delta between the current and the new info fills the two
				// collectors; matching events are marked checked in or not checked in, and their
				// channels are notified.
				tmpAddedCollector.clear();
				tmpRemovedCollector.clear();
				update.getCheckinsDelta(latestCheckinAttendInfo, tmpRemovedCollector, 
						tmpAddedCollector);
				final AContentController cc = ppc.getContentController();
				tmpVector.removeAllElements();
				// Only IDs that resolve to results in the content controller are updated here;
				// events that arrive later get their state from updateEventCheckinsAttendances.
				cc.getResultsWithIds(tmpAddedCollector, tmpVector);
				executeCheckinChanges(cc, tmpVector, true);
				tmpVector.removeAllElements();
				cc.getResultsWithIds(tmpRemovedCollector, tmpVector);
				executeCheckinChanges(cc, tmpVector, false);
				tmpAddedCollector.clear();
				tmpRemovedCollector.clear();
				// The same collectors are cleared and reused for the attendance delta: added
				// events take the attend state from the update, removed ones are reset to unset.
				update.getAttendancesDelta(latestCheckinAttendInfo, tmpRemovedCollector, 
						tmpAddedCollector);
				tmpVector.removeAllElements();
				cc.getResultsWithIds(tmpAddedCollector, tmpVector);
				executeAttendanceChanges(cc, tmpVector, update);
				tmpVector.removeAllElements();
				cc.getResultsWithIds(tmpRemovedCollector, tmpVector);
				unsetAttendances(cc, tmpVector);
				// Status and listeners are updated before the field is replaced; both happen
				// inside the lock, so no other checkinLock holder sees the old field after
				// notification.
				status.setLatestCheckinAttendInfo(update);
				notifyStatusListeners();
				latestCheckinAttendInfo = update;
			}
		}
	}

	/**
	 * Skips and logs any result that is not a PushEvent; channels are notified only when the
	 * owning channel is found.
	 */
	private static void unsetAttendances(AContentController cc, Vector toProcess) {
		final int l = toProcess.size();
		for (int i = 0; i < l; i++) {
			final Object nowObject = toProcess.get(i);
			if (! (nowObject instanceof PushEvent)) {
				CoreLog.e("[SocialController] Got an unexpected result when looking to remove attendances: "
						+ nowObject);
			} else {
				final PushEvent nowPushEvent = (PushEvent) nowObject;
				((SocialEventInfo) nowPushEvent.getSocialInfo()).setAttendanceState(
						ISocialInfo.ATTEND_STATE_UNSET);
				final CoreChannel nowOwnerChannel = cc.getChannelToIDobject(
						nowPushEvent.getSubscriptionIDobject());
				if (nowOwnerChannel != null) {
					nowOwnerChannel.notifyListeners_changed(nowPushEvent, IEventListener.CHANGE_TYPE_ATTENDINGS);
				}
			}
		}
	}

	/**
	 * Reads each event's new attend state from the update, not from the info currently stored.
	 */
	private static void executeAttendanceChanges(AContentController cc, Vector toProcess, 
			CheckinAttendInfo update) {
		final int l = toProcess.size();
		for (int i = 0; i < l; i++) {
			final Object nowObject = toProcess.get(i);
			if (! (nowObject instanceof PushEvent)) {
				CoreLog.e("[SocialController] Got an unexpected result when looking for attendance events: "
						+ nowObject);
			} else {
				final PushEvent nowPushEvent = (PushEvent) nowObject;
				((SocialEventInfo) nowPushEvent.getSocialInfo()).setAttendanceState(
						update.getAttendState(nowPushEvent.getID()));
				final CoreChannel nowOwnerChannel = cc.getChannelToIDobject(
						nowPushEvent.getSubscriptionIDobject());
				if (nowOwnerChannel != null) {
					nowOwnerChannel.notifyListeners_changed(nowPushEvent, IEventListener.CHANGE_TYPE_ATTENDINGS);
				}
			}
		}
	}

	private static void executeCheckinChanges(AContentController cc, Vector toProcess, 
			final boolean nowCheckedIn) {
		final byte nuCheckinState;
		if (nowCheckedIn) {
			nuCheckinState = ISocialInfo.CHECKIN_STATE_CHECKEDIN;
		} else {
			nuCheckinState = ISocialInfo.CHECKIN_STATE_NOT_CHECKEDIN;
		}
		// The log prefix is built only when verbose logging is on, so the loop logs nothing
		// otherwise.
		String checkinString = null;
		if (CoreLog.canLogV()) {
			if (nowCheckedIn) {
				checkinString = "[SocialController] Got a checkin for: ";
			} else {
				checkinString = "[SocialController] Removed a checkin for: ";
			}
		}
		final int l = toProcess.size();
		for (int i = 0; i < l; i++) {
			final Object nowObject = toProcess.get(i);
			if (! (nowObject instanceof PushEvent)) {
				CoreLog.e("[SocialController] Got an unexpected result when looking for checkin events: "
						+ nowObject);
			} else {
				final PushEvent nowPushEvent = (PushEvent) nowObject;
				if (CoreLog.canLogV()) {
					CoreLog.v(checkinString + nowPushEvent.getHeadline());
				}
				((SocialEventInfo) nowPushEvent.getSocialInfo()).setCheckinState(nuCheckinState);
				final CoreChannel nowOwnerChannel = cc.getChannelToIDobject(
						nowPushEvent.getSubscriptionIDobject());
				if (nowOwnerChannel != null) {
					nowOwnerChannel.notifyListeners_changed(nowPushEvent, IEventListener.CHANGE_TYPE_CHECKINS);
				}
			}
		}
	}
	
	/**
	 * Queues at the back of the worker queue, unlike the front-queued info and comment pulls.
	 */
	public void addJob(SocialJob job) {
		worker.addJob(job, false);
	}

	/**
	 * Records the attendance in the current info with the present time and shows it on the event
	 * at once, ahead of the server response.
	 */
	private class Attender implements Runnable {

		private final IPushEvent event;
		private final byte attendType;

		public Attender(IPushEvent event, byte attendType) {
			this.event = event;
			this.attendType = attendType;
		}

		public void run() {
			synchronized (checkinLock) {
				latestCheckinAttendInfo.addAttendance(event.getID(), 
						new CheckinAttendInfo.Attendance(System.currentTimeMillis(), attendType));
				((SocialEventInfo) event.getSocialInfo()).setAttendanceState(attendType);
				final CoreChannel owner = ppc.getContentController().getChannelToIDobject(
						((PushEvent) event).getSubscriptionIDobject());
				if (owner != null) {
					owner.notifyListeners_changed((PushEvent) event, IEventListener.CHANGE_TYPE_ATTENDINGS);
				}
			}
		}
	}

	/**
	 * Keeps at most one active check-in: every previously checked-in event is reset and the stored
	 * check-ins cleared before the new event is added.
	 */
	private class CheckinAgent implements Runnable {
		private final IPushEvent event;
		private final String optionalMessage;

		public CheckinAgent(IPushEvent event, String optionalMessage) {
			this.event = event;
			this.optionalMessage = optionalMessage;
		}

		public void run() {
			synchronized (checkinLock) {
				// Uses the shared tmpVector, which is safe here because the whole run holds
				// checkinLock.
				final Hashtable checkinIDs = latestCheckinAttendInfo.getCheckinIDs();
				tmpVector.removeAllElements();
				final AContentController cc = ppc.getContentController();
				cc.getResultsWithIds(checkinIDs, tmpVector);
				executeCheckinChanges(cc, tmpVector, false);
				latestCheckinAttendInfo.clearCheckins();
				latestCheckinAttendInfo.addCheckinEventID(event.getID());
				((SocialEventInfo) event.getSocialInfo()).setCheckinState(ISocialInfo.CHECKIN_STATE_CHECKEDIN);
				final CoreChannel owner = cc.getChannelToIDobject(
						((PushEvent) event).getSubscriptionIDobject());
				if (owner != null) {
					owner.notifyListeners_changed((PushEvent) event, IEventListener.CHANGE_TYPE_CHECKINS);
				}
				// Place name, time and comment are set after the event state change, so the status
				// listeners see the complete new check-in.
				latestCheckinAttendInfo.setUserCheckinPlaceName(event.getHeadline());
				latestCheckinAttendInfo.setCheckinTimeStamp(System.currentTimeMillis());
				latestCheckinAttendInfo.setCheckinComment(optionalMessage);
				status.setLatestCheckinAttendInfo(latestCheckinAttendInfo);
				notifyStatusListeners();
			}
		}

	}

	/**
	 * New events receive the locally known check-in and attendance state as they arrive.
	 */
	public void handleNewEvent(IPushEvent newEvent,	IService inService) {
		updateEventCheckinsAttendances(newEvent);

	}

	public void handleEventRemoved(IPushEvent removed, IService inService) {
		/** no action needed here.. */
	}

	/**
	 * Only sets states that the current info contains; an event without an entry keeps whatever
	 * state it already has.
	 */
	private void updateEventCheckinsAttendances(IPushEvent newEvent) {
		if (latestCheckinAttendInfo.eventHasCheckIn(newEvent.getID())) {
			((SocialEventInfo) newEvent.getSocialInfo()).setCheckinState(
					ISocialInfo.CHECKIN_STATE_CHECKEDIN);
		}
		if (latestCheckinAttendInfo.eventHasAttendancy(newEvent.getID())) {
			((SocialEventInfo) newEvent.getSocialInfo()).setAttendanceState(
					latestCheckinAttendInfo.getAttendState(newEvent.getID()));
		}
	}

	public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
		/** no action needed here.. */
	}

	public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, 
			IPushEvent[] newEvents) {
		// Only the new events are processed; removed events need no handling.
		for (int i = newEvents.length-1; i >= 0; i--) {
			updateEventCheckinsAttendances(newEvents[i]);
		}
	}
	
	/** synchronously fetches the FB app ID (current ValtevoMe app) - blocks for up to 20 seconds */
	public String fetchFacebookAppId() {
		final String fetchedAppId;
		// Fast path without the lock when an app ID is already known.
		if (status.hasFetchedAppId()) {
			fetchedAppId = status.getFetchedAppId();
		} else {
			// At most 5 waits of 4000 ms each, so the caller blocks for about 20 seconds at worst
			// before falling back.
			int trials = 0;
			synchronized (fetchAppIdLock) {
				while (! status.hasFetchedAppId()) {
					if (trials >= 5) {
						/** too many trials..*/
						break;
					} else {
						// Puts the fetch job at the front of the queue if it is not already
						// scheduled, so each wait has a fetch in flight.
						if (! appIdFetchJob.isScheduled()) {
							preFetchAppId(true);
						}
						trials++;
						try {
							// An interrupt ends this wait early and counts as one of the five
							// trials.
							fetchAppIdLock.waitS(4000L);
						} catch (InterruptedException e) {
						}
					}
				}
				if (status.hasFetchedAppId()) {
					fetchedAppId = status.getFetchedAppId();
				} else {
					// After all trials fail, the built-in DefaultOptions.BRAND_FB_APP_ID is
					// returned, and it is not stored in the status.
					fetchedAppId = DefaultOptions.BRAND_FB_APP_ID;
				}
			}
		}
		return fetchedAppId;
	}

	/** stores the fetched app ID and wakes up threads waiting for it */
	public void appIdFetched(String nuFetchedAppId) {
		// The status is set before waiters are woken, so the loop in fetchFacebookAppId finds the
		// ID when it rechecks.
		status.setFetchedAppId(nuFetchedAppId);
		synchronized (fetchAppIdLock) {
			fetchAppIdLock.notifyAllS();
		}
		notifyStatusListeners();
	}

	/**
	 * Returns the same scope lists that getFacebookLoginURL puts into the authorize URL.
	 */
	public String getLoginPermissions(boolean offlineAccess) {
		return offlineAccess ? "publish_stream,publish_checkins,user_checkins,friends_checkins,rsvp_event,create_event,user_events,offline_access"
							: 
							"publish_stream,publish_checkins,user_checkins,friends_checkins,rsvp_event,create_event,user_events";
	}

	/** use only with caution: an extra job for fetching the Facebook app ID.
	 * not scheduled if the fetch job is already scheduled. */
	public void scheduleAppIdPulling() {
		if (! appIdFetchJob.isScheduled()) {
			preFetchAppId(true);
		}
	}

	public IStorageHandler getStorageHandler () {
		// Fetched lazily from ppc with a check inside the lock; a null result is asked for again
		// on the next call.
		if (storageHandler == null) {
			synchronized (this) {
				if (storageHandler == null) {
					storageHandler = ppc.getStorageHandler();
				}
			}
		}
		return storageHandler;
	}
}
