/*
 * Parses a GetCapabilities request, collecting the text of each Category element in document
 * order; matches accepts only messages whose Body element is named GetCapabilities.
 */
package com.calrirel.camon.network.onvif.device;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetCapabilitiesRequestMessage extends SoapMessage
{
    /**
     * Stays null when no Category is given, which GetCapabilitiesResponseMessage.Build treats like
     * All; it has no initializer because the hook fills it during the super constructor.
     */
    private List<String> mCategories;

    public GetCapabilitiesRequestMessage(String message) throws XmlPullParserException, IOException {
        super(message);
    }

    @Override
    protected void parse(String path, String text, XmlPullParser parser) throws IOException, XmlPullParserException
    {
        super.parse(path, text, parser);

        switch (path) {
            case "/Envelope/Body/GetCapabilities/Category":
                if(mCategories == null)
                    mCategories = new ArrayList<>();
                mCategories.add(text);
                break;
        }
    }

    @Override
    public boolean matches() {
        return super.matches() && mName != null && mName.equals("GetCapabilities");
    }

    public List<String> getCategories() {
        return mCategories;
    }
}
