/*
 * Builds and drives the activity header: status icons, a title or remote image, and three
 * collapsible warning rows for no position source, no connection and an uncalibrated compass.
 * Between onResume and onPause it listens to PushPluginController and redraws icons and the
 * connection row on the UI thread, by posting to the header view. A dismissed warning stays hidden
 * until a static reappear time passes, and that time is shared by every instance. The compass row
 * also waits COMPASS_WARNING_DELAY in a CallPostponer before it appears. cleanUp nulls the view
 * fields, and the loading, title and status runnables check those fields so that late posts do
 * nothing.
 */
package com.valtevo.me.client_modules.android.plugin.standalone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.HideRow;
import com.valtevo.me.client_modules.android.widgets.LoadingIconView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * The header displayed in the activity. It shows the status icons, the title
 * or image and the warning rows (position source, connection, compass
 * calibration).
 */
public class StandaloneHeader implements IHeader, IPluginStatusListener, IPictureChangedListener
{
	/**
	 * Two minutes of silence after the user hides the no-position row. The no-connection row uses
	 * its own four-minute value in its hide handler.
	 */
	private static final long REAPPEAR_DELAY = 2 * 60 * 1000;
	private static final long COMPASS_REAPPEAR_DELAY = 180000;
	/**
	 * These times are static, so a dismissal outlasts a recreated header in the same process. A
	 * value of 0 lets the row show at once.
	 */
	protected static long noPosSourceReappear = 0;
	protected static long noConnectionReappear = 0;
	/**
	 * Set when the class loads to that moment plus 30 s, so no compass warning is scheduled during
	 * that first window.
	 */
	protected static long compassCalibrationReappear = System.currentTimeMillis() + StandaloneHeader.FIRST_COMPASS_WARNING_DELAY;
	private ImageView positioningIcon;
	private ImageView fakePosIcon;
	private ImageView headerIcon;
	private ImageView connectionIcon;
	private LoadingIconView loadingIcon;
	private FrameLayout loadingIconSpacer;
	private LinearLayout warningRowSpacer;
	private FrameLayout noPosSourceRow;
	private HideRow noPosSourceRowContainer;
	private HideRow noConnectionRowContainer;
	private FrameLayout noConnectionRow;
	private FrameLayout compassCalibrationRow;
	private HideRow compassCalibrationRowContainer;
	private RelativeLayout headerView;
	/**
	 * Last URL given to showImage. pictureChanged reloads the picture by it, and cleanUp uses it
	 * to unregister the listener.
	 */
	private String requestedPicUrl;
	private CallPostponer compassPostponer;
	private static final int COMPASS_WARNING_DELAY = 20000;
	private static final long FIRST_COMPASS_WARNING_DELAY = 30000;

