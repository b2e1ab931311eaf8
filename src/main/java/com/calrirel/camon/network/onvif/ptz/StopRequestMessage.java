/*
 * Reads an incoming PTZ Stop request. parse keeps the profile token and the optional PanTilt and
 * Zoom flags. The getters turn a missing flag into true, so a Stop that names neither axis reports
 * both as to be stopped.
 */
package com.calrirel.camon.network.onvif.ptz;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StopRequestMessage extends SoapMessage
{
    private String mToken;
    // null while the request has not named the axis; parsing runs inside super(xml)
    private Boolean mStopPanTilt;
    private Boolean mStopZoom;

    public StopRequestMessage(String xml) throws XmlPullParserException, IOException
    {
        super(xml);
    }

    @Override
    protected void parse(String path, String text, XmlPullParser parser) throws IOException, XmlPullParserException
    {
        super.parse(path, text, parser);

        switch (path)
        {
            case "/Envelope/Body/Stop/ProfileToken":
                mToken = text;
                break;

            case "/Envelope/Body/Stop/PanTilt":
                // Boolean.parseBoolean accepts only true, in any letter case: TRUE gives true,
                // while false, 1 or an empty text give false.
                mStopPanTilt = Boolean.parseBoolean(text);
                break;

            case "/Envelope/Body/Stop/Zoom":
                mStopZoom = Boolean.parseBoolean(text);
                break;
        }
    }

    @Override
    public boolean matches()
    {
        return super.matches() && (mName != null) && mName.equals("Stop");
    }

    public String getProfileToken()
    {
        return mToken;
    }

    public boolean getStopPanTilt()
    {
        // An absent element gives true. When the element is present, the parsed value decides, so
        // only text other than true, such as false, returns false.
        return mStopPanTilt == null || mStopPanTilt;
    }

    public boolean getStopZoom()
    {
        return mStopZoom == null || mStopZoom;
    }
}
