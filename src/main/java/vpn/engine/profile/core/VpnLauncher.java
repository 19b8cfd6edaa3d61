/*
 * Starts OpenVPNService with a profile in the EXTRA_PROFILE extra, either directly through launch
 * or through the VpnStarter interface with the profile given at construction.
 */
package vpn.engine.profile.core;

import android.content.Context;
import android.content.Intent;

import app.ui.listeners.VpnProfile;
import app.ui.listeners.VpnStarter;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Starts the VPN engine with a profile
 */
public class VpnLauncher implements VpnStarter {

    public final VpnProfile profile;

    public VpnLauncher(final VpnProfile p) {
        profile = p;
    }

    public static void launch(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE, profile);
        // startService returns before the service runs; AppHost picks such intents out by their
        // EXTRA_PROFILE extra.
        context.startService(intent);
    }

    @Override
    public void start(Context context) {
        launch(profile, context);
    }
}
