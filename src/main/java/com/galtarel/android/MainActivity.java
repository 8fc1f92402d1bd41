package com.galtarel.android;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen. PushListenerService forwards Amplify notifications only while it is resumed.
 */
public class MainActivity extends AppCompatActivity {
    public static boolean isInForeground;

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
    }
}
