/* Stand-in for the OpenVPN library's profile (the library is not served): the fields and the check MainActivity uses. */
package de.blinkt.openvpn;

import android.content.Context;

import free.fast.psiphon.unblock.proxy.vpn_master.thunder_vpn.R;

import java.util.HashSet;
import java.util.Set;

public class VpnProfile {
    /** Profile name */
    public String mName;
    /** Package of the app that made the profile */
    public String mProfileCreator;
    /** Server address and port */
    public String mServerName;
    public String mServerPort = "1194";
    /** Packages kept out of the tunnel */
    public Set<String> mAllowedAppsVpn = new HashSet<>();
    /** The CA certificate, inline or as a file name */
    public String mCaFilename;

    /** Checks the profile: R.string.no_error_found, or the id of a string that says what is wrong. */
    public int checkProfile(Context context) {
        // Checks only for a CA, while the OpenVPN library's checkProfile tests many other settings
        // too.
        if (mCaFilename == null || mCaFilename.trim().isEmpty()) return R.string.no_ca_cert_selected;
        return R.string.no_error_found;
    }
}
