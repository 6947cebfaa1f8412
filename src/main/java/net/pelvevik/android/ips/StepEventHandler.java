package net.pelvevik.android.ips;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

/**
 * Rests the step detector while the app is in the background, unless navigation runs.
 */
final class StepEventHandler implements EventFunction {

    private final IPSModule module;

    StepEventHandler(IPSModule module) {
        this.module = module;
    }

    @Override
    public void execute(EventType event) {
        StepDetector stepDetector = module.stepDetector;
        // Nothing to do until the module has made its detector.
        if (stepDetector == null) {
            return;
        }
        // Every event other than FOREGROUND counts as going to the background; navigation keeps
        // the detector running.
        if (event == EventType.FOREGROUND) {
            stepDetector.start();
        } else if (!module.core.isNavigationRunning()) {
            stepDetector.stop();
        }
    }
}
