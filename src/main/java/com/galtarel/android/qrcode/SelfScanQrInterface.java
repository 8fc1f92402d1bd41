/*
 * Lets web page script hand a string to the app, which saves it through ShareUtils under a fixed
 * key.
 */
package com.galtarel.android.qrcode;

import android.content.Context;
import android.webkit.JavascriptInterface;

import utils.sharepreference.ShareUtils;

public class SelfScanQrInterface {
    private final Context context;

    public SelfScanQrInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            ShareUtils.saveString(this.context, "KEY_SAVE_JSON_SELF_SCAN", message);
        } catch (Exception e) {
            // Exceptions from saving are printed, not rethrown, so the calling script never sees a
            // failure.
            e.printStackTrace();
        }
    }
}
