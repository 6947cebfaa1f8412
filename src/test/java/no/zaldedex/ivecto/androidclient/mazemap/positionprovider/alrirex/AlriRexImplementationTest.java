/*
 * Robolectric tests for AlriRexImplementation. Each test gets a fresh activity, a React context
 * holding it and a new module. It then drives the module through its public calls and checks two
 * things: the events the context recorded, and the trace id that getTraceId resolves through a
 * promise. Helpers read the recorded events, read the module's private fields by reflection, and
 * capture what a promise resolves with.
 */
package no.zaldedex.ivecto.androidclient.mazemap.positionprovider.alrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Pair;

import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlriRexImplementationTest {

    private Activity activity;
    private ReactApplicationContext context;
    private AlriRexImplementation module;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can be handed to the
        // context as a live host.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Gives the context an activity. ignoresEveryCallWithoutAnActivity later replaces it with
        // null.
        context.onHostResume(activity);
        module = new AlriRexImplementation(context);
    }

    private void grantBluetooth() {
        // Granting before initService lets a test reach the running state directly.
        // asksForTheBluetoothPermissionOncePerProcess leaves the permission ungranted to see the
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AlriRexImplementation.BLUETOOTH_PERMISSION);
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Object> event : context.getEmittedEvents()) {
            names.add(event.first);
        }
        return names;
    }

    private Map<String, Object> lastEvent() {
        List<Pair<String, Object>> events = context.getEmittedEvents();
        // Takes the payload of the newest event as a WritableMap. This fails when nothing has been
        // emitted yet.
        return ((WritableMap) events.get(events.size() - 1).second).toHashMap();
    }

    private Object field(String name) throws Exception {
        // The lookup is by field name, so renaming locationManager or locationListener in the
        // module makes getDeclaredField throw at run time.
        Field field = AlriRexImplementation.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(module);
    }

    private static Object resolved(java.util.function.Consumer<Promise> call) {
        // The sentinel tells a promise that was never resolved apart from one resolved with null.
        // A getTraceId that never answers therefore fails assertNull instead of passing it.
        Object[] result = {"unresolved"};
        call.accept(new Promise() {
            @Override
            public void resolve(Object value) {
                result[0] = value;
            }

            @Override
            public void reject(Throwable throwable) {
                // A rejection fails the test instead of being ignored.
                throw new AssertionError(throwable);
            }
        });
        return result[0];
    }

    @Test
    public void reportsLocationsAndStatusWhileRunning() {
        grantBluetooth();
        module.initService("key", "secret");
        assertEquals(Map.of("status", "available"), lastEvent());

        module.setLocation(60.5, 5.25, 3f, 2);
        // The float accuracy 3f and the int floor 2 come back as the doubles 3.0 and 2.0.
        assertEquals(Map.of("lat", 60.5, "lng", 5.25, "accuracy", 3.0, "z", 2.0), lastEvent());

        module.lockFloor(4);
        module.setLocation(60.5, 5.25, 3f, 2);
        // While floor 4 is locked, it replaces the floor 2 that was given.
        assertEquals(4.0, lastEvent().get("z"));
        module.unLockFloor();
        module.setLocation(60.5, 5.25, 3f, 2);
        assertEquals(2.0, lastEvent().get("z"));

        String traceId = (String) resolved(module::getTraceId);
        assertNotNull(traceId);
        module.stopService();
        assertNull(resolved(module::getTraceId));
        module.setLocation(1, 1, 1f, 1);
        // The four events are one status and three locations; the setLocation after stopService
        // adds nothing.
        assertEquals(4, context.getEmittedEvents().size());
    }

    @Test
    public void pausesAndResumesTheSameManager() {
        grantBluetooth();
        module.initService("key", "secret");
        String traceId = (String) resolved(module::getTraceId);

        module.pauseService();
        module.setLocation(1, 1, 1f, 1);
        // While paused, only the status from initService has been emitted.
        assertEquals(List.of("locationStatusChanged"), eventNames());

        module.resumeService();
        module.setLocation(1, 1, 1f, 1);
        // Resuming emits another status before the location.
        assertEquals(List.of("locationStatusChanged", "locationStatusChanged", "locationChanged"), eventNames());
        // An unchanged trace id shows that resume reuses the manager instead of creating a new
        // one.
        assertEquals(traceId, resolved(module::getTraceId));

        module.pauseService();
        module.stopService();
        assertNull(resolved(module::getTraceId));
        module.resumeService();
        // Resume after stop emits nothing, so the count stays at the three events from before.
        assertEquals(3, context.getEmittedEvents().size());
    }

    @Test
    public void replacesTheManagerOnASecondInit() throws Exception {
        grantBluetooth();
        module.initService("key", "secret");
        IALocationManager running = (IALocationManager) field("locationManager");
        module.initService("key", "secret");
        assertNotEquals(running, field("locationManager"));
        // The stub's requestLocationUpdates returns false only after destroy, so false here proves
        // the replaced manager was destroyed.
        assertFalse("a running manager is destroyed",
                running.requestLocationUpdates(IALocationRequest.create(), (IALocationListener) field("locationListener")));

        module.pauseService();
        IALocationManager paused = (IALocationManager) field("locationManager");
        module.initService("key", "secret");
        assertFalse("a paused manager is destroyed too",
                paused.requestLocationUpdates(IALocationRequest.create(), (IALocationListener) field("locationListener")));
    }

    @Test
    public void sendsAnUnknownStatusWithoutAStatusEntry() throws Exception {
        grantBluetooth();
        module.initService("key", "secret");
        ((IALocationListener) field("locationListener")).onStatusChanged(null, 99, null);
        // An unknown status code gives a map with no status entry at all.
        assertEquals(Map.of(), lastEvent());
        ((IALocationListener) field("locationListener")).onStatusChanged(null, IALocationManager.STATUS_LIMITED, null);
        assertEquals(Map.of("status", "limited"), lastEvent());
    }

    @Test
    public void ignoresEveryCallWithoutAnActivity() {
        // With no activity, initService emits nothing and no trace id exists.
        context.onHostResume(null);
        module.initService("key", "secret");
        module.setLocation(1, 1, 1f, 1);
        assertTrue(context.getEmittedEvents().isEmpty());
        assertNull(resolved(module::getTraceId));
    }

    @Test
    public void asksForTheBluetoothPermissionOncePerProcess() {
        module.initService("key", "secret");
        assertEquals(AlriRexImplementation.BLUETOOTH_PERMISSION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Even without the permission granted, one status event is still emitted.
        assertEquals(List.of("locationStatusChanged"), eventNames());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(other);
        new AlriRexImplementation(context).initService("key", "secret");
        // A second module instance on another activity does not ask again, so the record of having
        // asked is not kept per instance.
        assertNull(shadowOf(other).getLastRequestedPermission());
    }
}
