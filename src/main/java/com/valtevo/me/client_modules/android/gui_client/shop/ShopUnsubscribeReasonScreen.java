/*
 * Activity that asks why the user is leaving a shop channel, then unsubscribes with a reason code.
 * doOnCreate inflates the layout, labels and colours four reason radio buttons, and wires the OK
 * and Cancel buttons. onResume resolves the channel from the long ID passed in the intent extras
 * and closes the screen if the ID is unknown. OK turns the checked radio button into a byte, hands
 * it and the channel to the shop controller, and closes. Cancel closes without unsubscribing.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;

public class ShopUnsubscribeReasonScreen extends ValtevoActivity implements View.OnClickListener {

    /**
     * Callers must put the channel ID under this key as a long, because onResume reads it with
     * getLong.
     */
    public static final String EXTRA_KEY_CHANNEL_ID = "chanID";

    /**
     * This is filled in onResume rather than in doOnCreate, so okClicked depends on onResume
     * having found a known channel.
     */
    private IShopChannel channel;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceTranslator.getLayoutId("aq_unsub_reason"));
        findViewById(ResourceTranslator.getWidgetId("content_spacer")).setBackgroundColor(
                        PluginColors.background);

        RadioButton noNeed = (RadioButton) findViewById(ResourceTranslator.getWidgetId("reason_no_need"));
        noNeed.setText(ResourceTranslator.getString(this, "dont_need_it"));
        noNeed.setTextColor(PluginColors.shopdetails_Content);
        // The activity's own onClick only plays a click sound. Checking and unchecking is left to
        // the radio buttons and their group in the layout.
        noNeed.setOnClickListener(this);

        RadioButton missingContent = (RadioButton) findViewById(ResourceTranslator.getWidgetId("reason_missing_content"));
        missingContent.setText(ResourceTranslator.getString(this, "missing_content"));
        missingContent.setTextColor(PluginColors.shopdetails_Content);
        missingContent.setOnClickListener(this);

        RadioButton badContent = (RadioButton) findViewById(ResourceTranslator.getWidgetId("reason_bad_content"));
        badContent.setText(ResourceTranslator.getString(this, "bad_content"));
        badContent.setTextColor(PluginColors.shopdetails_Content);
        badContent.setOnClickListener(this);

        RadioButton noTell = (RadioButton) findViewById(ResourceTranslator.getWidgetId("reason_no_tell"));
        noTell.setText(ResourceTranslator.getString(this, "dont_want_to_tell"));
        noTell.setTextColor(PluginColors.shopdetails_Content);
        noTell.setOnClickListener(this);


        Button okButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_ok"));
        okButton.setText(getString(android.R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okClicked();
            }
        });

        Button cancelButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_cancel"));
        cancelButton.setText(getString(android.R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClicked();
            }
        });
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
        super.postOnCreate(savedInstanceState);
        // Hiding the set-user-position button only works after super.postOnCreate, which is where
        // the header is available.
        header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
    }

    protected void cancelClicked() {
        closeMe();
    }

    protected void okClicked() {

        IShopController sc = PushPluginController.instance().getShopController();

        // Reason codes are 2 for no need, 3 for missing content and 4 for bad content. The "don't
        // want to tell" button is never tested, so choosing it, or choosing nothing, sends 1.
        byte reason = 1;
        if( ( (RadioButton)findViewById( ResourceTranslator.getWidgetId( "reason_no_need" ))).isChecked() )
            reason = 2;
        else if( ((RadioButton)findViewById( ResourceTranslator.getWidgetId( "reason_missing_content" ))).isChecked() )
            reason = 3;
        else if( ((RadioButton)findViewById( ResourceTranslator.getWidgetId( "reason_bad_content" ))).isChecked() )
            reason = 4;
        sc.unsubscribeChannel(channel, reason);
        // The screen closes straight after handing off the unsubscribe call, without waiting for a
        // result.
        closeMe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IShopController sc = PushPluginController.instance().getShopController();
        // The ID is re-read on every resume, so the channel reference is refreshed each time the
        // screen returns to the front.
        channel = sc.getShopChannelToID(
                getIntent().getExtras().getLong(EXTRA_KEY_CHANNEL_ID));
        // An unknown ID is logged and the screen closes.
        if (channel == null) {
            Logger.log("[ShopDetailScreen] Was opened for channel with unknown ID: "
                    + getIntent().getExtras().getLong(EXTRA_KEY_CHANNEL_ID), "er");
            closeMe();
        }
    }

    @Override
    protected void fillMenu(Menu toEnrich) {

    }

    @Override
    public void onClick(View v) {
        // Shared click handler for the four reason radio buttons; it only plays the click sound.
        ValtevoActivity.playClickSound();
    }
}
