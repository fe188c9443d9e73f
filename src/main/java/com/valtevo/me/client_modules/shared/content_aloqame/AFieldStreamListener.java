/*
 * Base for FieldStreamListener implementations that only care about some callbacks: a subclass
 * overrides the ones it needs, and every other field, child-level or leave event is ignored.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.trax.shared.fields.FieldStreamListener;

import java.io.IOException;

/**
 *  Abstract {@linkplain FieldStreamListener} that defines empty dummy bodies for all listener functions.
 */
public abstract class AFieldStreamListener implements FieldStreamListener {

    /**
     * Each default body returns without reading its arguments or throwing, so values of any field
     * type a subclass does not override are silently discarded.
     */
    @Override
    public void handleBooleanField(short fieldID, boolean value)
            throws IOException {
    }

    @Override
    public void handleByteField(short fieldID, byte value) throws IOException {
    }

    @Override
    public void handleBytesField(short fieldID, byte[] data)
            throws IOException {
    }

    @Override
    public void handleDoubleField(short fieldID, double value)
            throws IOException {
    }

    /**
     * Entering and leaving child levels is also ignored by default, so a subclass that tracks
     * nesting depth must override both handleEnterChildren and handleLeaveChildren.
     */
    @Override
    public void handleEnterChildren(short i) throws IOException {
    }

    @Override
    public void handleFloatField(short fieldID, float value) throws IOException {
    }

    @Override
    public void handleIntField(short fieldID, int value) throws IOException {
    }

    @Override
    public void handleLeave() throws IOException {
    }

    @Override
    public void handleLeaveChildren() throws IOException {
    }

    @Override
    public void handleLongField(short fieldID, long value) throws IOException {
    }

    @Override
    public void handleShortField(short fieldID, short value) throws IOException {
    }

    @Override
    public void handleStringField(short fieldID, String value) throws IOException {
    }
}
