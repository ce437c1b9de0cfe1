package com.obnebex.novovueapp.network;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import com.obnebex.novovueapp.ConnectionActivity;
import com.obnebex.novovueapp.LoginActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class CommTask extends Thread {
    public static double double_rva_version = 0.0;
    private WifiManager wifi;
    private AudioRecord audioRecord;
    int SAMPLE_RATE;
    public boolean isFullScreen;

    private OutputStream audioOutputStream;
    private String connecting_ssid;
    private String m_bsp_version;
    private int pin_value;
    private volatile boolean m_corporation_edition = false;
    private boolean mIsPlaybackMode = false;
    private boolean m_run_flag;
    private String rva_wifi_ip;
    private String mRvaRoomName;
    private boolean m_enable_encryption_256;
    private byte[] m_buff;
    private byte[] m_buff_cipher;

    public class FullScreenDataThread implements Runnable {
        private MediaCodec mAudioMediaCodec;
        private int mFailCountOfOutputBufferIndex;
        private MediaCodec m_mediaCodec;
        private int m_time_i;
        private byte m_seqNum = 1;
        private final Object m_datathread_sync_object = new Object();
        private final Object m_file_sync_object = new Object();
        private boolean m_run_flag = false;
        private byte[] m_fileBytes = null;
        public volatile boolean m_is_ready_to_send = true;
        private EncodeDecodeAES m_aes_obj = null;
        public volatile boolean m_isMirroring = false;

        @Override
        public void run() {
            // payload length of the last file or encoded frame
            int filesize = 0;
            while (true) {
                if (!m_run_flag) {
                    synchronized (m_datathread_sync_object) {
                        try {
                            m_datathread_sync_object.wait();
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                        }
                    }
                }

                int myIp = wifi.getConnectionInfo().getIpAddress();
                String client_ip = String.format("%d.%d.%d.%d", myIp & 0xff, (myIp >> 8) & 0xff, (myIp >> 16) & 0xff, (myIp >> 24) & 0xff);
                String pin = "" + pin_value;
                String ssid = connecting_ssid;
                String roomName = mRvaRoomName;
                String version = m_bsp_version;
                Log.i("FullScreenDataThread", "$$$$$$$$$$$$$$rva_wifi_ip:" + rva_wifi_ip);
                Log.i("FullScreenDataThread", "$$$$$$$$$$$$$$client_ip:" + client_ip);
                Log.i("FullScreenDataThread", "$$$$$$$$$$$$$$ssid:" + ssid);
                Log.i("FullScreenDataThread", "$$$$$$$$$$$$$$pin: <hidden>");

                // the AES key derivation depends on the receiver model and its version
                if (isNovoTouch() || isNovoTouch_NT1001() || isSupportFeatureList())
                {
                    if (double_rva_version >= 3) {
                        m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);
                    } else {
                        m_aes_obj.createAesKeyWithParameter(rva_wifi_ip, ssid, pin);
                    }
                }
                else if (isNovoVue() || isX300())
                {
                    m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);

                }
                else if (isX100())
                {
                    m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);
                }
                else if (isB100())
                {
                    m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);
                }
                else if (double_rva_version >= 3.1 || (double_rva_version >= 2.6 && double_rva_version < 3.0))
                {
                    Log.i("FullScreenDataThread", "createAesKeyWithParameter 6");
                    if (m_enable_encryption_256) {
                        m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);
                    } else {
                        m_aes_obj.createAesKeyWithParameter(rva_wifi_ip, ssid, pin);
                    }
                }
                else if (double_rva_version >= 1.6) {
                    Log.i("FullScreenDataThread", "encrypt with rva_wifi_ip:" + rva_wifi_ip);
                    Log.i("FullScreenDataThread", "createAesKeyWithParameter 3");
                    m_aes_obj.createAesKeyWithParameter(rva_wifi_ip, ssid, pin);

                } else {
                    Log.i("FullScreenDataThread", "encrypt with client_ip:" + client_ip);
                    Log.i("FullScreenDataThread", "createAesKeyWithParameter 4");
                    m_aes_obj.createAesKeyWithParameter(client_ip, ssid, pin);
                }

                while (true) {
                    Log.i("FullScreenDataThread", "m_run_flag:" + m_run_flag);
                    if (!m_run_flag) {
                        Log.i("FullScreenDataThread", "full screen m_dataThread.stopRun()5");
                        stopRun();
                        closeDataConnection();
                        break;
                    }

                    synchronized (m_file_sync_object) {
                        try {
                            Log.i("FullScreenDataThread", "full screen m_isMirroring " + m_isMirroring);

                            if (!m_isMirroring)
                            {
                                Log.i("FullScreenDataThread", "full screen DataThread: wait for data");
                                m_file_sync_object.wait();
                            }
                            if (!m_run_flag) {
                                closeDataConnection();
                                break;
                            }
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                        }
                    }

                    int retry_count = 0;

                    while (true) {
                        if (!m_run_flag) {
                            break;
                        }

                        // retry connection if openDataConnection(), writeHeader or writePayload fail.
                        if (retry_count > 0 && retry_count < 3) {
                            if (!openDataConnection()) {
                                closeDataConnection();
                                retry_count++;
                                continue;
                            }
                        } else if (retry_count >= 3) {
                            Log.i("FullScreenDataThread", "full screen m_dataThread.stopRun()6");
                            stopRun();
                            closeDataConnection();
                            CommTask.this.com_connection_close();
                            break;
                        }

                        // send header and payload
                        try {
                            Log.i("FullScreenDataThread", " full screen m_isMirroring " + m_isMirroring);

                            if (m_fileBytes != null) {
                                m_buff = m_fileBytes;
                                filesize = m_fileBytes.length;
                            }
                            long payload_size = filesize;

                            m_is_ready_to_send = false;

                            Log.i("FullScreenDataThread", "m_corporation_edition:" + m_corporation_edition);
                            if (m_corporation_edition && (double_rva_version >= 1.5))
                            {
                                if (!m_isMirroring) {
                                    byte[] headerWithEncryption = getHeaderWithEncryption((byte) 1, m_seqNum, filesize);

                                    int totalLength = filesize + 10;
                                    byte[] EduVncMessage = new byte[totalLength];
                                    for (int i = 0; i < 10; i++) {
                                        EduVncMessage[i] = headerWithEncryption[i];
                                    }

                                    // the cipher text is written behind a 10-byte header
                                    m_aes_obj.encrypt(m_buff, filesize, m_time_i, m_buff_cipher, 10);
                                    for (int i = 0; i < 10; i++) {
                                        m_buff_cipher[i] = headerWithEncryption[i];
                                    }

                                    boolean success = writePayload(m_buff_cipher, totalLength);
                                    if (success == false) {
                                        Log.e("FullScreenDataThread", "full screen DataThread: writePayload() failed  retry_count=" + retry_count);
                                        closeDataConnection();
                                        m_is_ready_to_send = true;
                                        retry_count++;
                                    } else {
                                        m_is_ready_to_send = true;
                                        Log.e("FullScreenDataThread", "write successfully");
                                        break;
                                    }
                                }
                                else
                                {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        break;
                                    }
                                    System.currentTimeMillis();
                                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                    long startTime = System.currentTimeMillis();
                                    int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                    Log.i("FullScreenDataThread", "minBufferSize:" + bufferSize);
                                    if (isFullScreen) {
                                        File m_AacMediaFile = new File(Environment.getExternalStorageDirectory(), "test.aac");
                                        m_AacMediaFile.createNewFile();
                                        audioOutputStream = new FileOutputStream(m_AacMediaFile);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                            AudioFormat audioFormat = new AudioFormat.Builder()
                                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                    .setSampleRate(SAMPLE_RATE)
                                                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                                                    .build();

                                            audioRecord = new AudioRecord.Builder()
                                                    .setAudioPlaybackCaptureConfig(ConnectionActivity.mAudioPlaybackCaptureConfiguration)
                                                    .setAudioFormat(audioFormat)
                                                    .setBufferSizeInBytes(bufferSize * 10)
                                                    .build();

                                            Log.i("FullScreenDataThread", "audioRecord state:" + audioRecord.getState());
                                            Log.i("FullScreenDataThread", "audioRecord source:" + audioRecord.getAudioSource());
                                            mAudioMediaCodec.start();
                                            Log.i("FullScreenDataThread", "AudioRecord audioRecord:" + String.valueOf(audioRecord));
                                            audioRecord.startRecording();
                                            byte[] m_buffer = new byte[bufferSize];
                                            if (isFullScreen && mIsPlaybackMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                final int minBufferSize = bufferSize;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        MediaCodec.BufferInfo mediaCodecBufferInfo =
                                                                new MediaCodec.BufferInfo();
                                                        ByteBuffer[] inputBuffers = mAudioMediaCodec.getInputBuffers();
                                                        ByteBuffer[] outputBuffers = mAudioMediaCodec.getOutputBuffers();

                                                        while (m_isMirroring) {
                                                            try {
                                                                if (handleCodecInput(audioRecord,
                                                                        mAudioMediaCodec, inputBuffers,
                                                                        Thread.currentThread().isAlive(), minBufferSize)) {
                                                                    handleCodecOutput(mAudioMediaCodec,
                                                                            outputBuffers,
                                                                            mediaCodecBufferInfo,
                                                                            audioOutputStream,
                                                                            true);
                                                                }
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                    }

                                    while (m_isMirroring)
                                    {
                                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                                        // stop mirroring after 4 hours
                                        if (System.currentTimeMillis() - startTime > 4 * 60 * 60 * 1000) {
                                            CommTask.this.disconnect();
                                            break;
                                        }

                                        m_time_i = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

                                        int outputIndex = 0;
                                        try {
                                            if (LoginActivity.isChromebook) {
                                                outputIndex = m_mediaCodec.dequeueOutputBuffer(info, 900000);

                                            } else {
                                                outputIndex = m_mediaCodec.dequeueOutputBuffer(info, 0);
                                            }
                                        } catch (IllegalStateException e)
                                        {
                                            Log.e("FullScreenDataThread", "2 dequeueOutputBuffer IllegalStateException:" + e.getMessage());
                                            outputIndex = 0;
                                        }

                                        if (outputIndex < 0)
                                        {
                                            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                                                mFailCountOfOutputBufferIndex++;
                                                if (LoginActivity.isChromebook && System.currentTimeMillis() - startTime < 7000) {
                                                    sendCmdToConnectionMgr(56, getMyUserID());
                                                }
                                            }

                                        }
                                        else
                                        {
                                            mFailCountOfOutputBufferIndex = 0;
                                            ByteBuffer encodedData = m_mediaCodec.getOutputBuffer(outputIndex);
                                            if (info.size != 0) {

                                                encodedData.position(info.offset);
                                                encodedData.limit(info.offset + info.size);
                                                VideoChunk chunk = new VideoChunk(encodedData, info.flags, info.presentationTimeUs);
                                                byte[] data = chunk.getData();
                                                filesize = data.length;

                                                byte[] header2 = getHeaderForMirroringWithEncryption((byte) 1, m_seqNum, filesize, true);
                                                byte[] bufferCiperData = new byte[filesize];
                                                m_aes_obj.encrypt(data, filesize, m_time_i, bufferCiperData, 0);

                                                int totalLength = filesize + 9;
                                                byte[] EduVncMessage = new byte[totalLength];
                                                for (int i = 0; i < 9; i++) {
                                                    EduVncMessage[i] = header2[i];
                                                }

                                                for (int i = 0; i < bufferCiperData.length; i++) {
                                                    EduVncMessage[i + 9] = bufferCiperData[i];
                                                }

                                                boolean success = writePayload(EduVncMessage, totalLength);

                                                if (!success) {
                                                    break;
                                                }
                                            }
                                            m_mediaCodec.releaseOutputBuffer(outputIndex, false);
                                        }
                                    }

                                    break;
                                }
                            }
                            else
                            {
                                Log.i("FullScreenDataThread", "edu m_isMirroring:" + m_isMirroring);
                                if (m_isMirroring) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    {
                                        System.currentTimeMillis();
                                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                        long startTime = System.currentTimeMillis();
                                        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                        Log.i("FullScreenDataThread", "minBufferSize:" + bufferSize);
                                        if (isFullScreen) {
                                            File m_AacMediaFile = new File(Environment.getExternalStorageDirectory(), "test.aac");
                                            m_AacMediaFile.createNewFile();
                                            audioOutputStream = new FileOutputStream(m_AacMediaFile);

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                AudioFormat audioFormat = new AudioFormat.Builder()
                                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                        .setSampleRate(SAMPLE_RATE)
                                                        .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                                                        .build();

                                                audioRecord = new AudioRecord.Builder()
                                                        .setAudioPlaybackCaptureConfig(ConnectionActivity.mAudioPlaybackCaptureConfiguration)
                                                        .setAudioFormat(audioFormat)
                                                        .setBufferSizeInBytes(bufferSize * 10)
                                                        .build();

                                                Log.i("FullScreenDataThread", "audioRecord state:" + audioRecord.getState());
                                                Log.i("FullScreenDataThread", "audioRecord source:" + audioRecord.getAudioSource());
                                                mAudioMediaCodec.start();
                                                Log.i("FullScreenDataThread", "AudioRecord audioRecord:" + String.valueOf(audioRecord));
                                                audioRecord.startRecording();
                                                byte[] m_buffer = new byte[bufferSize];
                                                if (isFullScreen && mIsPlaybackMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                    final int minBufferSize = bufferSize;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {

                                                            MediaCodec.BufferInfo mediaCodecBufferInfo =
                                                                    new MediaCodec.BufferInfo();
                                                            ByteBuffer[] inputBuffers = null;
                                                            ByteBuffer[] outputBuffers = null;
                                                            try {
                                                                inputBuffers = mAudioMediaCodec.getInputBuffers();
                                                                outputBuffers = mAudioMediaCodec.getOutputBuffers();
                                                            } catch (IllegalStateException e) {
                                                                Log.e("FullScreenDataThread", "mAudioMediaCodec.getInputBuffers IllegalStateException:" + e.getMessage());
                                                                return;
                                                            }

                                                            while (m_isMirroring) {
                                                                try {
                                                                    if (handleCodecInput(audioRecord,
                                                                            mAudioMediaCodec, inputBuffers,
                                                                            Thread.currentThread().isAlive(), minBufferSize)) {
                                                                        handleCodecOutput(mAudioMediaCodec,
                                                                                outputBuffers,
                                                                                mediaCodecBufferInfo,
                                                                                audioOutputStream,
                                                                                false);
                                                                    }
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }.start();
                                                }
                                            }
                                        }

                                        while (m_isMirroring)
                                        {
                                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                                            // stop mirroring after 4 hours
                                            if (System.currentTimeMillis() - startTime > 4 * 60 * 60 * 1000) {
                                                CommTask.this.disconnect();
                                                break;
                                            }

                                            m_time_i = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

                                            int outputIndex = 0;
                                            try {
                                                if (LoginActivity.isChromebook) {
                                                    outputIndex = m_mediaCodec.dequeueOutputBuffer(info, 900000);

                                                } else {
                                                    outputIndex = m_mediaCodec.dequeueOutputBuffer(info, 0);
                                                }
                                            } catch (IllegalStateException e)
                                            {
                                                Log.e("FullScreenDataThread", "3 dequeueOutputBuffer IllegalStateException:" + e.getMessage());
                                                outputIndex = 0;
                                            }

                                            if (outputIndex < 0)
                                            {
                                                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                                                    mFailCountOfOutputBufferIndex++;

                                                    if (LoginActivity.isChromebook && System.currentTimeMillis() - startTime < 7000) {
                                                        sendCmdToConnectionMgr(56, getMyUserID());
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                ByteBuffer encodedData = m_mediaCodec.getOutputBuffer(outputIndex);
                                                if (info.size != 0) {

                                                    encodedData.position(info.offset);
                                                    encodedData.limit(info.offset + info.size);
                                                    VideoChunk chunk = new VideoChunk(encodedData, info.flags, info.presentationTimeUs);
                                                    final byte[] data = chunk.getData();
                                                    filesize = data.length;

                                                    byte[] header;
                                                    if (isNovoCast() && double_rva_version < 4.3) {
                                                        header = getHeaderForMirroringOnCast(filesize);
                                                    } else {
                                                        header = getHeaderForMirroring((byte) 1, m_seqNum, filesize, true);
                                                    }

                                                    boolean success = false;
                                                    if (isNovoCast() && double_rva_version < 4.3) {
                                                        int totalLength = filesize + 8;
                                                        byte[] All_data = new byte[totalLength];
                                                        for (int i = 0; i < 8; i++) {
                                                            All_data[i] = header[i];
                                                        }
                                                        for (int j = 0; j < data.length; j++) {
                                                            All_data[j + 8] = data[j];
                                                        }
                                                        success = writePayload(All_data, totalLength);
                                                    } else {
                                                        int totalLength = filesize + 9;
                                                        byte[] All_data = new byte[totalLength];
                                                        for (int i = 0; i < 9; i++) {
                                                            All_data[i] = header[i];
                                                        }
                                                        for (int j = 0; j < data.length; j++) {
                                                            All_data[j + 9] = data[j];
                                                        }
                                                        success = writePayload(All_data, totalLength);
                                                    }

                                                    Log.i("FullScreenDataThread", "");
                                                    if (!success) {
                                                        break;
                                                    }
                                                }

                                                m_mediaCodec.releaseOutputBuffer(outputIndex, false);
                                            }
                                        }
                                        Log.e("FullScreenDataThread", "#######################leave while of mirroring");
                                    }
                                    break;
                                }

                                byte[] header = getHeader((byte) 1, m_seqNum, payload_size);

                                if (writeHeader((byte) 1, m_seqNum, payload_size) == false) {
                                    Log.e("FullScreenDataThread", "edu DataThread: writeHeader() failed  retry_count=" + retry_count);
                                    closeDataConnection();
                                    retry_count++;
                                } else {
                                    // send payload
                                    int datasize = filesize + 6;
                                    byte[] EduMessage = new byte[datasize];
                                    for (int i = 0; i < 6; i++) {
                                        EduMessage[i] = header[i];
                                    }
                                    for (int i = 0; i < m_buff.length; i++) {
                                        EduMessage[i + 6] = m_buff[i];
                                    }

                                    boolean success = writePayload(EduMessage, datasize);
                                    if (success == false) {
                                        Log.e("FullScreenDataThread", "edu DataThread: writePayload() failed  retry_count=" + retry_count);
                                        closeDataConnection();
                                        m_is_ready_to_send = true;
                                        retry_count++;
                                    } else {
                                        Log.e("FullScreenDataThread", "write successfully");
                                        m_is_ready_to_send = true;
                                        Log.e("FullScreenDataThread", "endtime:" + System.currentTimeMillis());

                                        // read ACK
                                        if (readAck(m_seqNum) == true) { // completed

                                            m_seqNum++;
                                            if (m_seqNum > 126)
                                                m_seqNum = 1;

                                            break;
                                        } else { // re-try
                                            closeDataConnection();
                                            m_is_ready_to_send = true;
                                            retry_count++;
                                        }
                                    }
                                }
                            }

                        } catch (Exception exception) {

                            Log.e("FullScreenDataThread", "full DataThread: handler(): " + exception.getMessage());
                            Log.i("FullScreenDataThread", "full DataThread.stopRun()7");
                            m_is_ready_to_send = true;
                            stopRun();
                            closeDataConnection();
                            break;
                        }
                    }
                }
            }
        }
    }
}
