/*
 * Fills a dynamic list with either the friend check-ins or the friend attends of one pushed event,
 * chosen by the showCheckins flag. The repopulate method stores the event, moves the
 * event-listener registration to that event's service and rebuilds the view, which pulls items
 * from getCurrentData. The row factory wraps each item in a CheckinAttendListRow. Check-in,
 * attending and unspecified change notifications refresh the empty message and the list, and
 * clicking a row opens that user's Facebook page. This list has no paging.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.app.Activity;
import android.content.Context;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.social.FacebookUtils;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.AListHandler;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

import java.util.ArrayList;

/**
 * Handles the logic behind checkin and attend lists.
 */
public class CheckinListHandler extends AListHandler implements  IEventListener {
	/**
	 * Event whose social info is listed; while null, getCurrentData yields an empty list and
	 * getEmptyMessage returns the loading text.
	 */
	private IPushEvent event;
	/**
	 * Owning screen; cleanUp sets it to null, after which updateEmptyMessage posts nothing.
	 */
	private CheckinsListScreen cs;
	/**
	 * Defaults to false, so attends are listed unless setShowCheckins(true) is called first.
	 */
	private boolean showCheckins;
	
	/**
	 * creates the handler with default row.
	 * @param cs owning checkins list screen.
	 * @param listView the list that should be handled.
	 */
	public CheckinListHandler(CheckinsListScreen cs, DynamicListView listView) {
		// Each data item becomes its own CheckinAttendListRow with a plain background color.
		super(cs, listView, new IRowFactory() {
			@Override
			public IRowFactory.IHandledRow createRow(Context c, DynamicListView list, Object data) {
			    CheckinAttendListRow ret = new CheckinAttendListRow(c, list, data);
				ret.setBackground(new ColorDrawable(PluginColors.background));
				return ret;
			}
		});
		this.cs = cs;
	}
	
    @Override
    protected String getEmptyMessage() {
        // Falls back to the application context once cleanUp has cleared the screen.
        Context c = cs != null ? cs.getApplicationContext() : ValtevoApplication.getAppContext();
        // Example: with no social info, or canCheckin() returning the unknown constant, this
        // returns "loading"; otherwise, with showCheckins true, it returns "no_friends_checkins".
        return event == null || event.getSocialInfo() == null || event.getSocialInfo().canCheckin() == ISocialInfo.CHECKIN_OR_ATTENDABLE_UNKNOWN ? 
                ResourceTranslator.getString(c, "loading") :
                    showCheckins ? ResourceTranslator.getString(c, "no_friends_checkins") : 
                        ResourceTranslator.getString(c, "no_friends_attending");
    }

	@Override
	protected ArrayList<Object> getCurrentData() {
		ArrayList<Object> ret = new ArrayList<Object>();
		if (event != null && event.getSocialInfo() != null) {
		    if (showCheckins) {
	            // The local user's own check-ins are skipped by comparing user IDs, so only
	            // friends remain; attends below are not filtered this way.
	            String userID = PushPluginController.instance().getSocialController().getLocalFbContact().getID();
	            ICheckinInfo[] checkins = event.getSocialInfo().getFriendCheckins();
	            if (checkins != null) {
	                for (ICheckinInfo nowCom : checkins) {
	                    if (!nowCom.getUserId().equals(userID)) {
                            ret.add(nowCom);
                        }
                    }
                }
		    } else {
		        IAttendInfo[] attendInfos = event.getSocialInfo().getFriendAttends();
		        if (attendInfos != null) {
    		        for (IAttendInfo nowAttend : attendInfos) {
    		            ret.add(nowAttend);
    		        }
		        }
		    }
		}
		return ret;
	}

	@Override
	protected Object getMoreElementsTriggerTag() {
		// Together with canLoadMoreElements returning false, this leaves the list without a
		// load-more trigger.
		return null;
	}

	@Override
	protected void loadMoreElements(Object tag) {
	}
	
	/**
	 * Discards current content and repopulates the list with the content of the given event.
	 * @param event sets the current displayed event that this list should hold.
	 */
	public void repopulate(final IPushEvent event) {
		// A null event closes the screen instead of showing an empty list.
		if (event == null) {
			AqLog.w(this, "Repopulate with null event. closed!");
			ValtevoActivity.closeMe(cs);
		} else {
			IPluginController ppc = PushPluginController.instance();

            // Unregistering first stops the handler from still listening on the service of a
            // previously shown event.
            ppc.removeEventListener(this);
			this.event = event;
            ppc.addEventListener(this, ppc.getServiceToId(event.getSubscriptionId()));

            repopulateView(false);
            updateEmptyMessage();
		}
	}

	@Override
	protected boolean canLoadMoreElements() {
		return false;
	}
	
	@Override
	public void cleanUp() {
		super.cleanUp();
		cs = null;
		PushPluginController.instance().removeEventListener(this);
	}

	@Override
	public void handleNewEvent(IPushEvent newEvent, IService inService) {
	}

	@Override
	public void handleEventChanged(IPushEvent changedEvent, IService inService,
			byte changeType) {
	    // Only unspecified, check-in and attending changes refresh the list. All others are ignored.
	    if (changeType == IEventListener.CHANGE_TYPE_ATTENDINGS ||
	            changeType == IEventListener.CHANGE_TYPE_CHECKINS ||
	            changeType == IEventListener.CHANGE_TYPE_UNSPECIFIED) {
	        // Only these three change types reach here, and both the message and the rows are
	        // rebuilt for them.
	        updateEmptyMessage();
	        repopulateView(true);
	    }
	}

	/** updates the empty message if this handler is still active. */
	private void updateEmptyMessage() {
	    // The local copy means a cleanUp on another thread between the null check and the post
	    // cannot cause a null dereference.
	    CheckinsListScreen screen = cs;
	    if (screen != null) {
            screen.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because change notifications may arrive on any thread.
                    listView.setEmptyMessage(getEmptyMessage());
                }
            });
		}
	}
	
	@Override
	public void handleEventRemoved(IPushEvent removed, IService inService) {
	}

	@Override
	public void handleBulkEventChange(IService inService,
			IPushEvent[] removedEvents, IPushEvent[] newEvents) {
	}

	@Override
	public void onClicked(IDynamicListRow clickedRow) {
	    if (clickedRow instanceof IRowFactory.IHandledRow) {
	        String userID = null;
	        // The row data must match the current mode; a mismatched type leaves userID null and
	        // nothing opens.
	        Object data = ((IRowFactory.IHandledRow) clickedRow).getData();
	        if (showCheckins  && data instanceof ICheckinInfo) {
	            userID = ((ICheckinInfo) data).getUserId();
	        } else if (!showCheckins  && data instanceof IAttendInfo) {
                userID = ((IAttendInfo) data).getUserId();
            }
	        
	        Context c = listView.getHost().getContext();
	        // The page can only be opened from an Activity context.
	        if (userID != null && c instanceof Activity) {
	            FacebookUtils.showFacebookUserPage(((Activity) listView.getHost().getContext()), userID);
	        }
	    }
	}

    /**
     * Does not rebuild the list by itself; the next repopulate or change event uses the new value.
     */
    public void setShowCheckins(boolean showCheckins) {
        this.showCheckins = showCheckins;
    }
}
