/*
 * Decides which promo from the root channel is offered to the promo listeners, and when, using a
 * small state machine. The constructor registers a push-event listener. The first new event
 * removes that listener and, 30 seconds later on the worker thread, switches to waiting for a new
 * promo and runs the recheck. The recheck makes the first root result whose id is not in
 * hiddenPromos the current promo and notifies the listeners. Hiding the current promo clears it,
 * notifies its removal, rests for 20 seconds and then rechecks. New results under root children
 * also trigger rechecks, and hiddenPromos is saved and loaded through PromoStorageAdapter.
 */
package com.valtevo.me.client_modules.shared.promo;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.AContentStorageAdapter;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.IResultListenerMultiplexer;
import com.valtevo.me.client_modules.shared.content_core.ISortingListenerMultiplexer;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoController;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoInfo;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoListener;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Controls which promo is shown.<br>
 * 
 * States of the promo provider:<br>
 * <ul>
 * <li>0. Waiting for first event</li>
 * <li>1. Waiting in between promos</li>
 * <li>2. Waiting for next promo</li>
 * <li>3. showing promo</li>
 * </ul> 
 */
public class PromoController extends AContentController implements IPromoController {

	/**
	 * Values of the state field; only changeState assigns them after construction.
	 */
	private static final byte STATE_WAITING_FOR_FIRST_EVENT = 0;
	private static final byte STATE_WAITING_IN_BETWEEN_PROMOS = 1;
	private static final byte STATE_WAITING_FOR_NU_PROMO = 2;
	private static final byte STATE_SHOWING_PROMO = 3;
	
	private PushPluginController ppc;

	/**
	 * promoRechecker acts only in STATE_WAITING_FOR_NU_PROMO, so no promo can be chosen before the
	 * first push event and its 30 second delay.
	 */
	private byte state = STATE_WAITING_FOR_FIRST_EVENT;
	
	private IResultListenerMultiplexer multiplexer;
	
	/**
	 * Used as a set of hidden promo ids: each entry maps an id to itself, and loadStoredContent
	 * replaces the whole table.
	 */
	private Hashtable hiddenPromos = new Hashtable();
	
	/**
	 * Guarded by synchronizing on the Vector itself in add, remove and both notify loops.
	 */
	private Vector promoListeners = new Vector();
	
	/**
	 * Null while no promo is shown; set by promoRechecker and cleared by hidePromoInfo.
	 */
	private PromoInfo currentPromo;
	
	/*===================================================================*\
	 | 							INIT STUFF								 |
	\*===================================================================*/
	
	public PromoController(PushPluginController pushPluginController) {
		ppc = pushPluginController;
		// Must be registered before any event arrives, because leaving the first-event state
		// depends on this listener; firstEventReceived unregisters it.
		ppc.addEventListener(firstEventUnlocker, null);
	}
	
	/*===================================================================*\
	 | 						SAVE AND LOAD: ABSTRACT CLASS OH MY		 	 |
	\*===================================================================*/
	
	protected AContentStorageAdapter buildStorageAdapter(
			IStorageHandler storageHandler) {
		// storeContent and loadStoredContent cast storageAdapter to PromoStorageAdapter, which
		// holds only because this factory builds that type.
		return new PromoStorageAdapter(this, storageHandler);
	}
	
	/**
	 * Writes the hidden ids under their own key before the base class stores the channels.
	 */
	protected void storeContent() {
		((PromoStorageAdapter)storageAdapter).storeHiddenPromos(this.hiddenPromos);
		storeChannels();
	}

	protected void loadStoredContent() {
		// loadHiddenPromos returns a fresh table, empty if nothing was stored, so hiddenPromos is
		// not left null here.
		hiddenPromos = ((PromoStorageAdapter)storageAdapter).loadHiddenPromos();
		loadChannels();
	}

	/*===================================================================*\
	 | 						ANNOTATION STUFF							 |
	\*===================================================================*/
	
