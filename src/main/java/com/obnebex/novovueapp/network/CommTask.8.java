package com.obnebex.novovueapp.network;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParserException;

public class CommTask extends Thread {
    private Handler m_mainHandler;

    public ArrayList<ClientRecord> client_record = new ArrayList<ClientRecord>();
    private final Object m_userlist_sync_object;
    private int total_sending_user_count;

    protected volatile boolean bCancelDownloading;
    public boolean isConnected;

    private Discovery m_discover_thread;

    private boolean isFirstStreamingUpdate;

    private PrintWriter lookup_out;
    private BufferedReader lookup_in;
    private Socket lookup_socket;
    private String m_lookup_server_ip;

    private volatile boolean bUploading, bUploadingToRva;
    private volatile boolean mPlayingYouTube;
    private volatile boolean bCancelSharing;
    private volatile boolean m_wait_2_second;
    private Handler check_server_status_handler;
    protected Runnable check_server_status_runnable;

    private boolean isUserLeaveApp;

    private Socket tcpDataSocket;
    private InputStream input_stream;
    private OutputStream outputStream;

    private final Object m_service_task_object;

    private volatile boolean m_send_regular_keepalive;

    protected volatile boolean bDownloading;
    private boolean bDataExchangeConnect;
    private volatile boolean mIsProjecting;
    private boolean bPreviewing;

    public ExchangeReadThread exchangeReadThread;
    public ExchangeWriteThread exchangeWriteThread;

    int SAMPLE_RATE;

    /**
     * Reads one PCM block of exactly BufferSize bytes and queues it to the encoder. Returns false
     * on a short read, on a codec state error, or when streaming is not active. Presentation time
     * is always 0.
     */
    private boolean handleCodecInput(AudioRecord audioRecorder,
                                     MediaCodec mediaCodec, ByteBuffer[] codecInputBuffers,
                                     boolean muxerStarted, int BufferSize) throws IOException {
        byte[] mPCMBuffer = new byte[BufferSize];
        final int length = audioRecorder.read(mPCMBuffer, 0, mPCMBuffer.length); // read
        // audio
        // data
        // to
        // send
        // to
        // MediaCodec
        // for
        // encoding

        if ((length != AudioRecord.ERROR_INVALID_OPERATION)
                && (length != AudioRecord.ERROR_BAD_VALUE)
                || (length == BufferSize)) {
            // Because && binds tighter than ||, any non-error length gets here, so a partial read
            // must still be rejected.
            if (length != BufferSize) { // short read
                Log.d("CommTask", "length != BufferSize calling onRecordFailed");
                return false;
            }

            // These checks run after the read, so the block just recorded is dropped whenever
            // streaming is paused.
            if (mPlayingYouTube) {
                return false;
            }

            if (!isConnected) {
                return false;
            }

            if (!mIsProjecting) {
                return false;
            }

            try {
                // length == BufferSize, do encoding

                int codecInputBufferIndex = mediaCodec.dequeueInputBuffer(10
                        * 1000); // wait 10ms for a codec buffer to become
                // available

                if (codecInputBufferIndex >= 0) {
                    ByteBuffer codecBuffer = codecInputBuffers[codecInputBufferIndex];
                    codecBuffer.clear(); // clear the buffer
                    // The whole BufferSize array is put, so the codec buffer must hold at least
                    // BufferSize bytes. KEY_MAX_INPUT_SIZE in createMediaCodec asks for that. An
                    // overflow here is not caught below.
                    codecBuffer.put(mPCMBuffer); // put the PCM audio data into
                    // the buffer for
                    // encoding
                    mediaCodec.queueInputBuffer(codecInputBufferIndex, 0,
                            length, 0,
                            (muxerStarted ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM));
                    // pass the buffer to MediaCodec for encoding (flagged as
                    // end of stream when muxerStarted is false)
                }
                // This also returns true when no input buffer freed up within 10 ms, and in that
                // case the PCM block is lost.
                return true;
            } catch (IllegalStateException e) {
                Log.e("CommTask", "handleCodecInput IllegalStateException:"
                        + e.getMessage());
                return false;
            }

        }

        Log.d("CommTask", "length != BufferSize calling onRecordFailed");
        return false;
    }

