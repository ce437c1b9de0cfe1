package com.obnebex.novovueapp.network;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.obnebex.novovueapp.LoginActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.SocketFactory;

/**
 * Owns the command socket and builds every outgoing frame in the shared m_sendbuf. The send
 * methods that lock m_cmd_sync_object cannot interleave with each other. sendShareUrl,
 * sendRemoteInputData, sendYoutubeURL and the one-argument sendCmdToConnectionMgr do not take that
 * lock.
 */
public class CommTask extends Thread {

    private final Object m_cmd_sync_object;
    public static double double_rva_version;
    public int SOFTWARE_VERSION = 1234;
    public SocketClient airnoteSocketClient;
    private String m_com_serverIP;
    private String m_clientName;
    private boolean mIsRemoteControlConnection = false;
    private boolean m_support_remote_control;
    private byte[] m_sendbuf;
    private byte[] m_4bytes;
    private OutputStream m_com_outstream;
    private Socket m_com_socket;
    private boolean isUserDisconnect;


    private boolean isPinNecessary;

    private Handler m_mainHandler;
    private int myUserID;
    private OutputStream outputStream;

    private long mViewerRequestMySelfTime;

    public void sendShareUrl(byte[] data) {
        int data_length;

        for (int i = 0; i < 1024; i++)
            m_sendbuf[i] = 0;

        data_length = data.length;
        Log.i("CommTask", "sendShareUrl data_length:" + data_length);
        // Frames whose length would reach 127 use 0x7F in byte 0 as a marker, with the payload
        // length in bytes 4-7 and the payload from byte 8. A 100-byte URL instead gets length byte
        // 104 and starts at byte 4.
        if (4 + data_length >= 127) {
            byte[] l = intToByteArray(data_length);
            m_sendbuf[0] = (byte) 0x7F;
            for (int i = 0; i < 4; i++)
                m_sendbuf[i + 4] = l[i];
            for (int i = 0; i < data.length; i++)
                m_sendbuf[i + 8] = data[i];
        } else {
            m_sendbuf[0] = (byte) (4 + data_length);

            for (int i = 0; i < data.length; i++)
                m_sendbuf[i + 4] = data[i];

        }

        // Byte 2 holds only the low 8 bits of the user id. Byte 3 stays zero from the clearing
        // loop.
        m_sendbuf[1] = (byte) 0x62;
        int user_id = getMyUserID();

        m_sendbuf[2] = (byte) (user_id);

        // There is no socket check here. A null stream surfaces as the caught NullPointerException
        // and is only logged.
        try {
            if (m_sendbuf[0] != 127)
                m_com_outstream.write(m_sendbuf, 0, m_sendbuf[0]);
            else
                m_com_outstream.write(m_sendbuf, 0, 8 + data_length);
            m_com_outstream.flush();
        } catch (NullPointerException np) {
            np.printStackTrace();
            Log.e("CommTask", "sendShareUrl NullPointerException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommTask", "sendShareUrl IOException");
        }
    }

    /**
     * Byte 1 is the type, and bytes 2-3 are the low 8 bits of x and y. Returns false for a null
     * string, a missing socket or a failed write.
     */
    public boolean sendRemoteInputData(int str_type, int pos_x, int pos_y, String str_data) {

        byte[] data;
        int data_length = 0;

        if (str_data == null) {
            return false;
        }

        for (int i = 0; i < 1024; i++)
            m_sendbuf[i] = 0;

        data_length = str_data.length();

        // The length is taken from the encoded bytes, so multi-byte characters count fully.
        if (data_length > 0) {
            data = str_data.getBytes();
            data_length = data.length;

            Log.i("CommTask", "data length:" + data_length);

            if (4 + data_length >= 127) {
                m_sendbuf[0] = (byte) 0x7F;
                byte[] l = intToByteArray(data_length);
                if (l != null && l.length == 4) {
                    for (int i = 0; i < 4; i++)
                        m_sendbuf[i + 4] = l[i];
                    for (int i = 0; i < data_length; i++)
                        m_sendbuf[i + 8] = data[i];
                }
            } else {
                m_sendbuf[0] = (byte) (4 + data_length);

                for (int i = 0; i < data_length; i++)
                    m_sendbuf[i + 4] = data[i];

            }
        }

        Log.i("CommTask", "m_sendbuf[0]:" + m_sendbuf[0]);
        // The socket check comes after the buffer has already been rewritten.
        if (m_com_socket == null) {
            Log.i("CommTask", "m_com_socket == null");
            return false;
        }

        m_sendbuf[1] = (byte) (str_type & 0xFF);
        m_sendbuf[2] = (byte) (pos_x & 0xFF);
        m_sendbuf[3] = (byte) (pos_y & 0xFF);

        try {
            if (m_sendbuf[0] != 127)
                m_com_outstream.write(m_sendbuf, 0, m_sendbuf[0]);
            else
                m_com_outstream.write(m_sendbuf, 0, 8 + data_length);
            m_com_outstream.flush();

            return true;
        } catch (NullPointerException np) {
            np.printStackTrace();

            return false;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommTask", "return sendRemoteInputData result 0");

            return false;
        }
    }

