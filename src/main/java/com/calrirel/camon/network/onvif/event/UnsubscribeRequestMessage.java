/*
 * Recognises an incoming Unsubscribe request. It carries no fields, so matching on the parsed
 * operation name is all it adds to SoapMessage.
 */
package com.calrirel.camon.network.onvif.event;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Messages received from the NVC.
 */

public class UnsubscribeRequestMessage extends SoapMessage {
    public UnsubscribeRequestMessage(String message) throws XmlPullParserException, IOException {
        super(message);
    }

    @Override
    public boolean matches() {
        return super.matches() && mName != null && mName.equals("Unsubscribe");
    }

}
