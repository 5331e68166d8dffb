/*
 * Static checks that scan the device's network interfaces and stop at the first one that is up,
 * also requiring an address when asked; failing to list them means false.
 */
package com.music.BadshahSongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells from the device's network interfaces whether a network can be reached. The loopback
 * interface counts, so servers on the device itself are reachable.
 */
final class NetworkChecker {
    /**
     * The private constructor leaves only the static methods to use.
     */
    private NetworkChecker() {
    }

    /**
     * True when any network interface is up.
     */
    static boolean isAvailable() {
        return hasInterface(false);
    }

    /**
     * True when any network interface is up and has an address.
     */
    static boolean isConnected() {
        return hasInterface(true);
    }

    private static boolean hasInterface(boolean withAddress) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as no interfaces.
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    // isUp can throw SocketException too, which ends the scan with false even when
                    // a later interface is up.
                    if (networkInterface.isUp()
                            && (!withAddress || networkInterface.getInetAddresses().hasMoreElements())) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed: no network
        }
        return false;
    }
}
