/*
 * Parses an incoming CreatePullPointSubscription SOAP request into what a new subscription needs:
 * an absolute expiry time in epoch milliseconds, plus optional topic and message-content filter
 * lists. It extends the base SoapMessage parse hook by element path, and after that parse the
 * constructor falls back to a one-minute lifetime when no usable duration was read. The getters
 * expose these results, together with a fresh unique id, so that a caller can build an
 * EventsSubscription from them.
 */
package com.calrirel.camon.network.onvif.event;

import com.calrirel.camon.common.Utils;
import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Messages received from the NVC.
 */

public class CreatePullPointSubscriptionRequestMessage extends SoapMessage {
    private static final long DEFAULT_TIMEOUT = 60000; // 1 minute
    private final long mId = Utils.getUniqueID();
    private long mTerminationTime;
    private List<String> mTopicFilters;
    private List<String> mContentFilters;

    public CreatePullPointSubscriptionRequestMessage(String message) throws XmlPullParserException, IOException {
        super(message);
        // A zero expiry means InitialTerminationTime gave no value, for instance when the element
        // is absent or its text holds no "PT" duration. The request then expires one minute after
        // construction.
        if (mTerminationTime == 0) mTerminationTime = System.currentTimeMillis() + DEFAULT_TIMEOUT;
    }

    @Override
    protected void parse(String path, String text, XmlPullParser parser) throws IOException, XmlPullParserException {
        super.parse(path, text, parser);

        switch (path) {
            case "/Envelope/Body/CreatePullPointSubscription/InitialTerminationTime":
                // Only relative durations are read, and the result is added to the current clock.
                // For example, "PT1H30M" gives 3600000 + 1800000 = 5400000 ms, and "PT2.5S" gives
                // 2500 ms.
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
            case "/Envelope/Body/CreatePullPointSubscription/Filter/TopicExpression":
                // The lists are created on first use, so the getters return null, not an empty
                // list, when the request carries no filter of that kind. Repeated elements are
                // appended in document order.
                if (mTopicFilters == null) mTopicFilters = new ArrayList<>();
                mTopicFilters.add(text);
                break;
            case "/Envelope/Body/CreatePullPointSubscription/Filter/MessageContent":
                if (mContentFilters == null) mContentFilters = new ArrayList<>();
                mContentFilters.add(text);
                break;
        }
    }

    @Override
    public boolean matches() {
        return super.matches() && mName != null && mName.equals("CreatePullPointSubscription");
    }

    public long getId() { return mId; }

    public long getTerminationTime() { return mTerminationTime; }

    public List<String> getTopicFilters() { return mTopicFilters; }

    public List<String> getContentFilters() { return mContentFilters; }
}