	@Override
	public CoreChannel doAnnotate(PersonalService nowAnnotated,
			JSONObject currentChannelJSON, boolean lastBulkMember) throws JSONException {
		/*
		 * SEE ABSTRACT CLASS.
		 * ------------------------
		 * 1. get channel!
		 * 2. probably check annotations needed
		 * 3. do annotation: basic and specific annotation
		 * 4. return
		 */
		PromoChannel ret = (PromoChannel)getChannelToId(nowAnnotated.getSubscriptionId());
		// A known subscription is only re-annotated; it is not added again.
		if  (ret != null) {
			basicAnnotation(ret, currentChannelJSON);
			specificAnnotation(ret, currentChannelJSON);
		} else {
			//subclass specific annotation
			int type = currentChannelJSON.optInt("type", Integer.MIN_VALUE);
			
			// An unknown subscription becomes a channel only if its JSON has type 7 and an
			// "external" object whose ext_type is 1; optInt gives 0 for a missing ext_type, so
			// such a channel is skipped and null is returned.
			if (type == 7 && type != Integer.MIN_VALUE
					&& currentChannelJSON.has("external")) {
				//ok, now we need to check if ext_type==1
				JSONObject external = currentChannelJSON.getJSONObject("external");
				
				if (external != null && external.optInt("ext_type") == 1) {
					//ok we want this -> a NEW PROMO CHANNEL!
					if (CoreLog.canLogV()) CoreLog.v("[PromoController] got a new promochannel!");
					ret = new PromoChannel(nowAnnotated.getSubscriptionId(), this);
					//store stuff
					basicAnnotation(ret, currentChannelJSON);
					boolean successfullyAnnotated = specificAnnotation(ret, currentChannelJSON);
					if (successfullyAnnotated) {
						// lastBulkMember is passed on so the base class can handle bulk adds; if
						// the add fails, null is returned as if the channel had been rejected.
						boolean successfullyAdded = addOrUpdateChannel(ret, lastBulkMember);
						if (!successfullyAdded) {
							CoreLog.e("[PaybackAlienApp] NOT successfully added! (TODO? re-pull?)");
							ret = null;
						}
					} else {
						ret = null;
					}
				}
			}
		}
		return ret;
	}
	
	private boolean specificAnnotation(PromoChannel ret,
			JSONObject currentChannelJSON) {
		
		// Accepts every channel, so whether a new channel is kept depends only on
		// addOrUpdateChannel.
		return true;
	}
	
	@Override
	public IResultListenerMultiplexer buildResultListMultiplexer() {
		/*
		 * SEE ABSTRACT CLASS.
		 * ___ new results in the root channel trigger a promo recheck
		 */
		if (multiplexer == null) {
			// Built once and cached, so every call returns the same multiplexer.
			multiplexer = new IResultListenerMultiplexer() {
				// Only the handlers for new results do anything; removals and changes never touch
				// currentPromo.
				public void removeListener(Object listener) {
				}
				
				public void handleResultRemoved(CoreChannel subtree, CoreResult result) {
				}
				
				public void handleResultChanged(CoreResult result, CoreChannel subTree,
						byte reason) {
				}
				
				public void handleNewResult(CoreResult result, CoreChannel subtree) {
					// Only results under a subtree whose parent id is ROOT_CHANNEL_ID
					// schedule a recheck. The recheck does nothing unless the state is waiting for
					// a new promo.
					if (subtree.getParentChannelID() == AContentController.ROOT_CHANNEL_ID) {
						if (CoreLog.canLogV()) CoreLog.v("[PromoController] new promo-info: " + result);
						// Queued on the worker thread, so the recheck reads state on that thread.
						doNow(promoRechecker);
					}
				}
				
				public void handleBulkResultChange(CoreChannel subtree,
						CoreResult[] removedResults, CoreResult[] newResults) {
					// A batch that only removes results triggers no recheck.
					if (newResults.length > 0) {
						if (subtree.getParentChannelID() == AContentController.ROOT_CHANNEL_ID) {
							if (CoreLog.canLogV()) CoreLog.v("[PromoController] new promo-info bulk: " + newResults.length);
							doNow(promoRechecker);
						}
					}
				}
			};
		}
		return multiplexer;
	}

	/*===================================================================*\
	 | 							IPROMOCONTROLLER STUFF					 |
	\*===================================================================*/

	public void addPromoListener(IPromoListener listener) {
		// Adding a listener twice has no effect, so each listener is notified once per promo.
		synchronized (promoListeners) {
			if (!promoListeners.contains(listener)) {
				promoListeners.add(listener);
			}
		}
	}

	public void removePromoListener(IPromoListener listener) {
		synchronized (promoListeners) {
			// The result of remove is ignored; removing an unknown listener does nothing.
			if (promoListeners.remove(listener)) {
				// nothing to do
			}
		}
	}

	public IPromoInfo getPromoInfo() {
		return currentPromo;
	}

	public void hideCurrentPromoInfo() {
		// Does nothing while no promo is shown, because hidePromoInfo skips null.
		hidePromoInfo(currentPromo);
	}

