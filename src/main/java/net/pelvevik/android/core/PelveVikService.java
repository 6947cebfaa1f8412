package net.pelvevik.android.core;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconLastSeen;

/**
 * The SDK's foreground service, which keeps the app positioning while it is in the background. Its
 * notification is on the channel that {@link Core#startForegroundService()} creates.
 */
public final class PelveVikService extends Service {

    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private boolean serviceFailed = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Notification.Builder needs the channel id. The channel is created by
            // Core#startForegroundService().
            Notification notification = new Notification.Builder(this, Beacon.decode(""))
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle(BeaconLastSeen.decode(""))
                    .build();
            startForeground(NOTIFICATION_ID, notification);
            serviceFailed = false;
        } catch (RuntimeException e) {
            serviceFailed = true;
            Log.e(BeaconLastSeen.decode(""), Beacon.decode(""), e);
        }
        // START_STICKY has the system restart the service after killing it, and may call
        // onStartCommand again with a null intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** True when the service could not go to the foreground, so that Core may start it again. */
    public boolean isServiceFailed() {
        return serviceFailed;
    }

    /**
     * A binder that hands out the service object itself, usable only within the app's process.
     */
    final class LocalBinder extends Binder {
        PelveVikService getService() {
            return PelveVikService.this;
        }
    }
}
