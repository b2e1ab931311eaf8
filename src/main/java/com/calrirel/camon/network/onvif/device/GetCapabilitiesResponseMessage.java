/*
 * Builds the GetCapabilitiesResponse envelope this device sends, with a service address for each
 * requested category. Build reads the device IP and server port and forms a base URL under
 * /onvif/. It appends one filled template per category and wraps the result in the envelope with a
 * DeviceIO extension. The text is then parsed through SoapMessage like a received message, so a
 * malformed template makes Build throw XmlPullParserException.
 */
package com.calrirel.camon.network.onvif.device;

import android.content.Context;

import com.calrirel.camon.common.Utils;
import com.calrirel.camon.network.onvif.SoapMessage;
import com.calrirel.camon.ui.SettingsActivity;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GetCapabilitiesResponseMessage extends SoapMessage
{
    /**
     * Each capability template has exactly one %s, for that service's address; XML has two, for
     * the joined capability blocks and then the DeviceIO address.
     */
    private static final String XML_ANALYTICS = "<tt:Analytics><tt:XAddr>%s</tt:XAddr><tt:RuleSupport>false</tt:RuleSupport><tt:AnalyticsModuleSupport>false</tt:AnalyticsModuleSupport></tt:Analytics>";
    /**
     * The RelayOutputs count of 3 here and in the DeviceIO extension matches the three relays
     * listed by GetRelayOutputsResponseMessage.
     */
    private static final String XML_DEVICE = "<tt:Device><tt:XAddr>%s</tt:XAddr><tt:Network><tt:IPFilter>false</tt:IPFilter><tt:ZeroConfiguration>false</tt:ZeroConfiguration><tt:IPVersion6>false</tt:IPVersion6><tt:DynDNS>false</tt:DynDNS><tt:Extension><tt:Dot11Configuration>false</tt:Dot11Configuration></tt:Extension></tt:Network><tt:System><tt:DiscoveryResolve>false</tt:DiscoveryResolve><tt:DiscoveryBye>true</tt:DiscoveryBye><tt:RemoteDiscovery>true</tt:RemoteDiscovery><tt:SystemBackup>false</tt:SystemBackup><tt:SystemLogging>false</tt:SystemLogging><tt:FirmwareUpgrade>false</tt:FirmwareUpgrade><tt:SupportedVersions><tt:Major>2</tt:Major><tt:Minor>20</tt:Minor></tt:SupportedVersions><tt:Extension><tt:HttpFirmwareUpgrade>false</tt:HttpFirmwareUpgrade><tt:HttpSystemBackup>false</tt:HttpSystemBackup><tt:HttpSystemLogging>false</tt:HttpSystemLogging><tt:HttpSupportInformation>false</tt:HttpSupportInformation></tt:Extension></tt:System><tt:IO><tt:InputConnectors>0</tt:InputConnectors><tt:RelayOutputs>3</tt:RelayOutputs><tt:Extension><tt:Auxiliary>false</tt:Auxiliary><tt:Extension /></tt:Extension></tt:IO><tt:Security><tt:TLS1.1>false</tt:TLS1.1><tt:TLS1.2>false</tt:TLS1.2><tt:OnboardKeyGeneration>false</tt:OnboardKeyGeneration><tt:AccessPolicyConfig>false</tt:AccessPolicyConfig><tt:X.509Token>false</tt:X.509Token><tt:SAMLToken>false</tt:SAMLToken><tt:KerberosToken>false</tt:KerberosToken><tt:RELToken>false</tt:RELToken><tt:Extension><tt:TLS1.0>false</tt:TLS1.0><tt:Extension><tt:Dot1X>false</tt:Dot1X><tt:RemoteUserHandling>false</tt:RemoteUserHandling></tt:Extension></tt:Extension></tt:Security></tt:Device>";
    private static final String XML_EVENT = "<tt:Events><tt:XAddr>%s</tt:XAddr><tt:WSSubscriptionPolicySupport>false</tt:WSSubscriptionPolicySupport><tt:WSPullPointSupport>true</tt:WSPullPointSupport><tt:WSPausableSubscriptionManagerInterfaceSupport>false</tt:WSPausableSubscriptionManagerInterfaceSupport></tt:Events>";
    private static final String XML_IMAGING = "<tt:Imaging><tt:XAddr>%s</tt:XAddr></tt:Imaging>";
    private static final String XML_MEDIA = "<tt:Media><tt:XAddr>%s</tt:XAddr><tt:StreamingCapabilities><tt:RTPMulticast>false</tt:RTPMulticast><tt:RTP_TCP>true</tt:RTP_TCP><tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP></tt:StreamingCapabilities><tt:Extension><tt:ProfileCapabilities><tt:MaximumNumberOfProfiles>1</tt:MaximumNumberOfProfiles></tt:ProfileCapabilities></tt:Extension></tt:Media>";
    private static final String XML_PTZ = "<tt:PTZ><tt:XAddr>%s</tt:XAddr></tt:PTZ>";
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body><tds:GetCapabilitiesResponse><tds:Capabilities>%s<tt:Extension><tt:DeviceIO><tt:XAddr>%s</tt:XAddr><tt:VideoSources>1</tt:VideoSources><tt:VideoOutputs>0</tt:VideoOutputs><tt:AudioSources>1</tt:AudioSources><tt:AudioOutputs>0</tt:AudioOutputs><tt:RelayOutputs>3</tt:RelayOutputs></tt:DeviceIO></tt:Extension></tds:Capabilities></tds:GetCapabilitiesResponse></s:Body></s:Envelope>";

    /**
     * Any category outside the six handled names, including All in another letter case, fails the
     * whole call with IllegalArgumentException whose cause carries the text NoSuchService.
     */
    public static GetCapabilitiesResponseMessage Build(Context context, List<String> categories) throws IllegalArgumentException, XmlPullParserException, IOException {
        String ip = Utils.getIPAddress(context);

        // No XAddr can be formed without an address, so the build stops with IOException.
        if(ip == null)
            throw new IOException("cannot read the ip address");

        int port = SettingsActivity.getServerPort(context);
        String baseAddr = "http://" + ip + ":" + port + "/onvif/";

        StringBuilder builder = new StringBuilder();

        // A null list, or one containing All, yields all six blocks in this fixed order and
        // ignores every other entry, even unsupported ones.
        if (categories == null || categories.contains("All")) {
            builder.append(String.format(XML_ANALYTICS, baseAddr + "analytics_service"));
            builder.append(String.format(XML_DEVICE, baseAddr + "device_service"));
            builder.append(String.format(XML_EVENT, baseAddr + "event_service"));
            builder.append(String.format(XML_IMAGING, baseAddr + "image_service"));
            builder.append(String.format(XML_MEDIA, baseAddr + "media_service"));
            builder.append(String.format(XML_PTZ, baseAddr + "ptz_service"));
        }
        else
        {
            // Blocks follow the request order, and a category named twice is emitted twice; an
            // empty list yields no capability blocks, only the DeviceIO extension.
            for(String category : categories) {
                switch (category) {
                    case "Analytics":
                        builder.append(String.format(XML_ANALYTICS, baseAddr + "analytics_service"));
                        break;

                    case "Device":
                        builder.append(String.format(XML_DEVICE, baseAddr + "device_service"));
                        break;

                    case "Events":
                        builder.append(String.format(XML_EVENT, baseAddr + "event_service"));
                        break;

                    case "Imaging":
                        builder.append(String.format(XML_IMAGING, baseAddr + "image_service"));
                        break;

                    case "Media":
                        builder.append(String.format(XML_MEDIA, baseAddr + "media_service"));
                        break;

                    case "PTZ":
                        builder.append(String.format(XML_PTZ, baseAddr + "ptz_service"));
                        break;

                    default:
                        throw new IllegalArgumentException("unsupported category " + category, new Throwable("NoSuchService"));
                }
            }
        }

        // String.format turns the builder into text for the first placeholder.
        return new GetCapabilitiesResponseMessage(String.format(XML, builder, baseAddr + "deviceIO_service"));
    }

    /**
     * Private, so instances come only from Build.
     */
    private GetCapabilitiesResponseMessage(String message) throws XmlPullParserException, IOException {
        super(message);
    }
}
