// Stand-in for the VPN engine's status hub (de.blinkt.openvpn.core.VpnStatus), which can't be had
// here: it hands each reported state to every registered listener.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    /** Connection levels */
    public enum b_2 {
        LEVEL_CONNECTING,
        LEVEL_CONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    /** Listener of state changes */
    public interface e_2 {
        void a(String state, String logMessage, int localizedResId, b_2 level);
    }

    private static final List<e_2> listeners = new CopyOnWriteArrayList<e_2>();

    /** Adds a listener */
    public static void a(e_2 listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** Removes a listener */
    public static void b(e_2 listener) {
        listeners.remove(listener);
    }

    /** Reports a state to every listener */
    public static void a(String state, String logMessage, int localizedResId, b_2 level) {
        for (e_2 listener : listeners)
            listener.a(state, logMessage, localizedResId, level);
    }

    /** Logs an error given as a string resource id */
    public static void a(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }
}
