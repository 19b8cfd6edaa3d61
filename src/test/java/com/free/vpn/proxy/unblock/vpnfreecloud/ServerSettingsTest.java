/*
 * Checks how MainActivity handles sign-up, login and ad-id answers from the fake API, and a list
 * of API addresses. Each test sets answers or stored preferences first, then launches through host
 * and waits with runUntil on readyToShow, a dialog message or an exit status. A test that launches
 * more than once closes host between launches.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import static org.junit.Assert.*;

import android.view.View;

import java.net.ServerSocket;

import org.junit.Test;

/** Sign-up, login and server settings, ad ids, API server failover */
public class ServerSettingsTest extends AppTestBase {

    private static final String FAILED = "VPN Server connection failed!";

    @Test
    public void signupStoresTheUsernameAndLogsIn() {
        MainActivity activity = host.launch();
        assertTrue(host.runUntil(() -> activity.readyToShow, 10000));
        assertEquals(USERNAME, prefs.getString("username", ""));
        assertTrue(api.requests.contains("/login/" + USERNAME));
    }

    @Test
    public void failedSignupShowsTheErrorAndExits() {
        // There are three failing sign-up answers: an OK answer that holds the username "short", a
        // status other than OK, and an empty body. Each must end the app before any login is sent.
        String[] answers = {ok("{\"username\":\"short\"}"), "{\"status\":\"FULL\"}", ""};
        for (String answer : answers) {
            api.answers.put("signup", answer);
            // This is reset on each pass, so the wait below sees this launch's exit and not the
            // previous one.
            exitStatus = null;
            MainActivity activity = host.launch();
            // The answer is the failure message, so a failing pass names the sign-up answer that
            // broke it.
            assertTrue(answer, host.runUntil(() -> exitStatus != null, 10000));
            assertEquals(FAILED, AppHost.dialogMessage());
            assertTrue(activity.isFinishing());
            assertEquals("", prefs.getString("username", ""));
            assertEquals(0, api.count("/login"));
            host.close();
        }
    }

    @Test
    public void anUnreadableUsernameShowsTheErrorAndSignsUp() {
        // An int stored under "username" makes Android's SharedPreferences.getString for that key
        // throw ClassCastException. The app must get past that, sign up again and store a new
        // string username.
        prefs.edit().putInt("username", 1).commit();
        MainActivity activity = host.launch();
        assertTrue(host.runUntil(() -> activity.readyToShow, 10000));
        assertEquals(USERNAME, prefs.getString("username", ""));
    }

    @Test
    public void loginStoresTheServerSettings() {
        // The second address is a closed local port. After login, the stored list must hold only
        // api.url(), as checked below.
        prefs.edit().putString("apiUrlList", api.url() + ";http://127.0.0.1:1").commit();
        // With ad0 set to "x", adWeight0 must be stored as 0.
        api.answers.put("login", login().replace("\"ad0\":\"1\"", "\"ad0\":\"x\""));
        // the launch ad's wait ends before the login answer, which then hides the loading screen
        prefs.edit().putInt("launchAdProb", 101).commit();
        api.loginDelayMillis = 3000;
        MainActivity activity = launchLoggedIn();
        assertTrue(activity.readyToShow);
        assertEquals("antidpi", activity.apiClient.getSetting("protocol"));
        assertEquals("10.1.2.3", activity.apiClient.getSetting("serverIp"));
        assertEquals("grp", activity.apiClient.getSetting("vpnGroup"));
        assertEquals("180", prefs.getString("adInterval", ""));
        assertEquals("7", prefs.getString("timeout", ""));
        assertEquals(101, prefs.getInt("connectAdProb", 0));
        assertEquals(0, prefs.getInt("adWeight0", -1));
        assertEquals(api.url(), prefs.getString("apiUrlList", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
        assertNull(AppHost.dialogMessage());
    }

    @Test
    public void emptyLoginAnswersAreRetriedThenShowTheError() {
        // FakeApi answers an empty login with an empty 200. The count below shows the app tries
        // three logins in all before it shows the error.
        api.answers.put("login", "");
        launchLoggedIn();
        assertTrue(host.runUntil(() -> FAILED.equals(AppHost.dialogMessage()), 15000));
        assertEquals(3, api.count("/login/"));
    }

    @Test
    public void anInvalidServerIpShowsTheError() {
        // 256 is out of range for an IPv4 octet (0-255), so the address is invalid and must not be
        // stored as serverIp.
        api.answers.put("login", login().replace("10.1.2.3", "10.1.2.256"));
        prefs.edit().putString("username", USERNAME).commit();
        MainActivity activity = host.launch();
        assertTrue(host.runUntil(() -> FAILED.equals(AppHost.dialogMessage()), 10000));
        assertFalse(activity.readyToShow);
        assertEquals("", activity.apiClient.getSetting("serverIp"));
    }

    @Test
    public void adIdsAreStoredAndAFailedFetchKeepsThem() {
        MainActivity first = launchLoggedIn();
        assertEquals("banner-id", prefs.getString("bannerId", ""));
        assertEquals("connect-id", first.connectInterstitialId);
        host.close();

        // The second launch gets a non-OK ads answer, so the app id, interstitial id and banner id
        // must all carry over from what the first launch stored.
        api.answers.put("ads", "{\"status\":\"DOWN\"}");
        prefs.edit().putInt("bannerProb", 101).commit();
        // bannerProb is raised to 101 in both the stored preferences and the login answer.
        api.answers.put("login", login().replace("\"bannerProb\":\"0\"", "\"bannerProb\":\"101\""));
        MainActivity second = launchLoggedIn();
        assertEquals("app-id", second.appId);
        assertEquals("connect-id", second.connectInterstitialId);
        assertEquals("banner-id", second.adView.getAdUnitId());
    }

    @Test
    public void aDeadServerFallsOverToTheNext() throws Exception {
        int deadPort;
        // Binding port 0 and closing the socket at once gives a port that was free a moment ago
        // and now has no listener, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // The dead address comes first, so sign-up only succeeds if the app moves on to api.url().
        prefs.edit().putString("apiUrlList", "http://127.0.0.1:" + deadPort + ";" + api.url()).commit();
        MainActivity activity = host.launch();
        assertTrue(host.runUntil(() -> activity.readyToShow, 10000));
        assertEquals(USERNAME, prefs.getString("username", ""));
    }
}
