/*
 * An Android activity shows one pushed service, or every sibling in that service's parent bundle,
 * as flippable ChannelPages inside a FlipView. The service ID comes from an intent extra:
 * doOnCreate builds the flip view and a footer map button once, and each onResume re-reads the
 * extra, adds pages that are missing, refreshes them and posts a delayed flip to the requested
 * page. A row click rewrites that extra, so the next resume centres the clicked page's service.
 * Page focus changes and onPause mark the centred service read and decide whether a map button
 * shows in the header or the footer. The options menu recomputes item visibility from the focused
 * service and the footer state.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.IOrientationProcessor;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.settings.SettingsScreen;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.HideRow;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.ArrayList;

/**
 * Activity that shows a list of ChannelPages. It enables the user to switch
 * between views of services.
 * 
 */
public class ResultListScreen extends ValtevoActivity implements FlipView.IPageFocusListener
{
	/**
	 * Intent extra key whose value is a long service ID; doOnCreate and onResume read it, and
	 * rowClicked overwrites it.
	 */
	public static final String PARAMETER_NAME_SERVICE = "serviceName";
	
	// UI:
	private FlipView flipView;
	/**
	 * Footer wrapper around the "view on map" button; it appears only when the header cannot show
	 * a map button, and its hidden state also sets the map menu item's visibility.
	 */
	private HideRow footerRowContainer;
	/**
	 * One listener shared by the footer button and the header map button, so both open the map
	 * screen the same way.
	 */
	private View.OnClickListener mapClickListener;
	
	/** Service named in the intent. */
	private IService service = null;
	
	/** Menu items. **/
	private MenuItem configureServiceMenuItem;
	/**
	 * Assigned in fillMenu and only toggled in onPrepareOptionsMenu, which dereferences both, so
	 * fillMenu must run first.
	 */
	private MenuItem mapModeItem;
	
	/**
	 * Container class listening to row clicks that happen inside of a
	 * ChannelPage.
	 * 
	 */
	private class MyRowClickListener implements ADynamicListRow.IRowClickListener
	{
		/**
		 * ChannelPage from which the callback is received from.
		 */
		private final ChannelPage page;
		
		/**
		 * Constructs a new row click listener.
		 * @param page ChannelPage from which the callback is received from.
		 */
		public MyRowClickListener(final ChannelPage page)
		{
			this.page = page;
		}
		
		
		@Override
		public void onClicked(IDynamicListRow clickedRow)
		{
			// Passes the page bound at construction, so the outer activity knows which page's
			// service the clicked row belongs to.
			ResultListScreen.this.rowClicked(this.page, clickedRow);
		}
		
	}
	
	/**
	 * Simple wrapper for a focus agent.
	 */
	private class ViewFocusAgent implements Runnable
	{
		/**
		 * Page to focus.
		 */
		private final int focusPage;

		/**
		 * Constructs the view focus agent.
		 * @param focusPage page that is to be focused.
		 */
		public ViewFocusAgent(final int focusPage)
		{
			this.focusPage = focusPage;
		}
		

		@Override
		public void run()
		{
			// The agent runs after a delay, and onDestroy sets flipView to null, so an agent that
			// runs after destruction does nothing.
			if (ResultListScreen.this.flipView != null)
			{
				ResultListScreen.this.flipView.flipImmediatelyToPageIndex(this.focusPage);
			}
		}
	}
	
	@Override
	protected void doOnCreate(Bundle savedInstanceState)
	{
		setTitle(getString(ResourceTranslator.getStringId("result_list")));
		// Android requires window features to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_vlistscreen"));
		
		// ----- get service from info -----
		final Intent info = getIntent();
		// Falls back to -1 when the extra is absent; onResume repeats this lookup, and the page
		// set is built there, not here.
		final long serviceID = info.getLongExtra(PARAMETER_NAME_SERVICE, -1);
		this.service = PushPluginController.instance().getServiceToId(serviceID);
		
		// ----- create flip view -----
		flipView = new FlipView(this);
		
		// Gives the flip view its own background drawable; each ChannelPage later gets a separate
		// drawable from the same factory.
		final IDrawable pageBackground = PluginLayout.backgroundFactory.createDrawable(this);
		flipView.setBackground(pageBackground);
		
		
		// prepare header height:
		final int headerHeight = (int) ResourceTranslator.getDimension(this,"overview_screen_header_height");
		flipView.setHeaderHeight(headerHeight);
		
		// display metrics and header width:
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		flipView.setHeaderWidthPercentage(0.55f);
		
		// hide page indicator:
		flipView.setShowPageIndicator(false);
		
		final FrameLayout contentSpacer = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"));
		// The flip view fills the content_spacer frame taken from the inflated layout.
		contentSpacer.addView(flipView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		// mapsClickListener:
		mapClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ResultListScreen.this.enterMapScreen();
			}
		};
		