	public void hidePromoInfo(IPromoInfo ghostInfo) {
		if (ghostInfo != null) {
			// The argument must be a PromoInfo; any other IPromoInfo throws ClassCastException at
			// this cast.
			String id = ((PromoInfo)ghostInfo).getId();
			// Recorded even when the id is not the current promo, so chooseNewPromo skips it from
			// now on.
			hiddenPromos.put(id, id);
			if (currentPromo != null) {
				// Only hiding the shown promo clears it, notifies the listeners and starts the
				// rest period.
				if (id.equals(currentPromo.getId())) {
					//ok, we have to reset our promo!
					PromoInfo tmp = currentPromo;
					this.currentPromo = null;
					notifyPromoRemoved(tmp);
					doNow(inBetweenWaitScheduler);
				}
			}
		}
	}

	private void notifyPromoRemoved(PromoInfo tmp) {
		synchronized (promoListeners) {
			// Iterates backwards while holding the lock, so listener callbacks run under that
			// lock.
			for (int i = promoListeners.size()-1; i>=0; i--) {
				((IPromoListener)promoListeners.get(i)).promoRemoved(tmp);
			}
		}
	}
	
	/*===================================================================*\
	 | 							INNER THREAD STUFF						 |
	\*===================================================================*/
	
	//Runnable: waits after hiding a promo a 'rest' time
	private Runnable inBetweenWaitScheduler = new Runnable() {
		
		public void run() {
			// Rests in state 1, then after 20000 ms switches to state 2 and runs the recheck
			// directly, because that code is already on the worker thread.
			changeState(STATE_WAITING_IN_BETWEEN_PROMOS);
			doLater(new Runnable() {
				public void run() {
					changeState(STATE_WAITING_FOR_NU_PROMO);
					promoRechecker.run();
				}
			}, 20000);
		}
	};

	//Runnable: rechecks if there's a new promo
	private Runnable promoRechecker = new Runnable() {
		
		public void run() {
			// In any other state the recheck does nothing, so new results that arrive while a
			// promo is shown or during the rest period are picked up only by a later recheck.
			if (state == STATE_WAITING_FOR_NU_PROMO) {
				PromoInfo nuPromo = chooseNewPromo();
				// If no unhidden promo exists, the state stays at waiting for a new promo, so the
				// next new root result triggers another attempt.
				if (nuPromo != null) {
					currentPromo = nuPromo;
					notifyNewPromo(currentPromo);
					changeState(STATE_SHOWING_PROMO);
				}
			}
		}
	};
	
	protected void doLater(Runnable runnable, int inMSeconds) {
		// Reads ppcThread once into a local; if it is null, the runnable is dropped without
		// running.
		SingleCPUThread tmp = ppcThread;
		if (tmp != null) tmp.executeLater(runnable, inMSeconds);
	}

	protected void doNow(Runnable runnable) {
		SingleCPUThread tmp = ppcThread;
		if (tmp != null) tmp.execute(runnable);
	}
	
	private void notifyNewPromo(PromoInfo nuPromo) {
		synchronized (promoListeners) {
			for (int i = promoListeners.size() - 1; i >= 0; i--) {
				((IPromoListener) promoListeners.get(i)).newPromo(nuPromo);
			}
		}
	}
	
	//waiting for the first event in order to unlock the "waiting for first event"
	private IEventListener firstEventUnlocker = new IEventListener() {
		public void handleNewEvent(IPushEvent newEvent, IService fromService) {
			// Every new event calls firstEventReceived; the state check inside it lets only an
			// event in the first-event state schedule the delayed switch.
			firstEventReceived(); //TODO relevance?
		}

		public void handleEventRemoved(IPushEvent oldEvent, IService fromService) {
			/*ignore*/
		}

		public void handleEventChanged(IPushEvent changedEvent, IService fromService, byte oldType) {
			/*ignore*/
		}

		public void handleBulkEventChange(IService service, IPushEvent[] oldEvents, IPushEvent[] newEvents) {
			// Only a batch with new events counts as a first event.
			if (newEvents.length > 0) {
				firstEventReceived(); //TODO relevance?
			}
		}
	};
	
	
	/*===================================================================*\
	 | 							STATE STUFF								 |
	\*===================================================================*/
	
