/*
 * Dialog that asks for a nickname, stores it with the social controller, and switches the comment
 * and post sessions to nickname login. An input filter limits what can be typed. A text watcher
 * keeps nickName in step with the box and enables OK only once there are at least two characters.
 * OK records the result, posts a pending comment if the comment session is ready, and dismisses
 * the dialog. Callers then read getDialogResult and getNickName.
 */
package com.valtevo.me.client_modules.android.gui_client.social;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.fliplist_screen.CommentSession;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

public class ValtevoLoginDialog extends Dialog {
    public static final byte DIALOG_RESULT_OK = 1;
    public static final byte DIALOG_RESULT_CANCELED = 0;

    /**
     * The longest nickname the input filter lets into the box.
     */
    private static final int NICKNAME_MAX_LENGTH = 22;

    private EditText nameBox;
    private Button okButton;
    /**
     * This stays CANCELED unless OK is pressed, so any other way of dismissing reads as canceled.
     */
    private byte dialogResult = DIALOG_RESULT_CANCELED;
    private String nickName;

    public ValtevoLoginDialog(Context c) {
        super(c);
        setContentView(ResourceTranslator.getLayoutId("aq_nick_dialog"));
        setTitle(ResourceTranslator.getString(c, "dialog_title_enter_nickname"));
        nameBox = (EditText) findViewById(ResourceTranslator.getWidgetId("nick_dialog_name"));
        nameBox.setHint(ResourceTranslator.getString(c, "nickname"));
        nameBox.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Blocks any insertion whose first character is a space, and trims insertions so
                // the resulting text has at most 22 characters.
                if (source.length() > 0 && source.charAt(0) == ' ') return "";
                // keep is the room left once the replaced range is removed. With 20 characters in
                // the box and 2 being replaced, keep = 22 - 18 = 4.
                int keep = NICKNAME_MAX_LENGTH - (dest.length() - (dend - dstart));
                if (keep <= 0) return "";
                // When the whole insertion fits, source is returned unchanged, which lets the edit
                // through as typed.
                if (keep >= end - start) return source;
                // If the cut would end on a high surrogate, that character is dropped too so half
                // of a pair never enters the box. For example, keep 4 with a high surrogate at
                // offset 3 becomes keep 3.
                if (Character.isHighSurrogate(source.charAt(start + keep - 1))) {
                    keep--;
                    if (keep == 0) return "";
                }
                return source.subSequence(start, start + keep);
            }
        }});
        nameBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable es) {
                nickName = es.toString();
                // OK is disabled at zero or one character, so a nickname needs at least two.
                okButton.setEnabled(es.length() > 1);
            }
        });
        okButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_ok"));
        okButton.setText(c.getString(android.R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PushPluginController.instance().getSocialController().setValtevoNickName(nickName);
                // Both sessions switch to the nickname login before any pending comment is posted.
                CommentSession.setLoginType(ISocialController.LOGIN_VALTEVO_NICK);
                PostSession.setLoginType(ISocialController.LOGIN_VALTEVO_NICK);
                // The result is set before dismiss, so anything run on dismissal already sees OK.
                dialogResult = DIALOG_RESULT_OK;
                if (CommentSession.isReadyToSubmit()) {
                    CommentSession.post();
                }
                ValtevoLoginDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        // The watcher only fires on changes, so onStart sets OK's enabled state from the current
        // text when the dialog is shown.
        okButton.setEnabled(nameBox.getText() != null && nameBox.getText().length() > 1);
        super.onStart();
    }

    public byte getDialogResult() {
        return dialogResult;
    }

    public String getNickName() {
        return nickName;
    }
}
