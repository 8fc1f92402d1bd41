package com.galtarel.android.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Firebase Analytics keeps one instance per class loader, tied to the application that first asked
 * for it; the extra instrumented package gives this test a sandbox of its own, so that instance
 * sees this test's activity in the foreground (screen views are dropped in the background).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galtarel.android.analytics")
public class AnalyticsWebInterfaceTest {

    @Test
    public void pageScreenViewReachesFirebaseWithTheMappedKeys() throws Exception {
        // the same measurement client FirebaseAnalytics.getInstance hands the bridge
        AppMeasurementSdk measurement = AppMeasurementSdk.getInstance(RuntimeEnvironment.getApplication());
        // The activity is resumed so the measurement instance sees the app in the foreground.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The page posts the JSON between '¥' marks, and the bridge gets it in that form.
        new AnalyticsWebInterface(activity).postMessage("¥{\"screenName\":\"ticket_list\",\"screenClass\":\"TicketList\",\"count\":2}¥");

        // The screen view is logged off the main thread. This polls for up to 10 s, idling the
        // main looper every 50 ms. A timeout then shows up as a null screen name in the asserts.
        long end = System.currentTimeMillis() + 10_000;
        while (measurement.getCurrentScreenName() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("ticket_list", measurement.getCurrentScreenName());
        assertEquals("TicketList", measurement.getCurrentScreenClass());
    }
}
