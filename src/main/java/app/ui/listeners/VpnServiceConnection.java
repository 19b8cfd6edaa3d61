/*
 * Binds the DisconnectVPN activity to the OpenVPN service. On connect it stores the service taken
 * from the local binder in vpnService, and on disconnect it sets that field back to null, so code
 * using vpnService has to handle null.
 */
package app.ui.listeners;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.free.vpn.proxy.unblock.vpnfreecloud.DisconnectVPN;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * VPN service connection
 */
public class VpnServiceConnection implements ServiceConnection {

    public final DisconnectVPN vpn;

    /**
     * @param v activity that receives the bound VPN service
     */
    public VpnServiceConnection(DisconnectVPN v) {
        vpn = v;
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        // The cast succeeds only for the local binder returned by OpenVPNService in the same
        // process; any other binder throws ClassCastException.
        OpenVPNService.LocalBinder binder =
                (OpenVPNService.LocalBinder) service;
        vpn.vpnService = binder.getService();

    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        vpn.vpnService = null;
    }

}
