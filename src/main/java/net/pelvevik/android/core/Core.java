package net.pelvevik.android.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.GeoZones;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.core.modules.Transferable;

/**
 * Core of the PelveVik Android SDK. It coordinates the modules, positions, stored data and the foreground service.
 */
public final class Core {

    private final ExecutorService executor;
    private final ApiClient api;
    private final Map<String, Module> modules;
    private final EventManager eventManager;
    private final Application application;
    private final AppDatabaseWrapper database;
    private final ObservationSender observationSender;
    private final DeviceIdentity persistence;
    private boolean modulesStarted = false;
    private PelveVikServiceConnection serviceConnection;
    private boolean foregroundStarting = false;
    private long lastForegroundStopTime = 0L;
    private boolean inForeground = true;
    private PositionListener positionListener;
    private Map<String, Surface> surfaces;
    private List<GeoZone> zones;
    private boolean navigationRunning = false;
    private TimeHandler timeHandler;
    private boolean sendPositionData = true;
    private boolean foregroundOnly;
    private StatsReporter statsReporter;
    private Position lastBeaconLastSeenPosition = null;
    private Position lastBeaconPosition = null;
    private Map<String, Long> lastAliasTimes = new HashMap<>();

    /**
     * PelveVik Core initializer.
     *
     * @param api the api from which server info will be recovered
     * @param modules modules available
     * @param database application database for bluetooth and movement records
     * @param observationSender observation sender
     * @param persistence persistent store used internally
     * @param timeHandler time handler
     * @param statsReporter stats reporter interface
     */
    public Core(ApiClient api, Map<String, Module> modules, AppDatabaseWrapper database, ObservationSender observationSender, DeviceIdentity persistence, Application application, TimeHandler timeHandler, StatsReporter statsReporter) {
        this.executor = Executors.newSingleThreadExecutor();
        this.api = api;
        this.modules = modules;
        this.eventManager = new EventManager();
        this.database = database;
        this.observationSender = observationSender;
        this.persistence = persistence;
        this.application = application;
        this.timeHandler = timeHandler;
        this.statsReporter = statsReporter;
    }

    /**
     * Asynchronously saves the surfaces in the database using the {@link AppDatabaseWrapper}.
     *
     * @param surfaces the Surfaces to be stored
     */
    public void saveSurfaces(final List<Surface> surfaces) {
        executor.execute(() -> database.surfaceDao().insertAll(surfaces));
        persistence.setSurfacesUpdated(application.getApplicationContext(), timeHandler.getCurrentTime());
    }

    /**
     * Takes in a position, passes it to the observation sender if enabled and notifies the position callback
     *
     * @param position the Position to be processed
     */
    public void processPosition(Position position) {
        if (position != null) {
            boolean utilise = isUsablePosition(lastBeaconLastSeenPosition, lastBeaconPosition, position);
            position.setUtilise(utilise);

            if (position.getType().equals(Beacon.decode(""))) {
                lastBeaconPosition = position;
            } else if (position.getType().equals(BeaconLastSeen.decode(""))) {
                lastBeaconLastSeenPosition = position;
            }

            if (sendPositionData) {
                observationSender.addPosition(position);
            }
            if (utilise && positionListener != null) {
                Location result = new Location(position);
                Surface surface = surfaces == null ? null : surfaces.get(result.getSurfaceId());
                if (surface != null && surface.getXScalingFactor() != null && surface.getYScalingFactor() != null) {
                    result.setXPixels(result.getXMetres() / surface.getXScalingFactor());
                    result.setYPixels(result.getYMetres() / surface.getYScalingFactor());
                }
                positionListener.onPosition(result);
            }
        }
    }

