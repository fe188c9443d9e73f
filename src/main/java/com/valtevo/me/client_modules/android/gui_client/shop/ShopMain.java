/*
 * Drives the shop's start screen: a button panel that opens list screens, a search overlay, a
 * featured-channel list kept in step with the shop controller, and a menu dialog for sending a
 * preview code. In onResume the featured list is fetched from the controller and this activity
 * registers as its job listener; content and loading-state callbacks then rebuild rows and update
 * the header indicator. Search visibility lives in showSearch, which survives configuration
 * changes through the retained object and survives pause because onPause hides the overlay without
 * clearing the flag.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;

/**
 * Is the main screen of the shop. Consists of search, categories and featured channels.
 */
public class ShopMain extends ValtevoActivity implements IShopJobListener, ADynamicListRow.IRowClickListener {
	/**
	 * Ids handed to showDialog; createDialog builds the preview dialog for the first and passes
	 * any other id to the superclass.
	 */
	protected static final int DIALOG_ID_PREVIEW = 9821;
	protected static final int DIALOG_ID_PREVIEW_PROGRESS = 9822;
	/**
	 * Extra parameter that specifies which position in the deck will be
	 * requested for the new channel.
	 */
	public static final String TARGET_DECK_POSITION = "targetPosition";

	/**
	 * Static, so it is shared by every instance of this screen; doOnCreate overwrites it only when
	 * the starting intent carries TARGET_DECK_POSITION, otherwise it keeps whatever value it last
	 * held.
	 */
	public static short nextAddPosition = 891;

	/**
	 * View ids given to the name and code fields of the preview dialog.
	 */
	private static final int DIALOG_PREVIEW_NAME_FIELD_ID = 434221;
	private static final int DIALOG_PREVIEW_CODE_FIELD_ID = 434222;

