/*
 * Static helpers that let Qt native code query Wi-Fi and location state, scan for networks and
 * join a network. Callers should pass the activity to setActivity first; it caches the Wi-Fi,
 * location and connectivity managers, and most other methods fetch a missing one again from the
 * application context. A scan goes from scanStart, through its checks and the registration of
 * wifiReceiver, to startScan; the receiver then sends the SSID list to native callbacks and sets
 * p_scanEnd, which isScanEnded lets native code poll. connectToWiFiNetwork registers one shared
 * NetworkCallback. On API 29 and up it uses a network specifier request; on older versions it uses
 * a stored configuration. The callback reports the joined SSID, or an empty string, through
 * wifiConnectedCallback.
 */
package ru.mellabex.ztunes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

import org.qtproject.qt.android.QtNative;

public class Wf extends QtNative
{
    private static final String TAG = "WifiManager";
    private static Activity m_activity = null;
    private static WifiManager.LocalOnlyHotspotReservation p_Reservation = null;
    private static WifiManager p_wfManager = null;
    private static LocationManager p_LManager = null;
    private static Looper p_Looper = null;
    /**
     * 0 once a scan has started, and 1 after wifiReceiver has delivered its results.
     */
    private static int p_scanEnd;

    /**
     * Receives the scanned SSIDs as one string, each followed by ';'.
     */
    private static native void wifiScanCallback(String data);
    /**
     * Status codes from scanStart are 0 when a scan starts, 1 when it ends and negative values for
     * each failed check; the message text travels with the code.
     */
    private static native void wifiScanStatusCallback(int state, String mess);
    private static native void wifiConnectedCallback(String SSID);
    
