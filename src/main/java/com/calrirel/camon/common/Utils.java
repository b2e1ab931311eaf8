package com.calrirel.camon.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.calrirel.camon.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small helpers shared by the screens, the service and the adapters.
 */
public final class Utils {

    private static final AtomicLong sLastID = new AtomicLong();

    private Utils() {
    }

    /** Shows an error message to the user (a general one for an error that has none). */
    public static void showError(Context context, String message) {
        Toast.makeText(context, message != null ? message : context.getString(R.string.error_unexpected), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns an identifier above 0, never returned before in this process: the current time in
     * milliseconds, or the last identifier plus one when the clock has not moved on.
     */
    public static long getUniqueID() {
        return sLastID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    public static int tryParseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float coerce(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int coerce(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the device's IPv4 address: the Wi-Fi one when Wi-Fi is connected, else the first
     * one of an interface that is up and not a loopback; null when there is none.
     */
    public static String getIPAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        if (info != null && info.getIpAddress() != 0) {
            int ip = info.getIpAddress();
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses()))
                    if (address instanceof Inet4Address)
                        return address.getHostAddress();
            }
        } catch (Exception e) {
            // no readable interface
        }
        return null;
    }

    /**
     * Returns the hardware address of the interface that holds getIPAddress, as "aa:bb:cc:dd:ee:ff",
     * or null when it cannot be read.
     */
    public static String getMACAddress(Context context) {
        try {
            String ip = getIPAddress(context);
            NetworkInterface nif = ip != null ? NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) : null;
            byte[] mac = nif != null ? nif.getHardwareAddress() : null;
            if (mac == null)
                return null;
            StringBuilder builder = new StringBuilder();
            for (byte b : mac)
                builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02x", b));
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
