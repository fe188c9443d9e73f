/*
 * Builds a dialog that shows an input form's fields as Android views and submits the form on a
 * background thread. The constructor takes the form, push event and URL action from PostSession.
 * If PostSession has no form, it asks PushPluginController for one and stores it back. onCreate
 * adds one row per field, and every listener it registers gets a teardown entry in cleanUps, which
 * onStop runs. Each edit writes into the field objects and re-evaluates completeness to enable or
 * disable submit. Location picking goes through the map screen, whose result is read back from
 * PickPostPositionOverlay, matched by instanceID, when the window regains focus.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen.overlays.PickPostPositionOverlay;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.Toaster;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldCheckBox;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldFreeText;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldLocationBox;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldLogin;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldPictureBox;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputForm;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFormField;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.shared.constants.InputFormConstants;
import com.valtevo.me.shared.events.UrlAction;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;

/**
 * a dialog showing the elements in a formular.
 * Has to be notified about new positions.
 */
public class FormDialog extends Dialog implements IPositionUpdateListener {

	/**
	 * Form whose fields are shown; stays null only if neither PostSession nor the controller
	 * supplied one, and then the dialog cancels itself.
	 */
	private IInputForm inputForm;
	/**
	 * Enabled exactly while inputForm reports itself complete, kept in step by
	 * checkForCompleteness.
	 */
	private Button submitButton;
	/**
	 * Only one location row is tracked: building a later location row unhooks the previous waiter,
	 * so the last one built wins.
	 */
	private LocationStringWaiter locationStringWaiter;

	/**
	 * Teardown actions gathered while rows are built; onStop runs each once and then empties the
	 * list.
	 */
	private ArrayList<ICleanUpAbles> cleanUps = new ArrayList<ICleanUpAbles>();
	private final UrlAction formUrlAction;
	private final IPushEvent pushEvent;
	/**
	 * Taken from the static counter, so dialogs built one after another get 0, 1, 2 and so on;
	 * sent to the map screen as "req_id" and compared on return so only the requesting dialog
	 * applies a pick.
	 */
	private final int instanceID;
	private static int instanceIDs = 0;
	private Thread submitThread;

