package com.obnebex.novovueapp.network;

import android.hardware.display.VirtualDisplay;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CommTask extends Thread {

    /**
     * This selects the framing on both send and receive. 1.6 and up uses the newer 8-byte header.
     */
    static public double double_rva_version;

    private InputStream input_stream;
    private OutputStream outputStream;
    private Socket tcpDataSocket;
    private boolean m_run_flag = false;
    public ExchangeReadThread exchangeReadThread;

    private Handler m_mainHandler;

    /* 音频采样率 */
    int SAMPLE_RATE;

    private class ExchangeMessage
    {
        public int userId;
        public int cmd;
        public int arg1;
        public int arg2;
        public byte[] data;

        public ExchangeMessage(int cmd, int userId, int arg1, int arg2, byte[] data) {
            this.userId = userId;
            this.cmd = cmd;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.data = data;
        }
    }
    public class ExchangeWriteThread implements Runnable
    {
        private Thread mThread;
        public static final String TAG = "ExchangeWriteThread";
        private boolean mRunning = false;
        private BlockingQueue<ExchangeMessage> mQueue = new LinkedBlockingQueue<>();
        ExchangeWriteThread()
        {

        }

        public void start()
        {
            Log.i(TAG, "[start]");
            if (mRunning)
            {
                return;
            }

            Log.i(TAG, "[start] Start the write thread.");
            mRunning = true;
            mThread = new Thread(this);
            mThread.start();
        }

        public void stop()
        {
            Log.i(TAG, "[stop]");

            if (!mRunning)
            {
                return;
            }

            Log.i(TAG, "[stop] Stop the write thread.");
            // Messages still in the queue are dropped, not sent.
            mRunning = false;
            // 清除所有消息
            mQueue.clear();
        }

        public boolean IsRunning()
        {
            return mRunning;
        }

        public void sendData(int cmd, int userId, int arg1, int arg2, byte[] data) {
            createDataConnection();
            // 将消息插入到消息集合里
            mQueue.offer(new ExchangeMessage(cmd, userId, arg1, arg2, data));
            // 若没有在运行, 则启动发送线程
            start();
        }

        public void sendData(int cmd, int userId, int arg1, byte[] data)
        {
            createDataConnection();
            // 将消息插入到消息集合里
            mQueue.offer(new ExchangeMessage(cmd, userId, arg1, 0, data));
            // 若没有在运行, 则启动发送线程
            start();
        }

        /**
         * Newer framing (version 1.6 and up): 8-byte header whose first 4 bytes are the big-endian
         * length of the whole frame, header included, then cmd, arg1, arg2 and arg3, each cut to
         * one byte. With 20 data bytes the length field is 28.
         */
        private boolean writeData(int cmd, int arg1, int arg2, int arg3, byte[] data){
            if (tcpDataSocket == null)
            {
                return false;
            }

            byte[] buf;
            int i = 1;
            if (data != null)
            {
                int total = 8 + data.length;
                buf = new byte[total];
            }
            else
            {
                buf = new byte[8];
            }

            int size;
            if (data != null)
            {
                size = buf.length;
            } else {
                size = 8;
            }
            System.arraycopy(ByteBuffer.allocate(4).putInt(size).array(), 0, buf, 0, 4);
            // i is 1, so these store into bytes 4 to 7, right after the length field.
            buf[i+3] = (byte)cmd;
            buf[i+4] = (byte)arg1;
            buf[i+5] = (byte)arg2;
            buf[i+6] = (byte)arg3;
            Log.i(TAG, "[sendData] buf = " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3] +
                    ", " + buf[4] + ", " + buf[5] + ", " + buf[6] + ", " + buf[7]);

            if (data != null)
            {
                System.arraycopy(data, 0, buf, 8, data.length);
                Log.i(TAG, buf[8] + ", " + buf[9] + ", " + buf[10] + ", " + buf[11] + ", "
                        + buf[12] + ", " + buf[13] + ", " + buf[14] + ", " + buf[15]);
                Log.i(TAG, buf[16] + ", " + buf[17] + ", " + buf[18] + ", " + buf[19] + ", "
                        + buf[20] + ", " + buf[21] + ", " + buf[22] + ", " + buf[23] + ", data.length = "
                        + data.length);
            }

            // Up to three attempts. A failed write closes the socket and reconnects before the
            // next attempt, but not after the last one, so a final failure leaves the socket
            // closed.
            for (int retry = 2; retry >= 0; retry--)
            {
                try
                {
                    // Command 107 goes through writeFileSharingData instead of the plain write. If
                    // that returns false, the read thread is stopped and the message fails with no
                    // retry.
                    if (cmd == 107) {
                        boolean result = writeFileSharingData(buf);
                        Log.i("CommTask", "writeFileSharingData result:" + result);
                        if (!result) {
                            outputStream.flush();
                            exchangeReadThread.stop();
                            Log.i("CommTask", "mQueue.size():" + mQueue.size());
                            return false;
                        }
                        Log.i(TAG, "exchangeReadThread.IsRunning():" + exchangeReadThread.IsRunning());
                    }else{
                        outputStream.write(buf, 0, buf.length);
                    }
                    outputStream.flush();
                    Log.i(TAG, "[sendData] mOutStream writes successfully.");
                    Log.i(TAG, "[sendData] cmd:" + cmd);
                    Log.i(TAG, "[sendData] data:" + data);
                    return true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.i(TAG, "[sendData] buf = " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3] +
                            ", " + buf[4] + ", " + buf[5] + ", " + buf[6] + ", " + buf[7]);
                    if (buf.length >= 16) {
                        Log.i(TAG, buf[8] + ", " + buf[9] + ", " + buf[10] + ", " + buf[11] + ", "
                                + buf[12] + ", " + buf[13] + ", " + buf[14] + ", " + buf[15]);
                    }

                    closeTcpDataSocket();
                    // 建立 connection
                    if (retry > 0)
                    {
                        createDataConnection();
                    }
                }
            }

            return false;
        }

        /**
         * Older framing (below 1.6): byte 0 is 0x7f when data follows and 0x04 when it does not,
         * then cmd, arg1 and arg2. Without data the frame is only these 4 bytes. With data, bytes
         * 4 to 7 hold the big-endian payload length, header not counted, and the payload starts at
         * byte 8.
         */
        private boolean writeData(int cmd, int arg1, int arg2, byte[] data)
        {
            if (tcpDataSocket == null)
            {
                return false;
            }

            byte[] buf;
            if (data != null)
            {
                int total = 8 + data.length;
                buf = new byte[total];
            }
            else
            {
                buf = new byte[4];
            }
            buf[0] = (byte)((data != null) ? 0x7f : 0x04);
            buf[1] = (byte)cmd;
            buf[2] = (byte)arg1;
            buf[3] = (byte)arg2;
            Log.i(TAG, "[sendData] buf = " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3]);

            if (data != null)
            {
                System.arraycopy(ByteBuffer.allocate(4).putInt(data.length).array(), 0, buf, 4, 4);
                System.arraycopy(data, 0, buf, 8, data.length);
                Log.i(TAG, buf[4] + ", " + buf[5] + ", " + buf[6] + ", " + buf[7] + ", "
                        + buf[8] + ", " + buf[9] + ", " + buf[10] + ", " + buf[11]);
                Log.i(TAG, buf[12] + ", " + buf[13] + ", " + buf[14] + ", " + buf[15] + ", "
                        + buf[16] + ", " + buf[17] + ", " + buf[18] + ", " + buf[19] + ", data.length = "
                        + data.length);
            }

            for (int retry = 2; retry >= 0; retry--)
            {
                try
                {
                    outputStream.write(buf, 0, buf.length);
                    outputStream.flush();
                    Log.i(TAG, "[sendData] mOutStream writes successfully.");
                    return true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.i(TAG, "[sendData] buf = " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3] +
                            ", " + buf[4] + ", " + buf[5] + ", " + buf[6] + ", " + buf[7]);
                    if (buf.length >= 16) {
                        Log.i(TAG, buf[8] + ", " + buf[9] + ", " + buf[10] + ", " + buf[11] + ", "
                                + buf[12] + ", " + buf[13] + ", " + buf[14] + ", " + buf[15]);
                    }

                    closeTcpDataSocket();
                    // 建立 connection
                    if (retry > 0)
                    {
                        createDataConnection();
                    }
                }
            }

            return false;
        }

        @Override
        public void run() {
            // The loop ends as soon as the queue is empty and then stops the writer and closes the
            // socket. This is why every sendData call reconnects before queueing.
            checkIfFileTransfering();

            // 发送消息
            while (mRunning && mQueue.size() > 0)
            {
                ExchangeMessage message = mQueue.poll();
                if (message == null)
                {
                    SystemClock.sleep(200);
                    continue;
                }

                // The userId of the message fills the first argument slot of the frame, and the
                // remaining arguments shift one slot along.
                if (double_rva_version >= 1.6) {
                    writeData(message.cmd, message.userId, message.arg1, message.arg2, message.data);
                }
                else {
                    writeData(message.cmd, message.userId, message.arg1, message.data);
                }
            }

            // 停止发送线程
            stop();
            closeTcpDataSocket();

        }
    }

    public class ExchangeReadThread implements Runnable
    {
        public static final String TAG = "ExchangeReadThread";
        private Thread mThread;
        private boolean mRunning = false;
        private byte[] mReceiveBuf = new byte[256];
        public static final int BUFFER_SIZE = 256;
        public static final int BUFFER_SIZE_MAX = 1024*1024*30;

        ExchangeReadThread()
        {

        }

        public void start()
        {
            Log.i(TAG, "[start]");

            if (mRunning)
            {
                return;
            }

            Log.i(TAG, "[start] Start the read thread.");
            mRunning = true;
            mThread = new Thread(this);
            mThread.start();
        }

        public boolean IsRunning()
        {
            return mRunning;
        }

        public void stop()
        {
            Log.i(TAG, "[stop]");
            if (!mRunning)
            {
                return;
            }

            Log.i(TAG, "[stop] Stop the read thread.");
            mRunning = false;
            // 关闭连接
            closeTcpDataSocket();
        }

        private byte[] receiveData()
        {
            if (tcpDataSocket != null && input_stream != null)
            {
                try
                {
                    // Zeroing first means a read that times out or fails leaves the command byte
                    // at 0, and run skips that round.
                    Arrays.fill(mReceiveBuf, (byte)0);
                    // 读取数据
                    int result = input_stream.read(mReceiveBuf, 0, 8);

                    // 获取消息大小

                    int index = (double_rva_version >= 1.6) ? 0 : 4;
                    int total = ByteBuffer.wrap(mReceiveBuf, index, 4).getInt();
                    total = (double_rva_version >= 1.6) ? total - 8 : total;

                    // A header-only message returns null, but run still dispatches it from the
                    // header bytes left in mReceiveBuf.
                    if (total == 0)
                    {
                        Log.i(TAG, "[receiveData] length == 0.");
                        return null;
                    }
                    else if (total > BUFFER_SIZE_MAX || total < 0)
                    {
                        Log.e(TAG, "[receiveData] illegal length = " + total);
                        stop();
                        closeTcpDataSocket();
                        return null;
                    }

                    byte[] data = new byte[total];

                    Log.i(TAG, "[receiveData] total = " + data.length);

                    int offset = 0;
                    // 通过循环，读取不定量的数据.
                    do
                    {
                        result = input_stream.read(data, offset, data.length - offset);
                        if (result < 0)
                        {
                            SystemClock.sleep(1000);
                            return null;
                        }

                        offset += result;
                        Log.i(TAG, "[receiveData] offset = " + offset);
                    }
                    while (offset < total);

                    return data;
                }
                catch (SocketTimeoutException e)
                {
                    Log.i(TAG, "[receiveData] SocketTimeoutException!");
                    return null;
                }
                catch (IOException e)
                {
                    Log.e(TAG, "[receiveData] IOException!");

                    // 睡眠一秒时间
                    SystemClock.sleep(1000);
                }
            }
            return null;
        }
        @Override
        public void run() {
            // 循环读取消息
            while (mRunning)
            {
                // The payload goes into its own array, so mReceiveBuf still holds the 8-byte
                // header of this message when the fields below are read.
                Object data = exchangeReadThread.receiveData();

                int i = 0;
                // Header layout: for 1.6 and up, cmd, userId, arg1 and arg2 are in bytes 4 to 7.
                // For older versions they are in bytes 1 to 3, and arg2 repeats userId.
                byte cmd = (double_rva_version >= 1.6) ?  mReceiveBuf[i+4] : mReceiveBuf[i+1];
                byte userId = (double_rva_version >= 1.6) ?  mReceiveBuf[i+5] : mReceiveBuf[i+2];
                byte arg1 = (double_rva_version >= 1.6) ?  mReceiveBuf[i+6] : mReceiveBuf[i+3];
                byte arg2 = (double_rva_version >= 1.6) ? mReceiveBuf[i+7] : userId;
                if (cmd == 0) {
                    // 消息为空时, 执行了一次垃圾回收
                    System.gc();
                    continue;
                }

                Log.i(TAG, "[run] cmd = " + cmd + ", userId = " + userId + ", arg1 = " + arg1 + ", arg2 = " + arg2 + ", data = " + data );

                // File-sharing data with arg1 0 is wrapped so the handler also gets the sending
                // user.
                if (cmd == 107 && arg1 == 0) {
                    Log.i("CommTask", "CMD.FILE_SHARING_DATA data:" + data);
                    UploadData uploadData = new UploadData();
                    uploadData.data = data;
                    uploadData.userID = userId;
                    data = uploadData;
                }
                // For every command except 106 the handler's arg2 carries the header's arg2 byte
                // instead of userId. With older framing both are the same value.
                if (cmd != 106) {
                    userId = arg2;
                }
                // 发送数据
                Message message = new Message();
                message.what = cmd;
                message.arg1 = arg1;
                message.arg2 = userId;
                message.obj = data;
                m_mainHandler.sendMessage(message);
            }
        }
    }

    public class DataThread implements Runnable
    {
        private static final byte CMD_SEND_ACK = 2;
        private static final byte CMD_SEND_PAYLOAD = 1;
        private static final String LOG_TAG = "DataTask";
        private static final int SERVER_DATA_PORT = 20123;

        private MediaCodec mAudioMediaCodec;
        private long mChangeStaticScreenTime;
        private int mFailCountOfOutputBufferIndex;
        private boolean mIsInStaticScreen;
        private long mLastKeyFrameTime;

        private byte m_seqNum = 1;

        public volatile boolean m_is_ready_to_send = true;

        private MediaCodec m_mediaCodec;

        private VirtualDisplay m_virtualDisplay;
        private int m_project_w;
        private int m_project_h;
        private int m_density;
        private long m_last_mirror_time;
        private int m_time_i;
        private int m_time_audio;

        private final Object m_datathread_sync_object = new Object();
        private final Object m_file_sync_object = new Object();

        private String m_serverIP = null;
        private Socket m_socket = null;
        private OutputStream m_outStream = null;
        private InputStream m_inStream = null;
        private boolean m_run_flag = false;
        private String m_filename = null;
        private byte[] m_fileBytes = null;
        private byte[] receiveBuf = new byte[512000];
        private volatile boolean isDataConnected = false;
        private EncodeDecodeAES m_aes_obj = null;
        public volatile boolean m_isMirroring = false;
        private Object m_mirror_obj = new Object();
        private boolean m_is_switching_size = false;
        volatile Queue m_mirror_data_queue = new LinkedList<>();
        private Object m_send_mirror_data_queue_obj = new Object();
        MediaCodec.BufferInfo bufferInfo = null;
        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;
        // 12 = stereo input channel mask, 2 = 16-bit PCM
        final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, 12, 2);
        Object m_audio_obj = new Object();
        Object m_write_payload_obj = new Object();
        int count = 0;
        private Thread m_thread;

        DataThread()
        {
            m_aes_obj = new EncodeDecodeAES();
            m_thread = new Thread(this);
        }

        /**
         * This only starts the thread. m_run_flag stays false until startRun is called.
         */
        public void startThread()
        {
            m_run_flag = false;
            m_thread.start();

        }

        public  void startRun(String serverIP)
        {
            Log.i(LOG_TAG, "startRun m_run_flag:" + m_run_flag);
            if(m_run_flag) {
                return;
            }
            m_run_flag = true;


            m_serverIP = serverIP;
            // notify wakes one thread waiting on this monitor, if there is one. It has to be
            // called while holding the monitor.
            synchronized(m_datathread_sync_object)
            {
                m_datathread_sync_object.notify();
            }
        }

        public  void stopRun()
        {
            Log.i(LOG_TAG, "dataTask: stopRun m_run_flag:" + m_run_flag);
            // Mirroring is cleared even when the thread is already stopped.
            m_isMirroring = false;

            if(!m_run_flag)
                return;
            m_run_flag = false;
            Log.i(LOG_TAG, "closeDataConnection 11");
            closeDataConnection();

            // Wakes a waiter on the file monitor so it can see that m_run_flag is now false.
            synchronized (m_file_sync_object)
            {
                m_file_sync_object.notify();
            }

        }

        /**
         * Big-endian. The top byte is not masked, so its sign sets the result's sign. For example
         * {0,0,1,2} gives 258. Two bytes give an unsigned value, so {0xFF,0xFF} gives 65535. Any
         * other length gives 0.
         */
        public  int byteArrayToInt(byte[] b) {
            if(b.length == 4) {
                return b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8
                        | (b[3] & 0xff);
            }
            else if(b.length == 2) {
                return 0 | (b[0] & 0xff) << 8 | (b[1] & 0xff);
            }
            return 0;
        }

        public boolean setFileFordisplay(String pic_filename)
        {
            if (!m_run_flag)
                return false;
            this.m_filename = pic_filename;
            synchronized(m_file_sync_object)
            {
                m_file_sync_object.notify();
            }

            return true;
        }

        /**
         * Refused while a send is still in progress or the thread is not running. Otherwise the
         * bytes are stored before the waiter is woken, so it sees them.
         */
        public  boolean setFileForDisplay(byte[] data) {
            Log.i(LOG_TAG, "2 bCorporation:" + get_m_corporation_edition());
            Log.i(LOG_TAG, "2 setFileForDisplay m_is_ready_to_send:" + m_is_ready_to_send + " m_run_flag:" + m_run_flag
            + " size:" + data.length);
            if (!m_is_ready_to_send)
                return false;
            if (!m_run_flag)
                return false;

            m_fileBytes = data;
            synchronized(m_file_sync_object)
            {
                m_file_sync_object.notify();
            }

            return true;
        }

        public void sendFirstData(){

            byte[] header = getHeaderForTouch((byte) 1, 0, false);

            for (int i = 0; i < header.length; i++)
                Log.i(LOG_TAG, "touch header_12_1[" + i + "]:" + header[i]);
            writePayload(header, 12);
            Log.i(LOG_TAG, "sendFirstData done");
        }

        /**
         * Reply layout: 8 bytes. Byte 0 is 8, byte 1 is 1, or 3 when mirroring is supported, byte
         * 2 is the user id cut to one byte, and the rest are zero. Bytes are written one at a time
         * with no flush.
         */
        public boolean responseDataConnectionOk()
        {
            int i;
            byte[] message = new byte[]{8, 1, 0, 0, 0, 0,0,0};

            message[0] = 8;
            message[1] = 1;
            Log.i(LOG_TAG, "responseDataConnectionOk double_rva_version:" + double_rva_version);
            if(isSupportMirror())
            {
                Log.i(LOG_TAG, "responseDataConnectionOk set data[1] to 3");
                message[1] = 3;
            }

            message[2] = (byte)getMyUserID();
            message[3] = 0;
            message[4] = 0;
            message[5] = 0;
            message[6] = 0;
            message[7] = 0;
            try {
                for(i = 0;i < message.length; i++) {
                    m_outStream.write(message[i]);
                }
                Log.i(LOG_TAG, "responseDataConnectionOk done.");
                return true;
            } catch (IOException e) {
                Log.i(LOG_TAG, "responseDataConnectionOk fail.");
                e.printStackTrace();
            }
            return  false;
        }

        public boolean isReadyToSend()
        {
            return m_is_ready_to_send;
        }
    }
}
