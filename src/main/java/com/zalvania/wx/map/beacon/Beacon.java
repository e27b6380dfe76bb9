package com.zalvania.wx.map.beacon;

import java.util.UUID;

/**
 * One iBeacon reading. accuracy is the estimated distance in metres; electricity is the battery
 * level in percent, or -1 when the advertisement carries none.
 */
public class Beacon {

    public UUID uuid;
    public int major;
    public int minor;
    public int rssi;
    public double accuracy;
    public int electricity;

    public Beacon(UUID uuid, int major, int minor, int rssi, double accuracy, int electricity){
        this.uuid=uuid;
        this.major=major;
        this.minor=minor;
        this.rssi=rssi;
        this.accuracy=accuracy;
        this.electricity=electricity;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public int getElectricity() {
        return electricity;
    }
}
