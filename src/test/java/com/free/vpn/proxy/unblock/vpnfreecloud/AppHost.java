/*
 * Robolectric harness for MainActivity. The constructor makes binds to OpenVPNService return the
 * binder of a service created here, and launch sets up the activity. runUntil is the single loop
 * that advances the main looper and then serves what the app started. In each pass startRequested
 * answers the VPN permission request, builds VPNConfigConverter activities for import requests and
 * passes service starts that carry a profile to the created service's onStartCommand. close should
 * run after each test so the activity goes through pause, stop and destroy.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.blinkt.openvpn.core.OpenVPNService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Android's part under Robolectric: binds OpenVPNService to the engine stand-in's real service,
 * launches MainActivity, runs the main looper, and starts the activities and services the app
 * asks for (VPNConfigConverter for the import, OpenVPNService for the connect); the user grants
 * the VPN permission.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once, so every bind and every start reaches the same instance.
     */
    public final ServiceController<OpenVPNService> engine = Robolectric.buildService(OpenVPNService.class).create();
    /** The VPNConfigConverter activities started for the app */
    public final List<VPNConfigConverter> converters = new ArrayList<VPNConfigConverter>();
    /** The intents that started the engine */
    public final List<Intent> engineStarts = new ArrayList<Intent>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** Start the VPNConfigConverter the app asks for */
    public boolean startConverters = true;
    /** Grant the VPN permission when the app asks for it */
    public boolean grantVpn = true;
    /** The VPN permission request not granted */
    public Intent vpnPermissionRequest;

    public AppHost() {
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // Robolectric returns this binder for any bind to that component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), engine.get().onBind(bind));
    }

    public MainActivity launch() {
        // setup takes the activity through create, start and resume before returning it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Destroys the launched MainActivity */
    public void close() {
        // A second close does nothing, because controller is cleared.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    /** Works until done holds or the time is up; returns done's last answer */
    public boolean runUntil(BooleanSupplier done, long millis) {
        // The deadline is real time, while each pass moves the looper's clock by 50 ms and then
        // sleeps 20 ms, letting background threads such as network calls progress.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startRequested();
            // Checked after a pass of work, so even a condition already true costs one pass.
            if (done.getAsBoolean())
                return true;
            // Reached only while done is false, so the answer returned is always done's last one.
            if (System.currentTimeMillis() > deadline)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt stops the wait and reports failure.
                return false;
            }
        }
    }

    /** Works for that long */
    public void run(long millis) {
        // A condition that never holds makes the loop run the full time.
        runUntil(() -> false, millis);
    }

    private void startRequested() {
        if (activity != null)
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                // The permission request gets RESULT_OK at once; when grantVpn is off it is kept
                // in vpnPermissionRequest for the test to answer.
                if (started.requestCode == MainActivity.VPN_PERMISSION_REQUEST && grantVpn)
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
                else if (started.requestCode == MainActivity.VPN_PERMISSION_REQUEST)
                    vpnPermissionRequest = started.intent;
                else if (started.requestCode == MainActivity.DEFAULT_REQUEST_CODE && startConverters)
                    converters.add(Robolectric.buildActivity(VPNConfigConverter.class, started.intent).setup().get());
            }
        // Other started services are taken off the queue and ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.hasExtra(OpenVPNService.EXTRA_PROFILE)) {
                engineStarts.add(intent);
                // startId counts engine starts from 1.
                engine.get().onStartCommand(intent, 0, engineStarts.size());
            }
    }

    /** Clicks that button of the latest dialog and lets its click run */
    public void clickDialogButton(int button) {
        // The latest dialog may already be dismissed; its button is clicked anyway.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // 100 ms of work lets whatever the click posted run.
        run(100);
    }

    /** The message of the dialog on screen, or null */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog exists or the latest has been dismissed.
        if (dialog == null || !dialog.isShowing())
            return null;
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
