/*
 * Pairs the advertising payload and settings built by the request parser so that one call can
 * return both; the fields are public and also have getters.
 */
package com.zalvania.wx.map.ble;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;

public class AdvertiseRequest {

    public AdvertiseData advertiseData;
    public AdvertiseSettings advertiseSettings;

    public AdvertiseRequest(AdvertiseData advertiseData, AdvertiseSettings advertiseSettings){
        this.advertiseData=advertiseData;
        this.advertiseSettings=advertiseSettings;
    }

    public AdvertiseData getAdvertiseData() {
        return advertiseData;
    }

    public AdvertiseSettings getAdvertiseSettings() {
        return advertiseSettings;
    }
}
