/*
 * Activity that reads an OpenVPN config from an app asset or a content Uri and parses the few
 * directives it knows into a VpnProfile. It then either saves the profile at once or first asks
 * the keychain for a client certificate. The keychain path goes through a KeyChainAliasListener
 * built on this activity; getProfile and continueImport let that path reach the profile and end
 * the import later. A wrong action, missing data or read error finishes without setting a result,
 * which the caller sees as RESULT_CANCELED.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.Log;

import app.ui.listeners.KeyChainAliasListener;
import app.ui.listeners.VpnProfile;

import vpn.engine.profile.core.ProfileStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Imports an OpenVPN config (action vpn.openvpn.IMPORT_PROFILE, the config's Uri as data) as a
 * {@link VpnProfile} named after the file, and saves it in the {@link ProfileStore}
 */
public class VPNConfigConverter extends Activity {

    /**
     * Compared exactly with the intent's action; any other action ends the activity at once.
     */
    public static final String IMPORT_PROFILE = "vpn.openvpn.IMPORT_PROFILE";

    private static final String ASSET_PATH = "/android_asset/";

    public VpnProfile profile;

    public static VpnProfile getProfile(VPNConfigConverter converter) {
        return converter.profile;
    }

    /**
     * Saves the imported profile and finishes with RESULT_OK
     */
    public static void continueImport(VPNConfigConverter converter) {
        // saveProfile keys by mName, so importing a file with the same base name replaces the
        // earlier profile.
        ProfileStore.getInstance(converter).saveProfile(converter.profile);
        converter.setResult(RESULT_OK);
        converter.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Checked before any reading, so an intent without data never touches the resolver.
        if (!IMPORT_PROFILE.equals(intent.getAction()) || data == null) {
            finish();
            return;
        }
        // try-with-resources closes the stream also when parsing throws.
        try (InputStream in = open(data)) {
            profile = parse(new BufferedReader(new InputStreamReader(in, "UTF-8")), profileName(data));
        } catch (IOException e) {
            Log.e("VPNConfigConverter", "cannot read " + data, e);
            finish();
            return;
        }
        // Without a user name and password or an inline certificate, the client certificate
        // comes from the keychain.
        if (!profile.mUserPass && profile.mClientCert == null)
            KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasListener(this),
                    new String[]{"RSA", "EC"}, null, null, -1, null);
        else
            continueImport(this);
    }

    private InputStream open(Uri uri) throws IOException {
        String path = uri.getPath();
        if ("file".equals(uri.getScheme()) && path != null && path.startsWith(ASSET_PATH))
            return getAssets().open(path.substring(ASSET_PATH.length()));
        return getContentResolver().openInputStream(uri);
    }

    /** The file name without its extension: vpn.ovpn gives "vpn" */
    private static String profileName(Uri uri) {
        String name = uri.getLastPathSegment();
        // lastIndexOf takes only the last extension: "a.b.ovpn" gives "a.b".
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole: ".ovpn" stays ".ovpn".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Reads trimmed lines; only the first word of a line picks the directive, so unknown
     * directives and comment lines fall through the switch unchanged.
     */
    private static VpnProfile parse(BufferedReader reader, String name) throws IOException {
        VpnProfile p = new VpnProfile(name);
        StringBuilder cert = null;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            // Inside a <cert> block every line is kept (trimmed) with a newline until </cert>; a
            // block never closed leaves mClientCert unset.
            if (cert != null) {
                if (line.equals("</cert>")) {
                    // A later closed <cert> block replaces an earlier one.
                    p.mClientCert = cert.toString();
                    cert = null;
                } else
                    cert.append(line).append('\n');
                continue;
            }
            // An empty line gives the single word "", which matches no case.
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "remote":
                    // "remote host 443" sets both host and port; later remote or port lines
                    // override earlier ones.
                    if (words.length > 1)
                        p.mServerName = words[1];
                    if (words.length > 2)
                        p.mServerPort = words[2];
                    break;
                case "port":
                    if (words.length > 1)
                        p.mServerPort = words[1];
                    break;
                case "proto":
                    // "udp" and "udp6" count as UDP, while "tcp-client" and every other value
                    // count as TCP.
                    if (words.length > 1)
                        p.mUseUdp = words[1].startsWith("udp");
                    break;
                case "auth-user-pass":
                    // Set with or without a file argument after the directive.
                    p.mUserPass = true;
                    break;
                case "<cert>":
                    cert = new StringBuilder();
                    break;
            }
        }
        return p;
    }
}
