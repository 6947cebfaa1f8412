/*
 * Tests Core under Robolectric, built from a real ApiClient, database wrapper, ObservationSender
 * and DeviceIdentity plus one fake Module. The fake appends each request from the Core to calls,
 * so tests can compare the order and count of start, stop, config, heartbeat and navigation calls.
 * It also hands out a shared MonitoringInfo that tests fill with the latest latitude, longitude or
 * Bluetooth time for the Core to read. Other tests read results back from the SQLite tables, the
 * identity's shared preferences and, by reflection, the sender's private buffers.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.database.DatabaseUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.GeoZones;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.core.modules.Transferable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final List<String> calls = new ArrayList<>();
    /**
     * Returned by the fake's getMonitoringInfo, so values set here are what Core sees as the
     * module's latest state.
     */
    private final MonitoringInfo monitoringInfo = new MonitoringInfo();
    private Application application;
    private DeviceIdentity identity;
    private AppDatabaseWrapper database;
    private ObservationSender sender;
    private Core core;

    /** A module that records what the Core asks of it. Its name is the IPS module's (hidden). */
    private final Module module = new Module() {
        public String start(Context context, TimeHandler timeHandler, Core core) { calls.add("start"); return null; }
        public void stop() { calls.add("stop"); }
        public String getName() { return ""; }
        public MonitoringInfo getMonitoringInfo() { return monitoringInfo; }
        public void transferConfig(Transferable config, boolean forceRestart) {
            // Records the config's class and the restart flag, for example "Settings true" for a
            // Settings object sent with forceRestart set.
            calls.add(config.getClass().getSimpleName() + " " + forceRestart);
        }
        public void flushData() { calls.add("flush"); }
        public void heartbeat() { calls.add("heartbeat"); }
        public void startNavigation() { calls.add("startNavigation"); }
        public void stopNavigation() { calls.add("stopNavigation"); }
    };

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        TimeHandler timeHandler = new TimeHandler();
        identity = new DeviceIdentity();
        ApiClient api = new ApiClient(application, new TokenProvider("key", "token", "secret"), "key", timeHandler, identity);
        Map<String, Module> modules = new HashMap<>();
        modules.put(module.getName(), module);
        database = new AppDatabaseWrapper(application);
        sender = new ObservationSender(api);
        core = new Core(api, modules, database, sender, identity, application, timeHandler, new StatsReporter());
    }

    /**
     * Passes lng before lat, in the order the Surface constructor takes them. Accuracy and brby
     * are the values the pixel test varies, with a null brby for the surface that gets no pixel
     * values.
     */
    private static Surface surface(String id, Double accuracy, Double brby, double lat, double lng) {
        return new Surface(id, "Floor", lng, lat, "key", 1, true, 1.0, accuracy, "", 2, 1, 0.0, 0.0, 40.0, brby);
    }

    private static Settings settings(Boolean sendPositionData, boolean foregroundOnly) {
        return new Settings("key", List.of(), List.of(), null, null, true, sendPositionData, true, null,
                foregroundOnly, false, null, null, 1, 1);
    }

    @Test
    public void processPositionHandsUsablePositionsToTheListenerInPixelsWhereScaled() {
        core.transferConfig(new Surfaces(List.of(surface("scaled", 0.5, 30.0, 0, 0), surface("unscaled", 0.5, null, 0, 0))));
        List<Location> locations = new ArrayList<>();
        core.registerPositionCallback(locations::add);

        // On the surface with a brby value, x 3 and y 4 come back as 6 and 8 pixels with floor 2.
        // The surface without one gets null pixels. The third position, sent after deregistering,
        // reaches no listener.
        core.processPosition(new Position(1000, 3, 4, "scaled", 2, 5, 0, ""));
        core.processPosition(new Position(1001, 3, 4, "unscaled", 2, 5, 1, ""));
        core.deregisterPositionCallback();
        core.processPosition(new Position(1002, 3, 4, "scaled", 2, 5, 2, ""));

        assertEquals(2, locations.size());
        assertEquals(6.0, locations.get(0).getXPixels(), 1e-9);
        assertEquals(8.0, locations.get(0).getYPixels(), 1e-9);
        assertEquals(2.0, locations.get(0).getFloor(), 1e-9);
        assertEquals("unscaled", locations.get(1).getSurfaceId());
        assertNull(locations.get(1).getXPixels());
        assertNull(locations.get(1).getYPixels());
    }

    @Test
    public void transferConfigHandsEachModuleTheConfigAndKeepsSettingsSurfacesAndZones() {
        assertTrue("none before any came", core.getSurfaces().getSurfaceList().isEmpty());
        core.transferConfig(settings(false, true));
        core.setForeground(false);
        core.transferConfig(new Surfaces(List.of(surface("a", null, null, 0, 0))));

        // Settings reach the module with forceRestart true and Surfaces with false;
        // setForeground(false) adds no call to the module.
        assertEquals(List.of("Settings true", "Surfaces false"), calls);
        assertTrue(core.isForegroundOnly());
        assertFalse(core.isForeground());
        assertEquals("a", core.getSurfaces().getSurfaceList().get(0).getSurfaceId());

        assertFalse("no zones known", core.inGeoZone());
        core.transferConfig(new GeoZones(List.of(new GeoZone("zone", "key", 5.0, 60.0, 100, 100))));
        monitoringInfo.setLatestLat(60.0003);
        monitoringInfo.setLatestLng(5.0);
        // 0.0003° of latitude is about 0.0003 × 111 320 ≈ 33 m from the zone centre, and 0.0007°
        // is about 78 m. Against a 100 m square with a 50 m half-width, the first lies inside and
        // the second outside.
        assertTrue("33 m from the centre of a 100 m square", core.inGeoZone());
        monitoringInfo.setLatestLat(60.0007);
        assertFalse("78 m from it", core.inGeoZone());
    }

    @Test
    public void savesTheConfigurationAndReplacesTheBeaconsAsAWhole() throws Exception {
        core.save(settings(true, false));
        core.saveSurfaces(List.of(surface("a", null, null, 0, 0), surface("b", null, null, 0, 0)));
        core.saveZones(List.of(new GeoZone("zone", "key", 5.0, 60.0, 10, 10)));
        core.save(new Beacons(List.of(new Beacon("1", "r1", "v", 1, "a", BeaconType.IBEACON),
                new Beacon("2", "r2", "v", 1, "a", BeaconType.IBEACON))));
        // This second Beacons save is expected to replace the first list as a whole, leaving only
        // r3 in the table.
        core.save(new Beacons(List.of(new Beacon("3", "r3", "v", 1, "a", BeaconType.EDDYSTONE))));

        // The saves finish asynchronously, so the test polls every 20 ms, for up to 10 s, until
        // group_concat over the beacons table gives exactly "r3".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!"r3".equals(DatabaseUtils.stringForQuery(database.getReadableDatabase(),
                "SELECT group_concat(rfid) FROM beacons", null)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("r3", DatabaseUtils.stringForQuery(database.getReadableDatabase(), "SELECT group_concat(rfid) FROM beacons", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "settings"));
        assertEquals(2, DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "surfaces"));
        assertEquals(1, DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "zones"));
        // Each saved part also stores a time under "<part>_updated" in the identity preferences,
        // which must be above 0.
        for (String part : new String[]{"settings", "surfaces", "zones", "beacons"}) {
            assertTrue(part, application.getSharedPreferences("pelvevik_identity", Context.MODE_PRIVATE).getLong(part + "_updated", 0) > 0);
        }
    }

    @Test
    public void startsBeatsAndStopsTheModulesAndTheirNavigation() {
        core.startModules();
        core.startModules();
        core.heartbeat();
        core.startNavigation();
        assertTrue(core.isNavigationRunning());
        core.stopNavigation();
        core.stopModules();
        core.stopModules();

        // Repeated startModules and stopModules calls reach the module once each, and
        // stopNavigation leaves isNavigationRunning false.
        assertEquals(List.of("start", "heartbeat", "heartbeat", "startNavigation", "stopNavigation", "stop"), calls);
        assertFalse(core.isNavigationRunning());
    }

    @Test
    public void keepsBufferedWhatWasNotSentAndNoPositionsWhenTheSettingsSayNot() throws Exception {
        // The first position and the step are buffered before any settings exist, and
        // sendObservations is expected to keep both. Once settings turn sendPositionData off, the
        // second position is not buffered, so each buffer holds one entry.
        core.processPosition(new Position(1000, 3, 4, "s", 2, 5, 0, ""));
        core.addKinesisSenderData(new Step(1000, 90.0));
        core.sendObservations();
        core.transferConfig(settings(false, false));
        core.processPosition(new Position(1001, 3, 4, "s", 2, 5, 1, ""));

        for (String buffer : new String[]{"positions", "steps"}) {
            Field field = ObservationSender.class.getDeclaredField(buffer);
            field.setAccessible(true);
            assertEquals(buffer, 1, ((List<?>) field.get(sender)).size());
        }
    }

    @Test
    public void reportsTheLatestBluetoothTimeOfTheModule() {
        monitoringInfo.setLatestBt(1234L);
        assertEquals(1234L, core.getBTLastSeen());
    }

    @Test
    public void storesAnAliasThatWasNotSent() {
        core.setAlias("mac", "alias");
        // The stored string is the MAC and the alias joined by the separator that Beacon.decode
        // gives.
        assertEquals("mac" + Beacon.decode("") + "alias", identity.getStoredAliases(application));
    }

    @Test
    public void runsTheForegroundServiceOnTheCoresChannel() {
        // The notification service's name is one of the code's hidden strings.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertThrows(NullPointerException.class, core::startForegroundService);

        // Started through Robolectric with create and startCommand, the service is expected to
        // post its foreground notification on the channel Beacon.decode names, and not to report
        // failure.
        PelveVikService service = Robolectric.buildService(PelveVikService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Beacon.decode(""), notification.getChannelId());
        assertFalse(service.isServiceFailed());
    }
}