    /**
     * Builds the same frame layout as sendRemoteInputData.
     */
    public boolean sendYoutubeURL(int str_type, int pos_x, int pos_y, String str_data) {

        byte[] data;
        int data_length = 0;

        if (str_data == null) {
            return false;
        }

        for (int i = 0; i < 1024; i++)
            m_sendbuf[i] = 0;

        data_length = str_data.length();

        if (data_length > 0) {
            data = str_data.getBytes();
            data_length = data.length;

            Log.i("CommTask", "data length:" + data_length);

            if (4 + data_length >= 127) {
                m_sendbuf[0] = (byte) 0x7F;
                byte[] l = intToByteArray(data_length);
                if (l != null && l.length == 4) {
                    for (int i = 0; i < 4; i++)
                        m_sendbuf[i + 4] = l[i];
                    for (int i = 0; i < data_length; i++)
                        m_sendbuf[i + 8] = data[i];
                }
            } else {
                m_sendbuf[0] = (byte) (4 + data_length);

                for (int i = 0; i < data_length; i++)
                    m_sendbuf[i + 4] = data[i];

            }
        }

        Log.i("CommTask", "m_sendbuf[0]:" + m_sendbuf[0]);
        if (m_com_socket == null) {
            Log.i("CommTask", "m_com_socket == null");
            return false;
        }

        m_sendbuf[1] = (byte) (str_type & 0xFF);
        m_sendbuf[2] = (byte) (pos_x & 0xFF);
        m_sendbuf[3] = (byte) (pos_y & 0xFF);

        try {
            if (m_sendbuf[0] != 127)
                m_com_outstream.write(m_sendbuf, 0, m_sendbuf[0]);
            else
                m_com_outstream.write(m_sendbuf, 0, 8 + data_length);
            m_com_outstream.flush();

            return true;
        } catch (NullPointerException np) {
            np.printStackTrace();

            return false;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommTask", "return sendYoutubeURL result 0");

            return false;
        }
    }

