/*
 * STAND-IN for Amplify's Pinpoint push notifications plugin, which no registry here serves.
 * Written from Amplify core's PushNotificationsPlugin and the app's calls; it talks to no Pinpoint
 * service: it keeps the registered device token, recognises Amplify (pinpoint.*) payloads, and posts
 * a received notification on the app's channel unless an activity of the app is showing.
 */
package com.amplifyframework.pushnotifications.pinpoint;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.amplifyframework.analytics.UserProfile;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Consumer;
import com.amplifyframework.notifications.pushnotifications.NotificationPayload;
import com.amplifyframework.notifications.pushnotifications.PushNotificationResult;
import com.amplifyframework.notifications.pushnotifications.PushNotificationsException;
import com.amplifyframework.notifications.pushnotifications.PushNotificationsPlugin;

import org.json.JSONObject;

import java.util.Map;

public final class AWSPinpointPushNotificationsPlugin extends PushNotificationsPlugin<Void> {
    private static final String PREFIX = "pinpoint.";

    private Context context;
    private volatile int startedActivities;
    private int lastNotificationId;
    private String deviceToken;

    @NonNull
    @Override
    public String getPluginKey() {
        return "awsPinpointPushNotificationsPlugin";
    }

    @Override
    public void configure(JSONObject pluginConfiguration, @NonNull Context context) {
        this.context = context.getApplicationContext();
        ((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(@NonNull Activity activity) { startedActivities++; }
            @Override public void onActivityStopped(@NonNull Activity activity) { startedActivities--; }
            @Override public void onActivityCreated(@NonNull Activity activity, Bundle state) { }
            @Override public void onActivityResumed(@NonNull Activity activity) { }
            @Override public void onActivityPaused(@NonNull Activity activity) { }
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle state) { }
            @Override public void onActivityDestroyed(@NonNull Activity activity) { }
        });
    }

    /** The token last registered, or null. */
    public String getDeviceToken() {
        return deviceToken;
    }

    @Override
    public void registerDevice(@NonNull String token, @NonNull Action onSuccess,
                               @NonNull Consumer<PushNotificationsException> onError) {
        // This stub only stores the token; the Amplify plugin also registers it with the Pinpoint
        // endpoint.
        deviceToken = token;
        onSuccess.call();
    }

    @Override
    public boolean shouldHandleNotification(@NonNull NotificationPayload payload) {
        for (String key : payload.getRawData().keySet()) {
            if (key.startsWith(PREFIX)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleNotificationReceived(@NonNull NotificationPayload payload,
                                           @NonNull Consumer<PushNotificationResult> onSuccess,
                                           @NonNull Consumer<PushNotificationsException> onError) {
        if (startedActivities > 0) {
            onSuccess.accept(PushNotificationResult.AppInForeground.INSTANCE);
            return;
        }
        String channelId = payload.getChannelId();
        if (channelId == null) {
            channelId = context.getString(context.getResources().getIdentifier(
                    "default_notification_channel_id", "string", context.getPackageName()));
        }
        Map<String, String> data = payload.getRawData();
        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(data.get(PREFIX + "notification.title"))
                .setContentText(data.get(PREFIX + "notification.body"))
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(++lastNotificationId, notification);
        onSuccess.accept(PushNotificationResult.NotificationPosted.INSTANCE);
    }

    @Override
    public void identifyUser(@NonNull String userId, @NonNull Action onSuccess,
                             @NonNull Consumer<PushNotificationsException> onError) {
        // Always fails in this stub, while the Amplify plugin updates the Pinpoint endpoint with
        // the user.
        onError.accept(notInStandIn());
    }

    @Override
    public void identifyUser(@NonNull String userId, UserProfile profile, @NonNull Action onSuccess,
                             @NonNull Consumer<PushNotificationsException> onError) {
        onError.accept(notInStandIn());
    }

    @Override
    public void recordNotificationReceived(@NonNull NotificationPayload payload, @NonNull Action onSuccess,
                                           @NonNull Consumer<PushNotificationsException> onError) {
        // Records no analytics event here and always fails; the Amplify plugin records the
        // notification with Pinpoint.
        onError.accept(notInStandIn());
    }

    @Override
    public void recordNotificationOpened(@NonNull NotificationPayload payload, @NonNull Action onSuccess,
                                         @NonNull Consumer<PushNotificationsException> onError) {
        onError.accept(notInStandIn());
    }

    private static PushNotificationsException notInStandIn() {
        return new PushNotificationsException("Not available in the Pinpoint push stand-in.",
                "Use the real Amplify Pinpoint push plugin.", null);
    }

    @Override
    public Void getEscapeHatch() {
        return null;
    }

    @NonNull
    @Override
    public String getVersion() {
        // A fixed string here, where the Amplify plugin gives its library version.
        return "stand-in";
    }
}
