/*
 * Puts the main screen into the TUN error state. The connect button returns to its default Connect
 * look, and the info text turns red and lists possible remedies. It changes views directly, so it
 * has to run on the UI thread.
 */
package app.ui.listeners;

import android.graphics.Color;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;
import com.free.vpn.proxy.unblock.vpnfreecloud.R;

/**
 * Sets the UI into error mode using GUI fields from the passed {@link MainActivity}
 */
public class ShowTunErrorRunnable implements Runnable {

    public final MainActivity activity;

    public ShowTunErrorRunnable(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        // Text, background and text color are set together to the same values UpdateStatusRunnable
        // uses for the idle state, so the button matches the normal Connect look.
        MainActivity.getConnectButton(activity).setText("Connect");
        MainActivity.getConnectButton(activity).setBackgroundResource(R.drawable.button_default);
        MainActivity.getConnectButton(activity).setTextColor(activity.getResources().getColor(R.color.button_default_color));
        MainActivity.getInfoText(activity).setTextColor(Color.RED);
        MainActivity.getInfoText(activity).setText("Error: Cannot Open TUN." +
                " Possible solutions:\n" +
                "1. You device maybe not supported tun interface.\n" +
                "2. Android bug, re-start device and try again. Re-install the application if its not working continuously.");
    }

}
