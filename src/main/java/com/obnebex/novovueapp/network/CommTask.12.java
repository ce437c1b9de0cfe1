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
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class CommTask extends Thread {
	int SAMPLE_RATE;
	private byte[] m_buff;
	private byte[] m_buff_cipher;
	private WifiManager wifi;
	private String connecting_ssid;
	private int pin_value;
	private OutputStream audioOutputStream;
	private boolean m_run_flag;
	private boolean m_enable_encryption_256;
	private String m_bsp_version;
	private String mRvaRoomName;
	private AudioRecord audioRecord;
	public boolean isFullScreen;
	public static double double_rva_version = 0;
	private String rva_wifi_ip;
	int nhsc = 1;
	private volatile boolean m_corporation_edition = false;
	private boolean mIsPlaybackMode = false;

	public class DataThread implements Runnable {
		private byte m_seqNum = 0x01;
		private MediaCodec m_mediaCodec;
		private MediaCodec mAudioMediaCodec;
		private final Object m_datathread_sync_object = new Object();
		private final Object m_file_sync_object = new Object();
		private boolean m_run_flag = false;
		private byte[] m_fileBytes = null; // assume no one would modify
		// m_fileBytes content, or else we need
		// to do synchronization
		public volatile boolean m_is_ready_to_send = true;
		private EncodeDecodeAES m_aes_obj = null;
		public volatile boolean m_isMirroring = false;
		private Object m_mirror_obj = new Object();
		private boolean m_is_switching_size = false;
		volatile Queue m_mirror_data_queue = new LinkedList<>();

		private Object m_send_mirror_data_queue_obj = new Object();
		private int m_time_i;
		private long mLastKeyFrameTime;
		private boolean mIsInStaticScreen;
		private long mChangeStaticScreenTime;
		private int mFailCountOfOutputBufferIndex;
		MediaCodec.BufferInfo bufferInfo = null;
		ByteBuffer[] codecInputBuffers = null;
		ByteBuffer[] codecOutputBuffers = null;
		final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		Object m_audio_obj = new Object();

		@Override
		public void run() {
			// length of the data sent last, kept between rounds
			int dataLength = 0;

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

			Log.i("DataTask", "while 1 start");
			while (true) {
				if (!m_run_flag) {
					synchronized (m_datathread_sync_object) {
						try {
							Log.i("DataTask", "DataTask ready");
							m_datathread_sync_object.wait();
							Log.i("DataTask", "DataTask after wait");
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}

				int ip = wifi.getConnectionInfo()
						.getIpAddress();

				String client_ip = String.format(
						"%d.%d.%d.%d",
						(ip & 0xff),
						(ip >> 8 & 0xff),
						(ip >> 16 & 0xff),
						(ip >> 24 & 0xff));
				String pin = pin_value + "";
				String ssid = connecting_ssid;
				Log.i("DataTask", "$$$$$$$$$$$$$$rva_wifi_ip:"
						+ rva_wifi_ip);

				Log.i("DataTask", "$$$$$$$$$$$$$$client_ip:"
						+ client_ip);
				Log.i("DataTask", "$$$$$$$$$$$$$$ssid:" + ssid);
				Log.i("DataTask", "$$$$$$$$$$$$$$pin:****");

				// create the AES key for this session
				if (isNovoTouch() || isNovoTouch_NT1001() || isSupportFeatureList()) {
					if (double_rva_version >= 3.0) {
						m_aes_obj.createAesKeyWithParameter32Bytes(pin,
								mRvaRoomName, m_bsp_version);
					} else {
						m_aes_obj.createAesKeyWithParameter(rva_wifi_ip,
								ssid, pin);
					}
				} else if (isNovoVue() || isX300()) {
					m_aes_obj.createAesKeyWithParameter32Bytes(pin,
							mRvaRoomName, m_bsp_version);
				} else if (isX100()) {
					m_aes_obj.createAesKeyWithParameter32Bytes(pin,
							mRvaRoomName, m_bsp_version);
				} else if (isB100()) {
					m_aes_obj.createAesKeyWithParameter32Bytes(pin,
							mRvaRoomName, m_bsp_version);
				} else if (double_rva_version >= 3.1 || (double_rva_version >= 2.6 && double_rva_version < 3.0)) {
					Log.i("DataTask", "createAesKeyWithParameter 5");
					if (m_enable_encryption_256) {
						m_aes_obj.createAesKeyWithParameter32Bytes(pin,
								mRvaRoomName, m_bsp_version);
					} else {
						m_aes_obj.createAesKeyWithParameter(rva_wifi_ip,
								ssid, pin);
					}
				} else if (double_rva_version >= 1.6) {
					Log.i("DataTask", "encrypt with rva_wifi_ip:"
							+ rva_wifi_ip);
					Log.i("DataTask",
							"createAesKeyWithParameter 1");
					m_aes_obj.createAesKeyWithParameter(rva_wifi_ip,
							ssid, pin);
				} else {
					Log.i("DataTask", "encrypt with client_ip:"
							+ client_ip);
					Log.i("DataTask",
							"createAesKeyWithParameter 2");
					m_aes_obj.createAesKeyWithParameter(client_ip,
							ssid, pin);
				}

				while (true) {
					Log.i("DataTask", "while 2 start");
					Log.i("DataTask", "while 2 m_run_flag:" + m_run_flag);
					if (!m_run_flag) {
						Log.i("DataTask", "while 2 m_dataThread.stopRun 7 break");
						stopRun();
						break;
					}
					synchronized (m_file_sync_object) {
						try {
							if (!m_isMirroring) {
								// wait if there is no file
								Log.i("DataTask",
										"while 2 DataThread: wait for data");
								m_file_sync_object.wait();
							}
							if (!m_run_flag) {
								Log.i("DataTask",
										"while 2 closeDataConnection 2 break");
								closeDataConnection();
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.i("DataTask", "while 3 start");
					int retry_count = 0;
exit_3:				while (true) {
						if (!m_run_flag) {
							Log.i("DataTask", "while 3 break 1");
							break exit_3;
						}
						if (retry_count > 0 && retry_count < 3) {
							Log.i("DataTask", "openDataConnection 5");
							if (!openDataConnection()) {
								Log.i("DataTask",
										"closeDataConnection 4");
								closeDataConnection();
								Log.i("DataTask", "add retry_count");
								retry_count++;
								continue;
							}
						} else if (retry_count >= 3) {
							Log.i("DataTask", "m_dataThread.stopRun()8");
							stopRun();
							Log.i("DataTask", "closeDataConnection 5");
							closeDataConnection();
							com_connection_close();

							Log.i("DataTask", "while 3 break 2");
							break exit_3;
						}

						try {
							if (!m_isMirroring && m_fileBytes != null) {
								m_buff = m_fileBytes;
								dataLength = m_fileBytes.length;
							}
							m_is_ready_to_send = false;

							Log.i("DataTask", "2 m_corporation_edition:"
									+ m_corporation_edition + " double_rva_version:"
									+ double_rva_version + " m_isMirroring:" + m_isMirroring);
							if (!m_corporation_edition || !(double_rva_version >= 1.5)) {
								Log.i("DataTask", "education m_isMirroring:" + m_isMirroring);
								if (m_isMirroring && double_rva_version >= 2.5) {
									if (isNovoCast() && double_rva_version <= 3.0
											|| isNovoEnterprise() && double_rva_version == 3.0) {
										Log.i("DataTask", "send image");
										byte[] header = getHeader((byte) 0x01,
												m_seqNum, dataLength);
										int body_bytes = (dataLength + 6);
										byte[] sendData = new byte[body_bytes];
										for (int i = 0; i < 6; i++) sendData[i] = header[i];
										for (int i = 0; i < m_buff.length; i++) sendData[i + 6] = m_buff[i];

										if (!writePayload(sendData, body_bytes)) {
											Log.e("DataTask",
													"DataThread: writePayload() failed  retry_count="
															+ retry_count);
											Log.i("DataTask", "closeDataConnection 7");
											closeDataConnection();
											Log.i("DataTask", "add retry_count 3");
											retry_count++;
											m_is_ready_to_send = true;
											continue;
										}
										Log.e("DataTask", "edu image write successfully");
										m_is_ready_to_send = true;
										Log.e("DataTask", "endtime:" + System.currentTimeMillis());
									} else {
										Log.i("DataTask", "edu send mirror");
										if (Build.VERSION.SDK_INT >= 16) {
											MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

											long start_time = System.currentTimeMillis();

											if (isFullScreen) {
												File file = new File(Environment.getExternalStorageDirectory(), "test.aac");
												file.createNewFile();

												audioOutputStream = new FileOutputStream(file);

												Log.i("DataTask", "minBufferSize:" + minBufferSize);
												int BUFFER_SIZE = minBufferSize * 30;

												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
													AudioFormat format = new
															AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
															.setSampleRate(SAMPLE_RATE)
															.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
															.build();
													audioRecord = new
															AudioRecord.Builder()
															.setAudioPlaybackCaptureConfig(ConnectionActivity.mAudioPlaybackCaptureConfiguration)
															.setAudioFormat(format).setBufferSizeInBytes(BUFFER_SIZE).build();

													Log.i("DataTask", "audioRecord state:" + audioRecord.getState());
													Log.i("DataTask",
															"audioRecord source:" + audioRecord.getAudioSource());

													mAudioMediaCodec.start();

													Log.i("DataTask", "AudioRecord audioRecord:" + String.valueOf(audioRecord));
													audioRecord.startRecording();

													bufferInfo = new MediaCodec.BufferInfo();
													try {
														codecInputBuffers = mAudioMediaCodec.getInputBuffers();
														codecOutputBuffers = mAudioMediaCodec.getOutputBuffers();
													} catch (IllegalStateException e) {
														Log.e("DataTask", "mAudioMediaCodec.getInputBuffers IllegalStateException:" + e.getMessage());
														return;
													}
												}
											}

											Log.i("DataTask", "while 4 start");
											boolean send_thread_started = false;
											while (true) {
												if (!m_isMirroring) {
													Log.i("DataTask",
															"while 4 break at start");
													break;
												}
												if (System.currentTimeMillis() - start_time > 4 * 60 * 60 * 1000) {
													CommTask.this.disconnect();

													Log.i("DataTask", "while 4 break");
													break;
												}

												if (!send_thread_started) {
													// start sending data to mirror
													startSendMirrorDataThread();

													send_thread_started = true;
												}

												if (m_is_switching_size) {
													Log.i("DataTask", "while 4 before wait");
													synchronized (m_mirror_obj) {
														m_mirror_obj.wait();
													}
													Log.i("DataTask", "while 4after wait");
													if ((isNovoTouch() && double_rva_version >= 3.0) || isNovoTouch_NT1001() || isSupportFeatureList() || (isNovoPro2() && double_rva_version >= 2.7) || (isNovoCast() && double_rva_version >= 4.3) || (isB100() && double_rva_version >= 3.0) || (isNovoVue() && double_rva_version >= 3.1) || isX300() || (isX100() && double_rva_version >= 3.0)) {
														synchronized (m_send_mirror_data_queue_obj) {
															m_send_mirror_data_queue_obj.notify();

															// clean mirror old data.
															m_mirror_data_queue.clear();
														}
													}
													start_time = System.currentTimeMillis();
												}

												if (!m_isMirroring) {
													Log.i("DataTask",
															"while 4 break 2-0");
													break;
												}

												int outputBufferIndex = 0;
												try {
													if (LoginActivity.isChromebook) {
														outputBufferIndex = m_mediaCodec
																.dequeueOutputBuffer(
																		info,
																		900000);
													} else {
														outputBufferIndex = m_mediaCodec
																.dequeueOutputBuffer(
																		info,
																		0);
													}
												} catch (IllegalStateException e) {
													Log.e("DataTask", "dequeueOutputBuffer IllegalStateException:" + e.getMessage());
												}

												if (!m_isMirroring) {
													Log.i("DataTask",
															"while 4 break 2");
													break;
												}

												if (outputBufferIndex >= 0) {
													mFailCountOfOutputBufferIndex = 0;
													ByteBuffer outData = m_mediaCodec
															.getOutputBuffer(outputBufferIndex);

													if (!m_isMirroring) {
														Log.i("DataTask",
																"while 4 break 2-1");
														break;
													}

													if (info.size != 0) {
														outData.position(info.offset);
														outData.limit(info.offset + info.size);
														byte[] data = new VideoChunk(outData, info.flags, info
																.presentationTimeUs).getData();
														dataLength = data.length;

														boolean keyFrame = false;
														if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
															keyFrame = true;
														}

														// a key frame gap of 1500 ms or more means a static screen
														if (keyFrame) {
															Log.i("DataTask", "edu keyFrame:" + keyFrame);
															long current_key_frame_time = System.currentTimeMillis();
															if (mLastKeyFrameTime == 0) {
																mLastKeyFrameTime = current_key_frame_time;
															} else {
																boolean is_static_start = false;

																if (current_key_frame_time - mLastKeyFrameTime < 1500) {
																	is_static_start = false;
																} else {
																	is_static_start = true;
																}

																if (is_static_start != mIsInStaticScreen) {
																	mChangeStaticScreenTime = System.currentTimeMillis();
																}

																mIsInStaticScreen = is_static_start;
															}
															mLastKeyFrameTime = current_key_frame_time;
														}
														m_time_i = (int) (System.currentTimeMillis() % 2147483647);

														if (isNovoTouch() || isNovoTouch_NT1001() || isSupportFeatureList() || (isNovoPro2() && double_rva_version >= 2.7) || (isNovoCast() && double_rva_version >= 4.3)
																|| (isB100() && double_rva_version >= 3.0) || (isNovoVue() && double_rva_version >= 3.1) || isX300() || (isX100() && double_rva_version >= 3.0)) {
															byte[] sendData = getFullData(data, dataLength, true);

															if (!writePayload(sendData,
																	sendData.length)) {
																Log.e("DataTask",
																		"edu writePayload of video fail.");
															}

															if (!m_isMirroring) {
																Log.i("DataTask",
																		"while 4 break 3");
																break;
															}

															if (mIsPlaybackMode && !mIsInStaticScreen)
																writeAudio(false, codecInputBuffers, codecOutputBuffers, bufferInfo, minBufferSize);
														} else {
															int splitNHSC = nhsc;
															Log.i("DataTask", "edu split chunk length:" + dataLength
																	+ " nhsc:" + splitNHSC);
															byte[] header = getHeaderForMirroring((byte) 1, m_seqNum, dataLength);
															byte[] sendData = new byte[dataLength + 8];
															for (int i = 0; i < 8; i++) sendData[i] = header[i];
															for (int i = 0; i < data.length; i++) sendData[i + 8] = data[i];
															// pace the frames by the number of splits on the receiver
															if (!isFullScreen) {
																switch (splitNHSC) {
																	case 4:
																		synchronized (m_mirror_obj) {
																			m_mirror_obj.wait(45);
																		}
																		break;
																	case 3:
																		synchronized (m_mirror_obj) {
																			m_mirror_obj.wait(20);
																		}
																		break;
																	case 2:
																		synchronized (m_mirror_obj) {
																			m_mirror_obj.wait(20);
																		}
																		break;
																}
															}

															writePayload(sendData, sendData.length);
														}
													}

													try {
														m_mediaCodec.releaseOutputBuffer(
																outputBufferIndex, false);
													} catch (IllegalStateException e) {
														Log.e("DataTask", "edu m_mediaCodec.releaseOutputBuffer IllegalStateException:" + e.getMessage());
													}
												} else if (outputBufferIndex == -1) {
													mFailCountOfOutputBufferIndex++;

													if (LoginActivity.isChromebook && System.currentTimeMillis() - start_time < 7000) {
														// 56: stop presentation
														CommTask.this.sendCmdToConnectionMgr(56, CommTask.this.getMyUserID());
													}
												}
											}
											Log.i("DataTask", "while 4 end");
										}
									}
								} else {
									byte[] header = getHeader((byte) 0x01,
											m_seqNum, dataLength);
									int body_bytes = (dataLength + 6);
									byte[] sendData = new byte[body_bytes];
									for (int i = 0; i < 6; i++) sendData[i] = header[i];
									for (int i = 0; i < m_buff.length; i++) sendData[i + 6] = m_buff[i];

									if (!writePayload(sendData, body_bytes)) {
										Log.e("DataTask",
												"DataThread: writePayload() failed  retry_count="
														+ retry_count);
										Log.i("DataTask", "closeDataConnection 7");
										closeDataConnection();
										Log.i("DataTask", "add retry_count 3");
										retry_count++;
										m_is_ready_to_send = true;
										continue;
									}
									Log.e("DataTask", "edu image write successfully");
									m_is_ready_to_send = true;
									Log.e("DataTask", "endtime:" + System.currentTimeMillis());
								}

								if (!readAck(m_seqNum)) {
									Log.i("DataTask",
											"DataThread: readAck() failed");
									Log.i("DataTask", "add retry_count 4");
									m_is_ready_to_send = true;
									retry_count++;
									continue;
								}
								m_seqNum++;
								if (m_seqNum > 126)
									m_seqNum = 0x01;

								break exit_3;
							} else if (!m_isMirroring || !(double_rva_version >= 2.5)) {
								Log.i("DataTask", "send corp image 2");
								byte[] header = getHeaderWithEncryption((byte) 0x01,
										m_seqNum, dataLength);
								int encrypted_body_bytes = (dataLength + 10);
								byte[] sendData = new byte[encrypted_body_bytes];

								for (int i = 0; i < 10; i++) sendData[i] = header[i];

								m_aes_obj.encrypt(m_buff, dataLength, m_time_i,
										m_buff_cipher, 10);

								for (int i = 0; i < 10; i++) {
									m_buff_cipher[i] = header[i];
								}

								if (!writePayload(m_buff_cipher,
										encrypted_body_bytes)) {
									Log.e("DataTask",
											"corp DataThread: writePayload() failed  retry_count="
													+ retry_count);
									Log.i("DataTask", "closeDataConnection 6");
									closeDataConnection();

									m_is_ready_to_send = true;
								} else {
									Log.e("DataTask",
											"corp write successfully");
									m_is_ready_to_send = true;

									if (!readAck(m_seqNum)) {
										Log.i("DataTask", "add retry_count 2");
										m_is_ready_to_send = true;
									} else {
										m_seqNum++;

										if (m_seqNum > 126)
											m_seqNum = 0x01;

										break exit_3;
									}
								}
								retry_count++;
								continue;
							} else if (isNovoCast() && double_rva_version < 4.3
									|| isNovoEnterprise() && double_rva_version == 3.0) {
								Log.i("DataTask", "send corp image 1");
								byte[] header = getHeaderWithEncryption((byte) 0x01,
										m_seqNum, dataLength);

								int encrypted_body_bytes = (dataLength + 10);

								byte[] sendData = new byte[encrypted_body_bytes];
								for (int i = 0; i < 10; i++) sendData[i] = header[i];

								m_aes_obj.encrypt(m_buff, dataLength, m_time_i,
										m_buff_cipher, 10);

								for (int i = 0; i < 10; i++) {
									m_buff_cipher[i] = header[i];
								}
								if (!writePayload(m_buff_cipher,
										encrypted_body_bytes)) {
									Log.e("DataTask",
											"corp DataThread: writePayload() failed  retry_count="
													+ retry_count);
									Log.i("DataTask", "closeDataConnection 6");
									closeDataConnection();

									m_is_ready_to_send = true;
								} else {
									Log.e("DataTask",
											"corp write successfully");
									m_is_ready_to_send = true;

									if (!readAck(m_seqNum)) {
										Log.i("DataTask", "add retry_count 2");
										m_is_ready_to_send = true;
									} else {
										m_seqNum++;

										if (m_seqNum > 126)
											m_seqNum = 0x01;

										break exit_3;
									}
								}
								retry_count++;
								continue;
							} else {
								if (Build.VERSION.SDK_INT < 16) {
									break exit_3;
								}
								MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

								long start_time = System.currentTimeMillis();
								Log.i("DataTask", "corp m_isMirroring:" + m_isMirroring);

								if (isFullScreen) {
									File file = new File(Environment.getExternalStorageDirectory(), "test.aac");
									file.createNewFile();

									audioOutputStream = new FileOutputStream(file);

									int BUFFER_SIZE = minBufferSize * 30;

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
										AudioFormat format = new
												AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
												.setSampleRate(SAMPLE_RATE)
												.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
												.build();
										audioRecord = new
												AudioRecord.Builder()
												.setAudioPlaybackCaptureConfig(ConnectionActivity.mAudioPlaybackCaptureConfiguration)
												.setAudioFormat(format).setBufferSizeInBytes(BUFFER_SIZE).build();

										Log.i("DataTask", "audioRecord state:" + audioRecord.getState());
										Log.i("DataTask",
												"audioRecord source:" + audioRecord.getAudioSource());

										mAudioMediaCodec.start();

										Log.i("DataTask", "AudioRecord audioRecord:" + String.valueOf(audioRecord));
										audioRecord.startRecording();

										bufferInfo = new MediaCodec.BufferInfo();
										try {
											codecInputBuffers = mAudioMediaCodec.getInputBuffers();
											codecOutputBuffers = mAudioMediaCodec.getOutputBuffers();
										} catch (IllegalStateException e) {
											Log.e("DataTask", "mAudioMediaCodec.getInputBuffers IllegalStateException:" + e.getMessage());
											return;
										}
									}
								}

								boolean send_thread_started = false;
								while (true) {
									if (!m_isMirroring) {
										break;
									}
									android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
									if (System.currentTimeMillis() - start_time > 4 * 60 * 60 * 1000) {
										CommTask.this.disconnect();
										break;
									}

									if (!send_thread_started) {
										// start sending data to mirror
										startSendMirrorDataThread();

										send_thread_started = true;
									}

									if (m_is_switching_size) {
										Log.i("DataTask", "corp before wait");
										synchronized (m_mirror_obj) {
											m_mirror_obj.wait();
										}
										Log.i("DataTask", "corp after wait");
										start_time = System.currentTimeMillis();
									}

									int outputBufferIndex = 0;
									try {
										if (LoginActivity.isChromebook) {
											outputBufferIndex = m_mediaCodec
													.dequeueOutputBuffer(
															mBufferInfo,
															900000);
										} else {
											outputBufferIndex = m_mediaCodec
													.dequeueOutputBuffer(
															mBufferInfo,
															0);
										}
									} catch (IllegalStateException e) {
										Log.e("DataTask", "4 dequeueOutputBuffer IllegalStateException:" + e.getMessage());
									}

									if (outputBufferIndex >= 0) {
										mFailCountOfOutputBufferIndex = 0;
										ByteBuffer outData = m_mediaCodec
												.getOutputBuffer(outputBufferIndex);

										if (mBufferInfo.size != 0) {
											outData.position(mBufferInfo.offset);
											outData.limit(mBufferInfo.offset + mBufferInfo.size);
											byte[] data = new VideoChunk(outData, mBufferInfo.flags, mBufferInfo
													.presentationTimeUs).getData();
											dataLength = data.length;
											boolean keyFrame = false;
											if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
												keyFrame = true;
											}

											// a key frame gap of 1500 ms or more means a static screen
											if (keyFrame) {
												long current_key_frame_time = System.currentTimeMillis();
												if (mLastKeyFrameTime == 0) {
													mLastKeyFrameTime = current_key_frame_time;
												} else {
													boolean is_static_start = false;

													if (current_key_frame_time - mLastKeyFrameTime < 1500) {
														is_static_start = false;
													} else {
														is_static_start = true;
													}

													if (is_static_start != mIsInStaticScreen) {
														mChangeStaticScreenTime = System.currentTimeMillis();
													}

													mIsInStaticScreen = is_static_start;
												}
												mLastKeyFrameTime = current_key_frame_time;
											}

											synchronized (m_audio_obj) {
												m_audio_obj.notify();
											}

											if (isNovoTouch() || isNovoTouch_NT1001() || isSupportFeatureList() || (isNovoPro2() && double_rva_version >= 2.7) || (isNovoCast() && double_rva_version >= 4.3)
													|| (isB100() && double_rva_version >= 3.0) || (isNovoVue() && double_rva_version >= 3.1) || isX300() || (isX100() && double_rva_version >= 3.0)) {
												byte[] encryptedData = new byte[dataLength];
												m_time_i = (int) (System.currentTimeMillis() % 2147483647);
												m_aes_obj.encrypt(data, dataLength, m_time_i, encryptedData, 0);
												byte[] sendData = getFullData(encryptedData, dataLength, true);

												if (!writePayload(sendData,
														sendData.length)) {
													Log.e("DataTask",
															"writePayload of video fail.");
													break exit_3;
												}
												if (mIsPlaybackMode && isFullScreen)
													writeAudio(true, codecInputBuffers, codecOutputBuffers, bufferInfo, minBufferSize);
											} else {
												byte[] header = getHeaderForMirroringWithEncryption((byte) 1, m_seqNum, dataLength);
												byte[] encryptedData = new byte[dataLength];
												m_aes_obj.encrypt(data, dataLength, m_time_i, encryptedData, 0);
												byte[] sendData = new byte[dataLength + 8];
												for (int i = 0; i < 8; i++) sendData[i] = header[i];
												for (int i = 0; i < encryptedData.length; i++) sendData[i + 8] = encryptedData[i];
												// pace the frames by the number of splits on the receiver
												if (!isFullScreen) {
													switch (nhsc) {
														case 4:
															synchronized (m_mirror_obj) {
																m_mirror_obj.wait(45);
															}
															break;
														case 3:
															synchronized (m_mirror_obj) {
																m_mirror_obj.wait(20);
															}
															break;
														case 2:
															synchronized (m_mirror_obj) {
																m_mirror_obj.wait(20);
															}
															break;
													}
												}

												long startTime = System.currentTimeMillis();
												writePayload(sendData, sendData.length);
												long writeTime = System.currentTimeMillis() - startTime;
												// wait as long again as the write took
												if (writeTime > 0) {
													Thread.sleep(writeTime);
												}
											}
										}

										try {
											m_mediaCodec.releaseOutputBuffer(
													outputBufferIndex, false);
										} catch (IllegalStateException e) {
											Log.e("DataTask", "m_mediaCodec.releaseOutputBuffer IllegalStateException:" + e.getMessage());
										}
									} else if (outputBufferIndex == -1) {
										mFailCountOfOutputBufferIndex++;

										if (LoginActivity.isChromebook && System.currentTimeMillis() - start_time < 7000) {
											Log.e("DataTask", "corp outputBufferIndex is -1 STOP_PRESENTATION 1");
											// 56: stop presentation
											CommTask.this.sendCmdToConnectionMgr(56, CommTask.this.getMyUserID());
										}
									}
								}
								break exit_3;
							}
						} catch (Exception e) {
							e.printStackTrace();

							Log.e("DataTask", "DataThread: handler(): "
									+ e.getMessage());

							if (audioRecord != null) {
								audioRecord.stop();
								Log.i("DataTask", "stop record");
							}

							m_is_ready_to_send = true;
							break exit_3;
						}
					}
					Log.i("DataTask", "while 3 end");
				}
				Log.i("DataTask", "while 2 end");
			}
		}
	}
}
