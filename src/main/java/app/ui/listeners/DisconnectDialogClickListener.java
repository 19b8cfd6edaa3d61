package app.ui.listeners;

import android.content.DialogInterface;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Event handler that shares the app after clicking on a dialog button
 */
public class DisconnectDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public DisconnectDialogClickListener(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shares the app. Nothing here disconnects the VPN, and the pressed button is not checked.
        activity.shareApp();
    }

}
