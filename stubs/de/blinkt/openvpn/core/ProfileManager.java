/* Stand-in for the OpenVPN library's profile manager (the library is not served): tracks the profile to start and the connected one. */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static VpnProfile profileToStart;
    private static VpnProfile connectedProfile;

    /** Keeps the profile that is to start. */
    public static void b(Context context, VpnProfile profile) {
        profileToStart = profile;
    }

    /** Records the profile as the last used, connected one. */
    public static void e(Context context, VpnProfile profile) {
        connectedProfile = profile;
    }

    /** Marks the connected profile disconnected. */
    public static void b(Context context) {
        connectedProfile = null;
    }

    static VpnProfile getProfileToStart() {
        return profileToStart;
    }
}
