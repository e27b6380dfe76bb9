/*
 * Accepts scripts for evaluation and discards each one without acting.
 */
package com.zalvania.wx.map.flutter;

public class NoOpMessageSink implements WebViewEvaluator {
    @Override
    public void evaluateScript(String script) {

    }
}
