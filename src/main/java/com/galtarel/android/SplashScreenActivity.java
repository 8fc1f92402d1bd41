package com.galtarel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the splash layout full screen for about half a second, then opens MainActivity with the
 * saved "menuH" flag passed as "canStart".
 */
public class SplashScreenActivity extends AppCompatActivity {

    private Boolean display;
    private View decorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash_screen);

        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(hideSystemBars());

        Thread background = new Thread() {
            public void run() {
                // Interruption is ignored; the finally block still opens the main screen.
                try {
                    // Thread will sleep for half a second
                    sleep(500);
                } catch (InterruptedException e) {
                } finally {
                    Intent i = new Intent(getApplicationContext(),MainActivity.class);
                    // open the main screen without a transition animation
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    // initialize shared preferences
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SharedPref", MODE_PRIVATE);

                    display = sharedPreferences.getBoolean("menuH", false);
                    i.putExtra("canStart",display);

                    // Called from a background thread; startActivity does not need the UI thread.
                    startActivity(i);
                }
            }
        };

        // start thread
        background.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause removes the splash from the back stack once MainActivity covers it.
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Reapplied on regaining focus because the system clears these flags when bars are
            // revealed.
            decorView.setSystemUiVisibility(hideSystemBars());
        }
    }

    // This snippet hides the system bars.
    public static int hideSystemBars() {
        return
                // Set content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Make navigation bar "sticky" i.e. auto hide but appear on touch
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

}
