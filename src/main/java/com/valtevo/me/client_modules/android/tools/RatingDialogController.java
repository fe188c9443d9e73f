/*
 * Decides when to ask the user to rate the app in the market and builds that prompt, keeping all
 * state in static fields backed by a private preferences file. shouldDisplayRatingDialog loads the
 * stored mode and start count on first use, and bumps the count only once until
 * resetStartCountIncreased clears the flag. While the mode is show, it allows the prompt on counts
 * divisible by the configured number of starts plus one. Each of the dialog's three buttons sets a
 * new mode, which a background task writes back together with the count, so later checks and later
 * process starts see the user's choice.
 */
package com.valtevo.me.client_modules.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;

public class RatingDialogController {

    private final static String RATING_PREFERENCES_FILE = "rating_data";
    private final static String STORE_KEY_START_COUNT = "rating_startcount";
    private final static String STORE_KEY_RATING_MODE = "rating_mode";

    /**
     * Modes are stored as ints in preferences, and only SHOW lets the prompt appear; ALREADY_SHOWN
     * is written back as SHOW, so a "later" choice lasts only until the mode is read again.
     */
    private final static byte MODE_RATING_SHOW = 1;
    private final static byte MODE_RATING_NEVER = 2;
    private final static byte MODE_RATING_ALREADY_SHOWN = 4;
    private final static byte MODE_RATING_RATED = 8;

    /**
     * -1 means the count has not been read yet; getStartCount loads it lazily.
     */
    private static int startCount = -1;
    /**
     * Keeps one start from being counted twice; resetStartCountIncreased clears it.
     */
    private static boolean wasStartCountIncreased = false;
    /**
     * -1 means not loaded; loadStartCount fills it from preferences, defaulting to
     * MODE_RATING_SHOW.
     */
    private static byte modeRatingDialog = -1;
    /**
     * Built once from the first activity's package name and reused for every dialog after that.
     */
    private static Intent marketIntent = null;

    // --- DIALOG CREATION ------------------------------------------------------------------------

    public static AlertDialog getMarketRateDialog(final Activity activity, int themeId) {
        if (marketIntent == null)
            marketIntent = getMarketIntent(activity.getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(ResourceTranslator.getStringId("rating_dialog_message"));
        // The dialog can't be cancelled, so the user must pick one of the three buttons, and each
        // of them records a mode.
        builder.setCancelable(false);

        builder.setPositiveButton(ResourceTranslator.getStringId("rating_dialog_button_rate_now"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RATED is recorded before leaving for the market, and since only SHOW
                        // passes the check, the prompt never appears again.
                        setRatingDialogMode(activity.getApplicationContext(), MODE_RATING_RATED);
                        dialog.dismiss();
                        activity.startActivity(marketIntent);

                        PushPluginController.instance().getAnalyticsReporter().reportButtonClicked("rat_prompt_now");
                    }
                });

        builder.setNeutralButton(ResourceTranslator.getStringId("rating_dialog_button_later"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ALREADY_SHOWN hides the prompt for the rest of this process but is
                        // persisted as SHOW, so counting resumes once the mode is reloaded.
                        setRatingDialogMode(activity.getApplicationContext(), MODE_RATING_ALREADY_SHOWN);
                        dialog.dismiss();

                        PushPluginController.instance().getAnalyticsReporter().reportButtonClicked("rat_prompt_later");
                    }
                });

