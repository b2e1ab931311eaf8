/*
 * Parses an incoming PullMessages request into a wait timeout in milliseconds and a maximum number
 * of messages to return. Both stay zero when their element is absent, and matches accepts only
 * requests whose parsed name is PullMessages.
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

public class PullMessagesRequestMessage extends SoapMessage {
    private long mTimeout;
    private int mMessageLimit;

    public PullMessagesRequestMessage(String message) throws XmlPullParserException, IOException {
        super(message);
    }

    @Override
    protected void parse(String path, String text, XmlPullParser parser) throws IOException, XmlPullParserException {
        super.parse(path, text, parser);

        switch (path) {
            case "/Envelope/Body/PullMessages/Timeout":
                // Only relative durations are read: "PT5S" gives 5000 and "PT1M" gives 60000.
                // Unlike the subscription messages, the result stays relative and is not added to
                // the clock. Text without "PT" leaves the timeout at zero.
                Matcher matcher = Pattern.compile("PT((\\d+)H)?((\\d+)M)?((\\d+(.\\d+)*)S)?").matcher(text);
                if (matcher.find()) {
                    long timeout = 0;
                    // hours in milliseconds
                    timeout += (matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0) * 60L * 60 * 1000;
                    // minutes in milliseconds
                    timeout += (matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0) * 60L * 1000;
                    // seconds in milliseconds
                    timeout += matcher.group(6) != null ? (int) (Float.parseFloat(matcher.group(6)) * 1000) : 0;
                    mTimeout = timeout;
                }
                break;
            case "/Envelope/Body/PullMessages/MessageLimit":
                // Text that is not a number throws NumberFormatException out of parsing.
                mMessageLimit = Integer.parseInt(text);
                break;
        }
    }

    @Override
    public boolean matches() {
        return super.matches() && mName != null && mName.equals("PullMessages");
    }

    public long getTimeout() { return mTimeout; }

    public int getMessageLimit() { return mMessageLimit; }
}
