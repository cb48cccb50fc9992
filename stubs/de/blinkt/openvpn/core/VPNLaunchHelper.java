/* Stand-in for the OpenVPN library's launcher (the library is not served): starts the tunnel service. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        // Ignores profile; the service reads ProfileManager instead.
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
