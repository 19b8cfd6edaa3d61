// Stand-in for the VPN engine's service (de.blinkt.openvpn.core.OpenVPNService), which can't be
// had here. It opens no tunnel: started with a profile, it reports a connecting state, then
// CONNECTED with the server, port and transport it was given; its management stop reports the
// VPN as not connected and stops the service.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.ui.listeners.VpnProfile;

public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";
    private static final long CONNECT_MILLIS = 500;

    private final IBinder binder = new LocalBinder();
    private Management management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** Management of the running connection */
    public class Management {
        /** Stops the VPN */
        public void stopVPN() {
            // This stopVPN takes no argument and reports the stop at once. In ics-openvpn it is
            // stopVPN(boolean replaceConnection) on the OpenVPNManagement interface and returns a
            // boolean.
            management = null;
            VpnStatus.updateStateString("NOPROCESS", "VPN stopped", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction()))
            return binder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        final String target = profile.mServerName + ":" + profile.mServerPort + (profile.mUseUdp ? "/udp" : "/tcp");
        final Management started = new Management();
        management = started;
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + target + " as " + profile.mUsername,
                0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (management == started)
                    VpnStatus.updateStateString("CONNECTED", "Connected to " + target, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            }
        }, CONNECT_MILLIS);
        return START_NOT_STICKY;
    }

    /** The management of the running connection, null when none runs */
    public Management getManagement() {
        return management;
    }
}
