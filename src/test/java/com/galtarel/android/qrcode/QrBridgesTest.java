/*
 * Tests the JavaScript bridges of the QR screens, which save what a page posts into shared
 * preferences under fixed keys, and QrCodeUtils.getUserId, which asks a WebView page for the user
 * id. The first test posts to each bridge and reads the values back through ShareUtils; it also
 * shows that two bridges write the same event-seats key, with the later post winning. The second
 * test answers the evaluated script by hand and checks that the id is stored only while the
 * connection check reports connected.
 */
package com.galtarel.android.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galtarel.android.qrcode.events.EventSeatsInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import utils.networkutils.CheckNetworkConnection;
import utils.sharepreference.ShareUtils;

@RunWith(RobolectricTestRunner.class)
public class QrBridgesTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @After
    public void tearDown() {
        // The connection flag is set through a static method, so it is reset after each test to
        // keep later tests independent of it.
        CheckNetworkConnection.setConnected(false);
    }

    private String stored(String key) {
        // An empty default makes a missing key compare equal to an empty string in the assertions.
        return ShareUtils.getString(activity, key, "");
    }

    @Test
    public void bridgesStoreWhatThePagePosts() {
        new UserIdInterface(activity, activity).postMessage("{\"disp_user_id\":\"0a1b2c\",\"account_name\":\"山田 太郎\"}");
        new EventSeatsInterface(activity).postMessage("{\"events\":[]}");
        new SelfScanQrInterface(activity).postMessage("{\"self_scan\":1}");
        new SelfScanDisplayDataQrInterface(activity).postMessage("{\"events\":[1]}");

        assertEquals("0a1b2c", stored("KEY_SAVE_JS_USER_ID"));
        assertEquals("山田 太郎", stored("KEY_SAVE_JS_ACCOUNT_NAME"));
        assertEquals("{\"events\":[]}", stored("KEY_SAVE_JSON_EVENT_SEATS"));
        assertEquals("{\"self_scan\":1}", stored("KEY_SAVE_JSON_SELF_SCAN"));
        assertEquals("{\"events\":[1]}", stored("KEY_SAVE_JSON_SELF_SCAN_DISPLAY_DATA"));

        // EventSeatQrInterface writes the same key as EventSeatsInterface and overwrites the
        // earlier value.
        new EventSeatQrInterface(activity).postMessage("{\"events\":[2]}");
        assertEquals("{\"events\":[2]}", stored("KEY_SAVE_JSON_EVENT_SEATS"));
    }

    @Test
    public void userIdFromThePageIsStoredOnlyWhenConnected() {
        WebView webView = new WebView(activity);
        new QrCodeUtils(activity, activity).getUserId(webView);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("disp-user-id"));
        ValueCallback<String> pageAnswers = shadowOf(webView).getLastEvaluatedJavascriptCallback();

        CheckNetworkConnection.setConnected(false);
        // The callback receives the script result as JSON, so the id arrives quoted; while offline
        // nothing is saved.
        pageAnswers.onReceiveValue("\"0a1b2c\"");
        assertEquals("", stored("KEY_SAVE_JS_USER_ID"));

        CheckNetworkConnection.setConnected(true);
        pageAnswers.onReceiveValue("\"0a1b2c\"");
        assertEquals("0a1b2c", stored("KEY_SAVE_JS_USER_ID")); // plain, as the other bridge saves it
        pageAnswers.onReceiveValue("null"); // a page without the id element
        // A null result must leave the stored id untouched.
        assertEquals("0a1b2c", stored("KEY_SAVE_JS_USER_ID"));
    }
}
