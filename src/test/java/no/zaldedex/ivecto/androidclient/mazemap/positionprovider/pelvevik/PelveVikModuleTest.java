/*
 * Robolectric tests of PelveVikModule's lifecycle: setting the app config, starting, pausing,
 * resuming and stopping. The Bluetooth permission dialog is answered through the activity's
 * shadow. The success and error callbacks and the promise all append to one results list, in the
 * order they answer. Only the callbacks count down the latch that awaitAnswer waits on and then
 * replaces, so a test can wait for the start's answer. Positions are fed straight into the SDK's
 * core, and the emitted events are checked. After each test, any SDK instance still running is
 * stopped.
 */
package no.zaldedex.ivecto.androidclient.mazemap.positionprovider.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PelveVikModuleTest {

    private final List<String> results = new ArrayList<>();
    /**
     * A CountDownLatch cannot be reset, so awaitAnswer and the tests swap in a new one for each
     * answer awaited.
     */
    private CountDownLatch answered = new CountDownLatch(1);
    private ActivityController<ReactActivity> activityController;
    private ReactApplicationContext context;
    private PelveVikModule module;

    private final Callback success = args -> {
        results.add("success");
        answered.countDown();
    };
    private final Callback error = args -> {
        // The first argument is the error message, and the assertions compare it as text.
        results.add("error: " + args[0]);
        answered.countDown();
    };
    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            results.add("resolved");
        }

        @Override
        public void reject(Throwable throwable) {
            results.add("rejected: " + throwable.getMessage());
        }
    };

    @Before
    public void setUp() {
        // The controller is kept so the test can later pause and stop the activity.
        activityController = Robolectric.buildActivity(ReactActivity.class).setup();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activityController.get());
        module = new PelveVikModule(context, RuntimeEnvironment.getApplication());
    }

    @After
    public void stopSdk() {
        // The SDK instance is reached through a static getter, so stopping it here keeps a test
        // that failed mid-way from leaving it to the next one.
        if (PelveVik.getInstance() != null) {
            PelveVik.getInstance().stop();
        }
    }

    /** Answers the activity's permission dialog as the user would; false when none is shown. */
    private boolean answerPermissions(int answer) {
        Activity activity = activityController.get();
        // A permission request shows up as an activity started for a result; none pending means no
        // dialog was shown.
        if (shadowOf(activity).peekNextStartedActivityForResult() == null) {
            return false;
        }
        // Taking the request removes it, so the next call sees only a newer one.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, answer);
        // Sends back the names and results extras that the platform's permission screen returns.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return true;
    }

    private String awaitAnswer() throws InterruptedException {
        // Fails after 30 seconds instead of hanging when no callback answers.
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        answered = new CountDownLatch(1);
        return results.get(results.size() - 1);
    }

    private void start() throws InterruptedException {
        module.setAppConfig("key", "token", "secret", promise);
        module.startService(success, error);
        // Requires the dialog to appear, so start() only works while this process has not answered
        // the permission yet.
        assertTrue(answerPermissions(PackageManager.PERMISSION_GRANTED));
        assertEquals("success", awaitAnswer());
    }

    private Core core() throws Exception {
        // Reflection reaches the SDK's private core so the test can feed it positions directly.
        Field field = PelveVik.class.getDeclaredField("core");
        field.setAccessible(true);
        return (Core) field.get(PelveVik.getInstance());
    }

    private static BluetoothLeScanner scanner() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner();
    }

    @Test
    public void startsTheSdkReportsItsPositionsAndStopsItWhole() throws Exception {
        start();
        // The start still succeeds after the module logs a runtime failure from the SDK.
        assertTrue("the SDK's runtime errors do not stop its start", ShadowLog.getLogsForTag("PelveVikModule").stream()
                .anyMatch(log -> log.msg.startsWith("Runtime failure: java.lang.IllegalArgumentException")));
        // A running start leaves at least one Bluetooth LE scan registered.
        assertFalse(shadowOf(scanner()).getScanCallbacks().isEmpty());

        Position position = new Position(1, 3, 4, "surface", 2, 0, 0, "");
        position.setFloor(2.7);
        position.setLat(60.5);
        position.setLng(5.25);
        core().processPosition(position);
        assertEquals(1, context.getEmittedEvents().size());
        assertEquals("locationChanged", context.getEmittedEvents().get(0).first);
        // The floor 2.7 comes out as z 2.0, so the fraction is dropped.
        assertEquals(Map.of("lat", 60.5, "lng", 5.25, "z", 2.0, "quality", 0.0),
                ((WritableMap) context.getEmittedEvents().get(0).second).toHashMap());

        module.pauseService(promise);
        core().processPosition(position);
        // While paused, the position is not emitted and the count stays at 1.
        assertEquals(1, context.getEmittedEvents().size());
        module.resumeService(promise);
        core().processPosition(position);
        assertEquals(2, context.getEmittedEvents().size());

        activityController.pause().stop();
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls for up to 10 seconds, because the core does not see the move to the background as
        // soon as the lifecycle calls return.
        while (core().isForeground() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse("the app went to the background", core().isForeground());

        module.stopService(promise);
        assertNull(PelveVik.getInstance());
        // Stopping removes the SDK instance and every scan callback.
        assertTrue("no scan is left running", shadowOf(scanner()).getScanCallbacks().isEmpty());

        module.startService(success, error);
        // The granted answer is kept, so a second start succeeds without a dialog.
        assertFalse("the answer is kept", answerPermissions(PackageManager.PERMISSION_GRANTED));
        assertEquals("success", awaitAnswer());

        module.stopService(promise);
        module.startService(success, error);
        module.stopService(promise);
        // A stop issued right after a start, before its success arrives, still leaves no SDK
        // running.
        assertNull("a stop before the start up's success stops the SDK", PelveVik.getInstance());
    }

    @Test
    public void movesOnlyBetweenTheStatesThatTheCallsAllow() throws Exception {
        module.pauseService(promise);
        module.resumeService(promise);
        module.stopService(promise);
        module.startService(success, error);
        context.onHostResume(null);
        module.setAppConfig("key", "token", "secret", promise);
        module.startService(success, error);
        // In order: pause and resume are rejected while STOPPED, stop still resolves, start
        // without a config errors, setAppConfig without an activity resolves, and start without an
        // activity errors.
        assertEquals(List.of("rejected: Invalid state to pause service: STOPPED",
                "rejected: Invalid state to resume service: STOPPED", "resolved",
                "error: Missing config to start service", "resolved",
                "error: No activity to request bluetooth permissions to start service"), results);
        results.clear();
        // The error callbacks counted the old latch down, so start() needs a fresh one.
        answered = new CountDownLatch(1);

        context.onHostResume(activityController.get());
        start();
        module.setAppConfig("other", "token", "secret", promise);
        module.startService(success, error);
        module.resumeService(promise);
        module.pauseService(promise);
        module.pauseService(promise);
        module.startService(success, error);
        module.setAppConfig("other", "token", "secret", promise);
        module.stopService(promise);
        module.setAppConfig("other", "token", "secret", promise);
        // After start() gives resolved and success: a new config is rejected while STARTED, a
        // second start answers success, resume and both pauses resolve, and a start while PAUSED
        // errors. A config while PAUSED is rejected, stop resolves, and a config after stop
        // resolves.
        assertEquals(List.of("resolved", "success", "rejected: Invalid state to set new app config: STARTED",
                "success", "resolved", "resolved", "resolved", "error: Invalid state to start service: PAUSED",
                "rejected: Invalid state to set new app config: PAUSED", "resolved", "resolved"), results);
        assertNull(PelveVik.getInstance());
    }

    @Test
    public void deniedPermissionsEndInTheErrorAndAreNotAskedAgain() throws Exception {
        module.setAppConfig("key", "token", "secret", promise);
        module.startService(success, error);
        assertTrue(answerPermissions(PackageManager.PERMISSION_DENIED));
        assertEquals("error: Couldn't start service due to missing bluetooth permissions", awaitAnswer());

        module.startService(success, error);
        assertFalse(answerPermissions(PackageManager.PERMISSION_GRANTED));
        // The denial is remembered: the second start shows no dialog and gives the same error.
        assertEquals(List.of("resolved", "error: Couldn't start service due to missing bluetooth permissions"), results);
        assertNull(PelveVik.getInstance());
    }

    @Test
    public void whileThePermissionDialogIsOpenASecondStartIsRefusedAndAStopHolds() throws Exception {
        module.setAppConfig("key", "token", "secret", promise);
        module.startService(success, error);
        module.startService(success, error);
        module.stopService(promise);
        assertTrue(answerPermissions(PackageManager.PERMISSION_GRANTED));
        // A second start during STARTING is refused. The stop resolves, and the grant that follows
        // adds no success.
        assertEquals(List.of("resolved", "error: Invalid state to start service: STARTING", "resolved"), results);
        assertNull(PelveVik.getInstance());
    }

    @Test
    public void anEmptyCredentialEndsInTheStartUpFailure() throws Exception {
        module.setAppConfig("key", "", "secret", promise);
        module.startService(success, error);
        assertTrue(answerPermissions(PackageManager.PERMISSION_GRANTED));
        // The empty token fails only after the permission is granted, and no SDK instance is left
        // behind.
        assertEquals("error: Failed to start service with reason: The app key, token and secret must all be given",
                awaitAnswer());
        assertNull(PelveVik.getInstance());
    }
}
