package com.obnebex.novovueapp.network;

import android.hardware.display.VirtualDisplay;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;
import com.obnebex.novovueapp.LoginActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class CommTask extends Thread {

    private OutputStream audioOutputStream;

    private AudioRecord audioRecord;

    private boolean m_run_flag;

    public boolean isFullScreen;

    int SAMPLE_RATE;

    /**
     * Panel number from 1 to 4, used for split-screen throttling. Any other value skips
     * throttling.
     */
    int nhsc = 1;

    private volatile boolean mIsProjecting;

    private volatile boolean mPlayingYouTube;

    public boolean m_can_mirror;

    private String m_com_serverIP;

    /**
     * Frame counters for split-screen panels 1 to 4, indexed by panel number minus one. A value of
     * 0 or 30 lets that panel send without waiting.
     */
    private int[] m_split_screen_numbers_frames = {0, 0, 0, 0};

    private boolean mIsPlaybackMode = false;

    public DataThread m_dataThread;


    public class DataThread implements Runnable {
        private MediaCodec m_mediaCodec;
        private MediaCodec mAudioMediaCodec;
        private VirtualDisplay m_virtualDisplay;
        private int m_project_w;
        private int m_project_h;
        private int m_density;

        private int m_time_audio;

        private final Object m_file_sync_object = new Object();

        private volatile boolean isDataConnected = false;

        private EncodeDecodeAES m_aes_obj = null;

        public volatile boolean m_isMirroring = false;

        private Object m_mirror_obj = new Object();

        private boolean m_is_switching_size = false;

        private void writeAudio(boolean bAes, ByteBuffer[] codecInputBuffers,
                                ByteBuffer[] codecOutputBuffers, MediaCodec.BufferInfo info, int keyItem) {
            if (!isFullScreen) {
                return;
            }
            // Audio is only sent on API level 29 and above, in full screen, while mirroring and
            // while no YouTube playback is active.
            if (Build.VERSION.SDK_INT < 29) {
                return;
            }
            if (!m_isMirroring) {
                return;
            }
            if (mPlayingYouTube) {
                return;
            }
            // With playback mode off, sleeps one second before returning, so a caller that polls
            // this does not spin.
            if (!mIsPlaybackMode) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                if (handleCodecInput(audioRecord, mAudioMediaCodec, codecInputBuffers,
                        Thread.currentThread().isAlive(), keyItem)) {
                    handleCodecOutput(mAudioMediaCodec, codecOutputBuffers, info,
                            audioOutputStream, bAes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void handleCodecOutput(MediaCodec mediaCodec,
                                       ByteBuffer[] codecOutputBuffers,
                                       MediaCodec.BufferInfo outputBufferInfo, OutputStream outputStream,
                                       boolean bEncryption) throws IOException {
            if (!m_isMirroring) {
                return;
            }
            byte[] audioChunk;
            int outputBufIndex = mediaCodec.dequeueOutputBuffer(outputBufferInfo, 0);
            ByteBuffer bb;
            // Drains every output buffer that is ready without blocking, because the timeout is 0.
            // It stops on INFO_TRY_AGAIN_LATER or as soon as mirroring is switched off. Other
            // negative indices, such as a format change, fall through and the loop dequeues again.
            while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && m_isMirroring) {
                if (!mIsPlaybackMode) {
                    return;
                }
                if (outputBufIndex >= 0) {
                    bb = codecOutputBuffers[outputBufIndex];
                    ((Buffer) bb).position(outputBufferInfo.offset);
                    ((Buffer) bb).limit(outputBufferInfo.offset + outputBufferInfo.size);
                    // Codec-config buffers and empty buffers are not sent, but they still reach
                    // the clear and release below, so the codec gets the buffer back.
                    if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        if (outputBufferInfo.size != 0) {
                            // Each non-config AAC frame goes out with an ADTS header in front, and
                            // the header is built before the payload is copied. The encrypted and
                            // plain paths both frame the result with the same 12-byte header.
                            byte[] adtsHeader = createAdtsHeader(outputBufferInfo.size - outputBufferInfo.offset);
                            try {
                                audioChunk = new byte[bb.remaining()];

                                bb.get(audioChunk);
                                byte[] data = new byte[adtsHeader.length + audioChunk.length];
                                System.arraycopy(adtsHeader, 0, data, 0, adtsHeader.length);
                                System.arraycopy(audioChunk, 0, data, adtsHeader.length, audioChunk.length);
                                if (bEncryption) {
                                    byte[] encDatas = new byte[data.length];
                                    // The millisecond clock is folded into a non-negative int
                                    // below Integer.MAX_VALUE and passed to encrypt with each
                                    // frame.
                                    m_time_audio = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                                    m_aes_obj.encrypt(data, data.length, m_time_audio, encDatas, 0);
                                    byte[] dataFull = getFullAudioData(encDatas,
                                            encDatas.length, false);
                                    long lTimeStart = System.currentTimeMillis();
                                    boolean result = writePayload(dataFull, dataFull.length);
                                } else {
                                    byte[] dataFull = getFullAudioData(data, data.length, false);
                                    boolean result = writePayload(dataFull, dataFull.length);
                                }

                            } catch (IllegalStateException e) {
                                Log.e("DataTask", "handleCodecOutput IllegalStateException 1:" + e.getMessage());
                                return;
                            }


                            try {
                                // A 1 ms pause after each sent frame spreads the writes out while
                                // the loop drains.
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    ((Buffer) bb).clear();
                    try {
                        mediaCodec.releaseOutputBuffer(outputBufIndex, false);
                    } catch (IllegalStateException e) {
                        Log.e("DataTask", "handleCodecOutput IllegalStateException 2:" + e.getMessage());
                        return;
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Only this call's local reference is replaced by the new buffer array.
                    codecOutputBuffers = mediaCodec.getOutputBuffers();
                }
                try {
                    outputBufIndex = mediaCodec.dequeueOutputBuffer(outputBufferInfo, 0);
                } catch (IllegalStateException e) {
                    // Once the codec is stopped, for example through stopAudioMediaCodec,
                    // dequeueOutputBuffer throws IllegalStateException, and this ends the drain.
                    Log.e("DataTask", "handleCodecOutput IllegalStateException 3:" + e.getMessage());
                    return;
                }
            }
        }

        private byte[] getFullAudioData(byte[] datas, int size, boolean audio) {
            byte[] header = null;
            if (audio) {
                // Type byte 3 marks audio and 4 marks everything else. The audio path in this
                // class passes false, so its frames carry type 4.
                header = getHeaderForAudio((byte) 3, size, true);
            } else {
                header = getHeaderForAudio((byte) 4, size, true);
            }
            // Packet is a 12-byte header followed by the payload; for example, a 100-byte payload
            // gives 112 bytes. The payload array must not be longer than size, or the copy
            // overflows the packet.
            byte[] data = new byte[12 + size];
            for (int i = 0; i < 12; i++) {
                data[i] = header[i];
            }
            System.arraycopy(datas, 0, data, 12, datas.length);
            // In split screen, throttle the sender of each non-first panel
            if (!isFullScreen) {
                switch (nhsc) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (m_split_screen_numbers_frames[1] == 0 || m_split_screen_numbers_frames[1] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (m_split_screen_numbers_frames[2] == 0 || m_split_screen_numbers_frames[2] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (m_split_screen_numbers_frames[3] == 0 || m_split_screen_numbers_frames[3] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(45L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return data;
        }

        private byte[] getFullData(byte[] datas, int size, boolean audio) {
            byte[] header = null;
            // Same framing and split-screen throttling as getFullAudioData, but with the touch
            // header.
            if (audio) {
                header = getHeaderForTouch((byte) 3, size, true);

            } else {
                header = getHeaderForTouch((byte) 4, size, true);
            }
            byte[] data = new byte[12 + size];
            for (int i = 0; i < 12; i++) {
                data[i] = header[i];
            }
            System.arraycopy(datas, 0, data, 12, datas.length);
            if (!isFullScreen) {
                switch (nhsc) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (m_split_screen_numbers_frames[1] == 0 || m_split_screen_numbers_frames[1] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (m_split_screen_numbers_frames[2] == 0 || m_split_screen_numbers_frames[2] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (m_split_screen_numbers_frames[3] == 0 || m_split_screen_numbers_frames[3] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(45L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return data;
        }

        /**
         * Holds complete packets for the sender thread started by startSendMirrorDataThread, which
         * takes them out one at a time.
         */
        volatile Queue m_mirror_data_queue = new LinkedList<byte[]>();
        private Object m_send_mirror_data_queue_obj = new Object();


        public void sendFirstTwoData() {
            Log.i("DataTask", "touch start");
            // The first packet is a bare type-1 header with a zero-length body. It is always
            // followed by the second packet.
            byte[] header_12 = getHeaderForTouch((byte) 1, 0, true);
            for (int i = 0; i < header_12.length; i++) {
                Log.i("DataTask", "touch header_12_1[" + i + "]:" + header_12[i]);
            }
            writePayload(header_12, 12);
            Log.i("DataTask", "touch finish header 1");
            writeSecondData();
        }

        public void writeSecondData() {
            // The second packet is 24 bytes: a 12-byte type-2 header that declares a 12-byte body,
            // then width, height and sample rate, 4 bytes each, at offsets 12, 16 and 20.
            byte[] header_12_1 = getHeaderForSecondData((byte) 2, 12, true);
            byte[] header_12_2 = new byte[24];
            for (int i = 0; i < 12; i++) {
                header_12_2[i] = header_12_1[i];
            }
            int presenter_count = getPresenterCount();
            m_project_w = getRvaScreenWidth();
            m_project_h = getRvaScreenHeight();
            // In full screen the stream always covers the whole screen, whatever the presenter
            // count. With 2 presenters the width is halved. With 3 or 4 the width and height are
            // both halved, except on a Chromebook, which keeps full size. For example, 1920x1080
            // becomes 960x1080 for two panels and 960x540 for four.
            if (isFullScreen) {
                presenter_count = 1;
            }
            Log.i("DataTask", "sendFirstTwoData presenter_count:" + presenter_count);
            if (presenter_count == 2) {
                m_project_w = getRvaScreenWidth() / 2;
                m_project_h = getRvaScreenHeight();
            } else if (presenter_count == 3 || presenter_count == 4) {
                if (LoginActivity.isChromebook) {
                    m_project_w = getRvaScreenWidth();
                    m_project_h = getRvaScreenHeight();
                } else {
                    m_project_w = getRvaScreenWidth() / 2;
                    m_project_h = getRvaScreenHeight() / 2;
                }
            }
            Log.i("DataTask", "sendFirstTwoData m_project_w:" + m_project_w);
            Log.i("DataTask", "sendFirstTwoData m_project_h:" + m_project_h);
            Log.i("DataTask", "convert_int_into_bytes m_project_w:" + m_project_w + " m_project_h:" + m_project_h);
            // The original size of screen.
            byte[] bytes_width = convert_int_into_bytes(m_project_w);
            byte[] bytes_height = convert_int_into_bytes(m_project_h);
            byte[] bytes_sound_rate = convert_int_into_bytes(SAMPLE_RATE);
            for (int i = 0; i < 4; i++) {
                header_12_2[12 + i] = bytes_width[i];
            }
            for (int i = 0; i < 4; i++) {
                header_12_2[16 + i] = bytes_height[i];
            }
            for (int i = 0; i < 4; i++) {
                header_12_2[20 + i] = bytes_sound_rate[i];
            }
            for (int i = 0; i < header_12_2.length; i++) {
                Log.i("DataTask", "touch packet_2[" + i + "]" + header_12_2[i]);
            }
            writePayload(header_12_2, header_12_2.length);
            Log.i("DataTask", "touch finish header 2");
        }

        private void startSendMirrorDataThread() {
            Thread mirrorThread = new Thread() {
                @Override
                public void run() {
                    // Each wake-up sends at most one queued item. m_isMirroring is checked again
                    // only after a wake-up, so the thread ends on the first notification after
                    // mirroring stops.
                    while (m_isMirroring) {
                        synchronized (m_send_mirror_data_queue_obj) {
                            try {
                                m_send_mirror_data_queue_obj.wait();
                                Object obj = m_mirror_data_queue.poll();
                                if (obj != null) {
                                    byte[] datas = (byte[]) obj;
                                    writePayload(datas, datas.length);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            mirrorThread.start();
        }

        public boolean isDataConnected() {
            return isDataConnected;
        }
        public void startMirroring(MediaCodec mediaCodec, MediaCodec audioMediaCodec, VirtualDisplay virtualDisplay, int density) {
            Log.i("DataTask", "startMirroring");
            m_density = density;
            m_mediaCodec = mediaCodec;
            mAudioMediaCodec = audioMediaCodec;
            m_virtualDisplay = virtualDisplay;
            m_isMirroring = true;
            mIsProjecting = true;
            m_is_switching_size = false;
            // Wakes any split-screen throttle wait so that frames resume at once with the new
            // state.
            synchronized (m_mirror_obj) {
                m_mirror_obj.notify();
            }
            if (m_dataThread != null) {
                m_dataThread.openDataConnection();
            }
            m_dataThread.startRun(m_com_serverIP);
            // Notified last, after the flags and connection are set, so a thread waiting on this
            // lock sees the mirroring state when it wakes.
            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }
        }

        public void setSwitching(boolean is_switching) {
            m_is_switching_size = is_switching;
        }

        public void setProjectSize(int w, int h) {
            m_project_w = w;
            m_project_h = h;
        }

        public void stopAudioMediaCodec() {
            mAudioMediaCodec.stop();
        }

    }

    public class FullScreenDataThread implements Runnable {


        private Thread m_thread;
        private final Object m_datathread_sync_object = new Object();
        private final Object m_file_sync_object = new Object();
        private String m_serverIP = null;
        private Socket m_socket = null;
        private OutputStream m_outStream = null;
        private InputStream m_inStream = null;
        private boolean m_run_flag = false;
        private String m_filename = null;
        private byte[] m_fileBytes = null;

        private static final String LOG_TAG = "FullScreenDataThread";

        /**
         * TCP port for the full-screen data socket.
         */
        private static final int FULL_SCREEN_SERVER_DATA_PORT = 20127;

        // ControlCHNL commands
        private static final byte CMD_SEND_PAYLOAD = (byte) 0x01;
        private static final byte CMD_SEND_ACK = (byte) 0x02;

        private byte m_seqNum = 1;

        /**
         * Fixed 512000-byte receive buffer, reused for every read.
         */
        private byte[] receiveBuf = new byte[512000];

        private volatile boolean isDataConnected = false;

        public volatile boolean m_is_ready_to_send = true;


        private EncodeDecodeAES m_aes_obj = null;

        public volatile boolean m_isMirroring = false;

        private MediaCodec m_mediaCodec;
        private MediaCodec mAudioMediaCodec;

        private VirtualDisplay m_virtualDisplay;
        private int mFailCountOfOutputBufferIndex;

        private int m_time_i;

        private int m_time_audio;

        /**
         * The worker thread is created here but only starts in startThread.
         */
        FullScreenDataThread() {
            m_aes_obj = new EncodeDecodeAES();
            m_thread = new Thread(this);
        }

        public void startThread() {
            m_run_flag = false;
            m_thread.start();
        }

        public void startRun(String serverIP) {
            // A second call while running is ignored, so the server IP set by the first call stays
            // in use.
            if (m_run_flag) {
                return;
            }
            m_run_flag = true;
            m_serverIP = serverIP;
            synchronized (m_datathread_sync_object) {
                m_datathread_sync_object.notify();
            }
        }

        public void stopRun() {
            Log.i(LOG_TAG, "m_full_screen_dataTask: stopRun m_run_flag:" + m_run_flag);
            // Mirroring is cleared even when the thread is not running. The rest runs only once
            // per start.
            m_isMirroring = false;

            if (!m_run_flag) {
                return;
            }
            m_run_flag = false;
            closeDataConnection();
            m_can_mirror = false;

            // Wakes the worker waiting on the file lock so it can see that the run flag has been
            // cleared.
            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }
        }

        public boolean setFileFordisplay(String filename) {
            if (!m_run_flag) {
                return false;
            }
            m_filename = filename;
            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }
            return true;
        }

        public int byteArrayToInt(byte[] b) {
            if (b.length == 4) {
                // Big-endian: {0,0,1,2} gives 258, and the 2-byte form {1,2} also gives 258. b[0]
                // needs no mask because shifting by 24 drops its sign-extended bits. Any other
                // length gives 0.
                int data = (b[0] << 8 * 3) + ((b[1] & 0xff) << 8 * 2) + ((b[2] & 0xff) << 8) + ((b[3] & 0xff));
                return data;
            } else if (b.length == 2) {
                int data = ((b[0] & 0xff) << 8) + ((b[1] & 0xff));
                return data;
            } else {
                return 0;
            }
        }

        public boolean setFileForDisplay(byte[] fileByte) {
            Log.i(LOG_TAG, "bCorporation:" + get_m_corporation_edition());
            Log.i(LOG_TAG, "setFileForDisplay m_is_ready_to_send:" + m_is_ready_to_send
                    + " m_run_flag:" + m_run_flag + " size:" + fileByte.length);
            // Rejected unless the previous send is finished and the thread is running. Mirroring
            // is only switched on when isSupportMirror allows it.
            if (!m_is_ready_to_send) {
                return false;
            }
            if (!m_run_flag) {
                return false;
            }
            m_fileBytes = fileByte;
            if (isSupportMirror()) {
                m_isMirroring = true;
            }

            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }
            return true;
        }

        public boolean isReadyToSend() {
            return m_is_ready_to_send;
        }

        public boolean openDataConnection() {
            Log.i(LOG_TAG, "full screen openDataConnection m_socket:" + m_socket +
                    " m_serverIP:" + m_serverIP + " isDataConnected:" + isDataConnected);
            // Connecting again while already connected is a no-op that reports success.
            if (isDataConnected) {
                return true;
            }
            try {
                InetAddress serverAddr = InetAddress.getByName(m_serverIP);
                Log.i(LOG_TAG, "openDataConnection m_socket:" + m_socket);
                m_socket = new Socket(serverAddr, FULL_SCREEN_SERVER_DATA_PORT);
                Log.i(LOG_TAG, "openDataConnection after m_socket:" + m_socket);
                if (m_socket != null) {
                    m_outStream = m_socket.getOutputStream();
                    m_inStream = m_socket.getInputStream();
                    isDataConnected = true;
                }
                Log.i(LOG_TAG, "full screen connect to server: " + m_serverIP + ":" + FULL_SCREEN_SERVER_DATA_PORT);

            } catch (UnknownHostException e) {
                Log.i(LOG_TAG, "openDataConnection UnknownHostException: failed to connect to server." + m_serverIP);
            } catch (IOException e) {
                Log.i(LOG_TAG, "openDataConnection IOException: failed to connect to server." + m_serverIP);
            }
            if (m_socket != null)
                return true;
            else
                return false;
        }

        public void closeDataConnection() {
            Log.i(LOG_TAG, "full screen closeDataConnection");
            try {
                if (m_outStream != null)
                    m_outStream.close();
                if (m_inStream != null)
                    m_inStream.close();
                if (m_socket != null)
                    m_socket.close();
                // The connected flag is reset only if all three closes succeed. If one throws, the
                // later streams stay open and the flag stays true.
                isDataConnected = false;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Control_CHNL: exception -- failed to close server connection.");
                e.printStackTrace();
            }
        }



    }


}
