// Stand-in for AdMob's AdListener (com.google.android.gms.ads), which can't be had here.
package com.google.android.gms.ads;

/**
 * Only these two callbacks exist here, while AdMob's AdListener also has onAdFailedToLoad and
 * onAdOpened.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
