/*
 * Turns client activity (actions tapped, channels opened and closed, shop and promo views, widget
 * clicks, comments, ratings, roaming changes) into ClientEvent objects and hands them to a
 * ClientEventQueue. Every report goes through bufferOrLogEvent, which stamps the current time and
 * the first-use flag, then parks the event in preInitEvents until doInit has run, or logs it
 * straight to the queue afterwards. doInit stores the queue and the controller, flips the
 * initiated flag, and flushes the buffer in arrival order, re-stamping each buffered event's
 * first-use flag. Many reports build a small JSON payload whose "ty" number selects the kind of
 * generic event; a JSONException there is logged and that event is dropped. When
 * DefaultOptions.ACTIVATE_ANALYTICS is false, nothing is buffered or logged.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.gui.IAnalyticsReporter;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoInfo;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.me.shared.events.Action;
import com.valtevo.trax.shared.analytics.ActionExtClientEvent;
import com.valtevo.trax.shared.analytics.AdsOffClientEvent;
import com.valtevo.trax.shared.analytics.AdsOnClientEvent;
import com.valtevo.trax.shared.analytics.ChannelAdTriggeredClientEvent;
import com.valtevo.trax.shared.analytics.ChannelCloseEvent;
import com.valtevo.trax.shared.analytics.ChannelOpenClientEvent;
import com.valtevo.trax.shared.analytics.ClientEvent;
import com.valtevo.trax.shared.analytics.ClientEventQueue;
import com.valtevo.trax.shared.analytics.FakePosClientEvent;
import com.valtevo.trax.shared.analytics.FirstClientEvent;
import com.valtevo.trax.shared.analytics.GenericJSONClientEvent;
import com.valtevo.trax.shared.analytics.HelpClientEvent;
import com.valtevo.trax.shared.analytics.PageViewClientEvent;
import com.valtevo.trax.shared.analytics.RestartClientEvent;
import com.valtevo.trax.shared.analytics.RoamingClientEvent;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.util.Vector;

/**
 * Interface between analytics implementation from trax.shared and the
 * client. Records all events that happen and have an immediate importance
 * (sent as soon as possible to keep the user informed about important
 * systmem parts as well).
 * 
 * Before real sending happens (to SubscriberRessource) some aggregation may
 * be possible / needed.
 * 
 * It is {@link #doInit(ClientEventQueue, PushPluginController, boolean)} that
 * should be called as soon as the queue is initialized (there may be analytics
 * system state, however, that is reported beforehand, so we also need to buffer
 * before).
 * 
 */
public class AnalyticsReporter implements IAnalyticsReporter, IPluginStatusListener {
	private static final boolean DEBUG = false;

	/**
	 * Null until doInit; bufferOrLogEvent only touches it once initiated is true.
	 */
	private ClientEventQueue analQueue;

	/**
	 * Used only by reportChannelClosed to look up the service; while it is null, channel-close
	 * reports are skipped entirely rather than buffered.
	 */
	private PushPluginController ppc;
	/**
	 * Switches from buffering to direct logging; set by doInit and never cleared in this class.
	 */
	private boolean initiated = false;
	/**
	 * Events reported before doInit, oldest first; also serves as the lock for adding and
	 * flushing.
	 */
	private Vector preInitEvents = new Vector();
	/**
	 * Last roaming state seen by receiveStatusUpdate, starting at false, so a first status that
	 * says roaming logs an event while a first non-roaming status logs nothing.
	 */
	private boolean isRoaming = false;
	/**
	 * Whether or not this client instance has been used for the first time.
	 */
	private boolean firstTimeUsage;

	private void bufferPreInitEvent(final ClientEvent event) {
		synchronized (preInitEvents) {
			preInitEvents.addElement(event);
		}
		// Caps memory before initialisation: once the buffer passes 150 entries it is cut back to
		// 100, keeping the oldest events and discarding the newest; e.g. the 151st add leaves
		// elements 0 to 99.
		if (preInitEvents.size() > 150) {
			preInitEvents.setSize(100);
		}
	}

