/*
 * Activity where an operator changes stored settings and triggers maintenance actions. onCreate
 * wires each widget to a handler that either writes into the AndroidGuiStorageHandler singleton or
 * calls PushPluginController, and onResume copies the stored values back into the widgets. Picking
 * a fake position takes three steps: an input dialog fills lastInputString, a background geocoding
 * thread fills lastResults, and a results dialog turns the chosen address into a stored
 * coordinate. Deleting data shuts the services down on a worker thread, resets storage and then
 * ends the process through coreShutDownComplete. Several setting changes open a modal dialog
 * saying that a restart is needed.
 */
package com.valtevo.me.client_modules.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.geocoder.AndroidAddress;
import com.valtevo.me.client_modules.android.gui_client.IShutDownNotifier;
import com.valtevo.me.client_modules.android.gui_client.Notificator;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.shop.ShopController;
import com.valtevo.trax.client.android.AndroidStorageHandler;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.List;

/**
 * Admin screen for changing server configuration, connection mode, fake
 * position and credentials, and for resetting the local data.
 */
public class AdminScreen extends Activity implements IShutDownNotifier
{
    /**
     * Ids handed to showDialog and answered in onCreateDialog. The two values only need to differ
     * from each other and from any other dialog id this Activity uses.
     */
    private static final int FAKE_POS_INPUT = 123;
    private static final int FAKE_POS_SEARCH_RESULTS = 124;

    private EditText userName;
    private TextView statusText;

    /**
     * Written by the input box's TextWatcher on every edit and read by startSearch. It stays null
     * until something is typed, and the search then sends an empty string.
     */
    protected String lastInputString;
    /**
     * Replaced by the geocoding thread and read on the UI thread by the results dialog and by
     * fakePosSearchComplete. A row position in that dialog is used directly as an index into this
     * list.
     */
    protected List<Address> lastResults;

    /**
     * Both dialogs are kept so that coreShutDownComplete can dismiss whichever is still showing
     * before the process exits.
     */
    private AlertDialog needsRestartDialog;
    private ProgressDialog shuttingDownDialog;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before getLayoutId and every getWidgetId lookup below, because all widgets are
        // found by their resource name.
        ResourceTranslator.initExplicitly(this);
        setContentView(ResourceTranslator.getLayoutId("aq_admin"));

        // Called before the instance() checks further down in this method.
        AndroidGuiStorageHandler.init(getApplicationContext());

