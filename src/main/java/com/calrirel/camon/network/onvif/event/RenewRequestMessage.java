/*
 * Parses an incoming Renew request into a new absolute expiry time in epoch milliseconds, used to
 * extend an existing subscription. Only relative "PT" durations are understood.
 */
package com.calrirel.camon.network.onvif.event;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Messages received from the NVC.
 */

public class RenewRequestMessage extends SoapMessage {
    private long mTerminationTime;

    public RenewRequestMessage(String message) throws XmlPullParserException, IOException {
        super(message);
    }

    @Override
    protected void parse(String path, String text, XmlPullParser parser) throws IOException, XmlPullParserException {
        super.parse(path, text, parser);

        switch (path) {
            case "/Envelope/Body/Renew/TerminationTime":
                // For example, "PT2M" sets the expiry to now + 120000 ms. Unlike
                // CreatePullPointSubscriptionRequestMessage there is no default, so
                // getTerminationTime returns 0 if the element is missing or holds no "PT" text.
                Matcher matcher = Pattern.compile("PT((\\d+)H)?((\\d+)M)?((\\d+(.\\d+)*)S)?").matcher(text);
                if (matcher.find()) {
                    long ttl = 0;
                    // hours in milliseconds
                    ttl += (matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0) * 60L * 60 * 1000;
                    // minutes in milliseconds
                    ttl += (matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0) * 60L * 1000;
                    // seconds in milliseconds
                    ttl += matcher.group(6) != null ? (int) (Float.parseFloat(matcher.group(6)) * 1000) : 0;
                    mTerminationTime = System.currentTimeMillis() + ttl;
                }
                break;
        }
    }

    @Override
    public boolean matches() {
        return super.matches() && mName != null && mName.equals("Renew");
    }

    public long getTerminationTime() { return mTerminationTime; }
}
