/*
 * Everything runs on the test thread: run drives a fixed script, call resolves each name through
 * the nativeModules map and reflection, and after every call the main looper is idled so that work
 * a module posted there runs before events are read. eventsPrinted is the only state carried from
 * one call to the next, so each call prints just the events added since the previous one. A
 * permission answer must come right after the call that opened the dialog. upload ends the run
 * against a local MockWebServer.
 */
package com.norvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.alrirex.android.sdk.internal.offline.OfflineUploadTask;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays the React Native host and the JavaScript side of the app. It makes the app's
 * React context with a current activity, asks the app's package for its native modules, finds each
 * by name as JavaScript's NativeModules does, calls their methods as JavaScript would, answers a
 * permission request as the user would, and prints every promise result, callback and event.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Filled once in run and keyed by each module's getName; two modules with the same name would
     * leave only the later one.
     */
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private ReactApplicationContext reactContext;
    /**
     * Index of the first emitted event not yet printed; it only grows, so events from earlier
     * calls are never printed twice.
     */
    private int eventsPrinted = 0;

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, so it can serve as the
        // context's current activity and the shadow can record what it starts.
        ReactActivity activity = Robolectric.buildActivity(ReactActivity.class).setup().get();
        reactContext = new ReactApplicationContext(application);
        reactContext.onHostResume(activity);
        for (NativeModule module : new AppPackage().createNativeModules(reactContext)) {
            nativeModules.put(module.getName(), module);
        }
        System.out.println("NativeModules: " + nativeModules.keySet());

        System.out.println("\n== Jailbreak ==");
        call("Jailbreak", "check", promise("check"));

        System.out.println("\n== AlriRex ==");
        // This setLocation comes before initService and before any permission is granted, so its
        // output shows how the module treats a position it gets first.
        call("AlriRex", "setLocation", 60.39, 5.32, 4f, 1);
        call("AlriRex", "initService", "app-key", "app-secret");
        // Answers the request left pending by the initService call above; answerPermissionRequest
        // takes the next activity started for result, so it has to follow the call that started
        // one.
        answerPermissionRequest(activity, true);
        call("AlriRex", "setLocation", 60.39, 5.32, 4f, 1);
        call("AlriRex", "setLocation", 60.40, 5.33, 6f, 2);
        // The calls below walk the floor lock, pause and stop paths with a setLocation between
        // them; getTraceId is asked once while running and once after stopService, so the two
        // answers can be compared.
        call("AlriRex", "lockFloor", 3);
        call("AlriRex", "setLocation", 60.41, 5.34, 5f, 1);
        call("AlriRex", "unLockFloor");
        call("AlriRex", "pauseService");
        call("AlriRex", "setLocation", 60.42, 5.35, 5f, 1);
        call("AlriRex", "resumeService");
        call("AlriRex", "getTraceId", promise("getTraceId"));
        call("AlriRex", "stopService");
        call("AlriRex", "getTraceId", promise("getTraceId"));

        System.out.println("\n== PelveVikModule ==");
        // startService is tried before setAppConfig, with one callback for each outcome, so the
        // output shows the call made without a configuration.
        call("PelveVikModule", "startService", callback("startService success"), callback("startService error"));
        call("PelveVikModule", "setAppConfig", "app-key", "app-token", "app-secret", promise("setAppConfig"));
        // The latch lets the test thread wait for the success callback, which may arrive on
        // another thread after the permission answer; await returns false if 30 seconds pass
        // first.
        CountDownLatch started = new CountDownLatch(1);
        call("PelveVikModule", "startService", (Callback) args -> {
            System.out.println("  startService success " + Arrays.toString(args));
            started.countDown();
        }, callback("startService error"));
        answerPermissionRequest(activity, true);
        System.out.println("SDK started: " + started.await(30, TimeUnit.SECONDS));
        // ShadowLog keeps what was logged through android.util.Log under this tag, printed here
        // once the start is done.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PelveVikModule")) {
            System.out.println("log: " + item.msg);
        }
        // A second setAppConfig with other credentials while the SDK runs, then the pause, resume
        // and stop promises in that order.
        call("PelveVikModule", "setAppConfig", "other-key", "other-token", "other-secret", promise("setAppConfig"));
        call("PelveVikModule", "pauseService", promise("pauseService"));
        call("PelveVikModule", "resumeService", promise("resumeService"));
        call("PelveVikModule", "stopService", promise("stopService"));

        System.out.println("\n== OfflineUploadTask ==");
        upload();
    }

    private void upload() throws Exception {
        // try-with-resources shuts the server down when upload ends, even if the task throws.
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    System.out.println("server got " + request.getMethod() + " " + request.getPath() + " "
                            + request.getHeader("Content-Type") + " " + request.getHeader("X-Session")
                            + ": " + request.getBody().readUtf8());
                    // Only /accept is answered 200; every other path gets 503, so the two requests
                    // end differently.
                    return new MockResponse().setResponseCode(request.getPath().equals("/accept") ? 200 : 503);
                }
            });
            server.start();
            File directory = Files.createTempDirectory("uploads").toFile();
            File accepted = new File(directory, "accepted.json");
            File refused = new File(directory, "refused.json");
            Files.writeString(accepted.toPath(), "{\"trace\":1}");
            Files.writeString(refused.toPath(), "{\"trace\":2}");
            Bundle bundle = new Bundle();
            // Entry i of each of the three arrays belongs to request i: the first pairs POST
            // /accept with accepted.json and the first header string, the second pairs PUT /refuse
            // with refused.json and the second.
            bundle.putStringArray("UPLOAD_REQUESTS", new String[]{
                    "POST," + server.url("/accept"), "PUT," + server.url("/refuse")});
            bundle.putStringArray("UPLOAD_FILES", new String[]{accepted.getPath(), refused.getPath()});
            bundle.putStringArray("UPLOAD_HEADERS", new String[]{
                    "Content-Type=application/json,X-Session=first%20run", "Content-Type=application/json,X-Session=a"});
            // The listener prints only the status; the second argument is not used.
            OfflineUploadTask task = new OfflineUploadTask((status, finished) ->
                    System.out.println("upload callback: status " + status), bundle);
            task.execute();
            // get blocks until the task's background work ends, up to 30 seconds, and throws
            // TimeoutException if it takes longer.
            task.get(30, TimeUnit.SECONDS);
            // Idling the main looper runs anything the task posted there before the directory is
            // listed.
            shadowOf(Looper.getMainLooper()).idle();
            // The listing shows which of the two files the task left behind.
            System.out.println("files left: " + Arrays.toString(directory.list()));
        }
    }

    /** Answers the permission dialog that the activity shows, as the user would. */
    private static void answerPermissionRequest(Activity activity, boolean grant) {
        // Takes the intent the module's permission request started for result, and reads the
        // requested names from its extras.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested name, all set to the same value, so one grant or denial covers
        // every permission asked for at once.
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println("The user " + (grant ? "grants " : "denies ") + Arrays.toString(names));
        // The reply goes back through receiveResult with RESULT_OK and both extras, names and
        // results in matching order.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Calls a module's method as JavaScript does, then prints the events it emitted. */
    private void call(String moduleName, String methodName, Object... args) throws Exception {
        // An unknown module name leaves module null, and the next line then fails with a
        // NullPointerException.
        NativeModule module = nativeModules.get(moduleName);
        // getMethods lists public methods, inherited ones included; the first with the name and
        // @ReactMethod is used, so among overloads the choice follows getMethods' order.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                // Promise and Callback arguments print as <function>, as JavaScript would show
                // them; every other value prints through String.valueOf.
                System.out.println(moduleName + "." + methodName + Arrays.stream(args)
                        .map(arg -> arg instanceof Promise || arg instanceof Callback ? "<function>" : String.valueOf(arg))
                        .collect(Collectors.joining(", ", "(", ")")));
                // invoke unboxes the Double, Float and Integer arguments into primitive
                // parameters; a wrong count or type throws IllegalArgumentException, and an
                // exception thrown by the method comes out wrapped in InvocationTargetException.
                method.invoke(module, args);
                // Runs what the module posted to the main looper, so its events and callbacks are
                // in place before printing.
                shadowOf(Looper.getMainLooper()).idle();
                List<Pair<String, Object>> events = reactContext.getEmittedEvents();
                for (; eventsPrinted < events.size(); eventsPrinted++) {
                    System.out.println("  event " + events.get(eventsPrinted).first + " " + events.get(eventsPrinted).second);
                }
                return;
            }
        }
        // Reached when the module has no public @ReactMethod with that name.
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /**
     * Each promise prints under the given name; a rejection prints only the throwable's message.
     */
    private static Promise promise(String name) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("  " + name + " resolved: " + value);
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println("  " + name + " rejected: " + throwable.getMessage());
            }
        };
    }

    private static Callback callback(String name) {
        // Prints the name followed by the arguments in Arrays.toString form.
        return args -> System.out.println("  " + name + " " + Arrays.toString(args));
    }
}
