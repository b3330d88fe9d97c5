package ru.mellabex.ztunes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Qt app's C++ side: Robolectric shadows of the native callbacks of Wf and
 * EspTouch keep each call that arrives, in order, as "name(values)". A test class takes them with
 * {@code @Config(instrumentedPackages = "ru.mellabex.ztunes", shadows = {NativeReceiver.ShadowWf.class,
 * NativeReceiver.ShadowEspTouch.class})}.
 */
public class NativeReceiver {
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static boolean print;

    static void receive(String call) {
        calls.add(call);
        if (print) {
            System.out.println(call);
        }
    }

    /**
     * Runs the main looper until done says so, for about 10 s at most; returns what done says last.
     * Counted in sleeps: Robolectric's clock stands still for this package.
     */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** True once the last call is one of EspTouch's final states. */
    static boolean provisionEnded() {
        return !calls.isEmpty() && calls.get(calls.size() - 1).matches("state\\((4|-[1-4]),.*");
    }

    @Implements(Wf.class)
    public static class ShadowWf {
        @Implementation
        protected static void wifiScanCallback(String data) {
            receive("wifiScanCallback(" + data + ")");
        }

        @Implementation
        protected static void wifiScanStatusCallback(int state, String mess) {
            receive("wifiScanStatusCallback(" + state + ", " + mess + ")");
        }

        @Implementation
        protected static void wifiConnectedCallback(String SSID) {
            receive("wifiConnectedCallback(" + SSID + ")");
        }
    }

    @Implements(EspTouch.class)
    public static class ShadowEspTouch {
        @Implementation
        protected static void state(int state, String bssid, String ipAddress) {
            receive("state(" + state + ", " + bssid + ", " + ipAddress + ")");
        }
    }
}
