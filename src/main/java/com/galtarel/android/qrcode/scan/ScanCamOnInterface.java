/*
 * Receives messages from a page's JavaScript through a WebView interface and reports camera-screen
 * state to the host. A JSON object whose is_camera_screen_on value is the string 1 triggers
 * onOpenScanView(false); a message that cannot be parsed, including null, triggers
 * onOpenScanView(true); anything else is ignored.
 */
package com.galtarel.android.qrcode.scan;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * js send message to native when cam open
 */
public class ScanCamOnInterface {

    private FirebaseAnalytics analytics;
    private IOpenScanViewInterface iOpenScanViewInterface;

    public ScanCamOnInterface(Activity context, IOpenScanViewInterface i) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        this.iOpenScanViewInterface = i;
    }

    /**
     * Called from JavaScript on a WebView background thread, not the main thread, so the callback
     * runs on that thread too.
     */
    @JavascriptInterface
    public void postMessage(String json) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();

            // Deserializes JSON string into a Map object
            Map<String, String> map = gson.fromJson(json, type);
            String is_camera_screen_on = map.get("is_camera_screen_on");
            if (is_camera_screen_on != null && is_camera_screen_on.equals("1")) {
                if (iOpenScanViewInterface != null) {
                    iOpenScanViewInterface.onOpenScanView(false);
                }
            }
        } catch (Exception e) {
            if (iOpenScanViewInterface != null) {
                iOpenScanViewInterface.onOpenScanView(true);
            }
            e.printStackTrace();
        }
    }
}
