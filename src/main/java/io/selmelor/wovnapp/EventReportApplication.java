/*
 * Logs that event reporting is on and registers lifecycle callbacks when the app starts.
 */
package io.selmelor.wovnapp;

import android.app.Application;

public class EventReportApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.instance.info("EventReporting has been enabled");
        registerActivityLifecycleCallbacks(new WovnActivityLifecycleCallbacks());
    }
}
