package ru.mellabex.ztunes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import espdevice.EspDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the Qt app's C++ side under Robolectric. It sets up the phone, calls the statics
 * of Wf and EspTouch as the Qt side does, and prints each value they return and each native
 * callback as it arrives. Run it with {@code mvn -q test -Dtest=Start}, inputs as -D properties:
 * networks (Home,Guest), ssid (Home), bssid (aa:bb:cc:dd:ee:ff), password (secret), devicePassword
 * (the password).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.mellabex.ztunes",
        shadows = {NativeReceiver.ShadowWf.class, NativeReceiver.ShadowEspTouch.class})
public class Start {
    static final String DEVICE_BSSID = "18:fe:34:00:00:01";

    /** An activity on a phone with Wi-Fi and location on, fine location granted, these scan results
     * and the current network ssid/bssid at 2437 MHz, COMPLETED; Wf is handed the activity. */
    static Activity phone(String networks, String ssid, String bssid) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WifiManager wifiManager = activity.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<ScanResult> results = new ArrayList<>();
        for (String network : networks.split(",")) {
            ScanResult result = new ScanResult();
            result.SSID = network;
            results.add(result);
        }
        shadowOf(wifiManager).setScanResults(results);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        Wf.setActivity(activity);
        return activity;
    }

    static void print(String call, Object value) {
        System.out.println(call + " = " + value);
    }

    @Test
    public void run() throws Exception {
        String ssid = System.getProperty("ssid", "Home");
        String bssid = System.getProperty("bssid", "aa:bb:cc:dd:ee:ff");
        String password = System.getProperty("password", "secret");
        String devicePassword = System.getProperty("devicePassword", password);
        NativeReceiver.print = true;
        Activity activity = phone(System.getProperty("networks", "Home,Guest"), ssid, bssid);

        print("isWiFiEnabled()", Wf.isWiFiEnabled());
        print("currentWiFiNetwork()", Wf.currentWiFiNetwork());
        print("getMacAddress()", Wf.getMacAddress());
        print("getFrequency()", Wf.getFrequency());
        print("isLocEnabled()", Wf.isLocEnabled());
        print("isHotspotOn()", Wf.isHotspotOn());
        print("isVersionOreoOrHi()", Wf.isVersionOreoOrHi());
        print("isVersionQOrHi()", Wf.isVersionQOrHi());

        Wf.scanStart();
        shadowOf(Looper.getMainLooper()).idle();
        print("isScanEnded()", Wf.isScanEnded());

        Wf.connectToWiFiNetwork(ssid, password);
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback
                : new ArrayList<>(shadowOf(connectivityManager).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        Wf.unregisterNetworkCallback();

        try (EspDevice device = new EspDevice(ssid, bssid, devicePassword, DEVICE_BSSID)) {
            EspTouch.execute(activity, ssid, bssid, password);
            NativeReceiver.idleUntil(NativeReceiver::provisionEnded);
        }
        EspTouch.execute(activity, ssid, bssid, password);
        NativeReceiver.idleUntil(Start::espTouchTaskExists);
        EspTouch.interrupt();
        NativeReceiver.idleUntil(NativeReceiver::provisionEnded);
    }

    /** True once the running task has made its ESP-Touch task, so that interrupt() reports -3. */
    static boolean espTouchTaskExists() {
        Object task = ReflectionHelpers.getStaticField(EspTouch.class, "espTouchTask");
        return task != null && ReflectionHelpers.getField(task, "mEsptouchTask") != null;
    }
}
