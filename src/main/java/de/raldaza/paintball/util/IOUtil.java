/*
 * Walks the device's network interfaces and their addresses to find a non-loopback IPv4 address,
 * returned as text.
 */
package de.raldaza.paintball.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IOUtil {

    /**
     * Returns this device's first IPv4 address that is not a loopback address, or null when there
     * is none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    // IPv6 and loopback addresses are passed over, and the first match in the
                    // order the system lists interfaces wins; a SocketException while listing
                    // falls through to null.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }
}
