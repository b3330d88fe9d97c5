/*
 * Replacement for the ESP-Touch v1 library's listener type (not served by any registry here).
 */
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    /** Called once for each device as it answers. */
    void onDeviceAnswered(IEsptouchResult result);
}
