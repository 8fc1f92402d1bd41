package io.selmelor.wovnapp.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    /**
     * Runs the runnable now when called on the main thread, else posts it there.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // From any other thread the runnable is queued, and this returns without waiting for
            // it.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
