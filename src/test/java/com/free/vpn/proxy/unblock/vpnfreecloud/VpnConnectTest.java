/*
 * Checks the VPN side of MainActivity and its helper activities against the stub engine. The cases
 * are importing .ovpn configs into ProfileStore, starting OpenVPNService with protocol-dependent
 * settings, stopping it from the button or from DisconnectVPN, and reacting to states pushed
 * through VpnStatus. Most tests first wait for the "vpn" profile, then tap connectVpnButton and
 * wait for its text to flip. host.engineStarts holds the start intents and host.engine the running
 * service, so the profile actually handed to the engine can be read back.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.ui.listeners.KeyChainAliasListener;
import app.ui.listeners.VpnProfile;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;

import vpn.engine.profile.core.ProfileStore;

/** The profile, connect and disconnect, status, errors */
public class VpnConnectTest extends AppTestBase {

    private MainActivity activity;

    /**
     * Adds to launchLoggedIn a wait of up to 10 s for a "vpn" profile in ProfileStore, and fails
     * if none appears.
     */
    private MainActivity launchWithProfile() {
        activity = launchLoggedIn();
        assertTrue(host.runUntil(() -> store().getProfile("vpn") != null, 10000));
        return activity;
    }

    private ProfileStore store() {
        return ProfileStore.getInstance(host.app);
    }

    private boolean shows(String buttonText) {
        return activity.connectVpnButton.getText().toString().equals(buttonText);
    }

    /**
     * Notes the number of engine starts before the tap, checks that the tap made exactly one new
     * start, and returns that start's profile. For example, with 2 earlier starts the new intent
     * is at index 2.
     */
    private VpnProfile connect() {
        int starts = host.engineStarts.size();
        activity.connectVpnButton.performClick();
        assertTrue(host.runUntil(() -> shows("Disconnect"), 10000));
        assertEquals(starts + 1, host.engineStarts.size());
        return (VpnProfile) host.engineStarts.get(starts).getSerializableExtra(OpenVPNService.EXTRA_PROFILE);
    }

    @Test
    public void theBundledProfileIsImported() {
        launchWithProfile();
        VpnProfile profile = store().getProfile("vpn");
        assertEquals("127.0.0.1", profile.mServerName);
        assertEquals("443", profile.mServerPort);
        assertFalse(profile.mUseUdp);
        // RESULT_OK from the first converter activity shows the bundled import completed.
        assertEquals(Activity.RESULT_OK, shadowOf(host.converters.get(0)).getResultCode());
    }

    @Test
    public void connectStartsTheEngineWithTheProtocolsSettings() {
        launchWithProfile();
        // Each row holds a protocol name and the expected mProxyType, mUseUdp and port. The
        // unknown name "other" must get the same values as antidpi.
        Object[][] protocols = {{"antidpi", 1, false, "443"}, {"antidpi-ssl", 2, false, "443"},
                {"antidpi-ssh", 3, false, "22"}, {"udp500", 0, true, "500"}, {"other", 1, false, "443"}};
        for (Object[] protocol : protocols) {
            activity.apiClient.put("protocol", (String) protocol[0]);
            VpnProfile started = connect();
            // The engine gets the server address from the serverIp setting, not the bundled
            // profile's 127.0.0.1.
            assertEquals("10.1.2.3", started.mServerName);
            assertEquals(protocol[1], started.mProxyType);
            assertEquals(protocol[2], started.mUseUdp);
            assertEquals(protocol[3], started.mServerPort);
            // The username sent is the signed-up name and the vpnGroup setting, joined by a space.
            assertEquals(USERNAME + " grp", started.mUsername);
            assertEquals("VPN connection established.", activity.infoText.getText().toString());
            assertTrue(prefs.getBoolean("connected", false));
            // Disconnects before the next row, so every row starts from Connect.
            activity.connectVpnButton.performClick();
            assertTrue(host.runUntil(() -> shows("Connect"), 5000));
        }
    }

    @Test
    public void aTapWhileConnectedStopsTheVpn() {
        launchWithProfile();
        connect();
        // The activity's mService must be the very service instance the host started, so the stop
        // below reaches the running engine.
        assertSame(host.engine.get(), activity.mService);
        activity.connectVpnButton.performClick();
        // The stub's stopVPN clears management at once, so null here shows the tap reached stopVPN
        // before the looper ran.
        assertNull(host.engine.get().getManagement());
        // Besides stopVPN, the tap must also leave a recorded stop of OpenVPNService in the
        // application.
        assertEquals(OpenVPNService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("connected", true));
        assertTrue(host.runUntil(() -> shows("Connect"), 5000));
    }

    @Test
    public void aDropBeforeConnectedLetsTheNextTapConnect() {
        launchWithProfile();
        // Waits only for the engine start, then stops the engine before CONNECTED is reported. The
        // stub then skips its delayed CONNECTED because its management is gone, so the next
        // connect() must start the engine afresh.
        activity.connectVpnButton.performClick();
        assertTrue(host.runUntil(() -> host.engineStarts.size() == 1, 5000));
        host.engine.get().getManagement().stopVPN();
        connect();
    }

    /**
     * Builds DisconnectVPN; after host.run(100) it must be bound to the running engine. It then
     * answers the dialog with the given button; either answer finishes the activity.
     */
    private DisconnectVPN answerDisconnect(int button) {
        DisconnectVPN disconnect = Robolectric.buildActivity(DisconnectVPN.class).setup().get();
        host.run(100);
        assertSame(host.engine.get(), disconnect.vpnService);
        host.clickDialogButton(button);
        assertTrue(disconnect.isFinishing());
        return disconnect;
    }

