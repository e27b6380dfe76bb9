/*
 * Bridges string method calls from a host channel to device services, and sends results back to a
 * web page as javascript: snippets. onMethodCall runs start, then dispatchCall parses a JSON
 * message with action, data, callback and delete keys. The message goes first to the web handler,
 * and otherwise to the Bluetooth, location, camera, GPS and BLE advertising methods. Replies go
 * through a ResultCallback that wraps a named window function, while heading, beacon and
 * Bluetooth-enable events go through the shared callback evaluator. start registers sensors and
 * resumes a requested GPS session; stop tears down beacons, sensors, GPS and advertising, and the
 * running flag guards both.
 */
package com.zalvania.wx.map.flutter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalvania.wx.map.beacon.Beacon;
import com.zalvania.wx.map.beacon.BeaconListener;
import com.zalvania.wx.map.beacon.BeaconScanner;
import com.zalvania.wx.map.ble.AdvertiseListener;
import com.zalvania.wx.map.ble.BleAdvertiser;
import com.zalvania.wx.map.v2.DefaultWebMessageHandler;
import com.zalvania.wx.map.v2.ResultCallback;
import com.zalvania.wx.map.v2.WebMessageHandler;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlutterMapBridge {

    public static final String TAG = "b";
    public GpsRetryHandler retryHandler;
    public LocationListener locationListener;
    public ResultCallback gpsCallback = null;
    public ResultCallback pendingCallback = null;
    public BeaconScanner beaconScanner;
    public LocationManager locationManager;
    public BleAdvertiser bleAdvertiser;
    public Context context;
    /**
     * Cap on beacons sent per update; 0 or a negative value means no cap, because the break in the
     * beacon loop needs maxBeacons > 0.
     */
    public int maxBeacons = 8;
    /**
     * A beacon must have rssi strictly above this to be reported; the first beacon at or below it
     * ends the list for that update.
     */
    public int rssiThreshold = -90;
    /**
     * 1 while started and 0 while stopped; start and stop return at once when the flag already has
     * their target value, so calling either twice has no further effect.
     */
    public int running = 0;

    public Sensor accelerometer;
    public Sensor magnetometer;
    public SensorManager sensorManager = null;

    /**
     * Last computed heading in degrees, written by the sensor listener and copied into every
     * beacon entry.
     */
    public double heading = 0;
    public float[] rotationMatrix = new float[9];
    public float[] orientation = new float[3];
    public float[] gravity = new float[3];
    public float[] geomagnetic = new float[3];
    public WebMessageHandler webHandler;

    public DecimalFormat preciseFormat = new DecimalFormat("0.000000");
    public DecimalFormat shortFormat = new DecimalFormat("0.0000");

    /**
     * Time of the latest GPS fix in ms; it stays 0 until a GPS fix arrives and nothing in this
     * class resets it, so the network filter stays on for the bridge's lifetime.
     */
    public long lastGpsTime = 0;

    /**
     * Answers the callback with "1001" if a location permission is missing (plus scan and connect
     * on API level S and later), "0" if an adapter exists and is enabled, and "1002" otherwise; a
     * null callback skips every check.
     */
    public final void checkBluetoothStatus(String action, Object data, ResultCallback callback){
        if(callback == null){
            return;
        }
        List<String> permissions2Request = new ArrayList<>();
        permissions2Request.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        permissions2Request.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissions2Request.add(android.Manifest.permission.BLUETOOTH_SCAN);
            permissions2Request.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        }
        List<String> missing = findMissingPermissions(permissions2Request);
        if(!missing.isEmpty()){
            callback.onResult("1001");
            return;
        }
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            callback.onResult("0");
        } else {
            callback.onResult("1002");
        }
    }

    /**
     * Empty hook called by enableBluetooth before onBluetoothEnabling; it is not final, so a
     * subclass may override it.
     */
    public void onBluetoothPrepare(){

    }

    public void onBluetoothEnabling(){

    }

    /**
     * Sends state 2 to window.on_app_ble_enable_callback when the device has no Bluetooth adapter
     * and 0 otherwise, without switching the adapter on, then starts the beacon scan in both
     * cases.
     */
    public final void enableBluetooth(){
        int state = 0;
        if(BluetoothAdapter.getDefaultAdapter() == null){
            state = 2;
        }
        onBluetoothPrepare();
        onBluetoothEnabling();
        callback.evaluateScript("javascript:window.on_app_ble_enable_callback && window.on_app_ble_enable_callback("+state+");");
        beaconScanner.start();

    }

    /**
     * A null evaluator is replaced by a new NoOpMessageSink, so this setter never leaves the field
     * null for later evaluateScript calls.
     */
    public void setCallback(WebViewEvaluator callback) {
        this.callback = callback;
        if(this.callback == null){
            this.callback = new NoOpMessageSink();
        }
    }

    /**
     * Main-looper handler: message 10, posted 6000 ms after a failed GPS start, stops and restarts
     * GPS on the owner; the beacon listener also posts its work here.
     */
    public class GpsRetryHandler extends Handler {

        /**
         * When this reference has been cleared, handleMessage returns without acting.
         */
        public final WeakReference<FlutterMapBridge> ownerRef;

        public GpsRetryHandler(Looper looper, FlutterMapBridge owner){
            super(looper);
            ownerRef = new WeakReference<>(owner);
        }

        /**
         * Drops a queued retry so that stopped GPS is not restarted later.
         */
        public void cancelRetry(){
            removeMessages(10);
        }

        public void scheduleRetry(){
            sendEmptyMessageDelayed(10, 6 * 1000);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FlutterMapBridge owner = ownerRef.get();
            if(owner == null){
                return;
            }
            if(msg.what == 10){
                owner.stopGps();
                owner.startGps();
            }
        }
    }

    /**
     * Field initializers, including the listeners and the callback evaluator, run before this
     * body, so initServices can pass them on; the handler is built before the beacon scanner that
     * reports to it.
     */
    public FlutterMapBridge(Context ctx){
        this.context = ctx;
        retryHandler = new GpsRetryHandler(Looper.getMainLooper(), this);
        initServices();
        init();
    }

    /**
     * Empty hook called last in the constructor, after all services exist.
     */
    public void init(){}

    /**
     * Returns the given permissions that the context has not been granted, in input order; an
     * empty list means all are granted.
     */
    public final List<String> findMissingPermissions(List<String> permissions){
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }

    /**
     * Same pattern as checkBluetoothStatus: "2001" for a missing location permission, "0" when the
     * GPS provider is enabled, and "2002" when it is disabled or no location service is returned.
     */
    public final void checkLocationStatus(String action, Object data, ResultCallback callback){
        if(callback == null){
            return;
        }
        List<String> permissions2Request = new ArrayList<>();
        permissions2Request.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        permissions2Request.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> missing = findMissingPermissions(permissions2Request);
        if(!missing.isEmpty()){
            callback.onResult("2001");
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callback.onResult("0");
        } else {
            callback.onResult("2002");
        }
    }

    /**
     * Opens the system details screen for this app's package; no result is sent to the callback.
     */
    public final void openAppSettings(String action, Object data, ResultCallback callback){
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null)));
    }

    /**
     * Runs start on every call, even for a null or unknown method, then passes only "zs.call" with
     * a String payload to dispatchCall; the return value tells the host whether the call was
     * handled.
     */
    public boolean onMethodCall(String methodName, Object objData) {
        start();
        if(methodName == null){
            return false;
        }
        if(methodName.equalsIgnoreCase("zs.call") && objData instanceof String){
            return dispatchCall((String) objData);
        }
        return false;
    }

    /**
     * Returns true when the message was consumed, including text that is not valid JSON, and false
     * for an empty action or an action no branch knows.
     */
    public final boolean dispatchCall(final String objData){
        if(webHandler != null && webHandler.handleRawMessage(objData)) {
            return true;
        }
        JSONObject msg = null;
        try {
            msg = new JSONObject(objData);
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
        String action = msg.optString("action", "").trim();
        // With "delete" true the generated script removes the window function after its first
        // call, so it acts as a one-shot callback.
        final boolean once = msg.optBoolean("delete", false);
        Object data = msg.opt("data");
        final String callbackName = msg.optString("callback", "").trim();
        if(TextUtils.isEmpty(action)){
            return false;
        }
        ResultCallback callback = null;
        if(!TextUtils.isEmpty(callbackName)) {
            final String callbackKey = toJsStringContent(callbackName);
            // Built only when a callback name is given; otherwise every branch receives null and
            // sends no reply.
            callback = new ResultCallback(){
                @Override
                public void onResult(String result) {
                    if(result == null){
                        result = "";
                    }
                    // URLEncoder output has no quote or backslash, so the result cannot end the
                    // '...' literal it is placed in. Its '+' for a space becomes %20, which
                    // decodeURIComponent turns back into a space.
                    try {
                        result = URLEncoder.encode(result, "UTF-8").replace("+", "%20");
                    } catch (Exception ex){
                    }
                    // Example: result "a b" with key cb and once false gives javascript:try
                    // {window['cb'](decodeURIComponent('a%20b'));} catch(e) {}.
                    String fmt = "javascript:try {" +
                            "window['"+callbackKey+"'](decodeURIComponent('"+result+"'));";
                    if(once){
                        fmt += "delete window['"+callbackKey+"'];";
                    }
                    fmt += "} catch(e) {}";
                    // Reads the bridge's current evaluator at reply time, so a later setCallback
                    // changes where pending replies go.
                    FlutterMapBridge.this.callback.evaluateScript(fmt);
                }
            };
        }
        // The web handler gets each parsed action first; the built-in branches run only if it
        // declines.
        if(webHandler != null && webHandler.handleAction(action, data, callback)) {
            return true;
        }
        if(action.equalsIgnoreCase("share")){
            // optString reads "data" as text, so an object payload reaches share as its JSON
            // string.
            share(msg.optString("data", null));
        } else if(action.equalsIgnoreCase("detail")){
            showDetail(msg.optString("data", null));
        } else if(action.equalsIgnoreCase("bleEnable")){
            enableBluetooth();
        } else if(action.equalsIgnoreCase("startSearchBeacons")){
            beaconScanner.start();
        } else if(action.equalsIgnoreCase("stopSearchBeacons")){
            beaconScanner.stop();
        } else if(action.equalsIgnoreCase("onLocationServiceStatus")){
            checkLocationStatus(action, data, callback);
        } else if(action.equalsIgnoreCase("onBluetoothServiceStatus")) {
            checkBluetoothStatus(action, data, callback);
        } else if(action.equalsIgnoreCase("openSetting")) {
            openAppSettings(action, data, callback);
        } else if(action.equalsIgnoreCase("openCamera")){
            openCamera();
        } else if(action.equalsIgnoreCase("closeCamera")) {
            closeCamera();
        } else if(action.equalsIgnoreCase("startGps")) {
            // Stored before starting, so fixes go to this caller; a repeat startGps swaps in the
            // new callback while the existing listener keeps running.
            gpsCallback = callback;
            startGps();
        } else if(action.equalsIgnoreCase("stopGps")) {
            // Cleared first, so a later start does not resume GPS and the listener has no one to
            // report to.
            gpsCallback = null;
            stopGps();
        } else if(action.equalsIgnoreCase("startAdvertising")) {
            startAdvertising(action, data, callback);
        } else if(action.equalsIgnoreCase("stopAdvertising")) {
            stopAdvertising(action, data, callback);
        }
        else {
            return false;
        }
        return true;
    }

    private static String toJsStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public final void share(String data){
        if(webHandler != null) {
            webHandler.onShare(data);
        }
    }

    public final void showDetail(String data){
        if(webHandler != null) {
            webHandler.onDetail(data);
        }
    }

    /**
     * Sends {"code":..,"msg":..} as a JSON string, e.g. code 0 and msg success give
     * {"code":0,"msg":"success"}; a null callback does nothing.
     */
    public final void replyWithCode(ResultCallback callback, int code, String msg){
        if(callback == null){
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
        } catch(Exception ex){
        }
        callback.onResult(result.toString());
    }

    /**
     * A running advertisement is stopped first, even when the data is rejected; a valid request
     * stores the callback, and bleListener answers it on success or failure.
     */
    public final void startAdvertising(String action, Object data, ResultCallback callback){
        bleAdvertiser.stop();
        if(!(data instanceof JSONObject)){
            replyWithCode(callback, -100, "data is not JSONObject!");
            return;
        }
        pendingCallback = callback;
        bleAdvertiser.advertise((JSONObject) data);
    }

    /**
     * Clearing pendingCallback means an advertiser result that arrives after the stop is not
     * reported.
     */
    public final void stopAdvertising(String action, Object data, ResultCallback callback){
        bleAdvertiser.stop();
        pendingCallback = null;
    }

    public final void openCamera(){
        onOpenCamera();
    }

    public Camera camera;

    /**
     * Opens the device's first back-facing camera and holds it; a camera already held is kept.
     */
    public final void onOpenCamera(){
        if(camera == null){
            camera = Camera.open();
        }
    }

    public final void closeCamera(){
        releaseCamera();
    }

    /**
     * Nulling the field lets the next onOpenCamera open a new camera.
     */
    public final void releaseCamera(){
        if(camera != null){
            camera.release();
            camera = null;
        }
    }

    /**
     * Evaluator the callback field starts with; setCallback builds a new sink rather than reusing
     * this one.
     */
    public final WebViewEvaluator defaultCallback = new NoOpMessageSink();
    public WebViewEvaluator callback = defaultCallback;

    /**
     * Called from the constructor; beaconListener and bleListener are field initializers and are
     * already set here.
     */
    public final void initServices(){
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        beaconScanner = new BeaconScanner(context, beaconListener);
        bleAdvertiser = new BleAdvertiser(context);
        bleAdvertiser.setListener(bleListener);
        webHandler = new DefaultWebMessageHandler(context);
    }

    /**
     * Acts on the first call after construction or stop; GPS is resumed only when a startGps
     * request is still recorded in gpsCallback.
     */
    public void start(){
        if(running == 1){
            return;
        }
        running = 1;
        registerSensors();
        if(this.gpsCallback != null) {
            startGps();
        }
    }

    /**
     * One listener covers both sensors at game rate; a missing sensor is skipped, and its vector
     * then keeps its initial zeros.
     */
    public final void registerSensors(){
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if (magnetometer != null) {
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * 启动GPS定位
     */
    public void startGps() {
        // Only one listener is registered at a time; a second call while it exists returns, so a
        // restart has to go through stopGps first.
        if(this.locationListener != null){
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                long timeMillis = Calendar.getInstance().getTimeInMillis();
                // Once a GPS fix has arrived, network fixes are ignored
                if(location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)){
                    lastGpsTime = timeMillis;
                } else {
                    if(lastGpsTime > 0){
                        return;
                    }
                }
                if(gpsCallback != null){
                    try {
                        JSONObject data = new JSONObject();
                        JSONObject coords = new JSONObject();
                        coords.put("longitude", location.getLongitude());
                        coords.put("latitude", location.getLatitude());
                        coords.put("speed", location.getSpeed());
                        coords.put("accuracy", location.getAccuracy());
                        coords.put("heading", location.getBearing());
                        data.put("coords", coords);
                        gpsCallback.onResult(data.toString());
                        Log.d(TAG, data.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    if (gpsCallback != null) {
                        restartGps();
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Both providers share the listener; a failure on the network provider is only logged,
        // while a GPS failure schedules a retry.
        ArrayList<String> ps = new ArrayList<>();
        ps.add(LocationManager.GPS_PROVIDER);
        ps.add(LocationManager.NETWORK_PROVIDER);
        boolean gpsStartFailed = false;
        for (String p : ps){
            try {
                // Minimum time interval between location updates in milliseconds, in this case, we set it to 1000ms (1 second).
                int MIN_TIME_BW_UPDATES = 1000;
                // Minimum distance interval between location updates in meters, in this case, 0 (any distance change triggers an update).
                int MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
                locationManager.requestLocationUpdates(p, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
            } catch (Exception ex){
                ex.printStackTrace();
                if(p.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    gpsStartFailed = true;
                }
            }
        }
        if(gpsStartFailed){
            Log.d(TAG, "GPS Start Failed，Retry after 10 second！");
            // The retry runs stopGps and then startGps, which removes the network registration and
            // registers both providers again.
            retryHandler.scheduleRetry();
        }
    }

    /**
     * Used when the GPS provider is switched back on, so that it is registered again from scratch.
     */
    public final void restartGps(){
        stopGps();
        startGps();
    }

    /**
     * 结束扫描
     */
    public void stop() {
        if(running == 0) {
            return;
        }
        running = 0;
        stopBeaconScan();
        unregisterSensors();
        stopGps();
        bleAdvertiser.stop();
    }

    public final void unregisterSensors(){
        if(sensorManager != null){
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Retries are cancelled only while a listener exists; a failed start still assigns the
     * listener, so its pending retry is cancelled here.
     */
    public void stopGps(){
        if(this.locationListener != null) {
            retryHandler.cancelRetry();
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    public final void stopBeaconScan(){
        beaconScanner.stop();
    }

    public SensorEventListener sensorListener = new SensorEventListener() {

        public DecimalFormat headingFormat = new DecimalFormat("0.0000");

        public long lastUpdateTime = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each sensor type updates its own vector, and the matrix below is rebuilt on
                // every event from the latest of both.
                gravity = event.values;
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values;
            }
            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Convert radian angles to degrees
            orientation[0] = (float) Math.toDegrees(orientation[0]);
            orientation[1] = (float) Math.toDegrees(orientation[1]);
            orientation[2] = (float) Math.toDegrees(orientation[2]);
            // Heading is azimuth minus roll in degrees; e.g. azimuth 90 and roll 10 give 80, sent
            // as 80.0000.
            heading = orientation[0] - orientation[2];
            long now = Calendar.getInstance().getTimeInMillis();
            // Sends to the page at most once per 100 ms, although the heading is recomputed on
            // every event.
            if(now - lastUpdateTime >= 100){
                lastUpdateTime = now;
                callback.evaluateScript("javascript:window.on_app_heading_callback && window.on_app_heading_callback("+headingFormat.format(heading)+");");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public BeaconListener beaconListener = new BeaconListener() {
        @Override
        public void onUpdate(final List beacons) {
            // Posted to the main looper, so the JSON building and evaluateScript run on the main
            // thread whatever thread the scanner reports from.
            retryHandler.post(new Runnable() {
                @Override
                public void run() {
                    String strH = shortFormat.format(heading);
                    try {
                        JSONObject msg = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (Beacon beacon : (List<Beacon>) beacons) {
                            // With threshold -90, rssi -70 is added, 0 or above is skipped, and
                            // -95 ends the loop, so no beacon after it is sent.
                            if (beacon.getRssi() > rssiThreshold) {
                                if (beacon.getRssi() >= 0) {
                                    continue;
                                }
                                JSONObject obj = new JSONObject();
                                obj.put("uuid", beacon.getUuid().toString());
                                obj.put("major", String.valueOf(beacon.getMajor()));
                                obj.put("minor", String.valueOf(beacon.getMinor()));
                                obj.put("rssi", String.valueOf(beacon.getRssi()));
                                obj.put("accuracy", preciseFormat.format(beacon.getAccuracy()));
                                obj.put("heading", strH);
                                // proximity is the fixed text "1", and heading is the same value
                                // for every beacon in one update.
                                obj.put("proximity", "1");
                                obj.put("electricity", beacon.getElectricity());
                                array.put(obj);
                                // With maxBeacons 8 the array stops at eight entries.
                                if ((maxBeacons > 0) && (array.length() >= maxBeacons)) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        msg.put("beacons", array);
                        callback.evaluateScript("javascript:window.on_zalvania_beacon_search && window.on_zalvania_beacon_search(" + msg.toString() + ");");
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };

    /**
     * Both results go to the callback stored by startAdvertising; after stopAdvertising it is
     * null, and replyWithCode drops them.
     */
    public AdvertiseListener bleListener = new AdvertiseListener() {

        @Override
        public void onSuccess() {
            replyWithCode(pendingCallback, 0, "success");
        }

        @Override
        public void onFailure(int errorCode, String msg) {
            replyWithCode(pendingCallback, errorCode, msg);
        }
    };

    public AdvertiseCallback advertiseCallback = null;

}
