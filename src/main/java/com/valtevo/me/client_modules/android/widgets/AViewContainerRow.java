package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

/**
 * A dynamic list row class to be extended with concrete rows wrapping a view object, e.g. a TextView
 * for non-ideally-clickable List entries
 */
public abstract class AViewContainerRow extends AAnimatedRow {

	/** the paint used to draw the view texture */
	private static final Paint texturePaint = new Paint();

	//additional fields
	/** the measured height of the wrapped view */
	protected int viewHeight = -1;

	/** the view to display in the row */
	protected View view;
	/** the click handler */
	protected ContainerRowClickListener rowClickHandler = new ContainerRowClickListener();
	/** a texture representing the wrapped view, used to allow for smoother animations */
	private Bitmap viewTexture;
	/** a value to keep track of wether this row has alread been marked as selected,
	 * so the view can be updated accordingly */
	protected boolean wasSelected = false;
	/** the view containing this row's views */
	private ViewGroup rootView;
	
	/** the height of the root view at the time the content view was set */
	private int rootHeight;
	
	/** the last top location used to paint this row */
	private int lastPaintTop;

	
	/**
	 * Stays -1 until measureViewTexture has run during a layout pass.
	 */
	@Override
	protected int getContentHeight() {
		return viewHeight;
	}

	/**
	 * Set this row's content view
	 * (basic row content) <br>
	 * Call this method inside your subclass' contructors.
	 * @param content the content view of this row (e.g. a TextView, Button etc.)
	 * @param rootView the view group the content view is added to
	 */
	protected void setContentView(View content, ViewGroup rootView) {
		this.view = content;

		// The drawing cache supplies viewTexture in paintViewTexture, and its background color is
		// what shows the selection state.
		view.setDrawingCacheEnabled(true);
		view.setDrawingCacheBackgroundColor(PluginColors.background);

		// lets us get clicks on our {@link #view}
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press marks the row touched only when a click listener is set. Moves keep the
				// current state, and any other action clears it. Returning true consumes every
				// event, so the view's own click handling never runs and clicks are fired from
				// onTouchEvent instead.
				if (rowClickHandler.actualListener != null
						&& event.getAction() == MotionEvent.ACTION_DOWN)
					setNowTouched(true);
				else if (event.getAction() != MotionEvent.ACTION_MOVE)
					setNowTouched(false);
				
				return true;
			}
		});
		this.rootView = rootView;
		rootView.addView(content);

		// Taken once here and later used as the height hint when measuring. It is 0 if the root
		// has not been laid out yet.
		rootHeight = rootView.getHeight();
		
		// The view stays hidden in the root because the row paints it itself, either from the
		// texture or by drawing it directly.
		content.setVisibility(View.GONE);
		// optional post-processing
		onPostSetContentView();
		// Forces the next layout pass to measure the new view.
		layoutDirty = true;
	}

	/**
	 * Optional post-processing hook, called after {@link #setContentView(View, ViewGroup)} concluded.
	 */
	protected void onPostSetContentView() {}

	@Override
	protected void doLayout(int rowWidth) {
		layoutViewTexture(rowWidth);
	}

	@Override
	protected boolean doPaint(Canvas c, int xOffset, int topY, int contentWidth, boolean moving, boolean selected) {
		// Remembered so that onTouchEvent can turn list coordinates into view coordinates.
		lastPaintTop = topY;
		
		// mark the view as selected
		if (touched || selected) {
			// The background changes only on a transition, so the view is invalidated once per
			// change rather than on every paint.
			if (!wasSelected) {
				view.setDrawingCacheBackgroundColor(PluginColors.selectionColor);
				view.invalidate();
				wasSelected = true;
			}
		} else {
			if (wasSelected) {
				view.setDrawingCacheBackgroundColor(PluginColors.background);
				view.invalidate();
				wasSelected = false;
			}
		}
		
		paintViewTexture();

		// The drawing cache can be null or recycled. In that case the view is drawn directly with
		// the same background colors.
		if (viewTexture != null && !viewTexture.isRecycled()) {
			c.drawBitmap(viewTexture, xOffset, topY, texturePaint);
			drawSeparator(c, xOffset, topY, contentWidth);
		} else {
			// no texture available: draw the view directly
			c.save(Canvas.ALL_SAVE_FLAG);
			// Clipped to the row so the view cannot draw over neighbouring rows.
			c.clipRect(xOffset, topY, xOffset + contentWidth, topY + getHeight(false));
			
			c.drawColor(((touched || selected) ? PluginColors.selectionColor : PluginColors.background));
			c.translate(xOffset, topY);
			view.draw(c);
			c.restore();
			drawSeparator(c, xOffset, topY, contentWidth);
		}

		return false;
	}


	/**
	 * measure the view with the given maximum width and update {@link #viewHeight}
	 * @param width the maximum width of the view
	 */
	protected void measureViewTexture(int width ) {
		// AT_MOST lets the view be narrower than the row. The height is unconstrained, so the view
		// picks its own height.
		int widthSpecification = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
		int heightSpecification = View.MeasureSpec.makeMeasureSpec(rootHeight, View.MeasureSpec.UNSPECIFIED);
		
		view.measure(widthSpecification, heightSpecification);
		int nuViewHeight = view.getMeasuredHeight();
		// Only a changed height sets layoutDirty. An unchanged measurement leaves the flag as it
		// was.
		layoutDirty |= viewHeight != nuViewHeight;
		viewHeight = nuViewHeight;
	}

	/**
	 * measure and layout the view with the given width 
	 * @param width the maximum width of the view
	 */
	protected void layoutViewTexture (int width) {
		measureViewTexture(width);
		
		// lay out the view at the origin with its measured size
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

	}

	/**
	 * update the viewTexture from the view's drawing cache
	 */
	protected void paintViewTexture() {
		// With the drawing cache enabled, an invalidated view rebuilds its cache here, which picks
		// up selection color changes.
		viewTexture = view.getDrawingCache();
	}

	/**
	 * submit that there has been a major content-change
	 * (call this method either from the UI thread or from code that follows with a
	 *  {@link #postInvalidate()} call.
	 */
	protected void scheduleTextureRefresh() {
		layoutDirty = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (view != null) {
			int action = event.getAction();

			// the touch support of the view relies on the passed event
			// to be relative to the view's top-left corner,
			// so correct this by changing the event's values.
			float newY = event.getY() - lastPaintTop;
			float newX = event.getX();

			// A copy is moved so the caller's event keeps its coordinates.
			MotionEvent translatedEvent = MotionEvent.obtain(event);
			translatedEvent.setLocation(newX, newY);

			if (action == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();

				touchDownTime = System.currentTimeMillis();
			}
			
			// Dragging beyond click range clears the touched state, so a later up does not click.
			if (action == MotionEvent.ACTION_MOVE && !countsAsClick(event)) {
				setNowTouched(false);
			}
			// Clicks fire here because the touch listener on the view consumes events before the
			// view's own click handling.
			if (touched && action == MotionEvent.ACTION_UP) {
				if (countsAsClick(event)) {
					view.performClick();
				}
			}

			view.dispatchTouchEvent(translatedEvent);
			translatedEvent.recycle();

		}
		// The event is always reported as not handled, even after a click.
		return false;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return view.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return view.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return view.dispatchTrackballEvent(event);
	}

	@Override
	protected void doCleanUp() {
		// Removes the view from the root it was added to in setContentView, then drops all
		// references.
		if (view != null && rootView != null) {
			rootView.removeView(view);
		}
		view = null;
		viewTexture = null;
		rootView = null;
		rowClickHandler = null;
	}

	@Override
	public void postInvalidate() {
		scheduleTextureRefresh();
		// Marks the texture for refresh before requesting the repaint.
		super.postInvalidate();
	}

	@Override
	public void setRowClickListener(final IRowClickListener nuListener) {
		if (nuListener == null) {
			rowClickHandler.actualListener = null;
			view.setOnClickListener(null);
		} else {
			rowClickHandler.actualListener = nuListener;
			view.setOnClickListener(rowClickHandler);
		}
	}

	/**
	 * wrap the {@link IRowClickListener} and pass this subclass of 
	 * {@link View.OnClickListener} as actual listener of the wrapped view 
	 */
	private class ContainerRowClickListener implements View.OnClickListener {

		/** the actual listener that we will pass the clicked event to */
		public IRowClickListener actualListener;

		@Override
		public void onClick(View view) {
			if (actualListener != null)
				actualListener.onClicked(AViewContainerRow.this);
		}
	}
}
