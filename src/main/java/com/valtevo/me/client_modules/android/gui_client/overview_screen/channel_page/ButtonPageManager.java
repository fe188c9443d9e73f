package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.AFrameRenderBlock;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 The page manager organizes the single button pages. <br>
 It acts as a pure controller only and is not added to the flip view directly. <br>
 The manager offers e.g. methods to handle a whole new list of services (e.g. in case of sorting or resetting). <br>
 It takes care of the creation, deletion and content of the single pages.
 */
public class ButtonPageManager implements IButtonRemovedListener, IMovableButtonOnClickListener,
		IInvalidationListener, IPositionUpdateListener
{

	/**
	 * Delay before pending button invalidations are retried while synching.
	 */
	public static final long PAINT_COLLECTOR_DELAY = 250;

	/**
	 * The deck position of a Service is divided by this value to get the number of its button page.
	 */
	public static final int PAGE_NUMBER_DIGIT = 1000;

	public interface IPageManagerListener
	{
		public void handleAddButtonPressed( short position);

		public void handleButtonRemoved( ServiceButton removedButton);

		public void handleButtonPressed(ServiceButton clicked);
	}

	private IPageManagerListener listener;

	/**
	 * List of button pages.
	 */
	private ArrayList<MoveButtonView> buttonPages = new ArrayList<MoveButtonView>();

	/**
	 * The context
	 */
	private final Context context;

	/**
	 * The flipView
	 */
	private final FlipView flipView;

	/**
	 * Index in the flipView at which the first button page is placed.<br>
	 */
	private int pageStartIndex;

	/**
	 * When enabled, pages get no add button, their trash row is hidden and flipping is disabled.
	 */
	private boolean bundleMode = false;

	/**
	 * Tags, which will not be accepted for button display
	 */
	private ArrayList<String> ignoreTags = new ArrayList<String>();

	private IDrawable contentBackground;
	private IDrawable pageBackground;



	/**
	 * fristButtonPageIndex is the flip view index where the first button page goes. Later pages
	 * are inserted right after it.
	 */
	public ButtonPageManager( Context c, FlipView flipView, int fristButtonPageIndex)
	{
		context = c;
		this.flipView = flipView;
		this.pageStartIndex = fristButtonPageIndex;

		// Registers as one of the position listeners, so the map and the settings, which take the
		// single slot, leave it in place. cleanUp() must be called to release this registration.
		PushPluginController.instance().addPositionUpdateListener(this);
	}


	/**
	 * Adds a tag to the list of ingored tags.
	 *
	 * @param toIgnore
	 */
	public void addIgnoreTag( String toIgnore)
	{
		ignoreTags.add( toIgnore);
	}


	/**
	 * Get the plus button.
	 * @return the plus button.
	 */
	private SimpleImageButton getAddButton()
	{
		// Builds a fresh add button on every call. Both drawables are assumed to be
		// BitmapDrawables, or the cast throws.
		SimpleImageButton ret = new SimpleImageButton( context,
				((BitmapDrawable)context.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_plus_button"))).getBitmap(),
				((BitmapDrawable)context.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_plus_button_shadow"))).getBitmap());
		ret.setSubText( ResourceTranslator.getString( ValtevoApplication.getAppContext(), "add_channels"));
		ret.setOnClickListener( new IMovableButtonOnClickListener()
		{
			@Override
			public void onClick(MovableButton clicked)
			{
				// Puts the new service at the end of the centered page's deck range. Centered page
				// 0 gives 950 and page 2 gives 2950, and dividing by PAGE_NUMBER_DIGIT maps both
				// back to that page. The short cast holds this only for pages 0 to 31; page 32
				// gives 32950, which wraps.
				if( listener != null)
					listener.handleAddButtonPressed( (short) ((getCurrentlyCenteredButtonPage() + 1) * PAGE_NUMBER_DIGIT - 50));
			}
		});
		return ret;
	}


	/**
	 * The page which is at the moment closest to the center of the screen.
	 * @return
	 */
	protected int getCurrentlyCenteredButtonPage()
	{
		// Converts the flip view index to a button page index by subtracting the index of the
		// first button page, so flip view indices before it give negative values.
		return flipView.getCurrentlyCenteredPageIndex() - pageStartIndex;
	}

	/**
	 * Give back the system references and remove callbacks.
	 */
	public void cleanUp()
	{
		PushPluginController.instance().removePositionUpdateListener(this);
	}


	/**
	 * Set the background to be used for all pages
	 * @param back
	 */
	public void setPageBackground(IDrawable back)
	{
		pageBackground = back;
	 }

	/**
	 * Set the background to use for all pages' content.
	 * @param back
	 */
	public void setContentBackground(IDrawable back)
	{
		contentBackground = back;
	}

	/**
	 * Turn On/Off the page manager's bundle mode. If true, the trash rows are hidden and flipping is disabled,
	 * otherwise every page gets an add button.
	 * @param bundleMode
	 */
	public void setBundleMode(boolean bundleMode)
	{
		this.bundleMode = bundleMode;
		// Enabling bundle mode only hides each page's trash row. Disabling it installs a new add
		// button as the last button of every page.
		for ( int i = buttonPages.size()-1; i >= 0 ; --i)
		{
			MoveButtonView currentPage = buttonPages.get( i);
			if( bundleMode)
			{
				currentPage.setShowTrashRow( false);
			}
			else
				currentPage.setLastButton( getAddButton());
		}
		flipView.disableFlipping( bundleMode);
	}

	/**
	 * Add asynchronus. Access is redirected to the ui thread, this can be called from everywhere.
	 * @param newService
	 */
	public void addButtonAsynch(IService newService)
	{
		// Posting to the flip view runs addButton on the UI thread, which owns buttonPages.
		flipView.post( new ButtonAdder(newService));
	}

	/** runnable to execute an add */
	private class ButtonAdder implements Runnable
	{
		private final IService newService;
		public ButtonAdder( IService newService)
		{
			this.newService = newService;
		}
		@Override
		public void run()
		{
			addButton( newService);
		}
	}

	/**
	 * UI Threadsafe method to add a single button at  runtime. It determines it's location and the required views by itself. It also adds new buttonpages if required
	 * @param newService The one Service to create the button to.
	 */
	private void addButton( IService newService)
	{

		// some services are not allowed to be display. Check for this
		if( !isOnIgnoreList( newService))
		{
			ServiceButton toAdd = new ServiceButton(context, newService);
			toAdd.setOnClickListener(this);
			toAdd.setOnInvalidatedListener(this);
			// Page index is the deck position divided by 1000: 2005 gives page 2. With one
			// existing page, two pages are appended before the add.
			int addIndex = getServicePage(newService);
			while (addIndex >= buttonPages.size()) // Create additional pages if required
				addNewNeighbourPage();
			buttonPages.get(addIndex).addButtonAsynch(toAdd);
			flipView.postInvalidate();
		}

	}

	/**
	 * Handle a service remove event.<br>
	 * If required the button removes itself from the associated buttonpage. Due to the asynchronicity of the remove operation
	 * the later is no guarantee.
	 * @param toRemove
	 */
	public void removeButtonToService( IService toRemove)
	{
		// Only the page derived from the service's deck position is searched. The match uses
		// reference identity, and only the first match is removed.
		int removeIndex = getServicePage(toRemove);
		if (removeIndex < 0
				|| removeIndex >= buttonPages.size())
			return;
		MoveButtonView containerView =  buttonPages.get(removeIndex);
		MovableButton[] buttons = containerView.getButtons();
		for (int i = buttons.length - 1; i >= 0; --i)
		{
			if (buttons[i] instanceof ServiceButton
					&& ((ServiceButton) buttons[i]).getService() == toRemove)
			{
				containerView.removeButtonAsynch( buttons[i]);
				return;
			}
		}
	}

	/**
	 * Replace the service of a button in the visual components, without changing it's associated position.
	 * @param oldService
	 * @param replacement
	 */
	public void replaceButtonService( IService oldService, IService replacement)
	{

		// The lookup uses the old service's deck position. The button keeps its slot, because
		// nothing is recomputed from the replacement's position.
		ServiceButton replaceButton;
		/* Find the old button */
		if( (replaceButton = findServiceButtonToService(oldService)) == null)
		{
			Log.d("Valtevo", "[ButtonPageManager] Could not find button to replacement of: " + oldService.getName() + ". aborted.");
			return;
		}
		// Do the replacement - pretty simple actually
		replaceButton.setService( replacement);
		flipView.postInvalidate();
	}


	/**
	 * Find the service button associcated to the given service.
	 * @param s
	 * @return the button, or null if there is none.
	 */
	private ServiceButton findServiceButtonToService( IService s)
	{
		int pageIndex = getServicePage( s);
		if (pageIndex < 0
				|| pageIndex >= buttonPages.size())
			return null;
		MoveButtonView containerView =  buttonPages.get( pageIndex);
		MovableButton[] buttons = containerView.getButtons();
		for (int i = buttons.length - 1; i >= 0; --i)
		{
			if (buttons[i] instanceof ServiceButton
					&& ((ServiceButton) buttons[i]).getService() == s)
				return (ServiceButton) buttons[i];
		}
		return null;
	}

	/**
	 * There is only a single listener. Register it here.
	 * @param nuListener
	 */
	public void setListener( IPageManagerListener nuListener)
	{
		listener = nuListener;
	}

	/**
	 * Return the currently selected Service button.
	 * @return always null, selection is not supported.
	 */
	public ServiceButton getSelectedButton()
	{
		return null;
	}

	/**
	 * Focus the button to the given service id. Currently has no effect.
	 * @param leftFocusID
	 */
	public void focusOn( long leftFocusID)
	{
	}

	/**
	 * Build up the setup completly new from a set of services. <br>
	 * Services on the ignore list are skipped.
	 * @param services
	 */
	public void repopulate( IService[] services)
	{
		/* Cleanup */

		// get the first page or add one if no pages
		ArrayList<MoveButtonView> buttonPagesCopy = buttonPages;
		// This is the same list object, not a copy, so a page added here is visible through it.
		if( buttonPagesCopy.size() <= 0 )
			addNewNeighbourPage();
		MoveButtonView currentPage = buttonPagesCopy.get( 0);
		for ( int i = buttonPagesCopy.size()-1; i >= 0; --i)
			buttonPagesCopy.get( i).removeAllButtons();

		// now add all services one after the other
		short currentPageIndex = 0;
		for ( int i = 0; i < services.length; i++)
		{
			// check first if it is on our ignore List..
			IService currentService = services[i];
			if( isOnIgnoreList( currentService))
				continue;

			// if new page required..
			if( getServicePage( currentService) > currentPageIndex)
			{
				// add a new page only if there aren't any left over from a previous cycle
				if( currentPageIndex >= buttonPages.size() - 1)
				{
					MoveButtonView nuPage = new MoveButtonView(context, flipView, this);
					nuPage.setPullDownContent( buildPullDownContent());
					nuPage.setButtonRemovedListener(this);
					if( pageBackground != null)
						nuPage.setPageBackground( pageBackground);
					if( contentBackground != null)
						nuPage.setContentBackground( contentBackground);
					currentPage = nuPage;
					addPage( currentPage);
				}
				else
				{
					currentPage = buttonPages.get( currentPageIndex + 1);
					currentPage.removeAllButtons();
				}
				if( !bundleMode)
					currentPage.setLastButton(getAddButton());
				currentPageIndex++;
			}
			ServiceButton toAdd = new ServiceButton(context, currentService);
			toAdd.setOnInvalidatedListener(this);
			toAdd.setOnClickListener(this);
			currentPage.addButton(toAdd);
		}
		// Empty pages are pruned, but removeUnusedPages keeps at least one page in any case.
		if( buttonPages.size() > 1)
			// remove pages which have no buttons.
			removeUnusedPages();
		invalidatePullDownBoxes();

	}

	/**
	 * Iterates over the current ignore list to test if the given service is tagged with any of the ignore tags.
	 * @param s The service to check.
	 * @return True if It is on the ignore list, false if not.
	 */
	private boolean isOnIgnoreList( IService s)
	{
		for (int j = 0; j < ignoreTags.size(); j++)
		{
			if( s.hasTag( ignoreTags.get( j)))
				return true;
		}
		return false;
	}

	/**
	 * Remove all button pages without buttons, keeping at least one page.
	 */
	public void removeUnusedPages()
	{
		// iterate backwards so removing does not disturb the remaining indices
		for ( int i = buttonPages.size()-1; i >= 0; --i)
		{
			MoveButtonView currentPage = buttonPages.get( i);
			// The size check keeps one page even if all pages are empty. Because the loop runs
			// backwards, the survivor is page 0.
			if( currentPage.getButtons().length <= 0 && buttonPages.size() > 1)
			{
				removePage( currentPage);
			}
		}
	}

	/**
	 * Execute removeUnusedPages on the UI Thread.  This method can be called from everywhere.
	 */
	public void removeUnusedPagesAsynch()
	{
		flipView.post( new Runnable()
		{
			@Override
			public void run()
			{
				removeUnusedPages();
			}
		});
	}

	/**
	 * "Invalidate" the Button of the given service.<br>
	 * The service is queued, and when the queue is processed the
	 * service button gets invalidated, and the resulting dirty
	 * area of the button is invalidated in the flip view.
	 * Thread-Safe - access is redirected to the UI Thread.
	 * @param service The service to invalidate.
	 */
	public void invalidateServiceButton( IService service)
	{
		if( flipView != null)
		{
			// Both runnables run on the UI thread, so pendingInvalidations is touched only there.
			// The HashSet merges repeated requests for the same service into one repaint.
			flipView.post( new ButtonInvalidatedAdder( service));
			flipView.post( invalidationExecutor);
		}
	}

	private Runnable invalidationExecutor = new Runnable()
	{

		@Override
		public void run()
		{
			// if we are currently synching, repost this runnable to be excuted in a short time again.
			boolean synching = PushPluginController.instance().getCurrentStatus().isSynching();

			// While synching, invalidations keep collecting and the drain is retried every
			// PAINT_COLLECTOR_DELAY ms.
			if( synching)
			{
				if( flipView != null)
					flipView.postDelayed( this, PAINT_COLLECTOR_DELAY);
			}
			else
			{
				Iterator<IService> iterator = pendingInvalidations.iterator();
				while (iterator.hasNext())
				{
					IService service = iterator.next();

					int page = getServicePage( service);
					// A service whose page does not exist is skipped and then dropped by the clear
					// below, not retried.
					if (page < 0
							|| page >= buttonPages.size())
						continue;
					MoveButtonView containerPage =  buttonPages.get(page);
					MovableButton[] buttons = containerPage.getButtons();
					for (int i = buttons.length - 1; i >= 0; --i)
					{
						if (buttons[i] instanceof ServiceButton)
						{
							ServiceButton currentButton = (ServiceButton) buttons[i];
							if (currentButton.getService() == service)
							{
								currentButton.invalidate();
								// Only the button's paint rect is invalidated, not the whole flip
								// view.
								flipView.invalidateMe(	containerPage,
														containerPage.getPaintRect(currentButton) );
								break;
							}
						}
					}
				}
				pendingInvalidations.clear();
			}
		}
	};

	private HashSet<IService> pendingInvalidations = new HashSet<IService>();

	/** runnable to queue a pending invalidation */
	private class ButtonInvalidatedAdder implements Runnable
	{
		private final IService service;
		public ButtonInvalidatedAdder( IService service)
		{
			this.service = service;
		}
		@Override
		public void run()
		{
			pendingInvalidations.add(service);
		}
	}

	/** get the page of the service, its deck position divided by PAGE_NUMBER_DIGIT.**/
	private int getServicePage( IService s)
	{
		// Integer division: 999 gives 0 and 2005 gives 2. Negative positions down to -999 also
		// give page 0.
		return s.getDeckPosition() / PAGE_NUMBER_DIGIT;
	}


	/**
	 * Assumes only ServiceButtons report removal. Any other MovableButton makes the cast throw.
	 */
	@Override
	public void handleButtonRemoved(MovableButton removedButton)
	{
		if( listener != null)
			listener.handleButtonRemoved((ServiceButton) removedButton);

	}

	/**
	 * The add button has its own click listener, so only service buttons arrive here.
	 */
	@Override
	public void onClick(MovableButton clicked)
	{
		// redirect this event to our listener
		if( listener != null)
			listener.handleButtonPressed((ServiceButton) clicked);

	}


	/** Representation of a Service and it's location for easy exchange. */
	public static class ServicePosition
	{
		public short position;
		public long serviceID;
	}

	/**
	 * Encodes each position as page * PAGE_NUMBER_DIGIT + array index, so page 2, index 5 gives
	 * 2005. This matches getServicePage. Entries come out in reverse order.
	 */
	public ArrayList<ServicePosition> getServicePositions()
	{
		ArrayList<ServicePosition> ret = new ArrayList<ServicePosition>();
		for ( int i = buttonPages.size()-1; i >= 0; --i)
		{
			MovableButton[] buttons =  buttonPages.get(i).getButtons();
			for ( int j = buttons.length - 1; j >= 0; --j)
			{
				if( buttons[j] instanceof ServiceButton)
				{
					ServicePosition nuEntry = new ServicePosition();
					nuEntry.position = (short) (i * PAGE_NUMBER_DIGIT + j);
					nuEntry.serviceID = ((ServiceButton) buttons[j]).getService().getID();
					ret.add( nuEntry);
				}
			}
		}

		return ret;
	}

	@Override
	public void invalidated()
	{
		if( flipView != null)
			flipView.postInvalidate();
	}

	public void addNewNeighbourPage()
	{
		MoveButtonView nuPage = new MoveButtonView(context, flipView, this);
		nuPage.setPullDownContent( buildPullDownContent());
		if( !bundleMode)
			nuPage.setLastButton( getAddButton());
		if( pageBackground != null)
			nuPage.setPageBackground(pageBackground);
		if( contentBackground != null)
			nuPage.setContentBackground(contentBackground);
		nuPage.setButtonRemovedListener(this);
		addPage( nuPage);
	}

	/**
	 * Adds a new neighbour to right of the requestor, if required.
	 * @param requestor
	 */
	public void addNewNeighbourPageIfNecessary( MoveButtonView requestor)
	{
		// Views not managed here give -1 and are ignored. Only the last page triggers a new
		// neighbour.
		int indexPage = buttonPages.indexOf( requestor);
		if( indexPage < 0)
			return;
		if( indexPage >= buttonPages.size()-1)
			addNewNeighbourPage();
	}

	private void addPage( MoveButtonView toAdd)
	{
		// The flip view insert must come before the list add, so that size() still holds the old
		// count and the page lands right after the last button page.
		flipView.addPage( toAdd, pageStartIndex + buttonPages.size());
		buttonPages.add( toAdd);
		updatePageTitles();
	}

	private void removePage( MoveButtonView toRemove)
	{
		flipView.removePage( toRemove);
		buttonPages.remove( toRemove);
		updatePageTitles();
	}


	/**
	 * Repaints the title text of all pageviews.
	 */
	private void updatePageTitles()
	{
		// Pages are numbered ("channels 1", "channels 2") only when there is more than one. A
		// single page shows the plain title.
		int pageCount = buttonPages.size();
		if( pageCount > 1)
		for (int i = 0; i < pageCount; i++)
		{
			buttonPages.get(i).updatePageTitle(ResourceTranslator.getString( context, "channels") + " " + (i+1));
		}
		else
		{
			for (int i = 0; i < pageCount; i++)
			{
				buttonPages.get(i).updatePageTitle(ResourceTranslator.getString( context, "channels"));
			}
		}
	}

	/**
	 * Creates the pull down content to place on the left side of the buttonview. (e.g. info - trash can ...)
	 * @return
	 */
	private AFrameRenderBlock buildPullDownContent()
	{
		return new PullDownInfoBox( context);
	}


	@Override
	public void handlePositionUpdate(final Coord nuPosition)
	{
		// Position updates may arrive off the UI thread, so dirtying the boxes is posted.
		if( flipView != null)
			flipView.post( new Runnable()
			{

				@Override
				public void run()
				{
					invalidatePullDownBoxes();
				}
			});
	}

	protected void invalidatePullDownBoxes()
	{
		for ( int i = buttonPages.size()-1; i >= 0; --i)
		{
			MoveButtonView currentPage = buttonPages.get( i);
			// The cast relies on buildPullDownContent always creating a PullDownInfoBox.
			AFrameRenderBlock pullDownContent = currentPage.getPullDownContent();
			if( pullDownContent != null)
			{
				((PullDownInfoBox) pullDownContent).setDirty( true);
			}
		}
	}


	public boolean canDragLeft( MoveButtonView moveButtonView)
	{
		// Returns false for the first page and also for views not in the list (indexOf gives -1).
		return !bundleMode && buttonPages.indexOf( moveButtonView) > 0;
	}

	public boolean canDragRight( MoveButtonView moveButtonView)
	{
		if( bundleMode)
			return  false;

		int pageIndex = buttonPages.indexOf( moveButtonView);
		if( pageIndex >= 0 &&
			pageIndex < buttonPages.size() - 1)
			return true;

		// On the last page, dragging right requires more than 1 button when a last button is set,
		// and more than 2 otherwise.
		if( moveButtonView.getButtons().length > (moveButtonView.hasLastButton() ? 1 : 2)) // We can drag to the right if there is not more space on the page
			return true;

		return false;
	}
}
