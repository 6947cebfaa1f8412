/*
 * One static instance is swapped under the class lock: start stops any old one and builds a new
 * one, whose constructor wires a single TimeHandler and DeviceIdentity into both ApiClient and
 * Core. All later work, namely startUp, the periodic work and the foreground switches posted by
 * ActivityWatcher, runs on one scheduler thread, so none of it overlaps. Each step goes through
 * attempt, which turns a RuntimeException into a log line and an onRuntimeError call so the next
 * step still runs. stop unregisters the watcher, ends the scheduler, then stops the modules and
 * the service.
 */
package net.pelvevik.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.GeoZones;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

/**
 * The PelveVik SDK's entry point. {@link #start} builds the SDK's parts around a {@link Core}, and
 * on its own thread fetches the configuration, starts the modules and runs the periodic work until
 * {@link #stop()}.
 */
public final class PelveVik {

    private static final String TAG = "PelveVik";

    /**
     * Written only under the PelveVik.class lock in start and stop; volatile so getInstance can
     * read it without that lock.
     */
    private static volatile PelveVik instance;

    private final Application application;
    private final Core core;
    private final ApiClient api;
    private final ObservationSender observationSender;
    private final StatsReporter statsReporter;
    private final Map<String, Module> modules;
    private final StatusCallback callback;
    /**
     * A single thread runs startUp, periodicWork and every setForeground, so they never run at the
     * same time and keep the order they were submitted in.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final ActivityWatcher activityWatcher = new ActivityWatcher();
    /**
     * Set by startUp from core.getActive and read by setForeground; null before that or when that
     * step failed.
     */
    private volatile ServerStatus serverStatus;

    private PelveVik(Application application, Configuration configuration) {
        this.application = application;
        this.callback = configuration.getStatusCallback();
        TimeHandler timeHandler = new TimeHandler();
        DeviceIdentity deviceIdentity = new DeviceIdentity();
        TokenProvider tokenProvider = new TokenProvider(configuration.getAppKey(), configuration.getToken(), configuration.getSecret());
        api = new ApiClient(application, tokenProvider, configuration.getAppKey(), timeHandler, deviceIdentity);
        observationSender = new ObservationSender(api);
        statsReporter = new StatsReporter();
        modules = new HashMap<>();
        for (Module module : configuration.getModules()) {
            // Keyed by getName, so a later module with the same name replaces an earlier one; Core
            // gets this same map, and stop walks it as well.
            modules.put(module.getName(), module);
        }
        core = new Core(api, modules, new AppDatabaseWrapper(application), observationSender, deviceIdentity,
                application, timeHandler, statsReporter);
    }

    /**
     * Starts the SDK. The configuration's status callback hears of the start's success or failure,
     * and of each error while the SDK runs.
     */
    public static synchronized void start(Application application, Configuration configuration) {
        // Checked before any old instance is stopped, so a configuration with a missing credential
        // leaves a running SDK as it is.
        if (isEmpty(configuration.getAppKey()) || isEmpty(configuration.getToken()) || isEmpty(configuration.getSecret())) {
            configuration.getStatusCallback().onStartUpFailure("The app key, token and secret must all be given");
            return;
        }
        if (instance != null) {
            // The old instance is stopped first, so its scheduler and modules are down before the
            // new one registers its watcher.
            instance.stop();
        }
        instance = new PelveVik(application, configuration);
        application.registerActivityLifecycleCallbacks(instance.activityWatcher);
        // Start-up runs off the caller's thread; start returns before any fetch has happened.
        instance.scheduler.execute(instance::startUp);
    }

    /** The running SDK, or null when it is not started. */
    public static PelveVik getInstance() {
        return instance;
    }

    public void registerPositionCallback(PositionListener listener) {
        core.registerPositionCallback(listener);
    }

    public void deregisterPositionCallback() {
        core.deregisterPositionCallback();
    }

