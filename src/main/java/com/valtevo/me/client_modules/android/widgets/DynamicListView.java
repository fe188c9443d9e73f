package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityGateway;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A dynamic list
 * 
 */
public class DynamicListView {
	protected ArrayList<IDynamicListRow> rows;
	private IDynamicListHost host;
	private Interpolators.Interpolator flingSpeedInterpolator;
	private static final int ANIMATION_INTERVAL = 25;

	/** The currently focused row */
	private int currentFocusRow = -1;

	/**
	 * Creates a new instance
	 * 
	 * @param host
	 */
	public DynamicListView(IDynamicListHost host) {
		this.host = host;
		host.setList(this);
		// Field initializers have already run, so fadeColor is white here. rows is only assigned
		// further down.
		setFadeColor(fadeColor);
		scrollBarBackPaint = new Paint();
		scrollBarBackPaint.setColor(PluginColors.scrollbar_Background);
		scrollBarBackPaint.setStyle(Paint.Style.FILL);
		scrollBarThumbPaint = new Paint();
		scrollBarThumbPaint.setColor(PluginColors.scrollbar_Thumb);
		scrollBarThumbPaint.setStyle(Paint.Style.FILL);
		// Each shadow fades from the opaque color to the same RGB with alpha 0.
		int[] shadowColors = { PluginColors.shadowColorDeep, Color.argb(0, Color.red(PluginColors.shadowColorDeep),
				Color.green(PluginColors.shadowColorDeep), Color.blue(PluginColors.shadowColorDeep)) };
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);