        userName = (EditText) findViewById(ResourceTranslator.getWidgetId("admin_userName"));
        ((Button) findViewById(ResourceTranslator.getWidgetId("admin_setUserNameNow")))
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    changeUserNameNow();
                }
            });

        ((RadioGroup) findViewById(ResourceTranslator.getWidgetId("admin_serverconfig_group")))
            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup arg0, int arg1)
                {
                    serverConfigChanged();
                }
            });
        // Labels buttons 0..2 with the names of configs 0..2. The button suffix i is also the
        // index that serverConfigChanged stores. The bound 3 must not exceed the length of the
        // config array, or getServerConfig throws.
        for (int i = 0; i < 3; i++) {
            ((RadioButton) findViewById(
                    ResourceTranslator.getWidgetId("admin_serverconfig_" + i)))
                    .setText(AdminSetServerConfigs.getServerConfig(i).getName());
        }

        ((RadioGroup) findViewById(ResourceTranslator.getWidgetId("admin_serverconfig_wall_group")))
            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup arg0, int arg1)
                {
                    wallServerConfigChanged();
                }
            });
        // The wall group offers the same three config names, but its choice is stored separately
        // through setServerConfigWall.
        for (int i = 0; i < 3; i++) {
            ((RadioButton) findViewById(
                    ResourceTranslator.getWidgetId("admin_serverconfig_wall_" + i)))
                    .setText(AdminSetServerConfigs.getServerConfig(i).getName());
        }
        ((Button) findViewById(ResourceTranslator.getWidgetId("admin_delete_events")))
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    deleteEvents();
                }
            });
        ((Button) findViewById(ResourceTranslator.getWidgetId("force_subscribe")))
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    forceSubscribe();
                }
            });

        ((Button) findViewById(ResourceTranslator.getWidgetId("register_now")))
            .setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View arg0)
				{
					registerAlienNow();
				}
            });

        ((Button) findViewById(ResourceTranslator.getWidgetId("register_old_now")))
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    registerOldNow();
                }
            });

        ((Button) findViewById(ResourceTranslator.getWidgetId("add_preview_code")))
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    addPreviewCode();
                }
            });

        // The checkbox is restored before its listener is attached below, so restoring the saved
        // state neither writes it again nor opens the restart dialog.
        if (AndroidGuiStorageHandler.instance() != null &&
                AndroidGuiStorageHandler.instance().useFakeCredentials()) {
            ((CheckBox) findViewById(ResourceTranslator.getWidgetId("admin_override_credentials")))
                    .setChecked(true);
        }
        ((CheckBox) findViewById(ResourceTranslator.getWidgetId("admin_override_credentials")))
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean arg1)
                    {
                        useFakeCredentialsCheckedChanged(arg1);
                        // Every toggle, including one that fails for lack of storage, shows the
                        // restart notice.
                        showRestartNeedDialog();
                    }
                });

        // One listener is shared by all three mode buttons. It ignores its arguments, because
        // modeChanged reads the checked state of every button itself.
        final CompoundButton.OnCheckedChangeListener modeListener =
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean arg1)
                    {
                        modeChanged();
                    }
                };

        final RadioButton normalMode = (RadioButton) findViewById(
                ResourceTranslator.getWidgetId("admin_mode_normal"));
        final RadioButton altMode = (RadioButton) findViewById(
                ResourceTranslator.getWidgetId("admin_mode_alt_port"));
        final RadioButton httpMode = (RadioButton) findViewById(
                ResourceTranslator.getWidgetId("admin_mode_http"));

        normalMode.setOnCheckedChangeListener(modeListener);
        altMode.setOnCheckedChangeListener(modeListener);
        httpMode.setOnCheckedChangeListener(modeListener);

        // These listeners are already attached, so setChecked here calls modeChanged and writes
        // the stored mode back unchanged. A stored value matching none of the three constants
        // leaves every button unchecked.
        if (AndroidGuiStorageHandler.instance() != null) {
            final byte readConnectionMode =
                    AndroidGuiStorageHandler.instance().getConnectionMode();
            if (readConnectionMode == AndroidGuiStorageHandler.CONNECTION_MODE_NORMAL) {
                normalMode.setChecked(true);
            } else if (readConnectionMode == AndroidGuiStorageHandler.CONNECTION_MODE_ALT_PORT) {
                altMode.setChecked(true);
            } else if (readConnectionMode == AndroidGuiStorageHandler.CONNECTION_MODE_HTTP) {
                httpMode.setChecked(true);
            }
        }

        ((Button) findViewById(ResourceTranslator.getWidgetId("admin_search_fake")))
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // A managed dialog is built by onCreateDialog on the first call and reused
                        // afterwards, so the input box keeps its last text.
                        showDialog(FAKE_POS_INPUT);
                    }
                });

        ((CheckBox) findViewById(ResourceTranslator.getWidgetId("admin_use_fake_pos"))).setOnCheckedChangeListener
                (new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1)
            {
                // This uses init(this) rather than instance(); init returns the handler the flag
                // is written to.
                AndroidGuiStorageHandler.init(AdminScreen.this).setUseFakePosition(arg1);
            }
        });
        statusText = (TextView) findViewById(ResourceTranslator.getWidgetId("admin_status"));
        // Tapping the status text rebuilds it, which is the only refresh after the one at the end
        // of onCreate.
        statusText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateStatusView();
            }
        });
        updateStatusView();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog result;
        if (id == FAKE_POS_INPUT)
        {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText inputBox = new EditText(this);
            inputBox.setId(9876543);
            inputBox.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Keeps the whole current text, so the ok button searches for whatever the box
                    // holds at that moment.
                    lastInputString = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    //ignored
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    //ignored
                }
            });

            builder.setView(inputBox);
            builder.setCancelable(true);
            builder.setTitle("Enter search term");
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The search reads lastInputString, not the box itself.
                    startSearch();
                }
            });
            result = builder.create();
        }
        else if (id == FAKE_POS_SEARCH_RESULTS)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A local reference keeps the size check and the loop on one list even if the thread
            // assigns lastResults meanwhile. A null list yields a dialog with no rows.
            final List<Address> lastResultsCopy = lastResults;
            final CharSequence[] resNames =
                    new CharSequence[lastResultsCopy == null ? 0 : lastResultsCopy.size()];
            for (int i = 0; i < resNames.length; i++)
            {
                AndroidAddress androidAddress = new AndroidAddress(lastResultsCopy.get(i));
                // Each row shows the address formatted by AndroidAddress. With the cap of 6 in
                // startSearch, at most six rows appear.
                resNames[i] = androidAddress.displayAddress();
            }
            builder.setItems(resNames, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    fakePosSearchComplete(which);
                }
            });
            result = builder.create();
        }
        else
        {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Stores the chosen address as the fake position, with latitude, longitude and 0f as the three
     * Coord values, then refreshes the text box. Any exception, such as an address without
     * latitude or a null list, is reported in a long toast, and nothing is stored.
     */
    protected void fakePosSearchComplete(int which)
    {
        try
        {
            Address result = lastResults.get(which);
            final AndroidGuiStorageHandler storageHandler = AndroidGuiStorageHandler.init(this);
            storageHandler.setFakePosition(new Coord(result.getLatitude(), result.getLongitude(),
                    0f));
            updateFakePosBox();
        }
        catch (Exception e)
        {
            Toast.makeText(this, "Exception: " +e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the fake position currently held in storage, using Coord's toString.
     */
    private void updateFakePosBox()
    {
        final TextView textBox = (TextView) findViewById(ResourceTranslator.getWidgetId
                ("admin_fake_pos"));
        final Coord fakePosition =
                AndroidGuiStorageHandler.init(this).getFakePosition();
        textBox.setText("current fake pos:\n" + fakePosition.toString());
    }

    /**
     * Geocoding is blocking I/O, so it runs on a new thread. Only the toast here and the dialog or
     * error updates posted through runOnUiThread touch the UI.
     */
    protected void startSearch()
    {
        Toast.makeText(this, "searching for " + lastInputString + ". Please wait!",
                       Toast.LENGTH_SHORT).show();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Geocoder geocoder = new Geocoder(AdminScreen.this);
                try
                {
                    // Asks for at most 6 matches. On IOException lastResults keeps its previous
                    // value and only a toast appears.
                    lastResults = geocoder.getFromLocationName(
                            lastInputString == null ? "" : lastInputString, 6);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // built anew, so that it lists this search's results
                            removeDialog(FAKE_POS_SEARCH_RESULTS);
                            showDialog(FAKE_POS_SEARCH_RESULTS);
                        }
                    });

                }
                catch (IOException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(AdminScreen.this, "Sorry, geocoder access failed.",
                                    Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Does nothing beyond the warning toast unless the core is connected. Both texts are passed as
     * typed, without checks, with null as the third argument.
     */
    protected void addPreviewCode()
    {
        if(checkCoreRunning()){
            String name =
                    ((EditText) findViewById(ResourceTranslator.getWidgetId("admin_preview_name")))
                            .getText().toString();
            String previewCode =
                    ((EditText) findViewById(ResourceTranslator.getWidgetId("admin_preview_code")))
                            .getText().toString();
            Toast.makeText(this, "Adding code " + previewCode + " for " + name + " scheduled!", Toast.LENGTH_SHORT).show();
            PushPluginController.instance().addPreviewCode(name, previewCode, null);
        }
    }

    /**
     * Sends the typed email and password unchanged to registerLogin once the core check passes.
     * The toast shows the email only.
     */
    protected void registerOldNow()
    {
        if (checkCoreRunning())
        {
            String email = ((EditText) findViewById(
                                    ResourceTranslator.getWidgetId("admin_old_register_email")))
                                   .getText().toString();
            String pw = ((EditText) findViewById(
                                 ResourceTranslator.getWidgetId("admin_old_register_pw"))).getText()
                                   .toString();
            Toast.makeText(this, "Registering " + email + " scheduled.", Toast.LENGTH_SHORT).show();
            PushPluginController.instance().registerLogin(email, pw);
        }
    }

    /**
     * The toast comes after the call here, whereas in the other actions it comes before.
     */
    protected void registerAlienNow()
    {
        if (checkCoreRunning())
        {
            String alienUserName = ((EditText) findViewById(
                    ResourceTranslator.getWidgetId("admin_register_name"))).getText().toString();
            PushPluginController.instance().registerAlienAccount(alienUserName);
            Toast.makeText(this, "registering: " + alienUserName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false and shows a toast when the status is not connected or is still waiting for
     * channel metadata. For example, connected true with waiting true gives false. Every action
     * button checks this first and stops on false.
     */
    private boolean checkCoreRunning()
    {
        final IPluginStatus currentStatus = PushPluginController.instance().getCurrentStatus();
        boolean result = true;
        if (!currentStatus.getConnected() ||
            currentStatus.isWaitingForChannelMetadata())
        {
            Toast.makeText(this, "The core seems not to be running. Start and retry!",
                           Toast.LENGTH_LONG).show();
            result = false;

        }
        return result;
    }

    protected void forceSubscribe()
    {
        if(checkCoreRunning()) {
            EditText feedIdBox =
                    (EditText) findViewById(ResourceTranslator.getWidgetId("force_sub_feedid"));
            // Empty or non-numeric text makes Long.parseLong throw NumberFormatException; a toast
            // tells so and nothing is scheduled.
            long feedId;
            try {
                feedId = Long.parseLong(feedIdBox.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Invalid feed id!", Toast.LENGTH_LONG).show();
                return;
            }
            ((ShopController) PushPluginController.instance().getShopController())
                    .forceSubscribeChannel(feedId, (short) -1);
            Toast.makeText(this, "Subscription of feed " + feedId +
                    " scheduled. May take a few seconds.", Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Tests the buttons in the order normal, alternate port, HTTP, and stores the first checked
	 * one. It is called for every check change, including the one for the button being unchecked;
	 * if none is checked, nothing is stored.
	 */
	protected void modeChanged()
	{
        final RadioButton normalMode = (RadioButton) findViewById(
                ResourceTranslator.getWidgetId("admin_mode_normal"));
        final RadioButton altMode = (RadioButton) findViewById(
                ResourceTranslator.getWidgetId("admin_mode_alt_port"));
        final RadioButton httpMode = (RadioButton) findViewById(
                ResourceTranslator.getWidgetId("admin_mode_http"));

        //now select the mode:
        if (normalMode.isChecked())
        {
            AndroidGuiStorageHandler.instance().setConnectionMode(AndroidGuiStorageHandler.CONNECTION_MODE_NORMAL);
        }
        else if (altMode.isChecked())
        {
            AndroidGuiStorageHandler.instance().setConnectionMode(AndroidGuiStorageHandler.CONNECTION_MODE_ALT_PORT);
        }
        else if (httpMode.isChecked())
        {
            AndroidGuiStorageHandler.instance().setConnectionMode(AndroidGuiStorageHandler.CONNECTION_MODE_HTTP);
        }
	}

    private void changeUserNameNow()
    {
        // Stores the text exactly as typed, including an empty string, and takes effect only after
        // a restart.
        AndroidGuiStorageHandler.instance().setUserName(userName.getText().toString());
        showRestartNeedDialog();
    }

    /**
     * Maps the checked button id back to its index by comparing it with each button's looked-up
     * id. For example, admin_serverconfig_2 checked stores 2, and no checked button (id -1) stores
     * nothing. The setChecked calls in onResume trigger this too, writing the same index back.
     */
    private void serverConfigChanged()
    {
        int nowCheckedID = ((RadioGroup) findViewById(
                ResourceTranslator.getWidgetId("admin_serverconfig_group"))).getCheckedRadioButtonId();
        for (int i = 0; i < 3; i++) {
            if (nowCheckedID == ResourceTranslator.getWidgetId("admin_serverconfig_" + i)) {
                AndroidGuiStorageHandler.instance().setServerConfig(i);
            }
        }
    }

    /**
     * Same mapping as serverConfigChanged, for the wall group and setServerConfigWall.
     */
    private void wallServerConfigChanged()
    {
        int nowCheckedID = ((RadioGroup) findViewById(
                ResourceTranslator.getWidgetId("admin_serverconfig_wall_group")))
                .getCheckedRadioButtonId();
        for (int i = 0; i < 3; i++) {
            if (nowCheckedID == ResourceTranslator.getWidgetId("admin_serverconfig_wall_" + i)) {
                AndroidGuiStorageHandler.instance().setServerConfigWall(i);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so only the button closes it; its handler adds nothing to
     * the default dismiss. Each call replaces the reference kept for coreShutDownComplete.
     */
    private void showRestartNeedDialog()
    {
        final AlertDialog.Builder needsRestartBuilder = new AlertDialog.Builder(this);
        needsRestartBuilder.setMessage("You need to restart Valtevo for the change to take effect.");
        needsRestartBuilder.setPositiveButton("yeah, alright",
                                              new DialogInterface.OnClickListener()
                                              {
                                                  @Override
                                                  public void onClick(DialogInterface dialog,
                                                                      int which)
                                                  {
                                                  }
                                              });
        needsRestartBuilder.setCancelable(false);
        needsRestartDialog = needsRestartBuilder.show();
    }

    /**
     * The progress dialog is shown on the UI thread, and the reset runs on a worker thread. The
     * dialog stays up until coreShutDownComplete dismisses it.
     */
    private void deleteEvents()
    {
        shuttingDownDialog = ProgressDialog.show(this, "patience please", "shutting down...");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                doResetDataBaseAndClose();
            }
        }).start();
    }

    /**
     * Stops the push controller and the notificator, resets the database, force-stops the service,
     * finishes the Activity and finally calls coreShutDownComplete, which ends the process.
     */
    private void doResetDataBaseAndClose()
    {
        //first shutdown the service:
        PushPluginController.instance().shutDown();
        // The notificator singleton can be null here, and coreShutDownComplete checks it again.
        if (Notificator.instance() != null)
        {
            Notificator.instance().shutDown();
        }

        //reset the data base:
        //(we may need to init temporarily here):
        if (AndroidStorageHandler.instance() != null)
        {
            // If no storage instance exists, one is created only for the reset and shut down again
            // afterwards.
            AndroidStorageHandler.instance().reset();
        }
        else
        {
            AndroidStorageHandler.init(this);
            AndroidStorageHandler.instance().reset();
            AndroidStorageHandler.shutDown();
        }

        ValtevoService.forceStopServiceAndReset(this);
        finish();
        coreShutDownComplete();
    }

	/**
	 * Without an initialized handler only a toast appears and nothing is stored, although the
	 * caller still shows the restart dialog.
	 */
	private void useFakeCredentialsCheckedChanged(boolean isChecked)
	{
		if (AndroidGuiStorageHandler.instance() != null)
		{
			AndroidGuiStorageHandler.instance().setUseFakeCredentials(isChecked);
		}
		else
		{
			Toast.makeText(this, "Sorry, StorageHandler not initialized!", 1500).show();
		}
	}

    private void updateStatusView()
    {
        // Posting to the TextView runs the build on the UI thread.
        statusText.post(new Runnable()
        {
            @Override
            public void run()
            {
                final StringBuffer newBuffer = new StringBuffer();
                final IPluginStatus status = PushPluginController.instance().getCurrentStatus();
                newBuffer.append("STATUS (tap to refresh):\n");
                newBuffer.append("- user: " +
                                         ((PushPluginController) PushPluginController.instance())
                                                 .getUserName() + "\n");
                newBuffer.append("- connected: " + status.getConnected() + "\n");
                newBuffer.append("- position available: " + status.getPositionAvailable() + "\n");
                Coord latestPos =
                        ((PushPluginController) PushPluginController.instance()).getLatestPosition();
                if(latestPos != null){
                    // Each coordinate gets six decimals, then a line break. For example x=8.5,
                    // y=47.3 gives "- position(x|y): 8.500000 | 47.300000".
                    newBuffer.append(String.format("- position(x|y): %2.6f | %2.6f %n",
                                                   latestPos.getX(), latestPos.getY()));
                }else{
                    newBuffer.append("- no position -");
                }
                statusText.setText(newBuffer.toString());
            }
        });


    }

	/**
	 * Reloads the user name, both server config groups and the fake position box and checkbox each
	 * time the Activity comes to the front. The radio group and checkbox listeners are already
	 * attached, so these setChecked calls write the same values back to storage.
	 */
	@Override
    protected void onResume()
    {
		userName.setText(AndroidGuiStorageHandler.instance().getUserName());

        int serverConfig = AndroidGuiStorageHandler.instance().getServerConfig();
        for (int i = 0; i < 3; i++) {
            ((RadioButton) findViewById(
                    ResourceTranslator.getWidgetId("admin_serverconfig_" + i)))
                    .setChecked(serverConfig == i);
        }

        int wallServerConfig = AndroidGuiStorageHandler.instance().getServerConfigWall();
        for (int i = 0; i < 3; i++) {
            ((RadioButton) findViewById(
                    ResourceTranslator.getWidgetId("admin_serverconfig_wall_" + i)))
                    .setChecked(wallServerConfig == i);
        }

        updateFakePosBox();
        ((CheckBox) findViewById(ResourceTranslator.getWidgetId("admin_use_fake_pos")))
                .setChecked(AndroidGuiStorageHandler.init(this).useFakePosition());

        super.onResume();
    }

	@Override
    protected void onPause()
    {
        super.onPause();
    }

	/**
	 * Called directly at the end of doResetDataBaseAndClose. It shuts the notificator again if one
	 * exists and dismisses the held dialogs before the process is ended.
	 */
	@Override
    public void coreShutDownComplete()
    {
        if (Notificator.instance() != null)
        {
            Notificator.instance().shutDown();
        }

        if (shuttingDownDialog != null)
        {
            shuttingDownDialog.dismiss();
        }
        if (needsRestartDialog != null)
        {
            needsRestartDialog.dismiss();
        }

		//kill everything:
		// Ends the process. No code after this call runs.
		System.exit(-55);
    }

}
