/*
 * Implements FieldStreamListener by encoding each callback onto a DataOutput in the format
 * FieldStreamReader parses: a type byte and short key before each value, and a lone trailer byte
 * to close a parent or the stream. Because writer and reader share the listener interface, a
 * reader can drive a writer, and test pairs the two with ConsoleOut to show a random stream
 * written and parsed back. Callers must balance each handleEnterChildren with handleLeaveChildren
 * and finish with handleLeave, since the reader stops only at those trailer bytes.
 */
package com.valtevo.trax.shared.io;

import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.fields.FieldStreamListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class FieldStreamWriter implements FieldStreamListener {
    private DataOutput dataOut;

    public FieldStreamWriter(DataOutput dataOut) {
        this.dataOut = dataOut;
    }

    public void handleEnterChildren(short parentKey) throws IOException {
        // A parent record has a type and key but no value; the records written next belong to it
        // until handleLeaveChildren.
        this.write(FieldConstants.FIELD_TYPE_PARENT, parentKey);
    }

    public void handleLeaveChildren() throws IOException {
        // Trailers are written without a key, matching the reader, which checks for them before
        // reading one.
        Util.writeByte(this.dataOut, FieldConstants.FIELD_TYPE_PARENT_TRAILER);
    }

    public void handleLeave() throws IOException {
        Util.writeByte(this.dataOut, FieldConstants.FIELD_TYPE_STREAM_TRAILER);
    }

    public void handleStringField(short key, String value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_STRING, key);
        // The string is encoded to bytes with Util, the helper whose counterpart the reader
        // decodes with.
        Util.writeBytes(this.dataOut, Util.getBytesFromString(value));
    }

    public void handleBytesField(short key, byte[] value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_BYTES, key);
        Util.writeBytes(this.dataOut, value);
    }

    public void handleLongField(short key, long value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_LONG, key);
        Util.writeLong(this.dataOut, value);
    }

    public void handleFloatField(short key, float value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_FLOAT, key);
        Util.writeFloat(this.dataOut, value);
    }

    public void handleBooleanField(short key, boolean value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_BOOLEAN, key);
        Util.writeBoolean(this.dataOut, value);
    }

    public void handleByteField(short key, byte value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_BYTE, key);
        Util.writeByte(this.dataOut, value);
    }

    public void handleIntField(short key, int value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_INT, key);
        Util.writeInt(this.dataOut, value);
    }

    public void handleShortField(short key, short value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_SHORT, key);
        Util.writeShort(this.dataOut, value);
    }

    public void handleDoubleField(short key, double value) throws IOException {
        this.write(FieldConstants.FIELD_TYPE_DOUBLE, key);
        Util.writeDouble(this.dataOut, value);
    }

    /**
     * Shared header for every keyed record; the order, type then key, must match what
     * FieldStreamReader reads.
     */
    private void write(byte type, short key) throws IOException {
        Util.writeByte(this.dataOut, type);
        Util.writeShort(this.dataOut, key);
    }

    /**
     * Writes a random tree into memory, prints the raw bytes, then parses the same bytes with
     * ConsoleOut as listener so the structure is printed indented.
     */
    public static void test(String[] args) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        FieldStreamWriter w = new FieldStreamWriter(dout);
        write(20, w);
        // The stream trailer lets the reader's top-level loop return; read then calls
        // ConsoleOut.handleLeave, which prints leave.
        w.handleLeave();
        // toString decodes the binary with the platform default charset, so numeric records do not
        // print as readable text.
        System.out.println("this was written: \n\n" + bout.toString());
        System.out.println("\n\nThis is the way it looks parsed:\n\n");
        DataInput din = new DataInputStream(new ByteArrayInputStream(bout.toByteArray()));
        FieldStreamReader r = new FieldStreamReader(din, new FieldStreamWriter.ConsoleOut());
        r.read();
    }

    private static void write(int howManyAtMax, FieldStreamListener listener) throws IOException {
        Random r = new Random();
        // nextDouble lies in [0, 1), so l runs from 0 to howManyAtMax - 1; with 20 there are at
        // most 19 items, and with 0 or 1 there are none.
        int l = (int)(r.nextDouble() * howManyAtMax);

        for(int i = 0; i < l; ++i) {
            // About one item in ten opens a nested group whose own limit is one lower, so each
            // level is smaller and the recursion ends.
            if(howManyAtMax > 0 && r.nextDouble() < 0.1D) {
                // Keys are drawn from 0 to 31999, inside the positive short range.
                listener.handleEnterChildren((short)(r.nextDouble() * 32000.0D));
                write(howManyAtMax - 1, listener);
                listener.handleLeaveChildren();
            } else {
                // which lies between 0 and 9; the value 3 writes nothing, so that item is left
                // out.
                byte which = (byte)(r.nextDouble() * 10.0D);
                switch(which) {
                    case 0:
                        listener.handleStringField((short)(r.nextDouble() * 32000.0D), "my random string");
                        break;
                    case 1:
                        listener.handleIntField((short)(r.nextDouble() * 32000.0D), (int)(r.nextDouble() * 2.147483647E9D));
                        break;
                    case 2:
                        listener.handleDoubleField((short)(r.nextDouble() * 32000.0D), r.nextDouble() * 1.7976931348623157E308D);
                        break;
                    case 3:
                        break;
                    default:
                        throw new RuntimeException("unknown field type " + which);
                    case 4:
                        listener.handleBytesField((short)(r.nextDouble() * 32000.0D), "my random bytes".getBytes());
                        break;
                    case 5:
                        listener.handleByteField((short)(r.nextDouble() * 32000.0D), (byte)(r.nextDouble() * 127.0D));
                        break;
                    case 6:
                        // Each value is scaled by its type's maximum to spread it over the
                        // non-negative range, so shorts fall between 0 and 32766.
                        listener.handleShortField((short)(r.nextDouble() * 32000.0D), (short)(r.nextDouble() * 32767.0D));
                        break;
                    case 7:
                        listener.handleLongField((short)(r.nextDouble() * 32000.0D), (long)(r.nextDouble() * 9.223372036854776E18D));
                        break;
                    case 8:
                        listener.handleFloatField((short)(r.nextDouble() * 32000.0D), (float)(r.nextDouble() * 3.4028234663852886E38D));
                        break;
                    case 9:
                        listener.handleBooleanField((short)(r.nextDouble() * 32000.0D), r.nextDouble() > 0.5D);
                }
            }
        }

    }

    /**
     * Listener that prints each callback on its own line, indented by the current nesting depth,
     * for inspecting a parsed stream.
     */
    public static class ConsoleOut implements FieldStreamListener {
        /**
         * Depth counter, raised on entering children and lowered on leaving them.
         */
        private int tabs = 0;

        private String tabs() {
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < this.tabs; ++i) {
                sb.append('\t');
            }

            return sb.toString();
        }

        public void handleBooleanField(short key, boolean value) throws IOException {
            System.out.println(this.tabs() + "boolean " + key + " = " + value);
        }

        public void handleByteField(short key, byte value) throws IOException {
            System.out.println(this.tabs() + "byte " + key + " = " + value);
        }

        public void handleBytesField(short key, byte[] value) throws IOException {
            // Arrays print through Object.toString, which shows a type tag and hash code, not the
            // bytes.
            System.out.println(this.tabs() + "bytes " + key + " = " + value);
        }

        public void handleDoubleField(short key, double value) throws IOException {
            System.out.println(this.tabs() + "double " + key + " = " + value);
        }

        public void handleEnterChildren(short parentKey) throws IOException {
            // Incremented before printing, so the "children in" line and the children under it are
            // indented one tab deeper than the parent's siblings.
            ++this.tabs;
            System.out.println(this.tabs() + "children in " + parentKey);
        }

        public void handleFloatField(short key, float value) throws IOException {
            System.out.println(this.tabs() + "float " + key + " = " + value);
        }

        public void handleIntField(short key, int value) throws IOException {
            System.out.println(this.tabs() + "int " + key + " = " + value);
        }

        public void handleLeave() throws IOException {
            System.out.println(this.tabs() + "leave");
        }

        public void handleLeaveChildren() throws IOException {
            System.out.println(this.tabs() + "children out");
            // Decremented after printing, so "children out" lines up with its matching "children
            // in".
            --this.tabs;
        }

        public void handleLongField(short key, long value) throws IOException {
            System.out.println(this.tabs() + "long " + key + " = " + value);
        }

        public void handleShortField(short key, short value) throws IOException {
            System.out.println(this.tabs() + "short " + key + " = " + value);
        }

        public void handleStringField(short key, String value) throws IOException {
            System.out.println(this.tabs() + "string " + key + " = " + value);
        }
    }
}
