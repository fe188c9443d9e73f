/*
 * Builds the RemoteViews shown by the home-screen widget for one service's events. buildUpdate is
 * the main entry: it looks up the widget's service and WidgetConfig, and blocks until content is
 * synched if the service is not known yet. It then drops persistent events and chooses the
 * no-events view or buildCorrectUpdate. buildCorrectUpdate draws the previously shown event into
 * the "_old" views and the current one into the main views, then writes the new values back into
 * WidgetConfig. buildUpdate persists that config whenever a view was returned. All methods share
 * the static dummy sorting listener and the static uniqueCounter used to make intent data URIs
 * distinct.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.events.TextContentSnippet;

import java.util.ArrayList;

/**
 * Static-only factory; every view and intent is built fresh on each call, and per-widget state
 * lives in WidgetConfig and WidgetPersistentData.
 */
public class WidgetViewFactory {

	private WidgetViewFactory(){}


	/**
	 * Hides the old, unavailable, distance and count views and shows the main pane with the app
	 * name and a three-line "service is missing" text. It goes through buildBasicActiveWidget, so
	 * the update counter still advances, but no last-update fields are touched.
	 */
	public static RemoteViews buildServiceIsMissingView( Context creationContext, int widgetID, WidgetConfig widgetConfig, Orientation orientation ) {
		Log.d("ValtevoWidget", "[ValtevoAppWidget] buildServiceIsMissingView - " + orientation);
		RemoteViews rv = buildBasicActiveWidget(creationContext, widgetConfig, orientation );

		rv.setInt( ResourceTranslator.getWidgetId("widget_image_old"), "setVisibility", View.GONE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_headline_old"), "setVisibility", View.GONE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_snippet_old"), "setVisibility", View.GONE );
		rv.setInt( ResourceTranslator.getWidgetId("content_pane_old"), "setVisibility", View.GONE );
		rv.setInt( ResourceTranslator.getWidgetId("content_pane_unavailable"), "setVisibility", View.GONE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_distance_old"), "setVisibility", View.GONE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_distance"), "setVisibility", View.GONE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_count_old"), "setVisibility", View.GONE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_count"), "setVisibility", View.GONE );

		rv.setInt( ResourceTranslator.getWidgetId("content_pane"), "setVisibility", View.VISIBLE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_image"), "setVisibility", View.VISIBLE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_headline"), "setVisibility", View.VISIBLE );
		rv.setInt( ResourceTranslator.getWidgetId("widget_snippet"), "setVisibility", View.VISIBLE );

		rv.setTextViewText( ResourceTranslator.getWidgetId("widget_headline"), ResourceTranslator.getString( ValtevoApplication.getAppContext(), "app_name" ) );

		rv.setInt( ResourceTranslator.getWidgetId("widget_snippet"), "setLines", 3 );
		rv.setTextViewText( ResourceTranslator.getWidgetId("widget_snippet"), ResourceTranslator.getString( ValtevoApplication.getAppContext(), "service_is_missing" ) );

		return rv;
	}


	/**
	 * Clears the stored headline and snippet so the next buildCorrectUpdate comparison differs
	 * from them; the stored picture URL is left as it was. Sleeve, body and headline all open the
	 * overview screen.
	 */
	public static RemoteViews buildNoEventsView( Context creationContext, WidgetConfig widgetConfig, IService ownerService, Orientation orientation ) {
		Log.d("ValtevoWidget", "[ValtevoAppWidget] buildNoEventsView - " + orientation);
		RemoteViews ret = buildBasicActiveWidget(creationContext, widgetConfig, orientation );

		widgetConfig.setLastUpdateHeadline( "");
		widgetConfig.setLastUpdateSnippet( "" );

		ret.setTextViewText( ResourceTranslator.getWidgetId("widget_headline_unavailable"), ResourceTranslator.getString( creationContext, "no_results_in_range" ) );

		ret.setInt( ResourceTranslator.getWidgetId("content_pane_old"), "setVisibility", View.GONE );
		ret.setInt( ResourceTranslator.getWidgetId("content_pane_new"), "setVisibility", View.GONE );
		ret.setInt( ResourceTranslator.getWidgetId("widget_image"), "setVisibility", View.GONE );
		ret.setInt( ResourceTranslator.getWidgetId("content_pane_unavailable"), "setVisibility", View.VISIBLE );

		// Request code and flags are 0; the distinct data URI from getMainDeckIntent keeps this
		// intent from matching an earlier one, so a new PendingIntent is created instead of an
		// existing one being reused.
		PendingIntent mainDeckIntent = PendingIntent.getActivity( creationContext.getApplicationContext(), 0, getMainDeckIntent(creationContext), 0 );
		ret.setOnClickPendingIntent( ResourceTranslator.getWidgetId("widget_sleeve"), mainDeckIntent );

		ret.setOnClickPendingIntent( ResourceTranslator.getWidgetId("widget_body"), mainDeckIntent );
		ret.setOnClickPendingIntent( ResourceTranslator.getWidgetId("widget_headline"), mainDeckIntent );

		return ret;
	}


	/**
	 * Create a new widget view from the layout for the given orientation,
	 * alternating between the two layout versions on every call.
	 *
	 * @return the new view-object
	 */
	public static RemoteViews buildBasicActiveWidget( Context creationContext, WidgetConfig widgetConfig, Orientation orientation ) {
		// The layout variant is the counter's parity; for example, a counter of 4 gives variant 0
		// and stores 5, so the next call uses variant 1.
		int updateCounter = widgetConfig.getUpdateCounter();
		int widgetVersion = updateCounter % 2;

		widgetConfig.setUpdateCounter( updateCounter + 1 );
		Log.d("ValtevoWidget", "[ValtevoAppWidget] buildBasicActiveWidget - " + orientation );
		// The resource name is "aq_widget_", then the orientation's string, then "_" and the
		// variant.
		RemoteViews ret = new RemoteViews( creationContext.getApplicationContext().getPackageName(), ResourceTranslator.getLayoutId( "aq_widget_" + orientation.toString() + "_" + widgetVersion ) );
		return ret;
	}


	/**
	 * Uses vertical layout variant 0 directly and reads no WidgetConfig, so no update counter
	 * advances. The headline is the widget_app_is_off string formatted with the app name.
	 */
	public static RemoteViews buildPleaseWaitView( Context context ) {
		Log.d("ValtevoWidget", "[ValtevoAppWidget] buildPleaseWaitView - " );

		RemoteViews rv = new RemoteViews( context.getPackageName(), ResourceTranslator.getLayoutId( "aq_widget_" + Orientation.VERT + "_" + "0" ) );
		rv.setTextViewText( ResourceTranslator.getWidgetId( "widget_headline" ), String.format( ResourceTranslator.getString( ValtevoApplication.getAppContext(), "widget_app_is_off"),   ResourceTranslator.getString( ValtevoApplication.getAppContext(), "app_name" )));
		return rv;
	}



	/**
	 * Uses the orientation stored in the widget's config, falling back to horizontal, and
	 * delegates to the three-argument buildUpdate.
	 */
	public static RemoteViews buildUpdate( Context creationContext, int widgetID ) {
		Orientation orientation = getWidgetOrientation( creationContext, widgetID );
		return buildUpdate( creationContext, widgetID, orientation );
	}

	/**
	 * Returns HORZ when no config is cached or none has a stored orientation; it does not load
	 * config the way getOrLoadWidgetConfig does.
	 */
	public static Orientation getWidgetOrientation( Context creationContext, int widgetID ) {
		WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig( creationContext, widgetID );
		Orientation orientation = Orientation.HORZ;
		if( widgetConfig != null && widgetConfig.getLastOrientation() != null ) {
			orientation = widgetConfig.getLastOrientation();
		}
		return orientation;
	}


	/**
	 * Returns null when the config can't be found or when buildCorrectUpdate finds nothing
	 * changed; WidgetConfig is stored only for a non-null result.
	 */
	public static RemoteViews buildUpdate( Context creationContext, int widgetID, Orientation orientation ) {
		IPluginController ppc = PushPluginController.instance();
		long questionedServiceID = WidgetPersistentData.getServiceIDtoWidgetID( creationContext, widgetID );

		IService ownerService = ppc.getServiceToId( questionedServiceID );

		WidgetConfig widgetConfig = WidgetPersistentData.getOrLoadWidgetConfig( creationContext, widgetID );
		
		RemoteViews ret = null;
		if( widgetConfig == null ) {
			Log.w("Valtevo Widget Service", "[WidgetViewFactory] widgetConfig is null - can't continue..." );
			WidgetPersistentData.logAllConfig();
		} else {
			// When the service is unknown, this blocks the calling thread until the main deck, the
			// core and this service have synched, in that order, then repeats the lookup. If the
			// service is still missing, the missing-service view is returned before
			// setWidgetConfig runs.
			if( ownerService == null ) {
				WidgetBlocker widgetBlocker = new WidgetBlocker();
				Log.i("Valtevo Widget Service", "[WidgetViewFactory] Wait for content..." );
				widgetBlocker.waitForCompleteMainDeck();
				widgetBlocker.waitForCoreSynched();
				widgetBlocker.waitForServiceSynched( questionedServiceID );
				Log.i("Valtevo Widget Service", "[WidgetViewFactory] Wait for content... DONE!" );
				ownerService = ppc.getServiceToId( questionedServiceID );
				if( ownerService == null ) {
					return buildServiceIsMissingView( creationContext, widgetID, widgetConfig, orientation );
				}
			}

			// The shared no-op listener is registered on the service only around the getEvents
			// call and is removed with the same reference.
			ppc.addEventSortingListener( dummySortingListener, ownerService );
			IPushEvent[] events = ownerService.getEvents();
			events = collectWidgetRelevantEvents( events );
			ppc.removeEventSortingListener( dummySortingListener );
			boolean fakePos = ppc.getCurrentStatus().isManuallyPositioning();

			// An empty list here means every event was persistent or the service had none.
			if( events.length <= 0 ) {
	            ret = buildNoEventsView( creationContext, widgetConfig, ownerService, orientation );
	        } else {
	            ret = buildCorrectUpdate( creationContext, widgetConfig, ownerService, events, fakePos, orientation );
	        }
	        // Must stay after the build, because buildCorrectUpdate compares the new orientation
	        // with the one stored by the previous update.
	        widgetConfig.setLastOrientation( orientation );
	
	        // buildCorrectUpdate returns null only when nothing visible changed, so there is
	        // nothing new to persist.
	        if( ret != null ) {
				WidgetPersistentData.setWidgetConfig( creationContext, widgetID, widgetConfig );
			} else {
				Log.d("Valtevo Widget Service", "[WidgetViewFactory] Resulting RemoteView is null - not storing WidgetConfig!" );
			}
		}
		return ret;
	}



	/**
	 * Shared by buildUpdate and getCurrentEvent; handleResorting ignores every call.
	 */
	private static IEventSortingListener dummySortingListener = new IEventSortingListener() {
		@Override
		public void handleResorting( IService changedService) {
			// Dummy
		}
	};

	/**
	 * Keeps only non-persistent events, in their original order; for example, [A persistent, B, C]
	 * gives [B, C]. The input array must not be null.
	 */
	private static IPushEvent[] collectWidgetRelevantEvents( IPushEvent[] events ) {
        ArrayList<IPushEvent> ret = new ArrayList<>( events.length );
        for( int i = 0, l = events.length; i < l; i++ ) {
            if( events[i].isPersistent() ) {
                continue;
            }
            ret.add( events[i] );
        }
        IPushEvent[] retArray = new IPushEvent[ ret.size() ];
        for( int i = 0, l = retArray.length; i < l; i++ ) {
            retArray[i] = ret.get( i );
        }
        return retArray;
    }



	/**
	 * Calculate the changes to it's widget_view and return the updated view-object.
	 *
	 * @return the updated view-object, or null if nothing has changed
	 */
	public static RemoteViews buildCorrectUpdate( Context creationContext, WidgetConfig widgetConfig, IService service, IPushEvent[] events, boolean fakePos, Orientation nuOrientation ) {
		int widgetID = widgetConfig.getWidgetID();
		int eventsCount = events.length;

		// The stored index may exceed the list size or be negative; it is normalised with modulo,
		// or to 0, below and in getCurrentEvent.
		int eventIndex = widgetConfig.getCurrentEventIndex();
		// The event is fetched again through the service and the stored config, not taken from the
		// events parameter. The service must therefore still resolve and have non-persistent
		// events, because event is dereferenced without a null check.
		IPushEvent event = getCurrentEvent( creationContext, widgetConfig.getWidgetID() );

		// Built before the no-change test, so the update counter advances even when null is
		// returned.
		RemoteViews ret = buildBasicActiveWidget( creationContext, widgetConfig, nuOrientation );

		// The stored picture URL, and the other stored values used in the equality test below,
		// must be non-null, because equals is called on them directly.
		String oldPicUrl = widgetConfig.getLastUpdatePicUrl();
		String oldHeadline = widgetConfig.getLastUpdateHeadline();
		String oldSnippet = widgetConfig.getLastUpdateSnippet();
		String oldPosFrom = widgetConfig.getLastUpdatePosFrom();
		String oldDistance = widgetConfig.getLastUpdateDistance();
		Orientation oldOrientation = widgetConfig.getLastOrientation();

		String nuPicUrl = Utilities.getEventPicUrl(event);
		String nuHeadline = event.getHeadline();
		// Assumes every widget-relevant event carries a TextContentSnippet.
		String nuSnippet = ((TextContentSnippet)event.getContentSnippet()).getText();
		// Shows a 1-based position out of the count; for example, index 7 with 3 events gives 7 %
		// 3 + 1, which is "2/3", and a negative index gives "1/3".
		String nuPosFrom = ( ((eventIndex < 0)? 0 : (eventIndex % eventsCount)) + 1 ) + "/" + eventsCount;
		String nuDistance = "";
		if( event.showDistanceLine() ) {
			nuDistance = event.getDistanceText();
		}

		// Every shown value and the orientation match the last stored update, so the widget keeps
		// its current view.
		if( oldPicUrl.equals( nuPicUrl ) && oldHeadline.equals( nuHeadline ) && oldSnippet.equals( nuSnippet ) && oldPosFrom.equals( nuPosFrom ) && oldDistance.equals( nuDistance ) && oldOrientation.equals( nuOrientation ) ) {
			return null;
		}

		// When an update carries no picture, snippet or headline, the "please_wait" string is
		// shown as its headline.
		if(( oldPicUrl == null || oldPicUrl.length() == 0 ) && ( oldSnippet == null || oldSnippet.length() == 0 ) && ( oldHeadline == null || oldHeadline.length() == 0 ) ) {
			oldHeadline = ResourceTranslator.getString( ValtevoApplication.getAppContext(), "please_wait" );
		}

		if(( nuPicUrl == null || nuPicUrl.length() == 0 ) && ( nuSnippet == null || nuSnippet.length() == 0 ) && ( nuHeadline == null || nuHeadline.length() == 0 ) ) {
			nuHeadline = ResourceTranslator.getString( ValtevoApplication.getAppContext(), "please_wait" );
		}

		IPictureController picControl = PushPluginController.instance().getPictureController();
		Bitmap oldPic = null;
		// The old picture is taken from the picture cache. It falls back to the service icon if
		// the cached picture is absent, has no bitmap or has not finished loading. Old pictures
		// are drawn only in horizontal layout.
		if( oldPicUrl != null && oldPicUrl.length() > 1 ) {
			ILoadedPicture picture = picControl.getPicture( oldPicUrl );
			if( picture != null ) {
				oldPic = (Bitmap) picture.picture();
				if( oldPic == null || ! picture.hasFinishedLoading() ) {
					picture = picControl.getPicture( widgetConfig.getServiceIconUrl() );
					if( picture != null ) {
						oldPic = (Bitmap) picture.picture();
					}
				}
			} else {
				picture = picControl.getPicture( widgetConfig.getServiceIconUrl() );
				if( picture != null ) {
					oldPic = (Bitmap) picture.picture();
				}
			}

			if( oldPic != null && nuOrientation.equals( Orientation.HORZ )) {
				ret.setImageViewBitmap( ResourceTranslator.getWidgetId("widget_image_old"), oldPic );
			}
		} else {
			if( nuOrientation.equals( Orientation.HORZ )) {
				// INVISIBLE keeps the image's space, so the horizontal layout does not shift.
				ret.setInt( ResourceTranslator.getWidgetId("widget_image_old"), "setVisibility", View.INVISIBLE );
			}
		}
		ret.setTextViewText( ResourceTranslator.getWidgetId("widget_headline_old"), oldHeadline );
		if( oldSnippet != null && oldSnippet.length() > 0 ) {
			ret.setTextViewText( ResourceTranslator.getWidgetId( "widget_snippet_old" ), oldSnippet );
		} else {
			ret.setInt( ResourceTranslator.getWidgetId("widget_snippet_old"), "setVisibility", View.GONE );
		}
		// Reads the same stored value as oldPosFrom; the count is hidden when that value is empty.
		ret.setTextViewText( ResourceTranslator.getWidgetId( "widget_count_old" ), widgetConfig.getLastUpdatePosFrom() );
		ret.setInt( ResourceTranslator.getWidgetId( "widget_count_old" ), "setVisibility", (oldPosFrom != null && oldPosFrom.length() > 0)? View.VISIBLE : View.GONE );
		
		int distanceFieldID = ResourceTranslator.getWidgetId( "widget_distance_old" );
		if( oldDistance != null && oldDistance.length() > 0 ) {
			ret.setInt( distanceFieldID, "setVisibility", View.VISIBLE );
			ret.setTextViewText( distanceFieldID, oldDistance );
		} else {
			ret.setInt( distanceFieldID, "setVisibility", View.GONE );
		}
		// Horizontal layouts show the icon and limit the old headline to one line, and vertical
		// layouts use two lines; the same settings are applied again after the new fields below.
		if( nuOrientation == Orientation.HORZ ) {
			ret.setInt( ResourceTranslator.getWidgetId( "widget_icon" ), "setVisibility", View.VISIBLE );
			ret.setInt( ResourceTranslator.getWidgetId( "widget_headline_old" ), "setLines", 1 );
		} else {
			ret.setInt( ResourceTranslator.getWidgetId( "widget_icon" ), "setVisibility", View.GONE );
			ret.setInt( ResourceTranslator.getWidgetId( "widget_headline_old" ), "setLines", 2 );
		}

		Bitmap bmp = null;
		// Tries the event's picture first, then the event's custom service picture or, if there is
		// none, the service icon.
		bmp = WidgetPictureWaitController.getPicture( nuPicUrl, widgetID );
		if( bmp == null ) {
			if( event.getCustomServicePic() == null ) {
				nuPicUrl = service.getIconUrl();
			} else {
				nuPicUrl = event.getCustomServicePic();
			}
			bmp = WidgetPictureWaitController.getPicture( nuPicUrl, widgetID );
		}

		if( bmp != null ) {
			ret.setImageViewBitmap( ResourceTranslator.getWidgetId("widget_image"), bmp );
		} else {
			// With no bitmap the stored URL becomes "". The next update's picture URL then differs
			// from it, and the view is rebuilt, retrying the picture.
			nuPicUrl = "";
		}
		// Each new value is stored right after it is put into the view, so the config mirrors what
		// is shown for the next comparison. When a fallback picture was used, its URL is stored,
		// and the next comparison sees a different picture URL.
		widgetConfig.setLastUpdatePicUrl(nuPicUrl);

		ret.setTextViewText( ResourceTranslator.getWidgetId("widget_headline"), nuHeadline );
		widgetConfig.setLastUpdateHeadline(nuHeadline);

		ret.setTextViewText( ResourceTranslator.getWidgetId("widget_snippet"), nuSnippet );
		widgetConfig.setLastUpdateSnippet(nuSnippet);

		ret.setTextViewText( ResourceTranslator.getWidgetId("widget_count"), nuPosFrom );
		widgetConfig.setLastUpdatePosFrom(nuPosFrom);

		if( nuDistance != null && nuDistance.length() > 0 ) {
			distanceFieldID = ResourceTranslator.getWidgetId( "widget_distance" );
			ret.setInt( distanceFieldID, "setVisibility", View.VISIBLE );
			ret.setTextViewText( distanceFieldID, nuDistance );
		} else {
			ret.setInt( ResourceTranslator.getWidgetId( "widget_distance" ), "setVisibility", View.GONE );
		}
		if( nuOrientation == Orientation.HORZ ) {
			ret.setInt( ResourceTranslator.getWidgetId( "widget_icon" ), "setVisibility", View.VISIBLE );
			ret.setInt( ResourceTranslator.getWidgetId( "widget_headline_old" ), "setLines", 1 );
		} else {
			ret.setInt( ResourceTranslator.getWidgetId( "widget_icon" ), "setVisibility", View.GONE );
			ret.setInt( ResourceTranslator.getWidgetId( "widget_headline_old" ), "setLines", 2 );
		}
		widgetConfig.setLastUpdateDistance(nuDistance);

		// The position counter is shown only when there is more than one event to cycle through.
		ret.setInt( ResourceTranslator.getWidgetId("widget_count"), "setVisibility", eventsCount > 1? View.VISIBLE : View.GONE );
		ret.setInt( ResourceTranslator.getWidgetId("widget_snippet"), "setVisibility", View.VISIBLE );
		ret.setInt( ResourceTranslator.getWidgetId("widget_image"), "setVisibility", View.VISIBLE );

		// Body, headline and snippet open the detail screen for this exact event, while the sleeve
		// opens the action dialog intent.
		PendingIntent detailsPi = PendingIntent.getActivity( creationContext.getApplicationContext(), 0, getEventDetailsIntent( creationContext, widgetID, event ), 0 );
		ret.setOnClickPendingIntent( ResourceTranslator.getWidgetId("widget_body"), detailsPi );
		ret.setOnClickPendingIntent( ResourceTranslator.getWidgetId("widget_headline"), detailsPi );
		ret.setOnClickPendingIntent( ResourceTranslator.getWidgetId("widget_snippet"), detailsPi );

		PendingIntent actionDialogIntent = PendingIntent.getActivity( creationContext.getApplicationContext(), 0, getActionDialogIntent( creationContext, widgetID ), 0 );
		ret.setOnClickPendingIntent( ResourceTranslator.getWidgetId("widget_sleeve"), actionDialogIntent );

		return ret;
	}


	/**
	 * Added to the current time in intent data URIs so that two intents built in the same
	 * millisecond still differ; for example, time T with counter 5 gives the package name followed
	 * by T+5.
	 */
	private static int uniqueCounter = 0;

	/**
	 * Get the event details screen intent, so that the correct event is used.
	 * 
	 * @return the found event details intent - may be null!
	 */
	public static Intent getEventDetailsIntent( Context creationContext, int widgetID ) {
		IPushEvent currentEvent = getCurrentEvent( creationContext, widgetID );
		if( currentEvent != null ) {
			return getEventDetailsIntent( creationContext, widgetID, currentEvent );
		}
		return null;
	}

	public static Intent getMainDeckIntent( Context creationContext ) {
		Intent mainDeckIntent = new Intent( creationContext.getApplicationContext(), OverviewScreen.class );
		mainDeckIntent.setData( Uri.parse(creationContext.getPackageName() + (System.currentTimeMillis() + uniqueCounter++) ));
		return mainDeckIntent;
	}

	/**
	 * The detail screen receives the widget ID as "widgetMod" and the event's ID as "startEvent".
	 */
	private static Intent getEventDetailsIntent( Context creationContext, int widgetID, IPushEvent event ) {
		Intent detailsIntent = new Intent( creationContext.getApplicationContext(), DetailScreen.class );
		detailsIntent.setData( Uri.parse(creationContext.getPackageName() + (System.currentTimeMillis() + uniqueCounter++) ));
		detailsIntent.putExtra( "widgetMod", widgetID );
		detailsIntent.putExtra( "startEvent", event.getID() );
		return detailsIntent;
	}

	/**
	 * The action dialog currently opens the same overview screen as the main deck intent.
	 */
	public static Intent getActionDialogIntent( Context creationContext, int widgetId ) {
		return getMainDeckIntent( creationContext );
	}

	/**
	 * Resolves the service and filters events the same way as buildUpdate, then picks the event at
	 * the stored index.
	 */
	private static IPushEvent getCurrentEvent( Context context, int widgetId ) {
		IPluginController ppc = PushPluginController.instance();
		long questionedServiceID = WidgetPersistentData.getServiceIDtoWidgetID( context, widgetId );
		IService ownerService = ppc.getServiceToId( questionedServiceID );
		if( ownerService == null ) {
			return null;
		}

		ppc.addEventSortingListener( dummySortingListener, ownerService );
		IPushEvent[] events = ownerService.getEvents();
		events = collectWidgetRelevantEvents( events );
		ppc.removeEventSortingListener( dummySortingListener );

		IPushEvent event = null;
        if( events != null && events.length != 0 ) {
    		// Relies on the config already being cached, for example by getOrLoadWidgetConfig in
    		// buildUpdate, because it is used without a null check.
    		WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig( context, widgetId );
    		int eventIndex = widgetConfig.getCurrentEventIndex();
    		int eventsCount = events.length;
    		// Negative indexes, including MIN_VALUE, map to the first event, and others wrap; for
    		// example, index 5 with 2 events gives event 1.
    		event = events[ (eventIndex == Integer.MIN_VALUE || eventIndex < 0)? 0:(eventIndex % eventsCount)];
        }
        return event;
	}

}
