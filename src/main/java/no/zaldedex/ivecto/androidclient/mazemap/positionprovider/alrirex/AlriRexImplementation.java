/*
 * Bridges the AlriRex indoor-positioning SDK to React Native JavaScript. initService builds a
 * location manager and one listener, and that listener turns SDK callbacks into "locationChanged"
 * and "locationStatusChanged" device events. The other calls post work to the UI thread and act on
 * the manager and listener that initService stored. setLocation, lockFloor and unLockFloor do
 * nothing unless initService has run and the service isn't paused. The isRunning field records
 * whether the listener is currently registered, and pauseService and resumeService toggle it.
 */
package no.zaldedex.ivecto.androidclient.mazemap.positionprovider.alrirex;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;

/**
 * A React Native Module for AlriRex.
 */
public class AlriRexImplementation extends ReactContextBaseJavaModule {

    private static final String TAG = "AlriRexImpl";
    private IALocationManager locationManager;
    private IALocationListener locationListener;
    /**
     * True from the moment initService registers the listener until pauseService or a destroy.
     * setLocation, lockFloor, unLockFloor and pauseService skip when it is false, and
     * resumeService skips when it is true.
     */
    private boolean isRunning  = false;

    /**
     * On Android 12 (API 31, S) and above this is the runtime BLUETOOTH_SCAN permission; on older
     * versions it is the legacy BLUETOOTH permission.
     */
    public static final String BLUETOOTH_PERMISSION =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? Manifest.permission.BLUETOOTH_SCAN
                    : Manifest.permission.BLUETOOTH;

    public static final int BLUETOOTH_REQUEST_CODE = 1;

    /**
     * Static, so it is shared by every instance of this module in the process. Once a request has
     * been made, initService won't ask again, even if the user denied it.
     */
    private static boolean hasAskedToEnableBluetooth = false;

