/*
 * Builds and drives the header bar of the social location screen. The constructor inflates
 * sl_header from the Activity, finds its icons and adds a loading spinner. It also inflates two
 * warning rows, for no position source and for no connection, each wrapped in a HideRow under
 * header_warn_rows. Status changes reach receiveStatusUpdate, which posts the shared updater
 * runnable to the header view to refresh the icons and the connection warning. onResume registers
 * for status and refreshes at once, while onPause and cleanUp unregister from status and picture
 * callbacks. cleanUp nulls most view fields, so the posting methods check headerView before they
 * touch any view.
 */
package com.valtevo.me.client_modules.android.social_location.header;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.HideRow;
import com.valtevo.me.client_modules.android.widgets.LoadingIconView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class SocialLocationHeader implements IHeader, IPluginStatusListener, IPictureChangedListener {

    /**
     * Set to true when the user taps a row's hide arrow. Being static, a dismissal holds for every
     * header instance in the process, and nothing in this class sets it back to false.
     */
    protected static boolean noPosSourceHidden = false;
    protected static boolean noConnectionHidden = false;

    private RelativeLayout headerView;

    private ImageView fakePosIcon;
    private ImageView positioningIcon;
    private ImageView connectionIcon;
    private ImageView headerIcon;
    private LoadingIconView loadingIcon;
    private FrameLayout loadingIconSpacer;
    private LinearLayout warningRowSpacer;
    private FrameLayout noPosSourceRow;
    private HideRow noPosSourceRowContainer;
    private FrameLayout noConnectionRow;
    private HideRow noConnectionRowContainer;
    /**
     * URL from the latest showImage call with a non-null URL. It is used to look the picture up
     * again when it changes, and to detach this listener on pause, on cleanup or on a new request.
     */
    private String requestedPicUrl;

    public SocialLocationHeader(final Context context) {
        // The context must be an Activity because its layout inflater is used; any other Context
        // throws ClassCastException.
        headerView = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(
                ResourceTranslator.getLayoutId("sl_header"), null);
        fakePosIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("fake_pos_icon"));
        positioningIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("icon_position"));
        connectionIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("icon_connection"));
        headerIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("header_icon"));
        loadingIcon = new LoadingIconView(context);
        // The spinner starts inactive, and only showLoading turns it on.
        loadingIcon.setActive(false);
        loadingIconSpacer = (FrameLayout) headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
        loadingIconSpacer.addView(loadingIcon);
        warningRowSpacer = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("header_warn_rows"));

        // Both warning rows come from the same sl_warning_row layout. The connection row gets its
        // message here, while the position row keeps the layout's text until updatePositionRow
        // sets it.
        noPosSourceRow = (FrameLayout) ((Activity) context).getLayoutInflater().inflate(
                ResourceTranslator.getLayoutId("sl_warning_row"), null);

        // In the position row, btn_pos_sources opens the system location-source settings.
        noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources"))
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        openLocationSettingsScreen();
                    }
                });
        noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("hide"))
                .setBackgroundResource(android.R.drawable.arrow_up_float);// TODO: come up with own drawable
        // The hide arrow collapses this row and sets the static flag, so updatePositionRow keeps
        // it hidden from then on.
        noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("hide")).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                noPosSourceHidden = true;
                noPosSourceRowContainer.hide();
            }
        });

        noPosSourceRowContainer = new HideRow(context);
        noPosSourceRowContainer.setContentView(noPosSourceRow);
        // Rows are added full-width in order, so the position warning comes before the connection
        // warning.
        warningRowSpacer.addView(noPosSourceRowContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        noConnectionRow = (FrameLayout) ((Activity) context).getLayoutInflater().inflate(
                ResourceTranslator.getLayoutId("sl_warning_row"), null);
        // The same button id in the connection row opens the general settings screen instead.
        noConnectionRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources"))
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        openConnectionSettingsScreen();
                    }
                });
        noConnectionRow.findViewById(ResourceTranslator.getWidgetId("hide"))
                .setBackgroundResource(android.R.drawable.arrow_up_float);// TODO: come up with own drawable
        // Sets the static flag, so that later runs of updater keep this row hidden even when the
        // connection is down.
        noConnectionRow.findViewById(ResourceTranslator.getWidgetId("hide")).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                noConnectionRowContainer.hide();
                noConnectionHidden = true;
            }
        });
        ((TextView) noConnectionRow.findViewById(ResourceTranslator.getWidgetId("message")))
                .setText(ResourceTranslator.getString(context,"could_not_connect_to_server"));

        noConnectionRowContainer = new HideRow(context);
        noConnectionRowContainer.setContentView(noConnectionRow);
        warningRowSpacer.addView(noConnectionRowContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Both settings openers start an activity from the header view's context, so they must not run
     * after cleanUp has nulled headerView.
     */
    protected void openConnectionSettingsScreen() {
        Context c = headerView.getContext();
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_SETTINGS);
        c.startActivity(intent);
    }

    protected void openLocationSettingsScreen() {
        Context c = headerView.getContext();
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        c.startActivity(intent);
    }

    public View getView() {
        return headerView;
    }

    /**
     * Only BUTTON_SET_USER_POSITION is handled. The fake-position button and each of its children
     * become INVISIBLE, which keeps their layout space, and clicks are turned off. Other indexes
     * are ignored.
     */
    public void hideButton(byte buttonIndex) {
        if (buttonIndex == BUTTON_SET_USER_POSITION) {
            LinearLayout c = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos"));
            c.setVisibility(View.INVISIBLE);
            int count = c.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                c.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            c.setClickable(false);
        }
    }

    /**
     * Returns true only for BUTTON_SET_USER_POSITION, which shows the fake-position button and its
     * children again and attaches the listener. Every other index returns false. The two favorite
     * indexes collapse the fake-position button and its icon row with GONE, then show btn_favorite
     * with an empty star (set) or a filled star (unset) and attach the listener. Unknown indexes
     * only force a layout.
     */
    public boolean showButton(byte buttonIndex, View.OnClickListener clickListener) {
        boolean ret = true;
        if (buttonIndex == BUTTON_SET_USER_POSITION) {
            LinearLayout c = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos"));
            c.setVisibility(View.VISIBLE);
            int count = c.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                c.getChildAt(i).setVisibility(View.VISIBLE);
            }
            c.setClickable(true);
            c.setOnClickListener(clickListener);
        } else {
            if (buttonIndex == BUTTON_SET_FAVORITE) {
                headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos")).setVisibility(View.GONE);
                headerView.findViewById(ResourceTranslator.getWidgetId("fake_icon_row")).setVisibility(View.GONE);
                LinearLayout container = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("btn_favorite"));
                container.setVisibility(View.VISIBLE);
                ImageView iv = (ImageView) container.findViewById(ResourceTranslator.getWidgetId("icon"));
                iv.setImageResource(android.R.drawable.btn_star_big_off);
                container.setOnClickListener(clickListener);
            } else if (buttonIndex == BUTTON_UNSET_FAVORITE) {
                headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos")).setVisibility(View.GONE);
                headerView.findViewById(ResourceTranslator.getWidgetId("fake_icon_row")).setVisibility(View.GONE);
                LinearLayout container = (LinearLayout) headerView.findViewById(ResourceTranslator.getWidgetId("btn_favorite"));
                container.setVisibility(View.VISIBLE);
                ImageView iv = (ImageView) container.findViewById(ResourceTranslator.getWidgetId("icon"));
                iv.setImageResource(android.R.drawable.btn_star_big_on);
                container.setOnClickListener(clickListener);
            }
            headerView.forceLayout();
            ret = false;
        }
        return ret;
    }

    /**
     * Posted to the header view so any thread can call it. It returns true even when the post is
     * skipped because headerView is null.
     */
    public boolean showLoading() {
        post(new Runnable() {

            public void run() {
                // Checked again inside the runnable, because cleanUp may null headerView between
                // posting and running.
                if (headerView != null) {
                    View loadingThing = headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
                    loadingIcon.setActive(true);
                    loadingThing.setVisibility(View.VISIBLE);
                }
            }
        });
        return true;
    }

    /**
     * Reads headerView once into a local so the null check and the post use the same reference.
     * After cleanUp the runnable is dropped silently.
     */
    private void post(Runnable runnable) {//prevents nullpointer if headerView is removed before paint is finished
        final RelativeLayout headerViewCopy = headerView;
        if (headerViewCopy != null) {
            headerViewCopy.post(runnable);
        }
    }

    /**
     * Mirrors showLoading, but collapses the spacer with GONE so it frees its space.
     */
    public void showLoadingDone() {
        post(new Runnable() {

            public void run() {
                if (headerView != null) {
                    View loadingThing = headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
                    loadingIcon.setActive(false);
                    loadingThing.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setStatusIconClickListener(View.OnClickListener clickListener) {
        // Dereferences headerView directly, so it must be called before cleanUp.
        headerView.findViewById(ResourceTranslator.getWidgetId("status_row")).setOnClickListener(clickListener);
    }

    /**
     * This header shows no compass state, so both compass callbacks do nothing.
     */
    public void compassNeedsCalibration(boolean needsCalibration) {

    }

    public void hideCompassWarning() {

    }

    /**
     * One shared runnable that reads the current status from the controller instead of using the
     * status given to receiveStatusUpdate, so every queued post shows the latest state. A null
     * fakePosIcon marks that cleanUp has run.
     */
    private Runnable updater = new Runnable() {

        public void run() {
            if (fakePosIcon != null) {
                IPluginStatus newStatus = PushPluginController.instance().getCurrentStatus();
                // The connection warning appears only while no data connection is available and
                // the user has not dismissed it.
                if (!noConnectionHidden && !newStatus.isDataConnectionAvailable()) {
                    noConnectionRowContainer.appear();
                } else {
                    noConnectionRowContainer.hide();
                }
                fakePosIcon.setImageResource(ResourceTranslator.getDrawableId(newStatus.isManuallyPositioning() ? "aq_fakepos_on"
                        : "aq_fakepos_off"));
                // The positioning icon acts as a warning: it is visible when no position is
                // available and invisible when one is.
                positioningIcon.setVisibility(newStatus.getPositionAvailable() ? View.INVISIBLE : View.VISIBLE);
                // Synching takes precedence. Synching shows the synching icon whether or not
                // connected. Not connected and not synching shows the connecting icon. Connected
                // and idle hides the icon.
                if (!newStatus.getConnected() && !newStatus.isSynching()) {
                    connectionIcon.setImageResource(ResourceTranslator.getDrawableId("aq_status_connecting"));
                    connectionIcon.setVisibility(View.VISIBLE);
                } else if (newStatus.isSynching()) {
                    connectionIcon.setImageResource(ResourceTranslator.getDrawableId("aq_status_synching"));
                    connectionIcon.setVisibility(View.VISIBLE);
                } else {
                    connectionIcon.setVisibility(View.INVISIBLE);
                }

            }

        }
    };

    /**
     * Registers before the immediate refresh so a change in between still triggers an update.
     * Position sources are checked only here, not on status updates.
     */
    public void onResume() {
        PushPluginController.instance().addPluginStatusListener(this);
        receiveStatusUpdate(PushPluginController.instance().getCurrentStatus());
        updatePositionRow();
    }
    private void updatePositionRow() {
        // Reads the first two entries of the array that getAvailablePositionSources returns.
        boolean[] posSources = Utilities.getAvailablePositionSources(headerView.getContext());//have one source?
        // The warning appears only when both entries are false and the row was not dismissed. For
        // example, {false, true} hides it, and {false, false} shows the
        // no_position_source_available text.
        if (!noPosSourceHidden && !posSources[0] && !posSources[1]) {
            TextView message = (TextView) noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("message"));
            message.setText(ResourceTranslator.getStringId("no_position_source_available"));
            noPosSourceRowContainer.appear();
            noPosSourceRowContainer.setVisibility(View.VISIBLE);
        } else {
            noPosSourceRowContainer.hide();
        }
    }

    /**
     * Detaches from status and from the requested picture so a paused header gets no callbacks.
     * onResume registers for status again but not for the picture.
     */
    public void onPause() {
        PushPluginController.instance().removePluginStatusListener(this);
        if (requestedPicUrl != null) {
            PushPluginController.instance().getPictureController().getPicture(requestedPicUrl).removePictureChangedListener(this);
        }

    }

    /**
     * Unregisters as onPause does, then drops the view references. Afterwards only the posting
     * methods and TitleSetter tolerate the null headerView; methods that dereference it directly
     * must not be called.
     */
    public void cleanUp() {
        PushPluginController.instance().removePluginStatusListener(this);
        if (requestedPicUrl != null) {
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

    public boolean showService(IService service) {
        // A null service clears the title by showing an empty string.
        return showTitle(service == null ? "" : service.getName());
    }

    /**
     * On the main thread the text is set at once; from any other thread a TitleSetter is posted.
     * It always returns true.
     */
    public boolean showTitle(String nuText) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showTitleSynch(nuText);
        } else {
            post(new TitleSetter(nuText));
        }
        return true;
    }

    /**
     * Carries the text to the UI thread and skips the update if cleanUp ran before it executed.
     */
    private class TitleSetter implements Runnable {

        private final String nuText;

        public TitleSetter(String nuText) {
            this.nuText = nuText;
        }

        public void run() {
            if (headerView != null) {
                showTitleSynch(nuText);
            }

        }
    }

    /**
     * Requires a non-null headerView.
     */
    private void showTitleSynch(String nuText) {
        TextView txtView = (TextView) headerView.findViewById(ResourceTranslator.getWidgetId("text"));
        txtView.setText(nuText);
    }

    public void receiveStatusUpdate(IPluginStatus newStatus) {
        post(updater);
    }

    /**
     * A null URL is ignored. Otherwise the listener on the earlier picture is removed, the status
     * row is hidden in favour of the header icon, and the picture is requested with this header as
     * listener. If the picture has already loaded, pictureChanged is called directly.
     */
    public void showImage(String picUrl) {
        if (picUrl != null) {
            if (requestedPicUrl != null) {
                PushPluginController.instance().getPictureController().getPicture(requestedPicUrl).removePictureChangedListener(this);
            }
            requestedPicUrl = picUrl;
            headerView.findViewById(ResourceTranslator.getWidgetId("status_row")).setVisibility(View.INVISIBLE);
            headerIcon.setVisibility(View.VISIBLE);
            ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture(picUrl, this);
            if (picture.hasFinishedLoading()) {
                pictureChanged(picture);
            }
        }
    }

    /**
     * Ignores its argument and looks up requestedPicUrl again on the UI thread, so a callback for
     * an older URL still shows the latest request. The listener is removed only once a non-null
     * bitmap is set, so callbacks keep coming until then.
     */
    public void pictureChanged(ILoadedPicture picture) {
        headerView.post(new Runnable() {
            public void run() {
                ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture(requestedPicUrl);
                if (picture.hasFinishedLoading()) {
                    Bitmap bmp = (Bitmap) picture.picture();
                    if (bmp != null) {
                        picture.removePictureChangedListener(SocialLocationHeader.this);
                        headerIcon.setImageBitmap(bmp);
                    }
                }
            }
        });
    }

}