    /**
     * Ends the periodic work, then stops the modules and the foreground service.
     */
    public void stop() {
        synchronized (PelveVik.class) {
            // Clears the slot only while it still holds this instance, so stopping an instance
            // that was already replaced doesn't clear its successor.
            if (instance == this) {
                instance = null;
            }
        }
        application.unregisterActivityLifecycleCallbacks(activityWatcher);
        // shutdownNow interrupts a running startUp or periodic run and drops queued foreground
        // switches; waiting for termination lets a run in progress finish before the modules are
        // stopped, provided it ends within 10 seconds.
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the teardown below still runs.
            Thread.currentThread().interrupt();
        }
        core.deregisterPositionCallback();
        core.stopModules();
        // Core marks the modules started only once every start returned, so a module whose start
        // threw is stopped here as well.
        for (Module module : modules.values()) {
            module.stop();
        }
        core.stopForegroundService();
    }

    private void startUp() {
        // Each part is fetched on its own: a failure is reported through attempt and the next part
        // still runs, and a null result skips saving that part and passing it on with
        // transferConfig.
        attempt(() -> serverStatus = core.getActive());
        attempt(() -> {
            Settings settings = api.fetchSettings();
            if (settings != null) {
                core.save(settings);
                core.transferConfig(settings);
            }
        });
        attempt(() -> {
            List<Surface> surfaces = api.fetchSurfaces();
            if (surfaces != null) {
                core.saveSurfaces(surfaces);
                core.transferConfig(new Surfaces(surfaces));
            }
        });
        attempt(() -> {
            List<GeoZone> zones = api.fetchGeoZones();
            if (zones != null) {
                core.saveZones(zones);
                core.transferConfig(new GeoZones(zones));
            }
        });
        attempt(() -> {
            List<Beacon> beaconList = api.fetchBeacons();
            if (beaconList != null) {
                Beacons beacons = new Beacons(beaconList);
                core.save(beacons);
                core.transferConfig(beacons);
            }
        });
        attempt(core::sendStoredAliases);
        attempt(() -> api.sendSessionInfo(null, null));
        // Modules start only after every configuration part has been fetched or given up on.
        attempt(core::startModules);
        // Reported as a success even when steps above failed; those failures have already reached
        // onRuntimeError.
        callback.onStartUpSuccess();
        long interval = statsReporter.getReportInterval();
        // Fixed delay: with an interval of 60, the first periodic run starts 60 seconds after
        // start-up ends, and each later one 60 seconds after the previous run ends. attempt
        // catches only RuntimeException, so an Error thrown in a run would end the schedule.
        scheduler.scheduleWithFixedDelay(this::periodicWork, interval, interval, TimeUnit.SECONDS);
    }

    private void periodicWork() {
        // Called on every cycle as well as in startUp; the monitoring report is sent only while
        // statsReporter is enabled.
        attempt(core::startModules);
        attempt(core::sendObservations);
        attempt(observationSender::sendHeatMapLogs);
        if (statsReporter.isEnabled()) {
            attempt(core::sendMonitoringInfo);
        }
    }

    /**
     * Moves the SDK to the foreground or the background: with foreground-only settings the modules
     * run in the foreground alone, otherwise the foreground service keeps them running in the
     * background where the server status allows it.
     */
    private void setForeground(boolean foreground) {
        core.setForeground(foreground);
        // Listeners hear of the switch before the modules or the service change.
        core.getEventManager().post(foreground ? EventType.FOREGROUND : EventType.BACKGROUND);
        if (core.isForegroundOnly()) {
            if (foreground) {
                core.startModules();
            } else {
                core.stopModules();
            }
        } else if (foreground) {
            core.stopForegroundService();
        } else if (serverStatus == null || serverStatus.isBackgroundService()) {
            // A missing status, before startUp fetched it or after that fetch failed, counts as
            // allowing the background service.
            core.startForegroundService();
        }
    }

    private void attempt(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            Log.w(TAG, "Runtime error", e);
            // The callback gets String.valueOf(e): the exception's class name, followed by its
            // message when it has one.
            callback.onRuntimeError(String.valueOf(e));
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Follows the app's activities: the app is in the foreground while one of them is started.
     */
    private final class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

        private int startedActivities = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the step from zero to one started activity posts a switch, so moving between
            // the app's own activities keeps the count above zero. Example: A starts (1,
            // foreground), B starts (2), A stops (1), B stops (0, background).
            if (startedActivities++ == 0) {
                // Posted to the scheduler so the switch runs on the SDK's thread, in order with
                // start-up and the periodic work.
                scheduler.execute(() -> attempt(() -> setForeground(true)));
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at zero, so a stop for an activity started before the watcher was registered
            // can't push the count below zero.
            startedActivities = Math.max(0, startedActivities - 1);
            if (startedActivities == 0) {
                scheduler.execute(() -> attempt(() -> setForeground(false)));
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
