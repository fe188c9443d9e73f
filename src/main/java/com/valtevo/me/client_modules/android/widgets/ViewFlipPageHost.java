/*
 * A plain View that hosts one FlipView.IFlipPage. It forwards drawing, key, touch and trackball
 * input to the page and answers the page's host queries with this view's own geometry. Redraw
 * requests from the page or from invalidation listeners use postInvalidate. Dragging to a
 * neighbour page returns false here.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class ViewFlipPageHost extends View implements IFlipPageHost, IInvalidationListener {
	private FlipView.IFlipPage page;
	
	
	public ViewFlipPageHost( Context context ) {
		super( context );
	}
	
	/**
	 * Posts the given runnable for execution within the host's execution thread.
	 * @param runnable arbitrary code to execute asynchronously, thread-safe
	 */
	@Override
	public void runInUiThread( Runnable runnable ) {
		post( runnable );
	}
	
	public void cleanUp() {
		// Lets the page release its resources and then drops the reference, after which drawing
		// and input do nothing.
		if( page != null )
			page.cleanUp();
		page = null;
	}
	
	public void setPage( FlipView.IFlipPage flipPage ) {
		page = flipPage;
		// Registers this view as the page's host so the page can call back for invalidation and
		// size queries.
		page.setParentingPageHost( this );
	}
	
	@Override
	protected void onDraw( Canvas canvas ) {
		if( page != null )
			page.paint( canvas, 0 );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Results of -3 or lower count as not handled, as does having no page.
		return( page!=null &&  page.handleKeyInput( keyCode, event )>-3 );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		if( page!= null )
			page.handleTouchEvent( event );
		// Touches are always reported as consumed, even with no page, so the gesture's later
		// events keep coming to this view.
		return true;
	}
	
	@Override 
	public boolean onTrackballEvent( MotionEvent event ) {
		// Without a page, trackball input goes to View's default handling.
		return( page!=null ) ? page.handleTrackBallInput(event)>-3 : super.onTrackballEvent(event);
	}

	@Override
	public void invalidateMe( FlipView.IFlipPage page ) {
		postInvalidate();
	}

    @Override
    public boolean dragToNeighbourPage( FlipView.IFlipPage page, FlipView.IDragable interactionButton, int screenX, int screenY, boolean right ) {
        return false;
    }

    @Override
    public int getMyTop( FlipView.IFlipPage moveButtonView ) {
        // getTop and getBottom are relative to the parent. The page argument is ignored.
        return getTop();
    }

    @Override
    public int getMyBottom( FlipView.IFlipPage moveButtonView ) {
        return getBottom();
    }

    @Override
    public int getMyWidth( FlipView.IFlipPage page ) {
        return getWidth();
    }

	@Override
	public int getMyHeight( FlipView.IFlipPage aScrollPage ) {
		return getHeight();
	}

	@Override
	public void invalidated() {
		postInvalidate();
	}

	@Override
	public void invalidateInMyCoordinates( int left, int top, int right, int bottom ) {
		invalidate( left, top, right, bottom );
	}
}
