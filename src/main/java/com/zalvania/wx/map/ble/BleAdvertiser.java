/*
 * Turns a JSON request into Android BLE advertising and reports the outcome to one
 * AdvertiseListener. advertise stops any current advertising, parses the JSON through
 * parseAdvertiseRequest, stores the payload and settings, and calls startAdvertising.
 * startAdvertising checks the adapter, the LE advertiser and, on Android 12 and later, the
 * BLUETOOTH_ADVERTISE permission before it starts. The callback created for each start is kept in
 * a field so stopAdvertising can pass that same object to the platform stop call. Results from the
 * local checks and from the platform callback both go through notifyListener, where code 0 means
 * success and any other code is a failure.
 */
package com.zalvania.wx.map.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleAdvertiser {

    /**
     * Main-looper handler that holds its owner only weakly, so queued messages do not keep the
     * advertiser alive; a message that arrives after the owner is collected is dropped.
     */
    public static class MainThreadHandler extends Handler{

        /**
         * Message code for a restart; restartAdvertising removes any still queued so that a
         * restart does not run twice.
         */
        private static final int WHAT_RESTART=1;

        public final WeakReference<BleAdvertiser> owner;

        public MainThreadHandler(BleAdvertiser owner){
            super(Looper.getMainLooper());
            this.owner=new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BleAdvertiser advertiser=owner.get();
            if(advertiser==null){
                return;
            }
            switch (msg.what){
                case WHAT_RESTART:
                    handleRestartMessage(advertiser);
                    break;
            }
        }
    }

    public Context context;
    public final MainThreadHandler handler;
    /**
     * Last successfully parsed payload and settings; startAdvertising does nothing while either is
     * null, and a failed parse leaves the previous pair in place.
     */
    public AdvertiseData advertiseData;
    public AdvertiseSettings advertiseSettings;
    /**
     * Callback of the advertising started last, or null once stopAdvertising has run; the platform
     * needs this same object to stop that advertising.
     */
    public AdvertiseCallback callback;

    public AdvertiseListener listener;

    public BleAdvertiser(Context context){
        this.context=context;
        handler=new MainThreadHandler(this);
    }

    /**
     * Lets the anonymous callback route platform results through notifyListener.
     */
    public static void forwardStatus(BleAdvertiser instance,int errorCode,String errorMessage){
        instance.notifyListener(errorCode, errorMessage);
    }

    public static void handleRestartMessage(BleAdvertiser instance){
        instance.restartAdvertising();
    }

    /**
     * Restarts with the stored payload and settings; pending restart messages are removed first so
     * a queued one cannot trigger a second restart right after.
     */
    public final void restartAdvertising(){
        handler.removeMessages(MainThreadHandler.WHAT_RESTART);
        stopAdvertising();
        startAdvertising();
    }

    public final void startAdvertising(){
        // Returns without notifying the listener when no request has been parsed yet.
        if(advertiseData == null || advertiseSettings == null){
            return;
        }
        BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // The local checks use negative codes: -102 for no adapter or Bluetooth off, -103 for no
        // LE advertiser, and -101 for a missing permission on Android 12 and later.
        if(bluetoothAdapter==null||!bluetoothAdapter.isEnabled()){
            notifyListener(-102,"Bluetooth is not enabled!");
            return;
        }
        BluetoothLeAdvertiser bluetoothLeAdvertise=bluetoothAdapter.getBluetoothLeAdvertiser();
        if(bluetoothLeAdvertise==null){
            notifyListener(-103,"The current device does not support Bluetooth broadcasting!");
            return;
        }
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
            if(context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)!= PackageManager.PERMISSION_GRANTED){
                notifyListener(-101,"BLUETOOTH_ADVERTISE permission is not granted!");
                return;
            }
        }
        // The callback is stored before the start call so a later stopAdvertising can stop this
        // advertising.
        callback=createAdvertiseCallback();
        bluetoothLeAdvertise.startAdvertising(advertiseSettings, advertiseData, callback);
    }

    public final void stopAdvertising(){
        if(callback!=null){
            // The field is cleared before the checks below, so a second call does nothing even
            // when this one returns early.
            AdvertiseCallback tmp=callback;
            callback=null;
            BluetoothLeAdvertiser bluetoothLeAdvertise=BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            // The advertiser is unavailable while Bluetooth is switched off
            if(bluetoothLeAdvertise==null){
                return;
            }
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                // Without the permission the stop call is skipped quietly, and the callback has
                // already been dropped.
                if(context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)!=PackageManager.PERMISSION_GRANTED){
                    return;
                }
            }
            bluetoothLeAdvertise.stopAdvertising(tmp);
        }
    }

    public final AdvertiseCallback createAdvertiseCallback(){
        return new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                // A platform start failure is reported as code 4 with the platform code in the
                // message, e.g. platform code 1 gives "StartFailure: 1".
                super.onStartFailure(errorCode);
                forwardStatus(BleAdvertiser.this, 4,
                            "StartFailure: "+errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                forwardStatus(BleAdvertiser.this,0,"Success");
            }
        };
    }

    /**
     * Code 0 goes to onSuccess and any other code, negative local codes included, goes to
     * onFailure; with no listener the result is dropped.
     */
    public final void notifyListener(int errorCode,String errorMessage){
        if(listener==null){
            return;
        }
        if(errorCode==0){
            listener.onSuccess();
        }else{
            listener.onFailure(errorCode,errorMessage);
        }
    }

    public void setListener(AdvertiseListener listener){
        this.listener=listener;
    }

    /**
     * Any current advertising is stopped before parsing, so a bad request still ends the old
     * advertising; a parse error is reported as -100 with the exception's message.
     */
    public void advertise(JSONObject data){
        stop();
        AdvertiseRequest advertiseRequest;
        try {
            advertiseRequest=parseAdvertiseRequest(data);
        }catch (Exception e){
            notifyListener(-100,e.getMessage());
            return;
        }
        advertiseData=advertiseRequest.getAdvertiseData();
        advertiseSettings=advertiseRequest.getAdvertiseSettings();
        startAdvertising();
    }

    public void stop(){
        stopAdvertising();
    }

    /**
     * Expects data shaped like {advertiseRequest:{connectable, serviceUuids, manufacturerData},
     * powerLevel}; powerLevel is read from the outer object, not from advertiseRequest. Throws
     * IllegalArgumentException for null data, a missing advertiseRequest, or a service UUID that
     * is not 4 characters or not valid.
     */
    public static AdvertiseRequest parseAdvertiseRequest(JSONObject data){
        AdvertiseSettings.Builder advertiseSettingsBuilder=new AdvertiseSettings.Builder();
        if(data==null){
            throw new IllegalArgumentException("data is null!");
        }
        JSONObject advertiseRequest=data.optJSONObject("advertiseRequest");
        if(advertiseRequest==null){
            throw new IllegalArgumentException("advertiseRequest is null!");
        }
        // Connectable unless the request sets it to false.
        advertiseSettingsBuilder.setConnectable(advertiseRequest.optBoolean("connectable",true));
        AdvertiseData.Builder advertiseDataBuilder=new AdvertiseData.Builder();
        JSONArray serviceUuids=advertiseRequest.optJSONArray("serviceUuids");
        if(serviceUuids!=null){
            for(int i=0;i<serviceUuids.length();i++){
                // Blank or missing entries are skipped; other entries are trimmed and upper-cased
                // before the length check.
                String serviceUuid=serviceUuids.optString(i,"");
                serviceUuid=serviceUuid.trim().toUpperCase();
                if(TextUtils.isEmpty(serviceUuid)){
                    continue;
                }
                if(serviceUuid.length()!=4){
                    throw new IllegalArgumentException("serviceUuid must be 4 characters long!");
                }
                // The 4-character short UUID is placed into the Bluetooth base UUID, e.g. "180d"
                // becomes 0000180D-0000-1000-8000-00805f9b34fb; characters that are not hex make
                // fromString fail, which is reported as an invalid UUID.
                String formatUuid=String.format("0000%S-0000-1000-8000-00805f9b34fb",serviceUuid);
                try {
                    advertiseDataBuilder.addServiceUuid(ParcelUuid.fromString(formatUuid));
                }catch (Exception e){
                    throw new IllegalArgumentException("serviceUuid is invalid!");
                }
            }
        }
        JSONArray manufacturerData=advertiseRequest.optJSONArray("manufacturerData");
        if(manufacturerData!=null){
            for(int i=0;i<manufacturerData.length();i++){
                JSONObject manufacturer=manufacturerData.optJSONObject(i);
                if(manufacturer==null){
                    continue;
                }
                // The id is read as hex after removing 0x or 0X, e.g. "0x004C" gives 76; a missing
                // or unparseable id falls back to 0.
                String manufacturerId=manufacturer.optString("manufacturerId");
                int manufacturerIdInt=0;
                try{
                    manufacturerIdInt=Integer.parseInt(manufacturerId.replace("0x","")
                            .replace("0X",""),16);
                }catch (Exception e){
                    manufacturerIdInt=0;
                }
                JSONArray msd=manufacturer.optJSONArray("manufacturerSpecificData");
                // An entry without manufacturerSpecificData adds nothing, not even its id.
                if(msd!=null){
                    byte[] msdBytes=new byte[msd.length()];
                    for(int j=0;j<msd.length();j++){
                        // A parsed value above FF keeps only its low 8 bits through the byte cast
                        // below, e.g. "1FF" (511) is stored as 0xFF.
                        byte b=0;
                        try{
                            // Each entry is read as hex, e.g. "1A" becomes 26 and "FF" becomes
                            // 0xFF. An entry that cannot be parsed is stored as 0, so the array
                            // length is kept.
                            b=(byte)Integer.parseInt(msd.getString(j),16);
                        }catch (Exception e){
                        }
                        msdBytes[j]=b;
                    }
                    advertiseDataBuilder.addManufacturerData(manufacturerIdInt,msdBytes);
                }
            }
        }
        AdvertiseData advertiseDataObject=advertiseDataBuilder.build();
        String powerLevel=data.optString("powerLevel","");
        // Matching is case-insensitive; a missing or unrecognized level falls to the balanced mode
        // with medium power.
        if(powerLevel.equalsIgnoreCase("high")){
            advertiseSettingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            advertiseSettingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        }else if(powerLevel.equalsIgnoreCase("low")){
            advertiseSettingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
            advertiseSettingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
        }else{
            advertiseSettingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
            advertiseSettingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
        }
        return new AdvertiseRequest(advertiseDataObject,advertiseSettingsBuilder.build());
    }
}