	/**
	 * The form is first looked up in PostSession so a re-created dialog reuses values already
	 * entered; a fresh form is fetched only when none is stored.
	 */
	public FormDialog(Activity owner) {
		super(owner);
		setOwnerActivity(owner);
		formUrlAction = PostSession.getUrlAction();
		pushEvent = PostSession.getEvent();
		instanceID = instanceIDs++;
		inputForm = PostSession.getInputForm();
		if (inputForm == null) {
			inputForm = PushPluginController.instance()
			    .getInputFormForUrlAction(pushEvent, formUrlAction);
			PostSession.setInputForm(inputForm);
		}
		if (inputForm == null) {
			cancel();
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceTranslator.getLayoutId("aq_input_form"));
        // Without a form no view is built and submitButton stays null; cancel is posted to the
        // main looper, so it runs after onCreate has returned.
        if (inputForm == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    cancel();
                }
            });
            return;
        }
        setTitle(inputForm.getTitle());
        Button cancel = (Button) findViewById(
            ResourceTranslator.getWidgetId("but_cancel"));
        cancel.setText(getOwnerActivity().getString(android.R.string.cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
				// Resetting the session makes the next dialog start from a new form rather than
				// the half-filled one.
				PostSession.reset();
			}
		});
        submitButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_submit"));
        // The submit label is padded with two spaces on each side.
        submitButton.setText("  "
                + ResourceTranslator.getString(getContext(), "submit") + "  ");
        submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
        LinearLayout contentPane = (LinearLayout) findViewById(
                ResourceTranslator.getWidgetId("content_pane"));

        // Each field gets exactly one view tagged with its field object, so listeners can recover
        // the field through getTag.
        IInputFormField[] inputFields = inputForm.getInputFields();
        int fieldCount = inputFields.length;
        View firstFocusView = null;
        for (int i = 0; i < fieldCount; i++) {
        	IInputFormField currentField = inputFields[i];
            View nowView = createView(getOwnerActivity(), currentField, i);
        	nowView.setTag(currentField);
        	addHider(nowView, currentField);
        	contentPane.addView(nowView);
        	// focus goes to the first mandatory free text field
        	if (firstFocusView == null && currentField.getFieldType() == InputFormConstants.TYPE_FREE_TEXT
        			&& currentField.isMandatory()) {
        		firstFocusView = nowView;
		    }
        }
        // Run once after all rows exist, because prefilled text, checkboxes or a login may already
        // complete the form.
        checkForCompleteness();
        if (firstFocusView != null) {
	        // The focus target is the EditText that createView tagged "txt", not the whole row.
	        firstFocusView = firstFocusView.findViewWithTag("txt");
	        Handler h = new Handler(Looper.getMainLooper());
	        // Focus and the soft keyboard are requested 150 ms later on the main looper rather
	        // than at once.
	        h.postDelayed(new FocusSetter(firstFocusView), 150);
        }
    }

	/**
	 * Focuses the given view and forces the soft keyboard open for it.
	 */
	private class FocusSetter implements Runnable {
		private final View firstFocusView;
		public FocusSetter(View firstFocusView) {
			this.firstFocusView = firstFocusView;
		}
		public void run() {
        	firstFocusView.requestFocus();
        	InputMethodManager mgr = (InputMethodManager)
        	getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	mgr.showSoftInput(firstFocusView, InputMethodManager.SHOW_FORCED);
    	}
	}

	/**
	 * Only fields naming required logins get a hider; it is registered with PostSession, queued
	 * for cleanup and run once right away, so visibility is set before the first session update.
	 */
	private void addHider(View nowView, IInputFormField currentField) {
		if (currentField.getRequiredLogins() != null) {
			LoginModeHider nuHider
			= new LoginModeHider(currentField, nowView);
			PostSession.addOnUpdateListener(nuHider);
			cleanUps.add(nuHider);
			nuHider.dataUpdated();
		}
	}

    /**
     * Refreshes the session, then shows or hides the overlay by the sending flag, so a dialog
     * shown again while a submit is still running keeps input blocked.
     */
    protected void onStart() {
    	PostSession.update();
    	if (PostSession.isSending()) {
            showLoadingOverlay();
    	} else {
    		hideLoadingOverlay();
        }
    	super.onStart();
    }

	@Override
	public void handlePositionUpdate(Coord nuPosition) {
		// The field is copied to a local because onStop may set it to null between the check and
		// the post; the waiter itself runs on the UI thread.
		LocationStringWaiter locWaiterCopy = locationStringWaiter;
		if (locWaiterCopy != null) {
			getOwnerActivity().runOnUiThread(locWaiterCopy);
		}
	}

    /**
     * Unhooks the location waiter, runs every cleanup, deregisters as position listener and
     * dismisses the dialog.
     */
    protected void onStop() {
    	if (locationStringWaiter != null)
			locationStringWaiter.unhook();
		locationStringWaiter = null;
    	for (int i = 0; i < cleanUps.size(); i++) {
    		cleanUps.get(i).cleanUp();
    	}
    	cleanUps.clear();
    	PushPluginController.instance().removePositionUpdateListener(this);
    	dismiss();
		super.onStop();
	}


	/**
	 * The sending flag and overlay are set before the thread starts, so onStart of a re-created
	 * dialog keeps blocking input. A result of exactly one string counts as success: {"Saved"} is
	 * toasted, the dialog is dismissed and the session reset. Any other length, such as {"Error",
	 * "x"}, toasts result[0], clears sending and hides the overlay so the user can retry.
	 */
	protected void submit() {
		PostSession.setSending(true);
		showLoadingOverlay();
		submitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getOwnerActivity();
				String[] result
					= PushPluginController.instance().submitInputForm(inputForm,
							pushEvent, formUrlAction);
				// An empty result array makes result[0] throw inside this try; that is caught and
				// only logged.
				try {
					if (result.length != 1) {
						PostSession.setSending(false);
						activity.runOnUiThread(
								new Toaster(activity, result[0], true));
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoadingOverlay();
							}
						});
					} else {
						activity.runOnUiThread(
								new Toaster(activity, result[0], true));
						activity.dismissDialog(ValtevoActivity.DIALOG_ID_INPUT_FORM);
						PostSession.reset();
					}
				} catch (Exception e) {
					Log.d("Valtevo",
							"[FormDialog] Catched exception when showing submit result: " + e);
				}
				// Cleared when the run ends, whether submission succeeded, failed or threw.
				submitThread = null;
			}
		});
		submitThread.start();
	}

	/**
	 * Reverses showLoadingOverlay: hides the pane, lets the content take focus again and stops the
	 * spinner.
	 */
	protected void hideLoadingOverlay() {
		findViewById(ResourceTranslator.getWidgetId("loading_pane")).setVisibility(View.GONE);
        findViewById(ResourceTranslator.getWidgetId("all_pane")).setFocusable(true);
        ((ImageView) findViewById(ResourceTranslator.getWidgetId("loading")))
	        .clearAnimation();
	}

	/**
	 * The spinner turns 0 to 360 degrees every 2000 ms without end, linear for even speed. It
	 * pivots at half the drawable's intrinsic size in pixels: a 48x48 icon turns about (24,24),
	 * its centre.
	 */
	private void showLoadingOverlay() {
		findViewById(ResourceTranslator.getWidgetId("loading_pane")).setVisibility(View.VISIBLE);

        Drawable progressDrawable = getOwnerActivity().getResources()
        .getDrawable(ResourceTranslator.getDrawableId("aq_progress_icon"));
        RotateAnimation rotAnimation = new RotateAnimation(
                0, 360,
                progressDrawable.getIntrinsicWidth()/2,
                progressDrawable.getIntrinsicHeight()/2
        );
        rotAnimation.setInterpolator(new LinearInterpolator());
        rotAnimation.setDuration(2000);
        rotAnimation.setRepeatCount(Animation.INFINITE);
        // Content is made unfocusable while the overlay shows.
        findViewById(ResourceTranslator.getWidgetId("all_pane")).setFocusable(false);
        ((ImageView) findViewById(ResourceTranslator.getWidgetId("loading"))).
            startAnimation(rotAnimation);

	}

	/**
	 * Returns one view per field by type, with ids of base plus index, e.g. a free-text field at
	 * index 2 gets 60002. Bases differ by at least 5000, so ids of different kinds stay apart
	 * while the index is below 5000. Unknown types give an empty FrameLayout.
	 */
	private View createView(Activity activity,
			IInputFormField inputField, int sequenceID) {
		View ret;
        switch (inputField.getFieldType()) {
		case InputFormConstants.TYPE_FREE_TEXT:
            RelativeLayout textRow;
			LayoutInflater inflater = activity.getLayoutInflater();
			textRow = (RelativeLayout)
				inflater.inflate(ResourceTranslator.getLayoutId("aq_form_text_row"),
					null);
			textRow.setTag(inputField);
			ret = textRow;
			View stateView = textRow.findViewById(ResourceTranslator.getWidgetId("state_icon"));
			// INVISIBLE rather than GONE keeps the icon's space, so optional and mandatory rows
			// line up; tapping it explains the marker.
			stateView.setVisibility(inputField.isMandatory() ? View.VISIBLE : View.INVISIBLE);
			stateView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showMandatoryMessage();
				}
			});
			EditText textView = (EditText) textRow.findViewById(ResourceTranslator.getWidgetId("txt"));
			textView.setId(60000 + sequenceID);
			// onCreate finds the initial focus target by this tag.
			textView.setTag("txt");
			textView.setHint(inputField.getLabel());
			String txt = ((IInputFieldFreeText) inputField).getText();
			// A null text is shown as an empty field.
			if (txt == null) {
				txt = "";
			}
			textView.setText(txt);
			// Attached after setText, so filling in the initial text does not pass through the
			// watcher.
			textView.addTextChangedListener(
					new TextChangedChecker(textRow, (IInputFieldFreeText) inputField));
			break;
		case InputFormConstants.TYPE_CHECK_BOX:
			CheckBox checkBox = new CheckBox(activity);
			ret = checkBox;
			checkBox.setId(50000 + sequenceID);
			checkBox.setChecked(((IInputFieldCheckBox) inputField).isPreChecked());
			checkBox.setText(inputField.getLabel());
			checkBox.setTag(inputField);
			// Each toggle is written back into the field recovered from the view's tag.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					((IInputFieldCheckBox) arg0.getTag()).setValue(arg1);
				}
			});
			break;
		case 7: // terms check box, locked when mandatory
			CheckBox tosBox = new CheckBox(activity);
			ret = tosBox;
			// A mandatory box is forced on and disabled, so it cannot be unticked; optional ones
			// start from the field's pre-checked value.
			tosBox.setChecked(
					((IInputFieldCheckBox) inputField).isPreChecked()
					|| inputField.isMandatory()
					);
			tosBox.setEnabled(!inputField.isMandatory());
			tosBox.setId(90000 + sequenceID);
    		tosBox.setText(inputField.getLabel());
    		tosBox.setTag(inputField);
    		tosBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					((IInputFieldCheckBox) arg0.getTag()).setValue(arg1);
				}
			});
			break;

		case InputFormConstants.TYPE_LOCATION:
			LinearLayout linearLayout = new LinearLayout(activity);
            ret = linearLayout;
	        linearLayout.setOrientation(LinearLayout.VERTICAL);
	        TextView locationDescription = new TextView(activity);
	        locationDescription.setSingleLine(true);
	        locationDescription.setText(inputField.getLabel());
	        locationDescription.setId(70000 + sequenceID);
	        linearLayout.addView(locationDescription);
	        IInputFieldLocationBox inField = ((IInputFieldLocationBox) inputField);
	        // A field without a location is prefilled with the latest known position.
	        if (inField.getLocation() == null) {
	        	inField.setLocation(
			        PushPluginController.instance().getLatestPosition());
	        }
			TextView locationView = new TextView(activity);
			locationView.setId(80000 + sequenceID);
			locationView.setTag(inputField);
			locationView.setTextColor(Color.WHITE);
			locationView.setTextSize(locationView.getTextSize() + 1);
			if (locationStringWaiter != null)
				locationStringWaiter.unhook();
			locationStringWaiter = new LocationStringWaiter(locationView);

			linearLayout.addView(locationView);
			linearLayout.
			setBackgroundResource(ResourceTranslator.getDrawableId("aq_action_select_button"));
			// Tapping hides the keyboard and opens the map in pick mode with this dialog's id. The
			// field's location is preselected, or the latest position if it has none. The
			// coordinate extras are left out when neither is known.
			linearLayout.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View view) {
	            	InputMethodManager imm = (InputMethodManager)getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    			Intent mapIntent = MapScreenIntentFactory.createMapScreenIntent(
	        				getOwnerActivity().getBaseContext());
	    			Coord prePos = ((IInputFieldLocationBox) view.getTag())
	    				.getLocation();
	        		if (prePos == null) {
	        			prePos = PushPluginController.instance().getLatestPosition();
	        		}
	        		mapIntent.putExtra("pickPostPos", true);
	        		mapIntent.putExtra("req_id", instanceID);
	   				if (prePos != null)  {
	        			mapIntent.putExtra("pre_lat", prePos.getLat());
	        			mapIntent.putExtra("pre_lon", prePos.getLon());
	        		}
	   				getOwnerActivity().startActivity(mapIntent);
	                }
	            });
			break;

		case InputFormConstants.TYPE_LOGIN:
			LoginObserver fbLoginObserver;
			RelativeLayout fbRow;
			inflater = activity.getLayoutInflater();
			fbRow = (RelativeLayout)
				inflater.inflate(ResourceTranslator.getLayoutId("aq_form_fb_row"), null);
			ret = fbRow;
			fbRow.setTag(inputField);
			// The observer listens to plugin status and session updates, paints its first state at
			// once through run, and is queued for cleanup.
			fbLoginObserver = new LoginObserver(fbRow, (IInputFieldLogin) inputField);
			PostSession.addOnUpdateListener(fbLoginObserver);
			fbLoginObserver.run();
			cleanUps.add(fbLoginObserver);
			break;

		case InputFormConstants.TYPE_PICTURE_BOX:
			LinearLayout picContainer;
			inflater = activity.getLayoutInflater();
			// Size limits go into shared PostSession fields, so with several picture boxes the
			// last one built wins.
			PostSession.maxWidth =
			    ((IInputFieldPictureBox) inputField).getAllowedMaxWidth();
			PostSession.maxHeight =
			    ((IInputFieldPictureBox) inputField).getAllowedMaxHeight();
			picContainer = (LinearLayout) inflater.inflate(ResourceTranslator.getLayoutId("aq_form_pic_row"), null);
			ret = picContainer;
			picContainer.setTag(inputField);
			picContainer.setId(95000 + sequenceID);

			String labelText = inputField.getLabel();
			// A null or empty label is shown as "?".
			if (labelText == null || labelText.length() < 1) {
				labelText = "?";
			}
			((TextView) picContainer.findViewById(ResourceTranslator.getWidgetId("txt")))
				.setText(labelText);

			View viewById = picContainer
				.findViewById(
						ResourceTranslator.getWidgetId("state_icon"));
			// Unlike text rows, optional picture rows drop the marker's space entirely.
			viewById.setVisibility(
		      inputField.isMandatory() ? View.VISIBLE : View.GONE
	        );

			picContainer.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
		        		InputMethodManager imm = (InputMethodManager)getOwnerActivity()
		        		    .getSystemService(Context.INPUT_METHOD_SERVICE);
		            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        		getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_PIC_SOURCE_SELECT);
					}
				});

	        // Its cleanup is a small wrapper that only removes this listener from PostSession.
	        final PictureRowRefresher picListener = new PictureRowRefresher(picContainer);
	        PostSession.addOnUpdateListener(picListener);
	        cleanUps.add(new ICleanUpAbles() {
	        	public void cleanUp() {
	        		PostSession.removeOnUpdateListener(picListener);
	        	}
	        });
			break;
		default:
			ret = new FrameLayout(activity);
			break;
		}
        return ret;
	}

	protected void showMandatoryMessage() {
		Toast.makeText(getOwnerActivity(),
	        ResourceTranslator.getString(getContext(), "mandatory_field_hint"),
	        Toast.LENGTH_LONG).show();
	}

	/**
	 * Keeps a login row in step with the login state. Status and session updates call recheck,
	 * which refreshes the field and posts run to repaint on the row's UI thread.
	 */
	private class LoginObserver implements
        IPluginStatusListener, Runnable, View.OnClickListener,
        IOnUpdateListener, ICleanUpAbles, IPictureChangedListener {

        private RelativeLayout row;
        private IInputFieldLogin field;
		private ILoadedPicture fbPic;

        public LoginObserver(RelativeLayout ret,
        		IInputFieldLogin inputField) {
        	row = ret;
        	field = inputField;
        	IPluginController ppc = PushPluginController.instance();
        	ppc.addPluginStatusListener(this);
        }

		/**
		 * Setting row to null makes later run or pictureChanged calls do nothing.
		 */
		public void cleanUp() {
			PushPluginController.instance()
				.removePluginStatusListener(this);
        	PostSession.removeOnUpdateListener(this);
        	if (fbPic != null) {
        		fbPic.removePictureChangedListener(this);
        		fbPic = null;
        	}
        	row.setOnClickListener(null);
			row = null;
		}

        public void receiveStatusUpdate(IPluginStatus newStatus) {
        	recheck();
        }

		/**
		 * With exactly one allowed login type that type is forced; otherwise the session's chosen
		 * type is used. The field is then rechecked and a repaint posted.
		 */
		private void recheck() {
        	byte[] allowedLoginTypes = field.getAllowedLoginTypes();
        	if (allowedLoginTypes != null && allowedLoginTypes.length == 1) {
        		field.setLoginType(allowedLoginTypes[0]);
        	} else {
            	field.setLoginType(PostSession.getLoginType());
        	}
        	field.recheckLogin();
        	row.post(this);
		}

        public void run() {
        	RelativeLayout rowCopy = row;
        	if (rowCopy != null) {
        		// Being logged in means the login field reports itself complete.
        		boolean loggedIn = field != null && field.isComplete();
        		ImageView stateIcon = (ImageView) rowCopy
                    .findViewById(ResourceTranslator.getWidgetId("fb_state_icon"));
        		stateIcon.setImageResource(
        			ResourceTranslator.getDrawableId(loggedIn ? "aq_valid" : "aq_invalid"));

        		stateIcon.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					showMandatoryMessage();
    				}
    			});

        		String txt;
        		// Shows the user's name when logged in, a Facebook hint when that type is current,
        		// or a generic "not logged in" text otherwise.
        		byte loginType = field.getCurrentLoginType();
        		if (loggedIn) {
        			txt = field.getCurrentLogin().getName();
        		} else if (loginType == ISocialController.LOGIN_FACEBOOK) {
        			txt = ResourceTranslator.getString(getContext(), "press_to_login_to_fb");
        		} else {
        			txt = ResourceTranslator.getString(getContext(), "not_logged_in_yet");
        		}

        		ImageView userIcon = (ImageView) rowCopy
                    .findViewById(ResourceTranslator.getWidgetId("fb_icon"));
        		// A loaded Facebook avatar is shown at once. Otherwise a placeholder is shown, and
        		// the picture is watched until pictureChanged reposts run.
        		if (loggedIn && loginType == ISocialController.LOGIN_FACEBOOK) {
                	String picUrl = field.getCurrentLogin().getPictureUrl();
	                if (picUrl != null) {
	                	ILoadedPicture pic
	                		= PushPluginController.instance().getPictureController()
	                    		.getPicture(picUrl);
	                	if (pic.hasFinishedLoading()) {
	                		userIcon.setImageBitmap((Bitmap) pic.picture());
	                	} else {
	                		userIcon.setImageResource(ResourceTranslator
		                		.getDrawableId("aq_valtevo_login_pic"));
	                		fbPic = pic;
	                		pic.addPictureChangedListener(this);
	                	}
	                }
        		} else {
            		userIcon.setImageResource(ResourceTranslator
                			.getDrawableId("aq_valtevo_login_pic"));
	        	}

        		((TextView) rowCopy
                		.findViewById(ResourceTranslator.getWidgetId("fb_state_txt")))
            			.setText(txt);
        		boolean clickable = clickable();
        		rowCopy.setBackgroundResource(
    				ResourceTranslator.getDrawableId(clickable()
        					? "aq_action_select_button"
        					: "aq_action_select_button_disabled"
    					)
    				);
        		// The row always handles clicks itself, but is clickable only as clickable()
        		// allows.
        		rowCopy.setOnClickListener(this);
        		rowCopy.setClickable(clickable);
        		checkForCompleteness();
        	}
        }

        /**
         * False only when exactly one login type is allowed and already complete. With allowed
         * {Facebook} and logged in, the row locks; with allowed null it stays clickable.
         */
        private boolean clickable() {
        	byte[] allowedLogins = field.getAllowedLoginTypes();
        	return  allowedLogins == null
			       || allowedLogins.length != 1
			       || !field.isComplete()
        	;
		}

		/**
		 * One allowed type opens that type's login dialog directly. Otherwise the selection dialog
		 * opens if Valtevo login is enabled, else Facebook login.
		 */
		public void onClick(View arg0) {
        	byte[] allowedLogins = field.getAllowedLoginTypes();
			if (allowedLogins != null && allowedLogins.length == 1) {
	        	if (allowedLogins[0] == ISocialController.LOGIN_FACEBOOK) {
	        		getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
	        	} else {
	        		getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_VALTEVO_LOGIN);
	        	}
			} else if (PluginOptions.ALLOW_VALTEVO_LOGIN) {
        		getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_LOGIN_SELECT);
        	} else {
        		getOwnerActivity().showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
        	}
        }

    	public void dataUpdated() {
    		recheck();
    	}

		@Override
		public void pictureChanged(ILoadedPicture picture) {
			RelativeLayout rowCopy = row;
    		// Repaints only once loading has finished and while the row is still attached.
    		if (rowCopy != null && picture.hasFinishedLoading()) {
    			rowCopy.post(this);
    		}
		}
    }


	/**
	 * Copies each edit into the field, sets the row's valid or invalid icon, then re-evaluates the
	 * form.
	 */
	private class TextChangedChecker implements TextWatcher {
		private final RelativeLayout textRow;
		private final IInputFieldFreeText inputField;

		public TextChangedChecker(RelativeLayout textRow,
				IInputFieldFreeText inputField) {
			this.textRow = textRow;
			this.inputField = inputField;
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			inputField.setText(arg0.toString());
			((ImageView) textRow.findViewById(ResourceTranslator.getWidgetId("state_icon")))
				.setImageResource(inputField.isComplete()
						? ResourceTranslator.getDrawableId("aq_valid")
						: ResourceTranslator.getDrawableId("aq_invalid")
				);
			checkForCompleteness();
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
	}

	/**
	 * Touches the button only when its enabled state must change.
	 */
	private void checkForCompleteness() {
		boolean complete = inputForm.checkForCompleteness();
		if (complete != submitButton.isEnabled()) {
			submitButton.setEnabled(complete);
		}
	}

	/**
	 * When focus returns and a location row exists, a map pick is applied only if its request id
	 * is this dialog's, it ended OK and it has a coordinate. The request is invalidated either way
	 * so a result is never applied twice. Activating the waiter then refreshes the shown location.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && locationStringWaiter != null) {
			System.out.println("  - - ");
			System.out.println(PickPostPositionOverlay.getDialogRequestID() + "/" + instanceID);
			System.out.println(PickPostPositionOverlay.isDialogResultOk());
			System.out.println(PickPostPositionOverlay.getDialogResultCoord());
			System.out.println("  - - ");
			if (PickPostPositionOverlay.getDialogRequestID() == instanceID) {
				if (PickPostPositionOverlay.isDialogResultOk()) {
					if (PickPostPositionOverlay.getDialogResultCoord() != null) {
						locationStringWaiter.getField()
					    	.setLocation(
					    		PickPostPositionOverlay.getDialogResultCoord());
					}
				}
			}
			PickPostPositionOverlay.invalidateRequest();
			locationStringWaiter.activate();
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