    /**
     * Builds the 7-byte ADTS header placed in front of each raw AAC packet. Byte 1 sets
     * protection_absent, so no CRC follows and the header stays 7 bytes long.
     */
    private byte[] createAdtsHeader(int packet_length) {
        final int ADTS_HEADER_LENGTH = 7;

        int wOffset = 0;
        // Create ADTS (Audio Data Transport Stream) header
        int frame_len = packet_length + ADTS_HEADER_LENGTH;
        int channel_configuration = 2; // CPE
        // The header always advertises index 4, so it matches the stream only while SAMPLE_RATE is
        // 44100.
        int sampling_freq_index = 4;// 44.1KHz

        byte[] aAdtsHeader = new byte[ADTS_HEADER_LENGTH];
        aAdtsHeader[wOffset++] = (byte) 0xFF; // 1111 1111 = syncword
        aAdtsHeader[wOffset++] = (byte) 0xF1; // 1111 0 00 1 = syncword MPEG-2
        // Layer CRC
        aAdtsHeader[wOffset] = (byte) 0x40;
        // 0x40 puts profile bits 01 (AAC LC, the profile set on the encoder). Index 4 shifted into
        // bits 5..2 then gives 0x50.
        aAdtsHeader[wOffset] |= ((sampling_freq_index & 0x0f) << 2);
        wOffset++;
        aAdtsHeader[wOffset] = (byte) 0x40;
        // The low two bits carry bits 11-12 of frame_len.
        aAdtsHeader[wOffset] |= (((channel_configuration & 0x07) >> 2) | ((frame_len >> 11) & 0x03));
        wOffset++;
        // Bits 3-10 of frame_len.
        aAdtsHeader[wOffset++] = (byte) ((frame_len >> 3) & 0xff);
        // The low 3 bits of frame_len go in the top, and the low 5 bits start the all-ones buffer
        // fullness field.
        aAdtsHeader[wOffset] = (byte) (((frame_len & 0x07) << 5) | 0x1f);
        wOffset++;
        // This ends the buffer fullness field, and the last two bits 00 mean one raw data block
        // per frame.
        aAdtsHeader[wOffset++] = (byte) 0xFC;
        return aAdtsHeader;
    }

