/*
 * Ties the launch interstitial to MainActivity: closing the ad ends the loading phase. A freshly
 * loaded ad is shown at once only when loading is already finished and the activity is resumed.
 */
package app.ui.listeners;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;
import com.google.android.gms.ads.AdListener;

/**
 * Admob listener to handle life after receiving interstitial ad
 */
public class InterstitialAdListener extends AdListener {

    public final MainActivity activity;

    public InterstitialAdListener(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onAdClosed() {
        activity.onLoadingDone();
    }

    @Override
    public void onAdLoaded() {
        if (!activity.isLoading && MainActivity.isResumed(activity)) {
            activity.launchAd.show();
        }
    }

}
