package io.selmelor.wovnapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by EventReportApplication: translates each started activity's views with its name
 * as the screen, including children added later and toolbar menus.
 */
public class WovnActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityStarted(Activity activity) {
        // Runs on every start, so an activity that comes back to the front is translated again.
        // The decor view covers the whole window, and each start gets a new config.
        Wovn.translate(activity.getWindow().getDecorView(), activity, new WovnTranslationConfig());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
