package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.Sorter;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IScope;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.PartnerTransactionWebActionProperties;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Core implementation of a service, offering just the service's index, its
 * results, its name and its properties.
 * 
 */
public class Service extends CoreChannel implements IService {

	// -------------------------------------------------------
	//
	// PRIVATE & PROTECTED CONSTANTS & VARIABLES
	//
	// -------------------------------------------------------

	/**
	 * Shared empty array used as the initial list of partner collectors.
	 */
	private static PartnerCollector[] noPartnerCollectors = new PartnerCollector[0];

	/**
	 * A name for the service.
	 */
	protected String name = "";

	/**
	 * A query string to search the {@link AContentController} for new results
	 * upon its creation, i.e. reactively to new nodes.
	 */
	protected String reactiveQueryString = "";

	/**
	 * URL to an icon that has to be cached by the Controller core services to
	 * be locally accessible and provided as a cached InputStream.
	 */
	protected String iconURL = "";
	
	/**
	 * URL to an app-specific logo to show instead of the standard app-logo.
	 * TODO include in synchronizations and recaches!
	 * 
	 */
	protected String logoUrl = "";

	/**
	 * Window of unread filter in minutes
	 */
	protected int readRememberTimeMins = ValtevoMeClientConstants.DEFAULT_READ_REMEMBER_MINUTES;

	/**
	 * State of this service after having checked with the client-user. Default
	 * value is "state-change-confirmed" (value 1).
	 */
	protected byte serviceState = 1;

	/**
	 * URL that defines the configuration page for this service.
	 */
	private String configurationUrl = null;

	/**
	 * Flag defining whether the user may remove this feed (default is "can be
	 * removed").
	 */
	private boolean removable = true;

	/**
	 * If true, this channel will automatically be temporarily set to sleep-mode
	 * when the client executes a suspend-request. Of course, all
	 * non-autosuspend channels have to returned to sleep mode before a suspend
	 * is actually executed!
	 * 
	 * Default is true.
	 */
	private boolean autosuspendInSleepMode = true;

	/**
	 * The latest known unread state of all results. This is calculated
	 * implicitly as no result can ever be marked unread on the client!
	 */
	protected boolean isUnread = false;

	/**
	 * Flag to indicate that the unread state needs to be retrieved again.
	 */
	protected boolean readStateDirty = true;

	/**
	 * The service's synchronisation state at the last scan, at initialisation
	 * the value is 0.
	 */
	protected byte synching = 0;

	/**
	 * Number of child channels in each synchstate (OFF, ON or DEPENDANT).
	 */
	protected short[] childrenSynchs = new short[3];

	/**
	 * Marks the channel as to be rechecked for the list of partner programs
	 * contained in its own results!
	 */
	private boolean containedPartnerProgramsDirty = true;

	/**
	 * ShortArray containing all partner program ids, empty array when no
	 * programs are contained. Never contains program ids twice.
	 */
	private short[] lastContainedPartnerIDs = ReusableObjects.shortArrayDummy;

	/**
	 * Model-collected set of PartnerCollectors collecting the various programs
	 * contained any of the results of this channels so that, if all results are
	 * removed, the channel can clear the synchronised partner program list as
	 * well. If it is empty, this means that no partnerprogram-action is
	 * included in the channel.
	 * 
	 */
	private PartnerCollector[] partnerCollectors = noPartnerCollectors;

	/**
	 * In case this service is of type 2, this contains the current message.
	 * In all other cases this is null.
	 */
	private PushEvent persistentEvent;

	/**
	 * A user token (if available).
	 */
	private String userToken;

	/**
	 * Determines the type of the service.
	 */
	protected byte serviceType;

	/**
	 * Holds the time when the last change in this service was recorded.
	 */
	protected long lastChangeTime;

	protected String notificationString;

	/**
	 * The time when this service was last marked as no-longer unread!
	 */
	protected long lastAllReadTime;

	// ####################################################
	//
	// CONSTRUCTION
	//
	// ####################################################

	/**
	 * Create a new "live" service, a service that is created by the server, not
	 * by the purely reactive QueryService.
	 * 
	 * @param ID
	 *            The service's ID.
	 * @param contentController
	 *            Interface for all service configuration via indices etc.
	 */
	public Service(long ID, AContentController contentController) {
		super(ID, contentController);
	}

	/**
	 * Instantiate a new (local) service with purely local content (reactive
	 * content!).
	 * 
	 * @param contentController
	 */
	public Service(AContentController contentController) {
		super(contentController);
	}

	/**
	 * Installs a time sorter ordering events by descending reception time.
	 */
	@Override
	protected void initSorter() {
		super.initSorter();

		// override timesorter
		if (timeSorter == null) {
			// Installed only when the parent initialisation left no time sorter.
			timeSorter = new Sorter.IComparator() {
				@Override
				public byte aLargerB(Object a, Object b) {
					long aValue = ((PushEvent) a).getReceptionTime();
					long bValue = ((PushEvent) b).getReceptionTime();

					// Treats the older event as the larger one, so sorting puts the newest
					// reception time first: with a=100 and b=200 this returns 1, placing a after
					// b.
					return aValue < bValue ? (byte) 1 : (byte) (bValue < aValue ? -1
							: 0);
				}
			};
		}
	}

	// -------------------------------------------------------
	//
	// PUBLIC NON-INHERITED METHODS
	//
	// -------------------------------------------------------

