package com.calrirel.camon.media;

/**
 * An encoded audio packet: one raw AAC frame, or the AudioSpecificConfig that describes them.
 */
public class AudioData {

    public static final int FORMAT_AAC = 1;
    public static final int FORMAT_AAC_CONFIG = 2;

    private final byte[] mData;
    private final int mLength;
    private final int mFormat;
    private final long mTimestamp;

    /** The timestamp is in microseconds (TimeStamp). */
    public AudioData(byte[] data, int length, int format, long timestamp) {
        mData = data;
        mLength = length;
        mFormat = format;
        mTimestamp = timestamp;
    }

    public boolean isConfig() {
        return mFormat == FORMAT_AAC_CONFIG;
    }

    public byte[] getData() {
        return mData;
    }

    public int getLength() {
        return mLength;
    }

    public int getFormat() {
        return mFormat;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
