package com.obnebex.novovueapp.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The AirNote channel (TCP 20161, opened when the receiver announces annotation, cmd 97 arg 2 or
 * 13). Frames both ways use the exchange framing: an 8-byte header
 * [BE int total length incl. header][cmd][userId][arg1][arg2], then the payload. For AirNote cmd
 * is 97 and arg1 an OP_CMD (Common.OP_CMD).
 * sendData queues the frame for a writer thread, so it may be called from the UI thread. Each frame
 * received is posted to the handler as what = cmd, arg1 = arg1, arg2 = userId, obj = payload
 * (byte[], empty when there is none).
 */
public class SocketClient {
    private static final String LOG_TAG = "SocketClient";
    private static final int HEADER_LENGTH = 8;
    private static final int CONNECT_TIMEOUT = 5000;

    private Handler m_msgHandler;
    private volatile Socket m_socket;
    private volatile OutputStream m_outStream;
    private volatile DataInputStream m_inStream;
    private final BlockingQueue<byte[]> m_sendQueue = new LinkedBlockingQueue<>();
    private Thread m_sendThread;
    private Thread m_receiveThread;

    public void setMsgHandler(Handler handler) {
        m_msgHandler = handler;
    }

    /**
     * Closes any earlier connection first. Returns false when the connect fails.
     */
    public boolean openConnection(String ip, int port) {
        stopReceivingData();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            socket.setTcpNoDelay(true);
            m_inStream = new DataInputStream(socket.getInputStream());
            m_outStream = socket.getOutputStream();
            m_socket = socket;
            Log.i(LOG_TAG, "openConnection " + ip + ":" + port);
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "openConnection failed: " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    public synchronized void startReceivingData() {
        if (m_receiveThread != null && m_receiveThread.isAlive()) return;
        final DataInputStream in = m_inStream;
        if (in == null) return;
        m_receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] header = new byte[HEADER_LENGTH];
                try {
                    while (true) {
                        in.readFully(header);
                        int total = ByteBuffer.wrap(header, 0, 4).getInt();
                        byte[] payload = new byte[Math.max(total - HEADER_LENGTH, 0)];
                        in.readFully(payload);
                        Handler handler = m_msgHandler;
                        if (handler != null) {
                            Message.obtain(handler, header[4] & 0xFF, header[6] & 0xFF, header[5] & 0xFF, payload).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    Log.i(LOG_TAG, "receiving stopped: " + e);
                }
            }
        }, "AirNoteReceive");
        m_receiveThread.start();
    }

    /**
     * Closes the connection, which also ends the receiving thread.
     */
    public synchronized void stopReceivingData() {
        Socket socket = m_socket;
        m_socket = null;
        m_inStream = null;
        m_outStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        m_receiveThread = null;
    }

    /**
     * Ends the writer thread; frames still queued are dropped.
     */
    public synchronized void stopSendingData() {
        m_sendQueue.clear();
        if (m_sendThread != null) {
            m_sendThread.interrupt();
            m_sendThread = null;
        }
    }

    public void sendData(int cmd, int userId, int arg1, int arg2, byte[] data) {
        int length = HEADER_LENGTH + (data != null ? data.length : 0);
        ByteBuffer buf = ByteBuffer.allocate(length);
        buf.putInt(length).put((byte) cmd).put((byte) userId).put((byte) arg1).put((byte) arg2);
        if (data != null) buf.put(data);
        m_sendQueue.offer(buf.array());
        startSendThread();
    }

    private synchronized void startSendThread() {
        if (m_sendThread != null) return;
        m_sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        byte[] frame = m_sendQueue.take();
                        OutputStream out = m_outStream;
                        if (out == null) {
                            Log.e(LOG_TAG, "sendData: not connected, frame dropped");
                            continue;
                        }
                        try {
                            out.write(frame);
                            out.flush();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "sendData failed: " + e);
                        }
                    }
                } catch (InterruptedException e) {
                    // stopSendingData
                }
            }
        }, "AirNoteSend");
        m_sendThread.start();
    }
}
