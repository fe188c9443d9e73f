/*
 * Renders a text row of a detail screen, optionally with a first thumbnail picture and an action
 * icon. An appearance update sets the block's text and asks the picture controller for the first
 * thumbnail, passing this renderer as listener, and draws the thumbnail once it has loaded. Until
 * then, pictureChanged posts another update. setAction builds the action's intent and makes the
 * row clickable, and doCleanUp detaches the picture listener and clears every reference.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.ITextAndPicturesContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ITextContentBlock;

public class DetailsBlockRenderer extends ABaseBlockRenderer implements IPictureChangedListener {
	
	/**
	 * URL last passed to getPicture, kept so doCleanUp can detach this listener from the same
	 * picture.
	 */
	private String requestedPicUrl = null;
	private IAction action;
	private Intent actionIntent;
	private DetailScreen context;
	private IPushEvent event;
	
	/**
	 * A row click first reports the action to DetailScreen, then starts the prepared intent. After
	 * doCleanUp, or without an action, both are null and the click does nothing.
	 */
	protected ADynamicListRow.IRowClickListener rowClickHandler = new ADynamicListRow.IRowClickListener() {
		public void onClicked(IDynamicListRow clickedRow) {
			if( context != null && actionIntent != null ) {
				context.actionSelected(action);
				context.startActivity( actionIntent );
			}
		}
	};

	public DetailsBlockRenderer( DetailScreen context, ViewGroup rootView, IPushEvent event ) {
		this.context = context;
		this.event = event;
		setContentView( createLayout( context ), rootView );
	}

	protected View createLayout( Context c ) {
		LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return vi.inflate( ResourceTranslator.getLayoutId( "aq_row_details" ), null );
	}
	
	/**
	 * Re-runs the appearance update through postUpdateAppearance so that a finished picture gets
	 * drawn.
	 */
	public void pictureChanged(ILoadedPicture picture) {
		postUpdateAppearance();
	}

	@Override
	public ITextContentBlock getBlock() {		
		return (ITextContentBlock)block;
	}

	@Override
	protected void doUpdateAppearance() {
		if(view != null && block != null) {
	        TextView content = (TextView)view.findViewById( ResourceTranslator.getWidgetId( "row_content" ) );
	        content.setText( getBlock().getText() );
	        
	        if(block.getType() == IContentBlock.TYPE_TEXT_AND_PICTURES) {
	        	ITextAndPicturesContentBlock pictureBlock = (ITextAndPicturesContentBlock) block;
	        	
	        	String[] thumbnailUrls = pictureBlock.getThumbnailUrls();
	        	
	        	if(thumbnailUrls != null && thumbnailUrls.length > 0) {
	        		requestedPicUrl = thumbnailUrls[0];
	        		ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture( requestedPicUrl, this );
	        		
	        		// A picture that is still loading leaves the thumbnail as it is; once it has
	        		// finished, the bitmap is shown and this renderer stops listening.
	        		if(picture.hasFinishedLoading()) {
	        			ImageView picView = (ImageView)view.findViewById( ResourceTranslator.getWidgetId( "row_thumb_1" ) );
	        			picView.setImageBitmap((Bitmap)picture.picture());
	        			picView.setVisibility( View.VISIBLE );
	        			picture.removePictureChangedListener(this);
	        		}
	        	}
	        	else {
	        		// A text-and-pictures block without thumbnails hides the thumbnail view; plain
	        		// text blocks never touch it.
	        		View row_image = view.findViewById( ResourceTranslator.getWidgetId( "row_thumb_1" ) );
	        		row_image.setVisibility( View.GONE );
	        	}
	        }
	        
	        // The action icon is shown only when setAction was given a non-null action.
	        View row_image = view.findViewById( ResourceTranslator.getWidgetId( "row_image" ) );
	        if( action != null ) {
	        	((ImageView)row_image).setImageResource( ActionRenderingHelperFactory.getIcon( action ) );
		        row_image.setVisibility( View.VISIBLE );
	        }
	        else {
	        	row_image.setVisibility( View.GONE );
	        }
	        
	        postInvalidate();
		}
	}

	@Override
	protected void doCleanUp() {
		super.doCleanUp();
		
		if(requestedPicUrl != null)
			PushPluginController.instance().getPictureController().getPicture(requestedPicUrl).removePictureChangedListener(this);
		
		action = null;
		actionIntent = null;
		event = null;
		requestedPicUrl = null;
		context = null;
	}

	/**
	 * The intent is built from the context and event fields as they are at this moment, and both
	 * are null after doCleanUp. updateAppearance then refreshes the action icon.
	 */
	public void setAction(IAction action) {
		this.action = action;
		
		if(this.action != null) {
			actionIntent = ActionRenderingHelperFactory.getIntent( this.action, context, event );
			setRowClickListener( rowClickHandler );
		}
		else {
			actionIntent = null;
			setRowClickListener( null );
		}	
		
		updateAppearance();
	}
	
	public IAction getAction() {
		return this.action;
	}
}
