/*
 * Serves a fixed ONVIF PTZ GetNode reply held as one constant SOAP envelope. Build checks the
 * requested node token, and only node1 yields a message, made by handing the XML to the
 * SoapMessage constructor. Any other token ends in an IllegalArgumentException. The private
 * constructor leaves Build as the only way to get an instance.
 */
package com.calrirel.camon.network.onvif.ptz;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class GetNodeResponseMessage extends SoapMessage
{
    /**
     * Describes a single node, node1, that offers zoom spaces but no pan or tilt spaces, allows
     * zero presets, supports a home position and lists three auxiliary commands. The token
     * attribute here must stay equal to the string Build accepts.
     */
    private static final String XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
           "xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" " +
           "xmlns:tt=\"http://www.onvif.org/ver10/schema\">" +
         "<s:Body>" +
           "<tptz:GetNodeResponse>" +
             "<tptz:PTZNode token=\"node1\" FixedHomePosition=\"true\" GeoMove=\"false\">" +
               "<tt:Name>Zoom/Aux Control</tt:Name>" +
               "<tt:SupportedPTZSpaces>" +
                 "<tt:AbsoluteZoomPositionSpace>" +
                   "<tt:URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/PositionGenericSpace</tt:URI>" +
                   "<tt:XRange><tt:Min>0</tt:Min><tt:Max>1</tt:Max></tt:XRange>" +
                 "</tt:AbsoluteZoomPositionSpace>" +
                 "<tt:RelativeZoomTranslationSpace>" +
                   "<tt:URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/TranslationGenericSpace</tt:URI>" +
                   "<tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange>" +
                 "</tt:RelativeZoomTranslationSpace>" +
                 "<tt:ContinuousZoomVelocitySpace>" +
                   "<tt:URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace</tt:URI>" +
                   "<tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange>" +
                 "</tt:ContinuousZoomVelocitySpace>" +
                 "<tt:ZoomSpeedSpace>" +
                   "<tt:URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/ZoomGenericSpeedSpace</tt:URI>" +
                   "<tt:XRange><tt:Min>0</tt:Min><tt:Max>1</tt:Max></tt:XRange>" +
                 "</tt:ZoomSpeedSpace>" +
               "</tt:SupportedPTZSpaces>" +
               "<tt:MaximumNumberOfPresets>0</tt:MaximumNumberOfPresets>" +
               "<tt:HomeSupported>true</tt:HomeSupported>" +
               "<tt:AuxiliaryCommands>tt:torch</tt:AuxiliaryCommands>" +
               "<tt:AuxiliaryCommands>tt:alarm</tt:AuxiliaryCommands>" +
               "<tt:AuxiliaryCommands>tt:vibrate</tt:AuxiliaryCommands>" +
             "</tptz:PTZNode>" +
           "</tptz:GetNodeResponse>" +
         "</s:Body>" +
       "</s:Envelope>";

    public static GetNodeResponseMessage Build(String token) throws IllegalArgumentException, XmlPullParserException, IOException
    {
        // A null token is rejected here, before the equals call below, which would otherwise throw
        // a NullPointerException.
        if (token == null)
        {
            throw new IllegalArgumentException("unspecified configuration");
        }

        // The comparison is exact and case-sensitive: Build("node1") returns a message, while
        // Build("Node1") or Build("node2") reach the else branch.
        if (token.equals("node1"))
        {
            return new GetNodeResponseMessage(XML);
        }
        else
        {
            // The cause carries the marker text NoEntity, which tells an unknown token apart from
            // the null case above, whose exception has no cause.
            throw new IllegalArgumentException("no configuration", new Throwable("NoEntity"));
        }
    }

    private GetNodeResponseMessage(String xml) throws XmlPullParserException, IOException
    {
        super(xml);
    }
}
