/*
 * Tracks whether to offer an app update and builds the update prompt, keeping a state byte and the
 * declined version in static fields mirrored to a private preferences file. shouldShowDialog reads
 * the stored status on first use. Building the dialog marks the prompt as shown for this process,
 * and each button stores a new state and version through setState. The prompt appears when the
 * stored state is LATER, or when the offered version is newer than the one declined with "never".
 */
package com.valtevo.me.client_modules.android.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

public class UpdateDialogController {

    private final static String UPDATE_PREFERENCES_FILE = "update_dat";
    private final static String KEY_STATE = "update_state";
    private final static String KEY_NEVER_VERSION = "update_never_version";

    /**
     * Only LATER and NEVER ever reach preferences; LATER_SHOWN lives only in memory and is stored
     * as LATER.
     */
    private final static byte STATE_NOT_LOADED = 0;
    private final static byte STATE_NEVER = 1;
    private final static byte STATE_LATER = 2;
    private final static byte STATE_LATER_SHOWN = 3;

    private static byte state = STATE_NOT_LOADED;
    /**
     * The version the user declined with "never"; it stays 0 until it is loaded or set.
     */
    private static int neverVersion = 0;

    public static boolean shouldShowDialog(Context context, int nuVersion) {
        boolean shouldShow = true;

        if (state == STATE_NOT_LOADED)
            loadStoredStatus(context);

        // Example: after "never" was chosen for version 5, version 5 returns false and version 6
        // returns true. LATER_SHOWN always returns false, so once the dialog has been built this
        // stays false until the state is reloaded.
        shouldShow = (state == STATE_LATER) || (state == STATE_NEVER && neverVersion < nuVersion);
        return shouldShow;
    }

    private static void loadStoredStatus(Context context) {
        SharedPreferences sp = context.getSharedPreferences(UPDATE_PREFERENCES_FILE, Context.MODE_PRIVATE);

        // With no stored state the default is LATER, so a first run shows the prompt.
        state = (byte)sp.getInt(KEY_STATE, STATE_LATER);
        neverVersion = sp.getInt(KEY_NEVER_VERSION, 0);
    }

    private static void storeStatus(Context context) {
        SharedPreferences sp = context.getSharedPreferences(UPDATE_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // LATER_SHOWN is saved as LATER so the prompt returns on the next load.
        editor.putInt(KEY_STATE, state == STATE_LATER_SHOWN ? STATE_LATER : state);
        editor.putInt(KEY_NEVER_VERSION, neverVersion);
        editor.commit();
    }

    // --- DIALOG CREATION ------------------------------------------------------------------------

    public static AlertDialog getUpdateDialog(final Context context, final int updateVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceTranslator.getString(context, "update_available_dialog_title"));
        builder.setCancelable(false);
        // The message resource is a format string filled in with the app name.
        builder.setMessage(String.format(context.getString(ResourceTranslator.getStringId("update_available_dialog_message")), context.getString(ResourceTranslator.getStringId("app_name"))));

        builder.setPositiveButton(ResourceTranslator.getStringId("update_dialog_button_update_now"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Update now" is recorded the same as "later", so the stored LATER shows
                        // the prompt again on the next load.
                        setState(context, STATE_LATER_SHOWN, updateVersion);
                        dialog.dismiss();

                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    }
                });

        builder.setNeutralButton(ResourceTranslator.getStringId("rating_dialog_button_later"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setState(context, STATE_LATER_SHOWN, updateVersion);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(ResourceTranslator.getStringId("rating_dialog_button_never"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the offered version so that only a higher version brings the prompt back.
                setState(context, STATE_NEVER, updateVersion);
                dialog.dismiss();
            }
        });

        // Setting the state here holds back further prompts in this process even before a button
        // is pressed. It also means shouldShowDialog skips reading preferences if this method runs
        // first.
        state = STATE_LATER_SHOWN;

        return builder.create();
    }

    protected static void setState(Context context, byte nuState, int updateVersion) {
        state = nuState;
        // The version is stored for every state, but only NEVER is compared against it.
        neverVersion = updateVersion;
        storeStatus(context);
    }

}
