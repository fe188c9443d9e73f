/*
 * Displays a modal progress dialog while the push plugin controller runs its first start, fed by
 * the plugin status updates that arrive between onStart and onStop. Each update goes through
 * processStatus, which fills a single error row from the status error bits. receiveStatusUpdate
 * then refreshes the busy text, dismisses the dialog, or leaves it as it is. View changes made
 * during status handling are posted to the view's message queue so they run on the UI thread. Back
 * presses and outside touches cannot close the dialog; the cancel button sets a flag the owner can
 * read through wasCanceled and forwards the click to the listener passed in.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;

public class FirstStartDialog extends Dialog implements IPluginStatusListener {
    private Context ownerContext;
    private ImageView busyIcon;
    private TextView activityText;
    private LinearLayout errorRow;
    /**
     * Set by the cancel button and reset to false on every onStart.
     */
    private boolean canceled = false;
    private View.OnClickListener cancelListener;

    public FirstStartDialog(Activity context, View.OnClickListener listener) {
        super(context);
        this.cancelListener = listener;

        this.setOwnerActivity(context);
        // Window features must be requested before content is set, so this runs here, ahead of
        // setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.ownerContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceTranslator.getLayoutId("aq_first_start_dialog"));

        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        TextView titleText = (TextView) this.findViewById(ResourceTranslator.getWidgetId("first_start_title_text"));
        // The localized title is a format string that takes the brand name as its argument.
        titleText.setText(String.format(ResourceTranslator.getString(getContext(), "dialog_title_first_start"), DefaultOptions.BRAND_NAME));

        ImageView icon = (ImageView) this.findViewById(ResourceTranslator.getWidgetId("first_start_icon"));
        icon.setBackgroundResource(android.R.drawable.ic_dialog_info);

        busyIcon = (ImageView) this.findViewById(ResourceTranslator.getWidgetId("first_start_busy_icon"));
        activityText = (TextView) findViewById(ResourceTranslator.getWidgetId("first_start_activity_text"));
        // Shows the busy text at creation; onStart sets it again from the status current at that
        // time.
        activityText.setText(PushPluginController.instance().getCurrentStatus().getBusyString());

        errorRow = (LinearLayout) findViewById(ResourceTranslator.getWidgetId("first_start_error_line"));
        // Starts hidden; processStatus uses the row's visibility to tell whether an error is
        // already shown.
        errorRow.setVisibility(View.GONE);

        Button cancelButton = (Button) this.findViewById(ResourceTranslator.getWidgetId("but_cancel"));
        cancelButton.setText(this.getOwnerActivity().getString(android.R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before the listener is called, so wasCanceled already returns true inside
                // it.
                canceled = true;
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // Registered here and removed in onStop, so updates arrive only while the dialog is
        // started.
        PushPluginController.instance().addPluginStatusListener(this);

        TextView activityText = (TextView) this.findViewById(ResourceTranslator.getWidgetId("first_start_activity_text"));
        activityText.setText(PushPluginController.instance().getCurrentStatus().getBusyString());

        super.onStart();
        // Applies the status that existed before registration; if the busy state is neither
        // INITIATION_FAILED nor FIRST_START_BUSY, this dismisses the dialog right away.
        receiveStatusUpdate(PushPluginController.instance().getCurrentStatus());


        Drawable busyIconDrawable = this.ownerContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_progress_icon"));
        busyIcon.setBackgroundDrawable(busyIconDrawable);
        // Rotates a full turn about the centre of the drawable's intrinsic size, at constant
        // speed, once every 2000 ms, without end.
        RotateAnimation anim = new RotateAnimation(0, 360, busyIconDrawable.getIntrinsicWidth() / 2, busyIconDrawable.getIntrinsicHeight() / 2);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(2000);
        anim.setRepeatCount(Animation.INFINITE);
        busyIcon.startAnimation(anim);

        // Cleared on each start so a cancel from an earlier showing does not carry over.
        canceled = false;
    }

    @SuppressWarnings("deprecation")
    private synchronized void processStatus(IPluginStatus curState) {
        byte errors = curState.getErrorCode();

        // Any other error code with the row already visible falls through every branch below,
        // leaving the row unchanged.
        if (errors == IPluginStatus.ERROR_CODE_NO_ERROR && errorRow.getVisibility() == View.VISIBLE) {
            busyIcon.post(new Runnable() {
                public void run() {
                    errorRow.setVisibility(View.GONE);
                }
            });

        } else if (errorRow.getVisibility() != View.VISIBLE && (errors & IPluginStatus.ERROR_CODE_SYSTEM_OVERLOAD) != 0) {
            errorRow.post(new Runnable() {
                public void run() {
                    TextView er = (TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"));
                    er.setText(StringProvider.instance().getString(IStringProvider.STRING_SERVER_OVERLOAD));

                    Button bn = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    // The overload message is shown without a button.
                    bn.setVisibility(View.GONE);

                    errorRow.setVisibility(View.VISIBLE);
                }
            });

        } else if (errorRow.getVisibility() != View.VISIBLE && (errors & IPluginStatus.ERROR_CODE_POSSIBLY_NO_POSITION_SOURCE) != 0) {
            // location ERROR
            errorRow.post(new Runnable() {
                public void run() {
                    TextView er = (TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"));
                    er.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "cannot_access_your_location"));

                    Button bn = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    bn.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "manage_position_sources"));
                    bn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Opens the system location source settings from the owner context.
                            ownerContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    bn.setVisibility(View.VISIBLE);

                    errorRow.setVisibility(View.VISIBLE);
                }
            });

        } else if (errorRow.getVisibility() != View.VISIBLE && (errors & IPluginStatus.ERROR_CODE_POSSIBLY_NO_HTTP_CONNECTION_AVAILABLE) != 0) {
            // http ERROR
            errorRow.post(new Runnable() {
                public void run() {
                    TextView er = (TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"));
                    er.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "error_possible_http_problem"));

                    // HTTP and socket problems both lead to the wireless settings screen, each
                    // with its own message.
                    Button bn = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    bn.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "settings"));
                    bn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ownerContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });
                    bn.setVisibility(View.VISIBLE);

                    errorRow.setVisibility(View.VISIBLE);
                }
            });

        } else if (errorRow.getVisibility() != View.VISIBLE && (errors & IPluginStatus.ERROR_CODE_POSSIBLY_NO_TRAX_CONNECTION_AVAILABLE) != 0) {
            // socket ERROR
            errorRow.post(new Runnable() {
                public void run() {
                    TextView er = (TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"));
                    er.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "error_possible_socket_problem"));

                    Button bn = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    bn.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "settings"));
                    bn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ownerContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });
                    bn.setVisibility(View.VISIBLE);

                    errorRow.setVisibility(View.VISIBLE);
                }
            });
        }

        // Server failure is checked on its own and can overwrite a row that is already visible. When the
        // runnable runs, the text is read again from the current status, and the button stays
        // hidden.
        if ((errors & IPluginStatus.ERROR_CODE_SERVER_FAILURE) != 0) {
            final String info = curState.getErrorMessage(IPluginStatus.ERROR_CODE_SERVER_FAILURE);
            // Nothing is posted when the status carries no message for this bit.
            if (info != null) {
                errorRow.post(new Runnable() {
                    public void run() {
                        TextView er = (TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"));
                        er.setText(PushPluginController.instance().getCurrentStatus().getErrorMessage(IPluginStatus.ERROR_CODE_SERVER_FAILURE));

                        Button bn = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                        bn.setText("Check connection settings");
                        bn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ownerContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            }
                        });
                        bn.setVisibility(View.GONE);

                        errorRow.setVisibility(View.VISIBLE);
                    }
                });
            }

        }

    }

    @Override
    public void receiveStatusUpdate(IPluginStatus newStatus) {
        // The error display is updated before the busy state decides whether the dialog stays
        // open.
        processStatus(newStatus);

        // INITIATION_FAILED leaves the dialog as it is, FIRST_START_BUSY keeps it open and refreshes the text, anything else closes it
        if (newStatus.getBusyState() != IPluginStatus.INITIATION_FAILED) {
            if (newStatus.getBusyState() != IPluginStatus.FIRST_START_BUSY) {
                dismiss();
            } else {
                // The text is read again from the current status 50 ms later, not from newStatus,
                // so it shows whatever state is latest when it runs.
                this.activityText.postDelayed(new Runnable() {
                    public void run() {
                        activityText.setText(PushPluginController.instance().getCurrentStatus().getBusyString());
                        activityText.invalidate();
                    }
                }, 50);
            }
        }
    }

    @Override
    protected void onStop() {
        if (this.busyIcon != null) {
            this.busyIcon.clearAnimation();
        }
        // Pairs with the registration in onStart, so a stopped dialog receives no more status
        // updates.
        PushPluginController.instance().removePluginStatusListener(this);
        super.onStop();
    }

    /**
     * Tells the owner whether the cancel button was pressed since the dialog last started.
     */
    public boolean wasCanceled() {
        return canceled;
    }
}
