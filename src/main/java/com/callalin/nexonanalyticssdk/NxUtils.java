package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers shared by the SDK: empty checks, closing, time text, JSON and device ids.
 */
class NxUtils {
    /**
     * Log times are UTC, written in the shape of NxLogInfo.VALUE_DEFAULT_CREATE_DATE.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    static Gson gson = new Gson();

    private NxUtils() {}

    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static boolean isNullOrEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * Closes quietly; null is allowed.
     */
    static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            NxLogcat.d("close : " + e.getMessage());
        }
    }

    /**
     * Epoch milliseconds as UTC text. The sync flag travels beside the time, under "timesync".
     */
    static String convertToTimeString(long epochMillis, boolean timeSync) {
        return timeFormat().format(new Date(epochMillis));
    }

    /**
     * Reads a time written as convertToTimeString writes it; 0 when it cannot be read.
     */
    static long convertToLong(String time) {
        try {
            return timeFormat().parse(time).getTime();
        } catch (ParseException e) {
            NxLogcat.e("convertToLong, not a time : " + time);
            return 0;
        }
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String convertMapToString(Map<String, Object> map) {
        return gson.toJson(map);
    }

    static String loadMachineId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null.
     */
    static String getLocalIpV4Address() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            NxLogcat.e("getLocalIpV4Address : " + e.toString());
        }
        return null;
    }

    /**
     * The URL of an analytics server path. The one server setting, the system property
     * "callalin.server", replaces scheme, host and port when it is set.
     */
    static String serverUrl(String protocol, String host, String path) {
        String server = System.getProperty("callalin.server");
        if (isNullOrEmpty(server)) {
            server = protocol + "://" + host;
        }
        return server + path;
    }

    static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