    /**
     * Sends all monitoring info available.
     */
    public void sendMonitoringInfo() {
        MonitoringInfo monitoringInfo;
        for (Module module : modules.values()) {
            monitoringInfo = module.getMonitoringInfo();
            if (monitoringInfo != null && monitoringInfo.getBeaconBatteryLevels() != null && !monitoringInfo.getBeaconBatteryLevels().isEmpty()) {
                sendBeaconBatteryLevels(monitoringInfo.getBeaconBatteryLevels());
            }
            if (monitoringInfo != null && monitoringInfo.getBeaconsLastSeen() != null && !monitoringInfo.getBeaconsLastSeen().isEmpty()) {
                sendBeaconLastSeen(monitoringInfo.getBeaconsLastSeen());
            }
        }
    }

    /**
     * Passes a config to all modules and applies settings, surfaces and zones.
     */
    public void transferConfig(Transferable config) {
        for (Module module : modules.values()) {
            module.transferConfig(config, inForeground);
        }

        if (config instanceof Settings) {
            Settings settings = (Settings) config;
            sendPositionData = settings.getSendPositionData() == null || settings.getSendPositionData();
            foregroundOnly = settings.getForegroundOnly() != null && settings.getForegroundOnly();
        }

        if (config instanceof Surfaces) {
            Surfaces s = (Surfaces) config;
            surfaces = new HashMap<>();
            for (Surface surface : s.getSurfaceList()) {
                surfaces.put(surface.getSurfaceId(), surface);
            }
        } else if (config instanceof GeoZones) {
            zones = ((GeoZones) config).getZoneList();
        }
    }

    /**
     * Send any stored aliases
     */
    public void sendStoredAliases() {
        boolean allComplete = true;
        String aliases = persistence.getStoredAliases(application.getApplicationContext());
        if (aliases != null) {
            for (String alias : aliases.split(BeaconLastSeen.decode(""))) {
                String[] aliasArr = alias.split(Beacon.decode(""));
                boolean sent = api.postStringFields(persistence.getDeviceId(application), aliasArr[0], aliasArr[1]) != null;
                allComplete = allComplete && sent;
            }

            if (allComplete) {
                persistence.clearStoredAliases(application.getApplicationContext());
            }
        }
    }

    /**
     * Sends positions, bt and movement observations.
     */
    public void sendObservations() {
        observationSender.sendPositions();
        observationSender.sendBluetoothObservations();
        observationSender.sendSteps();
    }

    /**
     * Asynchronously saves a Settings in the database using the {@link AppDatabaseWrapper}.
     *
     * @param settings settings record to be stored
     */
    public void save(Settings settings) {
        executor.execute(() -> database.settingsDao().insert(settings));
        persistence.setSettingsUpdated(application.getApplicationContext(), timeHandler.getCurrentTime());
    }

    /**
     * Asynchronously saves the zones in the database using the {@link AppDatabaseWrapper}.
     *
     * @param zones the GeoZones to be stored
     */
    public void saveZones(List<GeoZone> zones) {
        executor.execute(() -> database.zoneDao().insertAll(zones));
        persistence.setZonesUpdated(application.getApplicationContext(), timeHandler.getCurrentTime());
    }

