package com.zalvania.wx.map.beacon;

import java.util.List;

public interface BeaconListener {

    /**
     * beacons holds Beacon entries, strongest RSSI first.
     */
    void onUpdate(List beacons);

}
