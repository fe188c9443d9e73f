package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

/**
 * Wrap any given android view operated by the user
 * and enfold it with a back view that provides buffering sub views to
 * enable passing scrolling up or down on focus events from this child view.<br>
 * Note: the wrapped view mustn't be part of any view hierarchy already.
 */
public class AndroidViewRowWrapper extends ADynamicListRow {

	/** the wrapped view */
	protected View view;
	/** the parent view holding the wrapped view and its edge views */
	private RelativeLayout back;

	/** the view id of the top edge of this back */
	private static final int TOP_ID = 10000002;
	/** the view id of the left edge of this back */
	private static final int LEFT_ID = 10000001;
	/** the view id of the right edge of this back */
	private static final int RIGHT_ID = 10000003;
	/** the view id of the bottom edge of this back */
	private static final int BOTTOM_ID = 10000004;

	/**
	 * Wrap any given android view operated by the user 
	 * and enfold it with a custom back view that provides buffering sub views to
	 * enable passing scrolling up or down on focus events from the child view.
	 * <br><b>Note</b>: the wrapped view mustn't be part of any view hierarchy already.
	 * @param c a context to create some temporal buffering view on
	 * @param back the view that will be the parent of the wrapped view
	 * @param v the view to wrap
	 */
	public AndroidViewRowWrapper(Context c, RelativeLayout back, View v) {
		this.back = back;
		this.view = v;
		// Edge views are placed and focus-linked by the wrapped view's id, so a view without one
		// gets a fixed id.
		if(view.getId() == View.NO_ID) {
			view.setId("arbitrary id".hashCode());
		}
		addViewToBack();
		prepareBackSpacer(c);
	}

	/**
	 * add the wrapped {@link #view} to the given {@link #back} view
	 */
	private void addViewToBack() {
		// A view already in back needs nothing added. A view with any other parent is refused.
		if(view.getParent() != back) {
			if(view.getParent() != null) {
				throw new RuntimeException("[AndroidViewWrapper] the wrapped view may not yet be part of a view-hierarchy");
			}
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The right margin keeps the view clear of the scrollbar.
			lParams.setMargins(0, 0, PluginLayout.SCROLLBAR_WIDTH, 0);
			back.addView(view, lParams);
		}
	}

	/**
	 * set-up the edge needed for pass-up-down functionality 
	 * @param c the context to create the edge views on
	 */
	private void prepareBackSpacer(Context c) {
		// Edge views are created only once per back view.
		if(back.findViewById(TOP_ID) == null) {
			int viewID = view.getId();

			// the top face
			FrameLayout layerTop = new FrameLayout(c);
			layerTop.setId(TOP_ID);
			layerTop.setFocusable(true);
			// An edge view gaining focus reports that focus left the
			// wrapped view. The direction codes are 1 up, 2 right, 3 down and 4 left.
			layerTop.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// direction: up
					if(hasFocus) unfocused((byte) 1);
				}
			});

			// Each edge view sits beside the wrapped view on its side and sends focus straight
			// back to it in the opposite direction.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ABOVE, viewID);
			layerTop.setNextFocusDownId(viewID);
			back.addView(layerTop, params);

			// the left face
			FrameLayout layerLeft = new FrameLayout(c);
			layerLeft.setId(LEFT_ID);
			layerLeft.setFocusable(true);
			layerLeft.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// direction: left
					if(hasFocus) unfocused((byte) 4);
				}
			});

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, viewID);
			layerLeft.setNextFocusRightId(viewID);
			back.addView(layerLeft, params);
			
			// the bottom face
			FrameLayout layerBottom = new FrameLayout(c);
			layerBottom.setId(BOTTOM_ID);
			layerBottom.setFocusable(true);
			layerBottom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// direction: down
					if(hasFocus) unfocused((byte) 3);
				}
			});

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, viewID);
			layerBottom.setNextFocusUpId(viewID);
			back.addView(layerBottom, params);
			
			// the right face
			FrameLayout layerRight = new FrameLayout(c);
			layerRight.setId(RIGHT_ID);
			layerRight.setFocusable(true);
			layerRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// direction: right
					if(hasFocus) unfocused((byte) 2);
				}
			});

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, viewID);
			layerRight.setNextFocusLeftId(viewID);
			back.addView(layerRight, params);
		}
	}
	
	/**
	 * pass the focus back to the container list when an edge view got focused
	 * @param type the direction in which the focus left the wrapped view
	 */
	protected void unfocused(byte type) {
		// Focus is cleared from the view only when the list takes it. Otherwise the edge view
		// keeps it.
		if(containerList != null && containerList.reclaimFocus(this, type)) {
			view.clearFocus();
		}
	}

	@Override
	public void setContainerList(DynamicListView list) {
		super.setContainerList(list);
		
		// Moving focus out of the wrapped view in any direction lands on the matching edge view,
		// which then calls unfocused.
		view.setNextFocusDownId(back.findViewById(BOTTOM_ID).getId());
		view.setNextFocusUpId(back.findViewById(TOP_ID).getId());
		view.setNextFocusLeftId(back.findViewById(LEFT_ID).getId());
		view.setNextFocusRightId(back.findViewById(RIGHT_ID).getId());
	}
	
	@Override
	public int getHeight(boolean recompute) {
		// Never less than 1, so the row does not report a zero height, e.g. before the view is
		// measured.
		return Math.max(1, view.getMeasuredHeight());
	}

	@Override
	public void setFocused(boolean focused) {
		if(focused) {
			view.requestFocus();
		} else {
			view.clearFocus();
		}
	}

	@Override
	public void setTopY(int topY) {
		super.setTopY(topY);
		// offsetTopAndBottom moves relative to the view's current position; it does not set an
		// absolute one.
		view.offsetTopAndBottom(topY - view.getTop());
	}
	
	@Override
	public boolean paint(Canvas c, int xOffset, int topY, int contentWidth, boolean moving, boolean selected) {
		// draw wrapped view's content at the row's position
		c.translate(xOffset, topY);
		view.draw(c);
		c.translate(-xOffset, -topY);
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return passOnKeyEvent(event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return passOnKeyEvent(event);
	}

	/**
	 * focus the wrapped view and dispatch the key event to it
	 * @param event the key event to pass on
	 * @return whether the event was handled
	 */
	private boolean passOnKeyEvent(KeyEvent event) {
		// If the view has been cleaned up, the event counts as handled.
		boolean handled = true;
		try {
			// make my view focused
			view.requestFocus();
			// The repaint is requested before dispatching, so the focus change shows.
			postInvalidate();
			handled = view.dispatchKeyEvent(event);
		} catch(NullPointerException e) { /* view got cleaned up */ }
		
		return handled;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean handled = true;
		try {
		postInvalidate();
		handled = view.dispatchTrackballEvent(event);
		} catch(NullPointerException e) { /* view got cleaned up */ }
		return handled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// handle touch events ourselves
		// first have our view dispatch the event and see if we need to handle this
		boolean ret = view.dispatchTouchEvent(event);
		if(ret) {
			view.requestFocus();
		} else {
			super.onTouchEvent(event);
		}
		
		return ret;
	}
	
	@Override
	protected void doCleanUp() {
		view = null;
		back = null;
	}

	@Override
	public boolean isOpaque() {
		return false;
	}

}