	/*
	 * Implementation of IService
	 */

	/**
	 * This will return one of the {@code SERVICE_TYPE_*} values in {@link PBConstants}, e.g.
	 * {@link PBConstants#SERVICE_TYPE_REACTIVE_ONLY}, {@link PBConstants#SERVICE_TYPE_HYBRID} or
	 * {@link PBConstants#SERVICE_TYPE_PARA}.
	 */
	@Override
	public byte getServiceType() {
		return serviceType;
	}

	@Override
	public byte getServiceState() {
		return serviceState;
	}

	public String getReactiveQueryString() {
		return reactiveQueryString;
	}

	@Override
	public IPushEvent[] getEvents() {
		return (PushEvent[]) getResults();
	}

	@Override
	protected CoreResult[] getDirectResults() {
		if (serviceType == 2 && resultsCopyDirty) {
			// special case alert-message:

			// send always the persistent event that mirrors content from my
			// ContentService + add new results
			synchronized (results) {
				// For type 2 the persistent event takes slot 0 and the results shift up by one;
				// with 3 results the copy has length 4 and results fill slots 1 to 3.
				resultsCopy = new PushEvent[results.size() + 1];

				// my persistent event represents the latest content of my news
				// service
				if (persistentEvent == null)
					// create a fresh one
					persistentEvent = new ServiceEvent(this, contentController);

				resultsCopy[0] = persistentEvent;

				for (int i = 1, count = resultsCopy.length; i < count; i++)
					resultsCopy[i] = (PushEvent) results.elementAt(i - 1);

				// Later calls skip this rebuild until the flag is set again, for example by
				// setServiceType or setPersistentEvent.
				resultsCopyDirty = false;

				return resultsCopy;
			}
		} else
			return super.getDirectResults();
	}

	@Override
	public int getOverallEventCount() {
		// The extra one counts the persistent event that getDirectResults puts in front of the
		// results for type 2.
		return serviceType == 2 ? super
				.getOverallResultsCount() + 1 : getOverallResultsCount();
	}

	@Override
	public String getIconUrl() {
		return iconURL;
	}

	public void setIconUrl(String iconURL) {
		this.iconURL = iconURL;
	}

	// -------------------------------------------------------
	//
	// PUBLIC SET/GET METHODS
	//
	// -------------------------------------------------------

	@Override
	public IPushEvent getEvent(String id) {
		IPushEvent ret = (IPushEvent) getResult(id);

		// The persistent event is not held in results, so getResult cannot find it and it is
		// matched by ID here.
		if (ret == null) {
			// check if persistent event matching
			if (persistentEvent != null
					&& persistentEvent.getID().equals(id))
				ret = getPersistentEvent();
		}

		return ret;
	}

	@Override
	public boolean isUnread() {
		if (readStateDirty)
			estimateReadState();

		return isUnread;
	}

	/**
	 * Estimates whether this service is "read" or not.
	 */
	private void estimateReadState() {
		// The flag is cleared before computing, so the result stays cached until
		// setReadStateDirty, buildLocalEvent or setPersistentEvent set it again.
		readStateDirty = false;
		if (getServiceType() == PBConstants.SERVICE_TYPE_BUNDLE) {
			// alert-channels can't be read except, of course, when they have no
			// visible children with a lastChangeTime > the lastAllReadTime!
			Service[] subs = (Service[]) getChildServices();

			if (subs != null) {
				// channels with children can be read when all their children
				// are read.
				for (int i = 0; i < subs.length; i++) {
					// A child only makes this alert channel unread when the child changed after
					// this channel was last marked all-read.
					if (subs[i].isUnread()
							&& subs[i].lastChangeTime > lastAllReadTime) {
						isUnread = true;
						return;
					}
				}

				// Every branch of type 3 except an unread, newer child ends as read, including a
				// channel without children.
				isUnread = false;
			} else {
				// channels without children can only be considered "read" if we
				// set them as "read" explicitly
				isUnread = false;
			}
		} else {
			// reactive content detected, check whether any non-read
			// PushEvents are included currently
			long latestReceptionDate;

			synchronized (results) {
				// Starting from lastChangeTime keeps an earlier recorded change counting, but an
				// empty result list resets it to 0, so an empty service always ends up read.
				latestReceptionDate = lastChangeTime;

				if (results.isEmpty())
					latestReceptionDate = 0;
				else {
					for (int i = results.size() - 1; i >= 0; i--) {
						final PushEvent currentEvent = (PushEvent) results
								.elementAt(i);

						long receptTime = currentEvent.getReceptionTime();
						if (!currentEvent.getRead()
								&& receptTime > latestReceptionDate)
							latestReceptionDate = receptTime;
					}
				}

				// With lastAllReadTime 1000 and an unread event received at 1500, the service is
				// unread and lastChangeTime moves to 1500; if every event is read and
				// lastChangeTime is 800, it is read.
				if (latestReceptionDate > lastAllReadTime) {
					lastChangeTime = latestReceptionDate;
					isUnread = true;
				} else
					isUnread = false;
			}
		}
	}

