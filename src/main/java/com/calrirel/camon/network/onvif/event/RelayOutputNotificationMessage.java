/*
 * Builds the notification body for the state of a relay output, reported either as its initial
 * value or as a change, stamped with the current UTC time.
 */
package com.calrirel.camon.network.onvif.event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Messages built and sent as a response.
 */

public class RelayOutputNotificationMessage extends NotificationMessage {
    /**
     * Has four placeholders, in order: timestamp, property operation, relay token, logical state.
     */
    protected static final String XML =
            "<wsnt:Topic Dialect=\"http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet\">tns1:Device/Trigger/Relay</wsnt:Topic>" +
            "<wsnt:Message>" +
                "<tt:Message UtcTime=\"%s\" PropertyOperation=\"%s\">" +
                    "<tt:Source>" +
                        "<tt:SimpleItem Name=\"RelayToken\" Value=\"%s\"/>" +
                    "</tt:Source>" +
                    "<tt:Data>" +
                        "<tt:SimpleItem Name=\"LogicalState\" Value=\"%s\"/>" +
                    "</tt:Data>" +
                "</tt:Message>" +
            "</wsnt:Message>";

    public static RelayOutputNotificationMessage Build(String token, boolean logicalState, boolean changed) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // changed selects "Changed" rather than "Initialized", and logicalState maps to "active"
        // or "inactive". For example, Build("r1", true, false) gives an Initialized message for r1
        // with LogicalState active.
        return new RelayOutputNotificationMessage(String.format(XML,
                sdf.format(date),
                changed ? "Changed" : "Initialized",
                token,
                logicalState ? "active" : "inactive"));
    }

    private RelayOutputNotificationMessage(String message) {
        super(message);
    }
}