	/**
	 * Static copies of the preview dialog fields, updated on every text change and focus change
	 * and read by sendPreviewKey; being static they keep their values across instances of this
	 * screen.
	 */
	private static String previewName = "";
	private static String previewCode = "";
	private DynamicListView featuredList;
	/**
	 * True while the search overlay is meant to be open; set by searchPressed, cleared by
	 * startSearch and hideSearch(true), but left set by hideSearch(false).
	 */
	private boolean showSearch = false;
	/**
	 * Set on the back key's down event when that press closed the search, so the matching up event
	 * can be told apart and not reported as leaving the shop.
	 */
	private boolean backClosedSearch = false;
	private IShopController shopController;
	private AutoCompleteTextView searchBox;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ResourceTranslator.getLayoutId("aq_shop_main"));

		searchBox = (AutoCompleteTextView)findViewById(ResourceTranslator.getWidgetId("search_input"));
		// Enables the search button only for two or more characters, the same minimum startSearch
		// checks; the button is looked up on the first edit and then cached.
		searchBox.addTextChangedListener(new TextWatcher() {
			private Button searchButton;

			public void afterTextChanged(Editable txt) {
				if(searchButton == null) {
					searchButton = (Button)findViewById(ResourceTranslator.getWidgetId("search_button"));
				}

				searchButton.setEnabled(txt.length() > 1);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// Acts on key release only: Enter runs the search and back closes the overlay; returning
		// false lets the event continue to the view's own handling.
		searchBox.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						startSearch();
					}else if( keyCode == KeyEvent.KEYCODE_BACK){
						hideSearch();
					}
				}
				return false;
			}
		});
		searchBox.setHint(ResourceTranslator.getString(this, "enter_keywords"));
		// Hides the soft keyboard whenever the input loses focus.
		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		Button searchButton = (Button)findViewById(ResourceTranslator.getWidgetId("search_button"));
		searchButton.setText(ResourceTranslator.getString(this, "search"));

		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				startSearch();
			}
		});

		// A touch anywhere on the filler closes the search, and returning true consumes the touch
		// so no view below receives it.
		findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent event) {
				hideSearch();
				return true;
			}
		});

		//Set search status
		Object lastConfiguration = getLastNonConfigurationInstance();
		// The Boolean comes from onRetainNonConfigurationInstance, so a search open before a
		// rotation is reopened; with no retained object, or false, the overlay starts hidden.
		if(lastConfiguration != null && lastConfiguration instanceof Boolean && (Boolean)lastConfiguration) {
			showSearch = true;
			findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.VISIBLE);
		} else {
			showSearch = false;
			findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.GONE);
		}

		findViewById(
				ResourceTranslator.getWidgetId("shop_buttons_panel"))
				.setBackgroundColor(PluginColors.shop_Background);

		TextView featuredHeadline = (TextView)
				findViewById(
						ResourceTranslator.getWidgetId("shopmain_featured_headline"));
		featuredHeadline.setText(ResourceTranslator.getString(this,
				"featured_channels"));
		featuredHeadline.setBackgroundColor(PluginColors.shop_FeaturedBackground);
		featuredHeadline.setTextColor(PluginColors.shop_FeaturedHeadline);

		TextView all = (TextView)
				findViewById(
						ResourceTranslator.getWidgetId("shopmain_all"));
		// The all button is formatted and wired like the others but then hidden, so only catalog,
		// search and my subscriptions show.
		formatButton(all, "all");
		all.setOnClickListener(
				new View.OnClickListener(){

					public void onClick(View view) {
						allPressed();
					}
				});
		all.setVisibility(View.GONE);

		TextView categories = (TextView)findViewById(ResourceTranslator.getWidgetId("shopmain_categories"));
		formatButton(categories, StringProvider.instance().getString(IStringProvider.STRING_SHOP_CATALOG));
		categories.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				categoriesPressed();
			}
		});

		TextView search = (TextView)findViewById(ResourceTranslator.getWidgetId("shopmain_search"));
		formatButton(search, ResourceTranslator.getString(this, "search"));
		search.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				searchPressed();
			}
		});

		TextView mySubscriptions = (TextView)findViewById(ResourceTranslator.getWidgetId("shopmain_my_subscriptions"));
		formatButton(mySubscriptions, StringProvider.instance().getString(IStringProvider.STRING_SHOP_MY_CHANNELS));
		mySubscriptions.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				mySubscriptionsPressed();

			}
		});

		// The featured list draws into a ViewListHost placed inside the spacer frame; until rows
		// arrive it paints the loading message in the list title color at the configured text
		// size.
		ViewListHost host = new ViewListHost(this);
		featuredList = new DynamicListView(host);
		((FrameLayout)findViewById(ResourceTranslator.getWidgetId("shopmain_featured_spacer"))).addView(host);

		featuredList.setEmptyMessage(ResourceTranslator.getString(this, "loading_featured_channels"));
		featuredList.getEmptyMessagePaint().setColor(PluginColors.shoplist_Title);
		featuredList.getEmptyMessagePaint().setTextSize(getResources().getDimension(ResourceTranslator.getDimensionsId("shoplist_empty_text_size")));
		featuredList.setBackground(
				PluginLayout.backgroundFactory.createDrawable(this));
		featuredList.setFadeColor(PluginColors.shadowColorLight);

		// The shadow runs from the light shadow color at the top to the same red, green and blue
		// at alpha 0 at the bottom, so it fades out over its height; bringToFront keeps it above
		// the list.
		int sc = PluginColors.shadowColorLight;
		int[] contentShadowColors = new int[]{sc,Color.argb(0,Color.red(sc),Color.green(sc),Color.blue(sc))};
		GradientDrawable shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, contentShadowColors); 
		FrameLayout topShadow = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("top_shadow"));
		topShadow.setBackgroundDrawable(shadowDrawable);
		topShadow.setMinimumHeight(PluginLayout.SHADOW_WIDTH_LIGHT);
		topShadow.bringToFront();

		
		// getShort falls back to 893 when the extra is present but not stored as a short; removing
		// the extra keeps a later re-creation from the same intent from applying the position
		// again.
		if (getIntent().hasExtra(TARGET_DECK_POSITION)) {
			nextAddPosition = getIntent().getExtras().getShort(
					TARGET_DECK_POSITION, (short) 893);
			getIntent().removeExtra(TARGET_DECK_POSITION);
		}
	}
	

	@Override
	protected void postOnCreate(Bundle savedInstanceState) {
		super.postOnCreate(savedInstanceState);
		// This screen never offers the set-user-position header button.
		header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
	}
	/**
	 * Hides the overlay and the keyboard; passing false keeps showSearch set so onResume can
	 * reopen the overlay, which onPause relies on.
	 */
	protected void hideSearch(boolean resetShowSearchFlag){
		View v = findViewById(ResourceTranslator.getWidgetId("search_overlay"));
		v.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		if(resetShowSearchFlag){
			showSearch = false;
		}
	}
	protected void hideSearch(){
		hideSearch(true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Pairs with onKeyDown: the release of a back press that closed the search only clears the
		// flag, while any other back or home release is reported to analytics as leaving the shop.
		if (keyCode == KeyEvent.KEYCODE_BACK && backClosedSearch) {
			backClosedSearch = false;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
			PushPluginController.instance().getAnalyticsReporter().reportShopLeft();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Recomputed on every key down, so it is true only for a back press made while the search
		// is open; that press is consumed and not passed to the superclass.
		backClosedSearch = keyCode == KeyEvent.KEYCODE_BACK && showSearch;
		if (backClosedSearch) { //Hide the search overlay on back press
			hideSearch();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public boolean onSearchRequested() {
		searchPressed();
		return true;
	}

	protected void startSearch() {
		AutoCompleteTextView inputBox = (AutoCompleteTextView) findViewById(ResourceTranslator.getWidgetId("search_input"));
		String searchString = inputBox.getText().toString();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
		// Strings shorter than two characters are ignored, leaving the overlay open with only the
		// keyboard hidden; a valid string such as "ab" starts ShopListScreen with it under the
		// "search" extra and closes the overlay.
		if(searchString != null && searchString.length() >= 2){ //perform search
			Intent searchIntent = new Intent(getBaseContext(), ShopListScreen.class);
			searchIntent.putExtra("search", searchString);
			startActivity(searchIntent);
			findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.GONE);
			showSearch = false;
		}
	}

	protected void onResume() {
		shopController = PushPluginController.instance().getShopController();

		header.showTitle(ResourceTranslator.getString(this, "channel_store_title"));

		// The current state is pushed through handleLoadingStatusChanged with old and new equal,
		// so the header and empty message match it at once; the listener is attached before
		// requestUpdate so changes from that request reach this screen, and existing rows are
		// shown right away.
		IShopList featuredChannels = shopController.getFeaturedChannels(false);
		handleLoadingStatusChanged(featuredChannels,featuredChannels.getLoadingState(), featuredChannels.getLoadingState());
		featuredChannels.addJobListener(ShopMain.this);
		shopController.requestUpdate(featuredChannels);
		repopulateFeaturedList(featuredChannels);
		// onPause hid the overlay but kept the flag, so an open search comes back with the screen.
		if (showSearch) {
			findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
	private void repopulateFeaturedList(IShopList featuredChannels){
		// Clears all rows and adds one ShopListRow per job in the list's order, each with this
		// screen as click listener and a plain background color.
		featuredList.clearSynched();
		IShopJob[] listEntries = featuredChannels.getChannels();
		for (int i = 0, l = listEntries.length; i < l; i++) {
			ShopListRow toAdd = new ShopListRow(
					ShopMain.this,
					featuredList,
					listEntries[i]);
			toAdd.setRotationIndentEffect(true);
			toAdd.setRowClickListener(ShopMain.this);
			toAdd.setBackground(
					new ColorDrawable(PluginColors.background));
			featuredList.addRow(toAdd);
		}
	}

	@Override
	protected void onPause() {
		// Removes every job listener on the featured list, not only this screen's, so no callbacks
		// arrive while paused; onResume adds this screen again.
		shopController.getFeaturedChannels(false).removeAllJobListeners();
		hideSearch(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		shopController = null;
		featuredList.cleanUp();
		featuredList = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned flag is read back in doOnCreate after a configuration change.
		return new Boolean(showSearch);
	}

	protected void categoriesPressed() {
		// Each list button clears the search text and opens ShopListScreen with a fixed negative
		// "id" extra: -1 here, -6 for all and -4 for my subscriptions.
		searchBox.setText("");
		Intent catalogIntent = new Intent(getBaseContext(), ShopListScreen.class);
		catalogIntent.putExtra("id", -1L);
		startActivity(catalogIntent);
	}

	protected void searchPressed() {
		// Sets the IME action to search, enables the button by the same two-character rule as the
		// text watcher, then focuses the input and forces the keyboard open.
		showSearch = true;
		findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.VISIBLE);
		TextView inputBox = (TextView)findViewById(ResourceTranslator.getWidgetId("search_input"));
		inputBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		findViewById(ResourceTranslator.getWidgetId("search_button")).setEnabled(inputBox.getText().length() > 1);

		inputBox.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
	}

	protected void allPressed() {
		searchBox.setText("");
		Intent allIntent = new Intent(getBaseContext(), ShopListScreen.class);
		allIntent.putExtra("id", -6L);
		startActivity(allIntent);

	}

	protected void mySubscriptionsPressed() {
		searchBox.setText("");
		Intent mySubscriptionsIntent = new Intent(getBaseContext(), ShopListScreen.class);
		mySubscriptionsIntent.putExtra("id", -4L);
		startActivity(mySubscriptionsIntent);
	}

	private void formatButton(TextView toFormat, String label) {
		toFormat.setCursorVisible(true);
		toFormat.setBackgroundResource(ResourceTranslator.getDrawableId("aq_list_button"));
		toFormat.setFocusable(true);
		toFormat.setText(label);
		toFormat.setTextColor(PluginColors.shoplist_ButtonText);
		boolean landscape = true;
		// The headline's height picks the padding: 3 pixels or more counts as portrait and gets
		// 20, anything less, including a height of 0 before layout, gets 12.
		if(findViewById(ResourceTranslator.getWidgetId("shopmain_featured_headline")).getHeight() >= 3){
			landscape = false;
		}
		toFormat.setCompoundDrawablePadding(
				landscape ? 12 : 20);
	}

	public void handleContentChanged(IShopJob changedJob) {
		// Only the controller's featured list, compared by identity, is handled; its rows are
		// rebuilt through runOnUiThread, whatever thread delivers this callback.
		if(changedJob == shopController.getFeaturedChannels(false)){
			runOnUiThread(new AsynchRepopulator((IShopList) changedJob));
		}else{
			System.err.println("[ShopMain] Weird: Got an update for an unknwon shopjob: " + changedJob);
		}
	}

	/**
	 * Carries the changed list onto the UI thread so repopulateFeaturedList runs there.
	 */
	private class AsynchRepopulator implements Runnable{
		private final IShopList changedJob;
		public AsynchRepopulator(IShopList changedJob){
			this.changedJob = changedJob;
		}

		public void run() {
			repopulateFeaturedList(changedJob);
		}
	}

	public void handleLoadingStatusChanged(IShopJob changedJob, byte oldStatus, byte nuStatus) {
		// States 3 and 4 end the loading indicator and switch the empty text to no channels found;
		// 1 and 2 show the indicator; any other state just ends it. postInvalidate schedules a
		// redraw and may be called from any thread.
		switch(nuStatus){
		case 4:
		case 3:
			header.showLoadingDone();
			featuredList.setEmptyMessage(ResourceTranslator.getString(this, "no_channels_found"));
			break;
		case 2:
		case 1:
			header.showLoading();
			break;
		default:
			header.showLoadingDone();
		}

		featuredList.postInvalidate();
	}

	public void onClicked(IDynamicListRow clickedRow) {
		// A channel opens ShopDetailScreen with its id under "chanID"; any other job is cast to
		// IShopList and only its name is shown in a toast.
		IShopJob job = ((ShopListRow)clickedRow).getJob();
		if(job instanceof IShopChannel){
			searchBox.setText("");
			Intent detailIntent = new Intent(getBaseContext(), ShopDetailScreen.class);
			detailIntent.putExtra("chanID", ((IShopChannel)job).getID());
			startActivity(detailIntent);
		}else{
			Toast.makeText(this, ((IShopList)job).getName(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Menu preparation.
	 */
	@Override
	protected void fillMenu(Menu toEnrich) {
		// Adds one item that opens the preview-code dialog by its id.
		MenuItem addPrevCode = toEnrich.add(getResources().getString(ResourceTranslator.getStringId("enter_preview_code")));
		addPrevCode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				showDialog(DIALOG_ID_PREVIEW);
				return true;
			}
		});
	}

	@Override
	protected Dialog createDialog(int id) {
		Dialog created;
		// Builds a two-field dialog; each field copies its text into the static preview fields on
		// every change and on focus change, so the values are current when OK calls
		// sendPreviewKey.
		if (id == DIALOG_ID_PREVIEW) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString("enter_preview_code"));
			b.setCancelable(true);
			LinearLayout view = new LinearLayout(this);
			view.setOrientation(LinearLayout.VERTICAL);
			EditText nameField = new EditText(this);
			nameField.setHint(getString("user_name"));
			nameField.setId(DIALOG_PREVIEW_NAME_FIELD_ID);
			nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					previewName = ((EditText) v).getText().toString();
				}
			});
			nameField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					previewName = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			EditText codeField = new EditText(this);
			codeField.setId(DIALOG_PREVIEW_CODE_FIELD_ID);
			codeField.setHint(getString("preview_code"));
			codeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					previewCode = ((EditText) v).getText().toString();
				}
			});
			codeField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					previewCode = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			view.addView(nameField, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			view.addView(codeField, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			b.setView(view);

			b.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The input dialog is dismissed before sending so only the progress
							// dialog or the error toast remains on screen.
							dialog.dismiss();
							sendPreviewKey();
						}
					});
			created = b.create();
			// show the keyboard when the dialog opens
			created.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			created = super.createDialog(id);
		}

		return created;
	}

	protected void sendPreviewKey() {
		// The code is checked first: code "ab" with a valid name gives the code-invalid toast, and
		// only a code and a name of three or more characters each start sending. The progress
		// dialog is passed to the controller as the listener that reports completion, and on
		// dismiss it removes the progress dialog id.
		if (previewCode != null && previewCode.length() >= 3) {
			if (previewName != null && previewName.length() >= 3) {
				RegistrationProgressDialog progressDialog = new RegistrationProgressDialog(
						this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getString("sending_preview_code")
						+ previewName + "," + previewCode);
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						removeDialog(DIALOG_ID_PREVIEW_PROGRESS);
					}
				});
				PushPluginController.instance().addPreviewCode(
						previewName, previewCode, progressDialog);
				progressDialog.show();
			} else {
				Toast.makeText(this,
						getString("preview_name_invalid"),
						Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString("preview_code_invalid"),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Progress dialog that doubles as the completion listener for addPreviewCode and moves the
	 * result onto the UI thread.
	 */
	class RegistrationProgressDialog extends ProgressDialog implements
			IRegistrationListener {

		public RegistrationProgressDialog(Context context) {
			super(context, 0);
		}

		@Override
		public void registrationComplete(String error) {
			runOnUiThread(new RegisterResultShower(error, this));
		}
	}

	/**
	 * Dismisses the progress dialog, catching any failure so the result toast still shows, then
	 * toasts the error text when it is non-empty and the sent message when it is null or empty.
	 */
	private class RegisterResultShower implements Runnable {
		private final String error;
		private Dialog dialog;

		public RegisterResultShower(String error, Dialog dialog) {
			this.error = error;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			try {
				dialog.dismiss();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (error != null && error.length() >= 1) {
				Toast.makeText(ShopMain.this,
						getString("preview_code_error") + error,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ShopMain.this,
						getString("preview_code_sent"),
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
