/*
 * Activity that shows collected system information and offers a menu reset that stops the service,
 * wipes stored data and exits the process. The text box is refreshed half a second after each
 * resume, on tap and on every animation step. Each refresh is posted to the view, so the text is
 * always set on the UI thread. The reset shows a non-cancelable spinner, runs the shutdown work on
 * a new thread, then finishes the activity and exits on the UI thread. coreShutDownComplete hands
 * off to the superclass's startShutDown.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.IAnimatable;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.InfoCollector;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.client.android.AndroidStorageHandler;

/**
 * An information screen providing system info and being able to reset the app.
 */
public class InfoScreen extends ValtevoActivity implements IAnimatable, IShutDownNotifier {

    /**
     * The progress dialog shown during the reset; createDialog leaves other ids to the superclass.
     */
    private static final int SHUT_DOWN_DIALOG_ID = 425;

    private TextView contentBox;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(ResourceTranslator.getLayoutId("aq_info_screen"));
	contentBox = (TextView) findViewById(ResourceTranslator.getWidgetId("infoscreen_content"));
	// The hint stays visible until the delayed first refresh replaces it.
	contentBox.setHint(ResourceTranslator.getString(this, "collecting_info"));
	contentBox.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		updateStatusView();
	    }
	});
    }

    @Override
    protected void onResume() {
	super.onResume();
	contentBox.postDelayed(new Runnable() {
	    
	    @Override
	    public void run() {
		updateStatusView();
	    }
	}, 500);
    }
    
    @Override
    protected void onPause() {
	super.onPause();
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	return super.onKeyUp(keyCode, event);
    }

    @Override
    public void fillMenu(Menu menu) {
	MenuItem resetButton = menu.add(ResourceTranslator.getString(this, "reset"));
	resetButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

	    public boolean onMenuItemClick(MenuItem item) {

		killAndClose();
		return true;
	    }
	});
    }

    private void killAndClose() {
	// The dialog is shown on the UI thread before the shutdown work moves to a worker thread.
	showDialog(SHUT_DOWN_DIALOG_ID);
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		doKillAndClose();
	    }
	}).start();
    }
    
    @Override
    protected Dialog createDialog(int id) {
	if (id != SHUT_DOWN_DIALOG_ID) {
	    return super.createDialog(id);
	}
	ProgressDialog ret = new ProgressDialog(this);
	// Not cancelable, so the spinner cannot be dismissed while the reset runs; it goes away when
	// the activity finishes.
	ret.setCancelable(false);
	ret.setTitle(String.format(
		ResourceTranslator.getString(this,"dialog_shutting_down"), 
		DefaultOptions.BRAND_NAME));
	ret.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	return ret;
    }

    /**
     * Order matters: notifications and animation stop first, then the service is force-stopped and
     * reset, then stored data is reset, and only then is the activity finished and the process
     * exited.
     */
    private void doKillAndClose() {
	if (Notificator.instance() != null) {
	    Notificator.instance().shutDown();
	}
	Animator.instance().end();
	// just stop the service and be done
	ValtevoService.forceStopServiceAndReset(this);
	// reset the stored data
	AndroidStorageHandler ash = AndroidStorageHandler.instance();
	// Storage may not be initialized in this process yet, so it is initialized with this activity
	// before the reset.
	if (ash == null) {
	    AndroidStorageHandler.init(this);
	    ash = AndroidStorageHandler.instance();
	}
	ash.reset();

	// close the window and exit
	runOnUiThread(new Runnable() {
	    public void run() {
		finish();
		// The exit follows finish on the UI thread, so the process ends with code -99.
		System.exit(-99);
	    }
	});
    }

    public void coreShutDownComplete() {
	startShutDown();
    }

    private void updateStatusView() {

	contentBox.post(new Runnable() {

	    @Override
	    public void run() {
		// invalidate forces a redraw with the freshly collected text.
		contentBox.setText(InfoCollector.getSystemInfo((PushPluginController)PushPluginController.instance()));
		contentBox.invalidate();
	    }
	});
    }
   
    /**
     * Each animator tick refreshes the info text through the same posted update.
     */
    public void animationStep() {
	updateStatusView();
    }
}
