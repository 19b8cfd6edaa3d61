/*
 * Launches the VPNConfigConverter activity with an import action and the given profile URI. It
 * does this from the AsyncTask's background method, and the activity's result is delivered back to
 * MainActivity.
 */
package app.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;
import com.free.vpn.proxy.unblock.vpnfreecloud.VPNConfigConverter;

/**
 * Async task for importing profiles
 */
public class ImportProfileTask extends AsyncTask<Uri, Void, Void> {

    public final MainActivity activity;

    public ImportProfileTask(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public Void doInBackground(Uri... uris) {
        try {
            // Only the first URI is used. A call with no URIs throws, and the catch below swallows
            // it, so no import starts.
            Uri sf = uris[0];
            Intent importIntent = new Intent(activity.getApplicationContext(), VPNConfigConverter.class);
            importIntent.setAction("vpn.openvpn.IMPORT_PROFILE");
            importIntent.setData(sf);
            // The request code identifies this import when the result comes back to MainActivity.
            activity.startActivityForResult(importIntent, MainActivity.DEFAULT_REQUEST_CODE);
        } catch (final Exception ignored) {

        }
        // Nothing is returned because the import outcome arrives as an activity result, not
        // through onPostExecute.
        return null;
    }

}
