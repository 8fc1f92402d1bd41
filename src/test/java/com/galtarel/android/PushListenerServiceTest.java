/*
 * Tests PushListenerService under Robolectric. It covers the "SharedPref" file, the Amplify
 * Pinpoint push plugin, the launcher badge broadcast, the local broadcast to the screen in front
 * and the notification channel. Each test gets a service built through setupService, so its
 * creation has already run. Every message is an FCM RemoteMessage with a single data pair, and its
 * key is what the message tests vary.
 */
package com.galtarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.pushnotifications.pinpoint.AWSPinpointPushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {
    // ShortcutBadger's broadcast to a badge-aware launcher on Android 8+
    private static final String BADGE_ACTION = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";

    private Application app;
    private PushListenerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setupService runs the service's creation step, which the channel test depends on.
        service = Robolectric.setupService(PushListenerService.class);
    }

    private static RemoteMessage message(String key, String value) {
        // The sender string only satisfies the builder. Each message carries exactly one data key
        // and value.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData(key, value).build();
    }

    @Test
    public void newTokenIsRegisteredAndCachedWithChangeFlag() {
        SharedPreferences prefs = app.getSharedPreferences("SharedPref", Context.MODE_PRIVATE);
        // The same token must reach the Pinpoint plugin and the stored preference, and must set
        // the change flag.
        service.onNewToken("token-1");

        AWSPinpointPushNotificationsPlugin plugin = (AWSPinpointPushNotificationsPlugin)
                Amplify.Notifications.Push.getPlugin("awsPinpointPushNotificationsPlugin");
        assertEquals("token-1", plugin.getDeviceToken());
        assertEquals("token-1", prefs.getString(PushListenerService.KEY_FCM_TOKEN, null));
        assertTrue(prefs.getBoolean(PushListenerService.KEY_DEVICE_TOKEN_DID_CHANGE, false));

        // The flag is cleared by hand and the same token is sent again. The flag must stay false,
        // so an unchanged token does not set it.
        prefs.edit().putBoolean(PushListenerService.KEY_DEVICE_TOKEN_DID_CHANGE, false).commit();
        service.onNewToken("token-1");
        assertFalse(prefs.getBoolean(PushListenerService.KEY_DEVICE_TOKEN_DID_CHANGE, true));
    }

    @Test
    public void badgeFollowsPinpointJsonBody() {
        // Declares a receiver for the badge action in the package manager, so the badge broadcast
        // has a launcher that accepts it.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addReceiverIfNotPresent(launcher);
        packageManager.addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_ACTION));

        // The Badge value arrives as the string "3" inside Pinpoint's JSON body and must reach the
        // broadcast as the int 3.
        service.onMessageReceived(message("pinpoint.jsonBody", "{\"Badge\":\"3\"}"));
        assertEquals(3, lastBadgeCount());

        service.onMessageReceived(message("title", "no badge"));
        // A message without a badge sends 0 instead of leaving the earlier 3.
        assertEquals(0, lastBadgeCount());
    }

    private int lastBadgeCount() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked. The default of -1 makes a missing extra fail the
        // comparisons instead of passing as 0.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BADGE_ACTION, last.getAction());
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void onlyAmplifyMessagesReachTheForegroundScreen() {
        List<Intent> received = new ArrayList<>();
        // Collects every intent the service sends locally under its push action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(PushListenerService.ACTION_PUSH_NOTIFICATION));
        // The main screen is created and resumed so that one is in front when the messages arrive.
        // It is paused only after the looper has delivered them.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // Its key has no pinpoint prefix, so it must not be forwarded.
        service.onMessageReceived(message("title", "not from Amplify"));
        service.onMessageReceived(message("pinpoint.notification.body", "Hello"));
        shadowOf(Looper.getMainLooper()).idle();
        main.pause();

        // Only the Amplify message is forwarded.
        assertEquals(1, received.size());
        // getMessage renders the forwarded extras as a map, so the bundle holds exactly the one
        // data pair.
        assertEquals("{pinpoint.notification.body=Hello}",
                PushListenerService.getMessage(received.get(0).getExtras()));
    }

    @Test
    public void channelExistsAfterCreate() {
        // Looked up by the id in resources. It is non-null only if the service created the
        // channel, and it must have high importance.
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.default_notification_channel_id));
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
