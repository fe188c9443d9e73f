package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

/**
 * Wraps a push event for display. It carries no serialized data, so serialize and deserialize
 * neither write nor read anything.
 */
public class CommentsContentBlock extends ContentBlock {

    private final IPushEvent event;

    public CommentsContentBlock(IPushEvent event) {
        this.event = event;
    }

    public IPushEvent getEvent() {
        return event;
    }

    @Override
    public byte getContentBlockType() {
        // Fixed block type id that identifies this kind of block.
        return 5;
    }

    /**
     * Not used for this type of ContentBlock.
     */
    @Override
    public void deserialize(PBSerialisor s) throws IOException {
        // Nothing to be done here.
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException {
        // Nothing to be done here.
    }

    @Override
    public void v1SkipAware() {
        // Nothing to be done here.

    }
}
