/*
 * Replacement for the ESP-Touch v1 library's ByteUtil (not served by any registry here), with only
 * the member that EspTouch calls.
 */
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    /** The string's UTF-8 bytes. */
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
