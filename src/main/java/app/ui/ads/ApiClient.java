/*
 * Wraps the app's SharedPreferences (MainActivity.PREFS_NAME) and makes GET calls to the API.
 * callApi builds one encoded path from its arguments and tries the same path on each base URL in
 * order, returning the first body read. Settings go through the same prefs, so a stored apiUrlList
 * changes where every later call goes.
 */
package app.ui.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.proxy.unblock.vpnfreecloud.MainActivity;
import com.free.vpn.proxy.unblock.vpnfreecloud.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the app's API server, and the app's stored settings
 */
public class ApiClient {

    /**
     * Used for both connect and read on each attempt, so one unresponsive server can delay the
     * next attempt by 10 s, or about 20 s if it accepts the connection and then stalls.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public final Context context;
    public final SharedPreferences prefs;

    public ApiClient(final Context c) {
        context = c;
        prefs = c.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, "" when unset
     */
    public String getSetting(String key) {
        return prefs.getString(key, "");
    }

    public void put(String key, String value) {
        // commit writes synchronously, so the value is on disk when put returns.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Sends GET base/args[0]/args[1]/... to each API server in turn: those of the stored
     * apiUrlList (";"-joined), or the built-in one when none is stored.
     *
     * @return the body of the first server that answers
     * @throws IOException when none answers
     */
    public String callApi(String[] args) throws IOException {
        StringBuilder path = new StringBuilder();
        // Each argument is encoded on its own, so a '/' stays inside its segment: args {"a b",
        // "c/d"} give "/a+b/c%2Fd".
        for (String arg : args)
            path.append('/').append(URLEncoder.encode(arg, "UTF-8"));
        String stored = getSetting("apiUrlList");
        // An empty apiUrlList means none is stored; "u1;u2" gives the bases u1 then u2.
        String[] bases = stored.isEmpty() ? new String[]{context.getString(R.string.api_url)} : stored.split(";");
        // Replaced by each server's exception, so the one thrown is the last server's; this
        // initial one is thrown only when there is no base to try.
        IOException failure = new IOException("no API server");
        for (String base : bases) {
            try {
                return get(base + path);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Runs also when getInputStream throws, as it does for an HTTP error status, which
            // then counts as the server not answering.
            connection.disconnect();
        }
    }
}