	/**
	 * Set the given reappeared result to the freshest content that it is
	 * carrying and mark it as NOT-READ!
	 */
	@Override
	protected void resultReappeared(CoreResult prevResult, ClientUserEvent update) {
		final PushEvent preEvent = (PushEvent) prevResult;
		// The adoption branch runs when contentEquals returns false for the update.
		boolean changed = !prevResult.contentEquals(update);
		boolean wasOutdated = preEvent.isOutdated();
		boolean notifiedAbout = false;

		if (changed) {
			// sync all values from update
			preEvent.adoptValues(update);

			// set new reception date of content
			preEvent.setReceptionTime(System.currentTimeMillis());

			// if we are not events-locked, this is the new version of the event
			// and we have to make it visible and notify about it, provided it
			// is not in the readbuffer!
			final boolean needsNotify = !((ValtevoMeContentController) contentController)
					.alreadyInReadBuffer(preEvent);

			// since we already adopted all values, we can simply set the
			// outdated flag to false
			preEvent.setOutdated(false);
			// set it to unread and notify
			if (needsNotify) {
				preEvent.setRead(false);
				notifyListeners_changed(preEvent, IEventListener.CHANGE_TYPE_UNSPECIFIED);
				notifiedAbout = true;
			}

			resortNowIfNecessary();
		}

		// check if the operation may have resulted in a de-outdating without
		// any other listener having being notified about the change.
		if (wasOutdated && !notifiedAbout) {
			preEvent.setOutdated(false);
			notifyListeners_changed(preEvent, IEventListener.CHANGE_TYPE_UNSPECIFIED);
		}
	}

	/**
	 * Build a set of Push-Event-related properties for this service.
	 */
	@Override
	protected CoreResult buildLocalEvent(ClientUserEvent toProcess) {
		// create generic event
		PushEvent ret = (PushEvent) super.buildLocalEvent(toProcess);

		ret.setPinned(false);

		// An event read before stays read, and its read-buffer entry is renewed for
		// readRememberTimeMins; the default of 20160 minutes is 14 days.
		if (((ValtevoMeContentController) contentController)
				.alreadyInReadBuffer(ret)) {
			// already read before
			ret.setRead(true);
			((ValtevoMeContentController) contentController)
					.updateReadBuffer(ret, readRememberTimeMins);
		} else {
			// default selection
			readStateDirty = true;
			ret.setRead(false);
		}

		// check if this is a reappearing result that needs its original
		// reception time set!
		final long originalReceptionDate = ((ValtevoMeContentController) contentController)
				.getOriginalReceptionDate(ret);
		// A positive original date means this event was seen before; restoring it keeps the event
		// at its old place in the time sort.
		if (originalReceptionDate > 0)
			ret.setReceptionTime(originalReceptionDate);

		return ret;
	}

	/**
	 * Check whether the event contains a partner transaction web action
	 * (directly or within an action list) and call the appropriate method.
	 */
	private void processPartnerReferences(CoreResult pe, boolean added) {
		// An action list is unpacked one level deep only; a list nested inside is passed on as a
		// single action and ignored, since only ACTION_OPEN_BROWSER is checked.
		if (pe.getOnExecute().getActionType() == PBConstants.ACTION_LIST) {
			final Action[] acs = ((ActionList) pe.getOnExecute()).getActions();

			for (int i = acs.length - 1; i >= 0; i--) {
				checkActionForPartnerProgram(acs[i], added);
			}
		} else
			checkActionForPartnerProgram(pe.getOnExecute(), added);
	}

	private void checkActionForPartnerProgram(Action action, boolean added) {
		// check if this is partner-action
		if (action.getActionType() == PBConstants.ACTION_OPEN_BROWSER
				&& ((WebAction) action).getWebActionType() == PBConstants.WEB_ACTION_PARTNER_TRANSACTION) {
			// Such an action is cast to partner transaction properties; the counts depend on every
			// such action carrying a partner program ID.
			final short programID = ((PartnerTransactionWebActionProperties) ((WebAction) action)
					.getWebActionProperties()).getPartnerProgramID();

			if (added)
				// increment instance count or create new PartnerCollector
				incrementPartnerProgramCount(programID);
			else
				// decrease instance count
				decrementPartnerProgramCount(programID);
		}
	}

	private void incrementPartnerProgramCount(short partnerProgramID) {
		// Increment, decrement, the recheck and getContainedPartneringPrograms all lock on this
		// service, so the collector array and its counts change under one lock.
		synchronized (this) {
			for (int i = partnerCollectors.length - 1; i >= 0; i--) {
				final PartnerCollector current = partnerCollectors[i];

				if (current.partnerID == partnerProgramID) {
					// partner found, add another instance and invalidate (
					// maybe! )
					current.instances++;
					// Only the step from 0 to 1 changes the set of contained programs; collectors
					// are kept at 0 so a partner that returns reuses its entry.
					if (current.instances == 1)
						// the first instance went online, process and invalidate records
						setContainedPartnerProgramsDirty();

					return;
				}
			}

			// seems like the partner is still unknown to this service, add it!
			// instead of a vector use an expensive copy-rebuild for memory
			// savings
			final PartnerCollector[] nuCollectors = new PartnerCollector[partnerCollectors.length + 1];
			int count = partnerCollectors.length;
			for (int i = 0; i < count; i++)
				nuCollectors[i] = partnerCollectors[i];

			final PartnerCollector toAdd = new PartnerCollector(
					partnerProgramID);
			toAdd.instances = 1;

			// add at last position
			nuCollectors[count] = toAdd;

			partnerCollectors = nuCollectors;

			// process and invalidate records
			setContainedPartnerProgramsDirty();
		}
	}

