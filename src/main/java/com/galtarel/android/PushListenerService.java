/*
 * Receives Firebase Cloud Messaging events: a new token is registered with Amplify push
 * notifications and stored in the "SharedPref" preferences file, and each incoming message first
 * sets the launcher badge. If Amplify accepts the message, it is handed to Amplify and then
 * rebroadcast inside the app while MainActivity reports itself in the foreground. The notification
 * channel is created in onCreate, which a service runs before any message callback. Receivers of
 * the local broadcast read its extras with the intent keys defined here and can turn the data map
 * into text with getMessage.
 */
package com.galtarel.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.notifications.pushnotifications.NotificationContentProvider;
import com.amplifyframework.notifications.pushnotifications.NotificationPayload;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushListenerService extends FirebaseMessagingService {
    // Intent action used in local broadcast
    public static final String ACTION_PUSH_NOTIFICATION = "push-notification";
    // Intent keys
    public static final String INTENT_SNS_NOTIFICATION_FROM = "from";
    public static final String INTENT_SNS_NOTIFICATION_DATA = "data";
    // Shared preferences keys
    public static final String KEY_FCM_TOKEN = "fcm_token";
    public static final String KEY_IS_REGISTERING_DEVICE_TOKEN =
        "isRegisteringDeviceToken";
    /**
     * Set to true whenever a token differs from the stored one; this service never sets it back to
     * false.
     */
    public static final String KEY_DEVICE_TOKEN_DID_CHANGE =
        "deviceTokenDidChange";
    public static final String TAG = "PushListenerService";

    /**
     * Reads the map that broadcast stored under the "data" extra and returns its toString form,
     * for example "{title=Hi}" for a one-entry map.
     */
    static public String getMessage(Bundle bundle) {
        HashMap<?, ?> data = (HashMap<?, ?>) bundle.get(INTENT_SNS_NOTIFICATION_DATA);
        return data.toString();
    }

    @Override
    public void onNewToken(@NonNull String fcmToken) {
        super.onNewToken(fcmToken);
        // Registration runs asynchronously and its callbacks only log, so the preference write
        // below happens whether or not registration succeeds.
        Amplify.Notifications.Push.registerDevice(
                fcmToken,
                () -> Log.i(TAG, "FCM token registered with Amplify Pinpoint"),
                error -> Log.e(TAG, "Failed to register FCM token with Amplify", error)
        );
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SharedPref", MODE_PRIVATE);
        // Compares against the last stored token, or the empty string if none is stored. Only a
        // new or changed token is written and flagged; an identical token leaves preferences
        // untouched.
        if (!fcmToken.equals(sharedPreferences.getString(KEY_FCM_TOKEN, ""))) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FCM_TOKEN, fcmToken);
            editor.putBoolean(KEY_DEVICE_TOKEN_DID_CHANGE, true);
            // commit writes synchronously, so the token and flag are on disk when onNewToken
            // returns.
            editor.commit();
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // handling badge count
        if (remoteMessage.getData().containsKey("pinpoint.jsonBody")) {
            try {
                JSONObject jsonObject =
                        new JSONObject(remoteMessage.getData()
                                .get("pinpoint.jsonBody"));
                int count = Integer.parseInt(
                        jsonObject.getString("Badge"));
                ShortcutBadger.applyCount(getApplicationContext(), count);
            } catch (JSONException e) {
                // Malformed JSON or a missing "Badge" field leaves the badge unchanged.
                Log.w(TAG, "Failed to parse badge count", e);
            }
        } else {
            ShortcutBadger.applyCount(getApplicationContext(), 0);
        }

        // handling push notification
        NotificationPayload payload = NotificationPayload.builder(new NotificationContentProvider.FCM(remoteMessage.getData())).build();
        // Badge handling runs before this check, so it applies to every message, including ones
        // Amplify declines.
        if (!Amplify.Notifications.Push.shouldHandleNotification(payload)) {
            // Notification message does not originate from Amplify. Refrain
            // from handling it.
            return;
        }

        Amplify.Notifications.Push.handleNotificationReceived(
                payload,
                result -> {
                    // Forward the notification data while the main screen is in the foreground.
                    if (MainActivity.isInForeground){
                        // Copies the data map into a HashMap so it can travel in the intent as a
                        // Serializable extra, which getMessage casts back.
                        HashMap data = new HashMap<String, String>(remoteMessage.getData());
                        broadcast(remoteMessage.getFrom(), data);
                    }
                },
                error -> {
                    Log.e(TAG, "Error handling notification", error);
                }
        );

    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    /**
     * The default channel id resource is the id, and the description resource is used as the
     * channel's visible name; the channel has high importance and shows badges. Creating an
     * existing channel id again on a later service start does not add a second channel.
     */
    private void createNotificationChannel() {
        String channelId = getString(R.string.default_notification_channel_id);
        String channelDescription = getString(R.string.default_notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, channelDescription, importance);
        notificationChannel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Sends the sender id and data map under action "push-notification" through
     * LocalBroadcastManager, so only receivers registered in this app's process get it.
     */
    private void broadcast(String from, HashMap<String, String> data) {
        Intent intent = new Intent(ACTION_PUSH_NOTIFICATION);
        intent.putExtra(INTENT_SNS_NOTIFICATION_FROM, from);
        intent.putExtra(INTENT_SNS_NOTIFICATION_DATA, data);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
