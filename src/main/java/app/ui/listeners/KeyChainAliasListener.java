package app.ui.listeners;

import android.security.KeyChainAliasCallback;

import com.free.vpn.proxy.unblock.vpnfreecloud.VPNConfigConverter;

/**
 * Callback that provides the user selected certificate alias from the android keychain
 */
public class KeyChainAliasListener implements KeyChainAliasCallback {

    public final VPNConfigConverter converter;

    /**
     *
     * @param c the converter is expecting certificate alias provided by the user
     */
    public KeyChainAliasListener(final VPNConfigConverter c) {
        converter = c;
    }

    @Override
    public void alias(String alias) {
        // The alias may be null if the user cancels the chooser. It is stored as given, and the
        // import continues either way.
        VPNConfigConverter.getProfile(converter).alias = alias;
        VPNConfigConverter.continueImport(converter);
    }
}