	/**
	 * Indicate that after all add- and remove operations were done, this
	 * channel should recheck its contained partnerprogram ids!
	 */
	private void setContainedPartnerProgramsDirty() {
		// mark the list of contained partner programs to be recollected at the
		// next occasion!
		containedPartnerProgramsDirty = true;
	}

	private void decrementPartnerProgramCount(short partnerProgramID) {
		synchronized (this) {
			for (int i = partnerCollectors.length - 1; i >= 0; i--) {
				final PartnerCollector current = partnerCollectors[i];

				if (current.partnerID == partnerProgramID) {
					// partner found, lower instance count by one and
					// invalidate
					current.instances--;
					// Any decrement that leaves the count at or below zero marks the list dirty.
					if (current.instances <= 0)
						// the last remaining instances of this partner
						// disappeared, collect
						setContainedPartnerProgramsDirty();

					return;
				}
			}

			// An unknown partner gets no collector; the decrement is only logged.
			if (CoreLog.canLogW())
				CoreLog.w("[Service] WARNING: Tried to decrement count of unknown partner: "
						+ partnerProgramID + ". Ignored.");
		}
	}

	/**
	 * Add a new result to the result-cache and check its included Action for
	 * partner programs (if any).
	 */
	@Override
	public void addResult(CoreResult nuResult) {
		super.addResult(nuResult);

		// check contained actions for partnering programs
		processPartnerReferences(nuResult, true);
	}

	/**
	 * Adds all results to this service and processes partner program ids
	 * contained in their actions (if any).
	 */
	@Override
	public void addResults(CoreResult[] nuResults) {
		super.addResults(nuResults);

		for (int i = nuResults.length - 1; i >= 0; i--) {
			processPartnerReferences(nuResults[i], true);
		}
	}

	/**
	 * Marks the read state of this service and its ancestors dirty, forwards
	 * the events to the parent implementation and checks for updates in
	 * contained partner program ids. Ignored while the service state is 0.
	 */
	@Override
	protected void processReplaceEvents(ClientUserEvent[] allReplaceEvents) {
		// In state 0 replace events are dropped entirely and no read state or partner list is
		// touched.
		if (serviceState != 0) {
			// Marked dirty before the parent processes the events, for this service and every
			// bundle above it.
			setReadStateDirty();

			// let the parent-implementation do its work
			super.processReplaceEvents(allReplaceEvents);

			// check if the contained-partner-program-list had to be updated
			// after the replace events were processed!
			checkForPartneringProgramChanges();
		}
	}

	/**
	 * Processes the incoming event and rechecks the contained partner
	 * programs.
	 * 
	 * @param toProcess
	 */
	@Override
	public void processIncomingEvent(ClientUserEvent toProcess) {
		super.processIncomingEvent(toProcess);

		// check if the contained-partner-program-list had to be updated after
		// the event was processed!
		checkForPartneringProgramChanges();
	}

	/**
	 * Set this service and all its ancestors' read-state dirty!
	 */
	private void setReadStateDirty() {
		Service current = this;

		while (current != null) {
			current.readStateDirty = true;
			// getBundle returns null for the top-level service, which ends the walk.
			current = (Service) current.getBundle();
		}
	}

	/**
	 * Process a single request to remove a result broadcasted by the indexing
	 * module of this controller-channel.
	 * 
	 * @return true if the result was actually successfully removed.
	 */
	@Override
	protected boolean processRemoveRequest(CoreResult toRemove) {
		// we override this to collect the partner programs of the removed
		// result
		final boolean removed = super.processRemoveRequest(toRemove);

		// The partner count is lowered only when the result was really removed, keeping it matched
		// to the increments made on add.
		if (removed)
			// check if the result contained an action with partner program
			// information
			processPartnerReferences(toRemove, false);

		// check if the contained-partner-program-list had to be updated after
		// the remove events were processed!
		checkForPartneringProgramChanges();

		return removed;
	}

	/**
	 * Process all results and check for updated partner program ids included in
	 * their actions!
	 */
	protected void checkForPartneringProgramChanges() {
		// With no collectors the dirty flag stays set and nothing is published.
		if (containedPartnerProgramsDirty && partnerCollectors.length >= 1)
			// there are partner programs contained that have been removed/added
			// since the last synchronisation
			synchronized (this) {
				// check if there are still entries with counts >= 1
				final Vector collector = new Vector();
				int count = partnerCollectors.length;

				// collect all registered partners that have counts >= 1
				for (int i = 0; i < count; i++) {
					final PartnerCollector currentCollector = partnerCollectors[i];

					// synched PartnerProgram ids need (1) an instance count
					// > 0 and (2) to exist in the index (else it would lead to
					// non-resolvable mappings with ids added later)
					if (currentCollector.instances > 0
							&& ((ValtevoMeContentController) contentController)
									.hasPartneringProgram(currentCollector.partnerID))
						collector.addElement(currentCollector);
				}

				count = collector.size();

				short[] nuPartnerArray;
				// An empty result reuses the shared dummy array instead of allocating one.
				if (count == 0)
					nuPartnerArray = ReusableObjects.shortArrayDummy;
				else
					nuPartnerArray = new short[count];

				// Comparison is by position; collectors keep insertion order, so the same set
				// yields the same order. Old 5,7 against new 5,7 is unchanged; against new 7 the
				// lengths differ.
				boolean changed = count != lastContainedPartnerIDs.length;

				for (int i = 0; i < count; i++) {
					final short tmpID = ((PartnerCollector) collector
							.elementAt(i)).partnerID;

					// add to array
					nuPartnerArray[i] = tmpID;

					if (!changed)
						// check for change in element
						changed = tmpID != lastContainedPartnerIDs[i];
				}

				// this up-to-date is now
				containedPartnerProgramsDirty = false;

				if (changed) {
					// set updated list and my old and new partner arrays
					final short[] oldArray = lastContainedPartnerIDs;
					// The old array goes to the bundle so it can subtract these IDs before adding
					// the new ones.
					lastContainedPartnerIDs = nuPartnerArray;

					// notify
					((ValtevoMeContentController) contentController)
							.doNotifyChannelListeners_channelChanged(this);

					// do the same for the bundle
					final Service daddy = (Service) getBundle();
					if (daddy != null)
						daddy.recheckContainedPartnerPrograms(oldArray,
								nuPartnerArray);
				}
			}
	}