    @Test
    public void disconnectVpnAsksAndStopsOnYes() {
        launchWithProfile();
        connect();
        // The negative button must leave the engine running, and the positive one must stop it.
        answerDisconnect(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(host.engine.get().getManagement());
        answerDisconnect(DialogInterface.BUTTON_POSITIVE);
        assertNull(host.engine.get().getManagement());
        assertTrue(host.runUntil(() -> shows("Connect"), 5000));
    }

    @Test
    public void aTunErrorShowsItsText() {
        launchWithProfile();
        // Pushes an error state through VpnStatus as the engine would, with no connect first. The
        // expected text differs in case from the logMessage, so the activity must show its own
        // error text rather than echo the message.
        VpnStatus.updateStateString("NOPROCESS", "Cannot open TUN", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        assertTrue(host.runUntil(() -> activity.infoText.getText().toString().startsWith("Error: Cannot Open TUN."), 5000));
        assertTrue(shows("Connect"));
    }

    @Test
    public void aFatalStateStoresTheNextPortIndexAndReconnects() {
        launchWithProfile();
        // pendingRetries is set to 11 before the FATAL state. A new connection must then reach
        // Disconnect and store portIndex 0.
        activity.pendingRetries = 11;
        VpnStatus.updateStateString("FATAL", "", 0, VpnStatus.ConnectionStatus.UNKNOWN_LEVEL);
        assertTrue(host.runUntil(() -> shows("Disconnect"), 10000));
        assertEquals(0, prefs.getInt("portIndex", -1));
    }

    @Test
    public void aRefusedPermissionFinishes() {
        // With grantVpn false, the tap leaves a permission request that the test answers by hand
        // below.
        host.grantVpn = false;
        launchWithProfile();
        activity.connectVpnButton.performClick();
        assertTrue(host.runUntil(() -> host.vpnPermissionRequest != null, 5000));
        try {
            // Cancelling the permission must end the app with status 0. A RuntimeException from
            // the exit path is caught so the checks below still run.
            shadowOf(activity).receiveResult(host.vpnPermissionRequest, Activity.RESULT_CANCELED, null);
        } catch (RuntimeException exit) {
        }
        assertEquals(Integer.valueOf(0), exitStatus);
        assertTrue(activity.isFinishing());
        assertTrue(host.engineStarts.isEmpty());
    }

    /** Imports a config file named vpn.ovpn */
    private VPNConfigConverter importConfig(String config) throws IOException {
        // The file goes into the app's files directory and is handed to the converter as a file:
        // Uri.
        File file = new File(host.app.getFilesDir(), "vpn.ovpn");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        Intent importIntent = new Intent(VPNConfigConverter.IMPORT_PROFILE, Uri.fromFile(file));
        return Robolectric.buildActivity(VPNConfigConverter.class, importIntent).setup().get();
    }

    @Test
    public void aConfigWithAnInlineCertificateNeedsNoKeychain() throws Exception {
        // There is no proto line, yet mUseUdp must be true, so UDP is the default. The port comes
        // from the port line, and the inline cert block fills mClientCert, so no keychain chooser
        // is started.
        VPNConfigConverter converter = importConfig("client\nremote 10.9.8.7\nport 1195\n<cert>\nCERT\n</cert>\n");
        assertNull(shadowOf(converter).getNextStartedActivity());
        VpnProfile profile = store().getProfile("vpn");
        assertEquals("1195", profile.mServerPort);
        assertTrue(profile.mUseUdp);
        assertEquals("CERT\n", profile.mClientCert);
        assertEquals(R.string.no_error_found, profile.validate(converter));
    }

    @Test
    public void aKeychainProfileWithoutAliasShowsTheConfigError() throws Exception {
        host.startConverters = false;
        activity = launchLoggedIn();
        // With no cert block, the converter must open the keychain chooser and store no profile
        // until an alias comes back.
        VPNConfigConverter converter = importConfig("client\nproto udp\nremote 10.9.8.7 1194\n");
        assertEquals("com.android.keychain.CHOOSER", shadowOf(converter).getNextStartedActivity().getAction());
        assertNull(store().getProfile("vpn"));

        // A null alias, which Android's KeyChain gives when no certificate is chosen, must still
        // save the profile and finish the converter.
        new KeyChainAliasListener(converter).alias(null);
        assertEquals("10.9.8.7", store().getProfile("vpn").mServerName);
        assertTrue(converter.isFinishing());

        // Connecting with this profile must show the no_keystore_cert_selected message. Confirming
        // it finishes the activity, and no engine start happens.
        activity.connectVpnButton.performClick();
        assertEquals(activity.getString(R.string.no_keystore_cert_selected), AppHost.dialogMessage());
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(host.engineStarts.isEmpty());
    }

    @Test
    public void aPickedProfileIsTheOneTheNextConnectUses() {
        launchWithProfile();
        VpnProfile picked = new VpnProfile("picked");
        picked.mUserPass = true;
        store().saveProfile(picked);
        VpnProfile bundled = store().getProfile("vpn");
        // This is the extra key that carries the picked profile's UUID.
        String pick = "vpn.openvpn.profileUUID";

        // A UUID that matches no stored profile must leave the "vpn" profile as it was, the same
        // instance.
        activity.onActivityResult(MainActivity.PROFILE_PICK_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra(pick, UUID.randomUUID().toString()));
        assertSame(bundled, store().getProfile("vpn"));

        activity.onActivityResult(MainActivity.PROFILE_PICK_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra(pick, picked.mUuid.toString()));
        // A known UUID makes the next connect start the engine with the picked profile.
        assertEquals(picked.mUuid, connect().mUuid);
    }
}
