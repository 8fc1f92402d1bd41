/*
 * Checks MainActivity under Robolectric through the shadow of its WebView. The tests cover which
 * JavaScript bridges it registers and how the QR and scanner fragments open and close on taps and
 * bridge messages. They also check that the scanner survives recreation and when a returning
 * network reloads the page. Each test builds a fresh activity. shown() drains the main looper
 * before reading the fragment container, so pending transactions are applied first.
 */
package com.galtarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.galtarel.android.analytics.AnalyticsWebInterface;
import com.galtarel.android.qrcode.EventSeatQrInterface;
import com.galtarel.android.qrcode.QrCodeFragment;
import com.galtarel.android.qrcode.SelfScanDisplayDataQrInterface;
import com.galtarel.android.qrcode.SelfScanQrInterface;
import com.galtarel.android.qrcode.UserIdInterface;
import com.galtarel.android.qrcode.WebViewDoneInterface;
import com.galtarel.android.qrcode.events.EventSeatsInterface;
import com.galtarel.android.qrcode.scan.ScanCamOnInterface;
import com.galtarel.android.qrcode.scan.ScanQrFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void start() {
        // Sticky events stay on the process-wide default bus between tests, so they are cleared to
        // keep one test's state from reaching the next activity.
        EventBus.getDefault().removeAllStickyEvents();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The shadow gives access to the last loaded URL, the registered bridges, the WebView
        // client and the reload count.
        web = shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    private Fragment shown() {
        // Fragment transactions from clicks or bridge messages run later on the main looper.
        // Idling first lets the lookup see their result, and null means the container is empty.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    @Test
    public void loadsTheSiteWithEveryBridge() {
        // Each bridge is looked up by the name the page's script uses and must be bound to the
        // expected class.
        assertEquals(activity.getString(R.string.main_site_url), web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("firebase") instanceof AnalyticsWebInterface);
        assertTrue(web.getJavascriptInterface("UserIdInterface") instanceof UserIdInterface);
        assertTrue(web.getJavascriptInterface("WebViewDoneInterface") instanceof WebViewDoneInterface);
        assertTrue(web.getJavascriptInterface("EventSeatsInterface") instanceof EventSeatsInterface);
        assertTrue(web.getJavascriptInterface("EventSeatQrInterface") instanceof EventSeatQrInterface);
        assertTrue(web.getJavascriptInterface("SelfScanQrInterface") instanceof SelfScanQrInterface);
        assertTrue(web.getJavascriptInterface("SelfScanDisplayDataQrInterface") instanceof SelfScanDisplayDataQrInterface);
        assertTrue(web.getJavascriptInterface("ScanCamOnInterface") instanceof ScanCamOnInterface);
    }

    @Test
    public void qrFromTheBarShowsItsMenuFormUntilThePageIsDone() {
        activity.findViewById(R.id.btn_qr_menu).performClick();
        Fragment qr = shown();
        assertTrue(qr instanceof QrCodeFragment);
        assertEquals(View.VISIBLE, qr.requireView().findViewById(R.id.btn_close_qr).getVisibility());

        ((WebViewDoneInterface) web.getJavascriptInterface("WebViewDoneInterface")).postMessage("{\"is_done\":\"1\"}");
        // Once the done message from the page is handled, the QR fragment is gone and the
        // container is empty.
        assertNull(shown());
    }

    @Test
    public void theScannerOpensFromTheQrAndItsLinkLoadsInTheSite() {
        activity.findViewById(R.id.btn_qr_menu).performClick();
        shown().requireView().findViewById(R.id.ll_btn_qr).performClick();
        assertTrue(shown() instanceof ScanQrFragment);

        // The link is passed to the activity as a scan result and must be loaded unchanged into
        // the site's WebView.
        String link = "https://anypass.example/ticket?is_camera=true";
        activity.onOpenLinkFromScan(link, false);
        assertEquals(link, web.getLastLoadedUrl());
        ((ScanCamOnInterface) web.getJavascriptInterface("ScanCamOnInterface")).postMessage("{\"is_camera_screen_on\":\"1\"}");
        // The camera-screen message from the page closes the scanner, leaving the container empty.
        assertNull(shown());
    }

    @Test
    public void theScannerIsRecreatedWithTheScreenAndClosesThroughTheNewOne() {
        activity.findViewById(R.id.btn_qr_menu).performClick();
        shown().requireView().findViewById(R.id.ll_btn_qr).performClick();
        // recreate() destroys and rebuilds the activity. The field must then point to the new
        // instance, because the fragment manager restores the scanner there.
        controller.recreate();
        activity = controller.get();
        Fragment scanner = shown();
        assertTrue(scanner instanceof ScanQrFragment);
        // The hide button of the restored fragment must empty the container of the new activity,
        // not of the destroyed one.
        scanner.requireView().findViewById(R.id.btn_hide_scan).performClick();
        assertNull(shown());
    }

    @Test
    public void leavingTheScreenWhileTheQrShowsDoesNotThrow() {
        activity.findViewById(R.id.btn_qr_menu).performClick();
        assertTrue(shown() instanceof QrCodeFragment);
        // Takes the activity through its teardown while the QR fragment is still attached. The
        // test passes if none of these calls throws.
        controller.pause().stop().destroy();
    }

    @Test
    public void theSiteReloadsWhenTheNetworkIsBackOnlyAfterItsMainFrameFailedOrTheNetworkWasLost() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Simulates the network returning by calling onAvailable on every callback the activity
        // registered, then drains the main looper so any reload it posts has run.
        Runnable networkBack = () -> {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(cm.getActiveNetwork());
            }
            shadowOf(Looper.getMainLooper()).idle();
        };
        networkBack.run();
        // With no earlier failure or loss, a returning network must not reload the page.
        assertEquals(0, web.getReloadInvocations());

        // The dynamic proxy's handler returns true for every call, so only boolean methods such as
        // isForMainFrame() can be used on it.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true); // isForMainFrame
        // Reports a failed main-frame load. The error argument is null, so only the request
        // describes the failure.
        web.getWebViewClient().onReceivedError((WebView) activity.findViewById(R.id.web_view), mainFrame, null);
        networkBack.run();
        // The shadow's reload count is cumulative across the test: one reload so far.
        assertEquals(1, web.getReloadInvocations());

        // A new page start is followed by a lost network. The next return of the network must
        // reload once more, bringing the count to 2.
        web.getWebViewClient().onPageStarted((WebView) activity.findViewById(R.id.web_view),
                "https://member.galtarel.example/mypage/seats", null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        networkBack.run();
        assertEquals(2, web.getReloadInvocations());
    }
}
