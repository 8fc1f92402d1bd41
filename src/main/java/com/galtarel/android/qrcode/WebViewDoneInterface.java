/*
 * Lets page JavaScript report that loading has finished. postMessage parses the message as a map
 * from string to string. Only when is_done equals "1" does it post two sticky EventBus events and
 * set two completion flags on the shared CountdownTimerLoad instance. Any other value changes
 * nothing, and a parse failure only writes a debug log.
 */
package com.galtarel.android.qrcode;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import utils.countdown.CountdownTimerLoad;

public class WebViewDoneInterface {
    private FirebaseAnalytics analytics;

    public WebViewDoneInterface(Activity activity) {
        analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> params = gson.fromJson(message, type);

            String isDone = params.get("is_done");
            // Only the exact string "1" counts; a missing key or any other text leaves all state
            // unchanged.
            if ((isDone != null) && (isDone.equals("1"))) {
                // Sticky posts stay on the bus, so a subscriber that registers later still gets
                // the latest HideBtnXClose and HideQrModel.
                EventBus.getDefault().postSticky(new HideBtnXClose(false));
                EventBus.getDefault().postSticky(new HideQrModel(true));
                CountdownTimerLoad.getInstance().isLoadFinish = true;
                CountdownTimerLoad.getInstance().isOnPageCommitVisible = true;
            }
        } catch (Exception e) {
            Log.d("dev_WebViewDoneInterface", "err parse js pms is_done");
        }
    }

}
