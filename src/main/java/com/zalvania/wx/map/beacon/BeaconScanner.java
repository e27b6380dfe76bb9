package com.zalvania.wx.map.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for iBeacon frames and hands the listener, about once a second, the beacons heard since
 * the last update: one entry per UUID, major and minor with its latest reading, strongest RSSI
 * first. Scan results and updates both run on the main looper.
 */
public class BeaconScanner {

    public static final int APPLE_COMPANY_ID = 0x004C;
    public static final ParcelUuid BATTERY_SERVICE = ParcelUuid.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final long UPDATE_INTERVAL = 1000;

    public Context context;
    public BeaconListener listener;
    public BluetoothLeScanner scanner;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Map<String, Beacon> heard = new LinkedHashMap<>();

    public BeaconScanner(Context context, BeaconListener listener){
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts nothing while already scanning, without an adapter or with Bluetooth off.
     */
    public void start(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(scanner != null || adapter == null || !adapter.isEnabled()){
            return;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if(leScanner == null){
            return;
        }
        leScanner.startScan(scanCallback);
        scanner = leScanner;
        handler.postDelayed(update, UPDATE_INTERVAL);
    }

    public void stop(){
        handler.removeCallbacks(update);
        heard.clear();
        if(scanner == null){
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scan is already gone while Bluetooth is switched off.
        if(adapter.isEnabled()){
            scanner.stopScan(scanCallback);
        }
        scanner = null;
    }

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Beacon beacon = parseBeacon(result);
            if(beacon != null){
                heard.put(beacon.getUuid() + ":" + beacon.getMajor() + ":" + beacon.getMinor(), beacon);
            }
        }
    };

    public final Runnable update = new Runnable() {
        @Override
        public void run() {
            List<Beacon> beacons = new ArrayList<>(heard.values());
            heard.clear();
            Collections.sort(beacons, (a, b) -> Integer.compare(b.getRssi(), a.getRssi()));
            listener.onUpdate(beacons);
            handler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    /**
     * Reads an iBeacon frame: manufacturer data of company 0x004C starting 0x02 0x15, then the
     * proximity UUID (16 bytes), major and minor (2 bytes each) and the measured power at 1 m.
     * Returns null for any other advertisement.
     */
    public static Beacon parseBeacon(ScanResult result){
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if(data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15){
            return null;
        }
        ByteBuffer frame = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(frame.getLong(), frame.getLong());
        int major = frame.getShort() & 0xFFFF;
        int minor = frame.getShort() & 0xFFFF;
        int measuredPower = frame.get();
        int rssi = result.getRssi();
        // Free-space path loss: the signal falls by 20 dB for each tenfold distance.
        double accuracy = Math.pow(10, (measuredPower - rssi) / 20.0);
        byte[] battery = record.getServiceData(BATTERY_SERVICE);
        int electricity = (battery != null && battery.length > 0) ? battery[0] & 0xFF : -1;
        return new Beacon(uuid, major, minor, rssi, accuracy, electricity);
    }
}
