package com.calrirel.camon.media;

/**
 * An encoded video frame: one H.264 NAL unit with its 4-byte start code (the SPS and the PPS are
 * config frames keyed "sps" and "pps"), or one JPEG image.
 */
public class VideoFrame {

    public static final int FORMAT_H264 = 1;
    public static final int FORMAT_JPEG = 2;

    private final byte[] mData;
    private final int mLength;
    private final int mWidth;
    private final int mHeight;
    private final int mFormat;
    private final long mTimestamp;
    private final String mKey;

    /** The timestamp is in microseconds (TimeStamp); the key names what the frame holds. */
    public VideoFrame(byte[] data, int length, int width, int height, int format, long timestamp, String key) {
        mData = data;
        mLength = length;
        mWidth = width;
        mHeight = height;
        mFormat = format;
        mTimestamp = timestamp;
        mKey = key;
    }

    public boolean isConfig() {
        return "sps".equals(mKey) || "pps".equals(mKey);
    }

    public boolean isH264() {
        return mFormat == FORMAT_H264;
    }

    public boolean isJPEG() {
        return mFormat == FORMAT_JPEG;
    }

    public byte[] getData() {
        return mData;
    }

    public int getLength() {
        return mLength;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFormat() {
        return mFormat;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getKey() {
        return mKey;
    }
}
