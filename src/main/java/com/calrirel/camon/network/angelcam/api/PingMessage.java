/*
 * Ping control message of type 1; the copying constructor reuses a parsed message's id and type
 * and throws InvalidObjectException unless the type is 1.
 */
package com.calrirel.camon.network.angelcam.api;

import java.io.InvalidObjectException;

/**
 * Incoming/outgoing ping
 */
public class PingMessage extends ControlMessage {
    public PingMessage(int messageId, int httpMethodCode) {
        super(messageId, 1);
    }

    public PingMessage(ControlMessage msg) throws InvalidObjectException {
        // Pass control message parameters to upper class constructor
        super(msg.mMessageID, msg.mType);

        if (mType != 1) {
            throw new InvalidObjectException("The message is not a PING message");
        }
    }
}
