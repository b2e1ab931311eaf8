package com.calrirel.camon.adobe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AMF0 Data-types reader.
 */
public class AMF0Reader {

    /**
     * 0xFF is above every marker defined in AMF0Marker, so it cannot be confused with a real type
     * byte.
     */
    private static final byte END_OF_STREAM_MARKER = (byte)-1;
    private final ByteArrayInputStream mStream;

    public AMF0Reader(byte[] amf0) throws IOException {
        mStream = new ByteArrayInputStream(amf0);
    }

    /* request the next data-type */
    public byte nextMarker() throws IOException {
        int ch = mStream.read();
        return ch != -1 ? (byte)ch : END_OF_STREAM_MARKER;
    }

    /**
     * Pass the value returned by nextMarker(); false means the input is exhausted.
     */
    public boolean hasNext(byte marker) {
        return marker != END_OF_STREAM_MARKER;
    }

    //region - AMF0 data/types

    public void beginObject() throws IOException { /* no action needed in AMF0 */ }

    /* Number Type */
    public double nextNumber() throws IOException {
        return getDOUBLE();
    }

    /* Boolean Type */
    public boolean nextBoolean() throws IOException {
        // Any non-zero byte counts as true, not only 1.
        return getU8() != 0;
    }

    /* String Type */
    public String nextString() throws IOException {
        return getUTF8();
    }

    /* Long String Type */
    public String nextLongString() throws IOException {
        return getUTF8Long();
    }

    /* XML Document Type */
    public String nextXMLDocument() throws IOException {
        return getUTF8Long();
    }

    /* Object Reference Type */
    public short nextReference() throws IOException {
        // Returned as a signed short, so reference indexes above 32767 come back negative.
        return getU16();
    }

    /* Date Type */
    public long nextDate() throws IOException {
        // The cast drops any fractional milliseconds; the two reserved bytes below must still be
        // consumed to keep the stream aligned.
        long milliseconds = (long)getDOUBLE();
        getU16(); // reserved, skipped
        return milliseconds;
    }

    /* Object End Type */
    public void endObject() throws IOException {
        // Expects the caller to have already consumed the empty key with nextKey(), which returns
        // ""; this reads only the 0x09 byte.
        if (getU8() != AMF0Marker.ObjectEnd) {
            throw new IOException("object-end-marker not found");
        }
    }

    /* Typed Object Type */
    public String beginTypedObject() throws IOException {
        String className = getUTF8();
        return className;
    }

    public void endTypedObject() throws IOException { endObject(); }

    /* ECMA Array Type */
    public int beginArray() throws IOException {
        // Returns the declared entry count; the entries still end with an empty key and 0x09,
        // consumed by endArray().
        return getU32();
    }

    public void endArray() throws IOException { endObject(); }

    /* Strict Array Type */
    public int beginStrictArray() throws IOException {
        return getU32();
    }

    /**
     * Strict arrays carry no terminator, so there is nothing to consume.
     */
    public void endStrictArray() throws IOException { }

    public String nextKey() throws IOException {
        return getUTF8();
    }

    //endregion

    //region - AMF0 serialization

    /* unsigned char */
    private byte getU8() throws IOException {
        byte[] buffer = new byte[Byte.SIZE/8];
        // ByteArrayInputStream returns fewer bytes, or -1, near the end of data, so a short read
        // means truncated input.
        if (mStream.read(buffer) != buffer.length) {
            throw new IOException("error reading the stream");
        }
        return ByteBuffer.wrap(buffer).get();
    }

    /* 16 bit integer in network byte order */
    private short getU16() throws IOException {
        byte[] buffer = new byte[Short.SIZE/8];
        if (mStream.read(buffer) != buffer.length) {
            throw new IOException("error reading the stream");
        }
        return ByteBuffer.wrap(buffer).getShort();
    }

    /* 32 bit integer in network byte order */
    private int getU32() throws IOException {
        byte[] buffer = new byte[Integer.SIZE/8];
        if (mStream.read(buffer) != buffer.length) {
            throw new IOException("error reading the stream");
        }
        return ByteBuffer.wrap(buffer).getInt();
    }

    /* 64-bit floating-point in big-endian order */
    private double getDOUBLE() throws IOException {
        byte[] buffer = new byte[Double.SIZE/8];
        if (mStream.read(buffer) != buffer.length) {
            throw new IOException("error reading the stream");
        }
        return ByteBuffer.wrap(buffer).getDouble();
    }

    /* Strings are written to the serialization stream beginning with a 16-bit integer
       header which indicates the number of bytes to follow.*/
    private String getUTF8() throws IOException {
        // The header is an unsigned 16-bit length, 0 to 65535.
        int length = getU16() & 0xffff;
        if (length > 0) {
            byte[] buffer = new byte[length];
            if (mStream.read(buffer) != buffer.length) {
                throw new IOException("error reading the stream");
            }
            return new String(buffer);

        } else if (length == 0) {
            return "";
        }
        throw new IOException("unexpected string size: " + length);
    }

    /* Strings are written to the serialization stream beginning with a 32-bit integer
       header which indicates the number of bytes to follow.*/
    private String getUTF8Long() throws IOException {
        int length = getU32();
        if (length > 0) {
            // Comparing with the remaining bytes first means a corrupt header such as 0x7FFFFFFF
            // throws instead of allocating a 2 GB buffer.
            if (length > mStream.available()) {
                throw new IOException("error reading the stream");
            }
            byte[] buffer = new byte[length];
            if (mStream.read(buffer) != buffer.length) {
                throw new IOException("error reading the stream");
            }
            return new String(buffer);

        } else if (length == 0) {
            return "";
        }
        throw new IOException("unexpected string size: " + length);
    }

    //endregion

    //region - AMF0 marker checks

    public boolean isNumber(byte marker) {
        return marker == AMF0Marker.Number;
    }

    public boolean isBoolean(byte marker) {
        return marker == AMF0Marker.Boolean;
    }

    public boolean isString(byte marker) {
        return marker == AMF0Marker.String;
    }

    public boolean isObject(byte marker) {
        return marker == AMF0Marker.Object;
    }

    public boolean isNull(byte marker) {
        return marker == AMF0Marker.Null;
    }

    public boolean isUndefined(byte marker) {
        return marker == AMF0Marker.Undefined;
    }

    public boolean isReference(byte marker) {
        return marker == AMF0Marker.Reference;
    }

    public boolean isArray(byte marker) {
        return marker == AMF0Marker.EcmaArray;
    }

    public boolean isStrictArray(byte marker) {
        return marker == AMF0Marker.StrictArray;
    }

    public boolean isDate(byte marker) {
        return marker == AMF0Marker.Date;
    }

    public boolean isLongString(byte marker) {
        return marker == AMF0Marker.LongString;
    }

    public boolean isUnsupported(byte marker) {
        return marker == AMF0Marker.Unsupported;
    }

    public boolean isXMLDocument(byte marker) {
        return marker == AMF0Marker.XmlDocument;
    }

    public boolean isTypedObject(byte marker) {
        return marker == AMF0Marker.TypedObject;
    }
    //endregion

}
