/*
 * Checks the beacon path end to end. Page actions sent through FlutterMapBridge start and stop the
 * BLE scan, and fake iBeacon scan results are pushed straight into the registered ScanCallbacks.
 * The once-a-second update then arrives as an on_zalvania_beacon_search script whose JSON is
 * parsed and checked. Time moves only when a test advances the paused main looper, so each update
 * fires at the point a test asks for it.
 */
package com.zalvania.wx.map.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import com.zalvania.wx.map.flutter.FlutterMapBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconSearchTest {

    /**
     * Fixed start of each beacon update script, checked by nextUpdate before the argument is
     * parsed.
     */
    private static final String SEARCH = "javascript:window.on_zalvania_beacon_search && window.on_zalvania_beacon_search(";

    private BluetoothAdapter adapter;
    private FlutterMapBridge bridge;
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled for every test; the first test turns it off itself to check the
        // disabled path.
        shadowOf(adapter).setEnabled(true);
        bridge = new FlutterMapBridge(Robolectric.buildActivity(Activity.class).setup().get());
        // Each script the bridge emits is appended, so nextUpdate reads the newest one from the
        // end.
        bridge.setCallback(scripts::add);
    }

    /**
     * Read fresh each time from the adapter, whose shadow tracks the callbacks added by startScan
     * and removed by stopScan.
     */
    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    /** An advertisement with an iBeacon frame and, when battery >= 0, Battery Service data. */
    private static byte[] iBeacon(int major, int minor, int battery) {
        // The leading three bytes plus the 27-byte head fill 30 bytes; when present, the five-byte
        // battery block occupies offsets 30 to 34.
        byte[] raw = new byte[battery >= 0 ? 35 : 30];
        // major and minor are written high byte first, matching the big-endian getShort reads in
        // BeaconScanner.parseBeacon; major 1 becomes 0x00 0x01.
        byte[] head = {0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xFD, (byte) 0xA5, 0x06, (byte) 0x93, (byte) 0xA4, (byte) 0xE2, 0x4F, (byte) 0xB1,
                (byte) 0xAF, (byte) 0xCF, (byte) 0xC6, (byte) 0xEB, 0x07, 0x64, 0x78, 0x25,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) 0xC5};
        raw[0] = 0x02; raw[1] = 0x01; raw[2] = 0x06;
        System.arraycopy(head, 0, raw, 3, head.length);
        if (battery >= 0) {
            // Service data under BATTERY_SERVICE whose first byte parseBeacon reads as
            // electricity; a battery of -1 skips this block, so electricity comes back as -1.
            byte[] service = {0x04, 0x16, 0x0F, 0x18, (byte) battery};
            System.arraycopy(service, 0, raw, 30, service.length);
        }
        return raw;
    }

    private void hear(byte[] raw, int rssi) {
        // Every result comes from the same address; BeaconScanner keys readings by UUID, major and
        // minor, so the address plays no part.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:BB"),
                ScanRecord.parseFromBytes(raw), rssi, SystemClock.elapsedRealtimeNanos());
        // Delivers straight to each callback registered on the shadow scanner, so nothing is heard
        // unless a scan was started.
        for (ScanCallback cb : shadowOf(scanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private JSONArray nextUpdate() throws Exception {
        // Advancing the paused clock by one second fires the update runnable, which is posted
        // UPDATE_INTERVAL (1000 ms) after start or after the previous update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String script = scripts.get(scripts.size() - 1);
        assertTrue(script, script.startsWith(SEARCH));
        // Dropping SEARCH and the last two characters, the closing ");", leaves the JSON object
        // whose beacons array is returned.
        return new JSONObject(script.substring(SEARCH.length(), script.length() - 2)).getJSONArray("beacons");
    }

    @Test
    public void bleEnableReportsTheAdapterAndStartsTheScan() {
        // With the adapter off, bleEnable still answers the page but registers no scan; enabling
        // the adapter and repeating the action registers exactly one callback.
        shadowOf(adapter).setEnabled(false);
        assertTrue(bridge.onMethodCall("zs.call", "{\"action\":\"bleEnable\"}"));
        assertEquals("javascript:window.on_app_ble_enable_callback && window.on_app_ble_enable_callback(0);", scripts.get(0));
        assertTrue("no scan while Bluetooth is off", shadowOf(scanner()).getScanCallbacks().isEmpty());
        shadowOf(adapter).setEnabled(true);
        bridge.onMethodCall("zs.call", "{\"action\":\"bleEnable\"}");
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
    }

    @Test
    public void beaconsReachThePageStrongestFirstFilteredAndCapped() throws Exception {
        // startSearchBeacons returns true and starts the scan that hear() feeds.
        assertTrue(bridge.onMethodCall("zs.call", "{\"action\":\"startSearchBeacons\"}"));
        hear(iBeacon(1, 1, 87), -80);
        // Same UUID, major and minor as the line above, so this -60 reading replaces the -80 one
        // in the scanner's map.
        hear(iBeacon(1, 1, 87), -60);
        // At -95 dBm this beacon is missing from the update below, which holds only minors 1 and
        // 3.
        hear(iBeacon(1, 2, -1), -95);
        hear(iBeacon(1, 3, -1), -70);
        // This manufacturer data for 0x004C does not start with 0x02 0x15 and is shorter than 23
        // bytes, so parseBeacon returns null and it is never counted.
        hear(new byte[]{0x02, 0x01, 0x06, 0x05, (byte) 0xFF, 0x4C, 0x00, 0x10, 0x02}, -40);
        JSONArray beacons = nextUpdate();
        // Two entries, ordered by RSSI: minor 1 at -60 first, then minor 3 at -70.
        assertEquals(2, beacons.length());
        JSONObject first = beacons.getJSONObject(0);
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", first.getString("uuid"));
        assertEquals("1", first.getString("major"));
        assertEquals("1", first.getString("minor"));
        assertEquals("-60", first.getString("rssi"));
        // measured power -59 dBm at 1 m, heard at -60 dBm
        assertEquals("1.122018", first.getString("accuracy"));
        assertEquals("1", first.getString("proximity"));
        assertEquals(87, first.getInt("electricity"));
        assertEquals("0.0000", first.getString("heading"));
        assertEquals("3", beacons.getJSONObject(1).getString("minor"));
        assertEquals(-1, beacons.getJSONObject(1).getInt("electricity"));

        // Ten beacons from -60 down to -69 dBm are heard but only eight reach the page, so the
        // bridge caps each update at eight.
        for (int minor = 10; minor < 20; minor++) {
            hear(iBeacon(2, minor, -1), -50 - minor);
        }
        assertEquals(8, nextUpdate().length());
        // The update runnable clears the heard map, so an update with no new results is empty.
        assertEquals("only beacons heard since the last update", 0, nextUpdate().length());
    }

    @Test
    public void stopSearchBeaconsEndsTheScanAndTheUpdates() throws Exception {
        bridge.onMethodCall("zs.call", "{\"action\":\"startSearchBeacons\"}");
        // stopSearchBeacons removes the scan callback and the pending update, so three idle
        // seconds produce no script.
        assertTrue(bridge.onMethodCall("zs.call", "{\"action\":\"stopSearchBeacons\"}"));
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(scripts.isEmpty());

        bridge.onMethodCall("zs.call", "{\"action\":\"startSearchBeacons\"}");
        // bridge.stop() ends a running beacon scan just as stopSearchBeacons does.
        bridge.stop();
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
    }
}
