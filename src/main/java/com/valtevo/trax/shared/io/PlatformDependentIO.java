/*
 * Static wrappers over DataInput and DataOutput for primitives, float and double bit conversions,
 * dates stored as millisecond longs, buffer reset and sleeping, plus readFully helpers for a known
 * byte count. Large reads are gathered in fixed-size chunks, and zero or negative lengths return a
 * shared placeholder array instead of allocating.
 */
package com.valtevo.trax.shared.io;

import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class PlatformDependentIO {
    /**
     * Reads above this many bytes are split into chunks of this size.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    public static double readDouble(DataInput in) throws IOException {
        return in.readDouble();
    }

    public static float readFloat(DataInput in) throws IOException {
        return in.readFloat();
    }

    public static int readInt(DataInput in) throws IOException {
        return in.readInt();
    }

    public static long readLong(DataInput in) throws IOException {
        return in.readLong();
    }

    public static byte readByte(DataInput in) throws IOException {
        return in.readByte();
    }

    public static boolean readBoolean(DataInput in) throws IOException {
        return in.readBoolean();
    }

    public static short readShort(DataInput in) throws IOException {
        return in.readShort();
    }

    public static void writeDouble(DataOutput out, double value) throws IOException {
        out.writeDouble(value);
    }

    public static void writeFloat(DataOutput out, float value) throws IOException {
        out.writeFloat(value);
    }

    public static void writeInt(DataOutput out, int value) throws IOException {
        out.writeInt(value);
    }

    public static void writeLong(DataOutput out, long value) throws IOException {
        out.writeLong(value);
    }

    public static void writeBoolean(DataOutput out, boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public static void writeByte(DataOutput out, byte value) throws IOException {
        out.writeByte(value);
    }

    public static void writeShort(DataOutput out, short s) throws IOException {
        out.writeShort(s);
    }

    public static long doubleToLongBits(double val) {
        return Double.doubleToLongBits(val);
    }

    public static int floatToIntBits(float val) {
        return Float.floatToIntBits(val);
    }

    public static float intBitsToFloat(int i) {
        return Float.intBitsToFloat(i);
    }

    public static double longBitsToDouble(long i) {
        return Double.longBitsToDouble(i);
    }

    public static void reset(ByteArrayOutputStream buff) {
        buff.reset();
    }

    public static void threadSleep(int millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public static byte[] readFully(DataInput din, int offset, int length) throws IOException {
        byte[] b;
        // A length of zero or less returns ReusableObjects.byteArrayDummy, the same object on
        // every call, so callers must not write into the result.
        if(length <= 0) {
            b = ReusableObjects.byteArrayDummy;
        } else if(length <= READ_CHUNK_SIZE) {
            // Up to 8192 bytes are read straight into one array of exactly length bytes.
            b = new byte[length];
            din.readFully(b, offset, length);
        } else {
            // Chunked reads always fill from index 0, so any other offset is refused for large
            // lengths.
            if(offset != 0) {
                throw new IndexOutOfBoundsException();
            }

            // For length 20000 this reads chunks of 8192, 8192 and 3616.
            b = readInChunks(din, length);
        }

        return b;
    }

    /**
     * Gathers the bytes in a growing ByteArrayOutputStream, so if the input ends early, readFully
     * throws EOFException having buffered only the bytes read so far rather than a full array of
     * the claimed length.
     */
    private static byte[] readInChunks(DataInput din, int length) throws IOException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] chunk = new byte[READ_CHUNK_SIZE];
        int remaining = length;
        while(remaining > 0) {
            int n = Math.min(remaining, READ_CHUNK_SIZE);
            // readFully blocks until n bytes arrive or throws, so each pass consumes exactly n.
            din.readFully(chunk, 0, n);
            buff.write(chunk, 0, n);
            remaining -= n;
        }

        return buff.toByteArray();
    }

    /**
     * Reuses the caller's buffer when length fits in it; otherwise it returns a new array, or the
     * placeholder for length <= 0. Callers must use the returned array and read only length bytes
     * of it, since a reused buffer can be longer.
     */
    public static byte[] readFully(DataInput din, int offset, int length, byte[] buffer) throws IOException {
        if(length <= 0) {
            buffer = ReusableObjects.byteArrayDummy;
        } else if(length > buffer.length) {
            // For example a 4096-byte buffer with length 5000 falls through to the allocating
            // readFully.
            buffer = readFully(din, offset, length);
        } else {
            din.readFully(buffer, offset, length);
        }

        return buffer;
    }

    static Date readDate(DataInput din) throws IOException {
        // A date is read as its millisecond time value, the eight bytes writeDate produces through
        // writeLong.
        return new Date(readLong(din));
    }

    static void writeDate(DataOutput out, Date date) throws IOException {
        writeLong(out, date.getTime());
    }
}
