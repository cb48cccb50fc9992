/* Stand-in for the OpenVPN library's connection levels (the library is not served). */
package de.blinkt.openvpn.core;

/**
 * Three levels only; the library's enum has more.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_NOTCONNECTED
}
