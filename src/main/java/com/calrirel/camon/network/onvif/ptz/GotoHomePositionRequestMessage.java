/*
 * Reads an incoming PTZ GotoHomePosition request. It keeps the profile token from the body so a
 * caller can act on it once matches confirms that the operation name is GotoHomePosition.
 */
package com.calrirel.camon.network.onvif.ptz;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GotoHomePositionRequestMessage extends SoapMessage
{
    private String mToken;

    public GotoHomePositionRequestMessage(String xml) throws XmlPullParserException, IOException
    {
        super(xml);
    }

    @Override
    protected void parse(String path, String text, XmlPullParser parser) throws XmlPullParserException, IOException
    {
        super.parse(path, text, parser);

        switch (path)
        {
            // Only this exact path is kept; other elements fall through the switch unused, and a
            // repeated element leaves its last text.
            case "/Envelope/Body/GotoHomePosition/ProfileToken":
                mToken = text;
                break;
        }
    }

    @Override
    public boolean matches()
    {
        return super.matches() && (mName != null) && mName.equals("GotoHomePosition");
    }

    public String getProfileToken()
    {
        return mToken;
    }
}
