/*
 * Shows the comments on one event of one service, with a row on top for posting a new comment, a
 * button to open the event's wall page, and a confirmation dialog for marking a comment as spam.
 * doOnCreate builds the list, the list handler and a hidden wall button; onResume resolves the
 * service and event from the intent extras, registers for event changes, adds the post row once
 * and repopulates the list. Changes to the event on screen re-run the check that may reveal the
 * wall button. Text typed into the post row survives a configuration change through
 * onRetainNonConfigurationInstance and is preset into the new post row.
 */
package com.valtevo.me.client_modules.android.gui_client.comment_screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

public class CommentScreen extends ValtevoActivity implements IEventListener {

    /**
     * Read in onResume as a long service id, defaulting to -1.
     */
    public static final String EXTRA_KEY_SERVICE = "service";

    /**
     * Read in onResume as the name used to look the event up on the service.
     */
    public static final String EXTRA_KEY_EVENT = "event";

    private static final int DIALOG_ID_CONFIRM_SPAM = 1230;

    private IPushEvent event;

    private IService service;
    private DynamicListView listView;
    private CommentPostRow postRow;

    private CommentListHandler listHandler;

    private FrameLayout toWallButton;

    /**
     * Unsent post text handed over from the previous instance; null on a fresh start.
     */
    private String preConfigChangeText = null;

    /**
     * Keeps a resume after a pause from adding a second post row.
     */
    private boolean postRowAdded = false;

    /**
     * Comment awaiting confirmation; createDialog builds no spam dialog while this is null.
     */
    private IEventComment spamCommentCandidate;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {

        setTitle(getString(ResourceTranslator.getStringId("comments")));
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceTranslator.getLayoutId("aq_comment_screen"));
        getWindow().setBackgroundDrawable(new ColorDrawable(PluginColors.background));

        findViewById(ResourceTranslator.getWidgetId("content"))
            .setBackgroundColor(PluginColors.background);

