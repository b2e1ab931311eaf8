/*
 * Reads an incoming PTZ GetStatus request. parse receives each element path and keeps the profile
 * token, and matches confirms that the operation name is GetStatus before a caller reads the
 * token.
 */
package com.calrirel.camon.network.onvif.ptz;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetStatusRequestMessage extends SoapMessage
{
    private String mToken;

    public GetStatusRequestMessage(String xml) throws XmlPullParserException, IOException
    {
        super(xml);
    }

    @Override
    protected void parse(String path, String text, XmlPullParser parser) throws XmlPullParserException, IOException
    {
        super.parse(path, text, parser);

        switch (path)
        {
            case "/Envelope/Body/GetStatus/ProfileToken":
                mToken = text;
                break;
        }
    }

    @Override
    public boolean matches()
    {
        // The null check lets a message without a name fail the match instead of throwing.
        return super.matches() && (mName != null) && mName.equals("GetStatus");
    }

    public String getProfileToken()
    {
        return mToken;
    }
}