    /**
     * Layout is byte 1 = 124, bytes 2-3 = first two MAC bytes, 4-7 user id, 8-11 version, 12 OS
     * code, 13 cast mode, 14-17 width, 18-21 height, then the name. All ints are big-endian.
     * Returns the frame length on success, 0 if the write fails, and -1 without a socket.
     */
    int sendConnectionRequest(String client_name, int my_user_id, int screen_cast_mode, int screen_width,
                              int screen_height) {
        int ret_val = 0;

        Log.i("CommTask", "sendConnectionRequest rva version:" + double_rva_version +
                " screenWidth:" + screen_width +
                " screenHeight:" + screen_height
        );
        m_clientName = client_name;

        if (m_com_socket == null) {
            return -1;
        }

        for (int i = 0; i < 1024; i++)
            m_sendbuf[i] = 0;

        m_sendbuf[1] = 124;
        m_sendbuf[2] = LoginActivity.m_wifi_mac_byte_array[0];
        m_sendbuf[3] = LoginActivity.m_wifi_mac_byte_array[1];

        Log.i("CommTask", "####magic number 2:" + m_sendbuf[2]);
        Log.i("CommTask", "####magic number 3:" + m_sendbuf[3]);

        byte[] user_id = convert_int_into_bytes_big_endian(my_user_id);

        m_sendbuf[4] = user_id[0];
        m_sendbuf[5] = user_id[1];
        m_sendbuf[6] = user_id[2];
        m_sendbuf[7] = user_id[3];

        // This assignment changes the field itself, so on non-tablets the value stays 100 for
        // every later request from this object.
        if (!LoginActivity.bTablet) {
            SOFTWARE_VERSION = 100;
        }

        user_id = convert_int_into_bytes_big_endian(SOFTWARE_VERSION);
        m_sendbuf[8] = user_id[0];
        m_sendbuf[9] = user_id[1];
        m_sendbuf[10] = user_id[2];
        m_sendbuf[11] = user_id[3];

        if (LoginActivity.isChromebook) {
            m_sendbuf[12] = 9;
            Log.i("CommTask", "sendConnectionRequest with OS_CHROME_PC");
        } else {
            m_sendbuf[12] = 5;  //android
        }

        m_sendbuf[13] = (byte) screen_cast_mode;
        user_id = convert_int_into_bytes_big_endian(screen_width);
        m_sendbuf[14] = user_id[0];
        m_sendbuf[15] = user_id[1];
        m_sendbuf[16] = user_id[2];
        m_sendbuf[17] = user_id[3];

        user_id = convert_int_into_bytes_big_endian(screen_height);
        m_sendbuf[18] = user_id[0];
        m_sendbuf[19] = user_id[1];
        m_sendbuf[20] = user_id[2];
        m_sendbuf[21] = user_id[3];


        for (int i = 22; i < 64; i++)
            m_sendbuf[i] = 0;

        byte[] data;
        // Starts as the character count but is replaced by the encoded byte count, which is what
        // the frame length must use.
        int data_length = client_name.length();

        Log.e("CommTask", "sendConnectionRequest name=" + client_name);

        if (data_length > 0) {

            data = client_name.getBytes();

            data_length = data.length;

            for (int i = 0; i < data_length; i++)
                m_sendbuf[i + 22] = data[i];
        }

        // Length is the 22 header bytes plus the name bytes. A 3-byte name gives 25.
        m_sendbuf[0] = (byte) (4 + data_length + 18);

        try {
            m_com_outstream.write(m_sendbuf, 0, m_sendbuf[0]);
            m_com_outstream.flush();
        } catch (NullPointerException np) {
            np.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommTask", "return sendConnectionRequest result 0");
            return 0;
        }

        Log.e("CommTask", "return sendConnectionRequest result:" + m_sendbuf[0]);
        ret_val = m_sendbuf[0];
        return ret_val;

    }

