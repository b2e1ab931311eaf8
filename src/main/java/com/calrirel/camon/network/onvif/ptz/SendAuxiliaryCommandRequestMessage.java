/*
 * Reads an incoming PTZ SendAuxiliaryCommand request. It keeps the profile token and the auxiliary
 * data text from the body, and matches accepts it only when the operation name is
 * SendAuxiliaryCommand.
 */
package com.calrirel.camon.network.onvif.ptz;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SendAuxiliaryCommandRequestMessage extends SoapMessage
{
    private String mToken;
    /**
     * Holds the element text as sent, so a value such as tt:torch keeps its prefix. It stays null
     * if the request has no AuxiliaryData element.
     */
    private String mAuxiliaryData;

    public SendAuxiliaryCommandRequestMessage(String xml) throws XmlPullParserException, IOException
    {
        super(xml);
    }

    @Override
    protected void parse(String path, String text, XmlPullParser parser) throws XmlPullParserException, IOException
    {
        super.parse(path, text, parser);

        switch (path)
        {
            case "/Envelope/Body/SendAuxiliaryCommand/ProfileToken":
                mToken = text;
                break;

            case "/Envelope/Body/SendAuxiliaryCommand/AuxiliaryData":
                mAuxiliaryData = text;
                break;
        }
    }

    @Override
    public boolean matches()
    {
        return super.matches() && (mName != null) && mName.equals("SendAuxiliaryCommand");
    }

    public String getProfileToken()
    {
        return mToken;
    }

    public String getAuxiliaryData()
    {
        return mAuxiliaryData;
    }
}
