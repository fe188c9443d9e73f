package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import com.valtevo.me.client_modules.android.widgets.AFrameRenderBlock;
import com.valtevo.me.shared.events.ContentBlock;

/**
 * The <code>ContentBlockRenderer</code>-class is responsible for rendering the parts of the
 * push event content. It should render the optional content in the info box depending on the
 * used rendering mode ('normal'/snippet)
 *
 *
 */
public abstract class
        AContentBlockRenderer extends AFrameRenderBlock {

//--Members---------------------------------------------------------------------------

    /**
     * The content for this renderer.
     */
    protected ContentBlock contentBlock;

    /**
     * Whether the info box should be rendered in snippet mode
     */
    private boolean snippetMode;


//--Constructors----------------------------------------------------------------------

    /**
     * Default constructor.
     *
     * @param contentBlock The content for this renderer.
     * @param inSnippetMode Whether the info box should be rendered in snippet mode
     */
    public AContentBlockRenderer( final ContentBlock contentBlock,
                                  final boolean inSnippetMode) {

        // set members
        this.contentBlock = contentBlock;
        // Snippet mode is fixed at construction. There is no setter, so a renderer cannot switch
        // modes later.
        this.snippetMode = inSnippetMode;

        // The background is automatically activated if this view is part of the detailed page.
        setDrawBackground( !this.snippetMode);
    }


//--Public-methods--------------------------------------------------------------------

    public ContentBlock
            getContentBlock() {
        return this.contentBlock;
    }

    public boolean
            isInSnippetMode() {
        return this.snippetMode;
    }

//--Set/get-methods-------------------------------------------------------------------

    /**
     * If this content is currently rendered in snippet mode and will be enlarged about
     * <code>nuHeightByPixel</code>, the concrete implementation must try to set the
     * new max heights of the content blocks.
     *
     * @param nuHeightByPixel The amount of pixels how much to enlarge.
     */
    public final void
            enlargeBy( final int nuHeightByPixel) {
        // Outside snippet mode the request is ignored, so subclasses only receive doEnlarge calls
        // for snippets.
        if ( this.snippetMode) {
            doEnlarge( nuHeightByPixel);
        }
    }


//--Public-methods--------------------------------------------------------------------

    /**
     * Check if the content block as a complete contains the given point.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    public boolean
            contains(
                final float x, final float y ) {
        // The bounds are exclusive on all sides. With left 0 and right 100, an x of 0 or 100
        // counts as outside.
        boolean contains = ( x > bounds.left && x < bounds.right );

        if ( contains ) {
            // The lower edge is top plus getContentHeight, not bounds.bottom. A point below the
            // rendered content but still inside the bounds is therefore outside.
            contains = ( y > bounds.top && y < ( bounds.top + getContentHeight() ) );
        }

        return contains;
    }

    /**
     * Called only from enlargeBy, and only in snippet mode. The argument is the extra height in
     * pixels.
     */
    protected abstract void
            doEnlarge( final int nuHeightByPixel);
}
