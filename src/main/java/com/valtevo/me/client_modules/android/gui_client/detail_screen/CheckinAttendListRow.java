package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.Context;
import android.graphics.Canvas;

import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;

/**
 * Row with a content that can expand if the user wants to read more content.
 */
public class CheckinAttendListRow extends AExpandingListRow implements IRowFactory.IHandledRow {
    /**
     * Added above and below the renderer's height, so a row is its renderer height plus 20.
     */
    private static int TOP_BOTTOM_PADDING = 10;
	private Context context;
	private CheckinAttendRenderer checkinRenderer;
	private CheckinAttendRenderer expandedRenderer;
    private ICheckinInfo checkin;
    private IAttendInfo attendInfo;
    private boolean showCheckin;

    /** creates the row. */
	public CheckinAttendListRow(Context c, DynamicListView listDaddy, Object data) {
		super(c, listDaddy);
        this.context = c;
        setData(data);
	}
	
	@Override
	protected int computeExtensionHeight() {
		// Extension height is the expanded renderer's height plus padding on both sides, e.g. 120
		// becomes 140. It falls back to 1 while that renderer is missing or reports no height.
		return expandedRenderer != null && expandedRenderer.getHeight() > 0 ? 
		        expandedRenderer.getHeight() + TOP_BOTTOM_PADDING * 2 : 1;
	}
	
	@Override
	public void shortcutAnimation() {
		// Dropping the interpolator and snapping to the default height ends any running height
		// animation at once.
		heightInterpolator = null;
		currentHeight = getDefaultRowHeight();
	}
	
    @Override
    public boolean paint(Canvas canvas, int offsetX, int offsetY, int width,
            boolean quickMode, boolean active) {
        // The caller's active flag is ignored: the row is always painted as not touched and not
        // active.
        setNowTouched(false);
        return super.paint(canvas, offsetX, offsetY, width, quickMode,
                false);
    }
	
	/** makes sure productive content is shown after activate animation. */
    @Override
    public void activated() {
        // Schedules one list repaint 605 ms later, so content is redrawn after the activation
        // animation.
        handler.postDelayed(delayedRepainter, 605L);
        super.activated();
    }
	
	@Override
	protected boolean drawContent(Canvas canvas, int x, int y, int width,
			boolean quickMode, boolean active) {
	    // The content area leaves the scrollbar width free on both sides, e.g. width 480 with a
	    // scrollbar of 10 gives 460.
	    int pictureWidth = PluginLayout.SCROLLBAR_WIDTH;
		boolean workToLeft = false;
		
		int widthContent = width - pictureWidth * 2;
        /* STATE_NORMAL: collapsed, STATE_ENLARGING: expanded */
        if (getState() == STATE_NORMAL && heightInterpolator == null
                && currentHeight != getDefaultRowHeight()) {
            restartAnimation();
            workToLeft = true;
        } else if (getState() == STATE_ENLARGING && heightInterpolator == null
                && currentHeight != computeExtensionHeight()) {
            // Expanded: ease from the current height to the extension height over 500 ms
            // (500,000,000 ns) with a power of 2.
            long now = System.nanoTime();
            heightInterpolator = new Interpolators.PowerInterpolator(2.0, currentHeight,
                    computeExtensionHeight(), now, now + 500000000L);
        }
		// Any height above the default counts as expanded or expanding, so the 25-line renderer is
		// drawn.
		if (currentHeight > getDefaultRowHeight()) {
            /* expanded (showing all information)) */
		    if (expandedRenderer != null) {
		        if (expandedRenderer.getBounds().right != widthContent) {
		            // Bottom 10000 leaves the height open, so the renderer measures itself. Bounds
		            // are only reset on a width change, because setBounds marks the renderer for
		            // re-layout.
		            expandedRenderer.setBounds(pictureWidth, 0, widthContent, 10000);
		        }
		        expandedRenderer.paint(canvas, pictureWidth + x, TOP_BOTTOM_PADDING + y, quickMode);
		    }
		} else {
		    /* non-expanded view (first few lines of text) */
		    if (checkinRenderer != null) {
		        if (checkinRenderer.getBounds().right != widthContent) {
	                checkinRenderer.setBounds(pictureWidth, 0, widthContent, 10000);
	                expandedRenderer.setBounds(pictureWidth, 0, widthContent, 10000);
	                // A new width changes the collapsed height, so another pass is requested.
	                workToLeft = true;
	            }
	            checkinRenderer.paint(canvas, x + pictureWidth, TOP_BOTTOM_PADDING + y, quickMode);
		    }
		}
		return workToLeft;
	}