        // The list draws inside a host view that is added to the content spacer frame.
        ViewListHost host = new ViewListHost(this);
        listView = new DynamicListView(host);
        listView.setBackground(PluginLayout.backgroundFactory.createDrawable(this));
        host.setFocusable(true);
        ((FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer")))
            .addView(host);

        toWallButton = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("but_to_wall"));
        toWallButton.setBackgroundColor(PluginColors.background);
        View.OnClickListener toWallListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toWallClicked();
            }
        };
        toWallButton.setOnClickListener(toWallListener);
        Button toWallText = (Button) toWallButton
            .findViewById(ResourceTranslator.getWidgetId("txt_to_wall"));
        toWallText.setTextColor(PluginColors.detailpage_Headline);
        toWallText.setText(ResourceTranslator.getString(this, "open_wall_page"));
        toWallText.setOnClickListener(toWallListener);
        // Stays hidden until showToWallButtonIfNecessary finds likes or comments.
        toWallButton.setVisibility(View.GONE);

        listHandler = new CommentListHandler(this, listView);

        RelativeLayout back = (RelativeLayout) findViewById(ResourceTranslator.getWidgetId("back_spacer"));
        back.setWillNotDraw(true);

        preConfigChangeText = (String) getLastNonConfigurationInstance();
    }

    protected void toWallClicked() {
        // Does nothing until onResume has resolved an event.
        if (event != null) {

            Intent wallIntent = new Intent(listView.getHost().getContext(), ValtevoBrowser.class);
            wallIntent.putExtra("url", PushPluginController.instance()
                .getSocialController().getWallPageURL(event));
            wallIntent.putExtra("info", false);
            listView.getHost().getContext().startActivity(wallIntent);

        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The unsent post text is handed to the recreated screen and preset into its post row.
        return postRow.getPartialText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        long serviceID = getIntent().getLongExtra(EXTRA_KEY_SERVICE, -1L);
        service = PushPluginController.instance().getServiceToId(serviceID);
        // Registered on every resume and removed again in onPause.
        PushPluginController.instance().addEventListener(this, service);
        String eventName = getIntent().getStringExtra(EXTRA_KEY_EVENT);
        // With no service found the event is not looked up, and the screen goes on with whatever
        // event it already holds.
        if (service != null) {
            event = service.getEvent(eventName);
            if (event == null) {
                Log.e("Valtevo", "[CommentScreen] Missing event. Aborted!");
                // A missing event closes the screen before the post row or list are set up.
                closeMe();
                return;
            }
            // Asks for the full event data; updates arrive later through handleEventChanged.
            PushPluginController.instance().requestPushEventCompletion(event);
        }

        if (!postRowAdded) {
            postRow = new CommentPostRow(this,
                (RelativeLayout) findViewById(ResourceTranslator.getWidgetId("back_spacer")), event);
            postRow.presetText(preConfigChangeText);
            listHandler.addPreRow(postRow);
            // Focuses the first row, the post row, after 100 ms; the null check covers a screen
            // destroyed in between.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        listView.focusOnRow(0);
                    }
                }
            }, 100);
            postRowAdded = true;
        }

        // The list is rebuilt from the event on every resume.
        listHandler.repopulate(event);
        showToWallButtonIfNecessary();
    }

    private void showToWallButtonIfNecessary() {
        // Runs at most once per screen, since a visible button fails the GONE check; it needs a
        // known like state and at least one like or comment.
        if (PluginOptions.ENABLE_LOCAL_WALL && event != null
            && toWallButton.getVisibility() == View.GONE) {
            ISocialInfo socialInfo = event.getSocialInfo();
            if (socialInfo.getLikeState() != ISocialInfo.LIKE_STATE_UNKNOWN
                && (socialInfo.getLikeCountOverall() > 0 || socialInfo.getComments().length > 0)) {

                // Slides the button up 150 px over one second, and fill-after keeps it at its
                // final position.
                Animation appearAnimation = new TranslateAnimation(0, 0, 150, 0);
                appearAnimation.setFillAfter(true);
                appearAnimation.setFillEnabled(true);
                appearAnimation.setDuration(1000);

                toWallButton.setVisibility(View.VISIBLE);
                toWallButton.startAnimation(appearAnimation);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the addEventListener call in onResume.
        PushPluginController.instance().removeEventListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listView != null) {
            listView.cleanUp();
        }
        listView = null;

        if (listHandler != null) {
            listHandler.cleanUp();
        }
        listHandler = null;

        if (postRow != null) {
            postRow.cleanUp();
        }
        postRow = null;
    }

    @Override
    protected void fillMenu(Menu toEnrich) {
    }

    @Override
    public void handleNewEvent(IPushEvent event, IService service) {

    }

    @Override
    public void handleEventRemoved(IPushEvent removed, IService onService) {

    }

    @Override
    public void handleEventChanged(IPushEvent changedEvent, IService service, byte changeType) {
        // Only changes to the event on screen matter; posting runs the check on the thread that
        // owns the button's views, whatever thread delivered the callback.
        if (changedEvent.getID().equals(event == null ? "" : event.getID())) {
            toWallButton.post(new Runnable() {
                @Override
                public void run() {
                    showToWallButtonIfNecessary();
                }
            });
        }

    }

    @Override
    public void handleBulkEventChange(IService service, IPushEvent[] removed, IPushEvent[] added) {

    }

    public void markAsSpam(IPushEvent spamEvent, IEventComment spamComment) {
        // Kept for createDialog and for the confirm handler, which reads it when the user agrees.
        this.spamCommentCandidate = spamComment;
        showDialog(DIALOG_ID_CONFIRM_SPAM);
    }

    @Override
    protected Dialog createDialog(int id) {
        Dialog result;
        if (id == DIALOG_ID_CONFIRM_SPAM) {
            if (spamCommentCandidate == null) {
                result = null;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                IContact contact = PushPluginController.instance().getSocialController()
                    .getContact(spamCommentCandidate);
                // The message names the comment's contact, or an empty name when no contact is
                // found.
                builder
                    .setMessage(String.format(
                        ResourceTranslator.getString(this, "mark_as_spam"),
                        contact == null ? "" : contact.getName()));
                builder.setPositiveButton(getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reports the candidate comment against the event the screen shows.
                            PushPluginController.instance().getSocialController()
                                .markCommentAsSpam(event, spamCommentCandidate);
                            dialog.dismiss();
                        }
                    });
                builder.setNegativeButton(getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                builder.setCancelable(true);

                result = builder.create();
                result.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removing the dialog on every dismissal makes the next markAsSpam build a
                        // fresh one with the new candidate's name instead of reusing the cached
                        // dialog.
                        removeDialog(DIALOG_ID_CONFIRM_SPAM);
                    }
                });
            }
        } else {
            // Any other dialog id goes to the base activity.
            result = super.createDialog(id);
        }
        return result;
    }

}
