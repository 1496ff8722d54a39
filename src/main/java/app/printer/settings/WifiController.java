/*
 * Wraps WifiManager and ConnectivityManager, taken from the application context. Before Android
 * 10, connect adds a saved network configuration and enables it. From Android 10, it asks for a
 * Wi-Fi network with that SSID, binds the whole process to it when it appears, and waits on a
 * latch for the answer. The callback of that request is kept so that the next connect can unbind
 * and unregister it first.
 */
package app.printer.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Switches Wi-Fi on and off and joins a network (the printer's access point). connect blocks until the
 * network is joined or refused, as its callers test the result at once.
 * Security types: 1 open, 2 WEP, 3 WPA/WPA2.
 */
public class WifiController {
    /**
     * Serves both as the request's own timeout and as the latch's wait limit.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    /**
     * Callback of the latest Android 10+ request, or null; release uses it to undo that request.
     */
    private ConnectivityManager.NetworkCallback request;

    public WifiController(Context context) {
        Context app = context.getApplicationContext();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean enableWifi() {
        // When Wi-Fi is already on, this returns true without calling setWifiEnabled.
        return wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true);
    }

    public boolean disableWifi() {
        return !wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(false);
    }

    public boolean connect(String ssid, String password, int type) {
        // addNetwork returns -1 on failure; enableNetwork with true also disables the other saved
        // networks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int id = wifiManager.addNetwork(configuration(ssid, password, type));
            return id != -1 && wifiManager.enableNetwork(id, true);
        }
        // From Android 10 an app joins a network by asking for it; the app's traffic then goes through it.
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        // Only type 3 gets a passphrase; any other type asks for the SSID with no key.
        if (type == 3) {
            specifier.setWpa2Passphrase(password);
        }
        // Removing the internet capability lets an access point with no internet route, such as
        // the printer's, satisfy the request.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        final CountDownLatch answered = new CountDownLatch(1);
        // A one-element array, because the callback, an inner class, must write the result that
        // this thread reads after the wait.
        final boolean[] joined = {false};
        // Releasing first leaves at most one callback registered and clears any binding from the
        // previous connect.
        release();
        request = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The result is true only when binding the process to the new network succeeds.
                joined[0] = connectivityManager.bindProcessToNetwork(network);
                answered.countDown();
            }

            @Override
            public void onUnavailable() {
                // Fires when the request times out or cannot be met; joined stays false.
                answered.countDown();
            }
        };
        connectivityManager.requestNetwork(networkRequest, request, CONNECT_TIMEOUT_MS);
        try {
            // Returns early when either callback counts down; if neither does within 10 s, joined
            // is still false.
            answered.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupt flag set for the caller; the result is whatever joined
            // held at that moment.
            Thread.currentThread().interrupt();
        }
        return joined[0];
    }

    /** Drops the network asked for by the last connect, if any. */
    private void release() {
        if (request != null) {
            // The process is unbound before its callback is unregistered, so traffic is not left
            // bound to a network that was dropped.
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(request);
            request = null;
        }
    }

    private static WifiConfiguration configuration(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a text SSID inside double quotes; e.g. PrinterAP becomes
        // "PrinterAP".
        config.SSID = "\"" + ssid + "\"";
        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 2) {
            // The WEP key is quoted as text and placed in slot 0, which is also made the transmit
            // key.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            // This branch covers type 3 and every other type besides 1 and 2.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }
}
