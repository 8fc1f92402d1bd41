package com.galtarel.android;

import android.app.Application;
import android.util.Log;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.pushnotifications.pinpoint.AWSPinpointPushNotificationsPlugin;

/**
 * Runs first in the app's process: configures Amplify push (res/raw/amplifyconfiguration.json)
 * before PushListenerService can receive a token or message.
 */
public class MainApplication extends Application {
    public static final String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The plugin has to be added before configure; plugins added afterwards are not set
            // up.
            Amplify.addPlugin(new AWSPinpointPushNotificationsPlugin());
            Amplify.configure(getApplicationContext());
        } catch (AmplifyException e) {
            // Amplify is configured once per process; a second call is refused.
            Log.e(TAG, "Could not configure Amplify", e);
        }
    }
}
