/*
 * Core module that assembles the indoor positioning pipeline. BLE scans via BluetoothController
 * and steps from StepDetector feed ObservationProcessor, which feeds PositionEstimator and passes
 * finished positions to Core. Configuration objects may arrive through transferConfig before or
 * after start; they are stored and also pushed into any live components. start first tears down
 * the previous components. stop releases scanning, step detection and the estimator, but keeps the
 * processor and statistics for reporting.
 */
package net.pelvevik.android.ips;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.core.modules.Transferable;

public final class IPSModule implements Module {

    private Surfaces surfaces;
    private Beacons beacons;
    private Settings settings;

    Core core;
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ObservationProcessor observationProcessor;
    private PositionEstimator positionEstimator;
    private BluetoothController bluetoothController;
    StepDetector stepDetector;
    private BeaconStatistics beaconStatistics;

    public IPSModule() {
    }

    @Override
    public String start(Context context, TimeHandler timeHandler, Core core) {
        this.core = core;
        // Tears down components from an earlier start so scanners and the estimator are not
        // duplicated.
        stop();
        try {
            // Missing settings pass nulls, which PositionEstimator replaces with its defaults.
            positionEstimator = new PositionEstimator(timeHandler,
                    settings == null ? null : settings.getStartingTx(),
                    settings == null ? null : settings.getMinBeaconCount(),
                    settings == null ? null : settings.getMinObsCount()
            );
        } catch (InitException e) {
            Log.e(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            // A non-null return reports the failure; no other component has been built yet, so
            // nothing needs undoing.
            return StringDecoder.decrypt("");
        }
        // The processor needs the estimator, and the controller below needs the processor, so this
        // build order is required.
        observationProcessor = new ObservationProcessor(core, positionEstimator, timeHandler, surfaces);
        if(settings != null){
            observationProcessor.applySettings(settings);
        }

        beaconStatistics = new BeaconStatistics(timeHandler);

        if (beacons != null) {
            // Beacons transferred before start are applied here. Until then the estimator knows no
            // beacon and rejects every observation.
            positionEstimator.setBeacons(beacons);
        }
        observationProcessor.sendDebugMessage(StringDecoder.decrypt(""));

        //We call this when the module is initialised, from then on it will be active until stopped
        bluetoothController = new BluetoothController(context, timeHandler, beaconStatistics, core.getEventManager(), observationProcessor);

        if(settings != null){
            bluetoothController.applySettings(settings);
        }
        bluetoothController.startScanning();
        SensorManager sensorManager = (SensorManager) context.getSystemService(StringDecoder.decrypt(""));
        // Step detection runs only on devices with an accelerometer; registerEventTasks checks the
        // same field.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            stepDetector = new StepDetector(sensorManager, timeHandler, core.getEventManager(), observationProcessor);
            stepDetector.start();
        }
        registerEventTasks();

        // Return null returns that no error was detected
        return null;

    }

    @Override
    public MonitoringInfo getMonitoringInfo() {

        MonitoringInfo monitoringInfo = new MonitoringInfo();

        if (beaconStatistics != null) {
            monitoringInfo.setBeaconBatteryLevels(beaconStatistics.getBatteryLevels());
            monitoringInfo.setBeaconsLastSeen(beaconStatistics.getBeaconsLastSeen());
            monitoringInfo.setLatestBt(beaconStatistics.getLatestBt());
        }
        // Coordinates are reported only after a geo-converted position has set the state active.
        if (observationProcessor != null && observationProcessor.locationState.isActive()) {
            monitoringInfo.setLatestLat(observationProcessor.locationState.getLatitude());
            monitoringInfo.setLatestLng(observationProcessor.locationState.getLongitude());
        }

        return monitoringInfo;

    }

    private void registerEventTasks() {
        // Each call adds new tasks, and start calls it once per start.
        if (stepDetector != null) {
            EventTask eventTask = new EventTask(
                    StringDecoder.decrypt(""),
                    EventType.all(),
                    createStepHandler()
            );
            core.getEventManager().addTask(eventTask);

        }
        EventTask eventTask = new EventTask(
                StringDecoder.decrypt(""),
                EventType.all(),
                createBeaconHandler()
        );
        core.getEventManager().addTask(eventTask);
    }

    @Override
    public void stop() {
        if (observationProcessor != null) {
            observationProcessor.sendDebugMessage(StringDecoder.decrypt(""));
        }
        // The controller and detector are nulled so heartbeat and registerEventTasks skip them.
        // observationProcessor and beaconStatistics stay, so getMonitoringInfo and flushData still
        // report after stop.
        if (bluetoothController != null) {
            bluetoothController.stopScanning();
            bluetoothController = null;
        }
        if (stepDetector != null) {
            stepDetector.stop();
            stepDetector = null;
        }

        if (positionEstimator != null) {
            positionEstimator.stop();
            positionEstimator = null;
        }
    }

    @Override
    public String getName() {
        return StringDecoder.decrypt("");
    }

    @Override
    public void transferConfig(Transferable config, boolean forceRestart) {
        // Each config type is stored for the next start and applied at once to live components;
        // types other than these three are ignored.
        if (config instanceof Beacons) {
            beacons = (Beacons) config;
            if (positionEstimator != null) {
                positionEstimator.setBeacons(beacons);
            }
        } else if (config instanceof Settings) {
            settings = (Settings) config;
            if(bluetoothController != null){
                bluetoothController.applySettings(settings);
                // Settings always update the controller, but a scan restart happens only when
                // forceRestart is true.
                if(forceRestart){
                    bluetoothController.stopScanning();
                    bluetoothController.startScanning();
                }
            }

            if(observationProcessor != null){
                observationProcessor.applySettings(settings);
            }
        } else if (config instanceof Surfaces) {
            surfaces = (Surfaces) config;
            if (observationProcessor != null) {
                observationProcessor.setSurfaces(surfaces);
            }
        }
    }

    @Override
    public void flushData() {
        // Nothing is sent before the first start.
        if (core != null && beaconStatistics != null) {
            core.sendBeaconBatteryLevels(beaconStatistics.getBatteryLevels());
            core.sendBeaconLastSeen(beaconStatistics.getBeaconsLastSeen());
        }
    }

    private EventFunction createStepHandler() {
        return new StepEventHandler(this);
    }

    private EventFunction createBeaconHandler() {
        return new BeaconEventHandler(this);
    }

    @Override
    public void heartbeat() {
        if (bluetoothController != null) bluetoothController.heartbeat();
    }

    @Override
    public void startNavigation() {

    }

    @Override
    public void stopNavigation() {

    }

}
