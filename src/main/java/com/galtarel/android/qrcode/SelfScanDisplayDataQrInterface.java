/*
 * Receives a string from page JavaScript and saves it unchanged to shared preferences under the
 * self-scan display data key. Failures are caught and their stack trace is printed.
 */
package com.galtarel.android.qrcode;

import android.content.Context;
import android.webkit.JavascriptInterface;

import utils.sharepreference.ShareUtils;

public class SelfScanDisplayDataQrInterface {
    private final Context context;

    public SelfScanDisplayDataQrInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            ShareUtils.saveString(context, "KEY_SAVE_JSON_SELF_SCAN_DISPLAY_DATA", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
