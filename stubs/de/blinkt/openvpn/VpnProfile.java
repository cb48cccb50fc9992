/* Stand-in for the OpenVPN library's profile (the library is not served): the fields and the check MainActivity uses. */
package de.blinkt.openvpn;

import android.content.Context;

import free.fast.psiphon.unblock.proxy.vpn_master.thunder_vpn.R;

import java.util.HashSet;
import java.util.Set;

public class VpnProfile {
    /** Profile name */
    public String e;
    /** Package of the app that made the profile */
    public String ae;
    /** Server address and port */
    public String C;
    public String B = "1194";
    /** Packages kept out of the tunnel */
    public Set<String> ab = new HashSet<>();
    /** The CA certificate, inline or as a file name */
    public String ca;

    /** Checks the profile: R.string.no_error_found, or the id of a string that says what is wrong. */
    public int h(Context context) {
        if (ca == null || ca.trim().isEmpty()) return R.string.no_ca_cert_selected;
        return R.string.no_error_found;
    }
}
