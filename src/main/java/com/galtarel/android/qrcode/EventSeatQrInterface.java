/*
 * Receives a string from page JavaScript and saves it to shared preferences under the event-seats
 * key, printing the stack trace if saving throws.
 */
package com.galtarel.android.qrcode;

import android.content.Context;
import android.webkit.JavascriptInterface;

import utils.sharepreference.ShareUtils;

public class EventSeatQrInterface {
    private final Context context;

    public EventSeatQrInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            ShareUtils.saveString(context, "KEY_SAVE_JSON_EVENT_SEATS", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
