/*
 * Serves a fixed ONVIF PTZ GetNodes reply that lists exactly one node. The envelope repeats the
 * node description from GetNodeResponseMessage under a GetNodesResponse element, so a change to
 * the node must be made in both constants to keep the two replies in step. Build takes no input,
 * and each call parses the constant again into a new message.
 */
package com.calrirel.camon.network.onvif.ptz;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class GetNodesResponseMessage extends SoapMessage
{
    /**
     * The node token, zoom ranges, preset count and auxiliary command list are copied from
     * GetNodeResponseMessage; only the body element name differs.
     */
    private static final String XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
           "xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" " +
           "xmlns:tt=\"http://www.onvif.org/ver10/schema\">" +
         "<s:Body>" +
           "<tptz:GetNodesResponse>" +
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
           "</tptz:GetNodesResponse>" +
         "</s:Body>" +
       "</s:Envelope>";

    /**
     * Never rejects input, but it still declares the parser exceptions because the SoapMessage
     * constructor takes the XML. With this fixed text, those exceptions can only come from the
     * constant itself.
     */
    public static GetNodesResponseMessage Build() throws XmlPullParserException, IOException
    {
        return new GetNodesResponseMessage(XML);
    }

    /**
     * Private, so instances come only from Build and always carry the constant XML.
     */
    private GetNodesResponseMessage(String xml) throws XmlPullParserException, IOException
    {
        super(xml);
    }
}
