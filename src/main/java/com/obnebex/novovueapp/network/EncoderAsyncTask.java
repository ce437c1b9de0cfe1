package com.obnebex.novovueapp.network;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnebex.novovueapp.LoginActivity;

import java.io.IOException;

/**
 * Sets up screen mirroring. It sizes the stream the way the receiver is told it is (see
 * DataThread.writeSecondData), creates the H.264 encoder with an input surface and a virtual
 * display on that surface, and the AAC encoder, then hands them to the data thread that the
 * receiver's state calls for. The data threads drain both codecs; stop() tears them down.
 */
public class EncoderAsyncTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = "EncoderAsyncTask";
    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    // "mirror_quality" 0 is the default stream; each step up adds this much bit rate.
    private static final int BIT_RATE_STEP = 2000000;

    private MediaProjection m_mediaProjection;
    private int m_densityDpi;
    private int m_width;
    private int m_height;
    private boolean m_fullscreen;
    private MediaCodec m_mediaCodec;
    private MediaCodec m_audioMediaCodec;
    private VirtualDisplay m_virtualDisplay;
    private CommTask m_commTask = CommTask.getInstance();

    public EncoderAsyncTask(MediaProjection mp, int screenWidth, int screenHeight, boolean fullscreen,
                            int densityDpi, int presenterCount, int quality) throws IOException {
        m_mediaProjection = mp;
        m_densityDpi = densityDpi;
        m_fullscreen = fullscreen;
        m_width = m_commTask.getRvaScreenWidth();
        m_height = m_commTask.getRvaScreenHeight();
        if (!fullscreen && presenterCount == 2) {
            m_width = m_width / 2;
        } else if (!fullscreen && (presenterCount == 3 || presenterCount == 4) && !LoginActivity.isChromebook) {
            m_width = m_width / 2;
            m_height = m_height / 2;
        }
        Log.i(LOG_TAG, "screen " + screenWidth + "x" + screenHeight + " stream " + m_width + "x" + m_height);

        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, m_width, m_height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE_STEP * (quality + 1));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        m_mediaCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        m_mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        m_audioMediaCodec = m_commTask.createMediaCodec(AudioRecord.getMinBufferSize(m_commTask.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 30);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Android 14 and later refuse a virtual display before a callback is registered.
        m_mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));
        m_virtualDisplay = m_mediaProjection.createVirtualDisplay(LOG_TAG, m_width, m_height, m_densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, m_mediaCodec.createInputSurface(), null, null);
        m_mediaCodec.start();
        m_commTask.isFullScreen = m_fullscreen;
        // Older receivers take full-screen mirroring on their own port (FullScreenDataThread);
        // the newer ones, and split screen, on the DataThread, which announces the stream first.
        if (m_fullscreen && CommTask.double_rva_version >= 2.5 && !isNewMirrorModel()) {
            m_commTask.m_full_screen_dataThread.startMirroring(m_mediaCodec, m_audioMediaCodec, m_virtualDisplay);
        } else {
            m_commTask.m_dataThread.startMirroring(m_mediaCodec, m_audioMediaCodec, m_virtualDisplay, m_densityDpi);
            if (isNewMirrorModel()) {
                m_commTask.m_dataThread.sendFirstTwoData();
            }
        }
        return null;
    }

    /**
     * The receivers that take the stream announced by sendFirstTwoData, as CommTask tells them
     * apart on CM_VIEWER_STARTED.
     */
    private boolean isNewMirrorModel() {
        double version = CommTask.double_rva_version;
        return m_commTask.isNovoTouch() || m_commTask.isNovoTouch_NT1001() || m_commTask.isSupportFeatureList()
                || (m_commTask.isNovoPro2() && version >= 2.7) || (m_commTask.isNovoCast() && version >= 4.3)
                || (m_commTask.isB100() && version >= 3.0) || (m_commTask.isNovoVue() && version >= 3.1)
                || m_commTask.isX300() || (m_commTask.isX100() && version >= 3.0);
    }

    public void stop() {
        m_commTask.stopMirroring();
        try {
            if (m_fullscreen && m_commTask.m_full_screen_dataThread.m_isMirroring) {
                m_commTask.m_full_screen_dataThread.stopAudioMediaCodec();
            } else {
                m_commTask.m_dataThread.stopAudioMediaCodec();
            }
        } catch (IllegalStateException e) {
            Log.w(LOG_TAG, e);
        }
        if (m_virtualDisplay != null) {
            m_virtualDisplay.release();
        }
        m_mediaCodec.release();
        m_audioMediaCodec.release();
        m_mediaProjection.stop();
    }
}
