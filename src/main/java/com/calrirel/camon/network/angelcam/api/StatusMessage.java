/*
 * Type 9 control message whose payload holds the message id, a flags word and the active session
 * count, stored in mData before the base class serializes it.
 */
package com.calrirel.camon.network.angelcam.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Status: C->S
 */
public class StatusMessage extends ControlMessage {
    private final int mFlags;
    private final int mActiveSessions;

    public StatusMessage(int requestID, int flags, int activeSessions) {
        super(requestID, 9);
        mFlags = flags;
        mActiveSessions = activeSessions;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        // Serialize the flags value and number of active sessions
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so fields go out big-endian: the id in 2 bytes
        // with higher bits dropped, and flags and sessions in 4 each; 3 sessions gives 00 00 00
        // 03.
        stream.write(mMessageID >> 8);
        stream.write(mMessageID);
        stream.write(mFlags >> 24);
        stream.write(mFlags >> 16);
        stream.write(mFlags >> 8);
        stream.write(mFlags);
        stream.write(mActiveSessions >> 24);
        stream.write(mActiveSessions >> 16);
        stream.write(mActiveSessions >> 8);
        stream.write(mActiveSessions);

        // Convert to byte array
        mData = stream.toByteArray();
        return super.toByteArray();
    }
}
