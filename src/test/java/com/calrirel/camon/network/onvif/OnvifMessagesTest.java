/*
 * Checks the ONVIF SOAP messages in both directions. envelope() wraps a header and body in a SOAP
 * 1.2 envelope that declares the prefixes the request bodies use as element names. security()
 * builds a WS-Security UsernameToken whose digest is computed as a client computes it. The first
 * test parses device, PTZ and event requests from such envelopes and checks their fields, their
 * body match and the token check, including a replayed token and a stale one. The second builds
 * responses and a notification and checks the values they carry, also under a locale with digits
 * of its own.
 */
package com.calrirel.camon.network.onvif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.calrirel.camon.network.onvif.device.GetCapabilitiesRequestMessage;
import com.calrirel.camon.network.onvif.device.GetCapabilitiesResponseMessage;
import com.calrirel.camon.network.onvif.device.GetScopesResponseMessage;
import com.calrirel.camon.network.onvif.device.GetSystemDateAndTimeResponseMessage;
import com.calrirel.camon.network.onvif.device.SetRelayOutputStateRequestMessage;
import com.calrirel.camon.network.onvif.event.CreatePullPointSubscriptionRequestMessage;
import com.calrirel.camon.network.onvif.event.EventsSubscription;
import com.calrirel.camon.network.onvif.event.MotionNotificationMessage;
import com.calrirel.camon.network.onvif.event.PullMessagesRequestMessage;
import com.calrirel.camon.network.onvif.ptz.StopRequestMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OnvifMessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * header and body are inserted as given, unescaped; an empty header gives an empty s:Header,
     * which is a request without a token.
     */
    private static String envelope(String header, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
                + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
                + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tev=\"http://www.onvif.org/ver10/events/wsdl\""
                + " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\">"
                + "<s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /** A WS-Security UsernameToken with its password digest, as a client sends it, created ago ms before now. */
    private static String security(String user, String password, long ago) throws Exception {
        // The nonce is the bytes of a random UUID string, so every call yields a new one.
        byte[] nonce = UUID.randomUUID().toString().getBytes();
        // Created is written in UTC with US digits to the second; ago moves it into the past.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date(System.currentTimeMillis() - ago));
        // The digest is Base64(SHA-1(nonce + created + password)): the raw nonce bytes, then the
        // created text, then the password. The nonce itself goes out Base64 encoded.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes());
        sha1.update(password.getBytes());
        return "<wsse:Security><wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username>"
                + "<wsse:Password>" + Base64.encodeToString(sha1.digest(), Base64.NO_WRAP) + "</wsse:Password>"
                + "<wsse:Nonce>" + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</wsse:Nonce>"
                + "<wsu:Created>" + created + "</wsu:Created></wsse:UsernameToken></wsse:Security>";
    }

    @Test
    public void requestsParseTheirFieldsAndTheirDigest() throws Exception {
        GetCapabilitiesRequestMessage capabilities = new GetCapabilitiesRequestMessage(envelope(security("admin", "pass", 0),
                "<tds:GetCapabilities><tds:Category>Device</tds:Category><tds:Category>Events</tds:Category></tds:GetCapabilities>"));
        // matches() tells whether the body is this request's element; a relay body parsed as
        // GetCapabilities fails it further down.
        assertTrue(capabilities.matches());
        // Categories keep their document order.
        assertEquals(Arrays.asList("Device", "Events"), capabilities.getCategories());
        assertTrue(capabilities.isAuthorized("admin", "pass"));
        assertFalse(capabilities.isAuthorized("admin", "wrong"));
        assertFalse(capabilities.isAuthorized("other", "pass"));
        // A second message parsed from the same text carries the same nonce and created time, and
        // it is expected to be refused.
        assertFalse("a replayed token", new GetCapabilitiesRequestMessage(capabilities.toString()).isAuthorized("admin", "pass"));
        // 600000 ms is ten minutes; a token created that long ago is refused even with the right
        // password.
        assertFalse("a token of ten minutes ago", new GetCapabilitiesRequestMessage(envelope(security("admin", "pass", 600000),
                "<tds:GetCapabilities/>")).isAuthorized("admin", "pass"));

        SetRelayOutputStateRequestMessage relay = new SetRelayOutputStateRequestMessage(envelope("",
                "<tds:SetRelayOutputState><tds:RelayOutputToken>torch</tds:RelayOutputToken><tds:LogicalState>active</tds:LogicalState></tds:SetRelayOutputState>"));
        assertTrue(relay.matches());
        assertEquals("torch", relay.getRelayOutputToken());
        assertTrue(relay.getLogicalState());
        // An empty header has no token, so no user and password pass.
        assertFalse("no token, no access", relay.isAuthorized("admin", "pass"));
        assertFalse(new GetCapabilitiesRequestMessage(relay.toString()).matches());

        StopRequestMessage stop = new StopRequestMessage(envelope("",
                "<tptz:Stop><tptz:ProfileToken>profile1</tptz:ProfileToken><tptz:PanTilt>false</tptz:PanTilt></tptz:Stop>"));
        assertEquals("profile1", stop.getProfileToken());
        assertFalse(stop.getStopPanTilt());
        // Only PanTilt is given, as false; Zoom is absent and still reads true.
        assertTrue("an axis not named is stopped", stop.getStopZoom());

        CreatePullPointSubscriptionRequestMessage subscribe = new CreatePullPointSubscriptionRequestMessage(envelope("",
                "<tev:CreatePullPointSubscription><tev:Filter><wsnt:TopicExpression>tns1:VideoSource/MotionAlarm</wsnt:TopicExpression></tev:Filter>"
                        + "<tev:InitialTerminationTime>PT1H30M15.5S</tev:InitialTerminationTime></tev:CreatePullPointSubscription>"));
        // PT1H30M15.5S is 3600 + 1800 + 15.5 = 5415.5 s, so the termination time should fall
        // 5415500 ms after parsing; the 5 s slack covers the time between parsing and this line.
        long ttl = subscribe.getTerminationTime() - System.currentTimeMillis();
        assertTrue(ttl + " ms", ttl > 5415500 - 5000 && ttl <= 5415500);
        assertEquals(Collections.singletonList("tns1:VideoSource/MotionAlarm"), subscribe.getTopicFilters());
        // With no content filter in the request the result is null, not an empty list.
        assertNull(subscribe.getContentFilters());

        PullMessagesRequestMessage pull = new PullMessagesRequestMessage(envelope("",
                "<tev:PullMessages><tev:Timeout>PT5S</tev:Timeout><tev:MessageLimit>10</tev:MessageLimit></tev:PullMessages>"));
        // PT5S comes back as 5000 ms; the message limit is read as a plain number.
        assertEquals(5000, pull.getTimeout());
        assertEquals(10, pull.getMessageLimit());
    }

    @Test
    public void responsesCarryTheDevicesValues() throws Exception {
        // Asking only for Events: the event service address must appear on port 8080 at a dotted
        // IP, and no device_service address followed by a Network element may appear.
        String capabilities = GetCapabilitiesResponseMessage.Build(app, Collections.singletonList("Events")).toString();
        assertTrue(capabilities, capabilities.matches(".*<tt:XAddr>http://[0-9.]+:8080/onvif/event_service</tt:XAddr>.*"));
        assertFalse(capabilities.contains("device_service</tt:XAddr><tt:Network>"));

        String scopes = GetScopesResponseMessage.Build(app).toString();
        assertTrue(scopes.contains("onvif://www.onvif.org/name/Camon<"));
        // Spaces in the device model become underscores in the hardware scope; the trailing <
        // checks that the scope ends there.
        assertTrue(scopes.contains("onvif://www.onvif.org/hardware/" + android.os.Build.MODEL.replace(' ', '_') + "<"));

        // The one message added is polled back as a motion notification with State true, after
        // which the subscription is empty.
        EventsSubscription subscription = new EventsSubscription(1, 0, null, null);
        subscription.addMessage(MotionNotificationMessage.Build(true));
        assertTrue(subscription.pollMessage().toString().contains("Name=\"State\" Value=\"true\""));
        assertTrue(subscription.isEmpty());

        // a locale with digits of its own still writes times in ASCII digits
        Locale locale = Locale.getDefault();
        // The default locale is restored before the asserts, so a failing assert cannot leave it
        // set for other tests.
        Locale.setDefault(new Locale("fa", "IR"));
        String motion = MotionNotificationMessage.Build(false).toString();
        String time = GetSystemDateAndTimeResponseMessage.Build(app).toString();
        Locale.setDefault(locale);
        // Java's \d matches only ASCII 0 to 9 unless Unicode classes are enabled, so these
        // patterns fail if the locale's own digits were written.
        assertTrue(motion, motion.matches(".*UtcTime=\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\".*"));
        assertTrue(time, time.matches(".*<tt:UTCDateTime><tt:Time><tt:Hour>\\d\\d</tt:Hour>.*<tt:Year>\\d{4}</tt:Year>.*"));
    }
}
