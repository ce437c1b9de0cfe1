/*
 * Starts screen mirroring from a MediaProjection grant passed in the start intent. onStartCommand
 * first puts the service in the foreground with a low-importance "mirroring" notification. It then
 * reads the "code", "data" and "isFullscreen" extras and builds the projection, plus an audio
 * playback capture config on Android Q and later. Next it chooses the presenter count and the
 * saved quality, and launches an EncoderAsyncTask on the thread pool. The projection, audio
 * config, presenter count and encoder task are all kept in static fields of ConnectionActivity.
 * The encoder is sized from LoginActivity's static screen width, height and density, which
 * therefore must be filled in before this service is started.
 */
package com.obnebex.novovueapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.EncoderAsyncTask;

import java.io.IOException;
import java.util.Objects;

public class CaptureScreenService extends Service {
    private String LOG_TAG = "CaptureScreenService";

    private int mResultCode;
    private Intent mResultData;
    private MediaProjectionManager projectionManager;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand");

        int quality = 0;

        // Going foreground happens before the projection is requested. This also covers a null
        // intent, which returns right after the notification is up.
        createNotificationChannel();
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // A missing "code" reads as -1. A missing "data" makes Objects.requireNonNull throw a
        // NullPointerException on the next step.
        mResultCode = intent.getIntExtra("code", -1);
        mResultData = intent.getParcelableExtra("data");
        // When the extra is absent, fullscreen mode is assumed.
        boolean fullscreen = intent.getBooleanExtra("isFullscreen", true);

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ConnectionActivity.m_mediaProjection = projectionManager.getMediaProjection(mResultCode, Objects.requireNonNull(mResultData));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Playback capture is limited to USAGE_MEDIA streams and is built from the same
            // projection used for the video.
            ConnectionActivity.mAudioPlaybackCaptureConfiguration = new AudioPlaybackCaptureConfiguration.Builder(ConnectionActivity.m_mediaProjection)
                    .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }
        int presenter_count;
        // Fullscreen mirroring always occupies one presenter slot. Split mode takes the count
        // currently reported by the CommTask singleton.
        if( fullscreen )
            presenter_count = 1;
        else {
            CommTask commTask = CommTask.getInstance();
            presenter_count = commTask.getPresenterCount();
        }

        ConnectionActivity.m_presenter_count = presenter_count;

        quality = getMirrorQuality();

        // start capture handling thread
        try {
            // If the encoder cannot be created, the IOException is printed and the method returns.
            // The service stays in the foreground and the projection stays stored, but no encoder
            // runs and no toast appears.
            ConnectionActivity.m_encoderAsyncTask = new EncoderAsyncTask(ConnectionActivity.m_mediaProjection, LoginActivity.screenWidth, LoginActivity.screenHeight,
                    fullscreen, LoginActivity.densityDpi, presenter_count, quality);
        } catch (IOException e) {
            e.printStackTrace();
            return super.onStartCommand(intent, flags, startId);
        }

        // THREAD_POOL_EXECUTOR runs the encoder alongside other AsyncTasks instead of queueing it
        // behind them on the default serial executor.
        ConnectionActivity.m_encoderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Log.i(LOG_TAG, "start mirroring 2 ConnectionActivity.m_presenter_count:" + ConnectionActivity.m_presenter_count);

        // Both branches show the same toast. Only three or more presenters also broadcast
        // "update_screen". For example, fullscreen gives a count of 1 and no broadcast, while
        // split mode with CommTask reporting 4 sends the broadcast.
        if (ConnectionActivity.m_presenter_count >= 3) {
            Toast.makeText(CaptureScreenService.this, getResources().getString(R.string.start_mirroring), Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.setAction("com.obnebex.novovueapp.update_screen");
            sendBroadcast(data);
        } else {
            Toast.makeText(CaptureScreenService.this, getResources().getString(R.string.start_mirroring), Toast.LENGTH_SHORT).show();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads "mirror_quality" from the private "NovoVueApp" preferences, giving 0 when never saved.
     * The value is passed unchanged to EncoderAsyncTask.
     */
    public int getMirrorQuality() {
        SharedPreferences pref = getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE);
        return pref.getInt("mirror_quality", 0);
    }

    /**
     * Besides registering the "notification_id" channel, this builds the ongoing mirroring
     * notification and promotes the service to the foreground under ID 110.
     */
    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, FileExplorerActivity.class);

        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(getString(R.string.mirroring))
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId("notification_id");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.mirroring);//这里的name就是我们创建的Channel的名称
            // LOW importance keeps the mirroring notice silent and without heads-up on Android O
            // and later, where the channel rather than notification.defaults governs alerting.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("notification_id", name, importance);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // Only devices below Android O read this field, and it asks for the default sound.
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(110, notification);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
