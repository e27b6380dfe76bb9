package com.zalvania.wx.map.v2;

/**
 * Receives the result of one action, to be handed back to the page.
 */
public interface ResultCallback {

    void onResult(String result);

}
