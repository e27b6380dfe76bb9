package com.zalvania.wx.map.v2;

/**
 * Sees the page's messages before the bridge routes them; returning true marks one as handled.
 */
public interface WebMessageHandler {

    boolean handleRawMessage(String message);

    boolean handleAction(String action, Object data, ResultCallback callback);

    void onShare(String data);

    void onDetail(String data);

}
