/*
 * Walks the device's network interfaces and answers true at the first one that is up and not
 * loopback. It checks no route and no reachability.
 */
package com.tellabex.rayyan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: an interface that is up and is not the loopback.
 */
final class NetworkChecker {
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may give null when no interfaces exist, which skips the loop
            // and yields false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface could be read
        }
        return false;
    }
}
