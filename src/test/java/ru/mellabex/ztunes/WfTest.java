/*
 * Checks Wf's static queries and actions against the phone that Start.phone builds, reading
 * results from return values and from the native callbacks NativeReceiver records. setUp resets
 * the shared call list and Wf's stored network callback, and turns on strict unregistration so
 * that unregistering a callback that was never registered throws. Several tests set
 * Build.VERSION.SDK_INT or put in a WifiManager service proxy to reach branches the default phone
 * does not take.
 */
package ru.mellabex.ztunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.IWifiManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.mellabex.ztunes",
        shadows = {NativeReceiver.ShadowWf.class, NativeReceiver.ShadowEspTouch.class})
public class WfTest {
    private Activity activity;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() {
        NativeReceiver.calls.clear();
        activity = Start.phone("Home,Guest", "Home", "aa:bb:cc:dd:ee:ff");
        wifiManager = activity.getSystemService(WifiManager.class);
        connectivityManager = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setStrictUnregistration(true);
        // Wf holds mNetworkCallback in a static field that lasts across tests; clearing it starts
        // each test with no callback held.
        ReflectionHelpers.setStaticField(Wf.class, "mNetworkCallback", null);
    }

    @Test
    public void wifiEnableSwitchesTheAdapterOn() {
        wifiManager.setWifiEnabled(false);
        assertFalse(Wf.isWiFiEnabled());
        Wf.wifiEnable();
        assertTrue(Wf.isWiFiEnabled());
    }

    @Test
    public void currentNetworkIsReportedWhenCompleted() {
        // The SSID comes back in quotes; the MAC is the BSSID and 2437 the frequency that
        // Start.phone set.
        assertEquals("\"Home\"", Wf.currentWiFiNetwork());
        assertEquals("aa:bb:cc:dd:ee:ff", Wf.getMacAddress());
        assertEquals(2437, Wf.getFrequency());
    }