		shadowColors = new int[] { PluginColors.shadowColorLight,
				Color.argb(0, Color.red(PluginColors.shadowColorLight), Color.green(PluginColors.shadowColorLight),
						Color.blue(PluginColors.shadowColorLight)) };
		contentShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);

		rows = new ArrayList<IDynamicListRow>(0);
		emptyMessagePaint.setAntiAlias(true);
		pullDownPadding = PluginLayout.SHADOW_WIDTH_DEEP;
	}

	/** Padding around the pull down content */
	private int pullDownPadding;
	/** The content shown above the first row when the list is pulled down */
	private AFrameRenderBlock pullDownContent;
	/** The background behind the pull down content */
	private ADrawable pullDownBackground = new ColorDrawable(PluginColors.background);
	/** The background of the list */
	private IDrawable background = new ColorDrawable(Color.WHITE);

	/**
	 * Sets the background to paint
	 * 
	 * @param background
	 */
	public void setBackground(IDrawable background) {
		this.background = background;
		postInvalidate();
	}

	/**
	 * Stops a currently performed fling animation
	 */
	public void stopFlinging() {
		this.flingSpeedInterpolator = null;
	}

	/**
	 * Adds a new row in the calling thread.
	 * 
	 * @param toAdd
	 */
	public void addRowSynch(IDynamicListRow toAdd) {
		new RowAddAgent(toAdd).run();
	}

	/**
	 * Adds a new row in the calling thread.
	 * 
	 * @param toAdd
	 *            the new row
	 * @param position
	 *            the position where to add the row
	 */
	public void addRowSynch(IDynamicListRow toAdd, int position) {
		new RowAddAgent(toAdd, position).run();
	}

	private class RowAddAgent implements Runnable {
		private final IDynamicListRow toAdd;
		private int position = -1;

		public RowAddAgent(IDynamicListRow toAdd) {
			this.toAdd = toAdd;
		}

		public RowAddAgent(IDynamicListRow toAdd, int position) {
			this(toAdd);
			this.position = position;
		}

		public void run() {
			if (toAdd != null) {
				synchronized (rows) {
					toAdd.setContainerList(DynamicListView.this);
					if (position == -1) {
						// -1 means append; this expression always equals rows.size().
						position = rows.size() != 0 ? rows.size() : 0;
					}
					// The new row is placed directly below its predecessor. The position must be
					// within 0..size, or get() or add() throws IndexOutOfBoundsException.
					if (rows.size() < 1 || position == 0) {
						toAdd.setTopY(0);
					} else {
						toAdd.setTopY(rows.get(position - 1).getBottomY());
					}
					rows.add(position, toAdd);
				}

				postInvalidate();
			}
		}
	}

	/**
	 * Removes a row in the calling thread.
	 * 
	 * @param row
	 *            the row to remove
	 */
	public void removeRowSynch(IDynamicListRow row) {
		new RowRemoveAgent(row).run();
	}
	
	private class RowRemoveAgent implements Runnable {
		private final IDynamicListRow row;

		public RowRemoveAgent(IDynamicListRow eventRow) {
			this.row = eventRow;
		}

		public void run() {
			// row must not be null, because cleanUp is called on it even when it was not in the
			// list.
			synchronized (rows) {
				rows.remove(row);
				row.cleanUp();
			}			
		}
	}

	/**
	 * Asynchronously adds a new row.
	 * 
	 * @param toAdd
	 *            the new row to add
	 */
	public void addRow(IDynamicListRow toAdd) {
		runInUiThread(new RowAddAgent(toAdd));
	}

	/**
	 * Asynchronously removes a row.
	 * 
	 * @param row
	 *            the row to remove
	 */
	public void removeRow(IDynamicListRow row) {
		runInUiThread(new RowRemoveAgent(row));
	}

	/**
	 * Cleans up all rows and removes them from the list.
	 * 
	 * @see #clearSynched()
	 */
	public void clearAsynch() {
		runInUiThread(clearAndCleanAgent);
	}
	/**
	 * Removes all rows.
	 * 
	 * @param cleanUp
	 *            true to invoke {@link IDynamicListRow#cleanUp()} on all rows
	 */
	public void clearSynched(boolean cleanUp) {
		// With cleanUp true, the work is posted to the host's UI thread and does not run here;
		// with false, it runs in the calling thread. With no host, the posted variant does
		// nothing.
		if (cleanUp) {
			clearSynched();
		} else {
			clearAgent.run();
		}
	}

	/**
	 * Cleans up all rows and removes them from the list in the UI thread.
	 */
	public void clearSynched() {
		runInUiThread(clearAndCleanAgent);
	}
	private Runnable clearAndCleanAgent = new Runnable() {
		public void run() {
			synchronized (rows) {
				// Every row is cleaned up under the lock before the list is emptied.
				for (int i = rows.size() - 1; i >= 0; i--) {
					rows.get(i).cleanUp();
				}
				rows.clear();
			}
			postInvalidate();
		}
	};

	/**
	 * Removes all rows without cleaning them up.
	 */
	private Runnable clearAgent = new Runnable() {
		public void run() {
			synchronized (rows) {
				rows.clear();
			}
			postInvalidate();
		}
	};

	/**
	 * Replaces the rows currently in the list.
	 * 
	 * @param nuRows
	 *            the new rows to place in the list
	 */
	public void replaceRows(IDynamicListRow[] nuRows) {
		IDynamicListRow nowNuRow;
		synchronized (rows) {
			rows.clear();
			for (int i = 0; i < nuRows.length; i++) {
				nowNuRow = nuRows[i];
				if (i > 0) {
					// The first row keeps its own top; drawRows restacks all rows on the next
					// draw.
					nowNuRow.setTopY(rows.get(rows.size() - 1).getBottomY() + i);
				}
				rows.add(nowNuRow);
				nowNuRow.setContainerList(this);
			}
		}
		postInvalidate();
	}

	/**
	 * Returns a copy of the rows currently in use.
	 * 
	 * @return an array containing all rows currently in use
	 */
	public IDynamicListRow[] getRows() {
		synchronized (rows) {
			IDynamicListRow[] ret = new IDynamicListRow[rows.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = rows.get(i);
			}
			return ret;
		}
	}

	/** The current Y offset of the ListView */
	private float currentYOffset = 0;
	/** The motion events used to determine fling speed */
	private MotionEventHistory motionEventHistory = new MotionEventHistory(15);
	/** True while the user currently touches the view. */
	private boolean currentlyTouched = false;
	/** The row the user currently touches. */
	private IDynamicListRow currentlyTouchedRow = null;
	/** The point where the user has touched the view. */
	private PointF touchDownPoint = new PointF();
	/** The y offset when the view was first touched. */
	private float downYOffset = 0;
	/**
	 * Processes a motion event
	 * 
	 * @param event
	 * @return
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch switches the list back to touch mode.
		leaveTrackBallMode();
		motionEventHistory.add(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			currentlyTouched = true;
			stopFlinging();

			touchDownPoint.x = event.getX();
			touchDownPoint.y = event.getY();
			downYOffset = currentYOffset;
			// Gets the touched row
			synchronized (rows) {
				// Converts the screen y into list coordinates. Because the comparisons are strict,
				// a touch exactly on a row boundary hits no row.
				int listY = (int) (event.getY() - currentYOffset);
				IDynamicListRow currentRow;
				currentlyTouchedRow = null;
				for (int i = 0; i < rows.size(); i++) {
					currentRow = rows.get(i);
					if (listY > currentRow.getTopY() && listY < currentRow.getBottomY()) {
						currentlyTouchedRow = currentRow;
						setFocusRow(i);
						break;
					}
				}
			}
			// Tells the touched row that something has been touched
			if (currentlyTouchedRow != null) {
				currentlyTouchedRow.onTouchEvent(event);
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (currentlyTouchedRow != null) {
				currentlyTouchedRow.onTouchEvent(event);
			}
			// The offset follows the finger relative to where the drag started and is truncated to
			// whole pixels.
			currentYOffset = (int) (downYOffset + (event.getY() - touchDownPoint.y));
		} else {
			// Any action other than DOWN or MOVE, including CANCEL, ends the touch.
			currentlyTouched = false;
			boolean handledByTouchedRow = false;
			if (currentlyTouchedRow != null) {
				handledByTouchedRow = currentlyTouchedRow.onTouchEvent(event);
			}
			currentlyTouchedRow = null;
			/*
			 * Start a fling. The fling speed is the distance moved since an
			 * earlier motion event divided by the time between both
			 */
			long nanoTime = System.nanoTime();
			int maximumYOffset = getCurrentMaximumOffset();
			// A positive offset means the list was pulled down past its top, and an offset below
			// the maximum means it was pushed up past its end. Either case snaps back over half a
			// second (500000000 ns) instead of flinging.
			if (currentYOffset > 0) {
				flingSpeedInterpolator =
						new Interpolators.HyperbelInterpolator(
								currentYOffset,
								0,
								nanoTime,
								nanoTime + 500000000L);
			} else if (currentYOffset < maximumYOffset) {
				flingSpeedInterpolator =
						new Interpolators.HyperbelInterpolator(
								currentYOffset,
								maximumYOffset,
								nanoTime,
								nanoTime + 500000000L);
			} else {
				long timeSpan = 0;
				float ySpan = 0f;
				MotionEventHistory.HistoryMotionEvent tmpEvent;
				// Walks the history until the first entry more than 200 ms before the release. The
				// speed is measured against that entry, or against the last entry if none is that
				// old.
				for (int i = 0; i < motionEventHistory.size(); i++) {
					tmpEvent = motionEventHistory.get(i);
					timeSpan = event.getEventTime() - tmpEvent.time;
					ySpan = event.getY() - tmpEvent.y;
					if (timeSpan > 200) {
						break;
					}
				}
				// The speed is converted to pixels per ANIMATION_INTERVAL (25 ms). For example,
				// 120 px over 60 ms gives 120 * 25 / 60 = 50 px per interval. Anything under 2 px
				// per interval counts as no fling. When timeSpan is 0 this float division yields
				// Infinity or NaN instead of throwing, and the timeSpan == 0 test below discards
				// that result.
				float flingSpeed = ySpan * (ANIMATION_INTERVAL / (float) timeSpan);
				if (motionEventHistory.size() < 2
						|| timeSpan == 0
						|| (Math.abs(flingSpeed) < 2.0f)) {
					// The fling speed was too slow
					flingSpeedInterpolator = null;
				} else {
					// A fling starts only if the touched row did not consume the release.
					if (!handledByTouchedRow) {
						// ySpan / timeSpan is pixels per millisecond, and dividing by 1E06 gives
						// pixels per nanosecond, matching the System.nanoTime() times given to the
						// interpolator. For example, 120 px in 60 ms is 2 px/ms, which becomes
						// 2E-6 px/ns.
						double actualFlingSpeed =
								(ySpan / (double) timeSpan) / 1E06;

						flingSpeedInterpolator =
								new Interpolators.AttenuationInterpolator(
										currentYOffset,
										nanoTime,
										nanoTime + 1000000000L,
										actualFlingSpeed);
					}
				}
				// The history is emptied only after a fling calculation; the snap-back branches
				// keep it.
				motionEventHistory.clear();
			}
		}
		postInvalidate();
		return true;
	}

	/**
	 * Returns the most negative offset allowed, never above 0. For example, a last row ending at
	 * 1500 in an 800 px view gives -700, and content shorter than the view gives 0.
	 */
	private int getCurrentMaximumOffset() {
		if (rows.size() <= 0)
			return 0;
		return Math.min(0, -rows.get(rows.size() - 1).getBottomY() + getHeight());
	}

	/**
	 * Handles an up event.
	 * 
	 * @param keyCode
	 *            the arrow key that was depressed
	 * @param event
	 *            the action event
	 * @return true if the event was handled by this component
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		IDynamicListRow focusRow = getCurrentlyFocusedRow();
		boolean processed = false;
		if (focusRow != null && focusRow.onKeyUp(keyCode, event)) {
			processed = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			enterTrackBallMode();
			IDynamicListRow currentlySelectedRow = getCurrentlySelectedRow();
			if (currentlySelectedRow != null) {
				currentlySelectedRow.activated();
			}
			postInvalidate();
			processed = true;
		}
		return processed;
	}

	/**
	 * Handles a down event.
	 * 
	 * @param keyCode
	 *            the arrow key that was depressed
	 * @param event
	 *            the action event
	 * @return true if the event was handled by this component
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		IDynamicListRow focusRow = getCurrentlyFocusedRow();
		boolean processed = false;
		if (focusRow != null && focusRow.onKeyDown(keyCode, event)) {
			processed = true;
		} else {
			boolean wasInTrackballMode = isInTrackballMode();
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// The first arrow press only enters trackball mode. At either end, the unchanged
				// index is set again, which returns false, so the key is reported as unhandled.
				if (!wasInTrackballMode) {
					enterTrackBallMode();
				} else if (setTrackBallSelectedIndex(trackBallSelectedIndex + 1)) {
					processed = true;
					keepSelectedRowOnScreen();
				} else {
					setTrackBallSelectedIndex(trackBallSelectedIndex);
				}
				postInvalidate();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (!wasInTrackballMode) {
					enterTrackBallMode();
				} else if (setTrackBallSelectedIndex(trackBallSelectedIndex - 1)) {
					processed = true;
					keepSelectedRowOnScreen();
				} else {
					setTrackBallSelectedIndex(trackBallSelectedIndex);
				}
				postInvalidate();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				enterTrackBallMode();
				IDynamicListRow currentlySelectedRow = getCurrentlySelectedRow();
				if (currentlySelectedRow != null) {
					currentlySelectedRow.activated();
				}
				postInvalidate();
				processed = true;
			}
		}
		return processed;
	}

	/** True while the user interacts by touch instead of trackball or keys */
	private boolean inTouchMode = true;
	/** The row selected by trackball or keys */
	private int trackBallSelectedIndex = -1;
	/** The accumulated trackball movement */
	private float lastTrackBallY = 0;

	/**
	 * Trackball mode is derived from the index being in range, independently of inTouchMode.
	 */
	private boolean isInTrackballMode() {
		return trackBallSelectedIndex >= 0 && trackBallSelectedIndex < rows.size();
	}

	/**
	 * Handles a trackball event.
	 * 
	 * @param event
	 *            the trackball event
	 * @return true if the event was handled by this component
	 */
	public boolean onTrackballEvent(MotionEvent event) {
		enterTrackBallMode();
		IDynamicListRow currentlySelectedRow = getCurrentlySelectedRow();
		boolean processed = false;
		if (currentlySelectedRow != null && currentlySelectedRow.onTrackballEvent(event)) {
			processed = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (currentlySelectedRow != null) {
				currentlySelectedRow.activated();
				processed = true;
				postInvalidate();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			lastTrackBallY += event.getY();
			// Trackball motion accumulates until it exceeds 0.4 in either direction, then moves
			// one row and resets.
			if (lastTrackBallY > 0.4f) {
				if (setTrackBallSelectedIndex(trackBallSelectedIndex + 1)) {
					keepSelectedRowOnScreen();
					processed = true;
				} else {
					// Moving past the last row sets the index to rows.size(). That ends trackball
					// mode, and getCurrentlySelectedRow returns null.
					trackBallSelectedIndex = rows.size();
				}
				lastTrackBallY = 0;
				postInvalidate();
			} else if (lastTrackBallY < -0.4f) {
				if (setTrackBallSelectedIndex(trackBallSelectedIndex - 1)) {
					keepSelectedRowOnScreen();
					processed = true;
				}
				lastTrackBallY = 0;
				postInvalidate();
			}
		}
		return processed;
	}

	private IDynamicListRow getCurrentlySelectedRow() {
		return getRow(trackBallSelectedIndex);
	}

	private IDynamicListRow getCurrentlyFocusedRow() {
		return getRow(currentFocusRow);
	}

	private IDynamicListRow getRow(int index) {
		synchronized (rows) {
			if (index < 0 || index >= rows.size()) {
				return null;
			}
			return rows.get(index);
		}
	}

	public boolean reclaimFocus(AndroidViewRowWrapper androidViewRowWrapper,
			byte reclaimDirection) {
		boolean reclaimed = true;
		// Direction 1 moves the selection up and 3 moves it down. Focus is reclaimed only if that
		// actually changed the index; any other direction returns false.
		if ((reclaimDirection == 1 && setTrackBallSelectedIndex(trackBallSelectedIndex - 1))
				|| ((reclaimDirection == 3 && setTrackBallSelectedIndex(trackBallSelectedIndex + 1)))) {
			host.reclaimFocus();
		} else {
			reclaimed = false;
		}
		return reclaimed;
	}

	/**
	 * Returns true only for an index in range that differs from the current one. In that case the
	 * row is focused and an accessibility focus event is reported.
	 */
	private boolean setTrackBallSelectedIndex(int nuIndex) {
		boolean processed = false;
		if (nuIndex >= 0 && nuIndex < rows.size()) {
			boolean changed = trackBallSelectedIndex != nuIndex;
			trackBallSelectedIndex = nuIndex;
			if (changed) {
				IDynamicListRow nowRow = getCurrentlySelectedRow();
				if (nowRow != null) {
					setFocusRow(trackBallSelectedIndex);
					AccessibilityEventWrapper ae =
							new AccessibilityEventWrapper(AccessibilityEventWrapper.TYPE_FOCUSED, "ADynamicListRow");
					nowRow.populateAccessibilityEvent(ae);
					AccessibilityGateway.reportAccessibilityEvent(ae, host.getContext());
					processed = true;
				}
			}
		}
		return processed;
	}

	/**
	 * Scrolls the selected row to make it visible on screen.
	 */
	private void keepSelectedRowOnScreen() {
		synchronized (rows) {
			if (trackBallSelectedIndex < 0 || trackBallSelectedIndex >= rows.size()) {
				return;
			}
			IDynamicListRow dynamicListRow = rows.get(trackBallSelectedIndex);
			float topDistance = currentYOffset + dynamicListRow.getTopY();
			if (topDistance < 0) {
				flingSpeedInterpolator = null;
				// Scrolls the row so that its top sits a third of its height below the view top.
				// For example, a row whose top is at -50 with a height of 90 moves down by 80 px,
				// so its top ends at 30. Any running fling is dropped so it does not undo this.
				currentYOffset -= topDistance - dynamicListRow.getHeight(false) / 3.0f;
			} else {
				float bottomDistance =
						currentYOffset + dynamicListRow.getBottomY() - getHeight();
				if (bottomDistance > 0) {
					flingSpeedInterpolator = null;
					// Likewise moves the row up until its bottom is a third of its height above
					// the view bottom. For example, overhanging by 40 px with a height of 90
					// scrolls by 70 px.
					currentYOffset -= bottomDistance + dynamicListRow.getHeight(false) / 3.0f;
				}
			}
		}
	}

	/**
	 * Changes the user interaction mode from touch to trackball
	 */
	private void enterTrackBallMode() {
		if (!inTouchMode)
			return;
		inTouchMode = false;
		// Keeps the previous selection if it is still visible. Otherwise it selects the first row
		// whose top is at or below the view top.
		if (!rowCurrentlyShown(trackBallSelectedIndex)) {
			synchronized (rows) {
				for (int i = 0, l = rows.size(); i < l; i++) {
					if (rows.get(i).getTopY() + currentYOffset >= 0) {
						trackBallSelectedIndex = i;
						setFocusRow(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Unfocuses the old row before focusing the new one. Setting the same index again does
	 * nothing.
	 */
	private void setFocusRow(int i) {
		if (currentFocusRow == i) {
			return;
		}
		IDynamicListRow tmpRow = getCurrentlyFocusedRow();
		if (tmpRow != null) {
			tmpRow.setFocused(false);
		}
		currentFocusRow = i;
		tmpRow = getCurrentlyFocusedRow();
		if (tmpRow != null) {
			tmpRow.setFocused(true);
		}
	}

	private boolean rowCurrentlyShown(int index) {
		synchronized (rows) {
			if (index < 0 || index >= rows.size()) {
				return false;
			}
			IDynamicListRow dynamicListRow = rows.get(index);
			// A row counts as shown if any part of it lies within 0..height of the view.
			if (dynamicListRow.getTopY() + currentYOffset >= getHeight()
					|| dynamicListRow.getBottomY() + currentYOffset < 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Changes the user interaction mode from trackball to touch
	 */
	private void leaveTrackBallMode() {
		if (inTouchMode)
			return;
		inTouchMode = true;
	}

	/**
	 * Makes sure the current offset stays within the boundaries.
	 * 
	 * @return true if the offset was outside
	 */
	private boolean clampCurrentOffset() {
		// The default of 1 for an empty list lands in the last branch, so only a positive offset
		// is clamped. A positive maximum means the content is shorter than the view; for example,
		// content ending at 300 in an 800 px view gives 500, and any negative offset is pulled
		// back to 0.
		int maximumYOffset = 1;
		synchronized (rows) {
			if (rows.size() > 0) {
				maximumYOffset = -rows.get(rows.size() - 1).getBottomY() + getHeight();
			}
		}
		if (currentYOffset > 0) {
			currentYOffset = 0;
		} else if (maximumYOffset <= 0 && currentYOffset < maximumYOffset) {
			currentYOffset = maximumYOffset;
		} else if (maximumYOffset > 0 && currentYOffset < 0) {
			currentYOffset = 0;
		} else {
			return false;
		}
		return true;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		AFrameRenderBlock pullDownContentCopy = pullDownContent;
		if (pullDownContentCopy != null && host != null) {
			// The width is inset by the fade edge on both sides, and 2^30 - 1 is used as the
			// bottom.
			pullDownContentCopy.setBounds(PluginLayout.FADE_EDGE_WIDTH, 0,
					host.getWidth() - PluginLayout.FADE_EDGE_WIDTH, (1 << 30) - 1);
		}
		synchronized (rows) {
			for (int i = rows.size() - 1; i >= 0; i--) {
				// Marks every row dirty so the next draw lays it out again at the new width.
				rows.get(i).setLayoutDirty();
			}
		}
	}

	private Rect tmpClipBounds = new Rect();
	private float tmpFlingSpeed = 0;
	private float tmpMaximumYOffset;
	private int tmpPullDownTop;
	private boolean tmpDrawSplitBackground;
	private int tmpMyTop;
	private boolean tmpDrawScrollBar;
	private int tmpRowWidth;

	/**
	 * Paint the content view.
	 * 
	 * @param canvas
	 *            the canvas to paint on
	 * @param xOffset
	 *            the x offset on the canvas
	 * @param yOffset
	 *            the y offset on the canvas
	 */
	public void onDraw(Canvas canvas, int xOffset, int yOffset) {
		boolean needsInvalidation = false;
		if (flingSpeedInterpolator != null) {
			needsInvalidation = true;
			long nowTime = System.nanoTime();
			// tmpFlingSpeed is the distance moved in this frame; drawRows uses it to tell rows
			// whether the list is flinging.
			float nuOffset = flingSpeedInterpolator.getValue(nowTime);
			tmpFlingSpeed = currentYOffset - nuOffset;
			currentYOffset = nuOffset;
			boolean snappingBack = flingSpeedInterpolator instanceof Interpolators.HyperbelInterpolator;
			if (snappingBack) {
				// If the list's maximum offset has risen above the snap-back target, for example
				// because rows shrank, the offset is shifted by the difference.
				int targetDifference = (int) (getCurrentMaximumOffset() - flingSpeedInterpolator.getEndY());
				if (targetDifference > 0) {
					currentYOffset += targetDifference;
				}
			}
			// A fling also ends as soon as clamping hits a bound, but a snap-back ends only at its
			// end time.
			if (nowTime > flingSpeedInterpolator.getEndX()
					|| (!snappingBack && clampCurrentOffset())) {
				flingSpeedInterpolator = null;
			}
		} else {
			tmpFlingSpeed = 0;
		}

		tmpMyTop = (int) (yOffset + currentYOffset);

		tmpDrawScrollBar = canvas.getClipBounds(tmpClipBounds);

		tmpMaximumYOffset = 1;
		synchronized (rows) {
			tmpMaximumYOffset = rows.size() < 1 ? 1 : -rows.get(rows.size() - 1).getBottomY()
					+ getHeight();
		}
		tmpDrawScrollBar = tmpMaximumYOffset < 0;

		tmpDrawSplitBackground = (background != null) && (rows.size() > 0);
		// Sets the bounds for the image
		background.setBounds(0, 0, host.getWidth(), host.getHeight() + yOffset);

		needsInvalidation |= drawPullDownInformation(canvas, xOffset, yOffset);
		if (tmpDrawSplitBackground) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// Paints the background only above the top of the pull down content.
			if (canvas.clipRect(xOffset, -100, getWidth() + xOffset, tmpPullDownTop)) {
				background.paint(canvas, xOffset, 0, false);
				// The shadow below the pull down content
				bottomShadow.setBounds(0, yOffset, canvas.getWidth(), yOffset
						+ PluginLayout.SHADOW_WIDTH_DEEP);
				bottomShadow.draw(canvas);
			}
			canvas.restore();
		} else if (background != null) {
			background.paint(canvas, xOffset, yOffset, false);
			// The shadow below the pull down content
			bottomShadow.setBounds(0, yOffset, canvas.getWidth(), yOffset
					+ PluginLayout.SHADOW_WIDTH_DEEP);
			bottomShadow.draw(canvas);
		}

		needsInvalidation |= drawRows(canvas, xOffset, yOffset);

		// The shadow at the top of the content
		if (rows.size() > 0) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			if (canvas.clipRect(xOffset, tmpMyTop, getWidth() + xOffset,
					PluginLayout.SHADOW_WIDTH_LIGHT + yOffset)) {
				contentShadow.setBounds(0, yOffset, canvas.getWidth(), yOffset
						+ PluginLayout.SHADOW_WIDTH_LIGHT);
				contentShadow.draw(canvas);
			}
			canvas.restore();
		}

		/*
		 * Draws a background only in the area below the last row. (If that
		 * exists) Also draws a shadow around that last row
		 */
		if (tmpDrawSplitBackground) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// Repaints the background only below the last row, then draws that row's shadow.
			IDynamicListRow lastRow = null;
			synchronized (rows) {
				if (rows.size() > 0) {
					lastRow = rows.get(rows.size() - 1);
				}
			}
			int i = lastRow != null ? lastRow.getBottomY() : 0;
			canvas.clipRect(xOffset, tmpMyTop + i, getWidth() + xOffset, 9999);
			background.paint(canvas, xOffset, yOffset, false);
			canvas.restore();

			if (lastRow != null) {
				lastRow.drawShadow(canvas, xOffset, tmpMyTop, tmpRowWidth,
						bottomShadow);
			}
		}

		if (tmpDrawScrollBar) {
			drawScrollBarAndFadingEdge(canvas, xOffset, yOffset);
		}
		// Keeps redrawing while animating, or while the offset needed clamping and no finger is
		// down.
		if (needsInvalidation || (!currentlyTouched && clampCurrentOffset())) {
			postInvalidate();
		}
	}

	private boolean drawPullDownInformation(Canvas canvas, int xOffset, int yOffset) {
		// The pull down content ends 2 px above the first row.
		int pullDownBottom = tmpMyTop - 2;
		AFrameRenderBlock pullDownContentCopy = pullDownContent;
		tmpPullDownTop = tmpMyTop;
		if (pullDownBottom <= tmpClipBounds.top || pullDownContentCopy == null) {
			return false;
		}
		int pullTargetWidth = canvas.getWidth() - 2 * PluginLayout.FADE_EDGE_WIDTH;
		if (pullDownContentCopy.getBounds().width() != pullTargetWidth) {
			pullDownContentCopy.setBounds(PluginLayout.FADE_EDGE_WIDTH, 0,
					canvas.getWidth() - PluginLayout.FADE_EDGE_WIDTH, (1 << 30) - 1);
		}

		tmpPullDownTop =
				pullDownBottom - pullDownContentCopy.getHeight() - pullDownPadding * 2;
		// The content reaches full opacity once 75% of the pulled-down area is revealed. For
		// example, with an area 100 px high and 60 px revealed, 60 / 75 = 0.8, which gives alpha
		// 204 after scaling to 0..255 and clamping.
		float visiblePercentage =
				(pullDownBottom - yOffset)
						/ ((pullDownBottom - tmpPullDownTop) * 0.75f);

		visiblePercentage = Utilities.clamp(visiblePercentage * 255, 0, 255);

		pullDownBackground.setBounds(0, 0, canvas.getWidth(), 10000);
		pullDownBackground.paint(canvas, xOffset, tmpPullDownTop, false);

		canvas.saveLayerAlpha(xOffset,
				tmpPullDownTop + pullDownPadding,
				100000,
				pullDownBottom - pullDownPadding + 2,
				(int) visiblePercentage,
				Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG
						| Canvas.CLIP_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		pullDownContentCopy.paint(canvas, xOffset, tmpPullDownTop + pullDownPadding, false);
		canvas.restore();

		return false;
	}

	/**
	 * Draw the rows
	 * 
	 * @return true if a full screen paint is required
	 */
	private boolean drawRows(Canvas c, int xOffset, int yOffset) {
		// return true if a full screen paint is required
		boolean needsInvalidation = false;
		// tmpDrawScrollBar has already been set for this frame in onDraw, so the rows are laid out
		// narrower by the scroll bar width whenever it is shown.
		tmpRowWidth = getWidth() - (tmpDrawScrollBar ? PluginLayout.SCROLLBAR_WIDTH : 0);

		// Draw rows
		boolean flinging = Math.abs(tmpFlingSpeed) > 1;

		synchronized (rows) {
			if (rows.size() <= 0) {
				drawEmptyMessage(c, xOffset, yOffset);
				return false;
			}
			
			int paintTop = yOffset + (int) currentYOffset;
			IDynamicListRow currentRow = null;
			int topY = 0;
			int length = rows.size();
			int maxY = yOffset + getHeight();
			int i;
			int currentHeight;
			// paints all rows
			for (i = 0; i < length; i++) {
				currentRow = rows.get(i);
				if (currentRow.layoutDirty()) {
					currentRow.layout(tmpRowWidth);
					needsInvalidation = true;
				}
				// Negative heights count as 0 here, but rows below the visible area are given at
				// least 1 px further down.
				currentHeight = Math.max(0, currentRow.getHeight(true));

				// Row tops are recomputed on every draw by stacking heights in list order. Values
				// set by add or replace last only until the next draw. The top is set before the
				// visibility break so the first hidden row is positioned too.
				currentRow.setTopY(topY);
				if (paintTop > maxY) {
					break;
				}
				c.save(Canvas.CLIP_SAVE_FLAG);
				boolean clipEmpty = !c.clipRect(xOffset, paintTop, tmpRowWidth, paintTop
						+ currentHeight);

				boolean currentRowOpaque = currentRow.isOpaque();
				if (!clipEmpty) {
					if (!currentRowOpaque) {
						if (tmpDrawSplitBackground) {
							background.paint(c, xOffset, yOffset, false);
						}
						if (i > 0) {
							rows.get(i - 1).drawShadow(c, xOffset,
									yOffset + currentYOffset, tmpRowWidth, bottomShadow);
						}
					}
					needsInvalidation |=
							currentRow.paint(c, xOffset, paintTop, tmpRowWidth, flinging,
									!inTouchMode && (trackBallSelectedIndex == i));
				}
				topY += currentHeight;
				paintTop += currentHeight;
				c.restore();
			}
			if (currentRow != null) {
				// Adjust the top values of the rows that were not painted
				if(getCurrentMaximumOffset() < currentRow.getBottomY()) {
					for (; i < length; i++) {
						currentRow = rows.get(i);
						currentHeight = Math.max(1, currentRow.getHeight(true));
						currentRow.setTopY(topY);
						topY += currentHeight;
					}
				}
			}
			// The shadow above the first row
			c.save(Canvas.CLIP_SAVE_FLAG);
			// rows.get(0) is reached only for a non-empty list, since the empty case returned
			// above.
			if (c.clipRect(xOffset, yOffset, c.getWidth(), yOffset
					+ rows.get(0).getTopY())) {
				contentShadow.setBounds(0, yOffset, c.getWidth(), yOffset
						+ PluginLayout.SHADOW_WIDTH_LIGHT);
				contentShadow.draw(c);
			}
			c.restore();
		}
		return needsInvalidation;
	}

	private void drawEmptyMessage(Canvas c, int xOffset, int yOffset) {
		emptyMessageBox.setMaxWidth(tmpRowWidth);
		emptyMessageBox.setVisibleWidth(tmpRowWidth - 20);
		emptyMessageBox.paintVerticallyCentered(c, emptyMessagePaint, xOffset, yOffset,
				host.getHeight(), true);
	}

	private void drawScrollBarAndFadingEdge(Canvas c, int xOffset, int yOffset) {
		int hostHeight = getHeight();
		// Draw fading edges
		tempRect.left = xOffset;
		tempRect.right = c.getWidth();
		tempRect.top = yOffset;
		// The fade edge grows with the scrolled distance, up to FADE_EDGE_WIDTH.
		tempRect.bottom =
				yOffset
						+ (int) (PluginLayout.FADE_EDGE_WIDTH * Math.min(1, -currentYOffset
								/ GuiSettings.FADING_EDGE_TRANSIENT_DISTANCE));
		fadeEdgeTop.setBounds(tempRect);
		fadeEdgeTop.draw(c);

		int hostWidth = getWidth();
		int bottom = yOffset + hostHeight;
		tempRect.top = bottom
				- (int) (PluginLayout.FADE_EDGE_WIDTH * Math.min(1, (currentYOffset - tmpMaximumYOffset)
						/ GuiSettings.FADING_EDGE_TRANSIENT_DISTANCE));
		tempRect.bottom = bottom;
		fadeEdgeBottom.setBounds(tempRect);
		fadeEdgeBottom.draw(c);

		if (scrollBarBackRect == null) {
			scrollBarBackRect = new Rect();
		}
		scrollBarBackRect.top = yOffset;
		scrollBarBackRect.bottom = yOffset + hostHeight;
		scrollBarBackRect.left = xOffset + hostWidth - PluginLayout.SCROLLBAR_WIDTH;
		scrollBarBackRect.right = xOffset + hostWidth;
		c.drawRect(scrollBarBackRect, scrollBarBackPaint);

		if (scrollBarThumbRect == null) {
			scrollBarThumbRect = new Rect();
		}
		// This works out to hostHeight * hostHeight / content height. For example, an 800 px view
		// with a maximum offset of -1600 (2400 px of content) gives a thumb of 800 / 3, about 267
		// px.
		float thumbHeight =
				hostHeight / (-tmpMaximumYOffset / hostHeight + 1);
		// currentYOffset / tmpMaximumYOffset runs from 0 at the top to 1 at the end, so the thumb
		// travels over the track height minus its own height.
		int scrollBarY =
				yOffset
						+ (int) ((currentYOffset / tmpMaximumYOffset) * (hostHeight - thumbHeight));
		scrollBarThumbRect.top = scrollBarY;
		scrollBarThumbRect.bottom = (int) (scrollBarThumbRect.top + thumbHeight);
		scrollBarThumbRect.right = xOffset + hostWidth - 1;
		scrollBarThumbRect.left = xOffset + hostWidth - PluginLayout.SCROLLBAR_WIDTH
				+ 1;
		c.drawRect(scrollBarThumbRect, scrollBarThumbPaint);
	}

	private Rect tempRect = new Rect();
	private Rect scrollBarBackRect = null;
	private Rect scrollBarThumbRect = null;
	private Paint scrollBarBackPaint = null;
	private Paint scrollBarThumbPaint = null;

	/**
	 * Cleans up all used resources
	 */
	public void cleanUp() {
		fadeEdgeBottom = null;
		fadeEdgeTop = null;
		bottomShadow = null;
		contentShadow = null;
		if (background != null)
			background.cleanUp();
		background = null;
		emptyMessageBox = null;

		if (pullDownContent != null) {
			getPullDownContent().cleanUp();
			setPullDownContent(null);
		}
		if (pullDownBackground != null) {
			pullDownBackground.cleanUp();
			pullDownBackground = null;
		}

		synchronized (rows) {
			Iterator<IDynamicListRow> iterator = rows.iterator();
			while (iterator.hasNext()) {
				iterator.next().cleanUp();
			}
			rows.clear();
		}

		scrollBarBackPaint = null;
		// host is cleared before the host's cleanUp, so later postInvalidate and runInUiThread
		// calls do nothing. getHeight and getWidth then fall back to fixed sizes.
		IDynamicListHost hostCopy = host;
		if (hostCopy != null) {
			host = null;
			hostCopy.cleanUp();
		}
	}

	private Paint emptyMessagePaint = new Paint();

	private TickerTextView emptyMessageBox = new TickerTextView("");

	private Drawable fadeEdgeTop, fadeEdgeBottom;

	private int fadeColor = Color.WHITE;

	/**
	 * The shadow below the pull down content
	 */
	private Drawable bottomShadow;

	/**
	 * The shadow between pulldown and content/background
	 */
	private Drawable contentShadow;

	/**
	 * Set the empty message to
	 * 
	 * @param emptyMessage
	 *            the message to display when the list is empty.
	 */
	public void setEmptyMessage(String emptyMessage) {
		// A null message becomes empty, and after cleanUp this call does nothing.
		if (emptyMessageBox != null)
			emptyMessageBox.setText(emptyMessage == null ? "" : emptyMessage);
	}

	/**
	 * Sets the color of the list fade edge.
	 * 
	 * @param nuFadeColor
	 */
	public void setFadeColor(int nuFadeColor) {
		fadeColor = nuFadeColor;
		// Each gradient runs from transparent to the fade color. The bottom edge is drawn top to
		// bottom and the top edge bottom to top, so both are solid at the list border.
		int[] gradientColors = new int[] {
				Color.argb(0, Color.red(nuFadeColor), Color.green(nuFadeColor),
						Color.blue(nuFadeColor)), fadeColor };
		fadeEdgeBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
		fadeEdgeTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
	}

	/**
	 * Retrieve the current empty message.
	 * 
	 * @return the current empty message
	 */
	public String getEmptyMessage() {
		return emptyMessageBox == null ? null : emptyMessageBox.getText();
	}

	public Paint getEmptyMessagePaint() {
		return emptyMessagePaint;
	}

	/**
	 * Runs the given runnable in the UI thread of the host.
	 * 
	 * @param r
	 *            the runnable to run
	 */
	public void runInUiThread(Runnable r) {
		IDynamicListHost hostCopy = host;
		if (hostCopy != null) {
			hostCopy.runInUiThread(r);
		}
	}

	public void postInvalidate() {
		IDynamicListHost hostCopy = host;
		if (hostCopy != null) {
			hostCopy.postInvalidate();
		}
	}

	public int getHeight() {
		// These fixed sizes apply when no host is set.
		return host == null ? 500 : host.getHeight();
	}

	public int getWidth() {
		return host == null ? 480 : host.getWidth();
	}

	public IDynamicListHost getHost() {
		return host;
	}

	public void invalidateMe(IDynamicListRow row) {
		postInvalidate();
	}

	public void focusOnRow(int i) {
		setTrackBallSelectedIndex(i);
	}

	public void setPullDownContent(AFrameRenderBlock pullDownContent) {
		this.pullDownContent = pullDownContent;
	}

	public AFrameRenderBlock getPullDownContent() {
		return pullDownContent;
	}
}
