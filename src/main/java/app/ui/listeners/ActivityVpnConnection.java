/*
 * Binds MainActivity to the OpenVPN service. When the bind completes, it takes the service
 * instance from the local binder and stores it in the activity's mService field. It sets that
 * field back to null when the connection drops.
 */
package app.ui.listeners;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * VPN service connection
 */
public class ActivityVpnConnection implements ServiceConnection {

    public final MainActivity activity;

    public ActivityVpnConnection(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        // The cast only succeeds for the in-process binder returned by OpenVPNService; any other
        // binder throws ClassCastException here.
        OpenVPNService.LocalBinder binder =
                (OpenVPNService.LocalBinder) service;
        activity.mService = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.mService = null;
    }

}