    public static void setActivity(Activity mActivity)
    {
        // A null activity leaves the cached managers as they were.
        m_activity = mActivity;
        if (m_activity != null) {
            p_wfManager = (WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            p_LManager = (LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE);
            mConnectivityManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    private static Context getContext() {
        if (m_activity != null) {
            return m_activity.getApplicationContext();
        }
        return null;
    }

    private static Activity getActivity() {
        return m_activity;
    }

    /**
     * Fetches the Wi-Fi manager lazily and returns false while there is neither a cached manager
     * nor a context.
     */
    static boolean isWiFiEnabled() {
        Log.d(TAG, "isWiFiEnabled()");
        if (p_wfManager == null) {
            if (getContext() == null) return false;
            p_wfManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        }
        return p_wfManager != null && p_wfManager.isWifiEnabled();
    }


    static void wifiEnable() {
        if (p_wfManager == null) {
            if (getContext() == null) return;
            p_wfManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (p_wfManager != null) p_wfManager.setWifiEnabled(true);
    }


    /**
     * Returns an SSID only once the supplicant state is COMPLETED; Android reports a UTF-8 name
     * wrapped in double quotes, which the SSID check in onAvailable relies on.
     */
    static String currentWiFiNetwork() {
        String SSID = "";
        if (isWiFiEnabled() && p_wfManager != null) {
            WifiInfo mWiFiInfo = p_wfManager.getConnectionInfo();
            if (mWiFiInfo != null && mWiFiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                String value = mWiFiInfo.getSSID();
                if (value != null) SSID = value;
            }
        }
        return SSID;
    }


    /**
     * Returns the BSSID of the connected access point, or an empty string when Wi-Fi is off.
     */
    static String getMacAddress() {
        String macAddr = "";
        if (isWiFiEnabled() && p_wfManager != null) {
            macAddr = p_wfManager.getConnectionInfo().getBSSID();
        }
        return macAddr;
    }


    /**
     * Frequency of the current connection in MHz, or 0 when Wi-Fi is off.
     */
    static int getFrequency() {
        int freq = 0;
        if (isWiFiEnabled() && p_wfManager != null) {
            freq = p_wfManager.getConnectionInfo().getFrequency();
        }
        return freq;
    }


    static boolean isLocEnabled() {
        if (p_LManager == null) {
            if (getActivity() == null) return false;
            p_LManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        if (p_LManager == null) return false;
        boolean p_gpsEnabled = false;
        boolean p_networkEnabled = false;
        // Each provider is queried separately, so an exception from one still lets the other
        // decide; location counts as on if either provider is enabled.
        try {
            p_gpsEnabled = p_LManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, "GPS provider error: " + ex.getMessage());
        }
        try {
            p_networkEnabled = p_LManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, "Network provider error: " + ex.getMessage());
        }
        return p_gpsEnabled || p_networkEnabled;
    }

    public static void scanStart() {
        Log.d(TAG, "scanStart()");

        if (getContext() == null) {
            wifiScanStatusCallback(-3, "Context not available");
            return;
        }

        // Включаем WiFi если выключен
        if (!isWiFiEnabled()) {
            Log.d(TAG, "!isWiFiEnabled()");
            if (p_wfManager != null) p_wfManager.setWifiEnabled(true);
        }

        if (!isWiFiEnabled()) {
            Log.d(TAG, "wifiScanStatusCallback() - WiFi not available");
            wifiScanStatusCallback(-1, "Адаптер WiFi не доступен."); // WiFi не доступен
            return;
        }

        // Проверяем геолокацию
        if (!isLocEnabled() && getActivity() != null) {
            // startActivity returns at once, so the check below usually still sees location off
            // and reports -2; the scan has to be started again after the user changes the setting.
            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivity(gpsOptionsIntent);
        }

        if (!isLocEnabled()) {
            wifiScanStatusCallback(-2, "Геолокация отключена."); // Геолокация отключена
            return;
        }

        // Проверяем разрешения
        if (getActivity() != null) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                wifiScanStatusCallback(-4, "Требуется разрешение на доступ к геолокации");
                return;
            }
        }

        // The receiver is registered before startScan so the results broadcast cannot arrive
        // unheard. It is unregistered again if the scan does not start, so a later scanStart can
        // register it afresh.
        try {
            // Регистрируем receiver для сканирования
            getContext().registerReceiver(wifiReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            p_scanEnd = 0;

            // Запускаем сканирование
            if (p_wfManager.startScan()) {
                wifiScanStatusCallback(0, "Сканирование WiFi сетей...");
            } else {
                getContext().unregisterReceiver(wifiReceiver);
                wifiScanStatusCallback(-5, "Не удалось начать сканирование");
            }
        } catch (Exception e) {
            Log.e(TAG, "Scan start error: " + e.getMessage());
            wifiScanStatusCallback(-6, "Ошибка сканирования: " + e.getMessage());
        }
    }

    // BroadcastReceiver для получения результатов сканирования
    static BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The receiver unregisters itself on the first broadcast, so each scanStart yields one
            // result list; networks "A" and "B" produce "A;B;", and an empty scan produces "".
            List<ScanResult> results = p_wfManager.getScanResults();
            getContext().unregisterReceiver(this);

            // Формируем строку со списком сетей
            String wifiLi = "";
            for (ScanResult result : results) {
                wifiLi += result.SSID + ";";
            }

            p_scanEnd = 1;
            // The end status is sent before the list, and p_scanEnd is already 1 when either
            // callback runs.
            wifiScanStatusCallback(1, "Сканирование WiFi сетей завершено.");
            wifiScanCallback(wifiLi);
        }
    };

    public static int isScanEnded() {
        return p_scanEnd;
    }

    private static ConnectivityManager mConnectivityManager = null;
    /**
     * Only one callback is kept; connectToWiFiNetwork removes the previous one before it creates a
     * new one.
     */
    private static ConnectivityManager.NetworkCallback mNetworkCallback = null;

    public static void unregisterNetworkCallback() {
        if (mNetworkCallback != null) {
            try {
                if (mConnectivityManager != null) {
                    // The process binding is dropped before unregistering, so traffic is no longer
                    // pinned to the network being released.
                    mConnectivityManager.bindProcessToNetwork(null);
                    mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                }
            } finally {
                // The finally block clears the field even if unregistering throws, so a later call
                // does not try again with the same callback.
                mNetworkCallback = null;
            }
        }
    }

