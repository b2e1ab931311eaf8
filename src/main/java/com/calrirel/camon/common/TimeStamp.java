package com.calrirel.camon.common;

/**
 * Time stamps of the media frames.
 */
public final class TimeStamp {

    private TimeStamp() {
    }

    /** Microseconds on a monotonic clock. */
    public static long getTimeStamp() {
        return System.nanoTime() / 1000;
    }
}
