/*
 * Answers GetSystemDateAndTime with the phone's current clock. Build reads the automatic-time
 * setting, formats one captured instant twice, first in the default zone and then in UTC, and
 * fills the template with the time source, daylight-saving state, zone ID and both timestamps
 * before handing the XML to SoapMessage.
 */
package com.calrirel.camon.network.onvif.device;

import android.content.Context;
import android.provider.Settings;

import com.calrirel.camon.network.onvif.SoapMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class GetSystemDateAndTimeResponseMessage extends SoapMessage {
    /**
     * Fifteen slots: source, daylight flag, zone ID, then hour, minute, second, year, month, day
     * for UTC, followed by the same six for local time.
     */
    private final static String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body><tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>%s</tt:DateTimeType><tt:DaylightSavings>%s</tt:DaylightSavings><tt:TimeZone><tt:TZ>%s</tt:TZ></tt:TimeZone><tt:UTCDateTime><tt:Time><tt:Hour>%s</tt:Hour><tt:Minute>%s</tt:Minute><tt:Second>%s</tt:Second></tt:Time><tt:Date><tt:Year>%s</tt:Year><tt:Month>%s</tt:Month><tt:Day>%s</tt:Day></tt:Date></tt:UTCDateTime><tt:LocalDateTime><tt:Time><tt:Hour>%s</tt:Hour><tt:Minute>%s</tt:Minute><tt:Second>%s</tt:Second></tt:Time><tt:Date><tt:Year>%s</tt:Year><tt:Month>%s</tt:Month><tt:Day>%s</tt:Day></tt:Date></tt:LocalDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse></s:Body></s:Envelope>";

    public static GetSystemDateAndTimeResponseMessage Build(Context context) throws XmlPullParserException, IOException {
        // Check whether automatic date and time is enabled
        int state = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);

        // Get local and UTC time
        Date now = new Date();
        // Fields are joined with '|' so one format call yields all six parts, which split back
        // into an array ordered hour, minute, second, year, month, day; Locale.US keeps the digits
        // ASCII.
        SimpleDateFormat fmt = new SimpleDateFormat("HH|mm|ss|yyyy|MM|dd", Locale.US);
        String[] local_tm = fmt.format(now).split("\\|");
        // The zone is switched only after the local reading, so one formatter gives both views of
        // the same instant; with the device zone two hours ahead of UTC, local hour 14 becomes UTC
        // hour 12.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] utc_tm = fmt.format(now).split("\\|");

        // Generate XML document
        String xml = String.format(XML,
                state == 1? "NTP" : "Manual",
                String.valueOf(TimeZone.getDefault().inDaylightTime(now)),
                TimeZone.getDefault().getID(),
                utc_tm[0], utc_tm[1], utc_tm[2], utc_tm[3], utc_tm[4], utc_tm[5],
                local_tm[0], local_tm[1], local_tm[2], local_tm[3], local_tm[4], local_tm[5]);

        return new GetSystemDateAndTimeResponseMessage(xml);
    }

    private GetSystemDateAndTimeResponseMessage(String xml) throws XmlPullParserException, IOException {
        super(xml);
    }
}
