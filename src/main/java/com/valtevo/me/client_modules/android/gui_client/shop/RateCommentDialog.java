/*
 * An alert dialog where the user picks a star rating and types a comment. The rating is kept as a
 * byte in half-star units, and the comment text is copied from the box only when OK is pressed.
 * The constructor routes both buttons to onClick and adds a rating listener that keeps the byte
 * and the OK button's enabled state in step. Callers fill it with setRating and setCommentText,
 * show it, and read getDialogResult, getRating and getCommentText once it is gone.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

public class RateCommentDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    public static final byte DIALOG_RESULT_CANCELED = 0;
    public static final byte DIALOG_RESULT_OK       = 1;

    private byte      dialogResult = DIALOG_RESULT_CANCELED;
    private String    commentText  = "";
    /**
     * -1 stands for "no rating yet". It keeps OK disabled, and setRating shows it as an empty bar.
     */
    private byte      rating       = -1;
    private RatingBar ratingBar;
    private EditText  commentBox;
    private Button    okButton;

    public RateCommentDialog(Context context)
    {
        super(context);
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        setTitle(ResourceTranslator.getString(context, "dialog_title_rate"));
        setIcon(0);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(ResourceTranslator.getLayoutId("aq_rate_dialog"), null);
        setView(layout);
        commentBox = (EditText) layout.findViewById(ResourceTranslator.getWidgetId("rate_dialog_comment_box"));
        ratingBar = (RatingBar) layout.findViewById(ResourceTranslator.getWidgetId("ratedialog_rate_bar"));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float nuRating, boolean fromUser)
            {
                // transform rating (which comes in steps of 0.5) into byte (which comes in steps of 1), i.e. "2*rating"
                rating = (byte) (2 * nuRating);
                // The listener also fires when setRating runs before the dialog has started, and
                // okButton is still null then. The byte is updated on every change, so getRating
                // reflects the bar even after a cancel.
                if (okButton != null)
                    okButton.setEnabled(nuRating > 0);
            }
        });
    }

    @Override protected void onStart()
    {
        super.onStart();
        // Reset on every start, so a reused dialog left by back or an outside touch reports
        // canceled unless OK is pressed again.
        dialogResult = DIALOG_RESULT_CANCELED;
        okButton = getButton(BUTTON_POSITIVE);
        // OK stays disabled until a positive rating is set. For example, -1 or 0 disables it and 1
        // (half a star) enables it.
        okButton.setEnabled(rating > 0);
    }

    public void setCommentText(String commentText)
    {
        this.commentText = commentText;
        commentBox.setText(commentText);
    }

    public void setRating(byte rating)
    {
        this.rating = rating;
        // Converts half-star units back to stars, so a stored 7 shows as 3.5 stars. Any negative
        // value passes -1 to the bar.
        if (rating >= 0)
            ratingBar.setRating(rating / 2.0F);
        else
            ratingBar.setRating(-1);
    }

    public String getCommentText()
    {
        return commentText;
    }

    public byte getRating()
    {
        return rating;
    }

    public byte getDialogResult()
    {
        return dialogResult;
    }

    @Override public void onClick(DialogInterface dialog, int which)
    {
        if (which == AlertDialog.BUTTON_POSITIVE)
        {
            dialogResult = DIALOG_RESULT_OK;
            // The comment is copied only here. After a cancel, getCommentText still returns
            // whatever setCommentText last set.
            commentText = commentBox.getText().toString();
            dismiss();
        }
        else
        {
            dialogResult = DIALOG_RESULT_CANCELED;
            // cancel() also dismisses the dialog, so dismiss listeners run on this path too. They
            // must check getDialogResult.
            cancel();
        }
    }
}
