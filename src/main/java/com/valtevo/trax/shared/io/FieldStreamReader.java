/*
 * Parses a binary field stream from a DataInput and replays it as callbacks on a
 * FieldStreamListener, the inverse of FieldStreamWriter. Each data or parent record is a type
 * byte, a short key and, for data records, a typed value. A parent record opens a nested run that
 * ends with a parent trailer, and the whole stream ends with a stream trailer. read finishes by
 * signalling handleLeave to the listener.
 */
package com.valtevo.trax.shared.io;

import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.fields.FieldStreamListener;

import java.io.DataInput;
import java.io.IOException;

public class FieldStreamReader {
    private DataInput dataIn;
    private FieldStreamListener listener;

    public FieldStreamReader(DataInput dataIn, FieldStreamListener listener) {
        this.dataIn = dataIn;
        this.listener = listener;
    }

    public void read() throws IOException {
        // The top-level loop returns on either trailer, and only then is handleLeave sent.
        this.doRead(this.listener);
        this.listener.handleLeave();
    }

    private void doRead(FieldStreamListener listener) throws IOException {
        while(true) {
            byte type = Util.readByte(this.dataIn);
            // Trailers carry no key, so they are checked before a key is read.
            if(type == FieldConstants.FIELD_TYPE_PARENT_TRAILER) {
                listener.handleLeaveChildren();
                return;
            }

            if(type == FieldConstants.FIELD_TYPE_STREAM_TRAILER) {
                return;
            }

            short key = Util.readShort(this.dataIn);
            switch(type) {
                case FieldConstants.FIELD_TYPE_STRING:
                    // String values are read as a byte block and decoded by Util before the
                    // listener sees them.
                    listener.handleStringField(key, Util.getStringFromBytes(Util.readBytes(this.dataIn)));
                    break;
                case FieldConstants.FIELD_TYPE_INT:
                    listener.handleIntField(key, Util.readInt(this.dataIn));
                    break;
                case FieldConstants.FIELD_TYPE_DOUBLE:
                    listener.handleDoubleField(key, Util.readDouble(this.dataIn));
                    break;
                case FieldConstants.FIELD_TYPE_BYTES:
                    listener.handleBytesField(key, Util.readBytes(this.dataIn));
                    break;
                case FieldConstants.FIELD_TYPE_BYTE:
                    listener.handleByteField(key, Util.readByte(this.dataIn));
                    break;
                case FieldConstants.FIELD_TYPE_SHORT:
                    listener.handleShortField(key, Util.readShort(this.dataIn));
                    break;
                case FieldConstants.FIELD_TYPE_LONG:
                    listener.handleLongField(key, Util.readLong(this.dataIn));
                    break;
                case FieldConstants.FIELD_TYPE_FLOAT:
                    listener.handleFloatField(key, Util.readFloat(this.dataIn));
                    break;
                case FieldConstants.FIELD_TYPE_BOOLEAN:
                    listener.handleBooleanField(key, Util.readBoolean(this.dataIn));
                    break;
                case FieldConstants.FIELD_TYPE_PARENT:
                    listener.handleEnterChildren(key);
                    // Recurses into the children until their parent trailer, then carries on with
                    // this level's loop; each nesting level takes one Java stack frame.
                    this.doRead(listener);
                    break;
                default:
                    // An unknown type byte stops parsing, since the reader cannot know how many
                    // value bytes follow it.
                    throw new RuntimeException("unknown field type " + type);
            }
        }
    }
}
