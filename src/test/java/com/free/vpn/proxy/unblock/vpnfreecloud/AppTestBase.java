/*
 * Base for the app tests. Before each test it installs a SecurityManager that records exits, and
 * starts a FakeApi with default signup, login and ads answers. It also builds an AppHost and
 * points the app's prefs at the FakeApi. After each test it closes the host and the server and
 * removes the SecurityManager. Subclasses change api.answers or prefs before calling
 * launchLoggedIn.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MainActivity under {@link AppHost}, its API server a {@link FakeApi} that signs up, logs in and
 * gives ad ids; System.exit is refused and recorded in exitStatus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String USERNAME = "0123456789abcdef0123456789abcdef";

    protected FakeApi api;
    protected AppHost host;
    protected SharedPreferences prefs;
    /**
     * volatile because System.exit may be called on any thread.
     */
    protected static volatile Integer exitStatus;

    @Before
    public void startApp() throws Exception {
        exitStatus = null;
        // Permits every check except exit, so the JVM keeps running when the app calls System.exit
        // and the test can read exitStatus.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // The SecurityException makes the exit call throw in the app, so code after it
                // does not run.
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        api = new FakeApi();
        api.answers.put("signup", ok("{\"username\":\"" + USERNAME + "\"}"));
        api.answers.put("login", login());
        // Only the connect and banner ids are set, so the launch ad is off by default.
        api.answers.put("ads", ok("{\"launchIntId\":\"\",\"connectIntId\":\"connect-id\",\"bannerId\":\"banner-id\",\"appId\":\"app-id\"}"));
        host = new AppHost();
        // The same prefs the app uses; the lines below point apiUrlList at the FakeApi alone, so
        // callApi never tries the built-in server.
        prefs = host.app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // No launch ad, banner or prompts unless a test asks for them
        prefs.edit().putString("apiUrlList", api.url()).putInt("launchAdProb", 0).putInt("bannerProb", 0)
                .putInt("shareProb", 0).putInt("rateProb", 0).commit();
    }

    @After
    public void stopApp() {
        host.close();
        api.close();
        // Removes the manager again, so later tests in the JVM can exit.
        System.setSecurityManager(null);
    }

    protected static String ok(String info) {
        // Wraps info in the status OK envelope that every answer shares.
        return "{\"status\":\"OK\",\"info\":" + info + "}";
    }

    /** A login answer; the probabilities of 0 or 101 never or always pass */
    protected String login() {
        // All values are strings, and connectAdProb and resumeAdProb of 101 make the connect and
        // resume ads always pass.
        return ok("{\"protocol\":\"antidpi\",\"ip\":\"10.1.2.3\",\"group\":\"grp\",\"mi\":\"180\",\"timeout\":\"7\","
                + "\"rate\":\"1\",\"ads\":\"0\",\"ad0\":\"1\",\"url0\":\"" + api.url() + "\",\"data\":{\"connectAdProb\":\"101\","
                + "\"resumeAdProb\":\"101\",\"launchAdProb\":\"0\",\"bannerProb\":\"0\",\"shareProb\":\"0\",\"rateProb\":\"0\"}}");
    }

    /** Launches MainActivity as a returning user and waits for the login */
    protected MainActivity launchLoggedIn() {
        // A stored username marks a returning user.
        prefs.edit().putString("username", USERNAME).commit();
        MainActivity activity = host.launch();
        // The runUntil result is ignored, so a login that never finishes shows up in the test's
        // own checks.
        host.runUntil(() -> activity.readyToShow, 10000);
        return activity;
    }
}
