/*
 * Shows the list of check-ins for one event, filled through a CheckinListHandler on a
 * DynamicListView. onResume resolves the service and event from the Intent extras, closes the
 * screen when no event is found, registers as event listener, repopulates the list and updates two
 * optional parts. The first part is a block of three pre-rows with the user's own check-in. The
 * second is the bottom row with the check-in button that opens CheckinScreen. Both depend on
 * showCheckins and on whether the user is checked in to the event. onPause unregisters the
 * listener, and onDestroy releases the list view and handler.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page.FriendCheckinRow;
import com.valtevo.me.client_modules.android.gui_client.social.FacebookUtils;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.HeaderListRow;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

public class CheckinsListScreen extends ValtevoActivity implements IEventListener
{
	private FriendCheckinRow myCheckinRow;
	private FrameLayout checkinRow;
	private HeaderListRow myCheckinHeadlineRow;
	private HeaderListRow friendCheckinsHeadlineRow;
	/**
	 * Records whether the three pre-rows are currently in the handler, so updateMyRow adds or
	 * removes them only when the wanted state changes.
	 */
	private boolean myCheckinRowsAdded = false;
	/**
	 * Intent extra keys: a long service id, the event name, and a boolean mode flag that defaults
	 * to true when absent.
	 */
	public static final String EXTRA_KEY_SERVICE="service";
	public static final String EXTRA_KEY_EVENT = "event";
	public static final String EXTRA_KEY_CHECKINS = "checkins";
    
    private DynamicListView listView;
    private CheckinListHandler listHandler;
    private IService service;
    private IPushEvent event;
    /**
     * Set from EXTRA_KEY_CHECKINS on every resume; read by updateMyRow and updateCheckinRow.
     */
    private boolean showCheckins;
    
    @Override
    protected void doOnCreate(Bundle savedInstanceState)
    {
        //initialize title
        setTitle(getString(ResourceTranslator.getStringId("checkins_screen")));
        
        //no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Follows requestWindowFeature, which Android accepts only before the content view is set.
        setContentView(ResourceTranslator.getLayoutId("aq_checkins_list"));
        getWindow().setBackgroundDrawable(new ColorDrawable(PluginColors.background));
        findViewById(ResourceTranslator.getWidgetId("content")).setBackgroundColor(PluginColors.background);
        
        //init list view
        ViewListHost host = new ViewListHost(this);
        this.listView = new DynamicListView(host);
        this.listView.setBackground(PluginLayout.backgroundFactory.createDrawable(this));
        host.setFocusable(true);
        ((FrameLayout)findViewById(ResourceTranslator.getWidgetId("content_spacer"))).addView(host);
        
        //init checkin list
        this.listHandler = new CheckinListHandler(this, listView);
        
        RelativeLayout back = (RelativeLayout)findViewById(ResourceTranslator.getWidgetId("back_spacer"));
        // This view draws nothing itself; handleEventChanged uses it only to post work onto the UI
        // thread.
        back.setWillNotDraw(true);
        
        //init own checkin row
        this.myCheckinHeadlineRow = new HeaderListRow(this, ResourceTranslator.getString(this,"my_checkin"));
        this.myCheckinRow = new FriendCheckinRow(this, listView);
        this.myCheckinRow.showMessageInsteadOfPlace(true);
        this.myCheckinRow.setBackground(new com.valtevo.me.client_modules.android.widgets.ColorDrawable(PluginColors.background));
        this.myCheckinRow.setRowClickListener(new ADynamicListRow.IRowClickListener()
        {
        	@Override
        	public void onClicked(IDynamicListRow clickedRow) 
        	{
        		myRowClicked();
        	}
		});
        
        //init friend checkins headline row
        this.friendCheckinsHeadlineRow = new HeaderListRow(this, ResourceTranslator.getString(this,"friend_checkins"));
        
        //init checkin row with its checkin button
        this.checkinRow = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("checkin_row"));
        this.checkinRow.setBackgroundColor(PluginColors.background);
        // Sends the keys CheckinScreen reads, "serviceId" and "startEvent"; before an event is
        // resolved in onResume a click does nothing.
        Button checkinButton = (Button)findViewById(ResourceTranslator.getWidgetId("checkin_button"));
        checkinButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				if(event != null)
				{
					Intent checkinIntent = new Intent(CheckinsListScreen.this, CheckinScreen.class);
					checkinIntent.putExtra("serviceId", event.getSubscriptionId());
					checkinIntent.putExtra("startEvent", event.getID());
					startActivity(checkinIntent);
				}
			}
		});
    }
    
    /**
     * Adds or removes the headline, own-check-in row and friends headline as one block, in the
     * same order, and asks for a redraw. If listHandler is null after onDestroy, the rows are not
     * changed.
     */
    private void updateMyRow()
    {
    	boolean shouldShowMyRow = shouldShowMyRow();

        // Example: the user has just checked in, so the wanted state is true and
        // myCheckinRowsAdded is false. The rows are added and the flag is set, so later calls with
        // true do nothing.
        if(shouldShowMyRow != this.myCheckinRowsAdded && this.listHandler != null)
    	{	   
    		if(shouldShowMyRow)
        	{
        		// The user's status data is loaded only when the rows are added, not on later
        		// calls while they stay visible.
        		this.myCheckinRow.setData(PushPluginController.instance().getSocialController().getStatus().getUserCheckinAttendInfo());
        		this.listHandler.addPreRow(this.myCheckinHeadlineRow);
        		this.listHandler.addPreRow(this.myCheckinRow);
        		this.listHandler.addPreRow(this.friendCheckinsHeadlineRow);
        		this.myCheckinRowsAdded = true;
        	} 
        	else
        	{
        		this.listHandler.removePreRow(this.myCheckinHeadlineRow);
        		this.listHandler.removePreRow(this.myCheckinRow);
        		this.listHandler.removePreRow(this.friendCheckinsHeadlineRow);
        		this.myCheckinRowsAdded = false;
        	}
            this.listView.postInvalidate();
    	}
    }
    
    /**
     * Dereferences event, so it must only run after onResume has set one; onResume returns early
     * when it is null.
     */
    private void updateCheckinRow()
    {
    	boolean showCheckinRow = true;
    	if(!showCheckins || event.getSocialInfo().isCheckedIn() == ISocialInfo.CHECKIN_STATE_CHECKEDIN) 
    	{
    		showCheckinRow = false;
    	}
    	this.checkinRow.setVisibility(showCheckinRow ? View.VISIBLE : View.GONE);
    }
    
    private boolean shouldShowMyRow()
    {
    	// In check-ins mode this is the opposite of the check-in row's visibility: checked in
    	// shows these rows and hides the button row, otherwise the reverse. When showCheckins is
    	// false, both are hidden.
    	return(showCheckins && event.getSocialInfo().isCheckedIn() == ISocialInfo.CHECKIN_STATE_CHECKEDIN);
    }

    protected void myRowClicked() 
    {
   		FacebookUtils.showFacebookUserPage(this, PushPluginController.instance().getSocialController().getLocalFbContact().getID());
	}

	@Override
    protected void onResume()
    {
        super.onResume();

        //get event
        long serviceID = getIntent().getLongExtra(EXTRA_KEY_SERVICE, -1);
        // Null for an unknown id or the -1 default; event then keeps its value from an earlier
        // resume, or stays null on the first one.
        this.service = PushPluginController.instance().getServiceToId(serviceID);
        
        String eventName = getIntent().getStringExtra(EXTRA_KEY_EVENT);
       
        if(this.service != null)
        {
        	this.event = this.service.getEvent(eventName);

            PushPluginController.instance().requestPushEventCompletion(this.event);
        }

        if (this.event == null)
        {
            AqLog.e(this, "Missing event. Aborted!");
            // Returning here skips listener registration, list filling and row updates.
            closeMe();
            return;
        }
        
        //start listening
        PushPluginController.instance().addEventListener(this, service);
        
        //is it for checkins?
        showCheckins = getIntent().getBooleanExtra(EXTRA_KEY_CHECKINS, true);
        // The mode is set before repopulate so the list is built for the right mode.
        this.listHandler.setShowCheckins(showCheckins);
        
        //set title
        this.header.showTitle("Checkins for: " + event.getHeadline());
        //refresh
        
        this.listHandler.repopulate(this.event);
        
        // Runs after repopulate so the pre-rows are placed into the freshly filled handler.
        updateMyRow();
        updateCheckinRow();
    }
    
    @Override
    protected void onPause()
    {
        // Unregistered before super.onPause, so change callbacks arrive only between resume and
        // pause.
        PushPluginController.instance().removeEventListener(this);
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (listView != null) {
        	listView.cleanUp();
        }
        // The fields are nulled after cleanup, so a posted updateMyRow that runs after destroy
        // skips the row changes.
        listView = null;
        
        if (listHandler != null) {
        	listHandler.cleanUp();
        }
        listHandler = null;
    }
    
    @Override
    protected void fillMenu(Menu toEnrich)
    {
    }
    
    /**
     * New, removed and bulk event changes are ignored by this screen; only handleEventChanged
     * reacts.
     */
    @Override
	public void handleNewEvent(IPushEvent newEvent, IService inService) 
    {
		
	}
    
    @Override
	public void handleEventRemoved(IPushEvent removed, IService inService) 
    {
		
	}
    
	/**
	 * The event is matched by reference, so only the exact instance resolved in onResume triggers
	 * a refresh. The row updates are posted to the view's message queue and so run on the UI
	 * thread.
	 */
	@Override
	public void handleEventChanged(IPushEvent changedEvent, IService inService,	byte changeType) 
	{
		// refresh the rows for check-in, attending and unspecified changes of the shown event
		if(changedEvent == this.event && 
			(changeType == IEventListener.CHANGE_TYPE_CHECKINS 
			 || changeType == IEventListener.CHANGE_TYPE_ATTENDINGS
			 || changeType == IEventListener.CHANGE_TYPE_UNSPECIFIED)) 
		{
			// use defined view to post Runnable on
			View view = findViewById(ResourceTranslator.getWidgetId("back_spacer"));
			// If the view is not found, the refresh is dropped.
			if(view != null)
			{
				view.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						updateMyRow();
						updateCheckinRow();
					}
				});
			}
		}
	}

	@Override
	public void handleBulkEventChange(IService inService,
			IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		
	}

}