	/**
	 * Notify a bundle-channel that his child has a new set of partner programs!
	 * 
	 * @param oldArray
	 * @param nuArray
	 */
	protected void recheckContainedPartnerPrograms(short[] oldArray,
			short[] nuArray) {
		// remove old partners, add new ones and re-run recheck to notify,
		// possibly!
		int count = oldArray.length;
		// Old IDs are removed before new ones are added; an ID in both arrays drops and comes
		// back, and the final recheck compares the arrays, so it causes no notification on its
		// own.
		for (int i = 0; i < count; i++)
			decrementPartnerProgramCount(oldArray[i]);

		count = nuArray.length;
		for (int i = 0; i < count; i++)
			incrementPartnerProgramCount(nuArray[i]);

		// re-check and notify self, notification is only as a result of the
		// dirty-flag!
		checkForPartneringProgramChanges();

		// note that this method will then collect all channels thru the
		// ancestor channel stack!
	}

	/**
	 * Get all the ids of (cached) partner programs that this service has any
	 * partnering action to.
	 */
	@Override
	public short[] getContainedPartneringPrograms() {
		synchronized (this) {
			// The stored array is handed out directly; callers share it with this service.
			return lastContainedPartnerIDs;
		}
	}

	public void invalidatePartnerPrograms() {
		// Alert services (bundles) skip this.
		if (getServiceType() != PBConstants.SERVICE_TYPE_BUNDLE) {
			// invalidate all events in this channel, marking their partner
			// program id arrays as dirty and then check whether this channel
			// has any changed ids!

			synchronized (results) {
				for (int i = results.size() - 1; i >= 0; i--)
					((PushEvent) results.elementAt(i))
							.invalidateContainedPartnerPrograms();
			}

			// Forced dirty so the recheck runs even without add or remove; it still does nothing
			// when no collector exists.
			containedPartnerProgramsDirty = true;
			checkForPartneringProgramChanges();
		}
	}

	/**
	 * Sets the state of this service, clamped to the range 0 to 4.
	 * 
	 * @param nuServiceState
	 */
	public void setServiceState(byte nuServiceState) {
		// clamp the value into the accepted range
		if (nuServiceState < 0)
			serviceState = 0;
		else if (nuServiceState > 4)
			serviceState = 4;
		else
			serviceState = nuServiceState;

		// states above 1 keep the channel awake, otherwise it may sleep
		if (serviceState > 1)
			setAwakeLocks(ValtevoMeClientConstants.AWAKE_LOCK_NOTIFY_STATE);
		else
			clearAwakeLocks(ValtevoMeClientConstants.AWAKE_LOCK_NOTIFY_STATE);
	}

	/**
	 * Sets the type of this service, clamped to the range 0 to 4, and marks
	 * the results copy dirty.
	 * 
	 * @param nuServiceType
	 */
	public void setServiceType(byte nuServiceType) {
		// Marked dirty first, so the next getDirectResults rebuilds the copy for the new type.
		resultsCopyDirty = true;

		// clamp the value into the accepted range
		if (nuServiceType < 0)
			serviceType = 0;
		else if (nuServiceType > 4)
			serviceType = 4;
		else
			serviceType = nuServiceType;
	}

	/**
	 * Create a new query that gets rerun anytime a new node is received with or
	 * without content!
	 * 
	 * @param nuQueryString
	 */
	public void setReactiveQueryString(String nuQueryString) {
		reactiveQueryString = nuQueryString;
	}

	/**
	 * Gets the parent channel as a Service. Unlike {@link #getBundle()}, this
	 * version does not filter out the root channel.
	 * 
	 * @return The parent channel as Service or null.
	 */
	protected Service getParentService() {
		return (Service) getParentChannel();
	}

	/**
	 * Returns the specific bundling Service, or null if this is a top-level
	 * service.
	 */
	@Override
	public IService getBundle() {
		final CoreChannel parent = getParentChannel();
		// A parent with ROOT_CHANNEL_ID counts as no bundle, so services directly under that
		// channel are top-level.
		return parent == null || parent.getID() == AContentController.ROOT_CHANNEL_ID ? null
				: (IService) parent;
	}

