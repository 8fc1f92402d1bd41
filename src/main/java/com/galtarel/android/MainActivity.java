/*
 * Loads the member site into a WebView and exposes eight named script bridges to it, which are
 * added before the first loadUrl. Navigations starting with the cashier's order URL open a bottom
 * sheet instead of loading. A failed main-frame load or a lost network sets siteUnreachable and
 * shows the QR fragment; the next network onAvailable reloads the page, and the next page start
 * clears the flag. Push broadcasts reach the page only between onResume and onPause. The EventBus
 * subscription and the network callback live from onCreate to onDestroy.
 */
package com.galtarel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galtarel.android.analytics.AnalyticsWebInterface;
import com.galtarel.android.dialogprogress.ProgressBarDialog;
import com.galtarel.android.popupcasher.CtmBottomSheetDialog;
import com.galtarel.android.qrcode.EventSeatQrInterface;
import com.galtarel.android.qrcode.HideQrModel;
import com.galtarel.android.qrcode.HideTextFromQrMenu;
import com.galtarel.android.qrcode.QrCodeFragment;
import com.galtarel.android.qrcode.QrCodeUtils;
import com.galtarel.android.qrcode.SelfScanDisplayDataQrInterface;
import com.galtarel.android.qrcode.SelfScanQrInterface;
import com.galtarel.android.qrcode.UserIdInterface;
import com.galtarel.android.qrcode.WebViewDoneInterface;
import com.galtarel.android.qrcode.events.EventSeatsInterface;
import com.galtarel.android.qrcode.scan.CloseScanProgressEvb;
import com.galtarel.android.qrcode.scan.IOpenScanViewInterface;
import com.galtarel.android.qrcode.scan.ScanCamOnInterface;
import com.galtarel.android.qrcode.scan.ScanQrFragment;
import com.galtarel.android.qrcode.scan.codescanner.IOnOpenLinkFromScan;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import utils.countdown.CountdownTimerLoad;
import utils.networkutils.CheckNetworkConnection;

/**
 * The main screen: the member site in a WebView with its bridges, the app's bar with the QR button,
 * and a container for the QR and scan fragments.
 */
