/*
 * Tests the BLE advertising actions of FlutterMapBridge. JSON advertise requests go in through
 * zs.call, and the shadow advertiser records what was started. Each result comes back as a JSON
 * string for page callback cb, which setUp decodes into results. Every error path is checked to
 * leave the advertisement request count at 0, and stopping is checked to discard a result still
 * queued on the main looper.
 */
package com.zalvania.wx.map.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Looper;
import android.os.ParcelUuid;

import com.zalvania.wx.map.flutter.FlutterMapBridge;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {

    /**
     * A connectable request for the 16-bit service UUID 180F plus two manufacturer bytes for
     * 0x004C at high power; tests derive bad variants from it by text replacement.
     */
    private static final String REQUEST = "{\"advertiseRequest\":{\"connectable\":true,\"serviceUuids\":[\"180F\"],"
            + "\"manufacturerData\":[{\"manufacturerId\":\"0x004C\",\"manufacturerSpecificData\":[\"1A\",\"FF\"]}]},"
            + "\"powerLevel\":\"high\"}";

    private Activity activity;
    private FlutterMapBridge bridge;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Advertising is allowed and the adapter on for each test, so the error test can switch
        // one off at a time.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bridge = new FlutterMapBridge(activity);
        bridge.setCallback(script -> {
            // The result sits between this prefix and the "'));" that closes the
            // decodeURIComponent call.
            String prefix = "javascript:try {window['cb'](decodeURIComponent('";
            // URLDecoder would turn '+' into a space, so each '+' is first rewritten as %2B, which
            // decodes back to '+'.
            try {
                // decodeURIComponent leaves a '+' as it is.
                results.add(URLDecoder.decode(script.substring(prefix.length(), script.indexOf("'));"))
                        .replace("+", "%2B"), "UTF-8"));
            } catch (Exception e) {
                // A malformed script fails the test instead of being skipped.
                throw new AssertionError(e);
            }
        });
    }

    private BluetoothLeAdvertiser advertiser() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
    }

    private String advertise(String data) {
        assertTrue(bridge.onMethodCall("zs.call", "{\"action\":\"startAdvertising\",\"callback\":\"cb\",\"data\":" + data + "}"));
        // The advertise callback arrives through the main looper, so the last result reflects this
        // call only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    @Test
    public void startAdvertisingSendsTheRequestAndReportsSuccess() {
        assertEquals("{\"code\":0,\"msg\":\"success\"}", advertise(REQUEST));
        assertEquals(1, shadowOf(advertiser()).getAdvertisementRequestCount());
        AdvertiseData data = shadowOf(advertiser()).getLastAdvertisingData();
        // The four-character UUID is placed into the Bluetooth base UUID, giving
        // 0000180F-0000-1000-8000-00805f9b34fb.
        assertEquals(Collections.singletonList(ParcelUuid.fromString("0000180F-0000-1000-8000-00805f9b34fb")), data.getServiceUuids());
        // The hex strings "1A" and "FF" become the bytes 0x1A and 0xFF under key 0x004C.
        assertArrayEquals(new byte[]{0x1A, (byte) 0xFF}, data.getManufacturerSpecificData().get(0x004C));
        // The settings are read from the bridge's advertiser: powerLevel high gives TX_POWER_HIGH
        // together with low-latency mode, and connectable carries over.
        AdvertiseSettings settings = bridge.bleAdvertiser.advertiseSettings;
        assertEquals(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, settings.getMode());
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, settings.getTxPowerLevel());
        assertTrue(settings.isConnectable());
    }

    @Test
    public void startAdvertisingErrorsLeaveNothingAdvertising() {
        // A string in place of an object, then a three-character UUID, are both refused with code
        // -100 before anything is advertised.
        assertEquals("{\"code\":-100,\"msg\":\"data is not JSONObject!\"}", advertise("\"text\""));
        assertEquals("{\"code\":-100,\"msg\":\"serviceUuid must be 4 characters long!\"}",
                advertise(REQUEST.replace("180F", "18F")));
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());

        // One "00" plus thirty more bytes make 31 bytes of manufacturer data. The request checks
        // accept it, the id without 0x included, and the failure comes from the advertiser's start
        // with error 1, which is AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE.
        StringBuilder big = new StringBuilder("{\"advertiseRequest\":{\"manufacturerData\":[{\"manufacturerId\":\"4C\",\"manufacturerSpecificData\":[\"00\"");
        for (int i = 0; i < 30; i++) {
            big.append(",\"0").append(i % 10).append('"');
        }
        assertEquals("{\"code\":4,\"msg\":\"StartFailure: 1\"}", advertise(big + "]}]}}"));
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());

        // Adapter off gives -102; with the adapter back on, a denied BLUETOOTH_ADVERTISE gives
        // -101.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("{\"code\":-102,\"msg\":\"Bluetooth is not enabled!\"}", advertise(REQUEST));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        assertEquals("{\"code\":-101,\"msg\":\"BLUETOOTH_ADVERTISE permission is not granted!\"}", advertise(REQUEST));
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void stopAdvertisingStopsAndDropsLaterResults() {
        advertise(REQUEST);
        // stopAdvertising removes the running advertisement, so the request count drops back to 0.
        assertTrue(bridge.onMethodCall("zs.call", "{\"action\":\"stopAdvertising\"}"));
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());

        bridge.onMethodCall("zs.call", "{\"action\":\"startAdvertising\",\"callback\":\"cb\",\"data\":" + REQUEST + "}");
        // Stopping before the looper runs leaves the start's success queued; results still holds
        // only the entry from the first advertise, which shows the queued result is dropped.
        bridge.onMethodCall("zs.call", "{\"action\":\"stopAdvertising\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }
}
