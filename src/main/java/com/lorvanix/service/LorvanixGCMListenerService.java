/*
 * Receives push messages and uses their notif_type value to decide whether to show a system
 * notification. onMessageReceived parses the type, suppresses chat pushes for the chat already on
 * screen, filters school-zone pushes by the stored mode, and passes the rest to pushNotification.
 * pushNotification builds one notification that opens MainActivity with the push's extras. Each
 * call replaces the previous notification and its PendingIntent.
 */
package com.lorvanix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.lorvanix.LorvanixApplication;
import com.lorvanix.R;
import com.lorvanix.activity.ChatActivity;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.util.SharedPrefsUtils;

public class LorvanixGCMListenerService extends GcmListenerService {

    private static final String TAG = "GCMListenerService";

    /**
     * This is a key to retrieve notification type from the push notification.
     */
    public static String NOTIFICATION_TYPE_KEY = "notif_type";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Log.e(TAG, data.toString());

        // A push without notif_type falls back to "-1" and lands in the -1 case, where it is only
        // logged.
        int notifyType = Integer.parseInt(data.getString(NOTIFICATION_TYPE_KEY, "-1"));
        switch (notifyType) {
            // These types share the plain notification, with the "extra" value passed on as the
            // post id.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 11:
            case 15:
            case 16:
                pushNotification(message, data.getString("extra"), null, null, false);
                break;
            case 8: // message
                // If the chat is already open, ignore notification
                if (((LorvanixApplication) getApplicationContext()).getCurrentActivity() != null
                        && ((LorvanixApplication) getApplicationContext()).getCurrentActivity() instanceof ChatActivity
                        && ((ChatActivity) ((LorvanixApplication) getApplicationContext()).getCurrentActivity()).getChatHistoryPostId().equals(data.getString("extra")))
                    return;

                // Reached when no screen, another screen or a different chat is open. Adds the
                // chat and makeup extras and marks the intent as a private message.
                pushNotification(message, data.getString("extra"), data.getString("extra_chat"), data.getString("other_makeup"), true);
                break;
            // Types 20 and 21 mirror each other: 20 shows only outside school-zone mode, and 21
            // only inside it.
            case 20:
                // Check if app is in school zone mode
                if (!SharedPrefsUtils.isSchoolZone())
                    pushNotification(message, data.getString("extra"), null, null, false);
                break;
            case 21:
                // Check if app is in school zone mode
                if (SharedPrefsUtils.isSchoolZone())
                    pushNotification(message, data.getString("extra"), null, null, false);
                break;
            case -1:
                com.lorvanix.util.Log.error(TAG, "Notification type missing or is -1.");
                break;
            // Any other number, such as 6 or 10, is logged with its raw value and shows nothing.
            default:
                com.lorvanix.util.Log.error(TAG, "Such notification type does not exist. Notification type : " + data.getString(NOTIFICATION_TYPE_KEY));
                break;
        }
    }

    /**
     * postID, extraChat and extraMakeup are copied into the intent only when non-null;
     * privateMessage is always written under "message".
     */
    public void pushNotification(String message, String postID, String extraChat, String extraMakeup, boolean privateMessage) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setContentTitle("Lorvanix")
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_ALL);

        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.putExtra("notification", true);
        if (postID != null) {
            notifyIntent.putExtra("postId", postID);
        }
        if (extraChat != null) {
            notifyIntent.putExtra("extra_chat", extraChat);
        }
        if (extraMakeup != null) {
            notifyIntent.putExtra("extra_makeup", extraMakeup);
        }
        notifyIntent.putExtra("message", privateMessage);
        // NEW_TASK lets the activity start from outside an activity context; with MULTIPLE_TASK a
        // tap may open a fresh task.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Every call uses request code 0, so the previous notification's PendingIntent is
        // cancelled and replaced by one with this call's extras.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notifyPendingIntent);

        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every call uses id 0, so a new push replaces the notification on screen instead of
        // adding another.
        mNotificationManager.notify(0, mBuilder.build());

    }
}