        builder.setNegativeButton(ResourceTranslator.getStringId("rating_dialog_button_never"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NEVER is persisted as it is, so no later start shows the prompt.
                setRatingDialogMode(activity.getApplicationContext(), MODE_RATING_NEVER);
                dialog.dismiss();

                PushPluginController.instance().getAnalyticsReporter().reportButtonClicked("rat_prompt_never");
            }
        });

        return builder.create();
    }

    // --- START COUNTER MANAGEMENT ---------------------------------------------------------------

    /**
     * Checks if rating dialog should be displayed and increases start counter
     */
    public static boolean shouldDisplayRatingDialog(Context context) {
        boolean shouldDisplayDialog = true;

        // Loads the mode only; the count it returns is not kept here, so getStartCount reads the
        // count on its own.
        if (modeRatingDialog < 0) {
            loadStartCount(context);
        }

        if (!wasStartCountIncreased) {
            increaseStartCount(context);
        }

        // A negative option turns the prompt off entirely.
        if (modeRatingDialog == MODE_RATING_SHOW && PluginOptions.NUMBER_OF_STARTS_UNTIL_RATING > -1) {

            // Example: with the option at 3 the divisor is 4. The stored default of 1 becomes 2 on
            // the first counted start, and the prompt appears at counts 4, 8 and 12. With the
            // option at 0, every counted start shows it.
            shouldDisplayDialog = (getStartCount(context) % (PluginOptions.NUMBER_OF_STARTS_UNTIL_RATING+1)) == 0;
        }
        else
            shouldDisplayDialog = false;

        return shouldDisplayDialog;
    }

    private static void increaseStartCount(Context context) {
        wasStartCountIncreased = true;
        setStartCount(context, getStartCount(context)+1);
    }

    public static void resetStartCountIncreased() {
        wasStartCountIncreased = false;
        Log.d(AndroidSettings.LOG_TAG, "Rating: reset startCountIncreased.");
    }

    private static void setRatingDialogMode(Context context, byte mode) {
        modeRatingDialog = mode;
        // Writes the unchanged count again so the new mode reaches preferences; SavePrefTask reads
        // modeRatingDialog when it runs, not when it is created.
        storeStartCount(context, getStartCount(context));
        Log.d(AndroidSettings.LOG_TAG, "Rating: setRatingDialogMode() - mode: "+ modeRatingDialog);
    }

    // --- PREFERENCES ----------------------------------------------------------------------------

    private static Intent getMarketIntent(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return intent;
    }

    private static void storeStartCount(Context context, int startCount) {
        SavePrefTask asyncPrefTask = new SavePrefTask(context);
        asyncPrefTask.execute(startCount);
    }

    private static void setStartCount(Context context, int nuStartCount) {
        startCount = nuStartCount;
        storeStartCount(context, nuStartCount);
    }

    /**
     * Synchronized so the lazy load happens under one lock; a missing stored count defaults to 1.
     */
    private static synchronized int getStartCount(Context context) {
        if (startCount < 0)
            startCount = loadStartCount(context);
        return startCount;
    }

    private static int loadStartCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(RATING_PREFERENCES_FILE, Context.MODE_PRIVATE);

        int startCount = sp.getInt(STORE_KEY_START_COUNT, 1);
        modeRatingDialog = (byte)sp.getInt(STORE_KEY_RATING_MODE, MODE_RATING_SHOW);

        Log.d(AndroidSettings.LOG_TAG, "Rating: loadStartCount() - mode: " + modeRatingDialog + ", starts: " + startCount);
        return startCount;
    }

    // --- HELPER CLASSES -------------------------------------------------------------------------

    private static class SavePrefTask extends AsyncTask<Integer, Void, Void> {
        private final Context context;

        public SavePrefTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int startCount = params[0];

            SharedPreferences sp = context.getSharedPreferences(RATING_PREFERENCES_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putInt(STORE_KEY_START_COUNT, startCount);

            // ALREADY_SHOWN is saved as SHOW, so a "later" choice only holds the prompt back until
            // the mode is read from preferences again.
            if (modeRatingDialog == MODE_RATING_ALREADY_SHOWN) {
                editor.putInt(STORE_KEY_RATING_MODE, MODE_RATING_SHOW);
            } else
                editor.putInt(STORE_KEY_RATING_MODE, modeRatingDialog);

            // commit blocks until the data is written, which here happens on the task's background
            // thread.
            editor.commit();
            return null;
        }
    }

}
