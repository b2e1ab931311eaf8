/*
 * Holds the one-byte AMF0 type markers as package-private constants: AMF0 writes one before each
 * value's payload, and AMF0Reader compares the byte from nextMarker against them to pick which
 * read to call.
 */
package com.calrirel.camon.adobe;

//region - AMF0Marker
/* AMF0 data-type markers */
final class AMF0Marker {

    /**
     * The markers run without gaps from 0x00 to 0x10, so none equals the reader's (byte)-1
     * end-of-stream value.
     */
    static final byte Number        = 0x00;
    static final byte Boolean       = 0x01;
    static final byte String        = 0x02;
    static final byte Object        = 0x03;
    static final byte Movieclip     = 0x04;
    static final byte Null          = 0x05;
    static final byte Undefined     = 0x06;
    static final byte Reference     = 0x07;
    static final byte EcmaArray     = 0x08;
    static final byte ObjectEnd     = 0x09;
    static final byte StrictArray   = 0x0A;
    static final byte Date          = 0x0B;
    static final byte LongString    = 0x0C;
    static final byte Unsupported   = 0x0D;
    static final byte Recordset     = 0x0E;
    static final byte XmlDocument   = 0x0F;
    static final byte TypedObject   = 0x10;

    private AMF0Marker() { }
}
//endregion
