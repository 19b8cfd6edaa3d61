package app.ui.listeners;

import android.content.SharedPreferences;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Event handler that advances the stored port index, wrapping around at twice
 * the number of ports in {@link MainActivity}, and reconnects
 */
public class RotatePortIndexRunnable implements Runnable {

    public final MainActivity activity;

    public RotatePortIndexRunnable(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        try {
            SharedPreferences.Editor edit = activity.prefs.edit();
            // The new index comes from pendingRetries, not the stored index, and ranges from 0 to
            // twice the port count minus one. For example, 3 ports and pendingRetries 5 give
            // (5+1)%6 = 0. Zero ports throws, and the exception is swallowed.
            edit.putInt("portIndex", (activity.pendingRetries + 1) % (activity.ports.length * 2));
            edit.commit();
            // commit runs synchronously, so the index is written before the toggle.
            MainActivity.toggleVpnFromStatic(activity, false);
        } catch (final Exception ignored) {

        }
    }

}
