/* Stand-in for the OpenVPN library's tunnel service (the library is not served). It runs no OpenVPN process:
 * once started it reports the kept profile connected, and its binder stops it. */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;
import free.fast.psiphon.unblock.proxy.vpn_master.thunder_vpn.R;

import java.util.Locale;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("DISCONNECTED", "", R.string.connect, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getProfileToStart();
        // Reports connected at once and starts no tunnel, whereas the library's service launches
        // the OpenVPN process first.
        VpnStatus.updateStateString("CONNECTED", profile.mServerName + ":" + profile.mServerPort, R.string.connected, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    /** A readable amount of bytes: a total, or else a rate per second. */
    public static String humanReadableByteCount(long bytes, boolean total, Resources res) {
        // Ignores res and always steps by 1024, unlike the library, which formats through its
        // string resources.
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", value, units[unit]);
        return total ? text : text + "/s";
    }
}