	/**
	 * Retrieve the name of the service
	 * 
	 * @return The name of the service;
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Defines the name of this service. If null is passed, the service will be
	 * named "".
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getNotificationString() {
		return notificationString;
	}

	public void setNotificationString(String nuNotificationString) {
		this.notificationString = nuNotificationString;
	}

	/**
	 * Sets the URL to the configuration page of the feed. May be null to
	 * indicate that there is none.
	 */
	public void setConfigurationURL(String url) {
		this.configurationUrl = url;
	}

	/**
	 * Retrieves the URL to the configuration page of the feed or null if none
	 * was provided.
	 */
	@Override
	public String getConfigurationURL() {
		return configurationUrl;
	}

	/**
	 * Sets the user token for API calls to the feeds host.
	 */
	public void setUserToken(String nuUserToken) {
		userToken = nuUserToken;
	}

	/**
	 * Returns the user token for API calls to the hosts of this content
	 * service. May return null when none was given
	 */
	public String getUserToken() {
		return userToken;
	}

	/**
	 * Rate a feed as removable or not removable.
	 */
	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	/**
	 * @return true when this feed may be removed by the user, false otherwise.
	 */
	@Override
	public boolean isRemovable() {
		return removable;
	}

	/**
	 * Call to invalidate the current holding of results in this service. This
	 * results in a fresh-resort of  the results
	 * the next time someone wishes to enumerate them!
	 */
	@Override
	public void setSortingInvalid() {
		// Together with indexSortingDirty, a sorted position one below the controller's last
		// position ID forces a re-sort on the next enumeration.
		sortedWithPositionID = contentController.getLastPositionID() - 1;
		indexSortingDirty = true;
	}

	public int getReadRememberTimeMins() {
		return readRememberTimeMins;
	}

	public void setReadRememberTimeMins(int readRememberTimeMins) {
		this.readRememberTimeMins = readRememberTimeMins;
	}

	/**
	 * Get the persistent event of this service if it is a service of the special
	 * type "message alert".
	 */
	public PushEvent getPersistentEvent() {
		return persistentEvent;
	}

	/**
	 * If this is a "message alert", set this event as the latest message.
	 * 
	 * @param eventProps
	 *            The properties to configure the persistent event with.
	 * @param read
	 *            the read-state of the event
	 */
	public void setPersistentEvent(ClientUserEvent eventProps, boolean read) {
		// The persistent event takes its values from a temporary PushEvent built from the given
		// properties and this service's ID.
		persistentEvent = new ServiceEvent(this, contentController);
		persistentEvent.adoptValues(new PushEvent(eventProps, ID,
				contentController));
		persistentEvent.setReceptionTime(System.currentTimeMillis());
		persistentEvent.setRead(read);

		// definitely re-copy content to the results!
		resultsCopyDirty = true;

		// be dirty!
		readStateDirty = true;
	}

	/**
	 * Method to be called by the dashboard to notify me of the read-state of
	 * myself according to the dashboard.
	 * 
	 * @param nowRead
	 *            true if the dashboard has marked this channel as read, false
	 *            otherwise.
	 */
	public void setRead(boolean nowRead) {
		readStateDirty = false;

		if (nowRead) {
			// Marking read records the current time, which estimateReadState compares against;
			// marking unread leaves lastAllReadTime as it was.
			isUnread = false;
			lastAllReadTime = System.currentTimeMillis();
		} else
			isUnread = true;
	}

	/**
	 * See {@link #autosuspendInSleepMode}.
	 * 
	 * @param nuValue
	 *            true when this channel is an autosuspend channel
	 */
	public void setAutoSuspendInSleepMode(boolean nuValue) {
		// Awake lock bit 1 is held exactly while this channel does not autosuspend.
		if (nuValue)
			clearAwakeLocks(ValtevoMeClientConstants.AWAKE_LOCK_DONT_AUTOSUSPEND);
		else
			setAwakeLocks(ValtevoMeClientConstants.AWAKE_LOCK_DONT_AUTOSUSPEND);

		autosuspendInSleepMode = nuValue;
	}

	/**
	 * See {@link #autosuspendInSleepMode}.
	 * 
	 * @return true when this channel is an autosuspend channel
	 */
	public boolean getAutoSuspendInSleepMode() {
		return autosuspendInSleepMode;
	}

	/**
	 * This service's name followed by its ID in parentheses.
	 */
	@Override
	public String toString() {
		return name + " (" + ID + ")";
	}

	/**
	 * See {@link #lastAllReadTime}.
	 * 
	 * @return the last time when all results were marked as read!
	 */
	public long getLastAllReadTime() {
		return lastAllReadTime;
	}

	/**
	 * See {@link #lastAllReadTime}.
	 * 
	 * @param lastAllReadTime
	 *            the time when the dashboard set this channel as read!
	 */
	public void setLastAllReadTime(long lastAllReadTime) {
		this.lastAllReadTime = lastAllReadTime;
	}

	/**
	 * Only dashboard channels of type 1 or 2 can be required; their status is
	 * decided by the topmost bundle (or themselves if they have none).
	 */
	@Override
	public boolean isCurrentlyRequired(boolean inSleepMode) {
		// Only dashboard channels of type 1 or 2 can be required.
		boolean result = false;

		if (isDashboardChannel()
				&& (serviceType == 1 || serviceType == 2)) {
			// If it is connected to any other channel-hierarchy than the
			// dashboard-root-ancestor, then the appropriate status for this
			// function is always the container's status! else it is...

			// I am a dashboard-channel!

			// Find the top-parent of myself
			Service topLevelService = (Service) getBundle();

			if (topLevelService == null)
				// I am the container, decide about my own status
				result = isInActiveState(inSleepMode);
			else {
				// I am a contained channel-hierarchy (e.g. FeedService). Check
				// with the topmost container!

				while (topLevelService.getBundle() != null)
					topLevelService = (Service) topLevelService.getBundle();

				// now topLevelService is really the topmost-bundle of myself.
				if (topLevelService.isInActiveState(inSleepMode)
						|| (inSleepMode && this.hasAwakeLocks()))
					result = true;
			}
		}

		return result;
	}

