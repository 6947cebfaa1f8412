package net.pelvevik.android.core.modules;

import android.content.Context;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;

/**
 * A positioning module run by the {@link Core}.
 */
public interface Module {

    /**
     * Starts the module.
     *
     * @return null when the module started, otherwise the reason it did not
     */
    String start(Context context, TimeHandler timeHandler, Core core);

    void stop();

    String getName();

    MonitoringInfo getMonitoringInfo();

    void transferConfig(Transferable config, boolean forceRestart);

    /**
     * The IPS module's event handler calls this when the app goes to the background.
     */
    void flushData();

    void heartbeat();

    void startNavigation();

    void stopNavigation();
}
