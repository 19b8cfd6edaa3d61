/*
 * Robolectric tests of MainActivity's launch ad, banner, connect interstitial and share and rate
 * prompts. Each test starts from AppTestBase's prefs and its FakeApi answers, which turn those
 * features off. A test forces one path by setting a probability to 101 or a field on the activity,
 * and launches a logged-in activity. It then drives the main looper with AppHost.runUntil or run
 * and checks views, prefs and the intents the activity started.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;

import app.ui.listeners.LoadBannerAdRunnable;

import org.junit.Test;

/** Prompts, banner, launch and connect interstitials */
public class AdsTest extends AppTestBase {

    /**
     * With no activity checks the market link starts as is; once only STORE_PAGE resolves, the
     * links must fall back to it.
     */
    private static final String MARKET = "market://details?id=com.free.vpn.proxy.unblock.vpnfreecloud";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreecloud";

    private MainActivity activity;

    /**
     * The loading screen stays up while the launch ad or the connect ad holds the flow.
     */
    private boolean loadingShown() {
        return activity.findViewById(R.id.loadingScreen).getVisibility() == View.VISIBLE;
    }

    /** Now, by the clock of MainActivity.showInterstitial */
    private static long now() {
        // Same Time calls as AdManager.show, so the times these tests store compare with the ones
        // the app writes.
        Time now = new Time();
        now.setToNow();
        return now.toMillis(true);
    }

    @Test
    public void theBannerIsAddedOnceWithItsId() {
        // Forces the banner on for this launch.
        prefs.edit().putInt("bannerProb", 101).commit();
        activity = launchLoggedIn();
        LinearLayout layout = activity.findViewById(R.id.adView);
        // Runs the banner load again after launch to prove it leaves a single child, not a second
        // view.
        new LoadBannerAdRunnable(activity).run();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(1, layout.getChildCount());
        assertSame(activity.adView, layout.getChildAt(0));
        assertEquals("banner-id", activity.adView.getAdUnitId());
    }

    @Test
    public void theLaunchAdIsShownThenTheLoadingScreenGoes() {
        // Only a launch ad id is given, so the launch interstitial is the only one that can load.
        api.answers.put("ads", ok("{\"launchIntId\":\"launch-id\",\"connectIntId\":\"\",\"bannerId\":\"\",\"appId\":\"\"}"));
        prefs.edit().putInt("launchAdProb", 101).commit();
        activity = launchLoggedIn();
        // The loading screen is still up once the ad has loaded.
        assertTrue(host.runUntil(() -> activity.launchAd.isLoaded(), 5000));
        assertTrue(loadingShown());
        // When loading ends, the ad has been used up and the loading screen is hidden.
        assertTrue(host.runUntil(() -> !activity.isLoading, 5000));
        assertFalse(activity.launchAd.isLoaded());
        assertFalse(loadingShown());
    }

    @Test
    public void withoutALaunchAdIdTheLoadingScreenGoes() {
        // The default ads answer has an empty launch id, so no ad loads, yet loading must still
        // end.
        prefs.edit().putInt("launchAdProb", 101).commit();
        activity = launchLoggedIn();
        assertTrue(loadingShown());
        assertTrue(host.runUntil(() -> !activity.isLoading, 5000));
        assertFalse(activity.launchAd.isLoaded());
        assertFalse(loadingShown());
    }

    @Test
    public void theConnectAdShowsAfterItsIntervalAndItsCloseRunsThePendingConnect() {
        activity = launchLoggedIn();
        assertTrue(host.runUntil(() -> activity.adHelper.isLoaded(), 5000));
        // 100 s ago is refused and 200 s ago is accepted, so the required gap lies between those
        // two values.
        prefs.edit().putLong("interstitialLastShow", now() - 100 * 1000).commit();
        assertFalse(activity.showInterstitial(0));

        prefs.edit().putLong("interstitialLastShow", now() - 200 * 1000).commit();
        // Marks a connect that waits for the ad to close.
        activity.adPending = true;
        assertTrue(activity.showInterstitial(0));
        assertTrue(loadingShown());
        // While the ad is up the back press is consumed, so the activity does not finish.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The pending connect runs to the Disconnect label; then the loading screen is gone,
        // adPending is cleared, and a new show is refused because the show time was just written.
        assertTrue(host.runUntil(() -> activity.connectVpnButton.getText().toString().equals("Disconnect"), 10000));
        assertFalse(loadingShown());
        assertFalse(activity.adPending);
        assertFalse(activity.showInterstitial(0));
    }

    @Test
    public void anAdMobWeightOf0StopsInterstitials() {
        // A login with ad0 of 0 must leave no interstitial loaded.
        api.answers.put("login", login().replace("\"ad0\":\"1\"", "\"ad0\":\"0\""));
        activity = launchLoggedIn();
        host.run(1000);
        assertFalse(activity.adHelper.isLoaded());
        // A show time of 0 satisfies any interval, so only the weight can block the show.
        prefs.edit().putLong("interstitialLastShow", 0).commit();
        assertFalse(activity.showInterstitial(0));
    }

    @Test
    public void theSharePromptSharesOrDoesNothing() {
        activity = launchLoggedIn();
        // Forces the share prompt, and the loop below drains the activities started during launch
        // so the checks see only what the prompt starts.
        activity.shareProb = 101;
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        activity.connectVpnButton.performClick();
        assertEquals("Share VPN Cloud with your friends. Thank you!", AppHost.dialogMessage());
        // The positive button starts nothing.
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The negative button opens a chooser whose share text ends with the store page.
        host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE_PAGE));
        // The prompt must not leave a connect in progress.
        assertFalse(prefs.getBoolean("connecting", false));
    }

    @Test
    public void rateAndTheStoreLinksOpenTheMarketElseTheStorePage() {
        activity = launchLoggedIn();
        // Forces the rate prompt on the connect click; its negative button opens the market link.
        activity.launchCount = 1;
        activity.rateProb = 101;
        activity.connectVpnButton.performClick();
        host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.shareLayout).performClick();
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checks on, only intents that resolve can start; the browser entry makes
        // the store page resolvable, so NewVersionClick falls back to it.
        shadowOf(host.app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
        activity.NewVersionClick(null);
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFifthLaunchAsksForARating() {
        // openCount is kept in the default prefs, not PREFS_NAME; 4 makes this launch the fifth,
        // after which the count returns to 0.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("openCount", 4).commit();
        activity = launchLoggedIn();
        assertTrue(AppHost.dialogMessage().startsWith("If you enjoy using VPN Cloud"));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("openCount", -1));
    }
}
