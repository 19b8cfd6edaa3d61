/*
 * Handles taps on the connect button, which may show a one-time share or rate dialog instead of
 * toggling the VPN.
 */
package app.ui.listeners;

import android.view.View;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Event handler for connect button
 */
public class ConnectButtonClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public ConnectButtonClickListener(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View view) {

        // With ads enabled, a launch count of 0 rolls against the share probability and a count of
        // 1 rolls against the rate probability. A winning roll turns ads off so the dialog is
        // offered only once, and that tap does not toggle the VPN.
        if (MainActivity.areAdsEnabled(activity) && activity.launchCount == 0 &&
                MainActivity.rollAdChance(activity, MainActivity.getShareProb(activity))) {
            MainActivity.setAdsEnabled(activity, false);
            activity.showShareDialog();
        }
        else if (MainActivity.areAdsEnabled(activity) && activity.launchCount == 1 &&
                MainActivity.rollAdChance(activity, MainActivity.getRateProb(activity))) {
            MainActivity.setAdsEnabled(activity, false);
            activity.showRateDialog();
        }
        else if (!activity.needsRestart) {
            activity.needsRestart = true;
            MainActivity.toggleVpnFromStatic(activity, true);
        }
        // Every path clears needsRestart, so the flag is true only during the toggle call above.
        activity.needsRestart = false;
    }

}
