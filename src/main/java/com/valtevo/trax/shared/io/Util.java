/*
 * Each length-prefixed string reader reads the prefix, pulls that many bytes with readFully and
 * decodes them in getStringFromBytes. Each writer encodes with getBytesFromString and checks that
 * the byte count fits its prefix before it writes anything. Serialisable objects go through a
 * factory-made serialiser over an in-memory stream. The HTTP mode has a fixed order of calls: the
 * writer sends the request header once, then for every unit the chunk size, the data and the chunk
 * close; the reader skips the header once, then calls readNextHttpChunkSize before each unit,
 * which also consumes the previous unit's closing CRLF.
 */
package com.valtevo.trax.shared.io;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.logging.TraXLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Length-prefixed byte arrays and strings, serialisation to bytes and the framing of the injected
 * HTTP protocol mode. The primitives are inherited from PlatformDependentIO. Strings are UTF-8;
 * null is written as length 0 and read back as "".
 */
public class Util extends PlatformDependentIO {

    private static final String CRLF = "\r\n";

    public static byte[] readBytes(DataInput in) throws IOException {
        // The inherited readInt gives the 4-byte prefix that writeBytes wrote, and that many bytes
        // follow it.
        return readFully(in, 0, readInt(in));
    }

    /**
     * Returns a buffer whose first length bytes are fresh; buffer is reused when large enough.
     */
    public static byte[] readBytes(DataInput in, int length, byte[] buffer) throws IOException {
        return readFully(in, 0, length, buffer);
    }

    public static void writeBytes(DataOutput out, byte[] bytes) throws IOException {
        // A null array and an empty array both write length 0, so a reader cannot tell them apart.
        if (bytes == null) {
            writeInt(out, 0);
        } else {
            writeInt(out, bytes.length);
            out.write(bytes);
        }
    }

    public static String readByteLenString(DataInput in) throws IOException {
        return getStringFromBytes(readFully(in, 0, in.readUnsignedByte()));
    }

    public static void writeByteLenString(DataOutput out, String s) throws IOException {
        byte[] b = getBytesFromString(s);
        // The limit counts encoded bytes, not characters, so 128 two-byte UTF-8 characters (256
        // bytes) already throw here, before any prefix byte reaches the stream.
        if (b.length > 0xFF) {
            throw new IOException("string too long for a byte length: " + b.length);
        }
        out.writeByte(b.length);
        out.write(b);
    }

    public static String readShortLenString(DataInput in) throws IOException {
        return getStringFromBytes(readFully(in, 0, in.readUnsignedShort()));
    }

    public static void writeShortLenString(DataOutput out, String s) throws IOException {
        byte[] b = getBytesFromString(s);
        if (b.length > 0xFFFF) {
            throw new IOException("string too long for a short length: " + b.length);
        }
        out.writeShort(b.length);
        out.write(b);
    }

    public static String readIntLenString(DataInput in) throws IOException {
        return getStringFromBytes(readBytes(in));
    }

    public static void writeIntLenString(DataOutput out, String s) throws IOException {
        writeBytes(out, getBytesFromString(s));
    }

    public static String[] readByteLenByteLenStrings(DataInput in) throws IOException {
        // The count is one unsigned byte, so 0 to 255 strings.
        String[] strings = new String[in.readUnsignedByte()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = readByteLenString(in);
        }
        return strings;
    }

    public static void writeByteLenByteLenStrings(DataOutput out, String[] strings) throws IOException {
        out.writeByte(strings.length);
        for (int i = 0; i < strings.length; i++) {
            writeByteLenString(out, strings[i]);
        }
    }

    public static byte[] getBytesFromString(String s) {
        try {
            // Turning null into an empty array here is what makes every writer send null as length
            // 0.
            return s == null ? new byte[0] : s.getBytes(Constants.ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset.
            return s.getBytes();
        }
    }

    public static String getStringFromBytes(byte[] b) {
        try {
            return new String(b, Constants.ENCODING);
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, Constants.ENCODING);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Returns null if serializing throws; the exception is only logged.
     */
    public static byte[] writeSerialisable(Serialisable ser, ISerialisorFactory factory) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            // The factory gets only an output (input null), so everything serialize writes ends up
            // in data, and the bytes are returned only if no exception was thrown.
            ser.serialize(factory.createInstance(null, new DataOutputStream(data)));
        } catch (Exception e) {
            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "exception happened ", e);
            return null;
        }
        return data.toByteArray();
    }

    public static boolean readSerialisable(byte[] bytes, Serialisable ser, ISerialisorFactory factory) {
        try {
            // The mirror case, with an input only; true is returned only when deserialize runs to
            // the end.
            ser.deserialize(factory.createInstance(new DataInputStream(new ByteArrayInputStream(bytes)), null));
            return true;
        } catch (Exception e) {
            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "exception happened ", e);
        }
        return false;
    }

    // Injected HTTP: one request header per connection, then every unit travels as one chunk of
    // a chunked transfer encoding.

    public static void writeSingleHttpRequestPerConnection(DataOutput out, String host, int port) throws IOException {
        // The blank line after the last header ends the header block, and the body then runs as an
        // open-ended chunked stream.
        out.write(getBytesFromString("POST / HTTP/1.1" + CRLF + "Host: " + host + ":" + port + CRLF
                + "Content-Type: application/octet-stream" + CRLF + "Transfer-Encoding: chunked" + CRLF + CRLF));
    }

    /**
     * Reads the status or request line and the header lines up to the empty line that ends them.
     */
    public static void readSingleHttpHeaderPerConnection(DataInput in) throws IOException {
        // The body stays empty because readHttpLine consumes each line; the loop stops at the
        // first empty line.
        while (readHttpLine(in).length() > 0) {
        }
    }

    /**
     * Skips the CRLF that closes the previous chunk, if any, and returns the next chunk's size.
     */
    public static int readNextHttpChunkSize(DataInput in) throws IOException {
        // Before any chunk after the first, the CRLF that closed the previous chunk's data is
        // still unread and reads as an empty line, so one is skipped; e.g. "\r\n1a\r\n" gives ""
        // and then "1a".
        String line = readHttpLine(in);
        if (line.length() == 0) {
            line = readHttpLine(in);
        }
        // A chunk extension after ';' is dropped, so "1a;x=y" parses as hex 1a, which is 26.
        int ext = line.indexOf(';');
        return Integer.parseInt((ext < 0 ? line : line.substring(0, ext)).trim(), 16);
    }

    public static void writeNextHttpChunkSize(int size, DataOutput out) throws IOException {
        // The size goes as lowercase hex, e.g. 300 becomes "12c\r\n"; the caller then writes
        // exactly that many bytes and calls writeHttpChunkClose.
        out.write(getBytesFromString(Integer.toHexString(size) + CRLF));
    }

    public static void writeHttpChunkClose(DataOutput out) throws IOException {
        out.write(getBytesFromString(CRLF));
    }

    private static String readHttpLine(DataInput in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // Reads byte by byte up to LF and drops every CR, so both CRLF and a bare LF end a line;
        // each byte becomes one char, enough for ASCII header and size lines.
        while ((c = in.readUnsignedByte()) != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
