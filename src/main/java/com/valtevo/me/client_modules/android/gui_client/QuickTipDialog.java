package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.shared.DefaultOptions;

/**
 * A quick tip dialogue to notify on several occasions during the plugin's use, to make the user aware
 * of potentially less known/understood features and functionality.
 */
public class QuickTipDialog extends Dialog {
	
	/**
	 * These ids index quickTipsShown, which has 7 slots, so valid ids run from 0 to 6. Id 5 has no
	 * constant.
	 */
	public static final byte QUICK_TIP_FIRST_MAIN_DECK = 0;
	public static final byte QUICK_TIP_FIRST_FAVORITE = 1;
	public static final byte QUICK_TIP_FIRST_SERVICES = 2;
	public static final byte QUICK_TIP_FIRST_MAP = 3;
	public static final byte QUICK_TIP_FIRST_FAKE_POSITION_SET = 4;
	public static final byte QUICK_TIP_FIRST_RETURN_TO_REAL_POSITION = 6;

	/**
	 * Whether or not each quicktip has already been shown, cached per quicktip id.
	 */
	private static byte[] quickTipsShown = new byte[7];

	private byte quickTipId = -1;
	
	/**
	 * Determine whether the content pointed to by a certain quicktip id should still be displayed to the user.
	 * @param c the activity's context to access the application config data.
	 * @param quickTip the id of the tip to look up.
	 * @return whether this tip should be displayed.
	 */
	public static boolean shouldShowQuicktip(Context c, byte quickTip){
		// A slot still equal to Utilities.UNKNOWN is read from storage once; after that, the
		// cached YES or NO is used.
		if(quickTipsShown[quickTip] == Utilities.UNKNOWN){
			AndroidGuiStorageHandler storageHandler = AndroidGuiStorageHandler.init(c);
			quickTipsShown[quickTip] = storageHandler.getQuickTipShown(quickTip) ? Utilities.YES : Utilities.NO;
		}
		// Only a cached NO shows the tip; YES, or any other value, hides it.
		return quickTipsShown[quickTip] == Utilities.NO;
	}
	
	/**
	 * quickTipID must lie between 0 and 6, or doNotShowAgain fails with an
	 * ArrayIndexOutOfBoundsException.
	 */
	public QuickTipDialog(Activity context, final byte quickTipID) {
		super(context);
		quickTipId = quickTipID;
		setOwnerActivity(context);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setTitle(ResourceTranslator.getString(context, "dialog_title_quicktip"));
		setContentView(ResourceTranslator.getLayoutId("aq_quicktip"));

		Button ok = (Button)findViewById(ResourceTranslator.getWidgetId("but_ok"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okPressed();
			}
		});
		ok.setText(context.getString(android.R.string.ok));
		// With generic dialogues, the OK button keeps the platform's default style.
		if(!PluginLayout.GENERIC_DIALOGS){
			ok.setTextColor(0xFFFFFFFF);
			ok.setBackgroundResource(ResourceTranslator.getDrawableId("aq_action_select_button"));
		}
		
		// An id without a branch here shows the layout unchanged.
		if(quickTipID == QUICK_TIP_FIRST_MAIN_DECK)
			((TextView)findViewById(ResourceTranslator.getWidgetId("quicktip_text"))).setText(
					String.format(ResourceTranslator.getString(context, "quicktip_maindeck"),DefaultOptions.BRAND_NAME));
		else if(quickTipID == QUICK_TIP_FIRST_FAVORITE)
			((TextView)findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
				.setText(ResourceTranslator.getString(context, "quicktip_first_favorite"));
		else if(quickTipID == QUICK_TIP_FIRST_SERVICES)
			((ImageView)findViewById(ResourceTranslator.getWidgetId("quicktip_image")))
				.setImageResource(ResourceTranslator.getDrawableId("aq_quicktip_services"));
		else if(quickTipID == QUICK_TIP_FIRST_MAP)
			((TextView)findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
				.setText(ResourceTranslator.getString(context, "quicktip_map_screen"));
		else if(quickTipID == QUICK_TIP_FIRST_RETURN_TO_REAL_POSITION)
			((TextView)findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
				.setText(ResourceTranslator.getString(context, "quicktip_back_to_real_position"));
		else if(quickTipID == QUICK_TIP_FIRST_FAKE_POSITION_SET)
			((TextView)findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
				.setText(ResourceTranslator.getString(context, "quicktip_first_fake_position_set"));
		// The tip is marked as shown as soon as it is built, so it will not come back even if it
		// is cancelled without OK.
		doNotShowAgain(quickTipId);
	}

	/**
	 * Mark this quicktip as already shown to the user, so it's not displayed anymore in the future. 
	 */
	public void doNotShowAgain(byte quickTipId) {
		// Both the in-memory cache and the persistent storage are updated, so the tip also stays
		// hidden after a restart.
		quickTipsShown[quickTipId] = Utilities.YES;
		AndroidGuiStorageHandler.init(getContext()).setQuickTipShown(quickTipId);
	}

	/**
	 * The OK button has been pressed.
	 */
	private void okPressed() {
		doNotShowAgain(quickTipId);
		dismiss();
	}
	
}
