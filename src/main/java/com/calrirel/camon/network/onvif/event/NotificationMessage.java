/*
 * Base class for event notifications: it wraps a prepared message body in a
 * wsnt:NotificationMessage element and returns that markup from toString.
 */
package com.calrirel.camon.network.onvif.event;

public abstract class NotificationMessage {
    protected final String TAG = getClass().getSimpleName();
    private static final String XML = "<wsnt:NotificationMessage>%s</wsnt:NotificationMessage>";
    private final String mMessage;

    public NotificationMessage(String message) {
        mMessage = String.format(XML, message);
    }

    @Override
    public String toString() {
        return String.format(mMessage, "");
    }
}