	public StandaloneHeader(Context context)
	{
		// The context must be an Activity, or this cast throws. The view is inflated without a
		// parent, and callers attach it through getView.
		headerView = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_header"), null);
		fakePosIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("fake_pos_icon"));
		positioningIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("icon_position"));
		connectionIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("icon_connection"));
		headerIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("header_icon"));
		// The loading icon is built in code and added to the spacer from the layout. It starts
		// inactive until showLoading is called.
		loadingIcon = new LoadingIconView(context);
		loadingIcon.setActive(false);
		loadingIconSpacer = (FrameLayout) headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
		loadingIconSpacer.addView(loadingIcon);
		warningRowSpacer = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("header_warn_rows"));
		// All three warning rows come from the same aq_warning_row layout. The action button keeps
		// the id btn_pos_sources in each of them and gets a different handler.
		noPosSourceRow = (FrameLayout) ((Activity) context).getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_warning_row"), null);
		noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openLocationSettingsScreen();
			}
		});
		noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setBackgroundResource(android.R.drawable.btn_default_small);
		ImageView hide = (ImageView) noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("hide"));
		hide.setImageResource(android.R.drawable.arrow_up_float);
		hide.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hiding pushes the reappear time forward, so updatePositionRow keeps the row
				// hidden until then.
				noPosSourceReappear = System.currentTimeMillis() + REAPPEAR_DELAY;
				noPosSourceRowContainer.hide();
			}
		});
		// Rows are stacked in this order: position source, connection, compass.
		noPosSourceRowContainer = new HideRow(context);
		noPosSourceRowContainer.setContentView(noPosSourceRow);
		warningRowSpacer.addView(noPosSourceRowContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Errors
		noConnectionRow = (FrameLayout) ((Activity) context).getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_warning_row"), null);
		noConnectionRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openConnectionSettingsScreen();
			}
		});
		noConnectionRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setBackgroundResource(android.R.drawable.btn_default_small);
		ImageView hide1 = (ImageView) noConnectionRow.findViewById(ResourceTranslator.getWidgetId("hide"));
		hide1.setImageResource(android.R.drawable.arrow_up_float);
		hide1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Four minutes, unlike the REAPPEAR_DELAY used for the position row.
				noConnectionReappear = System.currentTimeMillis() + (4 * 60 * 1000);
				noConnectionRowContainer.hide();
			}
		});
		((TextView) noConnectionRow.findViewById(ResourceTranslator.getWidgetId("message"))).setText(context.getString(ResourceTranslator.getStringId("could_not_connect_to_server")));
		noConnectionRowContainer = new HideRow(context);
		noConnectionRowContainer.setContentView(noConnectionRow);
		warningRowSpacer.addView(noConnectionRowContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// new Handler() binds to the constructing thread's Looper, so the header must be built on
		// a looper thread. The posted action then runs there after 20 s unless it is cancelled.
		compassPostponer = new CallPostponer(new Handler(), new Runnable()
		{
			@Override
			public void run()
			{
				if (compassCalibrationRowContainer != null)
				{
					compassCalibrationRowContainer.appear();
				}
			}
		}, COMPASS_WARNING_DELAY);
		// Compass warnings
		compassCalibrationRow = (FrameLayout) ((Activity) context).getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_warning_row"), null);
		Button compassSettingsButton = (Button) compassCalibrationRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources"));
		compassSettingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openCompassCalibration();
			}
		});
		// Tints only the compass row, which sets it apart from the other two warnings.
		compassCalibrationRow.findViewById(ResourceTranslator.getWidgetId("content")).setBackgroundColor(0x20DDDD00);
		compassSettingsButton.setBackgroundResource(android.R.drawable.btn_default_small);
		compassSettingsButton.setText(context.getString(ResourceTranslator.getStringId("calibrate_compass")));
		((TextView) compassCalibrationRow.findViewById(ResourceTranslator.getWidgetId("message"))).setText(context.getString(ResourceTranslator.getStringId("compass_not_calibrated")));
		ImageView hide2 = (ImageView) compassCalibrationRow.findViewById(ResourceTranslator.getWidgetId("hide"));
		hide2.setImageResource(android.R.drawable.arrow_up_float);
		hide2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The pending postponer is cancelled as well; otherwise a run already scheduled
				// would bring the row back right after the user hid it.
				compassCalibrationReappear = System.currentTimeMillis() + COMPASS_REAPPEAR_DELAY;
				compassPostponer.cancel();
				compassCalibrationRowContainer.hide();
			}
		});
		compassCalibrationRowContainer = new HideRow(context);
		compassCalibrationRowContainer.setContentView(compassCalibrationRow);
		warningRowSpacer.addView(compassCalibrationRowContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	protected void openCompassCalibration()
	{
		((Activity) headerView.getContext()).showDialog(ValtevoActivity.DIALOG_ID_COMPASS_CALIBRATION);
	}

	protected void openConnectionSettingsScreen()
	{
		// Opens the system wireless settings screen from the no-connection row.
		headerView.getContext().startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
	}

	protected void openLocationSettingsScreen()
	{
		// Opens the system location source settings from the no-position row.
		headerView.getContext().startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
	}

	/**
	 * @return the headerView
	 */
	public View getView()
	{
		return headerView;
	}

	public void hideButton(byte buttonType)
	{
		// Only the user-position button can be hidden. The children become INVISIBLE rather than
		// GONE, so the header keeps its layout space.
		if (buttonType == BUTTON_SET_USER_POSITION)
		{
			LinearLayout posButtonContainer = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos"));
			int l = posButtonContainer.getChildCount();
			for (int i = l - 1; i >= 0; i--)
			{
				posButtonContainer.getChildAt(i).setVisibility(View.INVISIBLE);
			}
			posButtonContainer.setClickable(false);
		}
	}

	/**
	 * Returns true only for BUTTON_SET_USER_POSITION. Both favorite types still show the button
	 * but return false, as do unknown types, which change nothing.
	 */
	public boolean showButton(byte buttonType, View.OnClickListener clickListener)
	{
		if (buttonType == BUTTON_SET_USER_POSITION)
		{
			LinearLayout posButtonContainer = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos"));
			posButtonContainer.setVisibility(View.VISIBLE);
			int l = posButtonContainer.getChildCount();
			for (int i = l - 1; i >= 0; i--)
			{
				posButtonContainer.getChildAt(i).setVisibility(View.VISIBLE);
			}
			posButtonContainer.setClickable(true);
			posButtonContainer.setOnClickListener(clickListener);
		}
		else
		{
			// Favorite mode hides the fake-position button and its icon row, then shows the
			// favorite button with an empty or set icon depending on the type.
			if (buttonType == BUTTON_SET_FAVORITE)
			{
				headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos")).setVisibility(View.GONE);
				headerView.findViewById(ResourceTranslator.getWidgetId("fake_icon_row")).setVisibility(View.GONE);
				LinearLayout favoriteButton = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("btn_favorite"));
				favoriteButton.setVisibility(View.VISIBLE);
				((ImageView) favoriteButton.findViewById(ResourceTranslator.getWidgetId("icon"))).setImageResource(ResourceTranslator.getDrawableId("aq_favorite_btn"));
				favoriteButton.setOnClickListener(clickListener);
			}
			else if (buttonType == BUTTON_UNSET_FAVORITE)
			{
				headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos")).setVisibility(View.GONE);
				headerView.findViewById(ResourceTranslator.getWidgetId("fake_icon_row")).setVisibility(View.GONE);
				LinearLayout favoriteButton = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("btn_favorite"));
				favoriteButton.setVisibility(View.VISIBLE);
				((ImageView) favoriteButton.findViewById(ResourceTranslator.getWidgetId("icon"))).setImageResource(ResourceTranslator.getDrawableId("aq_favorite_btn_set"));
				favoriteButton.setOnClickListener(clickListener);
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean showLoading()
	{
		// The work is posted to the UI thread, and true is returned even after cleanUp, when post
		// drops the runnable.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (headerView == null)
				{
					return;
				}
				View loadingThing = headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
				loadingIcon.setActive(true);
				loadingThing.setVisibility(View.VISIBLE);
			}
		});
		return true;
	}

	private void post(Runnable runnable)
	{
		// A local copy is used so the null check and the post see the same reference if cleanUp
		// clears the field in between.
		RelativeLayout headerViewCopy = headerView;
		if (headerViewCopy != null)
		{
			headerViewCopy.post(runnable);
		}
	}

	@Override
	public void showLoadingDone()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (headerView == null)
				{
					return;
				}
				View loadingThing = headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
				loadingIcon.setActive(false);
				loadingThing.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void setStatusIconClickListener(View.OnClickListener onClickListener)
	{
		headerView.findViewById(ResourceTranslator.getWidgetId("status_row")).setOnClickListener(onClickListener);
	}

	/**
	 * The compass row starts hidden on every resume. Registering and then pushing the current
	 * status at once means the icons do not wait for the next change.
	 */
	public void onResume()
	{
		compassCalibrationRowContainer.hideImmediately();
		PushPluginController.instance().addPluginStatusListener(this);
		receiveStatusUpdate(PushPluginController.instance().getCurrentStatus());
		updatePositionRow();
	}

	private void updatePositionRow()
	{
		// The row shows only when its reappear time has passed and both of the first two entries
		// are false. Any other case hides it.
		boolean[] posSources = Utilities.getAvailablePositionSources(headerView.getContext());
		if (System.currentTimeMillis() > noPosSourceReappear && !posSources[0] && !posSources[1])
		{
			((TextView) noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("message"))).setText("No position source available!");
			noPosSourceRowContainer.appear();
			// The visibility is also set directly, on top of appear.
			noPosSourceRowContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			noPosSourceRowContainer.hide();
		}
	}

	public void onPause()
	{
		// Only the status listener is removed here; a compass postponer that is already pending
		// still runs.
		PushPluginController.instance().removePluginStatusListener(this);
	}

	/**
	 * Called when the the activity gets destroyed. Can be used to clean up
	 * stuff.
	 */
	public void cleanUp()
	{
		// Unregisters from status updates and from the requested picture first, then drops the
		// view references that the posted runnables check.
		PushPluginController.instance().removePluginStatusListener(this);
		if (requestedPicUrl != null)
		{
			PushPluginController.instance().getPictureController().getPicture(requestedPicUrl).removePictureChangedListener(this);
		}
		connectionIcon = null;
		fakePosIcon = null;
		headerView = null;
		loadingIcon = null;
		loadingIconSpacer = null;
		positioningIcon = null;
		noPosSourceRow = null;
		noPosSourceRowContainer = null;
		noConnectionRow = null;
		noConnectionRowContainer = null;
		warningRowSpacer = null;
	}

	/**
	 * @see com.valtevo.me.client_modules.android.plugin.IHeader#showService(com.valtevo.me.client_modules.shared.gui.content.IService)
	 */
	@Override
	public boolean showService(IService service)
	{
		// A null service clears the title to an empty string.
		return showTitle(service == null ? "" : service.getName());
	}

	@Override
	public boolean showTitle(String nuText)
	{
		// On the main thread the title is set at once; other threads post a TitleSetter, which
		// skips the update if the header was cleaned up.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			showTitleSynch(nuText);
		}
		else
		{
			post(new TitleSetter(nuText));
		}
		return true;
	}

	/**
	 * This is used to get the title set in the GUI thread.
	 */
	private class TitleSetter implements Runnable
	{
		private final String nuText;

		public TitleSetter(String nuText)
		{
			this.nuText = nuText;
		}

		@Override
		public void run()
		{
			if (headerView != null)
			{
				showTitleSynch(nuText);
			}
		}
	}

	private void showTitleSynch(String nuText)
	{
		// Showing a title hides the logo for good; no code shown here makes it visible again.
		headerView.findViewById(ResourceTranslator.getWidgetId("logo")).setVisibility(View.GONE);
		TextView txtView = (TextView) headerView.findViewById(ResourceTranslator.getWidgetId("text"));
		txtView.setVisibility(View.VISIBLE);
		txtView.setText(nuText);
	}

	/**
	 * @see com.valtevo.me.client_modules.shared.gui.IPluginStatusListener#receiveStatusUpdate(com.valtevo.me.client_modules.shared.gui.IPluginStatus)
	 */
	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus)
	{
		// The status argument is ignored. The shared updater reads the controller's current status
		// when it runs, so queued posts all show the latest state.
		post(updater);
	}

	private Runnable updater = new Runnable()
	{
		public void run()
		{
			// fakePosIcon serves as the marker that cleanUp has not yet run.
			if (fakePosIcon != null)
			{
				IPluginStatus newStatus = PushPluginController.instance().getCurrentStatus();
				// The connection row appears when the data connection is missing and its reappear
				// time has passed. Otherwise it hides.
				if (System.currentTimeMillis() > noConnectionReappear && !newStatus.isDataConnectionAvailable())
				{
					noConnectionRowContainer.appear();
				}
				else
				{
					noConnectionRowContainer.hide();
				}
				fakePosIcon.setImageResource(ResourceTranslator.getDrawableId(newStatus.isManuallyPositioning() ? "aq_fakepos_on" : "aq_fakepos_off"));
				// This icon is a warning: it is shown while no position is available and hidden
				// once a position exists.
				positioningIcon.setVisibility(newStatus.getPositionAvailable() ? View.INVISIBLE : View.VISIBLE);
				// Example: not connected and not synching shows connecting; synching shows
				// synching whether connected or not; connected and idle hides the icon.
				if (!newStatus.getConnected() && !newStatus.isSynching())
				{
					connectionIcon.setImageResource(ResourceTranslator.getDrawableId("aq_status_connecting"));
					connectionIcon.setVisibility(View.VISIBLE);
				}
				else if (newStatus.isSynching())
				{
					connectionIcon.setImageResource(ResourceTranslator.getDrawableId("aq_status_synching"));
					connectionIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					connectionIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	/**
	 * @see com.valtevo.me.client_modules.shared.gui.IPluginStatusListener#compassNeedsCalibration(boolean)
	 */
	@Override
	public void compassNeedsCalibration(boolean calibrationNeeded)
	{
		// Does nothing when the compass is disabled or the row is gone.
		if (compassCalibrationRowContainer != null && PluginOptions.ENABLE_COMPASS)
		{
			// While dismissed, a calibration request does nothing, and a pending postponer keeps
			// running. Repeated requests do not restart the 20 s wait.
			if (System.currentTimeMillis() > compassCalibrationReappear && calibrationNeeded)
			{
				compassPostponer.activate();
			}
			else if (!calibrationNeeded)
			{
				compassPostponer.cancel();
				compassCalibrationRowContainer.hide();
			}
		}
	}

	/**
	 * @see com.valtevo.me.client_modules.android.plugin.IHeader#hideCompassWarning()
	 */
	@Override
	public void hideCompassWarning()
	{
		// The reappear time is set even when no row exists, so a later header also stays quiet for
		// three minutes.
		compassCalibrationReappear = System.currentTimeMillis() + COMPASS_REAPPEAR_DELAY;
		if (compassCalibrationRowContainer != null)
		{
			compassPostponer.cancel();
			compassCalibrationRowContainer.hide();
		}
	}

	/**
	 * @see com.valtevo.me.client_modules.android.plugin.IHeader#showImage(java.lang.String)
	 */
	@Override
	public void showImage(final String picUrl)
	{
		// A null URL is ignored, and the previous image stays.
		if (picUrl != null)
		{
			requestedPicUrl = picUrl;
			// The status row becomes INVISIBLE, not GONE, so the header icon appears in place of
			// the status icons without the layout shifting.
			headerView.findViewById(ResourceTranslator.getWidgetId("status_row")).setVisibility(View.INVISIBLE);
			headerIcon.setVisibility(View.VISIBLE);

			// Passing this registers for changes. A picture that has already finished loading is
			// handed to pictureChanged right away so it shows without waiting.
			ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture(picUrl, this);

			if (picture.hasFinishedLoading())
			{
				pictureChanged(picture);
			}
		}
	}

	/**
	 * @see com.valtevo.me.client_modules.shared.gui.IPictureChangedListener#pictureChanged(com.valtevo.me.client_modules.shared.gui.ILoadedPicture)
	 */
	@Override
	public void pictureChanged(ILoadedPicture picture)
	{
		// The runnable reloads by requestedPicUrl rather than using its argument, so a late
		// callback for an older URL shows the newest request. The listener is removed only once a
		// non-null bitmap is set; otherwise it stays registered for the next change.
		headerView.post(new Runnable()
		{
			@Override
			public void run()
			{
				ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture(requestedPicUrl, StandaloneHeader.this);
				if (picture.hasFinishedLoading())
				{
					Bitmap bmp = (Bitmap) picture.picture();
					if (bmp != null)
					{
						picture.removePictureChangedListener(StandaloneHeader.this);
						headerIcon.setImageBitmap(bmp);
					}
				}
			}
		});
	}

}
