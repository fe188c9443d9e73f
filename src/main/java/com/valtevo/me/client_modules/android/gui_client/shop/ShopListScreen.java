/*
 * Displays a shop list: either one list looked up by an ID passed in the intent, or the results of
 * a keyword search. On resume it gets the list from the shop controller and registers itself as
 * the list's job listener. It then rebuilds the rows: categories first, then channels with ignored
 * ones removed, then a paging row that asks for the next page the first time it is shown. Change
 * callbacks rebuild the rows on the UI thread, and status callbacks update the header's loading
 * state. The sorting byte is shared by the two sort buttons, the row rebuild and the paging
 * requests.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.LoadingMoreRow;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;

import java.util.HashSet;

/**
 * ShopListScreen - activity for the ShopList
 *
 */
public class ShopListScreen extends ValtevoActivity implements ADynamicListRow.IRowClickListener, IShopJobListener, LoadingMoreRow.IFirstTimeShownHandler {

    /**
     * Intent extra holding the list ID as a long. If this key is present, onResume uses list mode;
     * otherwise it reads the search string and uses search mode.
     */
    public static final String EXTRA_KEY_LIST_ID = "id";
    public static final String EXTRA_KEY_SEARCH_STRING = "search";
    /**
     * Read as an int and narrowed to a byte, but onResume later replaces it with the list's own
     * current sorting.
     */
    public static final String EXTRA_KEY_SORTING = "sortng";
    private DynamicListView listView;
    private LoadingMoreRow loadingPageRow;
    /**
     * The list now on screen; startSearch and onResume replace it. Its job listeners are removed
     * before it is replaced and when the activity pauses.
     */
    private IShopList shownList;
    private long ID;
    private String searchString;
    /**
     * Set in onResume according to which extra is present; it controls whether the search row and
     * the top separator are shown.
     */
    private boolean inSearchMode;
    /**
     * repopulateView also handles a negative value, by asking the list for its channels without a
     * sort order.
     */
    private byte sorting = 0; // sorting can be 0 = popularity or 1 = age

