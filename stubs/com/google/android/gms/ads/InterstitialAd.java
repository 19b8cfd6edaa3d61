// Stand-in for AdMob's InterstitialAd (com.google.android.gms.ads), which can't be had here. An ad
// with a unit id loads on the main looper a moment after loadAd; show() puts it on screen and it
// closes a moment later. An empty unit id never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private static final long LOAD_MILLIS = 300;
    private static final long SHOW_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId = "";
    private AdListener listener = new AdListener() {
    };
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public void loadAd(AdRequest request) {
        // A missing or empty unit id is silently ignored here, while AdMob's InterstitialAd throws
        // IllegalStateException when loadAd comes before setAdUnitId.
        if (adUnitId == null || adUnitId.isEmpty() || loading || loaded)
            return;
        loading = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                listener.onAdLoaded();
            }
        }, LOAD_MILLIS);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        }, SHOW_MILLIS);
    }
}