    public static void connectToWiFiNetwork(final String ssid,
                                            final String password) {
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        unregisterNetworkCallback();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "onAvailable()" + network);
                mConnectivityManager.bindProcessToNetwork(null);
                String wsid = currentWiFiNetwork();
                if (wsid.equals("\"" + ssid + "\"")) {
                    mConnectivityManager.bindProcessToNetwork(network);
                    wifiConnectedCallback(ssid);
                }
            }
            @Override
            public void onLosing(Network network, int maxMsToLive) {
                Log.d(TAG, "onLosing");
                wifiConnectedCallback("");
            }
            @Override
            public void onUnavailable() {
                Log.d(TAG, "onUnavailable()");
                unregisterNetworkCallback();
                wifiConnectedCallback("");
            }
            @Override
            public void onLost(Network network) {
                Log.d(TAG, "onLost");
                wifiConnectedCallback("");
            }

            @Override
            public void onBlockedStatusChanged(Network network, boolean blocked) {
                Log.d(TAG, "onBlockedStatusChanged " + blocked);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                Log.d(TAG, "onCapabilitiesChanged " + networkCapabilities);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                Log.d(TAG, "onLinkPropertiesChanged " + linkProperties);
            }
        };
        // From API 29 the network specifier path is taken, and the configured-network path below
        // is skipped.
        if (isVersionQOrHi()) {
            requestWiFiNetwork(ssid, password);
        }
        else {
            // Версии Android ниже 10
            if (p_wfManager == null)
                p_wfManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);

            // Looks for a stored configuration with the quoted SSID, switches to it, requests a
            // Wi-Fi network and returns. Otherwise it adds a WPA configuration and searches again.
            // The loop stops only on a match, when addNetwork returns a negative id or when the
            // configured list is unavailable.
            while (true) {
                List<WifiConfiguration> list = p_wfManager.getConfiguredNetworks();
                if (list == null) { // Wi-Fi off or the list unavailable
                    mNetworkCallback = null;
                    return;
                }
                Log.d(TAG, "getConfiguredNetworks " + list.size());
                for (WifiConfiguration i : list) {
                    Log.d(TAG, i.SSID);
                    Log.d(TAG, Integer.toString(i.networkId));
                    // Stored configurations keep the SSID in quotes, so the same quoted form is
                    // compared here.
                    if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                        Log.d(TAG, "connect " + ssid);
                        // Disconnecting, enabling this network id with the others disabled, and
                        // reconnecting switches the radio over to the stored network.
                        p_wfManager.disconnect();
                        p_wfManager.enableNetwork(i.networkId, true);
                        p_wfManager.reconnect();
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                        // Dropping the INTERNET capability lets a network with no internet access,
                        // such as a device's own access point, still satisfy the request.
                        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        NetworkRequest networkRequest = builder.build();
                        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);
                        return;
                    }
                }
                WifiConfiguration conf = new WifiConfiguration();
                // The quotes mark the SSID and the key as text strings in a WifiConfiguration;
                // after addNetwork succeeds, the next pass of the loop finds this entry with its
                // new id.
                conf.SSID = "\"" + ssid + "\"";
                conf.preSharedKey = "\"" + password + "\"";
                Log.d(TAG, "new WifiConfiguration() " + ssid);
                int res = p_wfManager.addNetwork(conf); // Добавляет сеть при помощи полученной конфигурации
                Log.d(TAG, "Result addNetwork = " + res);
                if (res < 0) {
                    mNetworkCallback = null; // never registered
                    return; // Неудачная попытка добавить сеть
                }
            }
        }
    }

    /**
     * Uses mConnectivityManager and mNetworkCallback as connectToWiFiNetwork leaves them, so it
     * depends on that method having set both first. The SSID is passed without quotes, and WPA2 is
     * the only security type requested.
     */
    public static void requestWiFiNetwork(String SSID, String password)
    {
        WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder();
        specifierBuilder.setSsid(SSID);
        specifierBuilder.setWpa2Passphrase(password);
        WifiNetworkSpecifier wifiNetworkSpecifier = specifierBuilder.build();

        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Removing TRUSTED and INTERNET lets the specifier network match even though it lacks
        // these capabilities.
        requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        requestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        NetworkRequest networkRequest = requestBuilder.build();
        // If no matching network turns up within 20000 ms, onUnavailable fires.
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback, 20000);
    }


    public static boolean isVersionOreoOrHi(){
        // True on API 26 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    public static boolean isVersionQOrHi(){
        // True on API 29 and above; connectToWiFiNetwork uses this to choose its connection path.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }


    public static boolean isHotspotOn() {
        if (p_wfManager == null) {
            p_wfManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        }
        try {
            // Reads the hidden isWifiApEnabled method by reflection on the manager's runtime
            // class; any exception, including a missing method, is treated as the hotspot being
            // off.
            Method method = p_wfManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(p_wfManager);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
