/*
 * Both handle methods return false, so every raw message and action falls through to the bridge's
 * own routing; share and detail start activities from the stored context.
 */
package com.zalvania.wx.map.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Leaves every message and action to the bridge; shares text through the system share sheet and
 * opens detail links.
 */
public class DefaultWebMessageHandler implements WebMessageHandler {

    public Context context;

    public DefaultWebMessageHandler(Context context){
        this.context = context;
    }

    @Override
    public boolean handleRawMessage(String message) {
        return false;
    }

    @Override
    public boolean handleAction(String action, Object data, ResultCallback callback) {
        return false;
    }

    @Override
    public void onShare(String data) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, data);
        // createChooser with a null title makes the system picker appear even when a default app
        // for plain text is set.
        context.startActivity(Intent.createChooser(send, null));
    }

    @Override
    public void onDetail(String data) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
    }
}