	private boolean isInActiveState(boolean inSleepMode) {
		// State 0 is never active; in sleep mode only channels holding an awake lock are.
		return serviceState > 0
				&& (!inSleepMode || hasAwakeLocks());
	}

	// -------------------------------------------------------
	//
	// IChannelChangeListener-Implementation
	//
	// -------------------------------------------------------

	/**
	 * Validates the per-state child counts (rebuilding them if invalid) and
	 * sets this bundle to synch state 2 when any child is in state 1 or 2,
	 * otherwise to 0.
	 */
	private void updateBundleSynchState() {
		// check for errornous synchstates in the childarray.
		synchronized (childChannels) {
			int synchInfoCount = 0;
			for (int i = childrenSynchs.length - 1; i >= 0; i--) {
				synchInfoCount += childrenSynchs[i];
			}

			// The per-state counts must add up to the number of children; any mismatch triggers a
			// full recount.
			if (childChannels.size() != synchInfoCount) {
				if (CoreLog.canLogW())
					CoreLog.w("[Service] child-synchstate was invalid. Recomputing!");
				rebuildChildSynchState();
			}

			byte highestChildSynchState = 0;

			// A bundle reports 2 when any child is in state 1 or 2, else 0; it never reports 1
			// itself.
			if (childrenSynchs[2] > 0)
				// since we have a dependant children, we are synching dependant
				// as well!
				highestChildSynchState = 2;
			else if (childrenSynchs[1] > 0)
				// children synching on also make us synching dependant
				highestChildSynchState = 2;

			// setSynching updates parents (but not siblings or children)
			setSynching(highestChildSynchState);
		}
	}

	private void rebuildChildSynchState() {
		for (int i = childrenSynchs.length - 1; i >= 0; i--) {
			childrenSynchs[i] = 0;
		}

		// parse children for current synchstate
		CoreChannel[] children = getChildChannels();
		for (int i = children.length - 1; i >= 0; i--) {
			// Synch states are used as indices, so they must stay within 0 to 2.
			childrenSynchs[((Service) children[i]).getSynchState()]++;
		}
	}

	@Override
	public void addChildChannel(CoreChannel nuChild) {
		super.addChildChannel(nuChild);

		// add to synchlist
		childrenSynchs[((Service) nuChild).getSynchState()]++;

		updateBundleSynchState();
	}

	@Override
	public void removeChildChannel(CoreChannel childToRemove) {
		super.removeChildChannel(childToRemove);

		// remove from synchlist
		childrenSynchs[((Service) childToRemove).getSynchState()]--;

		updateBundleSynchState();
	}

	@Override
	public void replaceChildChannel(CoreChannel toBeReplaced,
			CoreChannel replacement) {
		super.replaceChildChannel(toBeReplaced, replacement);

		// del old state
		childrenSynchs[((Service) toBeReplaced).getSynchState()]--;
		// add updated state
		childrenSynchs[((Service) replacement).getSynchState()]++;

		updateBundleSynchState();
	}

	/*
	 * 
	 * Implementation of IService
	 * 
	 */
	@Override
	public IService[] getChildServices() {
		return (IService[]) getChildChannels();
	}

	@Override
	public IScope[] getScopes() {
		return getAllScopes();
	}

	@Override
	public byte getSynchState() {
		return synching;
	}

	/*
	 * 
	 * Implementation of ISynchronisable
	 * 
	 * 
	 */

	/**
	 * Inform the controller about my new status and propagate the state change
	 * to my bundle (if any).
	 */
	public void setSynching(byte nuState) {
		// make sure that we are not repeating ourselves
		if (synching != nuState) {
			// Propagation happens only on a real change, which stops repeated notifications up the
			// bundle chain.
			final byte oldState = synching;

			// set it
			synching = nuState;

			// notify
			((ValtevoMeContentController) contentController)
					.notifySynchStateChange(Service.this, nuState);

			if (isInBundle())
				((Service) getBundle()).setChildSynchStateChanged(Service.this,
						oldState, nuState);
		}
	}

	/**
	 * Called by my children upon switching their synching state to lets me update my own best estimate of how synching states behave for me.
	 * 
	 * @param child
	 * @param oldState
	 * @param nuState
	 */
	private void setChildSynchStateChanged(Service child, byte oldState,
			byte nuState) {
		synchronized (childChannels) {
			// The counts change under the same lock that updateBundleSynchState takes, so the sum
			// check does not see half an update.
			childrenSynchs[oldState]--;
			childrenSynchs[nuState]++;
		}
		updateBundleSynchState();
	}

	public boolean isInBundle() {
		// Uses the stored parent ID rather than the parent channel, excluding the same ID as
		// getBundle and also NO_PARENT_ID.
		return parentChannelID != AContentController.ROOT_CHANNEL_ID
				&& parentChannelID != AContentController.NO_PARENT_ID;
	}

