/*
 * Handles the signup reply for a SignupTask. An OK reply whose username is exactly 32 characters
 * stores that username in the activity and its apiClient map, then loads the profile. Empty,
 * non-OK or malformed replies show the connection error dialog and exit the activity, while a null
 * reply returns without either.
 */
package app.ui.listeners;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.HashMap;

/**
 * Event handler for parsing user information from the API server REST response
 * On success the username is stored and the profile is loaded
 * Otherwise error dialog is shown
 */
public class ParseUserInfoRunnable implements Runnable {

    public final String response;

    public final MainActivity.SignupTask owner;

    public ParseUserInfoRunnable(final MainActivity.SignupTask t, final String str) {
        owner = t;
        response = str;
    }

    @Override
    public void run() {
        try {
            if (response.isEmpty()) {
                owner.activity.showErrorDialog("VPN Server connection failed!");
                MainActivity.exitFromActivity(owner.activity);
                return;
            }
        } catch (final Exception ignored) {
            // Reached when response is null, because isEmpty then throws. No dialog is shown and
            // the activity stays open.
            return;
        }
        try {
            final JSONParser parser = new JSONParser();
            final HashMap cfg = (JSONObject) parser.parse(response);
            if (((String) cfg.get("status")).equals("OK")) {
                HashMap data = (JSONObject) cfg.get("info");
                MainActivity.setUsername(owner.activity, (String) data.get("username"));
                // Only a length of exactly 32 passes. A 31- or 33-character name takes the error
                // path even though setUsername has already stored it.
                if (MainActivity.getUsername(owner.activity).length() == 32) {
                    // apiClient receives the username before loadProfileFor runs.
                    owner.activity.apiClient.put("username", MainActivity.getUsername(owner.activity));
                    MainActivity.loadProfileFor(owner.activity);
                } else {
                    owner.activity.showErrorDialog("VPN Server connection failed!");
                    MainActivity.exitFromActivity(owner.activity);
                }
            } else {
                owner.activity.showErrorDialog("VPN Server connection failed!");
                MainActivity.exitFromActivity(owner.activity);
            }
        } catch (final Exception ignored) {
            // If showing the error or exiting the activity itself fails, that failure is dropped.
            try {
                owner.activity.showErrorDialog("VPN Server connection failed!");
                MainActivity.exitFromActivity(owner.activity);
            } catch (final Exception nested) {
            }
        }
    }

}
