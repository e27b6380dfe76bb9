/*
 * Drives FlutterMapBridge through its zs.call channel with JSON strings and checks what comes out:
 * the javascript: scripts handed to the callback list, the intents it starts and the system
 * services it holds. setUp gives each test a fresh activity and bridge. Between calls, tests
 * change permissions, location providers, sensors and the adapter through Robolectric shadows to
 * see which status code each state yields. lastResult unwraps the decodeURIComponent call that the
 * bridge builds around a result for callback cb.
 */
package com.zalvania.wx.map.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FlutterMapBridgeTest {

    private Activity activity;
    private FlutterMapBridge bridge;
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new FlutterMapBridge(activity);
        // The bridge's scripts are collected instead of being run in a page; tests read the last
        // one.
        bridge.setCallback(scripts::add);
    }

    private boolean call(String json) {
        return bridge.onMethodCall("zs.call", json);
    }

    /** The result that the last script hands to the page's callback "cb", decoded as decodeURIComponent does. */
    private String lastResult() throws Exception {
        String script = scripts.get(scripts.size() - 1);
        String prefix = "javascript:try {window['cb'](decodeURIComponent('";
        assertTrue(script, script.startsWith(prefix));
        // Rewriting '+' as %2B first keeps URLDecoder from turning it into a space, matching
        // decodeURIComponent.
        return URLDecoder.decode(script.substring(prefix.length(), script.indexOf("'));")).replace("+", "%2B"), "UTF-8");
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void dispatchRoutesActionsAndCallsTheNamedCallback() {
        assertEquals(0, bridge.running);
        assertTrue(call("{\"action\":\"onLocationServiceStatus\",\"callback\":\"my cb\",\"delete\":true}"));
        assertEquals(1, bridge.running);
        assertEquals("javascript:try {window['my\\u0020cb'](decodeURIComponent('2001'));"
                + "delete window['my\\u0020cb'];} catch(e) {}", scripts.get(0));
        // Without delete, the callback stays on window for later results.
        assertTrue(call("{\"action\":\"onLocationServiceStatus\",\"callback\":\"cb\"}"));
        assertEquals("javascript:try {window['cb'](decodeURIComponent('2001'));} catch(e) {}", scripts.get(1));

        // Text that is not JSON still returns true yet emits no script; blank or unknown actions
        // and any other method name, null included, return false. The script count of 2 confirms
        // that none of these calls wrote anything.
        assertTrue(call("not json"));
        assertFalse(call("{\"action\":\"  \",\"callback\":\"cb\"}"));
        assertFalse(call("{\"action\":\"noSuchAction\",\"callback\":\"cb\"}"));
        assertFalse(bridge.onMethodCall("other.call", "{\"action\":\"onLocationServiceStatus\",\"callback\":\"cb\"}"));
        assertFalse(bridge.onMethodCall(null, null));
        assertEquals(2, scripts.size());
    }

    @Test
    public void shareAndDetailStartTheirIntents() {
        assertTrue(call("{\"action\":\"share\",\"data\":\"hello page\"}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello page", send.getStringExtra(Intent.EXTRA_TEXT));
        // Object data is passed on as its JSON text, {"id":7}.
        assertTrue(call("{\"action\":\"share\",\"data\":{\"id\":7}}"));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("{\"id\":7}", send.getStringExtra(Intent.EXTRA_TEXT));

        // The URL in data becomes the intent's data unchanged, query string included.
        assertTrue(call("{\"action\":\"detail\",\"data\":\"https://example.com/a?b=1\"}"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a?b=1", view.getDataString());
    }

    @Test
    public void locationStatusReportsPermissionAndProvider() throws Exception {
        String status = "{\"action\":\"onLocationServiceStatus\",\"callback\":\"cb\"}";
        // No location permission gives 2001; granting both location permissions gives 0; with
        // those permissions but the GPS provider off, the result is 2002.
        call(status);
        assertEquals("2001", lastResult());
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        call(status);
        assertEquals("0", lastResult());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call(status);
        assertEquals("2002", lastResult());
    }

    @Test
    public void bluetoothStatusReportsPermissionsAndAdapter() throws Exception {
        String status = "{\"action\":\"onBluetoothServiceStatus\",\"callback\":\"cb\"}";
        // Location and scan permissions without BLUETOOTH_CONNECT give 1001; adding connect while
        // the adapter is still off gives 1002; enabling the adapter gives 0.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN);
        call(status);
        assertEquals("1001", lastResult());
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        call(status);
        assertEquals("1002", lastResult());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        call(status);
        assertEquals("0", lastResult());
    }

    @Test
    public void openSettingStartsThisAppsDetailsScreen() {
        assertTrue(call("{\"action\":\"openSetting\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's own package, so the settings screen opens for it.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    /**
     * Only latitude varies between fixes; idling delivers the simulated location to the bridge's
     * listener.
     */
    private void fix(LocationManager lm, String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(113.25);
        location.setSpeed(1.5f);
        location.setAccuracy(4f);
        location.setBearing(90f);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsFixesReachTheCallbackUntilStopped() throws Exception {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(call("{\"action\":\"startGps\",\"callback\":\"cb\"}"));
        // A network fix is reported while no GPS fix has arrived yet.
        fix(lm, LocationManager.NETWORK_PROVIDER, 22.5);
        // Each fix reaches cb as JSON whose coords hold the location's latitude, longitude, speed,
        // accuracy and its bearing as heading.
        JSONObject coords = new JSONObject(lastResult()).getJSONObject("coords");
        assertEquals(22.5, coords.getDouble("latitude"), 1e-9);
        assertEquals(113.25, coords.getDouble("longitude"), 1e-9);
        assertEquals(1.5, coords.getDouble("speed"), 1e-6);
        assertEquals(4, coords.getDouble("accuracy"), 1e-6);
        assertEquals(90, coords.getDouble("heading"), 1e-6);

        fix(lm, LocationManager.GPS_PROVIDER, 23.0);
        assertEquals(23.0, new JSONObject(lastResult()).getJSONObject("coords").getDouble("latitude"), 1e-9);
        // count marks the number of scripts after the first GPS fix; it must not grow from here
        // on.
        int count = scripts.size();
        fix(lm, LocationManager.NETWORK_PROVIDER, 24.0);
        assertEquals("network fixes are ignored after a GPS fix", count, scripts.size());

        // After stopGps even a GPS fix produces nothing.
        assertTrue(call("{\"action\":\"stopGps\"}"));
        fix(lm, LocationManager.GPS_PROVIDER, 25.0);
        assertEquals(count, scripts.size());
    }

    @Test
    public void sensorEventsGiveTheHeadingAtMostEvery100ms() throws Exception {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetometer);
        call("{\"action\":\"stopGps\"}");

        // An accelerometer event alone produces no script; the heading first appears once a
        // magnetometer reading joins it.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
        // Flat, with magnetic north along the device's x axis: the top points west.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{20f, 0f, -40f}).build());
        assertEquals(1, scripts.size());
        // Sleeping past 100 ms lets the next event through; per the test name, an event arriving
        // within that time of the last script is skipped.
        Thread.sleep(110);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{20f, 0f, -40f}).build());
        assertEquals(2, scripts.size());
        // The heading is written with four decimals, giving -90.0000 for this reading.
        assertEquals("javascript:window.on_app_heading_callback && window.on_app_heading_callback(-90.0000);",
                scripts.get(1));
    }

    @Test
    public void openCameraHoldsTheCameraAndCloseCameraReleasesIt() {
        assertTrue(call("{\"action\":\"openCamera\"}"));
        Camera camera = bridge.camera;
        assertNotNull(camera);
        // A second openCamera keeps the camera already held instead of opening another.
        call("{\"action\":\"openCamera\"}");
        assertSame(camera, bridge.camera);
        // closeCamera releases the camera and clears the field, so a later openCamera starts from
        // null.
        assertTrue(call("{\"action\":\"closeCamera\"}"));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(bridge.camera);
    }
}
