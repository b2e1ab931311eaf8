package com.calrirel.camon.adobe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AMF0 Data-types writer.
 */
public class AMF0 {

    private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();

    public byte[] array() {
        // Returns everything written so far, so calling it mid-object yields an unterminated
        // encoding.
        return mStream.toByteArray();
    }

    //region - AMF0 types

    /* Number Type */
    public AMF0 putNumber(double value) throws IOException {
        putU8(AMF0Marker.Number);
        putDOUBLE(value);
        return this;
    }

    /* Boolean Type */
    public AMF0 putBoolean(boolean value) throws IOException {
        putU8(AMF0Marker.Boolean);
        putU8((byte)(value ? 1 : 0));
        return this;
    }

    /* String Type */
    public AMF0 putString(String value) throws IOException {
        putU8(AMF0Marker.String);
        putUTF8(value);
        return this;
    }

    /* Long String Type */
    public AMF0 putLongString(String value) throws IOException {
        putU8(AMF0Marker.LongString);
        putUTF8Long(value);
        return this;
    }

    /* XML Document Type */
    public AMF0 putXMLDocument(String xmlDocument) throws IOException {
        putU8(AMF0Marker.XmlDocument);
        putUTF8Long(xmlDocument);
        return this;
    }

    /* null Type */
    public AMF0 putNull() throws IOException {
        putU8(AMF0Marker.Null);
        return this;
    }

    /* undefined Type */
    public AMF0 putUndefined() throws IOException {
        putU8(AMF0Marker.Undefined);
        return this;
    }

    /* Unsupported Type */
    public AMF0 putUnsupported() throws IOException {
        putU8(AMF0Marker.Unsupported);
        return this;
    }

    /* Object Reference Type */
    public AMF0 putReference(short index) throws IOException {
        putU8(AMF0Marker.Reference);
        putU16(index);
        return this;
    }

    /* Date Type */
    public AMF0 putDate(long msec) throws IOException {
        putU8(AMF0Marker.Date);
        // The millisecond count is stored as a double; the reserved field below keeps the value at
        // 10 bytes including the marker.
        putDOUBLE(msec);
        // reserved, set to 0x0000
        putU16((short) 0);
        return this;
    }

    /* Object Type */
    public AMF0 startObject() throws IOException {
        putU8(AMF0Marker.Object);
        // the object is closed by endObject(): an empty key followed by the object-end marker
        return this;
    }

    /* Typed Object Type */
    public AMF0 startTypedObject(String className) throws IOException {
        putU8(AMF0Marker.TypedObject);
        putUTF8(className);
        return this;
    }

    /* ECMA Array Type */
    public AMF0 startArray(int size) throws IOException {
        putU8(AMF0Marker.EcmaArray);
        putU32(size);
        return this;
    }

    public AMF0 endObject() throws IOException {
        // The terminator is two zero length bytes then 0x09; ECMA arrays and typed objects close
        // the same way.
        putUTF8(""); // empty key
        putU8(AMF0Marker.ObjectEnd);
        return this;
    }

    /* Strict Array Type */
    public AMF0 startStrictArray(int size) throws IOException {
        // A strict array has no terminator: write exactly size values and do not call endObject.
        putU8(AMF0Marker.StrictArray);
        putU32(size);
        return this;
    }

    public AMF0 putKey(String key) throws IOException {
        putUTF8(key);
        return this;
    }

    //endregion

    //region - AMF0 serialization

    /* U8: unsigned char */
    private void putU8(byte u8) throws IOException {
        // ByteBuffer writes big-endian by default, which gives the network byte order AMF0
        // requires.
        byte[] buffer = new byte[Byte.SIZE/8];
        ByteBuffer.wrap(buffer).put(u8);
        mStream.write(buffer);
    }

    /* U16: 16 bit integer in network byte order */
    private void putU16(short u16) throws IOException {
        byte[] buffer = new byte[Short.SIZE/8];
        ByteBuffer.wrap(buffer).putShort(u16);
        mStream.write(buffer);
    }

    /* U32: 32 bit integer in network byte order */
    private void putU32(int u32) throws IOException {
        byte[] buffer = new byte[Integer.SIZE/8];
        ByteBuffer.wrap(buffer).putInt(u32);
        mStream.write(buffer);
    }

    /* 64-bit floating-point in big-endian order */
    private void putDOUBLE(double dbl) throws IOException {
        byte[] buffer = new byte[Double.SIZE/8];
        ByteBuffer.wrap(buffer).putDouble(dbl);
        mStream.write(buffer);
    }

    /* Strings are written to the serialization stream beginning with a 16-bit integer
       header which indicates the number of bytes to follow.*/
    private void putUTF8(String str) throws IOException {
        byte[] bytes = str.getBytes();
        // The limit is on encoded bytes, not characters, because the 16-bit header counts bytes;
        // 65535 casts to short 0xFFFF and is still read as unsigned.
        if (bytes.length > 0xFFFF) throw new IllegalArgumentException("max allowed size is 65535");
        putU16((short) bytes.length);
        mStream.write(bytes);
    }

    /* Strings are written to the serialization stream beginning with a 32-bit integer
       header which indicates the number of bytes to follow.*/
    private void putUTF8Long(String str) throws IOException {
        byte[] bytes = str.getBytes();
        // No size check is needed here: any array length fits the 32-bit header.
        putU32(bytes.length);
        mStream.write(bytes);
    }

    //endregion
}
