package com.calrirel.camon.common;

import java.util.ArrayDeque;

/**
 * A pool of byte arrays for copies of media data: allocate() takes a pooled array large enough
 * (or a new one) and recycle() hands it back, keeping at most the given number.
 */
public class BufferFactory {

    public static class Buffer {
        private final byte[] mArray;
        private final int mLength;

        private Buffer(byte[] array, int length) {
            mArray = array;
            mLength = length;
        }

        public byte[] array() {
            return mArray;
        }

        public int length() {
            return mLength;
        }
    }

    private final int mCount;
    private final ArrayDeque<byte[]> mPool = new ArrayDeque<>();

    public BufferFactory(int count) {
        mCount = count;
    }

    /** A copy of the first length bytes of data. */
    public synchronized Buffer allocate(byte[] data, int length) {
        byte[] array = null;
        for (byte[] pooled : mPool) {
            if (pooled.length >= length) {
                array = pooled;
                break;
            }
        }
        if (array != null)
            mPool.remove(array);
        else
            array = new byte[length];
        System.arraycopy(data, 0, array, 0, length);
        return new Buffer(array, length);
    }

    public synchronized void recycle(byte[] array) {
        if (mPool.size() < mCount)
            mPool.add(array);
    }
}
