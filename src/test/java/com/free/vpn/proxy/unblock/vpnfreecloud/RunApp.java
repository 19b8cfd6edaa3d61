/*
 * Drives one MainActivity through launch, connect and disconnect, and waits before each printout
 * on a condition the screen can show. Each wait goes through host.runUntil with its own time
 * limit, and its result is not checked. print reads the button text, the info text, the loading
 * screen's visibility and any dialog message.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpn.engine.profile.core.ProfileStore;

/**
 * Starts the app as its users do, Robolectric being Android ({@link AppHost}), and prints what the
 * screen shows after the launch, after a tap on Connect and after a second tap. The app talks to
 * the API server stand-in, which must run first: java stubs/ApiServer.java
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Test
    public void run() {
        activity = host.launch();
        // Launch is taken as finished only when the loading screen is hidden and ProfileStore
        // holds a "vpn" profile, so the Connect tap below comes after the profile is stored.
        host.runUntil(() -> !loadingShown() && ProfileStore.getInstance(host.app).getProfile("vpn") != null, 30000);
        print("after launch");
        activity.connectVpnButton.performClick();
        // The second tap waits until the text reads Disconnect, so it goes to a connected VPN and
        // not to one that is still starting.
        host.runUntil(() -> buttonText().equals("Disconnect"), 10000);
        print("after Connect");
        activity.connectVpnButton.performClick();
        host.runUntil(() -> buttonText().equals("Connect"), 10000);
        print("after the second tap");
    }

    private boolean loadingShown() {
        return activity.findViewById(R.id.loadingScreen).getVisibility() == View.VISIBLE;
    }

    private String buttonText() {
        return activity.connectVpnButton.getText().toString();
    }

    private void print(String when) {
        System.out.println("== " + when);
        System.out.println("button:         " + buttonText());
        System.out.println("info:           " + activity.infoText.getText());
        System.out.println("loading screen: " + (loadingShown() ? "shown" : "hidden"));
        // A null message leaves the dialog line out of the printout.
        String dialog = AppHost.dialogMessage();
        if (dialog != null)
            System.out.println("dialog:         " + dialog);
    }
}
