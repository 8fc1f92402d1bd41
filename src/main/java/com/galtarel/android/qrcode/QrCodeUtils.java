package com.galtarel.android.qrcode;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import utils.networkutils.CheckNetworkConnection;
import utils.sharepreference.ShareUtils;

public class QrCodeUtils{

    private final Context context;
    private String jsGetUserId = "document.getElementById(\"disp-user-id\").innerText";

    public QrCodeUtils(AppCompatActivity mainActivity, Context context) {
        this.context = context;
    }


    public void getUserId(WebView webView){
        // Asynchronous; the callback runs later on the UI thread, so the saved id isn't available
        // when this method returns.
        webView.evaluateJavascript(jsGetUserId, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String userId) {
                // The value arrives JSON-encoded, so its quotes are dropped and a user id of 123 is
                // stored as 123, as UserIdInterface stores it; a script error or missing element
                // yields the text null, which leaves the saved id as it is.
                if(userId != null && !userId.equals("null") && CheckNetworkConnection.isConnected()){
                    ShareUtils.saveString(context, "KEY_SAVE_JS_USER_ID", userId.replaceAll("\"", ""));
                }
            }
        });
    }

}
