/*
 * Reads an incoming SetScopes request, collecting the text of every Scopes element in document
 * order for getScopes.
 */
package com.calrirel.camon.network.onvif.device;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetScopesRequestMessage extends SoapMessage {
    private List<String> mScopes;

    public SetScopesRequestMessage(String xml) throws XmlPullParserException, IOException {
        super(xml);
    }

    @Override
    protected void parse(String path, String value, XmlPullParser xpp) throws IOException, XmlPullParserException {
        super.parse(path, value, xpp);

        switch (path) {
            case "/Envelope/Body/SetScopes/Scopes":
                // The list is created lazily, so getScopes returns null rather than an empty list
                // when the request had no Scopes; repeated elements, duplicates included, are each
                // appended.
                if (mScopes == null) mScopes = new ArrayList<>();
                mScopes.add(value);
                break;
        }
    }

    @Override
    public boolean matches() {
        return super.matches() && mName != null && mName.equals("SetScopes");
    }

    public List<String> getScopes() {
        return mScopes;
    }
}
