/*
 * Supplies the rows of the friends check-in list and opens a user's Facebook page when a row is
 * clicked. getCurrentData keeps only the current service's friend check-ins whose user id differs
 * from the local contact's id. onClicked takes the user id from the clicked row's data: the local
 * contact's id for the own check-in row, or the check-in's own user id. It passes that id to
 * FacebookUtils with the host activity.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.app.Activity;
import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.social.FacebookUtils;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListHandler;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.IContact;

import java.util.ArrayList;

/**
 * This class is responsible for click handling on the friend checkin pages.
 */
public class FriendsResultListHandler extends ResultListHandler {

	/**
	 * Creates a new ResultListHandler for the specified listView.
	 * 
	 * @param listView
	 */
	public FriendsResultListHandler(Context context, DynamicListView listView) {
		// The factory builds the rows for the items that getCurrentData returns.
		super(context, listView, new FriendCheckinRowFactory());

	}

	@Override
	public void onClicked(IDynamicListRow clickedRow) {
		if (clickedRow instanceof FriendCheckinRow) {
			FriendCheckinRow row = (FriendCheckinRow) clickedRow;
			// Stays null if the data has another type or no local contact is known, and is passed
			// on as null in that case.
			String userId = null;
			Object data = row.getData();
			// Case: displaying my own checkin-place
			if (data instanceof ICheckinAttendInfo) {
				IContact contact = PushPluginController.instance()
						.getSocialController().getLocalFbContact();
				if (contact != null)
					userId = contact.getID();
			}
			// Case: normal friendscheckin-row
			else if (data instanceof IFriendCheckinResult) {
				userId = ((IFriendCheckinResult) data).getUserId();
			}

			// Opening the page needs an Activity context; otherwise only a warning is logged.
			if (listView.getHost().getContext() instanceof Activity) {
				FacebookUtils.showFacebookUserPage(
						(Activity) listView.getHost().getContext(), userId);
			} else {
				AqLog.w(this,
						"Can't show user page, Activity is missing to call startActivity with!");
			}
		}
	}

	@Override
	protected ArrayList<Object> getCurrentData() {
		ArrayList<Object> ret = new ArrayList<Object>();

		// Without a local contact, a check-in is skipped only if its user id equals this string.
		String userId = "fck";// Placeholder used when no local contact is known

		IContact contact = PushPluginController.instance()
				.getSocialController().getLocalFbContact();
		if (contact != null)
			userId = contact.getID();

		if (service != null) {

			IPushEvent[] events = service.getEvents();
			// Collect friend checkins, skipping those of the local user.
			for (int i = 0; i < events.length; i++) {

				IPushEvent nowEvent = events[i];
				// Events that are not friend check-ins are left out; each check-in's user id must
				// be non-null for the equals call.
				if (nowEvent instanceof IFriendCheckinResult
						&& !((IFriendCheckinResult) nowEvent).getUserId()
								.equals(userId)) {
					ret.add(events[i]);
				}

			}
		}

		return ret;
	}

}
