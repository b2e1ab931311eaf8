/*
 * Reads an incoming GetServices request and keeps its IncludeCapability flag; matches tells
 * whether the parsed body really is a GetServices operation.
 */
package com.calrirel.camon.network.onvif.device;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetServicesRequestMessage extends SoapMessage {
    private boolean mIncludeCapability;

    public GetServicesRequestMessage(String xml) throws XmlPullParserException, IOException {
        super(xml);
    }

    @Override
    protected void parse(String path, String value, XmlPullParser xpp) throws IOException, XmlPullParserException {
        super.parse(path, value, xpp);

        switch (path) {
            case "/Envelope/Body/GetServices/IncludeCapability":
                // Boolean.parseBoolean gives true only for "true" in any letter case, so "1",
                // other text or an absent element leaves the flag false.
                mIncludeCapability = Boolean.parseBoolean(value);
                break;
        }
    }

    @Override
    public boolean matches() {
        return super.matches() && mName != null && mName.equals("GetServices");
    }

    public boolean includeCapability() {
        return mIncludeCapability;
    }
}
