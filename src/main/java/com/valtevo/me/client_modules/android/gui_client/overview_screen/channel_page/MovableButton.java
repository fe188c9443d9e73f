package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.android.widgets.Interpolators;

/**
 * Base class for a simple button for the grid view.
 * Movable buttons have an animated coordinate system for the smooth reordering animations.
 *
 */
public abstract class MovableButton implements FlipView.IDragable
{
	//############## Attributes #######################

	private static Rect tempClipBounds = new Rect();

	/** current location of the button, relative to the paint offset */
	protected Point currentLocation = new Point();

	/** interpolators, used for smoothly going to new X and Y location */
	protected Interpolators.Interpolator xInterpolator;
	protected Interpolators.Interpolator yInterpolator;


	protected Utilities.Size size = new Utilities.Size();
	protected boolean pressed = false;

	/** whether this button is enabled and should be rendered and clickable */
	protected boolean enabled = true;

	//####### Interfaces ############################

	protected IMovableButtonOnClickListener onClickListener;

	public void setOnClickListener( IMovableButtonOnClickListener onClickListener)
	{
		this.onClickListener = onClickListener;
	}


	private IInvalidationListener invalidatedListener;

	public void setOnInvalidatedListener( IInvalidationListener nuInvalidationlistener)
	{
		invalidatedListener = nuInvalidationlistener;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Return whether this button is currently enabled and rendered/clickable.
	 * Note: this is not equal to can this button be dragged!
	 * @return
	 */
	public boolean getEnabled()
	{
		return enabled;
	}

	//############### Methods ####################

	/**
	 * Indicator for the ability to delete this button by dragging it down onto the delete symbol
	 * @return
	 */
	public boolean isRemovable()
	{
		return false;
	}

	/**
	 * Do whatever we have to do when this button is clicked
	 */
	void clicked()
	{
		if( onClickListener != null)
		{
			// The click sound plays only when a listener is set, so buttons without one stay
			// silent.
			ValtevoActivity.playClickSound();
			onClickListener.onClick(this);
		}
	}


	/**
	 * Sets the target location for this button, to which this button animates smoothly within half a second.
	 * @param nanoTime Current time, the start of the animation.
	 * @param nuX
	 * @param nuY
	 */
	void setTargetLocation( long nanoTime, int nuX, int nuY)
	{
		// A new animation starts only when the target changes. Retargeting mid-animation starts
		// from the current interpolated value, so the motion stays continuous. 500000000 ns is
		// half a second.
		if( (xInterpolator == null && nuX != currentLocation.x) ||
			(xInterpolator != null && xInterpolator.getEndY() != nuX))
		{
			xInterpolator = new Interpolators.HyperbelInterpolator(
							xInterpolator == null	? currentLocation.x
													: xInterpolator.getValue( nanoTime),
							nuX,
							nanoTime,
							nanoTime + 500000000);
		}
		if( (yInterpolator == null && nuY != currentLocation.y) ||
				(yInterpolator != null && yInterpolator.getEndY() != nuY))
		{
			yInterpolator = new Interpolators.HyperbelInterpolator(
							yInterpolator == null	? currentLocation.y
													: yInterpolator.getValue( nanoTime),
							nuY,
							nanoTime,
							nanoTime + 500000000);
		}
	}

	/**
	 * Sets the current location of this button.
	 *
	 * @param nuX
	 * @param nuY
	 */
	protected void setCurrentLocation( int nuX, int nuY)
	{
		// Dropping both interpolators cancels any running animation, so the button jumps straight
		// to the new location.
		xInterpolator = null;
		yInterpolator = null;
		currentLocation.x = nuX;
		currentLocation.y = nuY;
	}

	/**
	 * Sets the size of this movable button.
	 * @param nuSize
	 */
	protected void setSize(Utilities.Size nuSize)
	{
		// Fields are copied, so the caller may reuse its Size object afterwards.
		size.width = nuSize.width;
		size.height = nuSize.height;
	}

	/**
	 * Sets the pressed property of this movable button.
	 * @param pressed
	 */
	protected void setPressed(boolean pressed)
	{
		this.pressed = pressed;
	}

	//#################### Paint Methods ##########################

	/**
	 * This method checkes if the button is inside the clip bounds of c, and if so repaints, altered by the offset.
	 * @param c
	 * @param offset
	 * @return true if the paint should be invalidated again, according to interpolator states.
	 */
	public boolean paint( Canvas c, Point offset, long nanoTime)
	{
		// handle animations
		boolean needsInvalidation = progressAnimation( nanoTime);
		// check if inside clipbounds and call paint
		if( shouldPaint( c, offset, nanoTime))
			doPaint( c, offset);
		return needsInvalidation;
	}

	/**
	 * Handle animation updates
	 *
	 * @return true if this button has changed and needs repainting
	 */
	private boolean progressAnimation( long nanoTime)
	{
		// Animation advances even for buttons outside the clip, so they still reach their target.
		// The result is true on the frame that finishes an animation, which forces one more
		// repaint at the final position.
		boolean ret = false;
		if( xInterpolator != null)
		{
			currentLocation.x = (int) xInterpolator.getValue( nanoTime);
			if( nanoTime >= xInterpolator.getEndX())
				xInterpolator = null;
			ret = true;
		}
		if( yInterpolator != null)
		{
			currentLocation.y = (int) yInterpolator.getValue( nanoTime);
			if( nanoTime >= yInterpolator.getEndX())
				yInterpolator = null;
			ret = true;
		}
		return ret;
	}

	/**
	 * Check wheter this button is inside the clip bounds.
	 * @param c
	 * @param offset
	 * @return true if it should be painted.
	 */
	protected boolean shouldPaint( Canvas c, Point offset, long nanoTime)
	{
		// tempClipBounds is static and shared by every button, so two concurrent paints would
		// overwrite each other's bounds.
		if( c.getClipBounds(tempClipBounds))
		{
			int yPos = offset.y + currentLocation.y;
			int xPos = offset.x + currentLocation.x;
			// The comparisons treat the clip as half-open: a button that only touches an edge is
			// not painted.
			if( yPos >= tempClipBounds.bottom)
				return false;
			if( yPos + size.height <= tempClipBounds.top)
				return false;
			if( xPos + size.width <= tempClipBounds.left)
				return false;
			if( xPos >= tempClipBounds.right)
				return false;
			return true;
		}
		// getClipBounds returns false for an empty clip, and then nothing is drawn.
		return false;
	}

	/**
	 * The main paint methods. It is only called if the button is inside the clipbounds of the canvas.
	 *
	 * @param c
	 * @param offset
	 * @return
	 */
	protected abstract boolean doPaint( Canvas c, Point offset);


	/**
	 * Marks this item as dirty and notifies the invalidation listener.
	 */
	public void invalidate()
	{
		// The subclass updates its state before the listener is notified, so any repaint it
		// triggers sees the new state.
		doInvalidate();
		notifyInvalidationListener();
	}



	/**
	 * Subclass specific code to invalidate the item.
	 * This can include a repainting of the content.
	 */
	protected abstract void doInvalidate();


	/**
	 * Notify the invalidation listener that we have changed.
	 */
	protected void notifyInvalidationListener()
	{
		if( invalidatedListener != null)
			invalidatedListener.invalidated();
	}




	/**
	 * Release any resources held by this button
	 * (e.g. service events..)
	 */
	public void cleanUp()
	{
		// Listeners are cleared before doCleanUp, so invalidations raised during subclass cleanup
		// reach no one.
		invalidatedListener = null;
		onClickListener = null;
		doCleanUp();
	}

	/**
	 * Subclass specific cleanup method. Called from cleanup.
	 * Probably set all references to null here.
	 */
	protected abstract void doCleanUp();

	/**
	 * Get a button specific description string.
	 * @return
	 */
	public abstract String getAccessibilityString();

}