    /**
     * Sends a fixed 4-byte frame: length 4, command, 0, and OS code 9 on Chromebook or 5
     * otherwise.
     */
    public boolean sendCmdToConnectionMgr(int str_type) {

        Log.i("CommTask", "sendCmdToConnectionMgr 1 rva version:" + double_rva_version);

        if (m_com_socket == null) {
            return false;
        }
        m_sendbuf[0] = 4;
        m_sendbuf[1] = (byte) str_type;
        m_sendbuf[2] = 0;
        if (LoginActivity.isChromebook) {
            m_sendbuf[3] = 9;
        } else {

            m_sendbuf[3] = 5;  //android
        }

        try {
            m_com_outstream.write(m_sendbuf, 0, 4);
            m_com_outstream.flush();
            return true;
        } catch (NullPointerException np) {
            np.printStackTrace();

            Log.i("CommTask", "NETWORK_FAIL 3");
            if (!isUserDisconnect) {
                Message str_msg = new Message();
                str_msg.what = 1004; // network failure
                str_msg.arg1 = 0;
                m_mainHandler.sendMessage(str_msg);
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is reported as failure 1004 only when isSupportMirror() is false and
            // the user has not disconnected.
            if (!isSupportMirror()) {
                Log.i("CommTask", "NETWORK_FAIL 2 isUserDisconnect:" + isUserDisconnect);
                if (!isUserDisconnect) {
                    Message str_msg = new Message();
                    str_msg.what = 1004; // network failure
                    str_msg.arg1 = 0;
                    m_mainHandler.sendMessage(str_msg);
                }
            }
            return false;
        }
    }

    public boolean sendCmdToConnectionMgr(int str_type, int pos_x) {
        Log.i("CommTask", "sendCmdToConnectionMgr rva version:"
                + double_rva_version);

        synchronized (m_cmd_sync_object) {
            if (m_com_socket == null) {
                return false;
            }

            m_sendbuf[0] = 4;
            m_sendbuf[1] = (byte) str_type;
            m_sendbuf[2] = (byte) pos_x;
            if (LoginActivity.isChromebook) {
                m_sendbuf[3] = 9;
            } else {
                m_sendbuf[3] = 5;  //android
            }

            // 13: moderator viewer request
            if (str_type == 13 &&
                    mIsRemoteControlConnection &&
                    m_support_remote_control) {
                Log.i("CommTask", "send MODERATOR_VIEWER_REQUEST m_support_remote_control:" + m_support_remote_control);
                m_sendbuf[3] = 40;
            }

            try {
                m_com_outstream.write(m_sendbuf, 0, 4);
                m_com_outstream.flush();
                Log.i("CommTask", "CMControl->sendCmdToConnectionMgr cmd=" + str_type + "  len=" + 4);
                return true;
            } catch (NullPointerException np) {
                np.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Each value is cut to its low 8 bits, so user ids above 255 wrap.
     */
    public boolean sendCmdToConnectionMgr(int cmd, int to_user_id, int param) {
        synchronized (m_cmd_sync_object) {
            if (m_com_socket == null) {
                Log.i("CommTask", "m_com_socket == null");

                return false;
            }
            // Records when this client sent command 2 addressed to its own user id.
            if (to_user_id == myUserID && cmd == 2) {
                mViewerRequestMySelfTime = System.currentTimeMillis();
            }

            m_sendbuf[0] = 4;
            m_sendbuf[1] = (byte) cmd;
            m_sendbuf[2] = (byte) to_user_id;
            m_sendbuf[3] = (byte) param;

            try {
                m_com_outstream.write(m_sendbuf, 0, 4);
                m_com_outstream.flush();
                Log.i("CommTask", "CMControl->sendCmdToConnectionMgr cmd=" + cmd + "  len=" + 4);
                return true;
            }
            catch (NullPointerException np) {
                np.printStackTrace();
                return false;
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Frames up to 122 payload bytes as [total, type, x, y, payload], so total equals payload plus
     * 4. Larger payloads get 0x7F in byte 0, a big-endian length in bytes 4-7 and the payload from
     * byte 8. For example, 200 bytes are sent as 208.
     */
    public boolean sendCmdToConnectionMgr(int str_type, int pos_x, int pos_y,
                                          byte[] data) {
        synchronized (m_cmd_sync_object) {
            if (data != null) {

                int total_size = 0;
                byte[] dataSizeBytes = null;
                if (m_com_socket == null) {
                    Log.i("CommTask", "m_com_socket == null");
                    return false;
                }
                total_size = data.length + 4;
                Arrays.fill(m_sendbuf, (byte)0);
                if (total_size < 0x7F) {
                    System.arraycopy(data, 0, m_sendbuf, 4, data.length);
                    m_sendbuf[0] = (byte)total_size;
                }
                else {
                    total_size += 4;
                    dataSizeBytes = ByteBuffer.allocate(4).putInt(data.length).array();
                    System.arraycopy(dataSizeBytes, 0, m_sendbuf, 4, dataSizeBytes.length);
                    System.arraycopy(data, 0, m_sendbuf, 8, data.length);
                    m_sendbuf[0] = 0x7F;
                }
                m_sendbuf[1] = (byte) str_type;
                m_sendbuf[2] = (byte) pos_x;
                m_sendbuf[3] = (byte) pos_y;

                Log.i("CommTask","data.length = " + data.length);
                Log.i("CommTask","m_sendbuf[0] = " + m_sendbuf[0] + ", m_sendbuf[1] = " + m_sendbuf[1]
                + ", m_sendbuf[2] = " + m_sendbuf[2] + ", m_sendbuf[3] = " + m_sendbuf[3]);
                Log.i("CommTask","m_sendbuf[4] = " + m_sendbuf[4] + ", m_sendbuf[5] = " + m_sendbuf[5]
                        + ", m_sendbuf[6] = " + m_sendbuf[6] + ", m_sendbuf[7] = " + m_sendbuf[7]);

                try {
                    m_com_outstream.write(m_sendbuf, 0, total_size);
                    m_com_outstream.flush();
                    return true;
                } catch (NullPointerException np) {
                    np.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return false;
        }
    }

    public boolean getPinNeccesary() {
        return isPinNecessary;
    }

    /**
     * Reads the first four bytes as a big-endian int, so the array needs at least 4 elements. For
     * example, {0, 0, 1, 2} gives 258.
     */
    public int convert_bytes_into_int(byte[] byte_buffer) {
        int ret_value = 0;
        int ch1 = 0;
        int ch2 = 0;
        int ch3 = 0;
        int ch4 = 0;

        // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
        ch1 = byte_buffer[0] & 0xFF;
        ch2 = byte_buffer[1] & 0xFF;
        ch3 = byte_buffer[2] & 0xFF;
        ch4 = byte_buffer[3] & 0xFF;

        ret_value = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4) & 0xffffffff;
        return ret_value;
    }


    /**
     * Returns the shared m_4bytes array rather than a new one, so each call overwrites the
     * previous result. Callers must copy the four bytes out before calling again, as
     * sendConnectionRequest does after every conversion.
     */
    byte[] convert_int_into_bytes_big_endian(int int_val) {

        m_4bytes[3] = (byte) (int_val & 0xFF);
        m_4bytes[2] = (byte) ((int_val >> 8) & 0xFF);
        m_4bytes[1] = (byte) ((int_val >> 16) & 0xFF);
        m_4bytes[0] = (byte) ((int_val >> 24) & 0xFF);

        return m_4bytes;
    }

    /**
     * airnoteSocketClient must already exist, because the same handler is passed to it.
     */
    public void setHandler(Handler handler) {
        m_mainHandler = handler;
        airnoteSocketClient.setMsgHandler(m_mainHandler);
    }

    public void authenticate(final String auth_request_xml) {

        // Authentication runs on its own short-lived socket and thread, so the command socket and
        // caller are not blocked. The connect timeout is 10 seconds.
        new Thread() {
            final int AUTHTHENTICATION_PORT = 20126;

            public void run() {

                try {
                    Log.i("CommTask", "m_auth_thread start connect m_com_serverIP:" + m_com_serverIP);

                    Socket socket = SocketFactory.getDefault().createSocket();

                    InetSocketAddress socketAddresslist = new InetSocketAddress(m_com_serverIP, AUTHTHENTICATION_PORT);

                    socket.connect(socketAddresslist, 10 * 1000);

                    System.out.println("m_auth_thread client Connected!!");

                    InputStream inputstream = socket.getInputStream();
                    OutputStream outputstream = socket.getOutputStream();

                    byte[] xml_length = new byte[6];
                    for (int i = 0; i < 4; i++)
                        xml_length[i] = 0;
                    int length = auth_request_xml.length();

                    Log.i("CommTask", "xml_length:" + length);

                    // Bytes 4-5 carry the string's character count, high byte first. For example,
                    // 300 gives 1 and 44.
                    if (length >= 256) {
                        xml_length[4] = (byte) (length / 256);
                        xml_length[5] = (byte) (length - 256);
                    } else {
                        xml_length[4] = 0;
                        xml_length[5] = (byte) (length);
                    }

                    outputstream.write(xml_length);

                    outputstream.write(auth_request_xml.getBytes());

                    Log.i("CommTask", "m_auth_thread start connect m_com_serverIP: send success");

                    byte[] reBbyte = new byte[6];

                    Log.i("CommTask", "m_auth_thread start before read");
                    // A single read may return fewer than 6 bytes. Any unfilled slot stays zero.
                    inputstream.read(reBbyte);
                    Log.i("CommTask", "m_auth_thread start after read");

                    // Any non-zero reply byte counts as success. A failed or all-zero reply posts
                    // nothing to the handler, and exceptions are only printed.
                    boolean isAuthenticated = false;
                    for (int i = 0; i < reBbyte.length; i++) {
                        Log.i("CommTask", "m_auth_thread rebyte [" + i + "]" + reBbyte[i]);
                        if (reBbyte[i] != 0) {
                            isAuthenticated = true;
                            break;
                        }
                    }

                    inputstream.close();
                    outputstream.close();
                    socket.close();

                    Log.i("CommTask", "m_auth_thread getResponse " + isAuthenticated);

                    Message str_msg = null;

                    if (isAuthenticated) {
                        str_msg = new Message();
                        str_msg.what = 1025; // authentication succeeded
                        m_mainHandler.sendMessage(str_msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * True only when a connection service exists and reports connection type 2.
     */
    public boolean isMiracaseState() {
        boolean result = false;
        if (LoginActivity.getConnServiceInstance() != null &&
                LoginActivity.getConnServiceInstance().getConnectionType() == 2) {
            result = true;
        }
        return result;
    }

    /**
     * Any device type other than 12, 13, 14 and 23 counts as regular. A null record throws.
     */
    public boolean isRegularRecord(ClientRecord c) {

        if (c.device_type != 12 &&
                c.device_type != 13 &&
                c.device_type != 23 &&
                c.device_type != 14) {
            return true;
        }
        return false;
    }

    /**
     * Device types 15 through 20 count as lite. A null record throws.
     */
    public static boolean isLiteRecord(ClientRecord c) {
        if (c.device_type == 15 ||
                c.device_type == 16 ||
                c.device_type == 17 ||
                c.device_type == 18 ||
                c.device_type == 19 ||
                c.device_type == 20) {
            return true;
        }
        return false;
    }
}
