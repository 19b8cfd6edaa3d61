/*
 * Dialog button listener that passes the MainActivity it was built with to
 * MainActivity.openStoreFromStatic.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Event handler that opens the store after clicking on a dialog button
 */
public class OpenStoreDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * The activity handed to openStoreFromStatic; the listener keeps it for as long as the dialog
     * holds the listener.
     */
    public final MainActivity activity;

    public OpenStoreDialogClickListener(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens the store for any button; the which argument is not checked.
        MainActivity.openStoreFromStatic(activity);
    }

}
