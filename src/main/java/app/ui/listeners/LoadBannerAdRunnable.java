/*
 * Creates a banner AdView, inserts it into the activity's adView layout and requests an ad. It
 * acts only when the banner probability roll wins and activity.adView is still null, so an
 * activity gets at most one banner.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.LinearLayout;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;
import com.free.vpn.proxy.unblock.vpnfreecloud.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Loads the banner ad if the banner chance roll succeeds and none is shown yet
 */
public class LoadBannerAdRunnable implements Runnable {

    public final MainActivity activity;

    public LoadBannerAdRunnable(final MainActivity mainActivity) {
        activity = mainActivity;
    }


    @Override
    public void run() {
        try {
            // The roll is evaluated before the null check, so a chance is drawn on every run even
            // when a banner already exists.
            if (MainActivity.rollAdChance(activity, MainActivity.getBannerProb(activity)) &&
                    activity.adView == null) {
                activity.findViewById(R.id.adView).setVisibility(View.VISIBLE);
                LinearLayout layout = (LinearLayout) activity.findViewById(R.id.adView);
                // The new view is assigned to activity.adView before it is configured, which is
                // what blocks later runs from creating a second banner.
                activity.adView = new AdView(activity.getApplicationContext());
                activity.adView.setAdUnitId(MainActivity.getBannerId(activity));
                activity.adView.setAdSize(AdSize.BANNER);
                // Index 0 places the banner ahead of any existing children of the layout.
                layout.addView(activity.adView, 0);
                AdRequest adRequest = new AdRequest.Builder().build();
                // A default request with no extra targeting is used for every banner load.
                activity.adView.loadAd(adRequest);
            }
        } catch (final Exception ignored) {

        }
    }

}
