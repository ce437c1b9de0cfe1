package com.obnebex.novovueapp.network;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommTask extends Thread
{
	/**
	 * These header buffers are reused by every call, so a returned array is overwritten by the
	 * next call that fills the same buffer. Write it out before building another header.
	 */
	private byte[] buf_2_bytes = new byte[2];
	private byte[] buf_6_bytes = new byte[6];
	private byte[] buf_8_bytes = new byte[8];
	private byte[] buf_9_bytes = new byte[9];
	private byte[] buf_9_bytes_audio = new byte[9];
	private byte[] buf_8_bytes_audio = new byte[8];
	private byte[] buf_10_bytes = new byte[10];
	
	public class FullScreenDataThread implements Runnable 
	{
		private OutputStream m_outStream = null;
		private InputStream m_inStream = null;
		private int m_time_i;
		private int m_time_audio;
		private byte[] getHeader(byte t1, byte t2, long l)
		{
			buf_6_bytes[0] = t1;
			buf_6_bytes[1] = t2;
			// Big-endian low 32 bits of l after the two type bytes. For example, l = 0x01020304
			// gives 01 02 03 04 in bytes 2 to 5, and higher bits are dropped.
			buf_6_bytes[2] = (byte) ((long) (l >> 24) & 0xff);
			buf_6_bytes[3] = (byte) ((long) (l >> 16) & 0xff);
			buf_6_bytes[4] = (byte) ((long) (l >> 8) & 0xff);
			buf_6_bytes[5] = (byte) ((long) (l) & 0xff);
			
			return buf_6_bytes;
		}
		
		private byte[] getHeaderForMirroringOnCast(long l)
		{
			// Little-endian, unlike getHeader. For example, l = 0x01020304 gives 04 03 02 01.
			// Bytes 4 to 7 are never written in this class, so they stay zero.
			buf_8_bytes[0] = (byte) ((long) (l) & 0xff);
			buf_8_bytes[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_8_bytes[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_8_bytes[3] = (byte) ((long) (l >> 24) & 0xff);
			
			return buf_8_bytes;
		}
		
		private byte[] getHeaderForAudioMirroringOnCast(long l)
		{
			buf_8_bytes_audio[0] = (byte) ((long) (l) & 0xff);
			buf_8_bytes_audio[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_8_bytes_audio[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_8_bytes_audio[3] = (byte) ((long) (l >> 24) & 0xff);
			
			return buf_8_bytes_audio;
		}
		
		private byte[] getHeaderForMirroring(byte t1, byte t2, long l, boolean isAudio)
		{
			// Layout is the length in little-endian in bytes 0 to 3, the timestamp in
			// little-endian in bytes 4 to 7, then a flag byte (1 for audio, 2 otherwise).
			buf_9_bytes[0] = (byte) ((long) (l) & 0xff);
			buf_9_bytes[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_9_bytes[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_9_bytes[3] = (byte) ((long) (l >> 24) & 0xff);
			buf_9_bytes[4] = (byte) (m_time_i & 0xff);
			buf_9_bytes[5] = (byte) ((int) (m_time_i >> 8) & 0xff);
			buf_9_bytes[6] = (byte) ((int) (m_time_i >> 16) & 0xff);
			buf_9_bytes[7] = (byte) ((int) (m_time_i >> 24) & 0xff);
			if (isAudio) {
				buf_9_bytes[8] = 1;
			} else {
				buf_9_bytes[8] = 2;
			}
			
			return buf_9_bytes;
		}
		
		private byte[] getHeaderForAudioMirroring(byte t1, byte t2, long l, boolean isAudio)
		{
			buf_9_bytes_audio[0] = (byte) ((long) (l) & 0xff);
			buf_9_bytes_audio[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_9_bytes_audio[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_9_bytes_audio[3] = (byte) ((long) (l >> 24) & 0xff);
			buf_9_bytes_audio[4] = (byte) (m_time_audio & 0xff);
			buf_9_bytes_audio[5] = (byte) ((int) (m_time_audio >> 8) & 0xff);
			buf_9_bytes_audio[6] = (byte) ((int) (m_time_audio >> 16) & 0xff);
			buf_9_bytes_audio[7] = (byte) ((int) (m_time_audio >> 24) & 0xff);
			if (isAudio) {
				buf_9_bytes_audio[8] = 1;
			} else {
				buf_9_bytes_audio[8] = 2;
			}
			
			return buf_9_bytes_audio;
		}
		
		private byte[] getHeaderForAudioMirroringWithEncryption(byte t1, byte t2, long l, boolean isAudio)
		{
			buf_9_bytes_audio[0] = (byte) ((long) (l) & 0xff);
			buf_9_bytes_audio[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_9_bytes_audio[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_9_bytes_audio[3] = (byte) ((long) (l >> 24) & 0xff);
			buf_9_bytes_audio[4] = (byte) (m_time_audio & 0xff);
			buf_9_bytes_audio[5] = (byte) ((int) (m_time_audio >> 8) & 0xff);
			buf_9_bytes_audio[6] = (byte) ((int) (m_time_audio >> 16) & 0xff);
			buf_9_bytes_audio[7] = (byte) ((int) (m_time_audio >> 24) & 0xff);
			if (isAudio) {
				buf_9_bytes_audio[8] = 1;
			} else {
				buf_9_bytes_audio[8] = 2;
			}
			
			return buf_9_bytes_audio;
		}
		
		private byte[] getHeaderForMirroringWithEncryption(byte t1, byte t2, long l, boolean isAudio)
		{
			buf_9_bytes[0] = (byte) ((long) (l) & 0xff);
			buf_9_bytes[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_9_bytes[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_9_bytes[3] = (byte) ((long) (l >> 24) & 0xff);
			buf_9_bytes[4] = (byte) (m_time_i & 0xff);
			buf_9_bytes[5] = (byte) ((int) (m_time_i >> 8) & 0xff);
			buf_9_bytes[6] = (byte) ((int) (m_time_i >> 16) & 0xff);
			buf_9_bytes[7] = (byte) ((int) (m_time_i >> 24) & 0xff);
			if (isAudio) {
				buf_9_bytes[8] = 1;
			} else {
				buf_9_bytes[8] = 2;
			}
			
			return buf_9_bytes;
		}
		
		private byte[] getHeaderWithEncryption(byte t1, byte t2, long l)
		{
			buf_10_bytes[0] = t1;
			buf_10_bytes[1] = t2;
			// The modulo keeps the millisecond clock inside the non-negative int range (0 to
			// 2147483646). This is the only place m_time_i is set, so bytes 4 to 7 of the
			// mirroring headers carry the time of the last call here.
			m_time_i = (int) ((System.currentTimeMillis() % 2147483647L));
			// Here the timestamp goes out big-endian, while the mirroring headers write it
			// little-endian.
			buf_10_bytes[2] = (byte) (((int) (m_time_i >> 24)) & 0xff);
			buf_10_bytes[3] = (byte) (((int) (m_time_i >> 16)) & 0xff);
			buf_10_bytes[4] = (byte) (((int) (m_time_i >> 8)) & 0xff);
			buf_10_bytes[5] = (byte) ((int) (m_time_i) & 0xff);
			
			buf_10_bytes[6] = (byte) ((long) (l >> 24) & 0xff);
			buf_10_bytes[7] = (byte) ((long) (l >> 16) & 0xff);
			buf_10_bytes[8] = (byte) ((long) (l >> 8) & 0xff);
			buf_10_bytes[9] = (byte) ((long) (l) & 0xff);
			
			return buf_10_bytes;
		}
		
		private boolean writeHeader(byte t1, byte t2, long l)
		{
			buf_6_bytes[0] = t1;
			buf_6_bytes[1] = t2;		
			buf_6_bytes[2] = (byte) ((long) (l >> 24) & 0xff);
			buf_6_bytes[3] = (byte) ((long) (l >> 16) & 0xff);
			buf_6_bytes[4] = (byte) ((long) (l >> 8) & 0xff);
			buf_6_bytes[5] = (byte) ((long) l & 0xff);
			
			try
			{				
				// A null stream or an I/O failure returns false instead of throwing.
				m_outStream.write(buf_6_bytes, 0, 6);
				m_outStream.flush();
				return true;
			} catch (NullPointerException e)
			{
				e.printStackTrace();
				return false;
			} catch (IOException e)
			{
				Log.e("FullScreenDataThread", "CommTask: exception -- failed to writeHeader.");
				return false;
			}
		}
		
		/**
		 * This is synchronized on the FullScreenDataThread instance, but writeHeader is not.
		 */
		private synchronized boolean writePayload(byte[] payload, int len)
		{
			try
			{
				m_outStream.write(payload, 0, len);
				m_outStream.flush();
				return true;
			} catch (NullPointerException e)
			{
				e.printStackTrace();
				return false;
			} catch (IOException e)
			{
				Log.e("FullScreenDataThread", "CommTask: exception -- failed to writePayload for full screen.");
				return false;
			}
		}

		private boolean readAck(int i)
		{
			try
			{
				int ret = 0;
				// A single read is made, so a short read of one byte returns false rather than
				// waiting for the second byte.
				ret = m_inStream.read(buf_2_bytes, 0, 2);
				if (ret == 2) {
					// only the second byte of the ack is checked against the expected code
					if (buf_2_bytes[1] == i) {
						return true;
					}
				}
				return false;
			} catch (NullPointerException e)
			{
				e.printStackTrace();
				return false;
			} catch (IOException e)
			{
				Log.e("FullScreenDataThread", "CommTask: exception -- failed to receive Ack.");
				return false;
			}
		}
	}

	
}
