/*
 * Fades a view in and out with 450 ms alpha animations and switches its enabled state and
 * visibility at the start or end of each fade. show and hide run their Runnables on the thread of
 * the view's Handler: directly when already on that thread, otherwise by posting. If the view has
 * no Handler yet, the Runnable is handed to the view's postDelayed with a 150 ms delay. The
 * showing flag turns repeated calls into no-ops until the opposite call arrives.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewFader {
	
	
	private static final long OVERLAY_FADE_TIME = 450l;
	
	protected final View view;
	/**
	 * Starts false, so hide does nothing before the first show. The view's actual visibility is
	 * never read.
	 */
	private boolean showing = false;
	
	private Handler handler;
	
	
	public ViewFader( View controlledView ) {
		view = controlledView;
		
		// May be null while the view is unattached; it is looked up again on each call until
		// found.
		handler = controlledView.getHandler();
	}


    private Animation getFadeOut( )
    {
    	AlphaAnimation fadeOut = new AlphaAnimation(1.f,0);
        fadeOut.setDuration( OVERLAY_FADE_TIME );
        // Fill-after keeps alpha at 0 after the fade. The end listener then disables the view and
        // sets it to GONE.
        fadeOut.setFillAfter( true );
        fadeOut.setFillEnabled( true );
        fadeOut.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart( Animation animation ) {}
			@Override
			public void onAnimationRepeat( Animation animation ) {}
			@Override
			public void onAnimationEnd( Animation animation ) {
				view.setEnabled( false );
				view.setVisibility( View.GONE );
			}
		});
        return fadeOut;
	}
    private Animation getFadeIn( )
    {
    	AlphaAnimation fadeIn = new AlphaAnimation(0,1.f);
        fadeIn.setDuration( OVERLAY_FADE_TIME );
        fadeIn.setFillAfter( true );
        fadeIn.setFillEnabled( true );
        fadeIn.setAnimationListener( new Animation.AnimationListener() {
			// Enabling and showing happen at the start of the fade-in so the animation is visible.
			@Override public void onAnimationStart( Animation animation ) {
				view.setEnabled( true );
				view.setVisibility( View.VISIBLE );
			}
			@Override public void onAnimationEnd( Animation animation ) {}
			@Override public void onAnimationRepeat( Animation animation ) {}
		});
        return fadeIn;
	}
    
    
    public void show() {
    	doInUIThread( shower );
    }
    
    public void hide() {
    	doInUIThread( hider );
    }
    
    
    private void doInUIThread( Runnable runnable ) {
		if( handler == null ) {
			handler = view.getHandler();
			if( handler==null ) {
				view.postDelayed( runnable, 150 );
				return;
			}
		}
		if( Thread.currentThread() == handler.getLooper().getThread() ) {
			runnable.run();
		}
		else {
			handler.post( runnable );
		}
    }
    
	private Runnable shower = new Runnable() {
		@Override
		public void run() {
	    	if( !showing ) {
	    		view.startAnimation( getFadeIn() );
	    		view.setVisibility( View.VISIBLE );
	    		showing = true;
	    	} // end if fading not already started
		}
	};

	private Runnable hider = new Runnable() {
		@Override
		public void run() {
	    	if( showing ) {
	    		view.startAnimation( getFadeOut() );
	    		// The flag is cleared as soon as the fade-out starts, so a show during the fade
	    		// starts a new fade-in.
	    		showing = false;
	    	} // end if fading not already started
		}
	};
}
