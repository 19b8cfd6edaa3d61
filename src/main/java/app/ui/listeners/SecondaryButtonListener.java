package app.ui.listeners;

import android.view.View;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

/**
 * Event handler that opens the store after clicking on a view
 */
public class SecondaryButtonListener implements View.OnClickListener {

    public final MainActivity activity;

    public SecondaryButtonListener(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        // Opens the store whichever view was clicked.
        MainActivity.openStoreFromStatic(activity);
    }

}
