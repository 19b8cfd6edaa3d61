/*
 * Holds a remaining-attempt count and moves the check to the UI thread. There,
 * ShowInterstitialRunnable shows the launch ad, stops waiting, or schedules another try with one
 * fewer attempt.
 */
package app.ui.listeners;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Event handler for retrying interstitial
 */
public class RetryInterstitialRunnable implements Runnable {

    public final int attempts;

    public final MainActivity activity;

    public RetryInterstitialRunnable(final MainActivity mainActivity, final int n) {
        activity = mainActivity;
        attempts = n;
    }

    @Override
    public void run() {
        activity.runOnUiThread(
                new ShowInterstitialRunnable(this));
    }
}
