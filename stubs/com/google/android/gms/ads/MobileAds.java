// Stand-in for AdMob's MobileAds (com.google.android.gms.ads), which can't be had here: there is
// no ad network to initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
