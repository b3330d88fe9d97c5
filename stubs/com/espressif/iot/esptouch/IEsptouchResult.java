/*
 * Replacement for the ESP-Touch v1 library's result type (not served by any registry here), with
 * only the members that EspTouch calls.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    /** The device's BSSID as 12 hex digits. */
    String getBssid();

    InetAddress getInetAddress();

    boolean isCancelled();
}
