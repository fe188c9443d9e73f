package com.valtevo.me.client_modules.android.widgets;

public interface IFlipPageHost extends IValtevoViewHost {
    
    /**
     * The caller chooses the side through right; false means the left-hand neighbour.
     */
    public boolean dragToNeighbourPage(FlipView.IFlipPage sender, FlipView.IDragable dragable,
            int screenX, int screenY, boolean right);
    
    /**
    * invalidate the given region in
    * canvas coordinates from the FlipPage
    * host. Also necessary to synchronize
    * the repaint of the drag rect
    */
   public void invalidateInMyCoordinates(int left, int top,
           int right, int bottom);

    /**
     * the height of the host's painting area
     */
    public int getMyHeight(FlipView.IFlipPage sender);

    /**
     * the width of the host's painting area in physical pixels without
     * scrolling
     */
    public int getMyWidth(FlipView.IFlipPage sender);
    
    /**
     * invoked by FlipPages so that the host can also synchronize the drawing
     * of the whole scrolling content with the drawing of the shifted page
     * when the currently shown neighbour page is updated
     */
    public void invalidateMe(FlipView.IFlipPage sender);
    
    
    /**
     * @return relative position to the host's top coordinate.
     * This will shift with the scrolling of the content in the list
     * and can be subtracted accordingly in the drawing code. It is
     * returned in coordinates in between 0 (top of the list's host)
     * and getMyHeight() (the bottom of the list's host).  
     */
    public int getMyTop(FlipView.IFlipPage sender);
    
    /**
     * Counterpart of getMyTop for the lower edge, per sending page.
     */
    public int getMyBottom(FlipView.IFlipPage sender);

}
