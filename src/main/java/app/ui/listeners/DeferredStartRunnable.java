package app.ui.listeners;

import android.content.Context;

/**
 * Deferred starter procedure
 */
public class DeferredStartRunnable implements Runnable {

    public final VpnStarter helper;
    public final Context context;

    /**
     * @param h helper implementation
     * @param ctx android context
     */
    public DeferredStartRunnable(final VpnStarter h, final Context ctx) {
        helper = h;
        context = ctx;
    }

    @Override
    public void run() {
        // The context is held until run; starting is left entirely to the helper.
        helper.start(context);
    }
}
