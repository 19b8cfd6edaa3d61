// Stand-in for the VPN engine's status hub (de.blinkt.openvpn.core.VpnStatus), which can't be had
// here: it hands each reported state to every registered listener.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    /** Connection levels */
    public enum ConnectionStatus {
        LEVEL_CONNECTING,
        LEVEL_CONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    /** Listener of state changes */
    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();

    /** Adds a listener */
    public static void addStateListener(StateListener listener) {
        // No state is remembered here, so a new listener hears nothing until the next report.
        // ics-openvpn's VpnStatus replays the last state to it at once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** Removes a listener */
    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Reports a state to every listener */
    public static void updateStateString(String state, String logMessage, int localizedResId, ConnectionStatus level) {
        for (StateListener listener : listeners)
            listener.updateState(state, logMessage, localizedResId, level);
    }

    /** Logs an error given as a string resource id */
    public static void logError(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }
}