		// ----- row to transit to map -----
		this.footerRowContainer = new HideRow(this);
		
		// Inflated without a parent; the HideRow wrapper then owns it and controls whether it
		// shows.
		final View footerRow = getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_list_footer"), null);
		this.footerRowContainer.setContentView(footerRow);
		
		final FrameLayout footerSpacer = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("vlist_footer_spacer"));
		footerSpacer.addView(footerRowContainer);
		
		final Button toMapButton = (Button) footerRow.findViewById(ResourceTranslator.getWidgetId("vlist_to_mapview"));
		toMapButton.setText(ResourceTranslator.getString(this, "view_on_map"));
		toMapButton.setTextColor(PluginColors.listscreen_MapButtonText);
		
		toMapButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((Button) v).setPressed(true);
				}
				
				// Returning false leaves the event unconsumed, so the default handling still runs
				// and the click listener set below still fires; this listener only forces the
				// pressed state on ACTION_DOWN.
				return false;
			}
		});
		
		toMapButton.setOnClickListener(mapClickListener);
	}
	
	@Override
	protected boolean listenForOrientation()
	{
		// Orientation updates are requested only when the compass option is on; bearingChanged
		// then forwards them to the pages.
		return PluginOptions.ENABLE_COMPASS;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// ----- get service from info -----
		final Intent info = getIntent();
		final long serviceID = info.getLongExtra(PARAMETER_NAME_SERVICE, -1);
		// The extra is read again on every resume because rowClicked may have replaced it, so
		// coming back shows the clicked service's page.
		this.service = PushPluginController.instance().getServiceToId(serviceID);
		
		IService[] subServices;
		IService daddy;
		
		/*
		 * If it is a direct child in a bundle, we display the bundle's pages,
		 * else just this service's page.
		 */
		if (this.service != null && (daddy = this.service.getBundle()) != null)
		{
			// Display bundle's services.
			this.header.showService(daddy);
			// When the service belongs to a bundle, the bundle's children become the pages and
			// flipping between them is allowed.
			this.flipView.disableFlipping(false);
			subServices = daddy.getChildServices();
		} else
		{
			// Display only this service.
			this.header.showService(service);
			this.flipView.disableFlipping(true);
			// With no bundle only one page is shown and flipping is disabled; if the lookup
			// returned null, the array holds a single null entry, which the loop below skips, so
			// no page is added.
			subServices = new IService[] { service };
		}
				
		final int l = subServices.length;
		
		final ArrayList<FlipView.IFlipPage> pages = this.flipView.getPages();
		FlipView.IFlipPage daPage = null;
		
		// ----- add sub services -----
		int targetPage = -1;
		boolean found;
		for (int i = 0; i < l; i++)
		{
			found = false;
			
			// A null child gets no page and can never become the target page.
			if (subServices[i] == null)
			{
				continue;
			}
			
			// Searches existing pages by service ID, so pages kept from earlier resumes are reused
			// and a service gets a new page only when none matches.
			for (int j = pages.size() - 1; j >= 0; j--)
			{
				daPage = pages.get(j);
				
				if (daPage == null)
				{
					continue;
				}
				
				if (daPage instanceof ChannelPage
						&& ((ChannelPage) daPage).getService() != null
						&& ((ChannelPage) daPage).getService().getID() == subServices[i].getID())
				{
					found = true;
					break;
				}
			}
			
			// no page exists for this service yet, so create one
			if (!found && subServices != null && subServices[i] != null)
			{
				// A new page is inserted at index i, the child's position in the subServices
				// array.
				daPage = new ChannelPage(this, subServices[i].getID());
				((ChannelPage) daPage).setPageBackground(PluginLayout.backgroundFactory.createDrawable(this));
				flipView.addPage(daPage, i);
			}
			
			// ----- add click listener -----
			if (daPage != null)
			{
				((ChannelPage) daPage).repopulate();
				
				((ChannelPage) daPage).addRowClickListener(new MyRowClickListener((ChannelPage) daPage));
				
				// Records the child index of the service named in the extra. Example: children [A,
				// B, C] with B's ID in the extra gives targetPage 1, and the delayed agent then
				// flips to page index 1.
				if (subServices[i].getID() == serviceID)
				{
					targetPage = i;
				}
			}
		}
		
		// ----- add listener to page focus -----
		flipView.addPageFocusListener(this);
		
		// ----- make the displayed service read -----
		PushPluginController.instance().setServiceRead(this.service);
		
		// ----- displays the specified page -----
		if (targetPage >= 0)
		{
			final Handler h = new Handler();
			// The flip is posted to this thread's looper and runs about 10 ms later, after
			// onResume has returned, not synchronously inside it.
			h.postDelayed(new ViewFocusAgent(targetPage), 10);
		}
		
		// ----- show map button -----
		showMapButtonIfNecessary(flipView.getCurrentlyCenteredPage());
	}
	
	@Override
	protected void bearingChanged(final SensorEvent event)
	{
		if (this.flipView != null)
		{
			final ArrayList<FlipView.IFlipPage> pages = this.flipView.getPages();
			
			// Every page that implements IOrientationProcessor gets the current bearing; other
			// page types are passed over.
			for (int i = pages.size() - 1; i >= 0; i--)
			{
				if (pages.get(i) instanceof IOrientationProcessor)
				{
					((IOrientationProcessor) pages.get(i)).orientationChanged(this.getBearing());
				}
			}
		}
	}
	
	/**
	 * Evaluates the current FlipPage and decides whether to show the map button
	 * or not.
	 * 
	 * @param focusPage
	 *            An IFlipPage to evaluate.
	 */
	private void showMapButtonIfNecessary(final FlipView.IFlipPage focusPage)
	{
		// Only a ChannelPage changes the button state; a null page or any other page type leaves
		// the current state unchanged.
		if (focusPage != null && focusPage instanceof ChannelPage)
		{
			// ----- show map button -----
			final IService centerService = ((ChannelPage) focusPage).getService();
			boolean showMapButton = false;
			
			// A page without a service is treated as having no events, which hides the map button.
			// Otherwise the button shows as soon as one event has a map position, and the scan
			// stops at that event.
			final IPushEvent[] eventsArray = (centerService == null) ? new IPushEvent[0] : centerService.getEvents();
			
			for (int i = 0; i < eventsArray.length; i++)
			{
				if (eventsArray[i].getMapPosition() != null)
				{
					showMapButton = true;
					break;
				}
			}
			
			showMapButton(showMapButton);
		}
	}
	
	/**
	 * Callback that is called from row clicks within child pages.
	 * 
	 * @param page
	 *            Originating page.
	 * @param clickedRow
	 *            The row that has been clicked.
	 */
	public void rowClicked(final ChannelPage page, final IDynamicListRow clickedRow)
	{
		// Only records the page's service ID in the intent, so the next onResume targets that
		// service; rows whose page has no service change nothing.
		IService s = page.getService();
		
		if (s != null)
		{
			// store the clicked page's service id in the intent
			getIntent().removeExtra(PARAMETER_NAME_SERVICE);
			getIntent().putExtra(PARAMETER_NAME_SERVICE, s.getID());
		}
	}
	
	private void showMapButton(boolean doShow)
	{
		if (doShow)
		{
			// Prefers the header. If showButton returns true, the footer is hidden so only one map
			// button shows; with no header, or when the header declines, the footer appears
			// instead.
			if (this.header != null && this.header.showButton(IHeader.BUTTON_TYPE_MAP, mapClickListener))
			{
				// map button is shown in header, so hide footer:
				this.footerRowContainer.hide();
			} else // show footer instead
			{
				this.footerRowContainer.appear();
			}
		} else
		{
			if (this.header != null)
			{
				// Hiding clears both places so no map button is left visible.
				this.header.hideButton(IHeader.BUTTON_TYPE_MAP);
			}
			
			this.footerRowContainer.hide();
		}
	}
	
	@Override
	protected void onPause()
	{
		// The centred service is marked read before the base class pauses, so leaving the screen
		// counts the page on display as seen.
		makeCenterRead();
		super.onPause();
		
	}
	
	/** Returns the IService bound to the page that is currently shown on screen.
	 * 
	 * @return An IService instance or null. */
	private IService getFocusService() 
	{
		// Stays null when flipView has been cleared in onDestroy or when the centred page is not a
		// ChannelPage.
		IService s = null;
		if (flipView != null)
		{
			final FlipView.IFlipPage centeredPage = flipView.getCurrentlyCenteredPage();
			
			if (centeredPage instanceof ChannelPage)
			{
				s = ((ChannelPage) centeredPage).getService();
			}
		}
		return s;
					
	}
	
	/**
	 * Marks the service that is currently shown as read.
	 */
	private void makeCenterRead()
	{
		final IService centerService = this.getFocusService();
		// ----- make service read -----
		if (centerService != null)
		{
			PushPluginController.instance().setServiceRead(centerService);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		flipView.cleanUp();
		// Clearing the field lets a pending ViewFocusAgent, getFocusService and bearingChanged
		// detect that the view is gone.
		flipView = null;
		
		super.onDestroy();
	}
	
	/**
	 * Enters the map screen in which the current service can be shown as pins.
	 */
	private void enterMapScreen()
	{
		final FlipView.IFlipPage centeredPage = flipView.getCurrentlyCenteredPage();
		if (centeredPage instanceof ChannelPage)
		{
			final IService centerService = ((ChannelPage) centeredPage).getService();
			
			if (centerService != null)
			{
				// The map intent carries the centred service's ID plus a flag to show it; nothing
				// is started unless a ChannelPage with a service is centred.
				final Intent openMapView = MapScreenIntentFactory.createMapScreenIntent(ResultListScreen.this.getBaseContext());
				openMapView.putExtra("service", centerService.getID());
				openMapView.putExtra("showService", true);
				
				ResultListScreen.this.startActivity(openMapView);
			}
		}
	}
	
    @Override
    public void fillMenu(Menu menu)
    {
        // This item gets no click listener; onPrepareOptionsMenu attaches an intent to it, which
        // Android starts when the item is selected.
        configureServiceMenuItem = menu.add(ResourceTranslator.getString(this, "menu_configure"));
        configureServiceMenuItem.setIcon(android.R.drawable.ic_menu_manage);

        mapModeItem = menu.add(ResourceTranslator.getString(this, "view_on_map"));
        mapModeItem.setIcon(android.R.drawable.ic_menu_mapmode);
        mapModeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                ResultListScreen.this.enterMapScreen();

                return true;
            }
        });

        // The settings entry is added only when the plugin option enables it.
        if (PluginOptions.SHOW_SERVICES_SCREEN)
        {
            MenuItem servicesItem = menu.add(ResourceTranslator.getString(this, "settings"));
            servicesItem.setIcon(ResourceTranslator.getDrawableId("aq_menu_services"));
            servicesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    ResultListScreen.this.openServicesScreen();

                    return true;
                }
            });

        }

        // The help entry is likewise controlled by a plugin option.
        if (PluginOptions.SHOW_VALTEVO_HELP) {

            MenuItem helpItem = menu.add(ResourceTranslator.getString(this, "menu_help"));
            helpItem.setIcon(android.R.drawable.ic_menu_help);
            helpItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    ResultListScreen.this.openHelp();

                    return true;
                }
            });
        }



    }

    /**
     * Starts the services screen.
     */
    public void openServicesScreen()
    {
        final Intent servicesScreenIntent = new Intent(getBaseContext(), SettingsScreen.class);

        // ----- Find master service -----
        IService f = getFocusService(), toFocusOn;
        // With no focused service the settings screen opens without a start ID.
        if (f != null) {
            toFocusOn = f;
            //Finds the service that is furthest up in the hierarchy.
            while (toFocusOn.getBundle() != null) {
                // Climbs parent bundles to the top. Example: a service inside bundle B, which sits
                // inside bundle A, yields A's ID.
                toFocusOn = toFocusOn.getBundle();
            }

            servicesScreenIntent.putExtra("start_center_id", toFocusOn.getID());
        }

        this.startActivity(servicesScreenIntent);
    }

    private void openHelp() {
        // Opening help is reported to analytics before the browser activity starts.
        PushPluginController.instance().getAnalyticsReporter().reportHelpOpened("ResultListScreen");
        final Intent showHelpIntent = new Intent(getBaseContext(), ValtevoBrowser.class);
        showHelpIntent.putExtra("url", StringProvider.instance().getURL(IStringProvider.URL_HELP_RESULT_LIST));
        showHelpIntent.putExtra("info", true);
        startActivity(showHelpIntent);
    }
	    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		IService s = getFocusService();
		
		// The configure item appears only when the URL is non-null, non-empty and not the literal
		// text "null"; then it opens that URL in the in-app browser.
		if (s != null && s.getConfigurationURL() != null && !s.getConfigurationURL().equals("") && !s.getConfigurationURL().equals("null"))
		{
			Intent showConfigurationIntent = new Intent(getBaseContext(), ValtevoBrowser.class);
			showConfigurationIntent.putExtra("url", s.getConfigurationURL());
			this.configureServiceMenuItem.setIntent(showConfigurationIntent);
			this.configureServiceMenuItem.setVisible(true);
		} else
		{
			this.configureServiceMenuItem.setVisible(false);
		}
		
		// The map menu item is visible exactly when the footer map button is showing, that is,
		// when the header did not take the button.
		this.mapModeItem.setVisible(!this.footerRowContainer.isHidden());

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void pageFocusChanged(final FlipView.IFlipPage focusPage)
	{
		// A focus change marks the newly centred service read and then re-evaluates the map button
		// for the page that gained focus.
		this.makeCenterRead();
		this.showMapButtonIfNecessary(focusPage);
		
	}
}
