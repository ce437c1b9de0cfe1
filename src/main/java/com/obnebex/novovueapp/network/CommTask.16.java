package com.obnebex.novovueapp.network;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.util.Log;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;


public class CommTask extends Thread {

    public static double double_rva_version;
    public FullScreenDataThread m_full_screen_dataThread;
    private volatile boolean mIsProjecting;
    private String m_com_serverIP;

    public class FullScreenDataThread implements Runnable {
        private MediaCodec m_mediaCodec;
        private MediaCodec mAudioMediaCodec;
        private VirtualDisplay m_virtualDisplay;
        private byte m_seqNum = 1;
        private final Object m_file_sync_object = new Object();
        private volatile boolean isDataConnected = false;
        private EncodeDecodeAES m_aes_obj = null;
        private int m_time_audio;
        public volatile boolean m_isMirroring = false;


        private void handleCodecOutput(MediaCodec codec, ByteBuffer[] encoderOutputBuffers, MediaCodec.BufferInfo bufferInfo, OutputStream outputStream, boolean encrypt) throws IOException {
            int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // Drains every ready output buffer without blocking (timeout 0) and returns once the
            // codec reports none left. Format-change codes just loop again.
            while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputBufIndex >= 0) {
                    ByteBuffer outBuffer = encoderOutputBuffers[outputBufIndex];
                    // Restricts the buffer to the valid bytes, so remaining() equals
                    // bufferInfo.size.
                    outBuffer.position(bufferInfo.offset);
                    outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // Codec-config buffers and empty buffers are not sent, but they are still
                    // released below.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && bufferInfo.size != 0) {
                        // prepend an ADTS header to the raw AAC frame
                        byte[] adtsHeader = CommTask.this.createAdtsHeader(bufferInfo.size - bufferInfo.offset);
                        byte[] outData = new byte[outBuffer.remaining()];
                        outBuffer.get(outData);
                        // Packet layout is the ADTS header followed by the raw frame bytes.
                        byte[] packet = new byte[(adtsHeader.length + outData.length)];
                        System.arraycopy(adtsHeader, 0, packet, 0, adtsHeader.length);
                        System.arraycopy(outData, 0, packet, adtsHeader.length, outData.length);
                        int length = packet.length;
                        if (encrypt) {
                            // The current time in milliseconds, reduced modulo Integer.MAX_VALUE
                            // so it fits a non-negative int. It is passed to encrypt() with the
                            // packet.
                            m_time_audio = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                            byte[] header = getHeaderForAudioMirroringWithEncryption((byte) 1, m_seqNum, length, false);
                            byte[] encData = new byte[length];
                            m_aes_obj.encrypt(packet, length, m_time_audio, encData, 0);
                            // The encrypted frame keeps the packet's length, so the sent size is
                            // the packet plus a 9-byte header.
                            length += 9;
                            byte[] sendPacket = new byte[length];
                            System.arraycopy(header, 0, sendPacket, 0, header.length);
                            System.arraycopy(encData, 0, sendPacket, header.length, encData.length);

                            writePayload(sendPacket, length);

                        } else {
                            m_time_audio = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                            byte[] header;
                            // NovoCast receivers below version 4.3 use the 8-byte cast header. All
                            // others get the 9-byte header.
                            if (CommTask.this.isNovoCast() && double_rva_version < 4.3) {
                                header = getHeaderForAudioMirroringOnCast(length);
                            } else
                                header = getHeaderForAudioMirroring((byte) 1, m_seqNum, length, false);
                            if (CommTask.this.isNovoCast() && double_rva_version < 4.3) {
                                length += 8;
                                byte[] sendPacket = new byte[length];
                                System.arraycopy(header, 0, sendPacket, 0, header.length);
                                System.arraycopy(packet, 0, sendPacket, header.length, packet.length);
                                writePayload(sendPacket, length);
                            } else {
                                length += 9;
                                byte[] sendPacket = new byte[length];
                                System.arraycopy(header, 0, sendPacket, 0, header.length);
                                System.arraycopy(packet, 0, sendPacket, header.length, packet.length);
                                writePayload(sendPacket, length);
                            }
                        }
                        try {
                            // Pauses 1 ms after each sent frame. An interrupt is only logged, and
                            // draining continues.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    // Every dequeued index must go back to the codec, sent or skipped, or its
                    // output buffers run out.
                    outBuffer.clear();
                    codec.releaseOutputBuffer(outputBufIndex, false);
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The old buffer array is invalid after this code, so indexes must be looked
                    // up in the new one.
                    encoderOutputBuffers = codec.getOutputBuffers();
                }
                outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

            }

        }


        public boolean isDataConnected() {
            return isDataConnected;
        }


        public void startMirroring(MediaCodec m_mediaCodec, MediaCodec mAudioMediaCodec, VirtualDisplay m_virtualDisplay) {

            Log.i("FullScreenDataThread", "full screen startMirroring");
            this.m_mediaCodec = m_mediaCodec;
            this.mAudioMediaCodec = mAudioMediaCodec;
            this.m_virtualDisplay = m_virtualDisplay;
            m_isMirroring = true;

            mIsProjecting = true;
            CommTask.this.m_full_screen_dataThread.startRun(CommTask.this.m_com_serverIP);
            if (CommTask.this.m_full_screen_dataThread != null) {
                CommTask.this.m_full_screen_dataThread.openDataConnection();
            }
            // Wakes one thread waiting on m_file_sync_object once the data connection has been
            // opened.
            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }

        }

        /**
         * Needs startMirroring() to have set the audio codec first.
         */
        public void stopAudioMediaCodec() {mAudioMediaCodec.stop();}


        public boolean responseDataConnectionOk() {
            return true;
        }

    }

}
