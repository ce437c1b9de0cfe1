/*
 * Shows a high-priority notification asking the user to grant the AirNote permission, and keeps
 * this service in the foreground while it is shown. Tapping the notification, or the system
 * showing it full screen, opens FileExplorerActivity. Each start command rebuilds the
 * notification, registers its channel on Android O and later, and promotes the service under a
 * fixed ID. Destroying the service removes the notification, and the service never accepts a
 * binding.
 */
package com.obnebex.novovueapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class AirNoteNotificationService extends Service {
    public static final String TAG = AirNoteNotificationService.class.getSimpleName();

    /**
     * Foreground notification ID. The sibling services in this package use 110, 111 and 112, so
     * each one keeps its own notification slot.
     */
    public static final int NOTIFICATION_ID = 113;
    /**
     * Channel ID for Android O and later. It must be the same ID given to the builder and to the
     * NotificationChannel below, or the notification targets a channel that was never created.
     */
    public static final String CHANNEL_ID = "notification_id4";

    @Override
    public void onCreate() {
        Log.i(TAG, "[onCreate]");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "[onStartCommand] intent = " + intent + ", flags = " + flags + ", startId = " + startId);

        Intent notificationIntent = new Intent(this, FileExplorerActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated starts reuse one pending intent
        // and update it, rather than create new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher))
            .setContentText(getString(R.string.request_airnote_permission))
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(pendingIntent, true)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis());

        // Channels exist only from Android O. On older versions the priority and defaults set
        // above decide how the alert is presented.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
            NotificationManager notificationManager
                    = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                CharSequence name = getString(R.string.request_airnote_permission);
                NotificationChannel notificationChannel
                        = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                // Creating a channel whose ID already exists does not duplicate it, so this is
                // harmless on every start.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification notification = builder.build();

        // After this call the system keeps the service running while the notification shows. A
        // later start replaces the notification in place under the same ID.
        startForeground(NOTIFICATION_ID, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "[onDestroy]");
        super.onDestroy();
        // Passing true also removes the notification that startForeground posted.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
