/* Stand-in for the OpenVPN library's status hub (the library is not served): the tunnel's state and byte counts, handed to listeners. */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final String TAG = "VpnStatus";
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "DISCONNECTED";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn;
    private static long lastOut;

    public interface StateListener {
        void updateState(String state, String msg, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long out, long diffOut, long in, long diffIn);
    }

    public static void addStateListener(StateListener listener) {
        // Allows duplicates and sends nothing now, whereas the library skips duplicates and gives
        // a new listener the current state at once.
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int localizedResId, ConnectionStatus level) {
        Log.i(TAG, state + " " + msg);
        lastState = state;
        lastLevel = level;
        // A new connection counts its bytes from zero again.
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) lastIn = lastOut = 0;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, localizedResId, level);
        }
    }

    /** Takes the tunnel's running totals, and hands on the totals and what came since the last count. */
    public static void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(out, diffOut, in, diffIn);
        }
    }

    /** Whether the tunnel is up or coming up. */
    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    /** The last state's name. */
    public static String getLastState() {
        return lastState;
    }

    public static void logError(int resId) {
        // Writes only the resource id to logcat, where the library adds an entry with the message
        // to its log buffer.
        Log.e(TAG, "error: string resource " + resId);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }
}
