package app.ui.listeners;

import android.content.DialogInterface;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Dialog click handler that does nothing
 */
public class IgnoreDialogClickListener3 implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public IgnoreDialogClickListener3(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    /**
     * Empty on purpose: the click changes no state, whichever button was pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
