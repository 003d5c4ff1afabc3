/*
 * Tells whether Wi-Fi is up by scanning java.net network interfaces, not through an Android
 * service, which is why it needs no Context.
 */
package com.cyrevik.ad3ya_ghamidi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network helpers that need no Context.
 */
public class NetworkUtils {

    /**
     * True when a Wi-Fi interface (named wlan*) is up. Loopback interfaces never count.
     */
    public static boolean isWifiConnected() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.getName().startsWith("wlan") && ni.isUp() && !ni.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
