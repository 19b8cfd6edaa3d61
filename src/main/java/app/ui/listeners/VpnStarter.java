/*
 * One-method callback that starts the VPN with a given context; VpnLauncher implements it.
 */
package app.ui.listeners;

import android.content.Context;

/**
 * Something that starts the VPN with a context, run by {@link DeferredStartRunnable}
 */
public interface VpnStarter {

    void start(Context context);
}