    /**
     * updateSortButtons keeps the indicator image and bold text of these two buttons in step with
     * the sorting field.
     */
    private RelativeLayout sortByPopButton, sortByAgeButton;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceTranslator.getLayoutId("aq_shop_list"));

        AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(ResourceTranslator.getWidgetId("search_input"));
        searchBox.addTextChangedListener(new TextWatcher() {
            // Looked up on the first text change and then cached, so findViewById runs only once
            // for this watcher.
            Button searchButton;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable txt) {
                if (searchButton == null)
                    searchButton = (Button) findViewById(ResourceTranslator.getWidgetId("search_button"));

                // The button is enabled only for two or more characters: "a" disables it and "ab"
                // enables it. The Enter key path below does not check the length.
                searchButton.setEnabled(txt.length() > 1);
            }
        });
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP means one Enter press starts exactly one search, not
                // one for the down event and one for the up event.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        startSearch();
                    }
                }
                // Returning false leaves the event unconsumed, so the text view still does its
                // default key handling.
                return false;
            }
        });
        searchBox.setHint(ResourceTranslator.getString(ShopListScreen.this, "enter_keywords"));

        Button searchButton = (Button) findViewById(ResourceTranslator.getWidgetId("search_button"));
        searchButton.setText(ResourceTranslator.getString(ShopListScreen.this, "search"));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });


        sortByPopButton = (RelativeLayout) findViewById(ResourceTranslator.getWidgetId("sort_by_pop"));
        ((TextView) sortByPopButton.findViewById(ResourceTranslator.getWidgetId("sort_by_pop_text"))).setText(ResourceTranslator.getString(ShopListScreen.this, "sort_by_popularity"));
        sortByPopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByButtonPressed((byte) 0);
            }
        });

        sortByAgeButton = (RelativeLayout) findViewById(ResourceTranslator.getWidgetId("sort_by_age"));
        ((TextView) sortByAgeButton.findViewById(ResourceTranslator.getWidgetId("sort_by_age_text"))).setText(ResourceTranslator.getString(ShopListScreen.this, "sort_by_age"));
        sortByAgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByButtonPressed((byte) 1);
            }
        });


        FrameLayout separator = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("top_separator"));
        // Vertical gradient from grey at alpha 128 at the top to the same grey at alpha 0 at the
        // bottom.
        separator.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(128, 102, 102, 102), Color.argb(0, 102, 102, 102)}));

        ViewListHost host = new ViewListHost(this);

        // The list view draws into the host, and the host is added to the content_spacer frame
        // below.
        listView = new DynamicListView(host);
        listView.setBackground(PluginLayout.backgroundFactory.createDrawable(this));
        listView.setFadeColor(PluginColors.shadowColorDeep);

        host.setFocusable(true);
        // This message stays until handleLoadingStatusChanged sees status 3 or 4 and switches it
        // to the no-channels text.
        listView.setEmptyMessage(ResourceTranslator.getString(this, "loading_channels"));
        listView.getEmptyMessagePaint().setColor(PluginColors.shoplist_Title);
        listView.getEmptyMessagePaint().setTextSize(getResources().getDimension(ResourceTranslator.getDimensionsId("shoplist_empty_text_size")));

        ((FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"))).addView(host);

        // One row is reused across every rebuild; with this activity as first-shown handler,
        // showing the row triggers handleFirstDisplay.
        loadingPageRow = new LoadingMoreRow(this, true);
        loadingPageRow.setFirstShownHandler(this);
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
        super.postOnCreate(savedInstanceState);

        header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
    }

    /**
     * Reads the typed text, detaches from the old list, hides the keyboard, fetches the search
     * list, attaches to it and rebuilds the rows. It assumes onResume has already set shownList.
     */
    protected void startSearch() {
        AutoCompleteTextView inputBox = (AutoCompleteTextView) findViewById(ResourceTranslator.getWidgetId("search_input"));
        searchString = inputBox.getText().toString();
        // Detaching first stops callbacks from the old list from rebuilding this screen after the
        // switch.
        shownList.removeAllJobListeners();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);

        shownList = PushPluginController.instance().getShopController().searchChannels(searchString);
        shownList.addJobListener(this);
        // Passing the current state as both old and new status brings the header and empty message
        // in line at once, without waiting for a change callback.
        handleLoadingStatusChanged(shownList, shownList.getLoadingState(), shownList.getLoadingState());

        repopulateView();
    }

    protected void sortByButtonPressed(byte nuSorting) {
        // Pressing the sort option that is already active does nothing, which avoids a needless
        // rebuild.
        if (sorting == nuSorting) return;
        sorting = nuSorting;

        updateSortButtons();
        repopulateView();
    }

    private void updateSortButtons() {
        // Only 0 counts as popularity; any other value marks the age option as active.
        boolean sortedByPop = (sorting == 0);

        ((ImageView) sortByPopButton.findViewById(ResourceTranslator.getWidgetId("pop_on_indicator")))
                .setImageResource(ResourceTranslator.getDrawableId(sortedByPop ? "aq_indicator_on" : "aq_indicator_off"));
        ((TextView) sortByPopButton.findViewById(ResourceTranslator.getWidgetId("sort_by_pop_text")))
                .setTypeface(Typeface.DEFAULT, sortedByPop ? Typeface.BOLD : Typeface.NORMAL);

        ((ImageView) sortByAgeButton.findViewById(ResourceTranslator.getWidgetId("age_on_indicator")))
                .setImageResource(ResourceTranslator.getDrawableId(sortedByPop ? "aq_indicator_off" : "aq_indicator_on"));
        ((TextView) sortByAgeButton.findViewById(ResourceTranslator.getWidgetId("sort_by_age_text")))
                .setTypeface(Typeface.DEFAULT, !sortedByPop ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent().getExtras().containsKey(EXTRA_KEY_LIST_ID)) {
            // The default of -3 is returned only if the stored value is not a long.
            ID = getIntent().getLongExtra(EXTRA_KEY_LIST_ID, -3L);
            inSearchMode = false;
        } else {
            searchString = getIntent().getStringExtra(EXTRA_KEY_SEARCH_STRING);
            ((AutoCompleteTextView) findViewById(ResourceTranslator.getWidgetId("search_input"))).setText(searchString);
            inSearchMode = true;
        }
        findViewById(ResourceTranslator.getWidgetId("search_overlay_input_row")).setVisibility(inSearchMode ? View.VISIBLE : View.GONE);

        // The value read here is overwritten further down by shownList.getCurrentSorting().
        if (getIntent().getExtras().containsKey(EXTRA_KEY_SORTING))
            sorting = (byte) getIntent().getIntExtra(EXTRA_KEY_SORTING, 0);


        IShopController shopController = PushPluginController.instance().getShopController();
        if (inSearchMode) {
            shownList = shopController.searchChannels(searchString);
            header.showTitle("Search");
            shownList.addJobListener(this);
        } else {
            shownList = shopController.getListByID(ID);
            // For an unknown ID the activity logs, closes and returns before registering a
            // listener. That leaves shownList null, which handleFirstDisplay and repopulateView
            // both check for.
            if (shownList == null) {
                Log.e("Valtevo", "[ShopListScreen] called without valid list (" + ID + "). Aborted!");
                closeMe();
                return;
            }
            header.showTitle(shownList.getName());
            shownList.addJobListener(this);
            // Only list mode asks the controller for an update; in search mode the list comes
            // straight from searchChannels.
            shopController.requestUpdate(shownList);
        }

        PushPluginController.instance().getAnalyticsReporter().reportShopListView(shownList);

        // Same status sync as in startSearch, so the header reflects a list that is already
        // loading or already loaded.
        handleLoadingStatusChanged(shownList, shownList.getLoadingState(), shownList.getLoadingState());

        sorting = shownList.getCurrentSorting();
        updateSortButtons();

        repopulateView();
    }

    @Override
    public void handleFirstDisplay(LoadingMoreRow firstDisplayed) {
        // Guards the case where onResume aborted on an invalid list ID.
        if (shownList == null) return;
        // simply request the next page for that list
        if (shownList.hasMoreElements(sorting)) {
            IShopController shopController = PushPluginController.instance().getShopController();
            // The page is requested with the current sorting, so the rows that arrive continue the
            // order already on screen.
            shopController.requestNextPage(shownList, sorting);
        }
    }

    @Override
    protected void onPause() {
        // Stops job callbacks reaching this activity while it is paused; onResume registers again.
        if (shownList != null)
            shownList.removeAllJobListeners();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both widgets get cleanUp before the references are dropped; the loading row is
        // null-checked first.
        listView.cleanUp();
        listView = null;

        if (loadingPageRow != null)
            loadingPageRow.cleanUp();
        loadingPageRow = null;

        super.onDestroy();
    }

    /**
     * Synchronized because it runs both from direct calls and from runOnUiThread callbacks. It
     * clears the view, then adds category rows, filtered channel rows, the paging row, and finally
     * updates the sort controls.
     */
    private synchronized void repopulateView() {
        listView.clearSynched();

        if (shownList != null) {
            IShopJob[] elements = shownList.getCategories();
            ShopListRow toAdd;
            int i, count = elements.length;
            for (i = 0; i < count; i++) {
                toAdd = new ShopListRow(this, listView, elements[i]);
                prepareRow(toAdd);
                listView.addRow(toAdd);
            }


            // calculating ignoreIDs first
            HashSet<Long> ignoreIDs = new HashSet<Long>();
            IService[] ignores;
            IPluginController pluginController = PushPluginController.instance();
            // Collects the feed ID of every service carrying any tag in CHANNEL_IGNORE_TAGS. For
            // example, if a tag yields services with feed IDs 7 and 9, channels with IDs 7 and 9
            // are left out below.
            for (String tag : PluginOptions.CHANNEL_IGNORE_TAGS) {
                ignores = pluginController.getServicesWithTag(tag);
                for (IService ignore : ignores)
                    ignoreIDs.add(((Service) ignore).getFeedID());
            }

            // A negative sorting value falls back to the unsorted channel array.
            if (sorting >= 0)
                elements = shownList.getChannels(sorting);
            else
                elements = shownList.getChannels();
            // count is taken before filtering, so five channels that are all ignored still give
            // count 5 and can still add the paging row.
            count = elements.length;
            for (i = 0; i < count; i++) {
                IShopChannel currentChannel = (IShopChannel) elements[i];
                // skip if it is in ignoreIDs
                if (ignoreIDs.contains(currentChannel.getID())) continue;

                toAdd = new ShopListRow(this, listView, currentChannel);
                prepareRow(toAdd);
                listView.addRow(toAdd);
            }
            // The paging row is added only when at least one channel came back and the list
            // reports more elements for this sorting.
            if (count > 0 && shownList.hasMoreElements(sorting)) {
                // The reused row is re-initialised with a null tag before it is added again, so
                // its first-shown handling can fire again.
                loadingPageRow.reinit(this);
                loadingPageRow.resetWithNewTag(null);
                listView.addRow(loadingPageRow);
            }

            boolean sortable = shownList.isUserSortable();
            // Visibility is changed only when it differs from the list's sortable flag. The
            // separator stays visible if the list is sortable or the screen is in search mode.
            if (sortable != (findViewById(ResourceTranslator.getWidgetId("sort_select")).getVisibility() == View.VISIBLE)) {
                findViewById(ResourceTranslator.getWidgetId("sort_select")).setVisibility(sortable ? View.VISIBLE : View.GONE);
                findViewById(ResourceTranslator.getWidgetId("top_separator")).setVisibility((sortable || inSearchMode) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Every row gets this activity as its click listener and a plain background colour.
     */
    private void prepareRow(ShopListRow row) {
        row.setRowClickListener(this);
        row.setBackground(new ColorDrawable(PluginColors.background));
    }

    protected void fillMenu(Menu toEnrich) {
    }

    public void onClicked(IDynamicListRow clickedRow) {
        // A click on any other row type, such as the paging row, is only logged.
        if (!(clickedRow instanceof ShopListRow)) {
            Logger.log("[ShopListScreen] weird: the clicked row is not a ShopListRow ??", "er");
        } else {
            IShopJob job = ((ShopListRow) clickedRow).getJob();
            Intent intent;
            // A nested list opens another ShopListScreen by ID. Any other job is cast to a channel
            // and opens ShopDetailScreen under the "chanID" key.
            if (job instanceof IShopList) {
                intent = new Intent(getBaseContext(), ShopListScreen.class);
                intent.putExtra(EXTRA_KEY_LIST_ID, ((IShopList) job).getID());
            } else {
                intent = new Intent(getBaseContext(), ShopDetailScreen.class);
                intent.putExtra("chanID", ((IShopChannel) job).getID());
            }
            // The current search is stored in this activity's own intent. When the user returns,
            // onResume finds no list ID and restores the last search that was run.
            if (inSearchMode) {
                getIntent().putExtra(EXTRA_KEY_SEARCH_STRING, searchString);
            }
            startActivity(intent);
        }
    }

    public void handleContentChanged(final IShopJob changedJob) {
        // runOnUiThread makes the rebuild run on the UI thread, whatever thread reports the
        // change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                repopulateView();
            }
        });
    }

    @Override
    public void handleLoadingStatusChanged(IShopJob changedJob, byte oldStatus, byte nuStatus) {
        // Statuses 3 and 4 end the loading indicator and switch the empty message. Statuses 1 and
        // 2 show the loading indicator, and any other value ends it.
        if (nuStatus == 4 || nuStatus == 3) {
            listView.setEmptyMessage(ResourceTranslator.getString(ShopListScreen.this, "no_channels_found"));
            header.showLoadingDone();
        } else if (nuStatus == 2 || nuStatus == 1)
            header.showLoading();
        else
            header.showLoadingDone();

        // postInvalidate asks for a redraw and can be called from any thread.
        listView.postInvalidate();
    }

}
