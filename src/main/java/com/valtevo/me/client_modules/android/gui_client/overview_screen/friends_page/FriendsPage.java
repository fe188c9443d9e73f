/*
 * Shows friends' check-ins on a channel page that has two modes, chosen by the social login state.
 * While the status reports Facebook online, painting and input go through the inherited list.
 * Otherwise the page draws its own message and login button, and a click on the button opens the
 * login dialog. repopulate registers the page for push events and status changes and reads the
 * current status. updateFromServiceState and updateNoCheckinsRow add or remove the header rows,
 * the own check-in row and a no-check-ins row through the result list handler, and they post every
 * such change to the UI thread. After cleanUp nulls ownerActivity, the status callbacks do
 * nothing.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.AChannelPage;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListHandler;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ARenderBlock;
import com.valtevo.me.client_modules.android.widgets.AndroidDrawableWrapper;
import com.valtevo.me.client_modules.android.widgets.ButtonBlock;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.HeaderListRow;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

/**
 * It listens for social status changes, for clicks and redraw requests from the login button, and
 * for push events that can change whether the no-check-ins row is needed.
 */
public class FriendsPage extends AChannelPage implements ISocialStateListener,
		ARenderBlock.IBlockClickListener, IEventListener, IInvalidationListener {

	// Default is false -> sorted by time
	private static boolean sortedByName = false;

	/**
	 * Used to post row changes to the UI thread, show the login dialog and update the footer;
	 * cleanUp sets it to null, and the null checks then turn later callbacks into no-ops.
	 */
	private Activity ownerActivity;

	/**
	 * Handed to the service by sortByName, and by repopulate while sortedByName is true;
	 * sortByTimePrios holds the same two values in reverse order.
	 */
	private byte[] sortByNamePrios = { -90, -91 };

	private byte[] sortByTimePrios = { -91, -90 };

	/**
	 * Kept here because the login page paints the background itself; when it is null, both the
	 * background and the bottom shadow are skipped.
	 */
	private IDrawable pageBackground;

	// LOGIN-PAGE related members
	private boolean loggedIn = false;
	/**
	 * Drawn only on the login page, just below the page top.
	 */
	private GradientDrawable bottomShadow;
	private Paint logInMessagePaint;
	private TickerTextView logInMessageBox;
	private ButtonBlock loginButton;

	/**
	 * Three copies of the platform default button drawable, each fixed to one state;
	 * switchTouchMode picks unfocused or focused as the normal look, and pressed is always the
	 * press look.
	 */
	private AndroidDrawableWrapper unfocusedButtonBack, focusedButtonBack,
			pressedButtonBack;

	// End Section LOGIN-PAGE @see handleKeyInput

	// LoggedIn State related members
	private boolean myCheckinRowsAdded = false;
	/**
	 * These three rows go in front of the list items as a group, only while logged in with a known
	 * check-in place; myCheckinRowsAdded records whether they are in the list.
	 */
	private HeaderListRow myCheckinHeadlineRow;
	private FriendCheckinRow myCheckinRow;
	private HeaderListRow friendCheckinsHeadlineRow;

	private boolean noCheckinsRowAdded = false;
	/**
	 * Added after the list items only while the own rows are shown and the service has no events;
	 * noCheckinsRowAdded records whether it is present.
	 */
	private ADynamicListRow noFriendCheckinRow;
	// End Section LoggedIn

	public FriendsPage(Activity ctx) {
		super(ctx, ResourceTranslator.getString(ctx, "friends_page_title"));
		ownerActivity = ctx;

		// Set Message to be displayed when list is empty
		list.setEmptyMessage(ResourceTranslator.getString(ctx,
				"no_friends_checkins"));

		// Set up static rows
		myCheckinHeadlineRow = new HeaderListRow(ctx,
				ResourceTranslator.getString(ctx, "my_checkin"));
		// Clicks on this row go to resultListHandler; in FriendsResultListHandler, a row whose
		// data is an ICheckinAttendInfo resolves to the local contact's id.
		myCheckinRow = new FriendCheckinRow(ctx, list);
		myCheckinRow.setBackground(new ColorDrawable(PluginColors.background));
		myCheckinRow.setRowClickListener(resultListHandler);

		friendCheckinsHeadlineRow = new HeaderListRow(ctx,
				ResourceTranslator.getString(ctx, "friend_checkins"));

		// Carries the same text as the list's empty message, but as a row placed after the own
		// check-in rows.
		noFriendCheckinRow = new ExpandingMessageRow(ctx, list,
				ResourceTranslator.getString(ctx, "no_friends_checkins"));
		noFriendCheckinRow
				.setBackground(new ColorDrawable(PluginColors.background));

		// Init Shadow
		{ // Add shadow at bottom
			int shadowColorDeep = PluginColors.shadowColorDeep;
			// The second color keeps the RGB of the deep shadow color with alpha 0, so the
			// gradient fades from the full shadow at the top to transparent at the bottom.
			int[] shadowColors = new int[] {
					shadowColorDeep,
					Color.argb(0, Color.red(shadowColorDeep),
							Color.green(shadowColorDeep),
							Color.blue(shadowColorDeep)) };

			bottomShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
		}

		// Init LogIn-Page
		{

			// Pre-Create Rendering Tools
			logInMessagePaint = new Paint();
			logInMessagePaint.setAntiAlias(true);
			logInMessagePaint.setColor(PluginColors.listscreen_Headline);
			logInMessagePaint.setTextSize(ResourceTranslator.getDimension(ctx,
					"result_list_headline_text_size"));

			// Prepare TextDisplay Block
			logInMessageBox = new TickerTextView(ResourceTranslator.getString(
					ctx, "login_to_facebook_to_see_checkins"));
			logInMessageBox.setPaint(logInMessagePaint);
			logInMessageBox.allowTicking(false);// Tick not by itself

			loginButton = new ButtonBlock(ResourceTranslator.getString(ctx,
					"login_now"));

			// Each copy gets a fixed state set before it is wrapped, so each wrapper keeps one
			// look whatever the real focus is; the sets differ only by the added focused or
			// pressed flag.
			Drawable unfocusedButtonBackTemp = ctx.getResources().getDrawable(
					android.R.drawable.btn_default);
			unfocusedButtonBackTemp.setState(new int[] {
					android.R.attr.state_window_focused,
					android.R.attr.state_enabled });
			unfocusedButtonBack = new AndroidDrawableWrapper(unfocusedButtonBackTemp);

			Drawable focusedButtonBackTemp = ctx.getResources().getDrawable(
					android.R.drawable.btn_default);
			focusedButtonBackTemp.setState(new int[] {
					android.R.attr.state_window_focused,
					android.R.attr.state_enabled,
					android.R.attr.state_focused });
			focusedButtonBack = new AndroidDrawableWrapper(focusedButtonBackTemp);

			Drawable pressedButtonBackTemp = ctx.getResources().getDrawable(
					android.R.drawable.btn_default);
			pressedButtonBackTemp.setState(new int[] {
					android.R.attr.state_window_focused,
					android.R.attr.state_enabled,
					android.R.attr.state_pressed });
			pressedButtonBack = new AndroidDrawableWrapper(pressedButtonBackTemp);

			// The button text uses the same paint as the message, so both share color and size.
			loginButton.setPaint(logInMessagePaint);
			loginButton.setClickable(true);
			// Clicks reach handleClick, which opens the login dialog; redraw requests reach
			// invalidated.
			loginButton.setClickListener(this);
			loginButton.setInvalidatedListener(this);
		}

		// End LogIn Page Init

		// Init Flags
		switchTouchMode(true);

	}

	/**
	 * Starts false, so the constructor's switchTouchMode(true) counts as a change and installs the
	 * unfocused background; field initializers run before the constructor body.
	 */
	private boolean inTouchMode = false;

	@Override
	public int handleTrackBallInput(MotionEvent event) {
		final int TICKING_FINISHED = -1;
		int ret = 0;

		switchTouchMode(false);

		// Only a release clicks the button; other trackball actions, even while logged out, go to
		// the inherited handler.
		if (!loggedIn && event.getAction() == MotionEvent.ACTION_UP) {
			// Click on Not-logged in Page
			loginButton.clicked();
		} else {
			ret = super.handleTrackBallInput(event);

			// prevent possible focus on button
			if (ret == TICKING_FINISHED) {
				switchTouchMode(true);
			}
		}

		return ret;
	}

	@Override
	public int handleKeyInput(int keyCode, KeyEvent event) {

		int result = 0;

		// Only up, down and right mark key mode; left and all other keys leave the mode unchanged.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			switchTouchMode(false);
			break;

		}

		// Enter or center clicks the button only on release, only while logged out and only in key
		// mode; any other key, or Enter while in touch mode, goes to the inherited handler.
		if (!loggedIn && !inTouchMode
				&& event.getAction() == KeyEvent.ACTION_UP
				&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			// Click on Not-logged in Page
			loginButton.clicked();
		} else {
			result = super.handleKeyInput(keyCode, event);
		}

		return result;

	}

	private void switchTouchMode(boolean nowInTouchMode) {
		// Acts only on a real change; the redraw is needed only while the login page, which shows
		// the button, is visible.
		if (nowInTouchMode != inTouchMode) {
			inTouchMode = nowInTouchMode;

			loginButton.setBackgroundDrawable(
					nowInTouchMode ? unfocusedButtonBack : focusedButtonBack,
					pressedButtonBack);

			// update layout in case we switched from touch to key
			if (!loggedIn) {
				postInvalidate();
			}

		}
	}

	/**
	 * Updates the login state and the own-checkin rows from the given social
	 * status.
	 * 
	 * @param newstatus
	 */
	private void updateFromServiceState(ISocialStatus newstatus,
			boolean repopulateIfNecessary) {
		boolean wasLoggedIn = loggedIn;
		loggedIn = newstatus.getFacebookState() == ISocialStatus.FACEBOOK_ONLINE;

		// The parent is told only on a login or logout transition, not on every status update.
		if (wasLoggedIn != loggedIn && parent != null)
			parent.invalidateMe(this);

		// The own row gets new data on every update, even while logged out or before the row is in
		// the list.
		myCheckinRow.setData(newstatus.getUserCheckinAttendInfo());

		boolean repopulateNecessary = false;
		if (loggedIn
				&& newstatus.getUserCheckinAttendInfo().getUserCheckinPlaceName() != null
				&& !myCheckinRowsAdded) {
			// The flag is checked again on the UI thread because two updates can both see it false
			// and post; the second runnable then finds it true and adds nothing.
			ownerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!myCheckinRowsAdded && resultListHandler != null) {
						myCheckinHeadlineRow.recreate();
						friendCheckinsHeadlineRow.recreate();
						myCheckinRow.setContainerList(list);
						myCheckinRow.abortRemoving();
						resultListHandler.addPreRow(myCheckinHeadlineRow);
						resultListHandler.addPreRow(myCheckinRow);
						resultListHandler.addPreRow(friendCheckinsHeadlineRow);
						myCheckinRowsAdded = true;
					}
				}

			});
			// Set at once, although the row change is only queued.
			repopulateNecessary = true;
		} else if (myCheckinRowsAdded
				&& ((wasLoggedIn && !loggedIn) || (loggedIn && newstatus
						.getUserCheckinAttendInfo().getUserCheckinPlaceName() == null))) {
			ownerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (myCheckinRowsAdded && resultListHandler != null) {
						resultListHandler.removePreRow(myCheckinHeadlineRow);
						resultListHandler.removePreRow(myCheckinRow);
						resultListHandler
								.removePreRow(friendCheckinsHeadlineRow);
						myCheckinRowsAdded = false;
					}
				}

			});
			repopulateNecessary = true;
		}

		// Posted after the own-row runnable, so its runnable sees the updated myCheckinRowsAdded;
		// on the UI thread runOnUiThread runs at once, which keeps the same order.
		updateNoCheckinsRow();

		// repopulate(IService) passes false because it is already repopulating.
		if (repopulateIfNecessary && repopulateNecessary)
			repopulate();

		// The cast needs the owner to be an OverviewScreen.
		if (!loggedIn) {
			((OverviewScreen) ownerActivity).updateFooter();
		}

	}

	private void updateNoCheckinsRow() {
		if (ownerActivity != null) {
			// With one or more events the row is removed; with none it is added, but only next to
			// the own check-in rows.
			if (service != null && service.getEvents().length >= 1) {
				// Remove "No-User-Checkins" - Row
				ownerActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (noCheckinsRowAdded && resultListHandler != null) {
							resultListHandler
									.removePostRow(noFriendCheckinRow);
							noCheckinsRowAdded = false;
						}
					}
				});

			} else {
				// Add "No-User-Checkins" - Row
				ownerActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (myCheckinRowsAdded && !noCheckinsRowAdded
								&& resultListHandler != null) {
							resultListHandler.addPostRow(noFriendCheckinRow);
							noCheckinsRowAdded = true;
						}
					}
				});
			}
		}
	}

	@Override
	public void setPageBackground(IDrawable background) {
		pageBackground = background;
		super.setPageBackground(background);
	}

	@Override
	public void paint(Canvas canvas, int yOffset) {
		if (loggedIn) {
			super.paint(canvas, yOffset);
		} else {
			paintLoginPage(canvas, yOffset);
		}
	}

	private void paintLoginPage(Canvas canvas, int yOffsetAbsolute) {

		// Used as the top of the shadow, so the shadow starts at the page's upper edge.
		int yOffsetFromTop = parent.getMyTop(this);

		if (pageBackground != null) {

			pageBackground.setBounds(0, 0, parent.getMyWidth(this),
					parent.getMyBottom(this));

			pageBackground.paint(canvas, yOffsetAbsolute, 0, false);

			bottomShadow.setBounds(0, yOffsetFromTop, canvas.getWidth(),
					yOffsetFromTop + PluginLayout.SHADOW_WIDTH_DEEP);
			bottomShadow.draw(canvas);

		}

		// With a width of 480 and a margin of 30, the message may be 480 − 60 = 420 wide.
		final int hMargin = GuiSettings.getDDP(20);

		int maxMessageWidth = getWidth() - hMargin * 2;
		logInMessageBox.setMaxWidth(maxMessageWidth);
		logInMessageBox.setVisibleWidth(maxMessageWidth);

		// Division binds first, so for top 100 and height 400 the content line is at 100 + 200 =
		// 300.
		int logInContentTop = parent.getMyTop(this) + parent.getMyHeight(this)
				/ 2;
		// The message is raised by its line count times the font spacing, so it ends at the
		// content line: two lines at spacing 24 start 48 above it.
		logInMessageBox.paint(canvas, logInMessagePaint, yOffsetAbsolute + hMargin,
				logInContentTop
						- logInMessageBox.computeRealLineCount()
						* logInMessagePaint.getFontSpacing(), true);

		// The button's top edge is the content line, so it sits right below the message, with
		// height getDDP(50).
		loginButton.setBounds(yOffsetAbsolute + hMargin, logInContentTop, parent.getMyWidth(this)
				+ yOffsetAbsolute - hMargin, logInContentTop + GuiSettings.getDDP(50));
		loginButton.paint(canvas, 0, hMargin, false);
	}

	@Override
	protected void repopulate(IService reService) {
		// sortedByName is static, so the chosen order holds for every instance and is applied
		// again here.
		if (reService != null)
			reService.setSortingPriorities(sortedByName ? sortByNamePrios
					: sortByTimePrios);

		// Removed and added again so the event listener is tied to reService and not to an earlier
		// service.
		PushPluginController.instance().removeEventListener(this);
		PushPluginController.instance().addEventListener(this, reService);
		PushPluginController.instance().getSocialController()
				.addStatusListener(this);
		// The status is read right away, so the login mode and rows are right before any status
		// change arrives.
		updateFromServiceState(PushPluginController.instance()
				.getSocialController().getStatus(), false);
		super.repopulate(reService);
	}

	@Override
	public void unhook() {
		super.unhook();
		PushPluginController.instance().removeEventListener(this);
	
		PushPluginController.instance().getSocialController()
				.removeStatusListener(this);
	}

	@Override
	protected String getPageTag() {
		return "friendsCheckin";
	}

	@Override
	protected ResultListHandler buildResultListHandler(Context ctx,
			DynamicListView listview) {
		return new FriendsResultListHandler(ctx, listview);
	}

	@Override
	public boolean handleTouchEvent(MotionEvent ev) {
		// Any touch puts the button back in its unfocused look.
		switchTouchMode(true);

		if (loggedIn) {
			return super.handleTouchEvent(ev);
		} else {

			// Dispatch touch events to the login button
			loginButton.handleTouchEvent(ev);

			// While logged out the button gets the event, and false is always returned.
			return false;
		}
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		logInMessageBox = null;
		if (loginButton != null) {
			loginButton.cleanUp();
		}
		loginButton = null;
		// Set to null before the listeners are removed; status callbacks that still arrive see
		// null and do nothing.
		ownerActivity = null;
		PushPluginController.instance().getSocialController()
				.removeStatusListener(this);
		PushPluginController.instance().removeEventListener(this);
	}

	// ==============================
	// BEGIN Social State Handling
	// ==============================

	private Runnable nuStateUpdater = new Runnable() {

		@Override
		public void run() {

			// Reads the current status from the controller, not the one passed to
			// socialStateChanged, and allows a repopulate. Does nothing after cleanUp.
			if (ownerActivity != null)
				updateFromServiceState(PushPluginController.instance()
						.getSocialController().getStatus(), true);
		}
	};

	@Override
	public void socialStateChanged(ISocialStatus nuStatus) {
		// May be called from any thread; nuStatus is ignored, and the same runnable instance is
		// posted each time.
		if (ownerActivity != null)
			ownerActivity.runOnUiThread(nuStateUpdater);
	}

	// ==============================
	// END Social State Handling
	// ==============================

	// ==============================
	// BEGIN Button Click Handling
	// ==============================
	@Override
	public void handleClick(ARenderBlock clickedBlock) {
		// Does nothing after cleanUp; otherwise it plays the click sound and asks the activity to
		// show the login dialog.
		if (ownerActivity != null) {
			ValtevoActivity.playClickSound();
			ownerActivity.showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
		}
	}

	@Override
	public void handleTouchUp(ARenderBlock contentBlockRenderer) {

	}

	@Override
	public void handleTouchDown(ARenderBlock contentBlockRenderer) {

	}

	// ==============================
	// END Button Click Handling
	// ==============================

	@Override
	public void handleNewEvent(IPushEvent event, IService origin) {
		// An added, removed or bulk-changed event can change whether the service has any events,
		// so the no-check-ins row is checked again.
		updateNoCheckinsRow();
	}

	@Override
	public void handleEventRemoved(IPushEvent event, IService origin) {
		updateNoCheckinsRow();
	}

	@Override
	public void handleEventChanged(IPushEvent event, IService origin,
			byte reason) {
		// No impact on no-friends-checkins message
	}

	@Override
	public void handleBulkEventChange(IService service,
			IPushEvent[] removedEvents, IPushEvent[] addedEvents) {
		updateNoCheckinsRow();
	}

	// ==============================
	// BEGIN Sort-Button Handling
	// ==============================

	public void sortByName() {
		// Does nothing without a service, so sortedByName then stays as it was.
		if (service != null) {
			service.setSortingPriorities(sortByNamePrios);
			sortedByName = true;
		}
	}

	public void sortByTime() {
		if (service != null) {
			service.setSortingPriorities(sortByTimePrios);
			sortedByName = false;
		}
	}

	public boolean sortedByName() {
		return sortedByName;
	}

	// ==============================
	// END Sort-Button Handling
	// ==============================

	public boolean showFooter() {
		IService currentService = getService();
		// The footer needs two or more events: one event gives false, although the no-check-ins
		// row is already gone then.
		return loggedIn && currentService != null
				&& currentService.getEvents().length > 1;
	}

	@Override
	public void invalidated() {
		// Redraws the page when the login button asks for it.
		postInvalidate();
	}
}
