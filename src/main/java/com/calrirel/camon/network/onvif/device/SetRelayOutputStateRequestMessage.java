/*
 * Reads an incoming SetRelayOutputState request, keeping the relay token and the requested logical
 * state for the caller; matches checks that the parsed operation is SetRelayOutputState.
 */
package com.calrirel.camon.network.onvif.device;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetRelayOutputStateRequestMessage extends SoapMessage {
    /**
     * Stays null until a RelayOutputToken element is parsed.
     */
    private String  mToken;
    private boolean mState;

    public SetRelayOutputStateRequestMessage(String xml) throws XmlPullParserException, IOException {
        super(xml);
    }

    @Override
    protected void parse(String path, String value, XmlPullParser xpp) throws IOException, XmlPullParserException {
        super.parse(path, value, xpp);

        switch (path) {
            case "/Envelope/Body/SetRelayOutputState/RelayOutputToken":
                mToken = value;
                break;

            case "/Envelope/Body/SetRelayOutputState/LogicalState":
                // Only the exact, case-sensitive text "active" means on; "inactive", any other
                // value or a missing element leaves the state false.
                mState = value.equals("active");
                break;
        }
    }

    @Override
    public boolean matches() {
        return super.matches() && mName != null && mName.equals("SetRelayOutputState");
    }

    public String getRelayOutputToken() {
        return mToken;
    }

    public boolean getLogicalState() {
        return mState;
    }
}
