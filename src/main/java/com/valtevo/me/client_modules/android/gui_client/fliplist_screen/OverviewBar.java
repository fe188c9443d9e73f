/*
 * Draws a row of equal-width marks, one for each of the FlipListScreen's events, and on touch
 * switches the screen to the event under the finger. Both drawing and touch read the event list
 * and displayed index from the screen each time, and cleanUp drops the screen so that later draws
 * and touches do nothing.
 */
package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The bar at the top of the FlipListScreen: one mark per event of the service, the displayed one
 * highlighted, favourites in their own colour. A touch shows the event under the finger.
 */
public class OverviewBar extends View implements View.OnTouchListener {

	/**
	 * Pixels left free on every side of a mark.
	 */
	private static final int MARK_PADDING = 2;

	private FlipListScreen screen;

	private final Paint paint = new Paint();

	public OverviewBar(Context context, FlipListScreen screen) {
		super(context);
		this.screen = screen;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Read into a local once, so the null check holds for the rest of the draw.
		FlipListScreen s = screen;
		if (s == null) {
			return;
		}
		ArrayList<IPushEvent> events = s.getAllPushEvents();
		int count = events.size();
		if (count == 0) {
			return;
		}
		// Example: 300 px and 4 events give 75 px marks; mark 1 spans 77 to 148 after padding.
		float markWidth = (float) getWidth() / count;
		for (int i = 0; i < count; i++) {
			// The displayed mark is white even when its event is a favourite.
			if (i == s.getDisplayedEventIndex()) {
				paint.setColor(Color.WHITE);
			} else if (events.get(i).isFavorite()) {
				paint.setColor(Color.YELLOW);
			} else {
				paint.setColor(Color.GRAY);
			}
			canvas.drawRect(i * markWidth + MARK_PADDING, MARK_PADDING, (i + 1) * markWidth - MARK_PADDING,
					getHeight() - MARK_PADDING, paint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		FlipListScreen s = screen;
		if (s == null || s.getAllPushEvents().isEmpty() || v.getWidth() <= 0) {
			return false;
		}
		// Example: a touch at x = 200 on a 300 px bar with 6 events gives index 4.
		int index = (int) (event.getX() * s.getAllPushEvents().size() / v.getWidth());
		if (index != s.getDisplayedEventIndex()) {
			s.setDisplayedEventIndex(index);
			// Redraws only when the index changed.
			postInvalidate();
		}
		return true;
	}

	public void cleanUp() {
		screen = null;
	}
}