public class MainActivity extends AppCompatActivity implements QrCodeFragment.OnFragmentActionListener,
        IOnOpenLinkFromScan, IOpenScanViewInterface {
    // read by PushListenerService: true only while this screen is resumed
    public static boolean isInForeground;

    /**
     * Tag through which showQr and onHideQr find the single QR fragment; showQr adds one only when
     * no fragment with this tag exists.
     */
    private static final String TAG_QR = "qr";
    private WebView webView;
    private ProgressBarDialog progressBarDialog;
    /**
     * Built in onCreate; onPageFinished passes it the WebView after every finished load, reloads
     * included.
     */
    private QrCodeUtils qrCodeUtils;
    // true while the site could not be reached (main frame failed or network lost): reloaded when the network is back
    private boolean siteUnreachable;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the screen is
     * paused are not relayed to the page.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handed to the page as a window "message" event
            String message = PushListenerService.getMessage(intent.getExtras());
            // JSONObject.quote turns the message into a quoted, escaped JavaScript string literal,
            // so quotes or line breaks in it stay inside the string. The '*' target origin lets
            // the page receive it whatever its origin.
            webView.evaluateJavascript("window.postMessage(" + JSONObject.quote(message) + ", '*')", null);
        }
    };

    /**
     * Registered as the default-network callback. Its methods are run by ConnectivityManager off
     * the main thread, so WebView access and siteUnreachable changes are posted with
     * runOnUiThread.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            CheckNetworkConnection.setConnected(true);
            runOnUiThread(() -> {
                // Reloads only after a main-frame error or a network loss. A new network while the
                // page is fine causes no reload.
                if (siteUnreachable) {
                    webView.reload();
                }
            });
        }

        @Override
        public void onLost(Network network) {
            CheckNetworkConnection.setConnected(false);
            runOnUiThread(() -> {
                // Marks the site unreachable so the next onAvailable reloads it, then shows the QR
                // fragment in its non-menu form.
                siteUnreachable = true;
                showQr(false);
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBarDialog = new ProgressBarDialog(this);
        qrCodeUtils = new QrCodeUtils(this, this);
        EventBus.getDefault().register(this);
        // This callback is registered before webView is assigned. Its UI work is posted with
        // runOnUiThread, and onCreate itself runs on the main thread, so those runnables run only
        // after onCreate has returned.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);

        findViewById(R.id.btn_qr_menu).setOnClickListener(v -> showQr(true));

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // Injected objects become visible to page scripts only from the next page load. All
        // bridges are therefore added before the loadUrl at the end of onCreate, and each becomes
        // window.<name> in the page.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new AnalyticsWebInterface(this), "firebase");
        webView.addJavascriptInterface(new UserIdInterface(this, this), "UserIdInterface");
        webView.addJavascriptInterface(new WebViewDoneInterface(this), "WebViewDoneInterface");
        webView.addJavascriptInterface(new EventSeatsInterface(this), "EventSeatsInterface");
        webView.addJavascriptInterface(new EventSeatQrInterface(this), "EventSeatQrInterface");
        webView.addJavascriptInterface(new SelfScanQrInterface(this), "SelfScanQrInterface");
        webView.addJavascriptInterface(new SelfScanDisplayDataQrInterface(this), "SelfScanDisplayDataQrInterface");
        webView.addJavascriptInterface(new ScanCamOnInterface(this, this), "ScanCamOnInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A cashier dialog is built for every navigation just to read its order_url.
                // Returning false lets the WebView load any other URL itself.
                String url = request.getUrl().toString();
                CtmBottomSheetDialog cashier = new CtmBottomSheetDialog(MainActivity.this, url, MainActivity.this);
                if (!url.startsWith(cashier.order_url)) {
                    return false;
                }
                // Returning true cancels the WebView's own navigation, so the order URL shows only
                // in the bottom sheet.
                cashier.show(getSupportFragmentManager(), cashier.getTag());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start clears the unreachable flag. If this load fails too,
                // onReceivedError sets it again.
                siteUnreachable = false;
                CountdownTimerLoad.getInstance().isLoadFinish = false;
                CountdownTimerLoad.getInstance().isOnPageCommitVisible = false;
                // The progress dialog stays up from page start until onPageFinished hides it.
                progressBarDialog.showProgressDialog(true);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                CountdownTimerLoad.getInstance().isOnPageCommitVisible = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CountdownTimerLoad.getInstance().isLoadFinish = true;
                progressBarDialog.showProgressDialog(false);
                qrCodeUtils.getUserId(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts or other subresources are ignored; only the main
                // document's failure counts as unreachable.
                if (request.isForMainFrame()) {
                    siteUnreachable = true;
                    showQr(false);
                }
            }
        });
        webView.loadUrl(getString(R.string.main_site_url));
    }

    /**
     * Shows the QR fragment once; fromMenu gives it its menu form (opened from the bar).
     */
    private void showQr(boolean fromMenu) {
        // EventBus keeps the last sticky event of each type, so a sticky subscriber that registers
        // later, such as a fragment added just below, still receives it. The event is posted even
        // when the fragment already exists.
        EventBus.getDefault().postSticky(new HideTextFromQrMenu(fromMenu));
        // Adding only when the tag is absent keeps repeated errors, network losses or button
        // presses from stacking copies.
        if (getSupportFragmentManager().findFragmentByTag(TAG_QR) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_fragment, new QrCodeFragment(), TAG_QR).commit();
        }
    }

    /**
     * MAIN thread mode runs the fragment transaction on the main thread, whichever thread posted
     * the event. The fragment is removed only when isQrShowing is true and it exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideQr(HideQrModel event) {
        Fragment qr = getSupportFragmentManager().findFragmentByTag(TAG_QR);
        if (event.isQrShowing && qr != null) {
            getSupportFragmentManager().beginTransaction().remove(qr).commit();
        }
    }

    @Override
    public void onPressBtnOpenCamQr() {
        // Untagged and unchecked, so every press adds another ScanQrFragment to fl_fragment.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_fragment, new ScanQrFragment(this)).commit();
    }

    @Override
    public void onOpenLinkFromScan(String url, boolean closeScan) {
        // on close the scanner removes itself
        if (!closeScan) {
            // loadUrl does not go through shouldOverrideUrlLoading, so a scanned order URL loads
            // directly in the WebView instead of opening the cashier sheet.
            webView.loadUrl(url);
        }
    }

    @Override
    public void onOpenScanView(boolean isShowProgress) {
        // Only false posts CloseScanProgressEvb; true does nothing here.
        if (!isShowProgress) {
            runOnUiThread(() -> EventBus.getDefault().post(new CloseScanProgressEvb()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(PushListenerService.ACTION_PUSH_NOTIFICATION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // would throw.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches both registrations made in onCreate.
        EventBus.getDefault().unregister(this);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    }
}
