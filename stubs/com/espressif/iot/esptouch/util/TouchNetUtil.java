/*
 * Replacement for the ESP-Touch v1 library's TouchNetUtil (not served by any registry here), with
 * only the member that EspTouch calls.
 */
package com.espressif.iot.esptouch.util;

public class TouchNetUtil {
    /** "aa:bb:cc:dd:ee:ff" to its bytes, one byte for each hex pair between the colons. */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
