/*
 * Collects a comment text and the poster's identity for a push event and hands them to the static
 * CommentSession for posting. The login row shows a Facebook picture and name, a nickname, or a
 * not-logged-in label depending on the session's login type, and tapping it opens a login dialog
 * on the owner activity. Between onStart and onStop the dialog listens for plugin status changes
 * and profile picture loading, and both refresh the login row on the UI thread. Submit is enabled
 * only for text longer than one character; submitting stores the text and wall choice in the
 * session and either posts at once or first asks for a login.
 */
package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

/**
 * Dialog for comments of an {@link IPushEvent}.
 * 
 * 
 */
public class CommentDialog extends Dialog implements TextWatcher, IPluginStatusListener, IPictureChangedListener {

   /**
    * Value which defines whether "post to own wall" is pre-checked.
    */
   public static final boolean POST_TO_OWN_WALL_PRECHECKED = true;

   private EditText inputField;

   private Button submitButton;

   private CheckBox postToWallCheckBox;

   private TextView loginName;

   private ImageView loginIcon;

   private LinearLayout loginRow;

   /**
    * Profile picture handle, requested at most once per start and released in onStop.
    */
   private ILoadedPicture userPic = null;

   /**
    * Instantiates a new comment dialog.
    * 
    * @param context
    *           the context
    */
   public CommentDialog(final Activity context) {
      super(context);
      setContentView(ResourceTranslator.getLayoutId("aq_comment_dialog"));
      setTitle(ResourceTranslator.getString(context, "dialog_title_enter_comment"));
      loginRow = (LinearLayout) findViewById(ResourceTranslator.getWidgetId("login_row"));
      loginRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            chooseLogin();
         }
      });
      loginRow.setBackgroundResource(ResourceTranslator.getDrawableId("aq_action_select_button"));
      loginName = (TextView) loginRow.findViewById(ResourceTranslator.getWidgetId("user_name"));
      loginIcon = (ImageView) loginRow.findViewById(ResourceTranslator.getWidgetId("user_icon"));
      inputField = (EditText) findViewById(ResourceTranslator.getWidgetId("txt"));
      inputField.setHint(ResourceTranslator.getString(context, "your_comment"));
      inputField.addTextChangedListener(this);
      final Button cancel = (Button) findViewById(ResourceTranslator.getWidgetId("but_cancel"));
      cancel.setText(context.getString(android.R.string.cancel));
      cancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            // Cancel also resets the shared session, discarding its event, text and login type;
            // closing through submit does not reset it.
            CommentSession.reset();
            CommentDialog.this.cancel();
         }
      });

      submitButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_submit"));
      // The spaces around the label widen the button.
      submitButton.setText("  " + ResourceTranslator.getString(context, "submit") + "  ");
      submitButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            submit();
         }
      });

      postToWallCheckBox = (CheckBox) findViewById(ResourceTranslator.getWidgetId("post_to_wall"));
      postToWallCheckBox.setText(ResourceTranslator.getString(context, "also_post_to_wall"));
      // Checked by default, but the box is only visible, and only counted on submit, for a
      // Facebook login.
      postToWallCheckBox.setChecked(POST_TO_OWN_WALL_PRECHECKED);
      // Sets an initial state in the constructor; onStart runs both steps again with the current
      // login type.
      updateLoginRow();
      checkForCompleteness();
   }

   protected void chooseLogin() {
      // When nickname login is allowed the user first picks a login type; otherwise the Facebook
      // login dialog opens directly.
      if (PluginOptions.ALLOW_VALTEVO_LOGIN) {
         getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_LOGIN_SELECT);
      }
      else {
         getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
      }
   }

   @Override
   protected void onStart() {
      // The session's login type is reloaded from the social controller's last login on each
      // start, which drives both the login row and submit.
      CommentSession.setLoginType(PushPluginController.instance().getSocialController().getStatus().getLastLogin());
      updateLoginRow();

      // Registered here and removed in onStop, so status updates only reach a started dialog.
      PushPluginController.instance().addPluginStatusListener(this);
      checkForCompleteness();
      super.onStart();
   }

   @Override
   protected void onStop() {
      PushPluginController.instance().removePluginStatusListener(this);
      // Dropping the handle makes the next start request the profile picture again.
      if (userPic != null) {
         userPic.removePictureChangedListener(this);
         userPic = null;
      }
      super.onStop();

   }

   protected void logInToFacebook() {
      // The Facebook login dialog opens only when Facebook is not already online.
      if (!isFbLoggedIn()) {
         getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
      }
   }

   private boolean isFbLoggedIn() {
      return (PushPluginController.instance().getSocialController().getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE);
   }

   private void updateLoginRow() {
      final IPluginController ppc = PushPluginController.instance();
      final ISocialController sc = ppc.getSocialController();

      byte lastLogin = CommentSession.getLoginType();

      // The Facebook picture and name are shown only for LOGIN_FACEBOOK with an active Facebook
      // login. Otherwise a nickname is shown only for LOGIN_VALTEVO_NICK and only if it is longer
      // than one character.
      if ((lastLogin == ISocialController.LOGIN_FACEBOOK) && isFbLoggedIn()) {
         // load the Facebook profile picture only once
         if (userPic == null) {
            // Requested once per start; the listener stays registered until onStop, and
            // pictureChanged calls this method again to swap in the loaded bitmap.
            userPic = ppc.getPictureController().getPicture(sc.getLocalFbContact().getPictureUrl());
            userPic.addPictureChangedListener(this);
         }

         if (userPic.hasFinishedLoading()) {
            loginIcon.setImageBitmap((Bitmap) userPic.picture());
         }
         else {
            // Placeholder icon while the profile picture is still loading.
            loginIcon.setImageResource(ResourceTranslator.getDrawableId("aq_valtevo_login_pic"));
         }

         loginName.setText(sc.getLocalFbContact().getName());
         postToWallCheckBox.setVisibility(View.VISIBLE);
      }
      else {
         final String nick = sc.getValtevoNickName();
         loginIcon.setImageResource(ResourceTranslator.getDrawableId("aq_valtevo_login_pic"));
         // The nickname needs at least two characters: "ab" is shown, while "a" falls back to the
         // not-logged-in text.
         if ((lastLogin == ISocialController.LOGIN_VALTEVO_NICK) && (nick != null) && (nick.length() > 1)) {
            loginName.setText(nick);
         }
         else {
            loginName.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "not_logged_in_yet"));
         }
         // The wall option is hidden for non-Facebook logins, and submit then ignores the box.
         postToWallCheckBox.setVisibility(View.GONE);
      }
   }

   protected void submit() {
      CommentSession.setMessage(inputField.getText().toString());

      CheckBox postToWallBox = (CheckBox) findViewById(ResourceTranslator.getWidgetId("post_to_wall"));
      // The flag is true only if the box is both checked and visible, so a checked box hidden for
      // a nickname login gives false.
      CommentSession.setAlsoPostToWall(postToWallBox.isChecked() && (postToWallBox.getVisibility() == View.VISIBLE));
      CommentSession.setReadyToSubmit(true);

      // LOGIN_UNKNOWN means no login has been chosen yet
      if (CommentSession.getLoginType() != ISocialController.LOGIN_UNKNOWN) {
         // post sends the event stored earlier through CommentSession.setEvent together with the
         // text and flag just set.
         CommentSession.post();
      }
      else {
         // Without a login the data stays in the session, marked ready to submit, and the login
         // dialog opens; this dialog closes in either case.
         chooseLogin();
      }

      dismiss();
   }

   private void checkForCompleteness() {
      // At least two characters are needed: "ok" enables submit, "k" does not.
      submitButton.setEnabled(inputField.getText().length() > 1);
   }

   @Override
   public void receiveStatusUpdate(final IPluginStatus newStatus) {
      if (loginRow != null) {
         // Posted to the row's message queue so the update runs on the UI thread.
         loginRow.post(new Runnable() {
            @Override
            public void run() {
               updateLoginRow();
            }
         });
      }
   }

   @Override
   public void afterTextChanged(final Editable s) {
      // Re-evaluated after every edit, so the button follows the current text length.
      checkForCompleteness();
   }

   @Override
   public void beforeTextChanged(final CharSequence s,
                                 final int start,
                                 final int count,
                                 final int after) {}

   @Override
   public void onTextChanged(final CharSequence s,
                             final int start,
                             final int before,
                             final int count) {}

   /**
    * {@inheritDoc}
    */
   @Override
   public void pictureChanged(final ILoadedPicture picture) {
      // Runs on the UI thread so the loaded profile picture replaces the placeholder icon.
      getOwnerActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            updateLoginRow();
         }
      });
   }
}
