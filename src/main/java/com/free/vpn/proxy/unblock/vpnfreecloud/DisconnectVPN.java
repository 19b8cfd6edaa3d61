/*
 * Activity that binds to OpenVPNService with a VpnServiceConnection built on itself, then asks a
 * yes/no question with itself as the listener of both buttons. Yes stops the service through
 * ProfileStore.stopVpn and, if vpnService has been set and has management, also stops it through
 * management. Both answers finish the activity, and onDestroy undoes the bind.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import app.ui.listeners.VpnServiceConnection;

import de.blinkt.openvpn.core.OpenVPNService;

import vpn.engine.profile.core.ProfileStore;

/**
 * Asks whether to disconnect the VPN: yes stops it, either answer finishes
 */
public class DisconnectVPN extends Activity implements DialogInterface.OnClickListener {

    public OpenVPNService vpnService;

    private final ServiceConnection connection = new VpnServiceConnection(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service when it is not running, so the bind goes ahead even
        // with no VPN up.
        bindService(intent, connection, BIND_AUTO_CREATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.disconnect_title);
        builder.setMessage(R.string.disconnect_question);
        builder.setPositiveButton(android.R.string.yes, this);
        builder.setNegativeButton(android.R.string.no, this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProfileStore.stopVpn(this);
            // The null checks cover a yes given before vpnService is set, or while it has no
            // management; then only the stopService request is made.
            if (vpnService != null && vpnService.getManagement() != null)
                vpnService.getManagement().stopVPN();
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate; finish from either button leads here.
        unbindService(connection);
    }
}
