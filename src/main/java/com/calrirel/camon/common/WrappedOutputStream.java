package com.calrirel.camon.common;

import java.io.ByteArrayOutputStream;

/**
 * Growable output stream that hands out its own buffer, so the bytes written are read without a
 * copy. reset() keeps the buffer for the next message.
 */
public class WrappedOutputStream extends ByteArrayOutputStream {

    /** The stream's own buffer; only the first length() bytes are valid. */
    public synchronized byte[] array() {
        return buf;
    }

    public synchronized int length() {
        return count;
    }
}
