/*
 * Receives either a success signal or a failure code with a message.
 */
package com.zalvania.wx.map.ble;

public interface AdvertiseListener {

    void onSuccess();
    void onFailure(int errorCode,String errorMessage);

}
