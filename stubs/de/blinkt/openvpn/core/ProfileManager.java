/* Stand-in for the OpenVPN library's profile manager (the library is not served): tracks the profile that the tunnel runs. */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    /**
     * One in-memory field serves every call, where the library persists these to preferences.
     */
    private static VpnProfile profile;

    /** Keeps the profile that is to start. */
    public static void setTemporaryProfile(Context context, VpnProfile vpnProfile) {
        profile = vpnProfile;
    }

    /** Records the profile as the last used one. */
    public static void updateLRU(Context context, VpnProfile vpnProfile) {
        profile = vpnProfile;
    }

    /** Marks the connected profile disconnected. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        profile = null;
    }

    static VpnProfile getProfileToStart() {
        return profile;
    }
}
