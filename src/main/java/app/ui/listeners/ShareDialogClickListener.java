/*
 * Dialog button listener that calls shareApp on the MainActivity it was built with, for whichever
 * button it is attached to.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Event handler that shares the app after clicking on a dialog button
 */
public class ShareDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public ShareDialogClickListener(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shares the app; the pressed button is not checked.
        activity.shareApp();
    }

}
