/*
 * Checks EspTouch's provisioning runs by recording, in order, the state callbacks that
 * NativeReceiver's shadows catch. Each test clears the shared call list, starts a run with
 * EspTouch.execute and drives the main looper until a final state arrives. An EspDevice on
 * loopback answers only a request carrying its own password, so the password passed to provision
 * decides between success and failure.
 */
package ru.mellabex.ztunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import espdevice.EspDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.mellabex.ztunes",
        shadows = {NativeReceiver.ShadowWf.class, NativeReceiver.ShadowEspTouch.class})
public class EspTouchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // calls is static and kept across tests, so clearing it keeps each expected list exact.
        NativeReceiver.calls.clear();
    }

    private void provision(String devicePassword) throws Exception {
        // Closing the device frees DEVICE_PORT for the next test's device.
        try (EspDevice device = new EspDevice("Home", "aa:bb:cc:dd:ee:ff", devicePassword, Start.DEVICE_BSSID)) {
            EspTouch.execute(context, "Home", "aa:bb:cc:dd:ee:ff", "secret");
            // idleUntil gives false after about 10 s with no final state, so a hung run fails
            // here.
            assertTrue(NativeReceiver.idleUntil(NativeReceiver::provisionEnded));
        }
    }

    @Test
    public void provisioningReportsTheDevice() throws Exception {
        provision("secret");
        assertEquals(Arrays.asList("state(1, , )", "state(2, 18fe34000001, 127.0.0.1)", "state(4, , )"),
                NativeReceiver.calls);
    }

    @Test
    public void noDeviceJoiningReportsFailure() throws Exception {
        provision("wrong");
        // With "wrong" the request sent differs from the device's expected one, so nothing answers
        // and the run ends in -4.
        assertEquals(Arrays.asList("state(1, , )", "state(-4, , )"), NativeReceiver.calls);
    }

    @Test
    public void invalidBssidStartsNothing() throws Exception {
        // "aa:bb:cc" has only three pairs, and the run must report no state at all.
        EspTouch.execute(context, "Home", "aa:bb:cc", "secret");
        assertTrue(NativeReceiver.calls.isEmpty());
    }

    @Test
    public void interruptCancelsTheRun() throws Exception {
        EspTouch.execute(context, "Home", "aa:bb:cc:dd:ee:ff", "secret");
        // Waiting until the inner task exists makes interrupt reach a running task, so the run
        // ends in -3.
        assertTrue(NativeReceiver.idleUntil(Start::espTouchTaskExists));
        EspTouch.interrupt();
        assertTrue(NativeReceiver.idleUntil(NativeReceiver::provisionEnded));
        assertEquals(Arrays.asList("state(1, , )", "state(-3, , )"), NativeReceiver.calls);
    }
}
