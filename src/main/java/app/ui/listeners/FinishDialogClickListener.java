package app.ui.listeners;

import android.content.DialogInterface;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Event handler that finishes {@link MainActivity} after clicking on a dialog button
 */
public class FinishDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public FinishDialogClickListener(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Finishes MainActivity for any button, since which is not checked.
        activity.finish();
    }

}