	/**
	 * Time and first-use flag are stamped at report time; before doInit the first-use field still
	 * holds its default of false, which is why doInit stamps buffered events again.
	 */
	private void bufferOrLogEvent(final ClientEvent event) {
		// With analytics off, events are neither buffered nor logged, so nothing reaches doInit's
		// flush either.
		if (DefaultOptions.ACTIVATE_ANALYTICS) {
			event.setTime(System.currentTimeMillis());
			event.setFirstTimeUsage(firstTimeUsage);
			if (!initiated) {
				bufferPreInitEvent(event);
			} else {
				analQueue.logEvent(event);
			}
		}
	}

	/**
	 * Metadata holds the action label under "acl" and, when the action is found by identity in the
	 * event's execute-action array, its position under "acI"; if it is not found, "acI" is left
	 * out.
	 */
	@Override
	public void reportActionActivated(final IPushEvent event, final Action action) {
		String metaData = "";
		try {
			final JSONObject metaJSON = new JSONObject();
			metaJSON.put("acl", Utilities.getActionLabel(action));
			if (event != null) {
				final Action[] actionArray = Utilities.getActionArray(event.getOnExecuteAction());
				// Scanning from the end means that if the same action object appears twice, the
				// higher index is recorded.
				for (int i = actionArray.length - 1; i >= 0; i--) {
					if (actionArray[i] == action) {
						metaJSON.put("acI", i);
						break;
					}
				}
			}
			metaData = metaJSON.toString();
		} catch (JSONException je) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in ActionActivated: " + je);
			}
		}
		// Distances below Short.MAX_VALUE pass unchanged; larger ones are divided by 1000 and
		// negated so they fit in a short, e.g. 50000 becomes -50, and the negative sign marks the
		// scaled form.
		int dist = (int) event.getCurrentDistance();
		if (dist >= Short.MAX_VALUE) {
			dist = -(dist / 1000); // make dist a synthetic value
		}
		bufferOrLogEvent(new ActionExtClientEvent(event.getSubscriptionId(), (short) dist, action.getActionType(),
				event.getID(), metaData));
	}

	@Override
	public void reportActionActivated(final IPushEvent event, final IAction action) {
		// A null action yields no event; unlike the Action overload, no index lookup is done and
		// "acI" is always -1.
		if (action != null) {
			String metaData = "";
			try {
				final JSONObject metaJSON = new JSONObject();
				metaJSON.put("acl", Utilities.getActionLabel(action));
				metaJSON.put("acI", -1);
				metaData = metaJSON.toString();
			} catch (JSONException je) {
				if (CoreLog.canLogE()) {
					CoreLog.e("[AnalyticsReporter] Unexpected JSONException in ActionActivated: " + je);
				}
			}
			int dist = (int) event.getCurrentDistance();
			if (dist >= Short.MAX_VALUE) {
				dist = -(dist / 1000); // make dist a synthetic value
			}
			bufferOrLogEvent(
					new ActionExtClientEvent(event.getSubscriptionId(), (short) dist, action.getType(), event.getID(), metaData));
		}
	}

	/**
	 * Lets events built elsewhere go through the same stamping and pre-init buffering as the ones
	 * built here.
	 */
	public void reportAlienEvent(final ClientEvent toReport) {
		bufferOrLogEvent(toReport);
	}

	@Override
	public void reportChannelEntered(final IService enteredService) {
		bufferOrLogEvent(new ChannelOpenClientEvent(enteredService.getID()));
	}

	@Override
	public void reportHelpOpened(final String screen) {
		bufferOrLogEvent(new HelpClientEvent(screen));
	}

	/**
	 * (Visible to user) 'Read' an event. Tracks if text is closed by clicking
	 * (instead of swiping or key).
	 */
	@Override
	public void reportPageView(final IPushEvent event, final long readTimeMillis, final int listPosition) {
		if (event != null) {
			PageViewClientEvent ev = new PageViewClientEvent(event.getSubscriptionId());
			ev.setEventId(event.getID());
			// The cast to byte wraps positions above 127, e.g. 200 becomes -56; the read time is
			// likewise narrowed to int.
			ev.setPosInList((byte) listPosition);
			ev.setTimeReadInMillis((int) readTimeMillis);
			bufferOrLogEvent(ev);
		}
	}

	@Override
	public void reportChannelClosed(final IPushEvent leftEvent) {
		// The event is only recorded when the service is found and has at least one sorting
		// priority. If that first priority is non-negative, it indexes the event's additional
		// sorting indices to give the maximum primary sort index. A negative first priority still
		// logs the event, just without that value.
		if (leftEvent != null && ppc != null) {
			// Casts assume the concrete PushEvent and Service types; an unexpected type throws
			// ClassCastException here rather than being caught below.
			final PushEvent ev = (PushEvent) leftEvent;
			final ChannelCloseEvent event = new ChannelCloseEvent(leftEvent.getSubscriptionId());
			event.setMaxDistance(leftEvent.getCurrentDistance());
			final Service s = (Service) ppc.getServiceToId(leftEvent.getSubscriptionId());
			if (s != null) {
				final byte[] prios = s.getSortingPriorities();
				if (prios != null && prios.length >= 1) {
					try {
						if (prios[0] >= 0) {
							float max;
							max = ev.getAdditionalSortingIndices()[prios[0]];
							event.setMaxPrimarySortIndex(max);
						}
					} catch (final Exception e) {
						if (CoreLog.canLogW()) {
							CoreLog.w("[AnalyticsReporter] Exception for event " + ev.getHeadline() + ": " + leftEvent);
						}
						// Any failure while reading the sort index, such as an out-of-range
						// priority, drops the whole close event after the warning.
						return;
					}
					event.setSubscriptionID(leftEvent.getSubscriptionId());
					bufferOrLogEvent(event);
				}
			}
		}
	}

	@Override
	public void reportAdBlockingToggled(final boolean nowBlocked) {
		// True means ads are now blocked, which maps to the "ads off" event.
		bufferOrLogEvent(nowBlocked ? new AdsOffClientEvent() : new AdsOnClientEvent());
	}

	@Override
	public void reportAdLoadingTriggered(final IService service) {
		bufferOrLogEvent(new ChannelAdTriggeredClientEvent(service.getID()));
	}

	@Override
	public void reportShopEntered() {
		JSONObject j;
		try {
			j = new JSONObject();
			// Generic events are told apart by "ty": 0 shop entered, 1 shop left, 2 list view, 3
			// channel view, 4 channel rated, 5 search, 6 and 7 subscribe and unsubscribe, 10
			// comment, 11 and 12 promo shown and hidden, 13 widget click, 14 and 15 favoured and
			// unfavoured, 16 button click.
			j.put("ty", 0);
			bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
		} catch (final JSONException e) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in ShopEntered: " + e);
			}
		}
	}

	@Override
	public void reportShopLeft() {
		JSONObject j;
		try {
			j = new JSONObject();
			j.put("ty", 1);
			bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
		} catch (final JSONException e) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in ShopEntered: " + e);
			}
		}
	}

	@Override
	public void reportShopListView(final IShopList shownList) {
		JSONObject j;
		try {
			j = new JSONObject();
			j.put("ty", 2);
			j.put("id", shownList.getID());
			j.put("so", shownList.getCurrentSorting());
			bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
		} catch (final JSONException e) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in ShopEntered: " + e);
			}
		}
	}

	@Override
	public void reportShopChannelView(final IShopChannel shownChannel) {
		if (shownChannel != null) {
			JSONObject j;
			try {
				j = new JSONObject();
				j.put("ty", 3);
				j.put("id", shownChannel.getID());
				bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
			} catch (final JSONException e) {
				if (CoreLog.canLogE()) {
					CoreLog.e("[AnalyticsReporter] Unexpected JSONException in ShopEntered: " + e);
				}
			}
		}
	}

	@Override
	public void reportPromoAreaShownHidden(final IPromoInfo pInfo, final boolean shown) {
		if (pInfo != null) {
			JSONObject j;
			try {
				j = new JSONObject();
				j.put("ty", shown ? 11 : 12);
				// The promo info is cast to CoreResult to obtain the identifier sent as "proid".
				j.put("proid", ((CoreResult) pInfo).getId());
				bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
			} catch (final JSONException e) {
				if (CoreLog.canLogE()) {
					CoreLog.e("[AnalyticsReporter] Unexpected JSONException in PromoAreaShownHidden: " + e);
				}
			}
		}
	}

	@Override
	public void reportWidgetClick(final long widgetServiceID, final int widgetID) {
		JSONObject j;
		try {
			j = new JSONObject();
			j.put("ty", 13);
			j.put("subId", widgetServiceID);
			j.put("evId", widgetID);
			bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
		} catch (final JSONException e) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in reportWidgetClick: " + e);
			}
		}
	}

	@Override
	public void reportCustomAnalyticsEvent(final String jsonString) {
		try {
			final JSONObject content = new JSONObject(jsonString);
			if (!content.has("ty")) {
				CoreLog.e("[AnalyticsReporter] Can not send custom event, type missing! Dropped.");
				CoreLog.e("[AnalyticsReporter] .. " + jsonString);
			} else {
				final GenericJSONClientEvent nuAnalEvent = new GenericJSONClientEvent(content.toString());
				bufferOrLogEvent(nuAnalEvent);
			}
		} catch (JSONException e) {
			if (CoreLog.canLogW()) {
				CoreLog.w("[AnalyticsReporter] JSONException when building custom event: " + e + ". Dropped.");
			}
		}
	}

	@Override
	public void reportButtonClicked(final String buttonTag) {
		if (buttonTag != null) {
			JSONObject j;
			try {
				j = new JSONObject();
				j.put("ty", 16);
				j.put("clbt", buttonTag);
				bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
			} catch (final JSONException e) {
				if (CoreLog.canLogE()) {
					CoreLog.e("[AnalyticsReporter] Unexpected JSONException in reportButtonClicked: " + e);
				}
			}
		}
	}

	public void reportEventUnFavored(final IPushEvent favored, final boolean nowFavored) {
		JSONObject j;
		try {
			j = new JSONObject();
			// nowFavored true sends type 14, false sends 15.
			j.put("ty", nowFavored ? 14 : 15);
			j.put("subId", favored.getSubscriptionId());
			j.put("evId", favored.getID());
			bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
		} catch (final JSONException e) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in reportEventUnFavored: " + e);
			}
		}
	}

	public void reportManualPositioning(final boolean manual) {
		bufferOrLogEvent(new FakePosClientEvent());
	}

	public void reportDirtyRestart() {
		bufferOrLogEvent(new RestartClientEvent());
	}

	public void reportTimeToFirstEvent(final int timeInMillis, final String platformString,
			final boolean firstTimeUsage) {
		// bufferOrLogEvent later stamps the reporter's own first-use field onto this event,
		// replacing the value set here from the parameter.
		final FirstClientEvent toLog = new FirstClientEvent(timeInMillis);
		toLog.setClientPlatform(platformString);
		toLog.setFirstTimeUsage(firstTimeUsage);
		toLog.setClientVersion(DefaultOptions.VERSION);
		toLog.setTimeTakenInMillis(timeInMillis);
		bufferOrLogEvent(toLog);
	}

	@Override
	public void receiveStatusUpdate(final IPluginStatus newStatus) {
		// Only a change in roaming state produces an event; repeated identical statuses are
		// silent.
		if (isRoaming != newStatus.isRoaming()) {
			bufferOrLogEvent(new RoamingClientEvent(newStatus.isRoaming()));
		}
		isRoaming = newStatus.isRoaming();
	}

	/**
	 * reports a custom event, tagged with the given analytics tag
	 * 
	 * @param analyticsTag
	 * @param jsonContent
	 * @throws JSONException
	 */
	public void reportGenericEvent(final String analyticsTag, final String jsonContent) throws JSONException {
		// Unlike reportCustomAnalyticsEvent, a parse failure propagates to the caller as
		// JSONException, and no "ty" key is required; the tag is appended under "AlAp" before
		// logging.
		final JSONObject content = new JSONObject(jsonContent);
		content.append("AlAp", analyticsTag);
		final GenericJSONClientEvent nuAnalEvent = new GenericJSONClientEvent(content.toString());
		bufferOrLogEvent(nuAnalEvent);
	}

	public void reportComment(final IPushEvent event, final String message) {
		if (message != null) {
			JSONObject j;
			try {
				j = new JSONObject();
				j.put("ty", 10);
				j.put("evId", event.getID());
				j.put("subId", event.getSubscriptionId());
				// Messages longer than 300 characters are cut to their first 299; a message of
				// exactly 300 is kept whole.
				j.put("cmmnt", message.length() > 300 ? message.substring(0, 299) : message);
				bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
			} catch (final JSONException e) {
				if (CoreLog.canLogE()) {
					CoreLog.e("[AnalyticsReporter] Unexpected JSONException in ReportComment: " + e);
				}
			}
		}
	}

	public void reportShopChannelSubscribed(final long feedID, final boolean subscribed) {
		JSONObject j;
		try {
			j = new JSONObject();
			// Subscribing sends type 6, unsubscribing type 7.
			j.put("ty", subscribed ? 6 : 7);
			j.put("id", feedID);
			bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
		} catch (final JSONException e) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in reportShopChannelSubscribed: " + e);
			}
		}
	}

	public void reportShopChannelRated(final IShopChannel channel, final byte rating, final String commentText) {
		JSONObject j;
		try {
			j = new JSONObject();
			j.put("ty", 4);
			j.put("id", channel.getID());
			j.put("srat", rating);
			// The comment key is added only for a non-null, non-empty text, so an empty comment
			// gives a rating-only event.
			if (commentText != null && commentText.length() > 0) {
				j.put("comment", commentText);
			}
			bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
		} catch (final JSONException e) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in reportShopChannelRated: " + e);
			}
		}
	}

	public void reportShopSearch(final String queryString) {
		JSONObject j;
		try {
			j = new JSONObject();
			j.put("ty", 5);
			j.put("qs", queryString);
			bufferOrLogEvent(new GenericJSONClientEvent(j.toString()));
		} catch (final JSONException e) {
			if (CoreLog.canLogE()) {
				CoreLog.e("[AnalyticsReporter] Unexpected JSONException in reportShopSearch: " + e);
			}
		}
	}

	/**
	 * Inits all analytics aggregators, needed for analReporter to send analytics
	 * data.
	 * 
	 * @param analQueue
	 *            the queue to post the events to
	 * @param ppc
	 *            the reference of {@link PushPluginController}
	 * @param firstStart
	 *            whether or not this client instance has been used for the
	 *            first time.
	 */
	public void doInit(final ClientEventQueue analQueue, final PushPluginController ppc, final boolean firstStart) {
		this.ppc = ppc;
		this.analQueue = analQueue;
		this.firstTimeUsage = firstStart;
		// From here on new reports bypass the buffer and go straight to the queue.
		initiated = true;
		synchronized (preInitEvents) {
			for (int i = 0; i < preInitEvents.size(); i++) {
				((ClientEvent) preInitEvents.elementAt(i)).setFirstTimeUsage(firstTimeUsage);
				analQueue.logEvent((ClientEvent) preInitEvents.elementAt(i));
			}
			// Emptied after flushing, so a later doInit call finds nothing to resend.
			preInitEvents.removeAllElements();
		}
	}

}
