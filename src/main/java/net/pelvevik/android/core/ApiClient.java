/*
 * Talks to a remote HTTP API for the SDK: fetch methods GET JSON through requestWithAuth and turn
 * it into Settings, Surface, GeoZone, Beacon or ServerStatus objects, and send methods POST JSON
 * through postWithAuth or postArray. Every request passes through sendGet or postWithToken, which
 * time the call and hand a response header and the round-trip delay to the TimeHandler.
 * Authentication takes a token from the TokenProvider; a 401 reply is closed and the request is
 * retried once with a refreshed token. fetchSettings also rewrites three upload flags held on the
 * instance, and one of them gates the two batch upload methods. All HTTP calls are synchronous, so
 * these methods block the calling thread.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {

    /**
     * Content type used for every POST body built in postWithToken; it is parsed once and shared
     * by all instances.
     */
    private static final MediaType mediaTypeJson = MediaType.parse(BeaconBatteryLevel.decode(""));
    /**
     * One OkHttpClient with builder defaults, shared by all ApiClient instances so they reuse its
     * connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().build();

    /**
     * The collaborators are set once in the constructor; context is used only to look up the
     * device id and the Wi-Fi service.
     */
    private final Context context;
    private final String appKey;
    private final DeviceIdentity deviceIdentity;
    /**
     * Receives a response header and network delay from every request, and supplies the local
     * timestamp stored in ServerStatus.
     */
    private final TimeHandler timeHandler;
    /**
     * getToken is used for the first attempt of each request and refreshToken only after a 401
     * reply.
     */
    private final TokenProvider tokenProvider;

    /**
     * These flags start as true, so uploads happen before any settings have been fetched;
     * fetchSettings overwrites all three on success.
     */
    private boolean sendRawData = true;
    private boolean sendPositionData = true;
    private boolean sendBeaconBatteryLevel = true;

    /**
     * Only stores references; no network work happens until a public method is called.
     */
    ApiClient(
            final Context context,
            final TokenProvider tokenProvider,
            final String appKey,
            final TimeHandler timeHandler,
            final DeviceIdentity deviceIdentity) {

        this.context = context;
        this.appKey = appKey;
        this.timeHandler = timeHandler;
        this.deviceIdentity = deviceIdentity;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Reads settings with an authenticated GET and returns them, or null on any failure. As a side
     * effect it updates the upload flags before returning, so later batch sends follow the new
     * settings.
     */
    public Settings fetchSettings() {
        try {
            final Response response = requestWithAuth(EventManager.decode(""));
            // The null check must come first, because requestWithAuth returns null when no token
            // is available.
            if (response != null && response.code() == 200 && response.body() != null) {
                // string() reads the whole body into memory; closing the response afterwards
                // releases the connection.
                final JSONObject json = new JSONObject(response.body().string());
                response.close();

                // The beacon section is optional. When it is absent, both UUID lists stay empty
                // and the numeric values taken from it are passed to Settings as null.
                final JSONObject responseBeaconJson = json.has(BeaconBatteryLevel.decode("")) ?
                        json.getJSONObject(EventManager.decode("")) :
                        null;

                final JSONArray beaconUuidsJson = (responseBeaconJson != null && responseBeaconJson.has(BeaconBatteryLevel.decode(""))) ?
                        responseBeaconJson.getJSONArray(EventManager.decode("")) :
                        null;
                // The list is never null, only empty, so Settings always gets a list.
                final List<String> beaconUuids = new ArrayList<>();
                if (beaconUuidsJson != null) {
                    for (int i = 0; i < beaconUuidsJson.length(); i++) {
                        beaconUuids.add(beaconUuidsJson.getString(i));
                    }
                }

                final JSONArray surfaceUuidsJson = (responseBeaconJson != null && responseBeaconJson.has(BeaconBatteryLevel.decode(""))) ?
                        responseBeaconJson.getJSONArray(EventManager.decode("")) :
                        null;

                final List<String> surfaceUuids = new ArrayList<>();
                if (surfaceUuidsJson != null) {
                    for (int i = 0; i < surfaceUuidsJson.length(); i++) {
                        surfaceUuids.add(surfaceUuidsJson.getString(i));
                    }
                }

                // This object is required: getJSONObject throws JSONException when it is missing,
                // the catch below handles it, and the whole call returns null.
                final JSONObject advertBeaconJson = json.getJSONObject(BeaconBatteryLevel.decode(""));
                final boolean advertEnabled = advertBeaconJson.getBoolean(EventManager.decode(""));
                // Optional values are passed as boxed nulls rather than defaults, so Settings can
                // tell an absent value from a real one. The two advertisement integers are read
                // only when advertEnabled is true.
                final Settings settings = new Settings(
                        appKey,
                        beaconUuids,
                        surfaceUuids,
                        responseBeaconJson == null ? null : responseBeaconJson.getLong(BeaconBatteryLevel.decode("")),
                        responseBeaconJson == null ? null : responseBeaconJson.getLong(EventManager.decode("")),
                        json.has(BeaconBatteryLevel.decode("")) ? json.getBoolean(EventManager.decode("")) : null,
                        json.has(BeaconBatteryLevel.decode("")) ? json.getBoolean(EventManager.decode("")) : null,
                        json.has(BeaconBatteryLevel.decode("")) ? json.getBoolean(EventManager.decode("")) : null,
                        (responseBeaconJson != null && responseBeaconJson.has(BeaconBatteryLevel.decode(""))) ? responseBeaconJson.getDouble(EventManager.decode("")) : null,
                        json.getBoolean(BeaconBatteryLevel.decode("")),
                        advertEnabled,
                        advertEnabled ? advertBeaconJson.getJSONObject(EventManager.decode("")).getInt(BeaconBatteryLevel.decode("")) : null,
                        advertEnabled ? advertBeaconJson.getJSONObject(EventManager.decode("")).getInt(BeaconBatteryLevel.decode("")) : null,
                        (responseBeaconJson != null && responseBeaconJson.has(EventManager.decode(""))) ? responseBeaconJson.getInt(BeaconBatteryLevel.decode("")) : null,
                        (responseBeaconJson != null && responseBeaconJson.has(EventManager.decode(""))) ? responseBeaconJson.getInt(BeaconBatteryLevel.decode("")) : null);

                // Store the send raw data value as true if it hasn't been set in the Settings or if it's true, otherwise false
                sendRawData = (settings.getSendRawData() == null || settings.getSendRawData());
                // Same rule as above: a null or true setting gives true, and only an explicit
                // false turns the upload off. For example, Boolean.FALSE gives false and null
                // gives true.
                sendPositionData = (settings.getSendPositionData() == null || settings.getSendPositionData());
                sendBeaconBatteryLevel = (settings.getSendBeaconBatteryLevel() == null || settings.getSendBeaconBatteryLevel());

                return settings;
            } else {
                // This branch covers a missing token, a non-200 code and a missing body. The
                // response is closed to free the connection, and execution falls through to return
                // null.
                Log.e(BeaconBatteryLevel.decode(""),
                        EventManager.decode(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and turns into a null result: IOException from the call, or
            // JSONException from a missing required key or a wrong type.
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""), ex);
        }
        return null;
    }

    /**
     * GETs a JSON array and maps each element to a Surface. Returns a list, which is empty for an
     * empty array, or null on any failure.
     */
    public List<Surface> fetchSurfaces() {
        try {
            final Response response = requestWithAuth(EventManager.decode(""));
            if (response != null && response.code() == 200 && response.body() != null) {

                final String body = response.body().string();
                JSONArray json = new JSONArray(body);
                response.close();

                final List<Surface> surfaces =  new ArrayList<>();

                // An exception in any one element leaves the loop through the outer catch, so the
                // caller gets null, not a partial list.
                for (int x = 0; x < json.length(); x++) {
                    final JSONObject object = json.getJSONObject(x);

                    final String surfaceUuid = object.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode(""));
                    final String name = object.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode(""));
                    // Each optional value is checked on the outer object, then read as a string
                    // from a nested object and parsed; a NumberFormatException also reaches the
                    // outer catch. Longitude and latitude default to 0 when absent.
                    final double longitude = object.has(BeaconBatteryLevel.decode("")) ? Double.parseDouble(object.getJSONObject(EventManager.decode("")).getString(BeaconBatteryLevel.decode(""))) : 0;
                    final double latitude = object.has(EventManager.decode("")) ? Double.parseDouble(object.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode(""))) : 0;
                    final Integer priority = object.has(BeaconBatteryLevel.decode("")) ? Integer.parseInt(object.getJSONObject(EventManager.decode("")).getString(BeaconBatteryLevel.decode(""))) : null;
                    final boolean indoor = object.has(EventManager.decode("")) &&
                            object.getJSONObject(BeaconBatteryLevel.decode("")).getBoolean(EventManager.decode(""));
                    // Altitude and accuracy default to 1, not null, when absent.
                    final Double altitude = object.has(BeaconBatteryLevel.decode("")) ? Double.parseDouble(object.getJSONObject(EventManager.decode("")).getString(BeaconBatteryLevel.decode(""))) : 1;
                    final Double accuracy = object.has(EventManager.decode("")) ? Double.parseDouble(object.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode(""))) : 1;
                    // Falls back to a fixed default string when the value is absent.
                    final String uuidString = object.has(BeaconBatteryLevel.decode("")) ? object.getJSONObject(EventManager.decode("")).getString(BeaconBatteryLevel.decode("")) : EventManager.decode("");
                    // Floor, enabled and the four corner coordinates that follow stay null when
                    // absent.
                    final Integer floor = object.has(BeaconBatteryLevel.decode("")) ? Integer.parseInt(object.getJSONObject(EventManager.decode("")).getString(BeaconBatteryLevel.decode(""))) : null;
                    final Integer enabled = object.has(EventManager.decode("")) ? Integer.parseInt(object.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode(""))) : null;
                    final Double tlbx = object.has(BeaconBatteryLevel.decode("")) ? Double.parseDouble(object.getJSONObject(EventManager.decode("")).getString(BeaconBatteryLevel.decode(""))) : null;
                    final Double tlby = object.has(EventManager.decode("")) ? Double.parseDouble(object.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode(""))) : null;
                    final Double brbx = object.has(BeaconBatteryLevel.decode("")) ? Double.parseDouble(object.getJSONObject(EventManager.decode("")).getString(BeaconBatteryLevel.decode(""))) : null;
                    final Double brby = object.has(EventManager.decode("")) ? Double.parseDouble(object.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode(""))) : null;


                    // The client's appKey is attached to every surface.
                    final Surface surface = new Surface(
                            surfaceUuid, name, longitude, latitude, appKey, priority, indoor, altitude, accuracy, uuidString, floor, enabled, tlbx, tlby, brbx, brby
                    );
                    surfaces.add(surface);
                }
                return surfaces;
            } else {
                Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception ex) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""), ex);
        }
        return null;
    }

    /**
     * POSTs a fixed field plus source, key and value as one JSON object, and returns one string
     * field of the JSON reply. Returns null on a non-200 code, a missing token or any exception.
     */
    public String postStringFields(String source, String key, String value) {
        final JSONObject json = new JSONObject();
        try {
            json.put(BeaconBatteryLevel.decode(""), EventManager.decode(""));
            json.put(BeaconBatteryLevel.decode(""), source);
            json.put(EventManager.decode(""), key);
            json.put(BeaconBatteryLevel.decode(""), value);

            // Null here means no token was available; the check below treats that the same as a
            // failed reply.
            final Response response = postWithAuth(EventManager.decode(""), json);

            if (response != null && response.code() == 200 && response.body() != null) {
                JSONObject jsonResponse = new JSONObject(response.body().string());
                final String surfaceUuid = jsonResponse.getString(EventManager.decode(""));
                response.close();
                return surfaceUuid;
            } else {
                Log.e(BeaconBatteryLevel.decode(""), "");
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception ex) {
            Log.e(BeaconBatteryLevel.decode(""), "", ex);
        }
        return null;
    }

    /**
     * Returns null without any network call when there is no token. After a 401 the first response
     * is closed before the retry, so its connection is freed. Only one retry is made, and the
     * second response is returned whatever its code, so callers still check the code.
     */
    private Response requestWithAuth(final String path) throws IOException {
        final String token = tokenProvider.getToken();
        if (token == null) {
            return null;
        }

        // An IOException from sendGet goes up to the calling fetch method's catch.
        Response response = sendGet(path, token);
        if (response.code() == 401) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""));
            response.close();
            response = sendGet(path, tokenProvider.refreshToken());
        }
        return response;
    }

    /**
     * GETs a JSON object that wraps an array and maps each element to a GeoZone. Every field is
     * read with a required getter, so one missing key makes the whole call return null.
     */
    public List<GeoZone> fetchGeoZones() {
        try {
            final Response response = requestWithAuth(BeaconBatteryLevel.decode(""));
            if (response != null && response.code() == 200 && response.body() != null) {

                JSONObject json = new JSONObject(response.body().string());
                JSONArray surfaces = json.getJSONArray(EventManager.decode(""));
                response.close();

                final List<GeoZone> zones =  new ArrayList<>();

                for (int x = 0; x < surfaces.length(); x++) {
                    final JSONObject object = surfaces.getJSONObject(x);

                    final String surfaceUuid = object.getString(BeaconBatteryLevel.decode(""));
                    final double longitude = object.getDouble(EventManager.decode(""));
                    final double latitude = object.getDouble(BeaconBatteryLevel.decode(""));
                    final int longLength = object.getInt(EventManager.decode(""));
                    final int latLength = object.getInt(BeaconBatteryLevel.decode(""));

                    zones.add(new GeoZone(surfaceUuid, appKey, longitude, latitude, longLength, latLength));
                }
                return zones;
            } else {
                Log.e(EventManager.decode(""), BeaconBatteryLevel.decode(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception ex) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""), ex);
        }
        return null;
    }

    /**
     * Runs only when the battery-level flag is on. Each entry becomes one string made from the
     * device id, the entry's string form and the appKey, and entries are posted in chunks of 500.
     * For example, 1,203 entries give posts of 500, 500 and 203. The results of postArray are
     * ignored, so a failure is only logged.
     */
    public void sendBeaconsLastSeen(List<BeaconLastSeen> lastSeenList) {
        if (sendBeaconBatteryLevel) {
            final String deviceId = deviceIdentity.getDeviceId(context);
            int index = 0;
            JSONArray jsonUpdates = new JSONArray();
            // Entries are posted in batches of 500
            for (BeaconLastSeen lastSeen : lastSeenList) {
                jsonUpdates.put(deviceId + BeaconBatteryLevel.decode("") + lastSeen + EventManager.decode("") + appKey);
                index++;
                if (index == 500) {
                    postArray(BeaconBatteryLevel.decode(""), jsonUpdates);
                    jsonUpdates = new JSONArray();
                    index = 0;
                }
            }

            // Posts the remainder. This is an empty array when the list is empty or its size is an
            // exact multiple of 500.
            postArray(EventManager.decode(""), jsonUpdates);
        }
    }

    /**
     * Sends two POSTs in a fixed order, a structured session object and then one combined string,
     * and returns true only when both get a 200. A null or empty device id returns false before
     * any request. An exception during the first POST skips the second, and the method returns
     * false.
     */
    public boolean sendSessionInfo(String pushToken, String hid) {
        final String deviceId = deviceIdentity.getDeviceId(context);

        if (deviceId == null || deviceId.equalsIgnoreCase("")) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""));
            return false;
        }

        boolean success1 = false;
        boolean success2 = false;

        try {
            final JSONObject sessionJson = new JSONObject();
            sessionJson.put(BeaconBatteryLevel.decode(""), appKey);
            sessionJson.put(EventManager.decode(""), deviceId);
            sessionJson.put(BeaconBatteryLevel.decode(""), pushToken);
            sessionJson.put(EventManager.decode(""), hid);

            final Response response = postWithAuth(BeaconBatteryLevel.decode(""), sessionJson);
            // A null response means no token was available; it counts as a failure, and the log
            // then shows the text "null".
            success1 = (response != null && response.code() == 200);
            if (!success1) {
                Log.e(EventManager.decode(""), BeaconBatteryLevel.decode("") + response);
            }

            if (response != null) {
                response.close();
            }

            final JSONObject combinedJson = new JSONObject();
            // The combined payload is a single field that joins the device id, push token, hid and
            // appKey with fixed separators.
            combinedJson.put(EventManager.decode(""), deviceId + BeaconBatteryLevel.decode("") + pushToken + EventManager.decode("") + hid + BeaconBatteryLevel.decode("") + appKey);

            final Response combinedResponse = postWithAuth(EventManager.decode(""), combinedJson);
            success2 = (combinedResponse != null && combinedResponse.code() == 200);

            if (!success2) {
                Log.e(BeaconBatteryLevel.decode(""), EventManager.decode("") + combinedResponse);
            }

            if (combinedResponse != null) {
                combinedResponse.close();
            }
        } catch (JSONException e) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""), e);
        } catch (IOException e) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""), e);
        }

        return success1 && success2;
    }

    /**
     * POSTs the device id and, when one is available, the Wi-Fi BSSID, then builds a ServerStatus
     * from three required reply fields. Returns null on a non-200 reply, a missing token, or an
     * IOException or JSONException.
     */
    public ServerStatus fetchServerStatus() {
        try {
            final JSONObject requestJson = new JSONObject();
            final String deviceId = deviceIdentity.getDeviceId(context);

            requestJson.put(BeaconBatteryLevel.decode(""), deviceId);

            final String bssid = getBssid();

            // The key is left out entirely when getBssid returns null.
            if (bssid != null) {
                requestJson.put(EventManager.decode(""), bssid);
            }

            final Response response = postWithAuth(BeaconBatteryLevel.decode(""), requestJson);

            if (response != null && response.code() == 200 && response.body() != null) {
                final JSONObject responseJson = new JSONObject(response.body().string());
                // The success path closes the response here and returns, so the close further down
                // runs only on the failure path.
                response.close();
                final boolean backgroundService = responseJson.getBoolean(EventManager.decode(""));
                final boolean positionService = responseJson.getBoolean(BeaconBatteryLevel.decode(""));
                final int epoch = responseJson.getInt(EventManager.decode(""));
                // The timestamp is local time from timeHandler, read after postWithToken has
                // already passed this response's header to it.
                final long timestamp = timeHandler.getCurrentTime();
                return new ServerStatus(epoch, backgroundService, positionService, timestamp);
            } else {
                Log.e(EventManager.decode(""), BeaconBatteryLevel.decode(""));
            }
            if (response != null) {
                response.close();
            }
        } catch (IOException | JSONException e) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""), e);
        }
        return null;
    }

    /**
     * GETs a JSON array of beacons. An element with an unknown type name is skipped; an element
     * without a type key defaults to IBEACON.
     */
    public List<Beacon> fetchBeacons() {
        try {
            final Response response = requestWithAuth(BeaconBatteryLevel.decode(""));
            if (response != null && response.code() == 200 && response.body() != null) {
                final JSONArray json = new JSONArray(response.body().string());
                response.close();

                final List<Beacon> beaconList = new ArrayList<>();
                for (int x = 0; x < json.length(); x++) {
                    JSONObject curObject = json.getJSONObject(x);

                    // A missing outer key gives a null string. The nested read sits outside the
                    // inner try blocks, so a JSONException here makes the whole call return null.
                    final String beaconTypeString = curObject.has(EventManager.decode("")) ? curObject.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode("")) : null;
                    BeaconType beaconType;
                    try {
                        // Enum.valueOf throws NullPointerException for a null name and
                        // IllegalArgumentException for an unknown one; the two catches rely on
                        // that difference.
                        beaconType = BeaconType.valueOf(beaconTypeString);
                    } catch (IllegalArgumentException iae) {
                        Log.w(BeaconBatteryLevel.decode(""), EventManager.decode(""));
                        continue;
                    } catch (NullPointerException ne) {
                        Log.w(BeaconBatteryLevel.decode(""), EventManager.decode(""));
                        beaconType = BeaconType.IBEACON;
                    }

                    // Only a JSONException skips a single beacon. A NumberFormatException from
                    // parseInt reaches the outer catch, and the whole call returns null.
                    try {
                        final Beacon beacon = new Beacon(curObject.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode("")),
                                curObject.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode("")),
                                curObject.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode("")),
                                Integer.parseInt(curObject.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode(""))),
                                curObject.getJSONObject(BeaconBatteryLevel.decode("")).getString(EventManager.decode("")),
                                beaconType);
                        beaconList.add(beacon);
                    } catch (JSONException ex) {
                        Log.w(BeaconBatteryLevel.decode(""), EventManager.decode(""));
                    }
                }
                return beaconList;
            } else {
                Log.e(EventManager.decode(""), BeaconBatteryLevel.decode(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception ex) {
            Log.e(EventManager.decode(""), BeaconBatteryLevel.decode(""), ex);
        }
        return null;
    }

    /**
     * Builds the URL by joining a fixed prefix with the endpoint and sends the token in a header.
     * The call runs synchronously through the Firebase Performance wrapper, so it is traced.
     */
    private Response sendGet(String endpoint, final String jwt) throws IOException {
        final Request request = new Request.Builder()
                .url(BeaconBatteryLevel.decode("") + endpoint)
                .header(EventManager.decode(""), jwt)
                .build();
        // elapsedRealtime is monotonic, so the delay is not changed by wall-clock adjustments. For
        // example, start 10,000 ms and end 10,240 ms give a networkDelay of 240.
        final long start = SystemClock.elapsedRealtime();
        final Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        final long end = SystemClock.elapsedRealtime();
        final long networkDelay = end - start;
        // OkHttp's header() returns null when the header is absent, so processAPITime may receive
        // null.
        timeHandler.processAPITime(response.header(BeaconBatteryLevel.decode("")), networkDelay);
        return response;
    }

    /**
     * The POST counterpart of sendGet: it serialises the JSON object as the body and times the
     * call and reports it in the same way.
     */
    private Response postWithToken(final String endpoint, final JSONObject json, final String jwt)
            throws IOException {

        final RequestBody body = RequestBody.create(json.toString(), mediaTypeJson);
        final Request request = new Request.Builder()
                .url(EventManager.decode("") + endpoint)
                .header(BeaconBatteryLevel.decode(""), jwt)
                .post(body)
                .build();

        final long start = SystemClock.elapsedRealtime();
        final Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        final long end = SystemClock.elapsedRealtime();
        final long networkDelay = end - start;
        timeHandler.processAPITime(response.header(EventManager.decode("")), networkDelay);
        return response;
    }

    /**
     * Same flow as requestWithAuth: null when there is no token, and one retry with a refreshed
     * token after a 401.
     */
    private Response postWithAuth(final String endpoint, final JSONObject json)
            throws IOException {
        final String token = tokenProvider.getToken();
        if (token == null) {
            return null;
        }

        Response response = postWithToken(endpoint, json, token);
        if (response.code() == 401) {
            Log.e(EventManager.decode(""), BeaconBatteryLevel.decode(""));
            response.close();
            response = postWithToken(endpoint, json, tokenProvider.refreshToken());
        }
        return response;
    }

    /**
     * Same chunking of 500 and the same flag gate as sendBeaconsLastSeen, applied to battery-level
     * entries; failures are only logged.
     */
    public void sendBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        if (sendBeaconBatteryLevel) {
            final String deviceId = deviceIdentity.getDeviceId(context);
            int i = 0;
            JSONArray jsonUpdates = new JSONArray();
            // Entries are posted in batches of 500
            for (BeaconBatteryLevel beaconBatteryLevel : beaconBatteryLevels) {
                jsonUpdates.put(deviceId + BeaconBatteryLevel.decode("") + beaconBatteryLevel + EventManager.decode("") + appKey);
                i++;

                if (i == 500) {
                    postArray(BeaconBatteryLevel.decode(""), jsonUpdates);
                    jsonUpdates = new JSONArray();
                    i = 0;
                }
            }

            postArray(EventManager.decode(""), jsonUpdates);
        }
    }

    /**
     * Posts one batch and returns the sequence numbers of the items sent, but only if the post
     * succeeded. For example, items with sequence numbers 7, 8 and 9 give [7, 8, 9] on a 200 reply
     * and an empty list otherwise. The upload flags do not gate this method.
     */
    List<Integer> buildSequenceArray(List<? extends SequencedItem> sensorList, final String api) {
        final String deviceId = deviceIdentity.getDeviceId(context);

        final List<Integer> sequences = new ArrayList<>();
        // Lists larger than one batch are rejected without sending
        if (sensorList.size() > 500) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""));
            return sequences;
        }
        final JSONArray json = new JSONArray();
        for (SequencedItem item : sensorList) {
            json.put(deviceId + BeaconBatteryLevel.decode("") + item + EventManager.decode("") + appKey);
            sequences.add(item.getSequenceNumber());
        }
        // Clearing on failure tells the caller that no item was confirmed. An empty input list
        // returns an empty list either way.
        if (!postArray(api, json)) {
            sequences.clear();
        }
        return sequences;
    }

    /**
     * Wraps the array in an object under a single key and reports true only for a 200 reply with a
     * body. The body is never read. The finally block closes the response on every path, including
     * success, and any exception becomes false.
     */
    private boolean postArray(final String endpoint, final JSONArray jsonArray) {
        Response response = null;
        try {
            final JSONObject json = new JSONObject();
            json.put(BeaconBatteryLevel.decode(""), jsonArray);
            response = postWithAuth(endpoint, json);

            if (response != null && response.code() == 200 && response.body() != null) {
                return true;
            } else {
                Log.e(EventManager.decode(""), BeaconBatteryLevel.decode("") + endpoint);
            }
        } catch (Exception ex) {
            Log.e(EventManager.decode(""), BeaconBatteryLevel.decode("") + endpoint, ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return false;
    }

    /**
     * Looks up WifiManager through the application context and returns the BSSID of the current
     * connection. Any exception, such as a missing service, is logged and gives null; the Android
     * call itself may also return null when there is no connection.
     */
    private String getBssid() {
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getApplicationContext()
                    .getSystemService(EventManager.decode(""));
            return wifiManager.getConnectionInfo().getBSSID();
        } catch (Exception ex) {
            Log.e(BeaconBatteryLevel.decode(""), EventManager.decode(""), ex);
            return null;
        }
    }

}
