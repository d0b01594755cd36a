/*
 * Handles the push SDK's callbacks. When the SDK reports its client id, the id is written into the
 * stored user, if there is one, so that later requests can send it. Each transmitted message is
 * parsed from JSON into a PushPayload and posted as a notification. The notification's text and
 * number come from that payload, and tapping it opens MainActivity.
 */
package io.abit.alerter2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import io.abit.alerter2.object.PushPayload;
import io.abit.alerter2.object.User;

import java.nio.charset.StandardCharsets;

/**
 * Receives what the push SDK hands over: the client id, kept as the user's PushId, and pushed
 * messages, each posted as a notification that opens the app.
 */
public class PushIntentService extends GTIntentService {

    /**
     * On Android O and later, a notification posted to a channel that was never created is not
     * shown, hence the createNotificationChannel call below.
     */
    static final String CHANNEL_ID = "alerts";
    /**
     * With a single fixed id, each new message replaces the previous notification instead of
     * adding another.
     */
    static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        User loginUser = Util.getLoginUser(context);
        // With nobody logged in, the client id is dropped and not kept for a later login.
        if (loginUser != null) {
            loginUser.PushId = clientid;
            Util.saveLoginUser(context, loginUser);
        }
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // The payload bytes are read as UTF-8 JSON; for example, {"text":"x","badge":2} gives the
        // text x and badge 2.
        String json = new String(msg.getPayload(), StandardCharsets.UTF_8);
        PushPayload payload = new Gson().fromJson(json, PushPayload.class);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        String appName = context.getString(R.string.app_name);
        // The channel is created on every message; creating a channel that already exists with the
        // same id leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT reuses the one pending intent for request code 0 instead of making a
        // new one per message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // badge becomes the notification's number, the tap opens MainActivity (which routes to the
        // summaries or the login form), and auto-cancel removes the notification once it is
        // tapped.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ico_webpage_small)
                .setContentTitle(appName)
                .setContentText(payload.text)
                .setNumber(payload.badge)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
