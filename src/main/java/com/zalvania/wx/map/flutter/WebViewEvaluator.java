/*
 * Receiver for the javascript: script strings the map bridge emits.
 */
package com.zalvania.wx.map.flutter;

public interface WebViewEvaluator {

    void evaluateScript(String script);

}
