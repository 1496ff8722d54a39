package app.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** This device's IPv4 address and Wi-Fi gateway as dotted text, and whether a host answers. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * The first IPv4 address of an interface that is up, preferring one off the loopback; null when
     * the device has no IPv4 address at all.
     */
    public static String getLocalIpAddress() {
        String loopback = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!(address instanceof Inet4Address)) {
                        continue;
                    }
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                    loopback = address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return loopback;
    }

    /** The gateway that DHCP gave the Wi-Fi connection ("0.0.0.0" when there is none). */
    public static String getGatewayAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        int gateway = dhcpInfo == null ? 0 : dhcpInfo.gateway;
        // DhcpInfo holds the address with its first octet in the lowest byte.
        return (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >>> 24) & 0xFF);
    }

    /** True when the host answers within a second (an echo, or a refused TCP connection). */
    public static boolean pingHost(String host) {
        try {
            return InetAddress.getByName(host).isReachable(1000);
        } catch (IOException e) {
            return false;
        }
    }
}