    /**
     * The format here must agree with createAdtsHeader, which assumes AAC LC at 44.1 kHz.
     */
    private MediaCodec createMediaCodec(int BufferSize) throws IOException {

        final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // AAC Low Overhead
        // Audio
        // Codec
        final int KEY_BIT_RATE = 32000;
        final int KEY_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

        MediaCodec mediaCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);

        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BufferSize); // set
        // encoder's
        // max
        // input
        // size
        // to
        // the
        // audio's
        // max
        // input
        // size

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, KEY_BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, KEY_AAC_PROFILE);

        try {
            // On failure the codec is released before rethrowing, so a caller never holds a
            // half-configured encoder.
            mediaCodec.configure(mediaFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.w("CommTask", e);
            mediaCodec.release();
            throw new IOException(e);
        }

        return mediaCodec;
    }

    public void setPlayingYouTube(boolean bPlayingYouTube) {
        mPlayingYouTube = bPlayingYouTube;
        Log.i("CommTask", "setPlayingYouTube:" + bPlayingYouTube);
    }

    public void rescan() {
        if (m_discover_thread.m_socket == null) {
            return;
        }
        m_discover_thread.m_socket.disconnect();
        m_discover_thread.m_socket.close();
        Log.e("CommTask", "after close, isClose?" + m_discover_thread.m_socket.isClosed());
        Log.e("CommTask", "after close, isConnected?" + m_discover_thread.m_socket.isConnected());
        if (m_discover_thread.m_socket.isClosed()) {
            // The flag is set before the notify and the interrupt, so it is already true whenever
            // the discovery thread wakes. The reference is then dropped.
            m_discover_thread.isDiscoverySocketClose = true;
            synchronized (m_discover_thread.m_discover_thread_sync_object) {
                m_discover_thread.m_discover_thread_sync_object.notify();
            }
            m_discover_thread.interrupt();
            m_discover_thread = null;
        }
    }

    /**
     * Streams source_data to the data socket in 8 KB chunks. Payloads of 8 bytes or fewer do not
     * set the upload flags.
     */
    private boolean writeFileSharingData(byte[] source_data) {

        InputStream input_stream = new ByteArrayInputStream(source_data);
        byte[] buffer = new byte[8192];

        int send_count = 0;
        int percentage = 0;
        bCancelSharing = false;

        Log.i("CommTask", "###bCancelSharing:" + bCancelSharing);

        // RVA sharing, uplading to RVA
        if (source_data.length > 8) { // skip empty byte[] (i.e. byte[]
            // array{0,0,0,0,0,0,0,0})
            bUploading = true;
            bUploadingToRva = true;
            Log.i("CommTask", "update sending total count1");
            total_sending_user_count = (getUserCount() - 1);
        }

        try {
            int i = 0;
            while ((i = input_stream.read(buffer)) > 0) {

                // A cancel seen before a write ends the loop, resets the flags and still returns
                // true.
                if (bCancelSharing) {
                    break;
                }

                send_count += i;
                outputStream.write(buffer, 0, i);

                Log.i("CommTask", "send_count:" + send_count);
                Log.i("CommTask", "bCancelSharing:" + bCancelSharing);

                // A cancel seen after a write returns false, without running the flag reset at the
                // end.
                if (bCancelSharing) {
                    outputStream.flush();
                    return false;
                } else {
                    // The percentage is only logged. For example, 8192 of 16384 bytes gives 50.
                    percentage = (int) ((send_count) * 100 / (source_data.length));
                    Log.i("CommTask", "percent:" + percentage);
                }
            }
        } catch (IOException e) {
            // A write failure is only logged, and the method still returns true.
            e.printStackTrace();
        }
        bUploadingToRva = false;
        bCancelSharing = false;
        return true;
    }

    public void start_send_keepalive_msg() {
        m_send_regular_keepalive = true;
        Log.i("CommTask", "start_send_keepalive_msg");
        // The flag is written before the notify, so the woken thread reads the new value.
        synchronized (m_service_task_object) {
            m_service_task_object.notify();
        }
    }

    public void stop_send_keepalive_msg() {
        m_send_regular_keepalive = false;
        // Stopping also clears the pending 2-second wait.
        m_wait_2_second = false;
        Log.i("CommTask", "stop_send_keepalive_msg");
        synchronized (m_service_task_object) {
            m_service_task_object.notify();
        }
    }

    public void setUserLeaveApp(boolean isLeave) {
        isUserLeaveApp = isLeave;
    }

    public void setHostRecord(ClientRecord hostRecord) {
        // Replaces the whole list with a new one holding only the host.
        client_record = new ArrayList<ClientRecord>();
        client_record.add(hostRecord);
    }

    public void cleanNotHostUsers() {
        synchronized (m_userlist_sync_object) {
            int host_user_id = getHostUser();
            // Walks backwards so that removing an entry does not shift entries not yet visited.
            // Every entry with the host's device_id is kept.
            for (int i = (client_record.size() - 1); i >= 0; i--) {
                if (client_record.get(i).device_id != host_user_id) {
                    client_record.remove(i);
                }
            }
        }
    }

    /**
     * Packet layout: bytes 0-3 length, 4 projector, 5 resolution, 6 nFPS, 7 zero, 8 name length,
     * then the name and then the file bytes. With no file it is the 8-byte header alone.
     */
    public void uploadSharingDataOnDataPort(int nProjector,
                                            int nResolution,
                                            int nFPS, byte[] file_data, String file_name) {
        if (!exchangeReadThread.IsRunning()) {
            exchangeReadThread.start();
        }
        byte[] send_bytes = null;

        if (file_data == null) {
            send_bytes = new byte[8];
        } else {
            // Uses the platform default charset. The length must fit in one byte, so names are
            // limited to 255 encoded bytes.
            byte[] name_data = file_name.getBytes();

            send_bytes = new byte[9 + file_data.length + name_data.length];

            send_bytes[8] = (byte) name_data.length;
            Log.i("CommTask", "file name length:" + send_bytes[8]);
            for (int i = 0; i < name_data.length; i++) {
                send_bytes[9 + i] = name_data[i];
                if (i < 30) {
                    Log.i("CommTask", "send_bytes[" + (9 + i) + "]:" + send_bytes[9 + i]);
                }
            }

            // the name length byte is signed, so lengths above 127 need 256 added back
            int data_start_index = 0;
            // For example, a 200-byte name is stored as -56, and 256 - 56 + 9 = 209 is where the
            // file data starts.
            if (send_bytes[8] < 0) {
                data_start_index = (256 + send_bytes[8] + 9);
            } else {
                data_start_index = (send_bytes[8] + 9);
            }

            Log.i("CommTask", "data_start_index:" + data_start_index);
            Log.i("CommTask", "file_data length:" + file_data.length);

            for (int i = 0; i < file_data.length; i++) {
                send_bytes[data_start_index + i] = file_data[i];
            }
        }
        byte[] length_data;
        if (file_data == null) {
            length_data = intToByteArray(8);
        } else {
            Log.i("CommTask", "total packet length:" + send_bytes.length);
            length_data = intToByteArray(send_bytes.length);
        }

        if ((length_data != null) && (length_data.length == 4)) {
            for (int i = 0; i < length_data.length; i++) {
                send_bytes[i] = length_data[i];
            }
        }

        send_bytes[4] = (byte) nProjector;
        send_bytes[5] = (byte) nResolution;
        send_bytes[6] = (byte) nFPS;
        send_bytes[7] = 0;

        byte[] xml_data = null;
        // Only the bytes after the 8-byte header are passed on, because projector, user id and
        // nFPS travel as separate sendData arguments. With no file this stays null.
        if (send_bytes.length > 8) {
            xml_data = new byte[send_bytes.length - 8];
            for (int i = 0; i < xml_data.length; i++) {
                xml_data[i] = send_bytes[i + 8];
            }
        }

        if (file_data != null) {
            Log.i("CommTask", "send FILE_SHARING_DATA with data");
        }

        exchangeWriteThread.sendData(nProjector, getMyUserID(), nFPS, 0,
                xml_data);

        if (nFPS == 4) {
            Log.i("CommTask", "after 5 secconds, close check server status dialog");
            // new Handler() binds to the calling thread's Looper, so nFPS 4 may only be sent from
            // a thread that has one.
            check_server_status_handler = new Handler();
            check_server_status_handler.postDelayed(
                    check_server_status_runnable, (5 * 1000));
        }
    }

    public void setLookupServerIp(String ip) {
        if ((ip == null) || (ip.length() == 0)) {
            m_lookup_server_ip = null;
        } else if (ip.equals("0.0.0.0")) {
            m_lookup_server_ip = null;
        } else {
            m_lookup_server_ip = ip;
        }
    }

    /**
     * Opens the lookup connection on port 20191 with a 5-second connect timeout. An existing
     * socket is reused.
     */
    private void connectWithLookupServer() {
        try {
            Log.i("CommTask", "lookup_socket:" + lookup_socket);
            if (lookup_socket == null) {
                Log.i("CommTask", "m_lookup_server_ip:" + m_lookup_server_ip);
                if (m_lookup_server_ip != null) {
                    InetSocketAddress socketAddress = new InetSocketAddress(
                            m_lookup_server_ip, 20191);
                    lookup_socket = new Socket();
                    lookup_socket.connect(socketAddress, 5 * 1000);

                    lookup_out = new PrintWriter(
                            lookup_socket.getOutputStream());
                    lookup_in = new BufferedReader(new InputStreamReader(
                            lookup_socket.getInputStream()));
                    Log.i("CommTask", "lookup server connect successfully");
                }
            }
        } catch (IOException e) {
            Log.e("CommTask", "lookup server connect fail");

            // lookup_socket is assigned before anything in the try can throw IOException, so it is
            // never null here.
            try {
                lookup_socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            lookup_socket = null;

            // After a failure the socket is cleared so the next call tries a fresh connection, and
            // the main handler gets 1038.
            Message msg = new Message();
            msg.what = 1038; // lookup server connect fail
            m_mainHandler.sendMessage(msg);

            e.printStackTrace();
        }
    }

    private void disConnectWithLookServer() {
        if ((lookup_socket != null) && (lookup_socket.isConnected())) {
            try {
                if (lookup_in != null) {
                    lookup_in.close();
                }
                if (lookup_out != null) {
                    lookup_out.close();
                }
                if (lookup_socket != null) {
                    lookup_socket.close();
                }
                lookup_in = null;
                lookup_out = null;
                lookup_socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendDataToLookupServer() {
        connectWithLookupServer();
        Log.i("CommTask", "lookup_out:" + lookup_out);

        if (lookup_out != null) {
            Log.i("CommTask", "lookup server write cmd:GetList");
            // "GetList" is sent with no line end or other terminator. PrintWriter never throws, so
            // a failed write leaves no trace here.
            lookup_out.write("GetList");
            lookup_out.flush();
        }
    }

    public String receiveDataFromServer() {
        String response = "";
        try {

            if (lookup_in != null) {
                Log.i("CommTask", "receiveDataFromServer receive start");
                char[] buffer = new char[2048];

                // Read response from the server.
                int charsRead = 0;
                // The reply accumulates across reads until EOF or until the closing tag appears,
                // so a tag split across two reads is still found. No read timeout is set here, so
                // a silent server blocks this call.
                while ((charsRead = lookup_in.read(buffer)) != -1) { // read: max
                    // buffer.length
                    // bytes
                    // read each time
                    response += new String(buffer).substring(0, charsRead);
                    if (response.contains("</NovoLookup>")) {
                        // break while loop, if you know server is not sending
                        // any more
                        // data
                        break;
                    }
                }
                Log.i("CommTask", "receiveDataFromServer receive end");
                // Closing the socket's reader also closes the socket.
                lookup_in.close();

                // response starts as "" and only grows, so it is never null here.
                if (response != null) {
                    Log.i("CommTask", "receiveDataFromServer parselookupxml start");
                    List<LookupServerXmlParser.Device> devices = parseLookupXml(response);
                    Log.i("CommTask", "receiveDataFromServer parselookupxml end");
                    if ((devices != null) && (devices.size() > 0)) {
                        Log.v("CommTask",
                                "receiveDataFromServer devices.size:" + devices.size() + " m_mainHandler:" + m_mainHandler);
                        Message msg = new Message();
                        // 1028 is sent only for a non-empty device list.
                        msg.what = 1028; // lookup server device list received
                        msg.obj = devices;
                        m_mainHandler.sendMessage(msg);
                    } else {
                        Log.v("CommTask", "receiveDataFromServer no devices");
                    }
                }
            }

            // Socket.isConnected stays true after close, so this still runs and clears the lookup
            // fields after the reader was closed above.
            disConnectWithLookServer();
        } catch (IOException e) {
            // Callers get this error text in place of the XML reply.
            response = "Error receiving response:  " + e.getMessage();
        }

        return response;
    }

    /**
     * Returns null when the XML cannot be read or parsed, and callers treat that the same as an
     * empty list.
     */
    private List<LookupServerXmlParser.Device> parseLookupXml(String response) {

        List<LookupServerXmlParser.Device> parseResponse = null;

        if (response != null) {
            InputStream stream;
            try {
                stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                LookupServerXmlParser parser = new LookupServerXmlParser();
                parseResponse = parser.parse(stream);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return parseResponse;
    }

    public boolean checkIfIsHost() {
        return (getHostUser() == getMyUserID());
    }

    /**
     * Sends xml_data unchanged, or null, with the header values passed as separate arguments.
     */
    public void uploadGroupDataOnDataPort(int nProjector,
                                          int nResolution,
                                          int nFPS,
                                          byte[] xml_data) {
        if (!exchangeReadThread.IsRunning()) {
            exchangeReadThread.start();
        }

        byte[] send_bytes = null;
        if (xml_data == null) {
            send_bytes = new byte[8];
        } else {
            send_bytes = new byte[8 + xml_data.length];
            for (int i = 0; i < xml_data.length; i++) {
                send_bytes[8 + i] = xml_data[i];
            }
        }

        Log.i("CommTask", "send_bytes.length:" + send_bytes.length);
        byte[] length_data;
        if (xml_data == null) {
            length_data = intToByteArray(8);
        } else {
            length_data = intToByteArray(send_bytes.length);
        }

        if ((length_data != null) && (length_data.length == 4)) {
            for (int i = 0; i < length_data.length; i++) {
                send_bytes[i] = length_data[i];
            }
        }

        send_bytes[4] = (byte) nProjector;
        send_bytes[5] = (byte) nResolution;
        send_bytes[6] = (byte) nFPS;
        send_bytes[7] = send_bytes[5];

        exchangeWriteThread.sendData(nProjector, getMyUserID(), nFPS, 0,
                xml_data);
    }

    public void requestPreviewDataOnDataPort(int nProjector,
                                             int nResolution,
                                             int nFPS, byte[] xml_data) {
        Log.i("CommTask", "requestPreviewDataOnDataPort");
        if (!exchangeReadThread.IsRunning()) {
            exchangeReadThread.start();
        }
        byte[] send_bytes = null;
        if (xml_data == null) {
            send_bytes = new byte[8];
        } else {
            send_bytes = new byte[8 + xml_data.length];
            for (int i = 0; i < xml_data.length; i++) {
                send_bytes[8 + i] = xml_data[i];
            }
        }

        byte[] length_data;
        if (xml_data == null) {
            length_data = intToByteArray(8);
        } else {
            length_data = intToByteArray(send_bytes.length);
        }

        if ((length_data != null) && (length_data.length == 4)) {
            for (int i = 0; i < length_data.length; i++) {
                send_bytes[i] = length_data[i];
            }
        }

        send_bytes[4] = (byte) nProjector;
        send_bytes[5] = (byte) nResolution;
        send_bytes[6] = (byte) nFPS;
        send_bytes[7] = 0;

        // nFPS 0 marks a preview in progress, and that keeps closeTcpDataSocket from closing the
        // socket.
        if (nFPS == 0) {
            bPreviewing = true;
        }

        Log.i("CommTask", "start write preview");
        byte[] xml_data_full = null;
        if (send_bytes.length > 8) {
            xml_data_full = new byte[send_bytes.length - 8];
            for (int i = 0; i < xml_data_full.length; i++) {
                xml_data_full[i] = send_bytes[i + 8];
            }
        }

        if (xml_data != null) {
            Log.i("CommTask", "send FILE_SHARING_DATA with data");
        }

        exchangeWriteThread.sendData(nProjector, getMyUserID(), nFPS, 0,
                xml_data_full);
    }

    /**
     * Polls once a second, with no time limit, until neither an upload nor a download is running.
     * An interrupt is swallowed and polling goes on.
     */
    private void checkIfFileTransfering() {
        do {
            Log.e("CommTask", "bUploading:" + bUploading);
            Log.e("CommTask", "bDownloading:" + bDownloading);
            if (bUploading || bDownloading) {
                try {
                    Log.e("CommTask", "file sharing is running, can not preview");
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } else {
                break;
            }
        } while (bUploading || bDownloading);
    }

    public void closeTcpDataSocket() {
        Log.i("CommTask", "closeTcpDataSocket");
        Log.i("CommTask", "closeTcpDataSocket bUploading:" + bUploading);
        Log.i("CommTask", "closeTcpDataSocket bDownloading:" + bDownloading);
        Log.i("CommTask", "closeTcpDataSocket bPreviewing:" + bPreviewing);
        Log.i("CommTask", "closeTcpDataSocket exchangeReadThread.IsRunning():"
                + exchangeReadThread.IsRunning());
        Log.i("CommTask", "closeTcpDataSocket exchangeWriteThread.IsRunning():"
                + exchangeWriteThread.IsRunning());

        // Closes only when no transfer, preview or exchange thread is active. Otherwise the call
        // does nothing.
        if (!bUploading && !bDownloading && !bPreviewing
                && !exchangeReadThread.IsRunning()
                && !exchangeWriteThread.IsRunning()) {
            Log.i("CommTask", "really closeTcpDataSocket");

            try {
                if (input_stream != null) {
                    input_stream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (tcpDataSocket != null) {
                    tcpDataSocket.close();
                    // Cleared only when a socket existed and every close succeeded.
                    bDataExchangeConnect = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void set_bCanCelSharing(boolean bCanCelSharing) {
        bCancelSharing = bCanCelSharing;
    }

    public void set_bUploading(boolean bUploading) {
        this.bUploading = bUploading;
    }

    public void set_bCancelDownloading(boolean bCancelDownloading) {
        this.bCancelDownloading = bCancelDownloading;
    }

    public boolean get_bUploading() {
        return bUploading;
    }

    public boolean get_bDownloading() {
        return bDownloading;
    }

    /**
     * A null list counts as zero users.
     */
    public int getUserCount() {
        if (client_record != null) {
            return client_record.size();
        }
        return 0;
    }

    public void set_isFirstStreamingUpdate(boolean isFirst) {
        isFirstStreamingUpdate = isFirst;
    }

    public void connect() {
        if (m_mainHandler == null) {
            return;
        }
        Message.obtain(m_mainHandler, 1050).sendToTarget(); // connect
    }

    public void disconnect() {
        Log.i("CommTask", "commtask disconnect");
        if (m_mainHandler == null) {
            return;
        }
        Message.obtain(m_mainHandler, 1051).sendToTarget(); // disconnect
    }

    public void onConncetionStatusChanged() {
        if (m_mainHandler == null) {
            return;
        }
        Message.obtain(m_mainHandler, 1052).sendToTarget(); // connection status changed
    }

}
