/*
 * Renders the attendance row of an event detail screen: a list of event times and, when the user
 * is online on Facebook and the event can be attended, an RSVP button, a coloured attend status
 * and the avatars of friends who are attending. Times come from the block's ranges, shown as start
 * - end, or otherwise from its single dates. They are formatted in the event's time zone and
 * capped at seven lines. Updates are skipped once doCleanUp has cleared the context.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

import java.util.ArrayList;

public class EventBlockRenderer extends ASocialBlockRenderer {
	
	/**
	 * Upper bound on lines in the timing text; with 10 ranges only the first 7 are listed.
	 */
	private static final int MAX_DATE_LINES = 7;
	/**
	 * Status colours for yes, no and maybe answers; any other state keeps the text view's current
	 * colour.
	 */
	private static final int TEXT_COLOR_ATTEND_YES = Color.argb( 255, 0, 210, 0 );
	private static final int TEXT_COLOR_ATTEND_NO = Color.RED;
	private static final int TEXT_COLOR_ATTEND_MAYBE = Color.BLUE;
	
	/**
	 * Asks the hosting Activity to show the dialog with this fixed id, so the context must be an
	 * Activity.
	 */
	protected OnClickListener rsvpButtonHandler = new OnClickListener()  {
		public void onClick(View v) {
			((Activity)context).showDialog( 657 );			
		}
	};

	public EventBlockRenderer( Context c, DynamicListView list, ViewGroup rootView, IEventContentBlock block, IPushEvent event ) {
		super( event, c , list);
		this.block = block;
		setContentView( createLayout( c ), rootView );	
	}

	/**
	 * Inflates the attend row, wires the row and RSVP handlers, and keeps the avatar container in
	 * the inherited friendAvatars field.
	 */
	protected View createLayout( Context c ) {
		LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        View result = vi.inflate( ResourceTranslator.getLayoutId( "aq_row_attend" ), null );
        result.setOnClickListener( rowClickHandler );
		
		View rsvpButton = result.findViewById( ResourceTranslator.getWidgetId( "row_rsvp" ) );
		rsvpButton.setOnClickListener( rsvpButtonHandler );
		
		this.friendAvatars = (LinearLayout)result.findViewById( ResourceTranslator.getWidgetId( "row_avatar_container" ));
        
		return result;
	}

	@Override
	protected void doUpdateAppearance() {
		if(context != null) {
			TextView dateDetails = (TextView)view.findViewById( ResourceTranslator.getWidgetId( "row_dates" ) );
			// Without timing info, a default string replaces the dates.
			if (((IEventContentBlock)block).hasTimingInfo()) {
				dateDetails.setText( buildTimingText() );
			} else {
				dateDetails.setText( ResourceTranslator.getString( context, "details_row_attend_content_default" ) );
			}
			
			ISocialController socialCtrl = PushPluginController.instance().getSocialController();
			
			// Both conditions must hold for the social part. Otherwise the social section and the
			// RSVP button are hidden and row clicks are turned off.
			if (socialCtrl.getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE && getBlock().canAttend() == ISocialInfo.CHECKIN_OR_ATTENDABLE) {	
				view.findViewById( ResourceTranslator.getWidgetId( "row_content_social" ) ).setVisibility( View.VISIBLE );	
				view.findViewById( ResourceTranslator.getWidgetId( "row_rsvp" ) ).setVisibility( View.VISIBLE );
				
				view.setOnClickListener( rowClickHandler );
				
				Button rsvpButton = (Button)view.findViewById( ResourceTranslator.getWidgetId( "row_rsvp" ) );
				rsvpButton.setEnabled( getBlock().canAttend() == ISocialInfo.CHECKIN_OR_ATTENDABLE );
				
				TextView attendText = (TextView)view.findViewById( ResourceTranslator.getWidgetId( "row_attend_status" ) );
				byte attendState = getBlock().isAttended();
				
				// ATTEND_STATE_UNSET and any unlisted state clear the text; UNSET also hides the
				// view below.
				switch (attendState) {
					case ISocialInfo.ATTEND_STATE_ATTENDING:
						attendText.setText( ResourceTranslator.getStringId( "details_row_attend_type_yes" ) );
						attendText.setTextColor( TEXT_COLOR_ATTEND_YES );
						break;
					case ISocialInfo.ATTEND_STATE_NOT_ATTENDING:
						attendText.setText( ResourceTranslator.getStringId( "details_row_attend_type_no" ) );
						attendText.setTextColor( TEXT_COLOR_ATTEND_NO );
						break;
					case ISocialInfo.ATTEND_STATE_MAYBE_ATTENDING:
						attendText.setText( ResourceTranslator.getStringId( "details_row_attend_type_maybe" ) );
						attendText.setTextColor( TEXT_COLOR_ATTEND_MAYBE );
						break;
					default:
						attendText.setText( "" );
						break;
				}
				
				if(attendState == ISocialInfo.ATTEND_STATE_UNSET) {
					attendText.setVisibility( View.GONE );
				}
				else {
					attendText.setVisibility( View.VISIBLE );
				}
				
				// Only friends with an attending answer are listed, and the count passed along is
				// the ATTENDING total, so both describe the same group.
				ArrayList<String> friendIds = new ArrayList<String>();
				IAttendInfo[] friendAttendInfos = getBlock().getFriendAttendInfos();
				if(friendAttendInfos != null && friendAttendInfos.length > 0) {
					for(IAttendInfo friendAttendInfo : friendAttendInfos) {
						if(friendAttendInfo.getAttendType() == ISocialInfo.ATTEND_STATE_ATTENDING)
							friendIds.add( friendAttendInfo.getUserId() );
					}
				}
				
				updateSocialContent( friendIds, getBlock().getAttendCount( ISocialInfo.ATTEND_STATE_ATTENDING ) );
			}
			else {
				view.findViewById( ResourceTranslator.getWidgetId( "row_content_social" ) ).setVisibility( View.GONE );	
				view.findViewById( ResourceTranslator.getWidgetId( "row_rsvp" ) ).setVisibility( View.GONE );
				view.setOnClickListener( null );
			}
			
			postInvalidate();
		}
	}
	
	/**
	 * Ranges take priority: when there is at least one, the dates are ignored. Three ranges give
	 * "s0 - e0\ns1 - e1\ns2 - e2" with no trailing newline, and when both arrays are empty the
	 * result is an empty string.
	 */
	private String buildTimingText() {
		StringBuilder ret = new StringBuilder();
		IEventContentBlock b = (IEventContentBlock) block;
        long[][] ranges = b.getRanges();
        String timeZoneId = event.getTimeZone();
		if (ranges.length > 0) {
			appendRangeText( ret, ranges[0], timeZoneId );
			int lines = Math.min( ranges.length, MAX_DATE_LINES );
			for (int i = 1; i < lines; i++) {
				ret.append( '\n' );
				appendRangeText( ret, ranges[i], timeZoneId );
			}
		} else if (b.getDates().length > 0) {
			ret.append( Utilities.getDateTimeString( context.getApplicationContext(), b.getDates()[0], timeZoneId ) );
			int lines = Math.min( b.getDates().length, MAX_DATE_LINES );
			for (int i = 1; i < lines; i++) {
				ret.append( '\n' ).append( Utilities.getDateTimeString( context.getApplicationContext(), b.getDates()[i], timeZoneId ) );
			}
		}
		return ret.toString();
	}

	/**
	 * Each range holds its start at index 0 and its end at index 1, and both are formatted with
	 * the same time zone.
	 */
	private void appendRangeText(StringBuilder b, long[] range, String timeZoneId) {
		b.append(
				Utilities.getDateTimeString( context.getApplicationContext(), range[0], timeZoneId ) )
				.append( " - " )
				.append(Utilities.getDateTimeString(
						context.getApplicationContext(), range[1], timeZoneId ) );
	}

	@Override
	public IEventContentBlock getBlock() {
		return (IEventContentBlock)block;
	}
	
	/**
	 * The current user's avatar is included only when their own answer is attending.
	 */
	@Override
	protected boolean shouldShowCurrentUserAvatar() {
		return getBlock().isAttended() == ISocialInfo.ATTEND_STATE_ATTENDING;
	}
	
	/**
	 * Clears the context first, which turns later doUpdateAppearance calls into no-ops.
	 */
	@Override
	protected void doCleanUp() {
		context = null;
		super.doCleanUp();
	}
}
