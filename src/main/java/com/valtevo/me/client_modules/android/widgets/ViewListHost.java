/*
 * A focusable View with no background that hands drawing, key, touch, trackball and size-change
 * events to a DynamicListView set through setList. Input returns false when no list is set.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class ViewListHost extends View implements IDynamicListHost {
	
	private DynamicListView list;
	
	
	public ViewListHost( Context context ) {
		super( context );
		// No background is drawn, so the list's onDraw paints everything. Being focusable lets key
		// events reach this view.
		setBackgroundDrawable( null );
		setFocusable( true );
	}
	
	/**
	 * Posts the given runnable for execution within the host's execution thread.
	 * @param runnable arbitrary code to execute asynchronously, thread-safe
	 */
	@Override
	public void runInUiThread( Runnable runnable ) {
		post( runnable );
	}
	
	@Override
	public void cleanUp() {
		list = null;
	}
	
	@Override
	public void setList( DynamicListView dynamicListView ) {
		list = dynamicListView;
	}
	
	@Override
	protected void onDraw( Canvas canvas ) {
		// The list draws at the origin of this view.
		if( list != null )
			list.onDraw( canvas, 0, 0 );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		return( list!=null ) ?  list.onKeyDown( keyCode, event ) : false;
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		return( list!=null ) ?  list.onKeyUp( keyCode, event ) : false;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		boolean onTouchEvent = false;
		if( list!= null ) {
			// The redraw is requested before the list handles the event, so every touch delivered
			// while a list is set leads to a redraw.
			postInvalidate();
			onTouchEvent = list.onTouchEvent( event );
		}
		return onTouchEvent;
	}
	
	@Override 
	public boolean onTrackballEvent( MotionEvent event ) {
		return( list!=null ) ?  list.onTrackballEvent( event ) : false;
	}

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        // Without a list, size changes are ignored, and a list set later is not told the current
        // size.
        if( list != null )
            list.onSizeChanged( w, h, oldw, oldh );
    }
	
    @Override
    public void reclaimFocus() {
        requestFocus();
    }
    
    @Override
    public void bringToFront() {
        super.bringToFront();
    }
}
