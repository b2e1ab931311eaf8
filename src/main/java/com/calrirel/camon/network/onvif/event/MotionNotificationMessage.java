/*
 * Builds the notification body for a change in the motion alarm of a single video source, stamped
 * with the current UTC time and the given state. The result is ready to queue for pull delivery.
 */
package com.calrirel.camon.network.onvif.event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Messages built and sent as a response.
 */

public class MotionNotificationMessage extends NotificationMessage {
    /**
     * Has two placeholders: first the UTC timestamp, then the State value. The source token is
     * fixed to vsrc1.
     */
    protected static final String XML =
            "<wsnt:Topic Dialect=\"http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet\">tns1:VideoSource/MotionAlarm</wsnt:Topic>" +
            "<wsnt:Message>" +
                "<tt:Message UtcTime=\"%s\" PropertyOperation=\"Changed\">" +
                    "<tt:Source>" +
                        "<tt:SimpleItem Name=\"VideoSourceToken\" Value=\"vsrc1\"/>" +
                    "</tt:Source>" +
                    "<tt:Data>" +
                        "<tt:SimpleItem Name=\"State\" Value=\"%s\"/>" +
                    "</tt:Data>" +
                "</tt:Message>" +
            "</wsnt:Message>";

    public static MotionNotificationMessage Build(boolean active) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The timestamp has second precision and a literal Z suffix, and the boolean prints as
        // "true" or "false". For example, Build(true) yields State Value="true".
        return new MotionNotificationMessage(String.format(XML, sdf.format(date), active));
    }

    private MotionNotificationMessage(String message) {
        super(message);
    }
}
