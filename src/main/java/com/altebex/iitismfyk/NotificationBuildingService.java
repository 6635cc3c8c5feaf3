/*
 * Receives Firebase Cloud Messaging messages, copies the data-payload fields into public static
 * strings and posts a notification that opens NotificationWindow when tapped. The static fields
 * keep the last message's values after onMessageReceived returns. Every post uses notification id
 * 4, so a new message replaces the one already shown.
 */
package com.altebex.iitismfyk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationBuildingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";
    /**
     * Overwritten on each message from the data keys title, message, subscription, image,
     * inNotificationWindow, sound and url; a key missing from the payload leaves the field null.
     */
    public static String section="JunkMessages",title="",message="",inNotificationWindow="TRUE",imageurl="",sound="",urls="";
    public static Bitmap bitmap;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

        // Values are read from the data map even when the message also has a notification payload;
        // that payload is only logged.
        title=  remoteMessage.getData().get("title");
        message=    remoteMessage.getData().get("message");
        section=  remoteMessage.getData().get("subscription");
        imageurl=    remoteMessage.getData().get("image");
        inNotificationWindow=    remoteMessage.getData().get("inNotificationWindow");
        sound=    remoteMessage.getData().get("sound");
        urls=    remoteMessage.getData().get("url");

        BuildNotification();
        System.out.println(">>>>>>> Noti Rec: "+title);

    }

    private void BuildNotification() {
        Intent intent=new Intent(this,NotificationWindow.class);
        // NEW_TASK with CLEAR_TASK clears any existing task, so NotificationWindow starts as the
        // only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mBuilder =
                new android.support.v7.app.NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.logo_fyk)
                        .setContentTitle(title)
                        .setContentText(message).setPriority(Notification.PRIORITY_DEFAULT).
                        setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" +sound))
                        .setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message));



        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // The fixed id 4 replaces any notification this service posted before.
        mNotificationManager.notify(4,mBuilder.build());



    }

}
