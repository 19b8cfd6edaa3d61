/*
 * Interprets the login reply from the API server on behalf of a LoginTask. An empty reply
 * schedules another login attempt until the retry count reaches 3. An OK reply stores ad
 * probabilities, ad network weights and the API URL list, then accepts the server if its IP passes
 * validation, which makes the activity ready to show. Each failure path shows the same connection
 * error dialog and, where it can, clears the stored connecting flag so the status UI stops showing
 * a pending connection. Each optional block has its own catch, so a bad ad or URL field does not
 * block the server setup after it.
 */
package app.ui.listeners;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import app.ui.listeners.util.AdHelper;
import app.ui.listeners.util.IpUtils;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;
import com.free.vpn.proxy.unblock.vpnfreecloud.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event handler for parsing API server response
 * It will gather information about protocol, ads, network, etc
 */
public class ParseServerResponseRunnable implements Runnable {

    public final String response;

    public final MainActivity.LoginTask owner;

    public ParseServerResponseRunnable(final MainActivity.LoginTask t, final String str) {
        owner = t;
        response = str;
    }

    @Override
    public void run() {
        try {

            if (response.isEmpty()) {
                // Increment the retry counter
                MainActivity.incrementRetry(owner.activity);
                // The count is checked after it has been incremented. Retries continue while it
                // stays below 3; once it reaches 3, the error is shown and the connecting flag is
                // cleared instead.
                if (MainActivity.getRetryCount(owner.activity) < 3) {
                    // The retry runs on a new thread rather than on the thread executing this
                    // runnable.
                    new Thread(owner.activity.new RetryLoginRunnable()).start();
                } else {
                    owner.activity.showErrorDialog("VPN Server connection failed!");
                    SharedPreferences.Editor edit = owner.activity.prefs.edit();
                    edit.putBoolean("connecting", false);
                    edit.commit();
                }
                return;
            }
        } catch (final Exception ignored) {
            // Reached when response is null, because isEmpty then throws. Unlike the other
            // failures, the connecting flag is not cleared here.
            owner.activity.showErrorDialog("VPN Server connection failed!");
            return;
        }
        try {
            final JSONParser parser = new JSONParser();
            // The cast throws if the top-level JSON value is not an object, which sends control to
            // the outer catch.
            final HashMap cfg = (JSONObject) parser.parse(response);
            // A missing status throws NullPointerException. The outer catch then takes the same
            // action as a non-OK status: error dialog and connecting flag cleared.
            if (((String) cfg.get("status")).equals("OK")) {

                final HashMap data = (JSONObject) cfg.get("info");
                final String proto = (String) data.get("protocol");
                final String ip = (String) data.get("ip");

                // All of these fields are cast to String. A value of another JSON type fails the
                // cast and sends the whole OK path to the outer catch.
                final String adi = (String) data.get("adi");
                final String adil = (String) data.get("adil");
                final String adir = (String) data.get("adir");
                final String adb = (String) data.get("adb");
                final String mi = (String) data.get("mi");
                final String timeout = (String) data.get("timeout");
                final String group = (String) data.get("group");
                final String rate = (String) data.get("rate");

                // A missing or non-numeric probability throws partway through. Setters already
                // called keep their new in-memory values, but nothing from this block is committed
                // to preferences.
                try {
                    HashMap entry = (JSONObject) data.get("data");
                    MainActivity.setConnectAdProb(owner.activity, Integer.parseInt((String) entry.get("connectAdProb")));
                    MainActivity.setResumeAdProb(owner.activity, Integer.parseInt((String) entry.get("resumeAdProb")));
                    MainActivity.setLaunchAdProb(owner.activity, Integer.parseInt((String) entry.get("launchAdProb")));
                    MainActivity.setBannerProb(owner.activity, Integer.parseInt((String) entry.get("bannerProb")));
                    MainActivity.setShareProb(owner.activity, Integer.parseInt((String) entry.get("shareProb")));
                    MainActivity.setRateProb(owner.activity, Integer.parseInt((String) entry.get("rateProb")));
                    // Values are read back through the getters, so preferences store whatever
                    // MainActivity kept after each setter ran.
                    SharedPreferences.Editor edit = owner.activity.prefs.edit();
                    edit.putInt("connectAdProb", MainActivity.getConnectAdProb(owner.activity));
                    edit.putInt("resumeAdProb", MainActivity.getResumeAdProb(owner.activity));
                    edit.putInt("launchAdProb", MainActivity.getLaunchAdProb(owner.activity));
                    edit.putInt("bannerProb", MainActivity.getBannerProb(owner.activity));
                    edit.putInt("shareProb", MainActivity.getShareProb(owner.activity));
                    edit.putInt("rateProb", MainActivity.getRateProb(owner.activity));
                    edit.commit();
                } catch (final Exception ignored) {

                }

                // A malformed ad network setting skips the remaining ad settings
                try {
                    // The first network id is parsed before anything is written. If it is missing
                    // or not a number, none of the ad network settings change.
                    int adsType = Integer.valueOf((String) data.get("ads"));

                    SharedPreferences.Editor edit = owner.activity.prefs.edit();
                    edit.putInt("firstAdNetwork", adsType);
                    // Weights are written only when an AdHelper exists. Otherwise firstAdNetwork
                    // sits in an editor that is never committed.
                    if (owner.activity.adHelper != null) {
                        // Every index from 0 to networkCount-1 gets a weight: the parsed adN value
                        // when it is present and numeric, otherwise 0. For example, with
                        // networkCount 2, ad0 = "5" and no ad1, adWeight0 becomes 5 and adWeight1
                        // becomes 0.
                        for (int i = 0; i < AdHelper.networkCount; i++)
                            if (data.containsKey("ad" + String.valueOf(i))) {
                                try {
                                    adsType = Integer.valueOf((String) data.get("ad" + String.valueOf(i)));
                                    edit.putInt("adWeight" + String.valueOf(i), adsType);
                                } catch (final Exception ignored) {
                                    edit.putInt("adWeight" + String.valueOf(i), 0);
                                }
                            } else
                                edit.putInt("adWeight" + String.valueOf(i), 0);
                        edit.commit();
                        // The weights are committed before applyWeights is called, so they are
                        // already in preferences when it runs.
                        AdHelper.applyWeights();
                    }
                } catch (final Exception ignored) {

                }

                // Collect the API server URLs
                try {
                    ArrayList<String> apiUrlList = new ArrayList<String>();
                    // URLs are read from url0 upward, and the scan stops at the first missing key.
                    // With url0, url1 and url3 present, only the first two are kept, and never
                    // more than ten.
                    for (int i = 0; i < 10; ++i) {
                        if (data.containsKey("url" + String.valueOf(i))) {
                            try {
                                // A non-string value is skipped without ending the scan.
                                apiUrlList.add((String) data.get("url" + String.valueOf(i)));
                            } catch (Exception ignored) {
                            }
                        } else
                            break;
                    }
                    // The list replaces any earlier one as a single semicolon-joined string. apply
                    // writes asynchronously, unlike the commit calls used elsewhere here.
                    owner.activity.prefs.edit().putString("apiUrlList", TextUtils.join(";", apiUrlList)).apply();
                } catch (Exception e) {
                }

                // The server is accepted only when IpUtils.checkIp approves the ip field. If it
                // rejects the IP, the error path still runs after the probability, weight and URL
                // settings above have been saved.
                if (IpUtils.checkIp(ip)) {

                    SharedPreferences.Editor edit2 = owner.activity.prefs.edit();
                    // The ad interval (from mi) and timeout are stored exactly as the strings
                    // received.
                    edit2.putString("adInterval", mi);
                    edit2.putString("timeout", timeout);
                    edit2.commit();

                    // The connection details go into the activity's apiClient map under these
                    // three keys.
                    owner.activity.apiClient.put("protocol", proto);
                    owner.activity.apiClient.put("serverIp", ip);
                    owner.activity.apiClient.put("vpnGroup", group);

                    owner.activity.readyToShow = true;

                    // While the activity is still loading, the loading screen stays visible and
                    // refreshUi is not called here; only readyToShow records that server data is
                    // in place.
                    if (!owner.activity.isLoading) {
                        owner.activity.findViewById(R.id.loadingScreen).setVisibility(View.GONE);
                        owner.activity.refreshUi();
                    }

                } else {
                    owner.activity.showErrorDialog("VPN Server connection failed!");
                    SharedPreferences.Editor edit = owner.activity.prefs.edit();
                    edit.putBoolean("connecting", false);
                    edit.commit();
                }

            } else {
                owner.activity.showErrorDialog("VPN Server connection failed!");
                SharedPreferences.Editor edit = owner.activity.prefs.edit();
                edit.putBoolean("connecting", false);
                edit.commit();
            }
        } catch (final Exception ignored) {
            // The recovery shows the error and clears the connecting flag. If that also throws,
            // only the dialog is attempted again.
            try {
                owner.activity.showErrorDialog("VPN Server connection failed!");
                SharedPreferences.Editor edit = owner.activity.prefs.edit();
                edit.putBoolean("connecting", false);
                edit.commit();
            } catch (final Exception nested) {
                owner.activity.showErrorDialog("VPN Server connection failed!");
            }
        }
    }

}
