/*
 * Takes a JSON object from page JavaScript and saves its disp_user_id and account_name values to
 * shared preferences. The message is parsed as a map from string to string. Any failure while
 * parsing or saving is caught and only logged.
 */
package com.galtarel.android.qrcode;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import utils.sharepreference.ShareUtils;

public class UserIdInterface {
    private final Context context;
    private FirebaseAnalytics analytics;

    public UserIdInterface(Activity activity, Context context) {
        analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        this.context = context;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> params = gson.fromJson(message, type);

            String disp_user_id = params.get("disp_user_id");
            String account_name = params.get("account_name");
            // A missing or empty value leaves the stored value unchanged, so a message carrying
            // only account_name keeps the user id saved earlier.
            if (disp_user_id != null && !disp_user_id.equals("")) {
                ShareUtils.saveString(context, "KEY_SAVE_JS_USER_ID", disp_user_id);
            }
            if (account_name != null && !account_name.equals("")) {
                ShareUtils.saveString(context, "KEY_SAVE_JS_ACCOUNT_NAME", account_name);
            }

        } catch (Exception e) {
            // A message that is not valid JSON ends here. A null message makes fromJson return
            // null, and the following params.get throws inside the try.
            Log.d("dev_UserIdInterface", "err parse js pms is_done");
        }
    }
}