	@Override
	protected int getType() {
		return getServiceType();
	}

	@Override
	public void serialize(CoreSerialisor s) throws IOException {
		super.serialize(s);
		
		// The write order and the string-length formats here must match deserialize field by
		// field.
		DataOutputStream outStream = s.getOut();
		
		// serviceType
		outStream.writeByte(serviceType);

		// name
		Util.writeIntLenString(outStream, name);

		// iconURL
		Util.writeIntLenString(outStream, iconURL);

		// reactiveQueryString
		Util.writeIntLenString(outStream, reactiveQueryString);

		// serviceState
		outStream.writeByte(serviceState);

		// is a index/top of a feed service!
		outStream.writeBoolean(true);

		// feedID
		outStream.writeLong(feedID);

		// removable
		outStream.writeBoolean(removable);

		// autosuspendInSleepMode
		outStream.writeBoolean(autosuspendInSleepMode);

		// readRememberTimeMins
		outStream.writeInt(readRememberTimeMins);

		// configuration URL
		outStream.writeBoolean(configurationUrl != null);
		if (configurationUrl != null) {
			// The configuration URL is written with a short length prefix, unlike the other
			// strings here.
			Util.writeShortLenString(outStream, configurationUrl);
		}

		// notification string
		outStream.writeBoolean(notificationString != null);
		if (notificationString != null)
			Util.writeIntLenString(outStream, notificationString);

		// user token
		outStream.writeBoolean(userToken != null);
		if (userToken != null)
			Util.writeIntLenString(outStream, userToken);

		// time of service.all read
		outStream.writeLong(lastAllReadTime);

		// persistent event
		outStream.writeBoolean(persistentEvent != null);
		if (persistentEvent != null) {
			persistentEvent.serialize(s);
			outStream.writeBoolean(persistentEvent.getRead());
		}

		// no available CORE channel integers
		outStream.writeBoolean(false);

		// no user color string
		Util.writeShortLenString(outStream, "");

		// no properties
		outStream.writeShort(0);
	}

	@Override
	public void deserialize(CoreSerialisor s) throws IOException {
		super.deserialize(s);
		
		DataInputStream inStream = s.getIn();
		
		// service. type
		serviceType = inStream.readByte();

		// name
		name = Util.readIntLenString(inStream);

		// iconURL
		iconURL = Util.readIntLenString(inStream);

		// reactiveQueryString
		reactiveQueryString = Util.readIntLenString(inStream);

		// serviceState
		setServiceState(inStream.readByte());

		// is a index/top of a feed service!
		inStream.readBoolean();

		// feedID
		feedID = inStream.readLong();

		// removable
		removable = inStream.readBoolean();

		// autosuspendInSleepMode (method calls to update the wake locks!)
		setAutoSuspendInSleepMode(inStream.readBoolean());

		// readRememberTimeMins
		readRememberTimeMins = inStream.readInt();

		// configuration URL
		if (inStream.readBoolean())
			configurationUrl = Util.readShortLenString(inStream);

		// notification string
		if (inStream.readBoolean())
			notificationString = Util.readIntLenString(inStream);

		// user token
		if (inStream.readBoolean())
			userToken = Util.readIntLenString(inStream);

		// time of service.all read
		lastAllReadTime = inStream.readLong();

		// persistent event
		if (inStream.readBoolean()) {
			// Restoring the persistent event replaces any existing one.
			persistentEvent = new ServiceEvent(this, contentController);

			inStream.readShort();

			persistentEvent.deserialize(s);
			persistentEvent.setRead(inStream.readBoolean());
		}

		// no available CORE channel integers currently
		inStream.readBoolean();

		// no user color string
		Util.readShortLenString(inStream);

		// no properties currently
		final short count = inStream.readShort();
		// Each property is stored as a short-length string and skipped here; serialize always
		// writes zero of them.
		for (int i = 0; i < count; i++) {
			Util.readShortLenString(inStream);
		}

		// indicate that sorting is currently not okay in case we have any
		// children
		setSortingInvalid();
	}

	/**
	 * A class to collect the stream encoded partner references for (1) providing a
	 * list of actually contained partner ids to any higher level of
	 * {@link Service}s and (2) speed up some partner-program-requests by
	 * providing a list of relevant service ids for any such request from a
	 * {@link Service}! A collector entity essentially holds a mapping from a
	 * {@link PartnerProgram} id to its contained instance count in this
	 * channel's list of results.
	 * 
	 */
	private final static class PartnerCollector {

		// -------------------------------------------------------
		//
		// PRIVATE & PROTECTED CONSTANTS & VARIABLES
		//
		// -------------------------------------------------------

		/**
		 * The ID of the program that this collector collects the instances of!
		 */
		public final short partnerID;

		/**
		 * A simple count of counted instances of said partner program.
		 */
		public int instances = 0;

		// -------------------------------------------------------
		//
		// CONSTRUCTION AND BEYOND
		//
		// -------------------------------------------------------

		/**
		 * Create a new partner collector for a specific partner program id!
		 * 
		 * @param partnerID
		 *            The ID of the actual PartnerProgram to which this instance
		 *            is assigned, i.e. registers the instances for!
		 */
		public PartnerCollector(short partnerID) {
			this.partnerID = partnerID;
		}

	} // end private class PartnerCollector

}
