package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.fliplist_screen.CommentSession;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

/**
 * Login selection dialogue for Valtevo push and Facebook Login.
 */
public class LoginSelectDialog extends Dialog {
	
	/**
	 * Construct a new login select dialogue.
	 * @param context the owner activity.
	 */
	public LoginSelectDialog(Activity context) {
		super(context);
		setOwnerActivity(context);
		setCancelable(true);
		// The back key may cancel the dialogue, but a touch outside it does not, so a login type
		// is only chosen by an explicit tap.
		setCanceledOnTouchOutside(false);
		setTitle(ResourceTranslator.getString(context, "dialog_title_login_select"));
		setContentView(ResourceTranslator.getLayoutId("aq_login_select"));

		TextView valtevoLoginTV = (TextView)findViewById(ResourceTranslator.getWidgetId("valtevo_login_head"));
		valtevoLoginTV.setText(ResourceTranslator.getString(context, "valtevo_login_title"));
		TextView valtevoLoginDescTV = (TextView)findViewById(ResourceTranslator.getWidgetId("valtevo_login_description"));
		valtevoLoginDescTV.setText(ResourceTranslator.getString(context, "valtevo_login_description"));

		TextView fbLoginTV = (TextView)findViewById(ResourceTranslator.getWidgetId("fb_login_head"));
		fbLoginTV.setText(ResourceTranslator.getString(context, "fb_login_title"));
		TextView fbLoginDescTV = (TextView)findViewById(ResourceTranslator.getWidgetId("fb_login_description"));
		fbLoginDescTV.setText(ResourceTranslator.getString(context, "fb_login_description"));

		RelativeLayout valtevoLoginRL = (RelativeLayout)findViewById(ResourceTranslator.getWidgetId("but_valtevo_login"));
		valtevoLoginRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valtevoLogin();
			}
		});
		RelativeLayout fbLoginRL = (RelativeLayout)findViewById(ResourceTranslator.getWidgetId("but_fb_login"));
		fbLoginRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fbLogin();
			}
		});

		Button cancel = (Button)findViewById(ResourceTranslator.getWidgetId("but_cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelPressed();
			}
		});
		cancel.setText(context.getString(android.R.string.cancel));
	}

	/**
	 * Display the valtevo login dialogue and sets the login type accordingly.
	 */
	protected void valtevoLogin() {
		// Without an Valtevo nickname, the owner activity's dialogue DIALOG_ID_VALTEVO_LOGIN is opened instead, and no
		// login type is set.
		if(PushPluginController.instance().getSocialController().getValtevoNickName() == null){
			getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_VALTEVO_LOGIN);
		}else{
			// Both sessions and the social controller are given the same login type on this path;
			// keep all three in step.
			PostSession.setLoginType(ISocialController.LOGIN_VALTEVO_NICK);
			CommentSession.setLoginType(ISocialController.LOGIN_VALTEVO_NICK);
			PushPluginController.instance().getSocialController().setLastLoginTypeManually(ISocialController.LOGIN_VALTEVO_NICK);
		}
		// The dialogue is dismissed in both branches, including when another dialogue has just
		// been opened.
		dismiss();
	}
	
	/**
	 * Display the Facebook login dialogue and sets the login type accordingly.
	 */
	protected void fbLogin() {
		// FACEBOOK_INVALID_ACCESS_TOKEN opens DIALOG_ID_FACEBOOK_LOGIN; any other state selects the Facebook login.
		byte facebookState = PushPluginController.instance().getSocialController().getStatus().getFacebookState();
		if(facebookState != ISocialStatus.FACEBOOK_INVALID_ACCESS_TOKEN){
			PostSession.setLoginType(ISocialController.LOGIN_FACEBOOK);
			CommentSession.setLoginType(ISocialController.LOGIN_FACEBOOK);
			PushPluginController.instance().getSocialController().setLastLoginTypeManually(ISocialController.LOGIN_FACEBOOK);
			// A comment that is already complete is posted right away, once the new login type is
			// in place.
			if(CommentSession.isReadyToSubmit()){
				CommentSession.post();
			}
		}else{
			getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
		}
		dismiss();
	}

	/**
	 * Cancel the dialogue.
	 */
	protected void cancelPressed() {
		cancel();
	}
	
}
