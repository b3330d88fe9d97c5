/*
 * Replacement for the ESP-Touch v1 library's task type (not served by any registry here), with only
 * the members that EspTouch calls.
 */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until expectCount devices answered, the timeout passed or interrupt() was called. */
    List<IEsptouchResult> executeForResults(int expectCount);

    void interrupt();
}
