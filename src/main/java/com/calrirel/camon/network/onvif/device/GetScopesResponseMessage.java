/*
 * Builds the fixed reply to a GetScopes request: nine scope entries, each marked Fixed, five
 * constant and four filled from the running device. Build reads the app's short name, the device
 * model, the MAC address and a fixed firmware string, substitutes them into the template and
 * passes the finished XML to the SoapMessage constructor, so each reply is assembled from the
 * values current at that call.
 */
package com.calrirel.camon.network.onvif.device;

import android.content.Context;
import android.os.Build;

import com.calrirel.camon.R;
import com.calrirel.camon.common.Utils;
import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class GetScopesResponseMessage extends SoapMessage {
    /**
     * The four %s slots are filled in the order hardware, name, MAC, firmware, so the
     * String.format arguments below must keep that order.
     */
    private final static String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body><tds:GetScopesResponse><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/type/Network_Video_Transmitter</tt:ScopeItem></tds:Scopes><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/Profile/Streaming</tt:ScopeItem></tds:Scopes><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/type/video_encoder</tt:ScopeItem></tds:Scopes><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/type/audio_encoder</tt:ScopeItem></tds:Scopes><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/hardware/%s</tt:ScopeItem></tds:Scopes><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/name/%s</tt:ScopeItem></tds:Scopes><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/location/Default</tt:ScopeItem></tds:Scopes><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/acc/mac/%s</tt:ScopeItem></tds:Scopes><tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/acc/firmware/version/%s</tt:ScopeItem></tds:Scopes></tds:GetScopesResponse></s:Body></s:Envelope>";

    public static GetScopesResponseMessage Build(Context context) throws XmlPullParserException, IOException {
        String service_name = context.getString(R.string.app_name_short);
        String hardware_model = Build.MODEL;
        // A missing MAC falls back to an all-zero address already in dashed form; otherwise each
        // colon becomes a dash so both cases share one format.
        String mac_address = Utils.getMACAddress(context); if (mac_address == null) mac_address = "00-00-00-00-00-00"; else mac_address = mac_address.replaceAll(":", "-");
        String firmware_version = "3.5.1";
        // Spaces become underscores because these values end up inside scope URIs, so a model "Abc
        // 12" is published as hardware/Abc_12.
        String xml = String.format(XML,
                hardware_model.replaceAll(" ","_"),
                service_name.replaceAll(" ", "_"),
                mac_address,
                firmware_version);

        return new GetScopesResponseMessage(xml);
    }

    private GetScopesResponseMessage(String xml) throws XmlPullParserException, IOException {
        super(xml);
    }
}
