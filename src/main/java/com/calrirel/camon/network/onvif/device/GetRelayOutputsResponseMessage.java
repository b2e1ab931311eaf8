/*
 * Supplies a fixed GetRelayOutputsResponse with three relay outputs, tokens torch, alarm and
 * vibrate, each idle in the open state. Torch is bistable, with a one-second delay listed; alarm
 * and vibrate are monostable, with delays of five and two seconds.
 */
package com.calrirel.camon.network.onvif.device;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class GetRelayOutputsResponseMessage  extends SoapMessage
{
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body><tds:GetRelayOutputsResponse><tds:RelayOutputs token=\"torch\"><tt:Properties><tt:Mode>Bistable</tt:Mode><tt:DelayTime>PT1S</tt:DelayTime><tt:IdleState>open</tt:IdleState></tt:Properties></tds:RelayOutputs><tds:RelayOutputs token=\"alarm\"><tt:Properties><tt:Mode>Monostable</tt:Mode><tt:DelayTime>PT5S</tt:DelayTime><tt:IdleState>open</tt:IdleState></tt:Properties></tds:RelayOutputs><tds:RelayOutputs token=\"vibrate\"><tt:Properties><tt:Mode>Monostable</tt:Mode><tt:DelayTime>PT2S</tt:DelayTime><tt:IdleState>open</tt:IdleState></tt:Properties></tds:RelayOutputs></tds:GetRelayOutputsResponse></s:Body></s:Envelope>";

    /**
     * Parses the constant on every call, so each caller gets a new instance; editing XML into
     * invalid markup makes this throw XmlPullParserException.
     */
    public static GetRelayOutputsResponseMessage Build() throws XmlPullParserException, IOException {
        return new GetRelayOutputsResponseMessage(XML);
    }

    private GetRelayOutputsResponseMessage(String message) throws XmlPullParserException, IOException {
        super(message);
    }
}
