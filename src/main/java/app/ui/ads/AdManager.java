/*
 * Keeps one interstitial ad for MainActivity and shows it only while the activity is in front. The
 * constructor registers this manager in AdHelper.manager and starts a load; show() records the
 * show time in the activity's prefs. The listener's onAdClosed clears onScreen and calls
 * MainActivity.onAdClosed. start/resume and pause/stop switch the away flag that show() checks.
 * reload() may run again at any time, for instance from AdHelper.applyWeights, and replaces the
 * ad.
 */
package app.ui.ads;

import android.text.format.Time;

import app.ui.listeners.util.AdHelper;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The connect interstitial of {@link MainActivity}, loaded through AdMob unless the stored AdMob
 * weight (adWeight0) is 0
 */
public class AdManager {

    public final MainActivity activity;

    private InterstitialAd interstitial;
    private boolean onScreen;
    private boolean away;

    public AdManager(final MainActivity mainActivity) {
        activity = mainActivity;
        // Registering before reload lets AdHelper.applyWeights reach this instance; a later
        // AdManager overwrites the reference.
        AdHelper.manager = this;
        reload();
    }

    public boolean isLoaded() {
        return interstitial != null && interstitial.isLoaded();
    }

    /**
     * Shows the loaded ad, unless the activity is away, and stores when (interstitialLastShow, ms)
     */
    public void show() {
        // away is true from pause or stop until the next start or resume, so no ad is shown over a
        // hidden activity.
        if (away || !isLoaded())
            return;
        // Set before showing, so handleBackPress consumes back presses from the moment the ad
        // appears until onAdClosed clears it.
        onScreen = true;
        interstitial.show();
        // the clock that MainActivity.showInterstitial reads it with
        Time now = new Time();
        now.setToNow();
        // commit writes synchronously, so a showInterstitial right after sees the new time.
        activity.prefs.edit().putLong("interstitialLastShow", now.toMillis(true)).commit();
    }

    /**
     * Drops the current ad and loads a new one, unless the AdMob weight is 0
     */
    public void reload() {
        // Cleared first, so isLoaded reports false when the weight turns out to be 0 and no new ad
        // is built.
        interstitial = null;
        // An unset weight reads as 1, so ads load until a weight of 0 is stored.
        if (activity.prefs.getInt("adWeight0", 1) == 0)
            return;
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(activity.connectInterstitialId);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                onScreen = false;
                activity.onAdClosed();
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * @return true, consuming the back press, while the ad is on screen
     */
    public boolean handleBackPress() {
        return onScreen;
    }

    public void start() {
        away = false;
    }

    public void resume() {
        away = false;
    }

    public void pause() {
        away = true;
    }

    public void stop() {
        away = true;
    }

    public void destroy() {
        interstitial = null;
        // Only clears the shared reference when no newer AdManager has replaced it.
        if (AdHelper.manager == this)
            AdHelper.manager = null;
    }
}
