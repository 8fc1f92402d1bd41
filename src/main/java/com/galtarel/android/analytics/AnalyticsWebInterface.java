/*
 * Bridges JavaScript in a WebView to Firebase Analytics: methods marked @JavascriptInterface set
 * the analytics user id and log screen_view events. JSON strings from the page become event
 * parameter Bundles through bundleFromJson. logScreen nests the parsed parameters as one Bundle
 * under "additionalParams", while postMessage logs the parsed parameters as the event's own
 * parameters.
 */
package com.galtarel.android.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsWebInterface {
    private FirebaseAnalytics analytics;
    private Activity activity;

    public AnalyticsWebInterface(Activity activity){
        this.analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        this.activity = activity;
    }

    @JavascriptInterface
    public void setUserId(String userId){
        analytics.setUserId(userId);
    }

    @JavascriptInterface
    public void logScreen(String name, String screenClass,String additionalParams){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME,name);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS,screenClass);
        bundle.putParcelable("additionalParams",this.bundleFromJson(additionalParams));
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,bundle);

    }
    @JavascriptInterface
    public void postMessage(String message){

        Bundle bundle = this.bundleFromJson(message);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,bundle);
    }

    /**
     * Copies each top-level String or Integer value into the Bundle, renaming "screenName" and
     * "screenClass" to Firebase's screen name and class keys. For example,
     * {"screenName":"Home","step":2} gives screen_name "Home" and step 2, while booleans, doubles,
     * long numbers, arrays and nested objects are dropped.
     */
    private Bundle bundleFromJson(String message){
        Bundle bundle  = new Bundle();
        JSONObject jsonObject;

        try {
            // Doubled marks are removed first, then a mark beside a brace is stripped, so
            // "¥{"a":1}¥" becomes {"a":1}.
            message = message.replace("¥¥","");
            message = message.replace("¥{","{");
            message = message.replace("}¥","}");

            jsonObject = new JSONObject(message);

            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                if(jsonObject.get(key) instanceof String){
                    if(key.equals("screenName")){
                        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, jsonObject.getString(key));
                    } else if(key.equals("screenClass")){
                        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, jsonObject.getString(key));
                    } else {
                        bundle.putString(key, jsonObject.getString(key));
                    }

                } else if(jsonObject.get(key) instanceof Integer){
                    if(key.equals("screenName")){
                        bundle.putInt(FirebaseAnalytics.Param.SCREEN_NAME, jsonObject.getInt(key));
                    } else if(key.equals("screenClass")){
                        bundle.putInt(FirebaseAnalytics.Param.SCREEN_CLASS, jsonObject.getInt(key));
                    } else {
                        bundle.putInt(key, jsonObject.getInt(key));
                    }

                }
            }

        }catch (JSONException e) {
            // When the string is not valid JSON, the stack trace is printed and an empty Bundle is
            // returned.
            e.printStackTrace();
        }
        return bundle;
    }
}
