/*
 * Renders the comments row of a detail screen by inflating its layout and showing the message of
 * the first comment in the content block.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.gui.content.ICommentContentBlock;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

public class CommentsBlockRenderer extends ABaseBlockRenderer  {

	/**
	 * The block is stored before the layout is attached; unlike the social renderers, no list or
	 * event is kept.
	 */
	public CommentsBlockRenderer(Context context, ViewGroup root, ICommentContentBlock block) {
		this.block = block;
		setContentView( createLayout( context ), root );
	}

	protected View createLayout( Context c ) {
		LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return vi.inflate( ResourceTranslator.getLayoutId( "aq_row_comments" ), null );
	}

	@Override
	public ICommentContentBlock getBlock() {		
		return (ICommentContentBlock)block;
	}

	/**
	 * Only comments[0] is shown; when the array is null or empty the text view is left untouched
	 * and keeps whatever it showed before.
	 */
	@Override
	protected void doUpdateAppearance() {
        IEventComment[] comments = getBlock().getComments();
        
        if(comments != null && comments.length > 0) {
        	TextView content = (TextView)view.findViewById( ResourceTranslator.getWidgetId( "row_content" ) );
        	content.setText( comments[0].getMessage() );
        }
	}
}
