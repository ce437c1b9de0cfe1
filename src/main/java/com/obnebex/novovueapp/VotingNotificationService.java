/*
 * Shows a high-priority notification asking the user to grant the voting permission, and holds
 * this service in the foreground for as long as it is displayed. Its pending intent leads to
 * FileExplorerActivity, either on tap or as a full-screen alert. Each start builds the
 * notification, creates the "notification_id3" channel on Android O and later, and calls
 * startForeground with ID 112. The notification goes away in onDestroy, and binding is refused
 * with a null binder.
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

public class VotingNotificationService extends Service {
    public static final String TAG = VotingNotificationService.class.getSimpleName();

    /**
     * ID 112 is distinct from the 110, 111 and 113 used by the other services, so their
     * notifications never replace one another.
     */
    public static final int NOTIFICATION_ID = 112;
    /**
     * Shared by setChannelId and the NotificationChannel below. Changing one without the other
     * leaves the notification pointing at a channel that does not exist.
     */
    public static final String CHANNEL_ID = "notification_id3";

    @Override
    public void onCreate() {
        Log.i(TAG, "[onCreate]");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "[onStartCommand] intent = " + intent + ", flags = " + flags + ", startId = " + startId);

        Intent notificationIntent = new Intent(this, FileExplorerActivity.class);
        // FLAG_UPDATE_CURRENT with request code 0 keeps a single pending intent across repeated
        // starts and updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher))
            .setContentText(getString(R.string.request_voting_permission))
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(pendingIntent, true)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
            NotificationManager notificationManager
                    = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only if the manager is available. Re-creating an existing
            // channel ID each start is a no-op.
            if (notificationManager != null) {
                CharSequence name = getString(R.string.request_voting_permission);
                NotificationChannel notificationChannel
                        = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification notification = builder.build();

        // Repeating this on a later start replaces the notification under the same ID rather than
        // adding a second one.
        startForeground(NOTIFICATION_ID, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "[onDestroy]");
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
