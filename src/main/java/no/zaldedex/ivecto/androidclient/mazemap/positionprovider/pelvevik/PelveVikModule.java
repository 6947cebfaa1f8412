/*
 * Runs the PelveVik SDK from JavaScript calls, in a fixed order. setAppConfig must store the key,
 * token and secret while stopped, and only then can startService run. startService asks for the
 * Bluetooth permissions once and keeps the answer. If they are granted, startLibrary starts the
 * SDK asynchronously, and its status callback then registers the position callback. pauseService
 * and resumeService only remove or re-register the position callback, while the SDK itself keeps
 * running. stopService stops the SDK. Every branch sets the shared state field, and
 * onStartUpSuccess checks it so that a stop arriving mid-startup wins.
 */
package no.zaldedex.ivecto.androidclient.mazemap.positionprovider.pelvevik;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.Arrays;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.ConfigurationBuilder;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.StatusCallback;
import net.pelvevik.android.ips.IPSModule;

/**
 * React Native bridge module that runs the PelveVik SDK with its IPS module and forwards
 * positions to JavaScript as "locationChanged" events. The service moves between STOPPED, STARTING,
 * STARTED and PAUSED, and only the calls below change that state.
 */
public class PelveVikModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "PelveVikModule";

    /**
     * Transitions: startService moves STOPPED to STARTING. STARTING becomes STARTED on startup
     * success, or STOPPED on failure, denied permissions or a stop. pause and resume switch
     * between STARTED and PAUSED, and stopService returns any state to STOPPED.
     */
    public enum State {
        STOPPED, STARTING, STARTED, PAUSED
    }

    /**
     * On API 31 and above the runtime SCAN and CONNECT permissions are requested; older versions
     * use the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions. All of the requested permissions
     * must be granted.
     */
    public static final String[] BLUETOOTH_PERMISSIONS =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            }
                    : new String[] {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };

    public static final int BLUETOOTH_REQUEST_CODE = 1;

    /**
     * The Application is kept because PelveVik.start takes it rather than the React context.
     */
    private final Application application;
    private String appKey;
    private String appToken;
    private String appSecret;
    /**
     * Null until the first permission dialog is answered, then cached for the module's lifetime,
     * so later starts reuse the answer without asking again.
     */
    private int[] bluetoothPermissionResults;
    private State state;

    public PelveVikModule(@NonNull ReactApplicationContext reactContext, Application app) {
        super(reactContext);
        this.application = app;
        appKey = null;
        appToken = null;
        appSecret = null;
        bluetoothPermissionResults = null;
        state = State.STOPPED;
        Log.i(LOG_TAG, "PelveVikModule: " + state);
    }

    @Override
    @NonNull
    public String getName() {
        return LOG_TAG;
    }

    @ReactMethod
    public void setAppConfig(String key, String token, String secret, Promise promise) {
        Log.i(LOG_TAG, "setAppConfig: " + state);
        // Credentials can't change while the SDK is starting, running or paused. The caller must
        // stop the service first.
        if (state != State.STOPPED) {
            promise.reject(new RuntimeException("Invalid state to set new app config: " + state));
            return;
        }
        appKey = key;
        appToken = token;
        appSecret = secret;
        promise.resolve(null);
    }

    @ReactMethod
    public void startService(Callback success, Callback error) {
        // Example: in STOPPED with config set and no cached results, the dialog is shown. With
        // cached denied results, neither success nor error is invoked. From STARTING or PAUSED,
        // error is invoked.
        switch(state) {
            case STARTED:
                success.invoke();
                break;
            case STOPPED:
                if (appKey == null || appToken == null || appSecret == null) {
                    error.invoke("Missing config to start service");
                } else if (bluetoothPermissionResults != null) {
                    if (hasRequiredBluetoothPermissions()) {
                        startLibrary(success, error);
                    }  // else do nothing, the library just wasn't started
                } else {
                    // Casting null yields null, so the check below still works. A non-null
                    // activity that doesn't implement PermissionAwareActivity would throw
                    // ClassCastException.
                    PermissionAwareActivity activity = (PermissionAwareActivity) getCurrentActivity();
                    if (activity == null) {
                        error.invoke("No activity to request bluetooth permissions to start service");
                    } else {
                        PermissionListener listener = (requestCode, permissions, grantResults) -> {
                            Log.i(LOG_TAG, "Permission request result: " + Arrays.toString(grantResults));
                            // The results are cached before the state check, so the answer is kept
                            // even when a stop arrived while the dialog was open.
                            bluetoothPermissionResults = grantResults;
                            // A stop while the dialog was open leaves the library unstarted.
                            if (state != State.STARTING) {
                                // Returning true lets React Native drop this listener after it has
                                // handled one result.
                                return true;
                            }
                            if (hasRequiredBluetoothPermissions()) {
                                startLibrary(success, error);
                            } else {
                                state = State.STOPPED;
                                error.invoke("Couldn't start service due to missing bluetooth permissions");
                            }
                            return true;
                        };
                        // STARTING while the dialog is open, so a second start is refused.
                        state = State.STARTING;
                        activity.requestPermissions(BLUETOOTH_PERMISSIONS, BLUETOOTH_REQUEST_CODE, listener);
                    }
                }
                break;
            default:
                error.invoke("Invalid state to start service: " + state);
        }
    }

    @ReactMethod
    public void pauseService(Promise promise) {
        switch (state) {
            case STARTED:
                // Only the position callback is removed. The SDK keeps running, which is why
                // stopService must still stop the library from PAUSED.
                removePositionCallback();
                state = State.PAUSED;
                promise.resolve(null);
                break;
            case PAUSED:
                // no change
                promise.resolve(null);
                break;
            default:
                promise.reject(new RuntimeException("Invalid state to pause service: " + state));
        }
    }

    @ReactMethod
    public void resumeService(Promise promise) {
        switch (state) {
            case STARTED:
                // no change
                promise.resolve(null);
                break;
            case PAUSED:
                // The callback is registered again on the running SDK instance, with no restart.
                registerPositionCallback();
                state = State.STARTED;
                promise.resolve(null);
                break;
            default:
                promise.reject(new RuntimeException("Invalid state to resume service: " + state));
        }
    }

    @ReactMethod
    public void stopService(Promise promise) {
        switch (state) {
            case STARTED:
                // The callback is removed before the library is stopped, while the SDK instance
                // still exists to deregister it.
                removePositionCallback();
                stopLibrary();
                state = State.STOPPED;
                promise.resolve(null);
                break;
            case STOPPED:
                // no change
                promise.resolve(null);
                break;
            // When STARTING or PAUSED no position callback is registered, so only the library has
            // to be stopped. The state is STOPPED first, so a start up that succeeds meanwhile is
            // ignored.
            case STARTING:
            case PAUSED:
                state = State.STOPPED;
                stopLibrary();
                promise.resolve(null);
                break;
            default:
                promise.reject(new RuntimeException("Invalid state to stop service: " + state));
        }
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls
    }

    /**
     * Only true when every requested permission is granted. An empty result array, such as from a
     * cancelled request, counts as not granted.
     */
    private boolean hasRequiredBluetoothPermissions() {
        if (bluetoothPermissionResults == null) {
            return false;
        }
        // PERMISSION_GRANTED is 0. For example, [0, 0] passes, while [0, -1] fails because one
        // permission is denied.
        return bluetoothPermissionResults.length > 0 && !Arrays.stream(bluetoothPermissionResults).anyMatch(result -> result != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The state is STARTING until the SDK reports onStartUpSuccess, so the state changes
     * asynchronously after this method returns. On a startup failure the state returns to STOPPED and
     * only the error callback fires.
     */
    public void startLibrary(Callback success, Callback error) {
        // On the cached-permissions path the state was STOPPED until here. Setting it now makes a
        // second startService call fail while startup is pending.
        state = State.STARTING;
        Configuration config = new ConfigurationBuilder()
                .withAppKey(appKey)
                .withToken(appToken)
                .withSecret(appSecret)
                .withStatusCallback(new StatusCallback() {
                    @Override
                    public void onStartUpFailure(String reason) {
                        Log.i(LOG_TAG, "Start up failure: " + reason);
                        // On failure the state returns to STOPPED, so startService can be retried.
                        state = State.STOPPED;
                        error.invoke("Failed to start service with reason: " + reason);
                    }

                    @Override
                    public void onRuntimeError(String error) {
                        // Runtime errors are only logged and leave the state and the callbacks
                        // untouched.
                        Log.w(LOG_TAG, "Runtime failure: " + error);
                    }

                    @Override
                    public void onStartUpSuccess() {
                        // After a stop during startup the state is already STOPPED, so no callback
                        // is registered and success is not invoked.
                        if (state != State.STARTING) {
                            return;
                        }
                        registerPositionCallback();
                        state = State.STARTED;
                        Log.i(LOG_TAG, "startLibrary done");
                        success.invoke();
                    }
                })
                .addModule(new IPSModule())
                .build();

        // Returns before the status callback fires, so the outcome is reported only through
        // success or error.
        PelveVik.start(application, config);
    }

    private void sendLocationEvent(ReactContext reactContext,
                                   WritableMap locationData) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("locationChanged", locationData);
    }


    public void registerPositionCallback() {
        PelveVik pelveVik = PelveVik.getInstance();
        // If no SDK instance exists, nothing is registered, but the callers still set STARTED.
        if (pelveVik != null) {
            pelveVik.registerPositionCallback(location -> {
                WritableMap params = Arguments.createMap();
                params.putDouble("lat", location.getLatitude());
                params.putDouble("lng", location.getLongitude());
                // The floor is truncated to an int and then sent as a double, so floor 3 arrives
                // in JavaScript as 3.0.
                params.putDouble("z", location.getFloor().intValue());
                params.putDouble("quality", location.getQuality());
                sendLocationEvent(getReactApplicationContext(), params);
            });
            Log.i(LOG_TAG, "registerPositionCallback done");
        }
    }

    public void removePositionCallback() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik != null) {
            pelveVik.deregisterPositionCallback();
        }
        // Logged even when no SDK instance existed to deregister.
        Log.i(LOG_TAG, "removePositionCallback done");
    }

    public void stopLibrary() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik != null) {
            // Stops the SDK instance when one exists. Callers set the state themselves.
            pelveVik.stop();
        }
        Log.i(LOG_TAG, "stopLibrary done");
    }
}
