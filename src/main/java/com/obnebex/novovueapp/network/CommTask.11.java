package com.obnebex.novovueapp.network;

import android.os.Build;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CommTask extends Thread{

    public static double double_rva_version;
    public String nvc_model ;

    private boolean mIsPlaybackMode = false;
    public boolean isFullScreen;

    private byte[] buf_2_bytes;
    private byte[] buf_6_bytes;
    private byte[] buf_8_bytes;
    private byte[] buf_10_bytes;
    private byte[] buf_12_bytes;
    private byte[] buf_12_bytes_audio;
    private byte[] byte_4bytes;
    private byte[] byte_4bytes_audio;
    private byte[] byte_4bytes_time;
    private byte[] byte_4bytes_time_audio;

    /*
     * Data connection to the receiver on port 20123: opens and closes the socket,
     * builds the message headers and reads or writes bytes on it.
     */
    public class DataThread implements Runnable {

        private String m_serverIP = null;
        private Socket m_socket = null;
        private OutputStream m_outStream = null;
        private InputStream m_inStream = null;
        private volatile boolean isDataConnected = false;
        /**
         * Volatile because it is set and read from different threads.
         */
        public volatile boolean m_is_ready_to_send = true;
        private int m_time_i;
        private int m_time_audio;

        @Override
        public void run() {
        }

        public boolean openDataConnection() {
            Log.i("DataTask", "openDataConnection m_socket:" + m_socket + " m_serverIP:" + m_serverIP + " isDataConnected:" + isDataConnected);
            // Returns without touching the socket when already connected, so repeated calls do not
            // open a second connection.
            if (isDataConnected) return true;

            try {
                InetAddress serverAddr = InetAddress.getByName(m_serverIP);
                m_socket = new Socket(serverAddr, 20123);
                if(m_socket != null) {
                    // Nagle is disabled so the short headers go out at once instead of waiting to
                    // merge with later writes; the send buffer is asked for 1 MiB (1048576 bytes).
                    m_socket.setTcpNoDelay(true);
                    m_socket.setSendBufferSize(1048576);
                    m_outStream = m_socket.getOutputStream();
                    m_inStream = m_socket.getInputStream();
                    isDataConnected = true;
                    // && binds tighter than ||, so the rva version check of 2.4 or higher applies
                    // only to the model just before it; every other listed model, or any model
                    // passing isSupportFeatureList(), enters regardless of version.
                    if (nvc_model != null &&
                            (nvc_model.equals("NovoConnect-NE3000") || nvc_model.equals("NovoConnect-NE4000")
                            || nvc_model.equals("NovoConnect-NT1000") || isSupportFeatureList() || nvc_model.equals("NovoConnect-NC300")
                            || nvc_model.equals("NovoConnect-NC400") || nvc_model.equals("NovoConnect-NC1000") || nvc_model.equals("NovoConnect-NV1000") || nvc_model.equals("NovoConnect-NC-X300")
                            || nvc_model.equals("NovoConnect-NC-X100") || nvc_model.equals("NovoConnect-B380") && (double_rva_version >= 2.4) || nvc_model.equals("NovoConnect-NC-B100"))) {
                        if (!isNovoTouch() && !isNovoTouch_NT1001() && !isSupportFeatureList()) {
                            if ((isNovoPro2() && (double_rva_version >= 2.7)) || (isNovoCast() && (double_rva_version >= 4.3)) ||
                                    (isB100() && (double_rva_version >= 3.0)) || (isNovoVue() && (double_rva_version >= 3.1)) ||
                                    isX300() || (isX100() && (double_rva_version >= 3.0))) {
                                // sendFirstData() runs only below API level 21; on newer Android
                                // nothing is sent here for these models and versions.
                                if (Build.VERSION.SDK_INT < 21) {
                                    sendFirstData();
                                }
                            } else {
                                Log.i("DataTask", "responseDataConnectionOk 1");
                                responseDataConnectionOk();
                            }
                        } else {
                            // This branch is reached when the device is a touch model or supports
                            // the feature list; here the version cut-off is 3.0 for all of them.
                            if(double_rva_version >= 3.0){
                                if (Build.VERSION.SDK_INT < 21){
                                    sendFirstData();
                                }
                            } else {
                                Log.i("DataTask", "responseDataConnectionOk 2");
                                responseDataConnectionOk();
                            }
                        }
                    }

                }

                Log.i("DataTask", "openDataConnection success connect to server: " + m_serverIP + ":" + 20123);
            } catch (UnknownHostException e1) {
                Log.e("DataTask", "openDataConnection UnknownHostException: failed to connect to server." + m_serverIP);
            } catch (IOException e1) {
                Log.e("DataTask", "openDataConnection IOException: failed to connect to server." + m_serverIP);
            }
            // The result follows m_socket, not isDataConnected.
            return (m_socket != null);
        }

        public void  closeDataConnection() {
            Log.i("DataTask", "closeDataConnection");
            try {
                if(m_outStream != null) {
                    m_outStream.close();
                }
                if(m_inStream != null) {
                    m_inStream.close();
                }
                if(m_socket != null) {
                    m_socket.close();
                }
                isDataConnected = false;
                // The flags are reset only after every close succeeds; an IOException leaves them
                // as they were. Resetting m_is_ready_to_send lets the next connection start
                // sending.
                m_is_ready_to_send = true;
                Log.i("DataTask", "closeDataConnection successfully.");
            } catch (IOException e2) {
                Log.e("DataTask", "Control_CHNL: exception -- failed to close server connection.");
                e2.printStackTrace();
            }
        }

        /**
         * Six-byte header: type, first byte, then the low 32 bits of the length big-endian;
         * 0x12345 gives 00 01 23 45. The shared buffer is returned, so it must be written out
         * before the next header call overwrites it.
         */
        private byte[] getHeader(byte data_type, byte first_byte, long data_length) {
            buf_6_bytes[0] = data_type;
            buf_6_bytes[1] = (byte) (first_byte);
            buf_6_bytes[2] = (byte)((data_length >> 24) & 0xFF);
            buf_6_bytes[3] = (byte)((data_length >> 16) & 0xFF);
            buf_6_bytes[4] = (byte)((data_length >> 8) & 0xFF);
            buf_6_bytes[5] = (byte)((data_length) & 0xFF);
            return  buf_6_bytes;
        }

        /**
         * Twelve-byte header: user id, type, a flag byte, a zero byte, the size, then a time
         * field. The shared buffer is reused, so a type other than 1 to 4 leaves bytes 2 and 4 to
         * 11 as the previous call set them.
         */
        private byte[] getHeaderForAudio(byte data_type, int size, boolean isEncrypted) {
            buf_12_bytes_audio[0] = (byte)getMyUserID();
            buf_12_bytes_audio[1] = data_type;
            buf_12_bytes_audio[3] = 0;
            switch (data_type) {
                case 1:
                    // Flag 3 marks an encrypted type-1 header, flag 1 a plain one.
                    if(isEncrypted) {
                        buf_12_bytes_audio[2] = 3;
                    } else {
                        buf_12_bytes_audio[2] = 1;
                    }
                    buf_12_bytes_audio[4] = 0;
                    buf_12_bytes_audio[5] = 0;
                    buf_12_bytes_audio[6] = 0;
                    buf_12_bytes_audio[7] = 0;
                    buf_12_bytes_audio[8] = 0;
                    buf_12_bytes_audio[9] = 0;
                    buf_12_bytes_audio[10] = 0;
                    buf_12_bytes_audio[11] = 0;
                    break;
                case 2:
                    // Flag 2 is sent only in playback mode while full screen; otherwise flag 1.
                    if(mIsPlaybackMode && isFullScreen) {
                        buf_12_bytes_audio[2] = 2;
                    } else {
                        buf_12_bytes_audio[2] = 1;
                    }
                    Log.i("DataTask", "getHeaderForTouch case 2 convert_int_into_bytes  payloadSize:" + size);
                    byte_4bytes_audio = convert_int_into_bytes(size);
                    buf_12_bytes_audio[4] = byte_4bytes_audio[0];
                    buf_12_bytes_audio[5] = byte_4bytes_audio[1];
                    buf_12_bytes_audio[6] = byte_4bytes_audio[2];
                    buf_12_bytes_audio[7] = byte_4bytes_audio[3];
                    buf_12_bytes_audio[8] = 0;
                    buf_12_bytes_audio[9] = 0;
                    buf_12_bytes_audio[10] = 0;
                    buf_12_bytes_audio[11] = 0;
                    break;
                case 3:
                case 4:
                    buf_12_bytes_audio[2] = 0;
                    byte_4bytes_audio = convert_int_into_bytes(size);
                    buf_12_bytes_audio[4] = byte_4bytes_audio[0];
                    buf_12_bytes_audio[5] = byte_4bytes_audio[1];
                    buf_12_bytes_audio[6] = byte_4bytes_audio[2];
                    buf_12_bytes_audio[7] = byte_4bytes_audio[3];

                    long m_time_audio_temp = m_time_audio;
                    // The time field is sent only when isCorp() is true; otherwise it is zero.
                    if(!isCorp()) m_time_audio_temp = 0;

                    byte_4bytes_time_audio = convert_int_into_bytes(m_time_audio_temp);
                    buf_12_bytes_audio[8] = byte_4bytes_time_audio[0];
                    buf_12_bytes_audio[9] = byte_4bytes_time_audio[1];
                    buf_12_bytes_audio[10] = byte_4bytes_time_audio[2];
                    buf_12_bytes_audio[11] = byte_4bytes_time_audio[3];
                    break;
            }
            return  buf_12_bytes_audio;
        }

        /**
         * Same layout and flag rules as the audio header, but types 3 and 4 always carry m_time_i
         * from the last encrypted header.
         */
        private byte[] getHeaderForTouch(byte data_type, int size, boolean isEncrypted) {
            buf_12_bytes[0] = (byte)getMyUserID();
            buf_12_bytes[1] = (byte) data_type;
            buf_12_bytes[3] = 0;
            switch (data_type) {
                case 1:
                    if(isEncrypted) {
                        buf_12_bytes[2] = 3;
                    } else {
                        buf_12_bytes[2] = 1;
                    }
                    buf_12_bytes[4] = 0;
                    buf_12_bytes[5] = 0;
                    buf_12_bytes[6] = 0;
                    buf_12_bytes[7] = 0;
                    buf_12_bytes[8] = 0;
                    buf_12_bytes[9] = 0;
                    buf_12_bytes[10] = 0;
                    buf_12_bytes[11] = 0;
                    break;
                case 2:
                    if(mIsPlaybackMode && isFullScreen) {
                        buf_12_bytes[2] = 2;
                    } else {
                        buf_12_bytes[2] = 1;
                    }
                    Log.i("DataTask", "getHeaderForTouch case 2 convert_int_into_bytes  payloadSize:" + size);
                    byte_4bytes = convert_int_into_bytes(size);
                    buf_12_bytes[4] = byte_4bytes[0];
                    buf_12_bytes[5] = byte_4bytes[1];
                    buf_12_bytes[6] = byte_4bytes[2];
                    buf_12_bytes[7] = byte_4bytes[3];
                    buf_12_bytes[8] = 0;
                    buf_12_bytes[9] = 0;
                    buf_12_bytes[10] = 0;
                    buf_12_bytes[11] = 0;
                    break;
                case 3:
                case 4:
                    buf_12_bytes[2] = 0;
                    byte_4bytes = convert_int_into_bytes(size);
                    buf_12_bytes[4] = byte_4bytes[0];
                    buf_12_bytes[5] = byte_4bytes[1];
                    buf_12_bytes[6] = byte_4bytes[2];
                    buf_12_bytes[7] = byte_4bytes[3];

                    long m_time_i_temp = m_time_i;
                    byte_4bytes_time = convert_int_into_bytes(m_time_i_temp);
                    buf_12_bytes[8] = byte_4bytes_time[0];
                    buf_12_bytes[9] = byte_4bytes_time[1];
                    buf_12_bytes[10] = byte_4bytes_time[2];
                    buf_12_bytes[11] = byte_4bytes_time[3];
                    break;
            }
            return  buf_12_bytes;
        }

        /**
         * A new array is built on every call, so the result can be held while other headers are
         * built. Only type 2 fills it; any other type gets zeros past the user id and type.
         */
        private byte[] getHeaderForSecondData(byte data_type, int size, boolean isEncrypted) {
            byte[] header = new byte[12];
            header[0] = (byte)getMyUserID();
            header[1] = (byte) data_type;
            header[3] = 0;
            switch (data_type) {
                case 2:
                    if (mIsPlaybackMode && isFullScreen) {
                        header[2] = 2;
                    } else {
                        header[2] = 1;
                    }
                    Log.i("DataTask", "getHeaderForTouch case 2 convert_int_into_bytes  payloadSize:" + size);
                    byte[] byte_4bytes = convert_int_into_bytes(size);
                    header[4] = byte_4bytes[0];
                    header[5] = byte_4bytes[1];
                    header[6] = byte_4bytes[2];
                    header[7] = byte_4bytes[3];
                    header[8] = 0;
                    header[9] = 0;
                    header[10] = 0;
                    header[11] = 0;
                    break;
            }
            return  header;
        }

        private byte[] getHeaderForMirroring(byte data_type, byte first_byte, long data_length) {
            // Only the length is written, least significant byte first: 300 gives 2C 01 00 00.
            // Bytes 4 to 7 keep whatever the previous call left there.
            buf_8_bytes[0] = (byte)((data_length) & 0xFF);
            buf_8_bytes[1] = (byte)((data_length >> 8) & 0xFF);
            buf_8_bytes[2] = (byte)((data_length >> 16) & 0xFF);
            buf_8_bytes[3] = (byte)((data_length >> 24) & 0xFF);
            return  buf_8_bytes;
        }


        private byte[] getHeaderForMirroringWithEncryption(byte data_type, byte first_byte, long data_length) {
            buf_8_bytes[0] = (byte)((data_length) & 0xFF);
            buf_8_bytes[1] = (byte)((data_length >> 8) & 0xFF);
            buf_8_bytes[2] = (byte)((data_length >> 16) & 0xFF);
            buf_8_bytes[3] = (byte)((data_length >> 24) & 0xFF);

            Log.i("DataTask", "getHeaderForMirroringWithEncryption payloadSize" + data_length);
            // Taking the time modulo 2147483647 keeps it within 0 to 2147483646, so the cast to
            // int is never negative. The value is stored in m_time_i, and getHeaderForTouch types
            // 3 and 4 send that same value, so this must run before those headers are built.
            m_time_i  = (int)((System.currentTimeMillis())%2147483647L);
            buf_8_bytes[4] = (byte)((m_time_i) & 0xFF);
            buf_8_bytes[5] = (byte)((m_time_i >> 8) & 0xFF);
            buf_8_bytes[6] = (byte)((m_time_i >> 16) & 0xFF);
            buf_8_bytes[7] = (byte)((m_time_i >> 24) & 0xFF);
            Log.i("DataTask", "getHeaderForMirroringWithEncryption m_time_i"+ m_time_i);
            return  buf_8_bytes;
        }

        /**
         * Ten-byte header: type, first byte, 32-bit time, then 32-bit length, both big-endian.
         */
        private byte[] getHeaderWithEncryption(byte data_type, byte first_byte, long data_length) {
            buf_10_bytes[0] = data_type;
            buf_10_bytes[1] = (byte) (first_byte);

            // Same timestamp rule as the mirroring header, but written most significant byte first
            // here, unlike the little-endian mirroring header.
            m_time_i  = (int)((System.currentTimeMillis())%2147483647L);
            buf_10_bytes[2] = (byte)((m_time_i >> 24) & 0xFF);
            buf_10_bytes[3] = (byte)((m_time_i >> 16) & 0xFF);
            buf_10_bytes[4] = (byte)((m_time_i >> 8) & 0xFF);
            buf_10_bytes[5] = (byte)((m_time_i) & 0xFF);

            buf_10_bytes[6] = (byte)((data_length >> 24) & 0xFF);
            buf_10_bytes[7] = (byte)((data_length >> 16) & 0xFF);
            buf_10_bytes[8] = (byte)((data_length >> 8) & 0xFF);
            buf_10_bytes[9] = (byte)((data_length) & 0xFF);
            return  buf_10_bytes;
        }

        /**
         * Writes the same six-byte layout as getHeader and flushes. A stream that was never opened
         * ends in the NullPointerException path and returns false.
         */
        private boolean writeHeader(byte data_type, byte first_byte, long data_length) {
            buf_6_bytes[0] = data_type;
            buf_6_bytes[1] = (byte) (first_byte);
            buf_6_bytes[2] = (byte)((data_length >> 24) & 0xFF);
            buf_6_bytes[3] = (byte)((data_length >> 16) & 0xFF);
            buf_6_bytes[4] = (byte)((data_length >> 8) & 0xFF);
            buf_6_bytes[5] = (byte)((data_length) & 0xFF);
            try {
                m_outStream.write(buf_6_bytes, 0, 6);
                m_outStream.flush();
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
                return false;
            } catch (IOException e2) {
                Log.e("DataTask", "CommTask: exception -- failed to writeHeader.");
                return false;
            }
            return true;
        }

        Object m_write_payload_obj = new Object();

        private boolean writePayload(byte[] data, int length) {
            // The lock keeps two payload writes from interleaving their bytes on the stream;
            // writeHeader does not take it.
            synchronized(m_write_payload_obj) {
                try {
                    m_outStream.write(data, 0, length);
                    m_outStream.flush();
                } catch (NullPointerException nullPointerException) {
                    nullPointerException.printStackTrace();
                    return false;
                } catch (IOException e2) {
                    Log.e("DataTask", "CommTask: exception -- failed to writePayload.");
                    e2.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * A single read may return fewer than 2 bytes; that counts as no ack. Byte 1 of the reply
         * must equal first_byte.
         */
        private boolean readAck(int first_byte) {
            try {
                int bytesRead = m_inStream.read(buf_2_bytes, 0, 2);
                if (bytesRead == 2 && buf_2_bytes[1] == first_byte) {
                    return true;
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            } catch (IOException e2) {
                Log.e("DataTask", "CommTask: exception -- failed to receive Ack.");
                return false;
            }
            return false;
        }

    }

}
