package net.jalrotra.nandaiuy.omno;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be reached: some interface other than loopback is up.
 */
public class NetworkChecker {
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when the machine has no interfaces at all, which
			// counts as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// A failure to list the interfaces also ends in false.
			e.printStackTrace();
		}
		return false;
	}
}
