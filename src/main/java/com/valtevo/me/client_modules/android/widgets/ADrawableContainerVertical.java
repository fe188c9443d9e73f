/*
 * Stacks its child drawables top to bottom, with elementPadding pixels between neighbours.
 * recomputeContent gives each child bounds of the container's right edge and a 10000 px bottom,
 * then sums the child heights plus gaps into heightCache. getHeight and paint reuse that sum until
 * setElementPadding marks it dirty. The dirty flag is only cleared when there is at least one
 * child, so an empty container recomputes a height of 0 on each call.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * A container for drawables, each placed below the previous one.
 * The container is transparent.
 */
public class ADrawableContainerVertical extends ADrawable {
    
    /**
     * The gap in pixels placed between neighbours, not above the first child or below the last.
     */
    private int elementPadding = 2;

    /**
     * Starts true so the first getHeight or paint call measures the children.
     */
    private boolean dirty = true;
    private int heightCache = 0;

    protected ArrayList<ADrawable>
        elements = new ArrayList<ADrawable>();

    public ADrawableContainerVertical() {
    }
    
    @Override
    public void cleanUp() {
        if(elements != null) {
            for(int i=0, l = elements.size(); i < l; ++i) {
                elements.get(i).cleanUp();
            }
            // After cleanup the list is gone, so the container must not be measured or painted
            // again.
            elements = null;
        }
    }

    @Override
    public int getHeight() {
        if(dirty) {
            recomputeContent();
        } 

        return heightCache;
    }

    private void recomputeContent() {

        heightCache = 0;
        final int l = elements.size();
        if(l > 0) {
            ADrawable currentElement = elements.get(0);
            // Example: children of 30 and 20 with padding 2 give a height of 52.
            currentElement.setBounds(0, 0, bounds.right, 10000);
            heightCache = currentElement.getHeight();

            for(int i=1; i<l; ++i) {
                currentElement = elements.get(i);
                currentElement.setBounds(0, 0, bounds.right, 10000);

                heightCache += elementPadding + elements.get(i).getHeight();
            }

            dirty = false;
        }
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean selected) {
        if(dirty) {
            recomputeContent();
        }
        boolean ret = false;

        int yScreen = yOffset;
        ADrawable nowElement;
        
        for(int i=0, l=elements.size(); i < l; ++i) {
            nowElement = elements.get(i);
            ret = ret | nowElement.paint(c, xOffset, yScreen, selected);
            // Each child starts below the previous one plus the gap, matching the layout measured
            // in recomputeContent.
            yScreen += elementPadding + nowElement.getHeight();
        }

        return ret;
    }

    public void setElementPadding(int elementPadding) {
        this.elementPadding = elementPadding;
        dirty = true;
    }

    public int getElementPadding() {
        return elementPadding;
    }

}
