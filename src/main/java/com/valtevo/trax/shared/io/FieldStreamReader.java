package com.valtevo.trax.shared.io;

import com.valtevo.trax.shared.fields.FieldStreamListener;

import java.io.DataInput;
import java.io.IOException;

/**
 * Parses the stream FieldStreamWriter produces and pushes each field to a listener. Each entry is
 * a type byte, then a short key, then the value. Type 13 opens a nested block, which is read
 * recursively until 14.
 */
public class FieldStreamReader {
    private DataInput dataIn;
    private FieldStreamListener listener;

    public FieldStreamReader(DataInput dataIn, FieldStreamListener listener) {
        this.dataIn = dataIn;
        this.listener = listener;
    }

    /**
     * handleLeave fires once, after the top-level block ends at 15.
     */
    public void read() throws IOException {
        this.doRead(this.listener);
        this.listener.handleLeave();
    }

    private void doRead(FieldStreamListener listener) throws IOException {
        while(true) {
            byte type = Util.readByte(this.dataIn);
            // 14 closes a child block, 15 ends the stream
            if(type == 14) {
                listener.handleLeaveChildren();
                return;
            }

            if(type == 15) {
                return;
            }

            // The key is read only after checking for 14 and 15, because those markers carry no
            // key.
            short key = Util.readShort(this.dataIn);
            switch(type) {
                case 0:
                    listener.handleStringField(key, Util.getStringFromBytes(Util.readBytes(this.dataIn)));
                    break;
                case 1:
                    listener.handleIntField(key, Util.readInt(this.dataIn));
                    break;
                case 2:
                    listener.handleDoubleField(key, Util.readDouble(this.dataIn));
                    break;
                case 4:
                    listener.handleBytesField(key, Util.readBytes(this.dataIn));
                    break;
                case 5:
                    listener.handleByteField(key, Util.readByte(this.dataIn));
                    break;
                case 6:
                    listener.handleShortField(key, Util.readShort(this.dataIn));
                    break;
                case 7:
                    listener.handleLongField(key, Util.readLong(this.dataIn));
                    break;
                case 8:
                    listener.handleFloatField(key, Util.readFloat(this.dataIn));
                    break;
                case 9:
                    listener.handleBooleanField(key, Util.readBoolean(this.dataIn));
                    break;
                case 13:
                    listener.handleEnterChildren(key);
                    // Recursion depth follows the nesting depth of the stream.
                    this.doRead(listener);
                    break;
                default:
                    // Codes without a case, including 3, abort the read, since the size of their
                    // value is unknown.
                    throw new RuntimeException("unknown field type " + type);
            }
        }
    }
}
