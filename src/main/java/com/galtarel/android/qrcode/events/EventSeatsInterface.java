/*
 * Gives web page script a bridge method that saves a string it sends through ShareUtils under a
 * fixed key, using the activity's application context.
 */
package com.galtarel.android.qrcode.events;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import utils.sharepreference.ShareUtils;

public class EventSeatsInterface {

    private FirebaseAnalytics analytics;
    private Activity activity;

    public EventSeatsInterface(Activity activity) {
        // The analytics instance is fetched using the application context rather than the
        // activity.
        this.analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        this.activity = activity;
    }

    /**
     * The annotation makes this method callable from page script once the object is registered
     * with a WebView.
     */
    @JavascriptInterface
    public void postMessage(String message){
        try {
            ShareUtils.saveString(activity.getApplicationContext(), "KEY_SAVE_JSON_EVENT_SEATS", message);
        } catch (Exception err) {
            // Failures are logged at debug level and swallowed, so the script caller gets no error
            // back.
            Log.d("qrdebug_WebViewDoneInterface", "err parse js pms is_done");
        }
    }
}
