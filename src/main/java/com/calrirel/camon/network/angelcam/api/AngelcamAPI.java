package com.calrirel.camon.network.angelcam.api;

/**
 * Common constants for the Angelcam API
 */
public final class AngelcamAPI {
    /**
     * Interval at which keepalive messages should be sent
     */
    public static final int KEEPALIVE_INTERVAL = 60;

    /**
     * Timeout for connect messages
     */
    public static final int CONNECT_TIMEOUT = 10;

    /**
     * API version
     */
    public static final int VERSION = 0;

    // Private constructor to avoid instances
    private AngelcamAPI() {
    }
}
