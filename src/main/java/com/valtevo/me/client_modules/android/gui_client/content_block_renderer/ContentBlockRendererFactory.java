/*
 * Maps each content block of an event to a renderer chosen by its block type: picture-dominated,
 * text-dominated and review blocks get matching renderers, and comment blocks get a full or
 * snippet comments renderer when comments are enabled. Every other type gets the unknown-block
 * renderer. getRendererArray applies this to each block of a list, and the class has only static
 * methods.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.content_aloqame.CommentsContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.ContentBlockList;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.ReviewContentBlock;
import com.valtevo.me.shared.events.TextDominatedContentBlock;

public class ContentBlockRendererFactory {


    /**
     * Private, so code outside the class can't create instances.
     */
    private ContentBlockRendererFactory() {
    }


    /**
     * Gets renderer for @contentBlock
     *
     * @param contentBlock content block to render
     * @param snippetMode  snippet mode flag
     * @return renderer for content block
     */
    public static AContentBlockRenderer getRenderer(IPushEvent event, ContentBlock contentBlock, boolean snippetMode) {

        AContentBlockRenderer renderer;

        // snippetMode goes to the picture, text, review and unknown renderers; the comment
        // renderers get the event in full mode or only the block in snippet mode.
        switch (contentBlock.getContentBlockType()) {
            case PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED:
                renderer = new PictureDominatedRenderer((PictureDominatedContentBlock) contentBlock, snippetMode);
                break;
            case PBConstants.CONTENT_BLOCK_TEXT_DOMINATED:
                renderer = new TextDominatedRenderer((TextDominatedContentBlock) contentBlock, snippetMode);
                break;
            case PBConstants.CONTENT_BLOCK_REVIEW:
                renderer = new ReviewBlockRenderer((ReviewContentBlock) contentBlock, snippetMode);
                break;
            case PBConstants.CONTENT_BLOCK_COMMENTS:
                // With comments disabled, this case falls through to default. The break must stay
                // inside this if.
                if (PluginOptions.ENABLE_COMMENTS) {
                    if (!snippetMode) {
                        renderer = new FacebookBlockRenderer((CommentsContentBlock) contentBlock, event);
                    } else {
                        renderer = new FacebookSnippetRenderer((CommentsContentBlock) contentBlock);
                    }
                    break;
                }
            default: // placeholder for unknown types
                renderer = new UnknownContentBlockRenderer(contentBlock, snippetMode);

        }
        return renderer;
    }


    /**
     * Converts all @contentBlcoks to renderers
     *
     * @param contentBlocks content blocks
     * @param snippetMode   snippet mode flag
     * @return array of renderers
     */
    public static AContentBlockRenderer[] getRendererArray(IPushEvent event,
                                                           ContentBlockList contentBlocks,
                                                           boolean snippetMode) {
        // One renderer per block, in the list's order; an empty block list gives an empty array.
        AContentBlockRenderer[] ret = new AContentBlockRenderer[contentBlocks.getContentBlocks().length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = getRenderer(event, contentBlocks.getContentBlocks()[i], snippetMode);
        }


        return ret;
    }
}
