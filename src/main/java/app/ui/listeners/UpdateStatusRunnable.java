/*
 * Redraws the connect button and info text from the stored connected and connecting flags, and
 * logs a tap hint through logVpnEvent in the connected and idle states. Connected takes precedence
 * over connecting, so a connecting flag that is still set cannot hide an established link. Nothing
 * changes while tunError is set, which keeps the red message from ShowTunErrorRunnable on screen.
 */
package app.ui.listeners;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;
import com.free.vpn.proxy.unblock.vpnfreecloud.R;

/**
 * Event handler for updating application status
 * Reflects the stored connection state in the GUI elements of the app
 */
public class UpdateStatusRunnable implements Runnable {

    public final MainActivity activity;

    public UpdateStatusRunnable(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        // Any exception stops the update silently, possibly after some views have already been
        // changed.
        try {
            if (!activity.tunError) {

                // Pick button text and colors for the current state
                if (activity.prefs.getBoolean("connected", false)) {
                    MainActivity.getConnectButton(activity).setText("Disconnect");
                    MainActivity.getConnectButton(activity).setBackgroundResource(R.drawable.button_green);
                    MainActivity.getConnectButton(activity).setTextColor(activity.getResources().getColor(R.color.button_green_color));
                    MainActivity.getInfoText(activity).setText("VPN connection established.");
                    MainActivity.logVpnEvent(activity, activity.getString(R.string.app_name), "Tap to disconnect.");
                } else if (activity.prefs.getBoolean("connecting", false)) {
                    MainActivity.getConnectButton(activity).setText("Connecting");
                    MainActivity.getConnectButton(activity).setBackgroundResource(R.drawable.button_red);
                    MainActivity.getConnectButton(activity).setTextColor(activity.getResources().getColor(R.color.button_orange_color));
                    MainActivity.getInfoText(activity).setText("Waiting for VPN connection.");
                } else {
                    MainActivity.getConnectButton(activity).setText("Connect");
                    MainActivity.getConnectButton(activity).setBackgroundResource(R.drawable.button_default);
                    MainActivity.getConnectButton(activity).setTextColor(activity.getResources().getColor(R.color.button_default_color));
                    MainActivity.getInfoText(activity).setText("Tap button above to connect");
                    MainActivity.logVpnEvent(activity, activity.getString(R.string.app_name), "Tap to connect.");
                }

            }
        } catch (final Exception ignored) {

        }
    }

}