	@Override
	protected boolean drawExtension(Canvas c, int x, int y, boolean quickMode) {
		// we draw this in the content image
		return false;
	}

	/** Draws the background for this row.
	 * @return true if something had to change the canvas in order to draw (needs restore).
	 */
	@Override
	protected boolean drawBackground(Canvas canvas, int offsetX, int offsetY,
			int width, boolean active) {
		boolean workToLeft = false;

		// change background according to selection
		byte state = this.getState();
		// Touched and clicked states, or an active row, use the clicked color. The deleting state
		// uses the deleting color.
		if (state != STATE_TOUCHED && state != STATE_CLICKED && !active) {
			if (state == STATE_DELETING) {
				canvas.drawColor(deletingColor);
			} else {
				canvas.drawColor(PluginColors.background);
			}
		} else {
			canvas.drawColor(clickedColor);
		}
		
		return workToLeft;
	}

	@Override
	protected boolean isExpandable() {
		return checkinRenderer.isTruncated();
	}

	/** returns the data represented by this row, as set by {@link #setData(Object)}. */
	@Override
	public Object getData() {
	    return showCheckin ? checkin : attendInfo;
	}

	/** returns true if the touch went down to the right of the renderer's content. */
	public boolean spamButtonClicked() {
	    return downPoint.x > checkinRenderer.getBounds().right;
	}

	/**
	 * destroys the current data and sets the new data.
	 * @param data - where the data for the row comes from. {@link #getData()} will return this object.
	 */
	@Override
	public void setData(Object data) {
	    if (checkinRenderer != null) {
            checkinRenderer.cleanUp();
        }
        if (expandedRenderer != null) {
            expandedRenderer.cleanUp();
        }
	    
	    if (data instanceof ICheckinInfo) {
	        checkin = (ICheckinInfo) data;
	        checkinRenderer = new CheckinAttendRenderer(context, checkin);
	        expandedRenderer = new CheckinAttendRenderer(context, checkin);
	        showCheckin = true;
	    } else if (data instanceof IAttendInfo) {
	        attendInfo = (IAttendInfo) data;
            checkinRenderer = new CheckinAttendRenderer(context, attendInfo);
            expandedRenderer = new CheckinAttendRenderer(context, attendInfo);
            showCheckin = false;
	    }
		checkinRenderer.setInvalidatedListener(this);
		// The expanded renderer allows 25 lines against the collapsed 3. This must precede
		// setBounds below.
		expandedRenderer.setMaxLines(25);
		expandedRenderer.setInvalidatedListener(this);
		
	    final int pictureWidth = PluginLayout.SCROLLBAR_WIDTH;
        // The right edge keeps the scrollbar width free on both sides of the list.
        int right = containerList.getWidth() - pictureWidth - PluginLayout.SCROLLBAR_WIDTH;
        checkinRenderer.setBounds(pictureWidth, 0, right, 10000);
        expandedRenderer.setBounds(pictureWidth, 0, right, 10000);
        // Restarted so the row height follows the new renderer's height.
        restartAnimation();
	}

    @Override
    public boolean contains(Object data) {
        boolean result = true;
        
        if (showCheckin) {
            // Matching is by identity, and only against the type the row currently shows.
            result = data instanceof ICheckinInfo && checkin == data;
        } else {
            result = data instanceof IAttendInfo && attendInfo == data;
        }
        return result;
    }

    @Override
    protected void doCleanUp() {
        super.doCleanUp();
        context = null;
        if (checkinRenderer != null) {
            checkinRenderer.cleanUp();
        }
        checkinRenderer = null;
        if (expandedRenderer != null) {
            expandedRenderer.cleanUp();
        }
        expandedRenderer = null;
    }

    @Override
    protected int getDefaultRowHeight() {
        return checkinRenderer != null ? checkinRenderer.getHeight() + TOP_BOTTOM_PADDING * 2:
            PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE * 3;
    }

	@Override
	public void invalidated() {
	    // The renderer's layout changed, so the height animation restarts before the list is told.
	    restartAnimation();
	    super.invalidated();
	}

    /** repaints the list a while after the row was activated. */
    private Runnable delayedRepainter = new Runnable() {
        @Override
        public void run() {
            // The field is read once, so the null check and the call use the same reference.
            DynamicListView listCopy = containerList;
            if (listCopy != null) {
                listCopy.postInvalidate();
            }
        }
    };
}
