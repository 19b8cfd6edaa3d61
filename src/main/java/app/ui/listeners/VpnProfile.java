/*
 * Serializable record of one VPN profile. VPNConfigConverter's parser fills it in and ProfileStore
 * saves it by name. validate checks only that some client authentication is present.
 */
package app.ui.listeners;

import android.content.Context;

import com.free.vpn.proxy.unblock.vpnfreecloud.R;

import java.io.Serializable;
import java.util.UUID;

/**
 * A VPN profile: the server and how the client authenticates
 */
public class VpnProfile implements Serializable {

    /**
     * Kept fixed so saved files still deserialize after compatible changes; changing it makes
     * older files fail to load, and ProfileStore then starts from an empty map.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Assigned at construction and kept through serialization; ProfileStore.selectProfile finds a
     * profile by its string form.
     */
    public final UUID mUuid = UUID.randomUUID();
    public String mName;

    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public int mProxyType;
    public String mUsername = "";
    public String mPassword = "";

    /** The config asks for a user name and password (auth-user-pass) */
    public boolean mUserPass;
    /** The client certificate given inline in the config, null when none */
    public String mClientCert;
    /** The keychain alias of the client certificate when the config gives none */
    public String alias;

    public VpnProfile(String name) {
        mName = name;
    }

    /**
     * @return R.string.no_error_found, or the string id of what is wrong
     */
    public int validate(Context context) {
        // Any one of user-pass, an inline certificate or a keychain alias is enough to pass.
        if (!mUserPass && mClientCert == null && alias == null)
            return R.string.no_keystore_cert_selected;
        return R.string.no_error_found;
    }
}
