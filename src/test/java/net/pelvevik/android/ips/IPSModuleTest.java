/*
 * Tests the IPS module under Robolectric, mostly after starting the whole SDK with it, so the
 * module runs against a real Core. Scan results go straight into the callback of the shadow BLE
 * scanner's active scan, and sensor events go through the shadow SensorManager. The tests then
 * check the locations that reach Core's position listener, the scan filters, the adapter state,
 * the module's MonitoringInfo and the step path into the estimator. The last two tests use
 * PositionEstimator and BeaconParser directly, without the SDK.
 */
package net.pelvevik.android.ips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.ConfigurationBuilder;
import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.StatusCallback;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.GeoZones;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class IPSModuleTest {

    private static final String UUID_A = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final IPSModule module = new IPSModule();
    private Core core;

    /** Starts the SDK with the IPS module, as the app does, and returns its Core. */
    private Core startSdk() throws Exception {
        // onStartUpSuccess counts the latch down, so the wait fails the test unless startup
        // succeeds within 30 s. The Core is then read from the singleton's private field.
        CountDownLatch started = new CountDownLatch(1);
        PelveVik.start(application, new ConfigurationBuilder().withAppKey("key").withToken("token").withSecret("secret")
                .withStatusCallback(new StatusCallback() {
                    public void onStartUpSuccess() { started.countDown(); }
                    public void onStartUpFailure(String reason) { }
                    public void onRuntimeError(String error) { }
                }).addModule(module).build());
        assertTrue(started.await(30, TimeUnit.SECONDS));
        Field field = PelveVik.class.getDeclaredField("core");
        field.setAccessible(true);
        core = (Core) field.get(PelveVik.getInstance());
        return core;
    }

    @After
    public void stopSdk() {
        if (PelveVik.getInstance() != null) {
            PelveVik.getInstance().stop();
        }
    }

    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    private ScanCallback scanCallback() {
        // Results handed to this callback reach the module as if the scanner had found them.
        return shadowOf(scanner()).getActiveScans().get(0).scanCallback();
    }

    /** An iBeacon advertisement of 31 bytes, whose last byte is the battery level. */
    private static byte[] iBeacon(String uuid, int major, int minor, int battery) {
        // After nine header bytes come the UUID as two longs (16 bytes), major and minor as
        // big-endian shorts, a byte of -59 and the battery byte: 9 + 16 + 2 + 2 + 1 + 1 = 31.
        // Major 258, for example, is written as bytes 1 and 2.
        ByteBuffer bytes = ByteBuffer.allocate(31).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        UUID id = UUID.fromString(uuid);
        bytes.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        return bytes.putShort((short) major).putShort((short) minor).put((byte) -59).put((byte) battery).array();
    }

    private ScanResult scanResult(byte[] record, int rssi) {
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    private static Beacon beacon(int minor, String place) {
        // The rfid joins UUID_A, major 1 and the minor with the separator from Beacon.decode. In
        // place strings such as "surface;2;3;4", the last two fields act as the beacon's x and y
        // in metres, as the averaged positions in these tests show.
        return new Beacon("b" + minor, UUID_A + Beacon.decode("") + 1 + Beacon.decode("") + minor, place + "#pad",
                place.length(), "surface", BeaconType.IBEACON);
    }

    private static Settings settings(String beaconUuid) {
        return new Settings("key", List.of(beaconUuid), List.of(), null, null, true, true, true, null, false, false,
                null, null, 1, 1);
    }

    @Test
    public void scanResultsOfTheModulesBeaconsBecomeALocationAtCoresListener() throws Exception {
        startSdk();
        core.transferConfig(new Beacons(List.of(beacon(1, "surface;2;0;0"), beacon(2, "surface;2;10;0"),
                beacon(3, "surface;2;0;10"))));
        core.transferConfig(new Surfaces(List.of(new Surface("surface", "Floor", 5.0, 60.0, "key", 1, true, 1.0, 1.0,
                "", 3, 1, null, null, null, null))));
        core.transferConfig(new GeoZones(List.of(new GeoZone("zone", "key", 5.0, 60.0, 100, 100))));
        LinkedBlockingQueue<Location> locations = new LinkedBlockingQueue<>();
        core.registerPositionCallback(locations::add);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Twelve results cycle through minors 1, 2 and 3, four each at -60. The clock moves one
        // more second before the last result, and the final three-byte record carries no iBeacon
        // data.
        for (int i = 0; i < 12; i++) {
            if (i == 11) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            }
            scanCallback().onScanResult(1, scanResult(iBeacon(UUID_A, 1, 1 + i % 3, 87), -60));
        }
        scanCallback().onScanResult(1, scanResult(new byte[]{2, 1, 6}, -60));

        // With equal signal from beacons at (0,0), (10,0) and (0,10), the expected position is
        // their centroid, 10/3 m on both axes, on floor 3. The expected latitude is the surface's
        // 60.0 plus 10/3 m at 111 320 m per degree.
        Location location = locations.poll(20, TimeUnit.SECONDS);
        assertEquals("surface", location.getSurfaceId());
        assertEquals(10 / 3.0, location.getXMetres(), 1e-6);
        assertEquals(10 / 3.0, location.getYMetres(), 1e-6);
        assertEquals(3.0, location.getFloor(), 0);
        assertEquals(60.0 + (10 / 3.0) / 111320.0, location.getLatitude(), 1e-9);
        // The place lies 10/3 m from the zone centre at longitude 5.0 and latitude 60.0, so
        // inGeoZone reads true from the module's latest position.
        assertTrue("the module reports its latest place", core.inGeoZone());

        MonitoringInfo info = module.getMonitoringInfo();
        // One battery level and one last-seen entry are expected per beacon, with 87 taken from
        // the advertisement's last byte.
        assertEquals(3, info.getBeaconBatteryLevels().size());
        assertEquals(87, info.getBeaconBatteryLevels().get(0).getLevel());
        assertEquals(3, info.getBeaconsLastSeen().size());
        assertEquals(System.currentTimeMillis(), info.getLatestBt(), 1000);
        assertEquals(info.getLatestBt(), core.getBTLastSeen());
    }

    @Test
    public void settingsSetTheScanFiltersAndTheHeartbeatRestartsAQuietScan() throws Exception {
        startSdk();
        assertTrue(shadowOf(scanner()).getActiveScans().get(0).scanFilters().isEmpty());

        core.transferConfig(settings(UUID_A));
        // A configured UUID gives a manufacturer-data filter that begins with 0x02, 0x15, the two
        // bytes that follow the manufacturer id in the iBeacon helper's header.
        assertEquals(List.of(0x02, 0x15), List.of(
                (int) shadowOf(scanner()).getActiveScans().get(0).scanFilters().get(0).getManufacturerData()[0],
                (int) shadowOf(scanner()).getActiveScans().get(0).scanFilters().get(0).getManufacturerData()[1]));

        // A ten-byte hex id sent straight to the module with forceRestart false leaves the running
        // scan unchanged at the next heartbeat. After 31 s the heartbeat restarts it, leaving one
        // scan whose service-data filter is the id's 10 bytes plus 2.
        module.transferConfig(settings("0102030405060708090a"), false);
        core.heartbeat();
        assertEquals(0x004C, shadowOf(scanner()).getActiveScans().get(0).scanFilters().get(0).getManufacturerId());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        core.heartbeat();
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());
        assertEquals(10 + 2, shadowOf(scanner()).getActiveScans().get(0).scanFilters().get(0).getServiceData().length);
    }

    @Test
    public void aScanFailureOfCodeTwoTurnsTheAdapterOff() throws Exception {
        startSdk();
        shadowOf(adapter).setEnabled(true);
        // Code 1 leaves the adapter on; code 2 turns it off.
        scanCallback().onScanFailed(1);
        assertTrue(adapter.isEnabled());
        scanCallback().onScanFailed(2);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void stepsGoThroughTheDetectorToTheEstimatorAndRestInTheBackground() throws Exception {
        Core core = startSdk();
        TimeHandler timeHandler = core.getTimeHandler();
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // Adding shadow sensors lets getDefaultSensor find both types, so start registers the
        // detector for each.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(rotation);
        // One beacon at (3,4), with an observation 1 s old, gives the estimator a position before
        // any step.
        PositionEstimator estimator = new PositionEstimator(timeHandler, null, 1, 1);
        estimator.setBeacons(new Beacons(List.of(beacon(1, "surface;2;3;4"))));
        estimator.addBeaconObservation(new BluetoothObservation(beacon(1, "").getRfid(), -60, timeHandler.getCurrentTime() - 1000));
        ObservationProcessor processor = new ObservationProcessor(core, estimator, timeHandler, null);
        StepDetector detector = new StepDetector(sensorManager, timeHandler, core.getEventManager(), processor);
        detector.start();

        // Moves the clock on by 300 ms, past the 250 ms minimum step interval.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // a heading of 90 degrees: the device turned by -90 degrees about its z axis
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                new float[]{0, 0, -0.70710677f, 0.70710677f}).build());
        // 8 m/s² is below the 9 valley and 12 is above the 11 peak, so these two readings make one
        // step that carries the 90° heading.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 8}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 12}).build());
        // Stamped 200 ms before now, so it is older than the detector's step.
        processor.processStep(new Step(timeHandler.getCurrentTime() - 200, 0.0));

        Position position = estimator.estimate();
        // The one accepted step at 90° moves x from 3 to 3.7 and leaves y at 4.
        assertEquals(3.7, position.getX(), 1e-3);
        assertEquals("a step older than the last is dropped", 4.0, position.getY(), 1e-3);

        module.core = core;
        module.stepDetector = detector;
        StepEventHandler handler = new StepEventHandler(module);
        // While navigation runs, BACKGROUND keeps the listener. After stopNavigation, BACKGROUND
        // removes it, and FOREGROUND registers the accelerometer again.
        core.startNavigation();
        handler.execute(EventType.BACKGROUND);
        assertTrue("navigation keeps it running", shadowOf(sensorManager).hasListener(detector));
        core.stopNavigation();
        handler.execute(EventType.BACKGROUND);
        assertFalse(shadowOf(sensorManager).hasListener(detector));
        handler.execute(EventType.FOREGROUND);
        assertTrue(shadowOf(sensorManager).hasListener(detector, accelerometer));
    }

    @Test
    public void theEngineGivesNoSurfaceBelowItsMinimumsAndRefusesUnusableOnes() throws Exception {
        TimeHandler timeHandler = new TimeHandler();
        // With 2 as the third argument, an unknown rfid is refused with false, one known beacon
        // yields a null estimate, and a second beacon yields a position.
        PositionEstimator estimator = new PositionEstimator(timeHandler, null, 2, 1);
        estimator.setBeacons(new Beacons(List.of(beacon(1, "surface;2;3;4"), beacon(2, "surface;2;5;4"))));
        assertFalse(estimator.addBeaconObservation(new BluetoothObservation("unknown", -60, timeHandler.getCurrentTime())));
        assertTrue(estimator.addBeaconObservation(new BluetoothObservation(beacon(1, "").getRfid(), -60, timeHandler.getCurrentTime())));
        assertNull(estimator.estimate());
        estimator.addBeaconObservation(new BluetoothObservation(beacon(2, "").getRfid(), -60, timeHandler.getCurrentTime()));
        // Equal signals from beacons at x 3 and x 5 give x = 4.
        assertEquals(4.0, estimator.estimate().getX(), 1e-9);

        // A third argument of 0, or a NaN second argument, makes the constructor throw
        // InitException.
        assertThrows(InitException.class, () -> new PositionEstimator(timeHandler, null, 0, 1));
        assertThrows(InitException.class, () -> new PositionEstimator(timeHandler, Double.NaN, 1, 1));
    }

    @Test
    public void theParserReadsIBeaconIdsAndBatteryLevelsInRange() throws Exception {
        // Major 258 and minor 772 come back as decimal numbers after the UUID, each preceded by
        // the separator from decrypt.
        assertEquals(UUID_A + StringDecoder.decrypt("") + 258 + StringDecoder.decrypt("") + 772,
                BeaconParser.parseIBeacon(iBeacon(UUID_A, 258, 772, 50)));
        assertNull(BeaconParser.parseIBeacon(new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 0}));
        // The length byte 255 runs past the end of the 10-byte array. The parse runs on its own
        // thread with a 10 s limit, so a parse that never returned fails the test instead of
        // hanging the run.
        assertNull("a length of 255 ends the record", Executors.newSingleThreadExecutor().submit(() ->
                BeaconParser.parseIBeacon(new byte[]{2, 1, 6, (byte) 0xFF, 0, 0, 0, 0, 0, 0})).get(10, TimeUnit.SECONDS));
        // Levels 50 and 100 are returned, 0 and 101 give -1, and a 30-byte array, one byte short
        // of the 31-byte advertisement, also gives -1.
        assertEquals(50, BeaconParser.parseLevel(iBeacon(UUID_A, 1, 1, 50)));
        assertEquals(100, BeaconParser.parseLevel(iBeacon(UUID_A, 1, 1, 100)));
        assertEquals(-1, BeaconParser.parseLevel(iBeacon(UUID_A, 1, 1, 0)));
        assertEquals(-1, BeaconParser.parseLevel(iBeacon(UUID_A, 1, 1, 101)));
        assertEquals(-1, BeaconParser.parseLevel(new byte[30]));
    }
}