	protected void firstEventReceived() {
		if (CoreLog.canLogV()) CoreLog.v("[PromoController] first event received!");
		//forward to state.
		ppc.removeEventListener(firstEventUnlocker);
		doNow(new Runnable() {
			public void run() {
				// The state is checked on the worker thread; if it has already moved on, nothing
				// is scheduled.
				if (state == STATE_WAITING_FOR_FIRST_EVENT) {
					//we got our first event!
					doLater(new Runnable() {
						public void run() {
							changeState(STATE_WAITING_FOR_NU_PROMO);
							promoRechecker.run();
						}
					}, 30000); //wait 30 seconds
				}
			}
		});
	}

	protected synchronized void changeState(byte nuState) {
		// Every transition is logged at warning level, with names from stateToString.
		CoreLog.w("[PromoController] Switching state from "+stateToString(state)+" to "+stateToString(nuState));
		state = nuState;
	}

	private String stateToString(byte state2) {
		// Any value outside the four states is shown as "?".
		String ret = "?";
		switch (state2) {
		case STATE_WAITING_FOR_FIRST_EVENT:
			ret = "STATE_WAITING_FOR_FIRST_EVENT";
			break;
		case STATE_WAITING_IN_BETWEEN_PROMOS:
			ret = "STATE_WAITING_IN_BETWEEN_PROMOS";
			break;
		case STATE_WAITING_FOR_NU_PROMO:
			ret = "STATE_WAITING_FOR_NU_PROMO";
			break;
		case STATE_SHOWING_PROMO:
			ret = "STATE_SHOWING_PROMO";
			break;
		}
		return ret;
	}

	/*===================================================================*\
	 | 						PROMO CHOOSING STUFF						 |
	\*===================================================================*/

	/**
	 * Checks all available promos and returns the first one that hasn't been hidden.
	 * 
	 * @return PromoInfo or null
	 */
	protected PromoInfo chooseNewPromo() {
		if (CoreLog.canLogV()) CoreLog.v("[PromoController] choosing new promo");
		// Scans the root results in their stored order and returns the first whose id is not
		// hidden. For example, with ids A, B and C where A is hidden, it returns B. The cast is
		// valid because buildNewCoreResult and buildResultArray create PromoInfo objects.
		CoreResult[] results = rootChannel.getResults();
		for (int i = 0, n = results.length; i < n; i++) {
			String id = results[i].getId();
			if (hiddenPromos.containsKey(id)) {
				if (CoreLog.canLogV()) CoreLog.v("[PromoController] ignoring already hidden promo " + id);
			} else {
				if (CoreLog.canLogV()) CoreLog.v("[PromoController] promo found: " + id);
				return (PromoInfo) results[i];
			}
		}
		if (CoreLog.canLogV()) CoreLog.v("[PromoController] no promo found!");
		return null;
	}

	/*===================================================================*\
	 | 							BULLSHIT DECLARES						 |
	\*===================================================================*/
	
	
	
	public ISortingListenerMultiplexer buildSortingListMultiplexer() {
		// A new multiplexer is built on every call; it reports no listeners and ignores resorting.
		return new ISortingListenerMultiplexer() {
			
			public void removeListener(Object listener) {}
			
			public boolean hasListeners() {
				return false;
			}
			
			public void handleResorting(CoreChannel subtree) {}
		};
	}

	public CoreResult buildNewCoreResult(long ownerChannelID,
			ClientUserEvent clientUserEvent) {
		// Every result this controller creates is a PromoInfo, which chooseNewPromo's cast relies
		// on.
		return new PromoInfo(clientUserEvent, ownerChannelID, this);
	}
	public CoreResult buildNewEmptyCoreResult(short type) {
		return new PromoInfo(this);
	}
	public void emptyCoreResultFilled(CoreResult result) {
	}
	
	public CoreResult[] buildResultArray(int size) {
		return new PromoInfo[size];
	}

	protected CoreChannel buildEmptyChannel(short type) {
		// Empty and identified channels are both PromoChannel, matching the cast in doAnnotate.
		return new PromoChannel(this);
	}
	protected CoreChannel buildChannel(long globalChannelID) {
		return new PromoChannel(globalChannelID, this);
	}
	protected CoreChannel[] buildChannelArray(int size) {
		return new PromoChannel[size];
	}
	
	/**
	 * Channel add, remove and change notifications do nothing for promo channels.
	 */
	protected void doNotifyChannelListeners_channelAdded(CoreChannel subtree,
			boolean lastBulkMember) {
	}

	protected void doNotifyChannelListeners_channelRemoved(CoreChannel subtree) {
	}

	protected void doNotifyChannelListeners_channelChanged(CoreChannel subtree) {
	}

}
