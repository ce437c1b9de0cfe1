/*
 * Runs as a foreground service whose notification asks the user for the mirroring permission and
 * opens FileExplorerActivity when tapped or shown full screen. onStartCommand builds the
 * notification, registers the "notification_id2" channel on Android O and later, and calls
 * startForeground with ID 111. onDestroy drops the foreground state and its notification, and
 * binding is not supported.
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

public class AppService extends Service {

    private final String LOG_TAG = "AppService";

    private boolean mStarted = false;
    private boolean mEnabled = false;


    @Override
    public void onCreate() {
        super.onCreate();
        mEnabled = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");

        if( intent != null ) {
            intent.getExtras();
        }

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent nfIntent = new Intent(this, FileExplorerActivity.class);
        // CLEAR_TOP with SINGLE_TOP means that, if FileExplorerActivity is already in the task,
        // the activities above it are cleared and the existing instance receives the intent
        // instead of a new copy being created.
        nfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Icons, text, heads-up priority, call category and the full-screen intent are applied
        // only from Android N (API 24) upward.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher)) // 设置下拉列表中的图标(大图标)
                    .setSmallIcon(R.mipmap.ic_launcher) // 设置状态栏内的小图标
                    .setContentText(getString(R.string.request_mirroring_permission)) //设置上下文内容
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH) //该通知能被显示为 heads-up 浮动通知
                    .setWhen(System.currentTimeMillis())
                    .setFullScreenIntent(pendingIntent, true)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(true);
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // This literal and the channel ID created below must match for the notification to
            // land in the high-importance channel.
            builder.setChannelId("notification_id2");
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // HIGH importance lets the channel show heads-up alerts on O and later, where the channel,
        // not the builder priority, controls how the alert appears.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            CharSequence name = getString(R.string.request_mirroring_permission);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notification_id2", name, importance);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // Set directly on the built notification, so sound, vibration and lights default flags
        // apply even below Android N, where setDefaults was never called.
        notification.defaults = Notification.DEFAULT_ALL;

        // ID 111 keeps this notification separate from the capture (110), voting (112) and AirNote
        // (113) notifications.
        startForeground(111, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
