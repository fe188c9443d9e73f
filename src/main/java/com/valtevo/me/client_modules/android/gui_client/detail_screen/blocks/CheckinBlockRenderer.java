/*
 * Renders the social check-in row of a detail screen. Each appearance update picks one of three
 * panels from the Facebook state and the block's check-in status: not logged in, loading, or
 * logged in. In the logged-in case it also sets the check-in button, the out-of-range hint and,
 * through the inherited updateSocialContent, the avatars of friends who checked in. The check-in
 * button opens CheckinScreen for the current event, and the login button opens the Facebook login
 * dialog.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.CheckinScreen;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.ICheckinContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

import java.util.ArrayList;

public class CheckinBlockRenderer extends ASocialBlockRenderer {

	/**
	 * Sends the event's subscription id as "serviceId" and its own id as "startEvent" to
	 * CheckinScreen, and does nothing while event is null. The context given to the constructor
	 * must be an Activity for the cast to succeed.
	 */
	protected OnClickListener checkinButtonHandler = new OnClickListener()  {
		public void onClick(View v) {

			if(event != null) {
				Intent checkinIntent = new Intent(context, CheckinScreen.class );

				checkinIntent.putExtra("serviceId", event.getSubscriptionId());
				checkinIntent.putExtra("startEvent", event.getID());
				((Activity)context).startActivity( checkinIntent );
			}

		}
	};
	
	/**
	 * Also relies on context being an Activity, which shows the login dialog.
	 */
	protected OnClickListener loginButtonHandler = new OnClickListener()  {
		public void onClick(View v) {
			
			((Activity)context).showDialog( ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN );
			
		}
	};
	
	public CheckinBlockRenderer( Context c, DynamicListView list, ViewGroup rootView, ICheckinContentBlock checkinBlock, IPushEvent event ) {
		super( event, c , list);
		block = checkinBlock;
		setContentView( createLayout( c ), rootView );	
		
		View infoButton = view.findViewById( ResourceTranslator.getWidgetId( "no_checkin_info" ) );
		// Uses the clicked view's own context rather than the context field, which doCleanUp
		// clears.
		infoButton.setOnClickListener( new OnClickListener()  {
			public void onClick(View v) {
				
				noCheckinInfoClicked( v.getContext() );
				
			}
		});
	}
	
	/**
	 * Reached from the info button, which is visible only when check-in is possible but not
	 * available right now.
	 */
	public void noCheckinInfoClicked( Context c ) {
		Toast.makeText(c, ResourceTranslator.getString(c, "too_far_away_to_checkin"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Inflates the row without a parent and wires the row, check-in and login handlers; the avatar
	 * container is kept in the inherited friendAvatars field.
	 */
	protected View createLayout( Context c ) {
		LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View result = vi.inflate( ResourceTranslator.getLayoutId( "aq_row_checkin" ), null );
		result.setOnClickListener( rowClickHandler );
		
		View checkinButton = result.findViewById( ResourceTranslator.getWidgetId( "row_checkin" ) );
		checkinButton.setOnClickListener( checkinButtonHandler );
		
		View loginButton = result.findViewById( ResourceTranslator.getWidgetId( "row_login" ) );
		loginButton.setOnClickListener( loginButtonHandler );
		
		this.friendAvatars = (LinearLayout)result.findViewById( ResourceTranslator.getWidgetId( "row_avatar_container" ));
		
		return result;
	}

	public ICheckinContentBlock getBlock() {
		return (ICheckinContentBlock) block;
	}

	/**
	 * Refreshes the row as soon as it is attached to a list.
	 */
	@Override
	public void setContainerList( DynamicListView list ) {
		super.setContainerList( list );
		
		updateAppearance();
	}

	@Override
	protected void doUpdateAppearance() {
		// Branches are checked in order: Facebook offline wins over any check-in status, and an
		// unknown status shows the loading panel. In both of these cases row clicks are turned
		// off.
		if (block != null) {
			
			ISocialController socialCtrl = PushPluginController.instance().getSocialController();
			
			if(socialCtrl.getStatus().getFacebookState() != ISocialStatus.FACEBOOK_ONLINE) {
				view.findViewById( ResourceTranslator.getWidgetId( "row_content_not_logged_in" ) ).setVisibility( View.VISIBLE );
				view.findViewById( ResourceTranslator.getWidgetId( "row_content_logged_in" ) ).setVisibility( View.GONE );
				view.findViewById( ResourceTranslator.getWidgetId( "row_content_loading" ) ).setVisibility( View.GONE );
				view.setOnClickListener( null );
				postInvalidate();
			}
			else if(((ICheckinContentBlock)block).canCheckin() == ISocialInfo.CHECKIN_OR_ATTENDABLE_UNKNOWN ) {
				view.findViewById( ResourceTranslator.getWidgetId( "row_content_not_logged_in" ) ).setVisibility( View.GONE );
				view.findViewById( ResourceTranslator.getWidgetId( "row_content_logged_in" ) ).setVisibility( View.GONE );
				view.findViewById( ResourceTranslator.getWidgetId( "row_content_loading" ) ).setVisibility( View.VISIBLE );
				view.setOnClickListener( null );
				postInvalidate();
			}
			else {
				if( ((ICheckinContentBlock)block).canCheckin() == ISocialInfo.CHECKIN_OR_ATTENDABLE ) {
					view.findViewById( ResourceTranslator.getWidgetId( "row_content_not_logged_in" ) ).setVisibility( View.GONE );
					view.findViewById( ResourceTranslator.getWidgetId( "row_content_logged_in" ) ).setVisibility( View.VISIBLE );
					view.findViewById( ResourceTranslator.getWidgetId( "row_content_loading" ) ).setVisibility( View.GONE );
					view.setOnClickListener( rowClickHandler );
				}
				else {
					// When check-in is not attendable the row is hidden, but the button and avatar
					// updates below still run.
					hide();
					view.setOnClickListener( null );
				}
				
				boolean checkinPossible;
				boolean checkinEnabled;
				
				Button checkinButton = (Button)view.findViewById( ResourceTranslator.getWidgetId( "row_checkin" ) );
				View textYourCheckin = view.findViewById( ResourceTranslator.getWidgetId( "row_ci_you" ) );
				
				// Already checked in: the button gives way to the "you" text and the hint is
				// hidden.
				if(getBlock().isCheckedIn() == ISocialInfo.CHECKIN_STATE_CHECKEDIN) {
					checkinButton.setVisibility( View.GONE );
					textYourCheckin.setVisibility( View.VISIBLE );
					view.findViewById( ResourceTranslator.getWidgetId( "no_checkin_info" ) ).setVisibility( View.GONE );
				}
				else {
					checkinButton.setVisibility( View.VISIBLE );
					textYourCheckin.setVisibility( View.GONE );
					
					// For example, canCheckin == CHECKIN_OR_ATTENDABLE with canCheckinNow false
					// gives possible true and enabled false, so the button is hidden and the
					// no_checkin_info hint is shown; any other canCheckin value hides both.
					checkinPossible = getBlock().canCheckin() == ISocialInfo.CHECKIN_OR_ATTENDABLE;
					checkinEnabled = checkinPossible && getBlock().canCheckinNow();

					checkinButton.setEnabled( checkinEnabled );
					checkinButton.setVisibility( checkinEnabled ? View.VISIBLE : View.GONE );
					view.findViewById( ResourceTranslator.getWidgetId( "no_checkin_info" ) ).setVisibility( checkinPossible && !checkinEnabled ? View.VISIBLE : View.GONE );
					
					AqLog.d( this, "Checkin - possible: " + checkinPossible + ", available now: " + getBlock().canCheckinNow() + ", button enabled: " + checkinEnabled );
				}
				
				// A null or empty friend array gives an empty id list; the overall count passed
				// alongside is read from the block separately.
				ArrayList<String> friendIds = new ArrayList<String>();
				ICheckinInfo[] friendCheckinInfos = getBlock().getFriendCheckins();
				if(friendCheckinInfos != null && friendCheckinInfos.length > 0) {
					for(ICheckinInfo friendCheckinInfo : friendCheckinInfos) {
						friendIds.add( friendCheckinInfo.getUserId() );
					}
				}
				
				updateSocialContent( friendIds, getBlock().getOverallCheckinCount() );
				
				// Visibility changes above can change the row's size, so the layout is marked
				// dirty before redrawing.
				setLayoutDirty();
				postInvalidate();
			}
		}
	}
	
	/**
	 * The current user's avatar is included only when the block reports CHECKIN_STATE_CHECKEDIN.
	 */
	@Override
	protected boolean shouldShowCurrentUserAvatar() {
		return getBlock().isCheckedIn() == ISocialInfo.CHECKIN_STATE_CHECKEDIN;
	}
	
	/**
	 * Clears the context read by the button handlers before the base cleanup runs.
	 */
	@Override
	protected void doCleanUp() {
		context = null;
		super.doCleanUp();
	}
}
