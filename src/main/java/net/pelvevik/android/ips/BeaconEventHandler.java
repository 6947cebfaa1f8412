package net.pelvevik.android.ips;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

/**
 * Sends the module's beacon statistics when the app goes to the background.
 */
final class BeaconEventHandler implements EventFunction {

    private final IPSModule module;

    BeaconEventHandler(IPSModule module) {
        this.module = module;
    }

    @Override
    public void execute(EventType event) {
        // Only BACKGROUND flushes; FOREGROUND does nothing, so the data is sent as the app leaves
        // the screen.
        if (event == EventType.BACKGROUND) {
            module.flushData();
        }
    }
}