    /**
     * Only reports whether BLUETOOTH_PERMISSION is granted to the app.
     */
    private boolean isBluetoothEnabled(){
        return  ContextCompat.checkSelfPermission(getReactApplicationContext().getApplicationContext(),BLUETOOTH_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    public AlriRexImplementation(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return "AlriRex";
    }

    /**
     * Emits through the device event emitter, so JavaScript subscribers receive params under
     * eventName; params may be null.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * Each call builds a fresh manager and listener with the given key and secret. A manager that
     * is running or paused is destroyed first.
     */
    @ReactMethod
    public void initService(String appKey, String appSecret) {

        // With no current activity there is no UI thread to post to, so the call returns silently
        // and the key and secret are dropped.
        if(getCurrentActivity() == null) {
            return;
        }

        // The manager setup runs as one UI-thread task, so the destroy, create and register steps
        // run in that order with no other posted task in between.
        getCurrentActivity().runOnUiThread(() -> {
            // The permission request does not block. The manager is created right after the
            // request, whatever the user answers.
            if(!isBluetoothEnabled() && !hasAskedToEnableBluetooth){
                requestBluetoothPermission();
            }

            // Destroying the old manager first means a repeated initService never leaves two
            // managers delivering updates.
            if(locationManager != null){
                Log.d(TAG, "Destroying Indoor Atlas implementation.");
                locationManager.destroy();
                locationManager = null;
                isRunning = false;
            }
            Bundle extras = new Bundle(2);
            extras.putString("com.alrirex.android.sdk.intent.extras.apiKey", appKey);
            extras.putString("com.alrirex.android.sdk.intent.extras.apiSecret", appSecret);
            Log.d(TAG, "Starting Indoor Atlas implementation.");
            locationManager = IALocationManager.create(getReactApplicationContext(), extras);
            // The same lockIndoors(false) call is repeated in resumeService before updates are
            // requested again.
            locationManager.lockIndoors(false);
            isRunning = true;
            // The listener is kept in a field so pauseService can remove it and resumeService can
            // register it again without rebuilding it.
            locationListener = new IALocationListener() {
                @Override
                public void onLocationChanged(IALocation location) {
                    WritableMap params = Arguments.createMap();
                    params.putDouble("lat", location.getLatitude());
                    params.putDouble("lng", location.getLongitude());
                    params.putDouble("accuracy", location.getAccuracy());
                    // The floor level is sent as a double, so floor 2 arrives in JavaScript as
                    // 2.0.
                    params.putDouble("z", location.getFloorLevel());
                    sendEvent(getReactApplicationContext(), "locationChanged", params);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    WritableMap params = Arguments.createMap();
                    String statusText = null;
                    switch (status) {
                        case IALocationManager.STATUS_AVAILABLE:
                            Log.d(TAG, "onStatusChanged: Available");
                            statusText = "available";
                            break;
                        case IALocationManager.STATUS_LIMITED:
                            Log.d(TAG, "onStatusChanged: Limited");
                            statusText = "limited";
                            break;
                        case IALocationManager.STATUS_OUT_OF_SERVICE:
                            Log.d(TAG, "onStatusChanged: Out of service");
                            statusText = "outOfService";
                            break;
                        case IALocationManager.STATUS_TEMPORARILY_UNAVAILABLE:
                            Log.d(TAG, "onStatusChanged: Temporarily unavailable");
                            statusText = "temporarilyUnavailable";
                            break;
                    }
                    // Unknown statuses are sent without a "status" entry
                    if (statusText != null) {
                        params.putString("status", statusText);
                    }
                    sendEvent(getReactApplicationContext(), "locationStatusChanged", params);
                }
            };
            // Updates begin with a default request. The listener fires only after this
            // registration.
            locationManager.requestLocationUpdates(
                    IALocationRequest.create(),
                    locationListener);
        });

    }

    @ReactMethod
    public void setLocation(double lat, double lng, float accuracy, int floor) {

        if(getCurrentActivity() == null) {
            return;
        }

        getCurrentActivity().runOnUiThread(() -> {
            // A paused service, or one that was never started, ignores the call.
            if( locationManager == null){
                return;
            }
            if( !isRunning ){
                return;
            }
            try {
                Log.d(TAG, "Set location for Indoor Atlas.");
                // The injected location carries the current wall-clock time in milliseconds.
                long now = System.currentTimeMillis();
                IALocation setLocation = new IALocation.Builder("com.alrirex.android.sdk.intent.extras.softUpdate")
                        .withLatitude(lat)
                        .withLongitude(lng)
                        .withAccuracy(accuracy)
                        .withTime(now)
                        .withFloorLevel(floor)
                        .build();
                locationManager.setLocation(setLocation);
            } catch (Exception e) {
                Log.e(TAG, "Error setting location for Indoor Atlas.");
            }
        });

    }

    @ReactMethod
    public void lockFloor(int floor) {

        if(getCurrentActivity() == null) {
            return;
        }

        getCurrentActivity().runOnUiThread(() -> {
            if( locationManager == null){
                return;
            }
            if( !isRunning ){
                return;
            }
            Log.d(TAG, "Locked floor to "+floor);
            locationManager.lockFloor(floor);
        });

    }

    @ReactMethod
    public void unLockFloor() {

        if(getCurrentActivity() == null) {
            return;
        }

        getCurrentActivity().runOnUiThread(() -> {
            if( locationManager == null){
                return;
            }
            if( !isRunning ){
                return;
            }
            Log.d(TAG, "Unlocked floor");
            locationManager.unlockFloor();
        });

    }

    @ReactMethod
    public void stopService() {

        if(getCurrentActivity() == null) {
            return;
        }

        // There is no isRunning check, so a paused manager is destroyed too. locationListener
        // stays set, but resumeService then returns early because the manager is null.
        getCurrentActivity().runOnUiThread(() -> {
            if( locationManager == null){
                return;
            }
            Log.d(TAG, "Stopping Indoor Atlas.");
            locationManager.destroy();
            locationManager = null;
            isRunning = false;
        });

    }

    @ReactMethod
    public void pauseService() {

        if(getCurrentActivity() == null) {
            return;
        }

        getCurrentActivity().runOnUiThread(() -> {
            if( locationManager == null){
                return;
            }
            if( !isRunning ){
                return;
            }
            Log.d(TAG, "Pause Indoor Atlas.");
            // Only the listener is removed. The manager is kept, so resumeService can register the
            // same listener on it again.
            locationManager.removeLocationUpdates(locationListener);
            isRunning = false;
        });
    }

    @ReactMethod
    public void resumeService() {

        if(getCurrentActivity() == null) {
            return;
        }

        getCurrentActivity().runOnUiThread(() -> {
            // Both fields come from initService. Without them there is nothing to resume.
            if( locationManager == null || locationListener == null ){
                return;
            }
            if( isRunning ){
                return;
            }
            Log.d(TAG, "Resume Indoor Atlas.");
            locationManager.lockIndoors(false);
            locationManager.requestLocationUpdates(IALocationRequest.create(), locationListener);
            isRunning = true;
        });
    }


    @ReactMethod
    public void getTraceId(Promise promise) {
        // Runs on the calling thread rather than the UI thread. The field is read once into a
        // local, so the null check and getExtraInfo use the same reference. JavaScript receives
        // null when no manager exists.
        IALocationManager manager = locationManager;
        if( manager != null){
            promise.resolve(manager.getExtraInfo().traceId);
        } else {
            promise.resolve(null);
        }
    }

    /**
     * Throws when there is no current activity. The grant result is not read here; the method only
     * marks that a request was made.
     */
    public void requestBluetoothPermission() {
        Activity activity = this.getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            throw new RuntimeException("No current activity to request bluetooth permissions");
        }
        ActivityCompat.requestPermissions(
                activity,
                new String[] {
                        BLUETOOTH_PERMISSION
                },
                BLUETOOTH_REQUEST_CODE);
        hasAskedToEnableBluetooth = true;
        Log.i(TAG, "Started bluetooth request");
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls
    }
}