    @Test
    public void currentNetworkIsEmptyUnlessCompletedAndWifiOn() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // ASSOCIATING instead of COMPLETED must give an empty name even with an SSID set.
        shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATING);
        shadowOf(wifiManager).setConnectionInfo(info);
        assertEquals("", Wf.currentWiFiNetwork());

        // With Wi-Fi off the MAC is expected empty and the frequency 0.
        wifiManager.setWifiEnabled(false);
        assertEquals("", Wf.getMacAddress());
        assertEquals(0, Wf.getFrequency());
    }

    @Test
    public void locationIsOnWithEitherProvider() {
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // GPS off alone leaves location on; it reads off only once both providers are off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(Wf.isLocEnabled());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(Wf.isLocEnabled());
    }

    @Test
    public void scanReportsTheNetworksFound() {
        Wf.scanStart();
        // isScanEnded is 0 until the main looper is idled, then 1.
        assertEquals(0, Wf.isScanEnded());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Wf.isScanEnded());
        // Expected order: status 0, status 1, then the SSIDs from Start.phone, each followed by
        // ';'.
        assertEquals(3, NativeReceiver.calls.size());
        assertTrue(NativeReceiver.calls.get(0).startsWith("wifiScanStatusCallback(0, "));
        assertTrue(NativeReceiver.calls.get(1).startsWith("wifiScanStatusCallback(1, "));
        assertEquals("wifiScanCallback(Home;Guest;)", NativeReceiver.calls.get(2));
    }

    @Test
    public void scanReportsEachError() {
        // Each scanStart below adds one more failing condition, and the latest one decides the
        // code: startScan failing gives -5, fine location denied -4, both providers off -2, no
        // activity -3.
        shadowOf(wifiManager).setStartScanSucceeds(false);
        Wf.scanStart();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Wf.scanStart();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Wf.scanStart();
        // With both providers off the scan must also open the location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        Wf.setActivity(null);
        Wf.scanStart();

        String[] codes = {"-5", "-4", "-2", "-3"};
        assertEquals(codes.length, NativeReceiver.calls.size());
        for (int i = 0; i < codes.length; i++) {
            assertTrue(NativeReceiver.calls.get(i).startsWith("wifiScanStatusCallback(" + codes[i] + ", "));
        }
    }

    @Test
    public void connectBindsTheRequestedNetworkUntilUnregistered() {
        Wf.connectToWiFiNetwork("Home", "secret");
        Network network = ShadowNetwork.newInstance(1);
        // Only one callback is registered, so next() is the one from connect; calling onAvailable
        // by hand plays the system reporting the network.
        shadowOf(connectivityManager).getNetworkCallbacks().iterator().next().onAvailable(network);
        assertEquals(Arrays.asList("wifiConnectedCallback(Home)"), NativeReceiver.calls);
        // The requested network is reported by name and bound to the process.
        assertEquals(network, connectivityManager.getBoundNetworkForProcess());

        // Unregistering must clear the binding and remove the callback; strict unregistration
        // would throw had it not been registered.
        Wf.unregisterNetworkCallback();
        assertNull(connectivityManager.getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void connectIgnoresAnotherNetworkAndReleasesWhenUnavailable() {
        // Guest is not the phone's current Home network, and the test expects onAvailable to
        // report and bind nothing.
        Wf.connectToWiFiNetwork("Guest", "secret");
        ConnectivityManager.NetworkCallback callback =
                shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertTrue(NativeReceiver.calls.isEmpty());
        assertNull(connectivityManager.getBoundNetworkForProcess());

        // onUnavailable reports an empty SSID and removes the callback.
        callback.onUnavailable();
        assertEquals(Arrays.asList("wifiConnectedCallback()"), NativeReceiver.calls);
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void connectBelowQEnablesAStoredConfiguration() {
        // SDK 28 is below Q: the test expects a stored configuration with the quoted SSID, enabled
        // by its networkId, and still one network callback.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Wf.connectToWiFiNetwork("Office", "secret");
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        assertEquals(1, configured.size());
        assertEquals("\"Office\"", configured.get(0).SSID);
        assertEquals(configured.get(0).networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
    }

    @Test
    public void connectBelowQGivesUpWhenNoConfigurationCanBeHad() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Both attempts run into the add failure and must leave no callback registered.
        shadowOf(wifiManager).setAddNetworkFailure();
        Wf.connectToWiFiNetwork("Office", "secret");
        Wf.connectToWiFiNetwork("Office", "secret");
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());

        // A proxy that answers 0 to every call lets a real WifiManager be built; its
        // getConfiguredNetworks returns null.
        IWifiManager service = (IWifiManager) Proxy.newProxyInstance(IWifiManager.class.getClassLoader(),
                new Class<?>[] {IWifiManager.class}, (proxy, method, args) -> 0);
        // Replacing Wf's p_wfManager makes the next connect meet the null list, again expected to
        // register no callback.
        ReflectionHelpers.setStaticField(Wf.class, "p_wfManager",
                new WifiManager(activity, service, Looper.getMainLooper()) {
                    @Override
                    public List<WifiConfiguration> getConfiguredNetworks() {
                        return null;
                    }
                });
        Wf.connectToWiFiNetwork("Office", "secret");
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void hotspotIsReportedOnWhenTheSystemSaysSo() {
        assertFalse(Wf.isHotspotOn());
        // Every call on this proxy returns WIFI_AP_STATE_ENABLED; as the manager's mService it
        // makes the hotspot state read as on.
        Object service = Proxy.newProxyInstance(IWifiManager.class.getClassLoader(),
                new Class<?>[] {IWifiManager.class},
                (proxy, method, args) -> WifiManager.WIFI_AP_STATE_ENABLED);
        ReflectionHelpers.setField(wifiManager, "mService", service);
        assertTrue(Wf.isHotspotOn());
    }

    @Test
    public void versionChecksFollowTheSdk() {
        // The test's default SDK counts as Q or higher; 28 is Oreo or higher but below Q, 25 below
        // Oreo.
        assertTrue(Wf.isVersionQOrHi());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        assertTrue(Wf.isVersionOreoOrHi());
        assertFalse(Wf.isVersionQOrHi());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        assertFalse(Wf.isVersionOreoOrHi());
    }
}
