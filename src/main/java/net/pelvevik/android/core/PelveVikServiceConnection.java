package net.pelvevik.android.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to the bound {@link PelveVikService}.
 */
public final class PelveVikServiceConnection implements ServiceConnection {

    private PelveVikService service;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds because onBind returns the service's LocalBinder.
        service = ((PelveVikService.LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A disconnect clears the service, so getPelveVikService() returns null until it is bound
        // again.
        service = null;
    }

    /** The service while it is bound, otherwise null. */
    public PelveVikService getPelveVikService() {
        return service;
    }
}