    /**
     * Sends the beacons last seen info list to api.
     *
     * @param beaconsLastSeen last seen beacon info list
     */
    public void sendBeaconLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
        if (beaconsLastSeen != null && !beaconsLastSeen.isEmpty()) {
            api.sendBeaconsLastSeen(beaconsLastSeen);
        }
    }

    /**
     * Saves the list of beacons in the database.
     *
     * @param beacons list of beacons to be stored
     */
    public void save(final Beacons beacons) {
        executor.execute(() -> {
            database.beaconDao().deleteAll();
            database.beaconDao().insertAll(beacons.getBeaconList());
        });
        persistence.setBeaconsUpdated(application.getApplicationContext(), timeHandler.getCurrentTime());
    }

    /**
     * Sends alias and mac to api, or stores them when not sent.
     */
    public void setAlias(String mac, String alias) {
        String key = mac + Beacon.decode("") + alias;
        Long lastAddedTime = lastAliasTimes.put(key, System.currentTimeMillis());

        boolean success;
        if (lastAddedTime == null || System.currentTimeMillis() - lastAddedTime > 15 * 60 * 1000) {
            success = api.postStringFields(persistence.getDeviceId(application), mac, alias) != null;
        } else {
            success = false;
        }

        if (!success) {
            persistence.storeAlias(application.getApplicationContext(), mac, alias);
        }
    }

    /**
     * Sends the beacon battery level list to api.
     *
     * @param beaconBatteryLevels beacon battery levels info list
     */
    public void sendBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        if (beaconBatteryLevels != null && !beaconBatteryLevels.isEmpty()) {
            api.sendBeaconBatteryLevels(beaconBatteryLevels);
        }
    }

    /**
     * Calls the observation sender to send buffered positions.
     */
    public void sendPositions() {
        observationSender.sendPositions();
    }

    /**
     * Starts all modules.
     */
    public void startModules() {
        if (!modulesStarted) {
            for (Module module : modules.values()) {
                module.start(application.getApplicationContext(), timeHandler, this);
            }
            modulesStarted = true;
        } else {
            for (Module module : modules.values()) {
                module.heartbeat();
            }
        }
    }

    /**
     * Stops all modules.
     */
    public void stopModules() {
        if (modulesStarted) {
            for (Module module : modules.values()) {
                module.stop();
            }
            modulesStarted = false;
        }
    }

    /**
     * Finds distance in metres between two coordinates
     *
     * @return distance in metres (excluding height value)
     */
    private double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371.0088;
        double latDistance = toRadians(lat2 - lat1);
        double lonDistance = toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c * 1000; // convert to meters
    }

    private double toRadians(double degrees) {
        return degrees * Math.PI / 180;
    }

    /**
     * Stops navigation in all modules
     */
    public void stopNavigation() {
        // Tell the modules to stop navigation
        for (Module module : modules.values()) {
            module.stopNavigation();
        }
        navigationRunning = false;
    }

    /**
     * Starts navigation in all modules
     */
    public void startNavigation() {
        // Tell the modules to start navigation
        for (Module module : modules.values()) {
            module.startNavigation();
        }
        navigationRunning = true;
    }

    /**
     * Starts and binds PelveVikService if not already starting.
     */
    public void startForegroundService() {
        long timeFromLastServiceStop = 60000;
        if (serviceConnection != null && serviceConnection.getPelveVikService() != null &&
            serviceConnection.getPelveVikService().isServiceFailed()) {
            foregroundStarting = false;
        }
        if (!foregroundStarting && (SystemClock.elapsedRealtime() - lastForegroundStopTime) > timeFromLastServiceStop) {
            foregroundStarting = true;
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(BeaconLastSeen.decode(""));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(Beacon.decode(""), BeaconLastSeen.decode(""), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(Beacon.decode(""));
                notificationManager.createNotificationChannel(channel);
            }
            if (serviceConnection != null) {
                application.unbindService(serviceConnection);
            }
            serviceConnection = new PelveVikServiceConnection();
            Intent bindIntent = new Intent(application, PelveVikService.class);
            try {
                application.startService(bindIntent);
                application.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                foregroundStarting = false;
                serviceConnection = null;
                Log.e(BeaconLastSeen.decode(""), Beacon.decode(""), e);
            }
        }
    }

    /**
     * Calls the heartbeat method for all started modules.
     */
    public void heartbeat() {
        for (Module module : modules.values()) {
            module.heartbeat();
        }
    }

    //region Getters and Setters
    public EventManager getEventManager() {
        return eventManager;
    }

    /**
     * Sets the current status for foreground and background.
     *
     * @param foreground true if foreground, false otherwise.
     */
    public void setForeground(boolean foreground) {
        inForeground = foreground;
    }

    /**
     * Returns true if a module is registered under the given key.
     */
    public boolean hasModule(String module) {
        return modules.containsKey(module);
    }

    /**
     * Requests api active status.
     *
     * @return the server status, or the stored one when the request returns none
     */
    public ServerStatus getActive() {
        ServerStatus data = api.fetchServerStatus();
        if (data == null) {
            data = persistence.getServerStatus(application.getApplicationContext());
        } else {
            persistence.saveServerStatus(application.getApplicationContext(), data);
        }
        int frequency = 60;
        if (data != null) {
            statsReporter.configure(data.getStatsSettings());
            frequency = data.getReportInterval();
        }
        statsReporter.setReportInterval(frequency);
        return data;
    }

    public AppDatabaseWrapper getAppDatabaseWrapper() { return database; }

    /**
     * Return the timestamp of the latest BT info.
     */
    public long getBTLastSeen() {
        Module btModule = modules.get(BeaconLastSeen.decode(""));
        if (btModule != null && btModule.getMonitoringInfo() != null) {
            return btModule.getMonitoringInfo().getLatestBt();
        }
        return 0;
    }

    /**
     * Returns the Surfaces currently stored in memory.
     *
     * @return List of Surfaces
     */
    public Surfaces getSurfaces() {
        return new Surfaces(surfaces == null ? new ArrayList<>() : new ArrayList<>(surfaces.values()));
    }

    /**
     * Returns true if the latest location is inside one of the GeoZones.
     *
     * @return true if inside a zone, false if outside all zones or no zones are known
     */
    public boolean inGeoZone() {
        if (zones == null || zones.isEmpty()) {
            return false;
        }

        Module module = modules.get(Beacon.decode(""));
        if (module == null) {
            return false;
        }

        MonitoringInfo info = module.getMonitoringInfo();
        if (info == null) {
            return false;
        }

        for (GeoZone zone : zones) {
            double distance = haversineDistance(info.getLatestLat(), info.getLatestLng(),
                    zone.getLat(), zone.getLng());
            if (distance < zone.getRadius()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the foreground service.
     */
    public void stopForegroundService() {
        if (serviceConnection != null && serviceConnection.getPelveVikService() != null) {
            lastForegroundStopTime = SystemClock.elapsedRealtime();
            foregroundStarting = false;
            serviceConnection.getPelveVikService().stopForeground(true);
            application.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Registers a callback method when position occurs
     *
     * @param callback position listener callback
     */
    public void registerPositionCallback(PositionListener callback) {
        positionListener = callback;
    }

    /**
     * Deregisters a previously registered callback method when position occurs
     */
    public void deregisterPositionCallback() {
        positionListener = null;
    }
    //endregion

    //region Kinesis Data
    public void addKinesisSenderData(Step step) {
        observationSender.addStep(step);
    }

    public void addKinesisSenderData(BluetoothObservation observation) {
        observationSender.addBluetoothObservation(observation);
    }

    public void addKinesisSenderData(String heatMapLog) {
        observationSender.addHeatMapLog(heatMapLog);
    }
    //endregion

    //region Boolean Checks
    private boolean isUsablePosition(Position lastBeaconLastSeenPosition, Position lastBeaconPosition, Position currentPosition) {
        if (currentPosition.getType().equals(BeaconLastSeen.decode(""))) {
            if ((lastBeaconPosition == null) ||
                (timeHandler.getCurrentTime() - lastBeaconPosition.getTimestamp() > 10 * 1000) ||
                (currentPosition.getPosition_quality() > lastBeaconPosition.getPosition_quality())) {
                return true;
            }
        }
        if (currentPosition.getType().equals(Beacon.decode(""))) {
            if ((lastBeaconLastSeenPosition == null) ||
                (timeHandler.getCurrentTime() - lastBeaconLastSeenPosition.getTimestamp() > 30 * 1000) ||
                (currentPosition.getPosition_quality() >= lastBeaconLastSeenPosition.getPosition_quality())) {
                return true;
            }
        }
        return false;
    }

    public boolean isNavigationRunning() {
        return navigationRunning;
    }

    public boolean isForegroundOnly() {
        return foregroundOnly;
    }

    public boolean isForeground() {
        return inForeground;
    }
    //endregion

    public TimeHandler getTimeHandler() {
        return timeHandler;
    }

    public ApiClient getApi() { return api; }
}
