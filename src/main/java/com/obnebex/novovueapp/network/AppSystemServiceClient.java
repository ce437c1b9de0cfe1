/*
 * Runs a client for a length-prefixed binary protocol over TCP, plus HTTP(S) helpers for file
 * downloads and voting requests. The single instance is a thread that idles on
 * m_thread_control_object until start_run. It then connects and starts a receiver thread:
 * receiver_loop reads one framed message at a time into m_buf_recv, and process_msg dispatches it
 * to parseJson or parseClientFeaturesList. On the send side, notify* and request* methods set
 * fields and flags and wake the run loop, which packs one message into the shared m_buf. Every
 * frame has an 8-byte header: bytes 0–1 hold the big-endian total length, byte 2 the MSG_TYPE and
 * byte 3 the sender id.
 */
package com.obnebex.novovueapp.network;

import android.net.SSLCertificateSocketFactory;
import android.os.Message;
import android.util.Log;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.dialog.VotingDialog;
import com.obnebex.novovueapp.util.CustomHostnameVerifier;
import com.obnebex.novovueapp.util.DownloadRecord;
import com.obnebex.novovueapp.util.FileSharingInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSystemServiceClient extends Thread {
	/**
	 * Tag passed to every android.util.Log call in this class.
	 */
	private final String LOG_TAG = "AppSVC";

	/**
	 * TCP port of the message service; run() opens a Socket to mServerIp on this port for each
	 * session.
	 */
	public static final int SERVER_APP_SERVICE_PORT = 20194;

	/**
	 * Size of the outgoing buffer m_buf (16384 bytes); the file-list branches of the pack methods
	 * fall back to a shorter frame rather than exceed it.
	 */
	public static final int MAXIUM_MSG_LENGTH = 1024*16;
	/**
	 * Size of the receive buffer (1048576 bytes); receiver_loop places each incoming message at
	 * offset 0 of m_buf_recv.
	 */
	public static final int MAXIUM_RECEIVED_MSG_LENGTH = 1024*1024;
	
	/**
	 * Header size shared by every frame in both directions, and the length of a header-only
	 * message such as a keepalive.
	 */
	public static final int MINUM_MSG_LENGTH = 8;
	
	public static final int MAXIUM_EVENTS = 20;

	public static final int MAXIUM_CLIENTS = 127;
	
	public static final int MAXIUM_KEEP_ALIVE_TIME = 30;
	
	public static final int SANITY_CHECK_TIME = 1000 * 20;
	
	/**
	 * Caps how many reads retrieveData makes for one request; the loop body runs once, then again
	 * while the incremented count is at most 2200, so 2201 reads at most.
	 */
	public static final int MAX_PACKET_READ_FROM_SOCKET = 2200;	
	
    /**
     * Milliseconds retrieveData sleeps after each read that did not yet fill the requested length.
     */
    public static final int MAX_SLEEP_READ_FROM_SOCKET = 10;	
    
	/**
	 * Plain HTTP port used by downloadFile, getData and postData when CommTask reports no HTTPS
	 * support; the HTTPS port comes from CommTask instead.
	 */
	public static final int DOWNLOAD_SERVER_PORT = 9445;
	

	/**
	 * Outgoing frame buffer reused by every pack method, so one frame must be written out before
	 * the next pack call overwrites it.
	 */
	private byte[] m_buf = new byte[MAXIUM_MSG_LENGTH];
	/**
	 * Incoming frame buffer, written by receiver_loop through retrieveData and read by process_msg
	 * on the receiver thread.
	 */
	public byte[] m_buf_recv = new byte[MAXIUM_RECEIVED_MSG_LENGTH];

	private String m_rva_version = null;
	
	/**
	 * Activity that receives download and voting callbacks; parseJson does nothing while it is
	 * null.
	 */
	private FileExplorerActivity mActivity;
	/**
	 * Sender id written into byte 3 of registration, subscription and event frames, cast to a
	 * byte.
	 */
	private int mUserId = -1;
	private String mLoginName;
	/**
	 * Host of the TCP message service; the HTTP helpers take their host from
	 * m_commTask.getServerIp() instead.
	 */
	private String mServerIp;
	/**
	 * Voting payload from notifyBroadcast or notifyUnicast, sent as "question_id" in voting
	 * frames.
	 */
	private String mPostData;
	
	/**
	 * Files advertised by the next file-sharing broadcast, unicast or multicast, each sent as a
	 * name and file_id pair.
	 */
	private ArrayList<FileSharingInfo> mFileSharingInfoList;
	/**
	 * Receiver ids for packMulticast, each written as one byte after a count byte.
	 */
	private int[] mMulticastIds;
	
	/**
	 * Pending-send flags set by the notify* methods on other threads and cleared by the run loop;
	 * volatile so the run loop sees them after it wakes.
	 */
	private volatile boolean m_is_pack_broadcast;
	private volatile boolean m_is_pack_unicast;
	private volatile boolean m_is_pack_multicast;
	/**
	 * Receiver id that packUnicast writes into byte 5 of the unicast header.
	 */
	private int m_unicast_id;
	/**
	 * Monitor the run loop waits on, both while idle and between keepalives; every notify on it
	 * makes the loop re-check its flags at once.
	 */
	public final Object m_thread_control_object = new Object();

	/**
	 * Pending registration; it starts true, and stop_run sets it back, so each new session
	 * registers before sending anything else.
	 */
	private boolean m_do_registrated = true;
	private boolean m_do_unregistrated = false;
	/**
	 * When true, the run loop sends one packStateChange(m_new_state) frame and clears the flag.
	 */
	private boolean m_do_state_change = false;
	private int m_new_state = 0;

	/**
	 * Set once the subscription frame has been sent in a session and reset by stop_run; it also
	 * selects the 20-second wait in the run loop.
	 */
	private volatile boolean m_is_subscription;
	/**
	 * Set once the client features list has been sent in a session and reset by stop_run.
	 */
	private volatile boolean m_is_pack_feature_list;

	private int m_my_id = 127;
	private Thread m_receiver_thread = null;
	/**
	 * Set by process_msg when a MULTI_PACKET_MSG arrives and reset by stop_run.
	 */
	private boolean m_receive_multi_packet_msg;

	/**
	 * Session switch: start_run sets it and stop_run clears it, and receiver_loop clears it when a
	 * read fails, which also ends the send loop.
	 */
	private volatile boolean m_run = false;

	/**
	 * Connection state created in run() for each session; closeConnection closes it and sets all
	 * three back to null.
	 */
	private Socket m_socket = null;
	private OutputStream m_outstream = null;
	private InputStream m_iputstream = null;

	/**
	 * Id of the file most recently removed while downloading; downloadFile compares it with its
	 * own file_id before each chunk so that an in-progress transfer stops.
	 */
	private volatile String m_removed_downloading_file_id = "";	

	/**
	 * Shared CommTask that supplies the server address, HTTPS settings, device and sender names,
	 * and per-client feature records.
	 */
	private CommTask m_commTask;

	/**
	 * Single instance created by getInstance.
	 */
	private static AppSystemServiceClient instance = null;  
	  
	/**
	 * Sets the id that the pack methods place in byte 3 of the frames they build.
	 */
	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public void setLoginName(String loginName) {
		this.mLoginName = loginName;
	}
	
	/**
	 * Sets the host that the next session connects to in run().
	 */
	public void setServerIp(String serverIp) {
		this.mServerIp = serverIp;
	}
	
	/**
	 * The m_commTask field is still null at this point, so CommTask.getInstance() is always
	 * called; start() launches run() at once, and run() blocks until start_run.
	 */
	private AppSystemServiceClient(String name) {
		super(name);
		if(m_commTask == null) {
			m_commTask = CommTask.getInstance();
		}

		start();
	}
	/**
	 * Sets the activity that parseJson and downloadFile report to; until it is set, incoming JSON
	 * commands are dropped.
	 */
	public void setActivity(FileExplorerActivity activity) {
		mActivity = activity;
	}

	/**
	 * Lazily creates the instance, which also starts its thread on the first call; later calls
	 * return the same object.
	 */
	public static AppSystemServiceClient getInstance() {  
        if(instance == null) {  
            instance = new AppSystemServiceClient("AppSVC");
        }  
        return instance;  
    }  

	/**
	 * Event type and arguments of the latest notify* call, read by the run loop when it packs; a
	 * second notify before the loop packs replaces them.
	 */
	private int mEventType = EVENT_TYPE.FILE_SHARING;
	private int mEventArg1 = -1;
	private Object mEventArg2 = null;
	
	/**
	 * m_run is set before the notify so that run(), once woken, passes its second m_run check and
	 * connects.
	 */
	public void start_run() {
		Log.i(LOG_TAG, "AppSystemServiceClient start_run() ");
		m_run = true;

		synchronized (m_thread_control_object) {
			m_thread_control_object.notify();
		}
	}
	
	/**
	 * Unregistration is sent while the stream is still open; closing the socket then makes the
	 * receiver's blocked read fail, which ends receiver_loop. The flags are reset so the next
	 * start_run registers again and re-sends the subscription and features list.
	 */
	public void stop_run() {
		Log.i(LOG_TAG, "AppSystemServiceClient stop_run() ");
		requestUnregistration();
		m_run = false;
		closeConnection();
		synchronized (m_thread_control_object) {
			m_thread_control_object.notify();
		}

		m_is_subscription = false;
		m_is_pack_feature_list = false;
		m_receive_multi_packet_msg = false;
		m_do_registrated = true;
		m_do_unregistrated = false;		
	}
	
	public void set_version(String version) {
		m_rva_version = version;
	}
	
	/**
	 * Flags a registration and wakes the run loop, which sends it before any other pending frame.
	 */
	public void requestRegistration() {
		synchronized (m_thread_control_object) {
			m_do_registrated = true;
			m_thread_control_object.notify();
		}
	}
	
	/**
	 * Packs and writes on the caller's thread, into the same m_buf the run loop uses; when no
	 * stream is open, nothing is written.
	 */
	public void requestUnregistration() {
		int length = packUnregistration();
		
		try {
			if (m_outstream != null)
				m_outstream.write(m_buf, 0, length);

			Log.e(LOG_TAG, "UNREGISTRATION done ");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The outer loop serves one session per pass. If the connect fails, the streams stay null:
	 * writes are skipped, the receiver's read throws NullPointerException, retrieveData returns
	 * false and m_run is cleared. The inner loop then exits and the thread idles again.
	 */
	public void run() {
		while (true) {
			if (!m_run)
				synchronized (m_thread_control_object) {
					try {
						Log.i(LOG_TAG, "AppSystemServiceClient is ready ");
						m_thread_control_object.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

			// m_run is checked again after waking, because a notify from requestRegistration or a
			// notify* call also ends the wait while no session is requested.
			if (!m_run)
				continue;

			try {
				Log.d(LOG_TAG, "SERVER_APP_SERVICE_PORT 1 mServerIp:" + mServerIp);
				m_socket = new Socket(mServerIp, SERVER_APP_SERVICE_PORT);
				Log.d(LOG_TAG, "SERVER_APP_SERVICE_PORT 2");
				m_socket.setTcpNoDelay(true);
				Log.d(LOG_TAG, "SERVER_APP_SERVICE_PORT 3");
				m_outstream = m_socket.getOutputStream();
				Log.d(LOG_TAG, "SERVER_APP_SERVICE_PORT 4");
				m_iputstream = m_socket.getInputStream();

				Log.i(LOG_TAG, "connect to SERVER_APP_SERVICE_PORT successfully");
			} catch (UnknownHostException e) {
				Log.e(LOG_TAG,"SERVER_APP_SERVICE_PORT UnknownHostException " + e.getMessage());
				e.printStackTrace();
			}catch (IOException e) {
				Log.e(LOG_TAG,"SERVER_APP_SERVICE_PORT IOException " + e.getMessage());
				e.printStackTrace();
			}

			// A new receiver thread is started for each session and ends when receiver_loop sees
			// m_run false or a read fails.
			m_receiver_thread = new Thread() {
				public void run() {
					receiver_loop();
				}
			};
			m_receiver_thread.start();
			
			// Order of pending sends per pass: registration, state change, broadcast, unicast,
			// multicast. Each one is sent alone and `continue` re-enters the loop without waiting,
			// so a backlog drains before the next keepalive.
			while (m_run) {
				if (!m_run)
					break;
				
				try {
					Log.i(LOG_TAG, "m_do_registrated:" + m_do_registrated);
					if (m_do_registrated) {
						int length = packDataForRegistration();
						
						if (m_outstream != null)
							m_outstream.write(m_buf, 0, length);
						Log.e(LOG_TAG, "REGISTRATION done ");
						// Cleared only after the write; if write throws IOException, the flag
						// stays true and registration is tried again on the next pass.
						m_do_registrated = false;						
						continue;
					}
					
					Log.i(LOG_TAG, "m_do_state_change:" + m_do_state_change);					
					if (m_do_state_change){
						int length = packStateChange(m_new_state);
						
						if (m_outstream != null)
							m_outstream.write(m_buf, 0, length);
						Log.e(LOG_TAG, "CLIENT_STATE_CHANGE done ");
						m_do_state_change = false;
						continue;								
					}
					
	                // The flag is cleared before packing, so a notifyBroadcast that arrives
	                // meanwhile sets it again and is sent on a later pass.
	                if(m_is_pack_broadcast) {
	                	m_is_pack_broadcast = false;
	                	int length = packBroadcast(mEventType, mEventArg1, mEventArg2);
	                	if (m_outstream != null)
	                		m_outstream.write(m_buf, 0, length);
	                	continue; 
	                }
	                
	                if(m_is_pack_unicast) {
	                	m_is_pack_unicast = false;
	                	int length = packUnicast(mEventType, mEventArg1, mEventArg2);
	                	if (m_outstream != null)
	                		m_outstream.write(m_buf, 0, length);
	                	continue; 
	                }
	                
	                if(m_is_pack_multicast) {
	                	m_is_pack_multicast = false;
	                	int length = packMulticast(mEventType);
	                	if (m_outstream != null)
	                		m_outstream.write(m_buf, 0, length);
	                	continue; 
	                }
	                
	                
					// Reached only when nothing is pending, so each wake without a request, or
					// each 20-second timeout, sends one keepalive.
					int length = packKeepalive();
					if (m_outstream != null)
						m_outstream.write(m_buf, 0, length);
					Log.e(LOG_TAG, "KEEPALIVE done ");
					
					Log.i(LOG_TAG, "0715 m_is_subscription:" + m_is_subscription + " m_receive_multi_packet_msg:" + m_receive_multi_packet_msg);
					// The subscription, and then the features list, go out once per session, right
					// after the first keepalive.
					if (!m_is_subscription) {
						length = packSubscription();
						if (m_outstream != null)
							m_outstream.write(m_buf, 0, length);					
						Log.e(LOG_TAG, "0715 SUBSCRIPTION done ");
						m_is_subscription = true;
					}
					
					Log.i(LOG_TAG, "0715 m_is_pack_feature_list:" + m_is_pack_feature_list );
					if (!m_is_pack_feature_list ) {
						length = packClientFeaturesList();
						if (m_outstream != null)
							m_outstream.write(m_buf, 0, length);
						Log.e(LOG_TAG, "0715 FEATURE_LIST done ");
						m_is_pack_feature_list = true;
					}

					// Every notify on the monitor ends this wait early; otherwise the next
					// keepalive goes out SANITY_CHECK_TIME (20000 ms) later.
					if(m_is_subscription) {
						synchronized (m_thread_control_object) {
								try {
									m_thread_control_object.wait(SANITY_CHECK_TIME);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
						}
					}
					else
					{
						synchronized (m_thread_control_object) {
								try {
									m_thread_control_object.wait(1000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
						}
					}	
									
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
	}

	/**
	 * Reads the 8-byte header, takes the frame length from bytes 0–1, and, for a longer frame,
	 * reads the rest at offset 8 before process_msg. Example: a length of 45 makes it read 37 more
	 * bytes into offsets 8–44. Any failed read clears m_run, ending both loops.
	 */
	public void receiver_loop() {
		while (m_run) {
			if (retrieveData(m_buf_recv, 0, MINUM_MSG_LENGTH) == false) {
				Log.i(LOG_TAG, "AppSystemServiceClient receiver_loop break ");
				m_run = false;
				break;
			}
			int msg_length = ByteConversion.convert_bytes_into_short_int(
					m_buf_recv, 0);
			if (msg_length == MINUM_MSG_LENGTH) {
				process_msg(MINUM_MSG_LENGTH);
				continue;
			}

			if (retrieveData(m_buf_recv, MINUM_MSG_LENGTH, msg_length
					- MINUM_MSG_LENGTH) == false){
				m_run = false;	
				break;
			}
			process_msg(msg_length);

		}// while
	}

	// process message from m_buf_recv
	private int process_msg(int remaining_length) {
		// index walks m_buf_recv from 0, each case moves it past one message, and remaining_length
		// shrinks by the bytes consumed. The loop goes on while a whole header could remain.
		// receiver_loop passes one frame at a time, so one pass is the normal case; a length under
		// 8 returns -1 at once.
		Log.i(LOG_TAG, "process_msg remaining_length:" + remaining_length);
		if (remaining_length < MINUM_MSG_LENGTH)
			return -1;

		int index = 0;
		do {
			int msg_start = index;
			int msg_length = ByteConversion.convert_bytes_into_short_int(
					m_buf_recv, index);
			Log.i(LOG_TAG, "received cmd=" + m_buf_recv[index + 2]);

			// Byte 2 of each header is the MSG_TYPE and selects the case.
			switch (m_buf_recv[index + 2]) {
			// Header-only replies: only the 8 header bytes are consumed.
			case MSG_TYPE.CONNECTION:
				index += MINUM_MSG_LENGTH;
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.CONNECTION ");
				break;
			case MSG_TYPE.REGISTRATION:
				index += MINUM_MSG_LENGTH;
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.REGISTRATION ");
				break;
			case MSG_TYPE.UNREGISTRATION:
				Log.i(LOG_TAG, "AppSVC: received cmd=MSG_TYPE.UNREGISTRATION "
						+ " clientID=" + m_buf_recv[index + 3]);
				index += MINUM_MSG_LENGTH;
				break;
			// Layout: byte 3 client id, byte 4 app type, byte 5 OS/device type, byte 8 version
			// length, then the version, a name length byte and the name. Example: a 5-byte version
			// and a 4-byte name occupy 8 + 2 + 5 + 4 = 19 bytes.
			case MSG_TYPE.CLIENT_DATA:
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.CLIENT_DATA ");
				{
					int client_id = m_buf_recv[index + 3];
					int os_dev_type = m_buf_recv[index + 5];
					int app_type = m_buf_recv[index + 4];

					int version_len = m_buf_recv[index + 8];
					String version = null;
					// new String(byte[], int, int) decodes with the platform default charset, as
					// getBytes() does when packDataForRegistration encodes these fields.
					version = new String(m_buf_recv, index + 9, version_len);

					int name_len = m_buf_recv[index + 9 + version_len];
					String name = null;
					name = new String(m_buf_recv, index + 10 + version_len,
							name_len);

					Log.d(LOG_TAG, "AppSVC: MSG_TYPE.CLIENT_DATA msg_len="
							+ msg_length);
					Log.d(LOG_TAG,
							"AppSVC: MSG_TYPE.CLIENT_DATA version_len="
									+ version_len);
					Log.d(LOG_TAG, "AppSVC: MSG_TYPE.CLIENT_DATA name_len="
							+ name_len);
					Log.i(LOG_TAG, "AppSVC: MSG_TYPE.CLIENT_DATA appName="
							+ name);
					Log.i(LOG_TAG, "AppSVC: MSG_TYPE.CLIENT_DATA version="
							+ version);
					Log.i(LOG_TAG,
							"AppSVC: MSG_TYPE.CLIENT_DATA os_dev_type="
									+ os_dev_type);
					Log.i(LOG_TAG, "AppSVC: MSG_TYPE.CLIENT_DATA appType="
							+ app_type);
					Log.i(LOG_TAG, "AppSVC: MSG_TYPE.CLIENT_DATA clientID="
							+ client_id);

					// header, version length byte, version, name length byte, name
					index += MINUM_MSG_LENGTH + 2 + version_len + name_len;
				}
				break;
			case MSG_TYPE.SUBSCRIPTION:
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.SUBSCRIPTION "
						+ " clientID=" + m_buf_recv[index + 3]);
				// Size is recomputed from byte 8, the event count, rather than taken from the
				// header: a 3-event subscription spans 9 + 3 = 12 bytes.
				msg_length = 9 + m_buf_recv[index + 8];
				index += msg_length;
				break;
			case MSG_TYPE.UNSUBSCRIPTION:

				Log.i(LOG_TAG, "received cmd=MSG_TYPE.UNSUBSCRIPTION ");
				msg_length = 9 + m_buf_recv[index + 8];
				index += msg_length;
				break;
			case MSG_TYPE.KEEPALIVE:

				Log.i(LOG_TAG, "received cmd=MSG_TYPE.KEEPALIVE ");
				index += MINUM_MSG_LENGTH;
				break;
			case MSG_TYPE.MULTI_PACKET_MSG:
				index += MINUM_MSG_LENGTH;
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTI_PACKET_MSG ");
				// Only records that such a frame arrived; no payload is consumed past the header.
				m_receive_multi_packet_msg = true;
				break;
			// Layout: byte 3 sender id, byte 4 event type, JSON payload from byte 8 to the frame
			// end. Example: a 58-byte frame carries 50 bytes of JSON. The sender id goes to
			// parseJson for download records.
			case MSG_TYPE.BROADCAST_MSG:
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.BROADCAST_MSG msg_len:" + msg_length);				
				int event = m_buf_recv[index + 4];
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.BROADCAST_MSG event:" + event);				
				if (event == EVENT_TYPE.FILE_SHARING) {
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.BROADCAST_MSG FILE_SHARING");					
				}
				int client_id = m_buf_recv[index + 3];
				int dataLength = msg_length - MINUM_MSG_LENGTH;
				index += MINUM_MSG_LENGTH;
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.BROADCAST_MSG dataLength=" + dataLength);				
				String jsonString = new String(m_buf_recv, index, dataLength);
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.BROADCAST_MSG jsonString:" + jsonString);	
				index += dataLength;
				parseJson(jsonString, client_id);
				
				break;
				// Layout: byte 8 holds the receiver count n, bytes 9 to 8+n the receiver ids, and
				// JSON follows. For a frame at offset 0 with length 70 and n = 2, the JSON is 70 -
				// 8 - 1 - 2 = 59 bytes starting at byte 11.
				case MSG_TYPE.MULTICAST_MSG:
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG ");				
					int multicast_event = m_buf_recv[index + 4];
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.BROADCAST_MSG event:" + multicast_event);
					if (multicast_event == EVENT_TYPE.FILE_SHARING) {
						Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG FILE_SHARING");
					} else if (multicast_event == EVENT_TYPE.ANOTATION) {
						Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG ANOTATION");
					} else if (multicast_event == EVENT_TYPE.VOTING) {
						Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG VOTING");
					} else if (multicast_event == EVENT_TYPE.SCREENSHOT) {
						Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG SCREENSHOT");
					}
					client_id = m_buf_recv[index + 3];
					index += MINUM_MSG_LENGTH;
					int receivers_no = m_buf_recv[index];
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG receivers_no:" + receivers_no);
					String receiverName = "";
					receiverName = m_commTask.getNameByID(receivers_no);
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG receiver name:"+  receiverName);
					dataLength = msg_length - index - 1 - receivers_no;
					index += (1 + receivers_no);
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG dataLength=" + dataLength);
					jsonString = new String(m_buf_recv, index, dataLength);
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.MULTICAST_MSG jsonString:" + jsonString);
					index += dataLength;
					parseJson(jsonString, client_id);
				break;
				// Same layout as a broadcast: sender id in byte 3, event in byte 4, JSON after the
				// header. On the sending side, packUnicast places the receiver id in byte 5.
				case MSG_TYPE.UNICAST_MSG:
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.UNICAST_MSG ");				
					int unicast_event = m_buf_recv[index + 4];
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.UNICAST_MSG event:" + unicast_event);				
					if (unicast_event == EVENT_TYPE.FILE_SHARING) {
						Log.i(LOG_TAG, "received cmd=MSG_TYPE.UNICAST_MSG FILE_SHARING");					
					} 
					
					client_id = m_buf_recv[index + 3];
					dataLength = msg_length - MINUM_MSG_LENGTH;
					index += MINUM_MSG_LENGTH;					
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.UNICAST_MSG dataLength=" + dataLength);				
					jsonString = new String(m_buf_recv, index, dataLength);
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.UNICAST_MSG jsonString:" + jsonString);	
					index += dataLength;
					parseJson(jsonString, client_id);
				break;
				// Byte 5 carries a SYS_STATUS_CODE; the reply is only logged and its 8 header
				// bytes consumed.
				case MSG_TYPE.RESPONSE_MSG:
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.RESPONSE_MSG ");				
					int status = m_buf_recv[index + 5];
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.RESPONSE_MSG status:" + status);				
					if (status == SYS_STATUS_CODE.SUCCESS) {
						Log.i(LOG_TAG, "received cmd=MSG_TYPE.RESPONSE_MSG SUCCESS");					
					} else if (status == SYS_STATUS_CODE.FAIL) {
						Log.i(LOG_TAG, "received cmd=MSG_TYPE.RESPONSE_MSG FAIL");					
					}
					index += MINUM_MSG_LENGTH;
				break;
			case MSG_TYPE.CLIENT_STATE_CHANGE:
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.CLIENT_STATE_CHANGE ");
				index += MINUM_MSG_LENGTH;
				break;
			// Sender id in byte 3 and a JSON feature map after the header; parseClientFeaturesList
			// stores that map for this client in CommTask.
			case MSG_TYPE.CLIENT_FEATURES_LIST:
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.CLIENT_FEATURES_LIST");
				client_id = m_buf_recv[index + 3];
				dataLength = msg_length - MINUM_MSG_LENGTH;
				index += MINUM_MSG_LENGTH;					
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.CLIENT_FEATURES_LIST dataLength=" + dataLength);				
				jsonString = new String(m_buf_recv, index, dataLength);
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.CLIENT_FEATURES_LIST jsonString:" + jsonString);	
				index += dataLength;
				parseClientFeaturesList(jsonString, client_id);
				break;
			// Byte 8 holds the event count and one event byte follows per event, 9 + count bytes
			// in all. Only an ANOTATION entry changes state: it marks that client's air-note
			// support in CommTask.
			case MSG_TYPE.SUBSCRIPTION_LIST:
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.SUBSCRIPTION_LIST ");				
				client_id = m_buf_recv[index + 3];
				int event_count = m_buf_recv[index + 8];
				Log.i(LOG_TAG, "received cmd=MSG_TYPE.SUBSCRIPTION_LIST event_count:" + event_count);				
				index += 9;
				for (int i = 0; i < event_count; i++) {
					event = m_buf_recv[index+i];
					Log.i(LOG_TAG, "received cmd=MSG_TYPE.SUBSCRIPTION_LIST event:" + event);				
					switch(event) {
						case EVENT_TYPE.FILE_SHARING:
							Log.i(LOG_TAG, "received cmd=MSG_TYPE.SUBSCRIPTION_LIST FILE_SHARING");
							break;
						case EVENT_TYPE.VOTING:
							Log.i(LOG_TAG, "received cmd=MSG_TYPE.SUBSCRIPTION_LIST VOTING");
							break;
						case EVENT_TYPE.ANOTATION:
							Log.i(LOG_TAG, "received cmd=MSG_TYPE.SUBSCRIPTION_LIST ANOTATION");
							m_commTask.updateClientFeaturesListEventTypeAirNote(client_id, true);
							break;
						case EVENT_TYPE.SCREENSHOT:
							Log.i(LOG_TAG, "received cmd=MSG_TYPE.SUBSCRIPTION_LIST SCREENSHOT");
							break;
					}
				}
				index += event_count;
				break;
			// An unknown type consumes everything left: index - msg_start then equals
			// remaining_length, which drops to 0 and ends the loop.
			default:
				index += remaining_length;
				break;
			}// switch

			// Subtracts the bytes consumed by this message, measured from where it started.
			remaining_length -= index - msg_start;
			Log.i(LOG_TAG, "AppSystemService process_msg remaining_length=" + remaining_length);
		} while (remaining_length >= MINUM_MSG_LENGTH);
		
		Log.i(LOG_TAG, "AppSystemService process_msg leave while");
		return 0;
	}

	/**
	 * Reads up to five optional keys whose values are integer strings and stores each one in
	 * CommTask for client_id; absent keys leave the stored value unchanged. A JSON error is
	 * printed and the keys after it are not processed.
	 */
	private void parseClientFeaturesList(String jsonString, int client_id) {
		try {
			JSONObject object = new JSONObject(jsonString);
			if (object.has("userList")) {
				int userList = Integer.parseInt(object.getString("userList"));
				m_commTask.updateClientFeaturesListUserList(client_id, userList);
			}

			if (object.has("preview")) {
				int preview = Integer.parseInt(object.getString("preview"));
				m_commTask.updateClientFeaturesListPreview(client_id, preview);
			}

			if (object.has("replyToQuery")) {
				int replyToQuery = Integer.parseInt(object.getString("replyToQuery"));
				m_commTask.updateClientFeaturesListReplyToQuery(client_id, replyToQuery);
			}

			if (object.has("votingStudent")) {
				int votingStudent = Integer.parseInt(object.getString("votingStudent"));
				m_commTask.updateClientFeaturesListVotingStudent(client_id, votingStudent);
			}

			if (object.has("airNoteWindow")) {
				int airNoteWindow = Integer.parseInt(object.getString("airNoteWindow"));
				m_commTask.updateClientFeaturesListAirNoteWindow(client_id, airNoteWindow);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on "cmd". For "download" the work goes to a new thread so the HTTP transfers do
	 * not block the receiver thread. The voting commands post to mActivity.mHandler with what 105
	 * and an arg1 that tells them apart; "start" and "open_reply" first fetch data through
	 * getData, which fills in obj.
	 */
	private void parseJson(String jsonString, int client_id) {
		if (mActivity == null)
			return;
		
		JSONObject object = null;
		try {
			Log.i(LOG_TAG, "parseJson jsonString:" + jsonString);	
			
			object = new JSONObject(jsonString);

			final JSONArray jsonArray;
			String command = object.getString("cmd");

			if ("download".equals(command)) {
				String password = object.getString("password");
				Log.i(LOG_TAG, "parseJson command:" + command);
				Log.i(LOG_TAG, "parseJson password:" + password);
				jsonArray = object.getJSONArray("filelist");
				// First pass: builds a "waiting" DownloadRecord per list entry and hands the list
				// to the activity. Second pass: downloads the files one after another. An entry
				// that fails to parse is printed and skipped in either pass.
				new Thread() {
					@Override
					public void run() {
						String sender_name = m_commTask.getNameByID(client_id);
						Log.i(LOG_TAG, "parseJson senderID:" + client_id + " sender_name:" + sender_name);
						ArrayList<DownloadRecord> downloadList = new ArrayList<DownloadRecord>();
						for(int i=0;i<jsonArray.length();i++){
							try {
								JSONObject object2 = jsonArray.getJSONObject(i);
								String name = object2.getString("name");
								String file_id = object2.getString("file_id");
								Log.i(LOG_TAG, "parseJson name:" + name);
								Log.i(LOG_TAG, "parseJson file_id:" + file_id);

								if (command.equals("download")) {
									DownloadRecord item = new DownloadRecord();
									item.file_id = file_id;
									item.file_name = name;
									item.sender_id = client_id;
									item.state = mActivity.getResources().getString(R.string.waiting);
									downloadList.add(item);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						if (command.equals("download")) {
							mActivity.notifyDownloadList(downloadList);
						}

						boolean isAllDone = true;
						for(int i=0;i<jsonArray.length();i++){
							try {
								JSONObject object2 = jsonArray.getJSONObject(i);

								String name = object2.getString("name");
								String file_id = object2.getString("file_id");
								Log.i(LOG_TAG, "parseJson name:" + name);
								Log.i(LOG_TAG, "parseJson file_id:" + file_id);

								if (command.equals("download")) {
									if (i==0) {
										mActivity.showDownloadingIcon();
									}

									// Ids removed by the user before their turn are skipped and
									// count as done. removeDownloadingItem and
									// removeDownloadingItems add to this list from other threads
									// under the same lock.
									boolean isIdInRemoveList = false;
									synchronized (mRemovedDownloadingList) {
										for (String id: mRemovedDownloadingList) {
											if(file_id.equals(id)) {
												isIdInRemoveList = true;
												break;
											}
										}
									}
									Log.i(LOG_TAG, "isIdInRemoveList:" + isIdInRemoveList + " name:" + name);
									// isAllDone turns false only when downloadFile returns false
									// for a file that was not skipped, so the all-finished notice
									// needs every attempted download to return true.
									if (!isIdInRemoveList && !downloadFile(password, file_id, name, client_id)) {
										isAllDone = false;
									}
									// The icon shown before the first entry is hidden after the
									// last entry, whether or not that entry downloaded.
									if (i==jsonArray.length()-1) {
										mActivity.hideDownloadingIcon();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						if (isAllDone) {
							mActivity.notifyDownloadAllFilesFinish();
						}
					}
				}.start();
			} else if ("start".equals(command)) { // broadcast, start
				// The question id is kept in a static field of VotingDialog; getData fetches the
				// question and delivers the response bytes as obj of a message with arg1 3.
				VotingDialog.questionId = object.getString("question_id");
				getData("/download-server/v1/voting/question?question_id=" + VotingDialog.questionId, Message.obtain(mActivity.mHandler,
						105, 3, 0, null));
			} else if ("stop".equals(command)) { // broadcast, stop
				// No fetch is needed here; the message carries arg1 2 and an Integer 2 as obj.
				Message.obtain(mActivity.mHandler, 105, 2,
						0, Integer.valueOf(2)).sendToTarget();
			} else if ("reply".equals(command)) { // unicast, reply
				// The answer string reaches the handler as bytes under arg1 4, while the "answer"
				// command below sends it as a String under arg1 12.
				Message.obtain(mActivity.mHandler, 105, 4,
						0, object.getString("answer").getBytes()).sendToTarget();
			} else if ("open_reply".equals(command)) { // unicast, open_reply
				// Fetches the reply named by reply_id and delivers the response bytes under arg1
				// 11.
				getData("/download-server/v1/voting/reply?reply_id=" + object.getString("reply_id"), Message.obtain(mActivity.mHandler,
						105, 11, 0, null));
			} else if ("answer".equals(command)) { // broadcast, answer
				Message.obtain(mActivity.mHandler, 105, 12,
						0, object.getString("answer")).sendToTarget();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * File ids the user removed from the download list, locked on the list itself. parseJson
	 * checks it before each file starts, and clearRemoveDownloadList empties it.
	 */
	ArrayList<String> mRemovedDownloadingList = new ArrayList<String>();
	/**
	 * Also sets the volatile id, so a transfer of this file that is already running stops at its
	 * next chunk, while the list entry skips one still queued.
	 */
	public void removeDownloadingItem(String file_id) {
		m_removed_downloading_file_id = file_id;
		synchronized (mRemovedDownloadingList) {
			mRemovedDownloadingList.add(m_removed_downloading_file_id);
		}
	}

	/**
	 * Only adds to the list; a download already in progress keeps running, because
	 * m_removed_downloading_file_id is left alone.
	 */
	public void removeDownloadingItems(ArrayList<DownloadRecord> downloadList) {
		synchronized (mRemovedDownloadingList) {
			for(DownloadRecord record: downloadList) {
				mRemovedDownloadingList.add(record.file_id);
			}
		}
	}

	public void clearRemoveDownloadList() {
		if(mRemovedDownloadingList != null)
			synchronized (mRemovedDownloadingList) {
				mRemovedDownloadingList.clear();
			}
	}
	
	/**
	 * Checked after each chunk read; downloadFile sets it to false when a body starts streaming,
	 * so a cancel set before that point has no effect on that file.
	 */
	boolean isCancelDownload = false;
	public void setIsCancelDownload(boolean cancelDownload){
		isCancelDownload = cancelDownload;
	}

	/**
	 * Returns true after any 200 response, even when the transfer was cancelled and the temporary
	 * file deleted. It returns false after a 400, which marks the record cancelled, and after an
	 * exception, which marks it failed. Any other status returns false with no record update.
	 */
	public boolean downloadFile(String password, String file_id, String file_name, int senderID) {
		Log.i(LOG_TAG, "downloadFile file_name:" + file_name + " file_id:" + file_id);
		String sender_name = m_commTask.getNameByID(senderID);

		HttpsURLConnection httpsConn = null;
		HttpURLConnection conn = null;
		String url = null;
		String client_name = null;
		try {
			client_name = URLEncoder.encode(m_commTask.get_device_name(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.i(LOG_TAG, "downloadFile client_name:" + client_name);
		String host = m_commTask.getServerIp();
		if(m_commTask.isSupportHttps()){
			// Only the device name is URL-encoded; file_id and password are inserted into the
			// query string as given.
			url = "https://" + host + ":" + m_commTask.getDownloadServerHttpsPort() + "/download-server/v1/filesharing/file/getfile?file_id=" + file_id + "&password=" + password +"&client_id=" + client_name;
		} else {
			url = "http://" + host + ":" + DOWNLOAD_SERVER_PORT + "/download-server/v1/filesharing/file/getfile?file_id=" + file_id + "&password=" + password +"&client_id=" + client_name;			
		}
		Log.i(LOG_TAG, "downloadFile url:" + url);

		DownloadRecord downloadRecord = new DownloadRecord();
		try {
			downloadRecord.file_id = file_id;
			downloadRecord.file_name = file_name;
			downloadRecord.sender_id = senderID;
			downloadRecord.password = password;
			downloadRecord.state = mActivity.getResources().getString(R.string.downloading);

			URL urlObj = new URL(url);
			int responseCode = -1;
			if(m_commTask.isSupportHttps()){
				httpsConn = (HttpsURLConnection) urlObj.openConnection();
				httpsConn.setRequestMethod("GET");
				httpsConn.setSSLSocketFactory(SSLCertificateSocketFactory.getInsecure(0, null));
				httpsConn.setHostnameVerifier(new CustomHostnameVerifier());

				responseCode = httpsConn.getResponseCode();
				Log.i(LOG_TAG, "downloadFile httpsConn responseCode:" + responseCode);
			} else{
				conn = (HttpURLConnection) urlObj.openConnection();
				conn.setRequestMethod("GET");
				responseCode = conn.getResponseCode();
				Log.i(LOG_TAG, "downloadFile responseCode:" + responseCode);
			}

			if (responseCode == HttpsURLConnection.HTTP_OK) {
				InputStream in = null;
				// The final path joins the share folder string and the file name received from the
				// sender.
				String path = FileExplorerActivity.group_share_folder + file_name;
				File targetFile = new File(path);

				// download into a time-stamped temporary file, renamed when complete
				Calendar cal = Calendar.getInstance();
				System.out.println("Current time => " + cal.getTime());
				SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
				// MMddHHmmss gives ten digits of month, day, hour, minute and second, appended to
				// the file name after an underscore.
				String formattedDate = df.format(cal.getTime());
				String temp_name = file_name + "_" + formattedDate;
				String path_tmp = FileExplorerActivity.group_share_folder + temp_name;
				File targetFile_tmp = new File(path_tmp);

				Log.i(LOG_TAG, "temp_name:" + temp_name);

				// Both paths are checked before any file is created; a name such as ../x resolves
				// outside the share folder and is reported as failed.
				if (!isInFolder(FileExplorerActivity.group_share_folder, targetFile)
						|| !isInFolder(FileExplorerActivity.group_share_folder, targetFile_tmp)) {
					Log.e(LOG_TAG, "downloadFile invalid file name:" + file_name);
					downloadRecord.state = mActivity.getResources().getString(R.string.failed);
					mActivity.notifyUpdateDownloading(downloadRecord);
					mActivity.hideDownloadingIcon();
					return false;
				}

				long total = 0;				
				// The temporary file is opened before the inner try, so an IOException while
				// streaming closes both streams, deletes the partial file and rethrows to the
				// outer handler that marks the record failed.
				OutputStream output = new FileOutputStream(targetFile_tmp);
				try {
				byte data[] = new byte[1024];
				int count;
				if(m_commTask.isSupportHttps()){
					in = httpsConn.getInputStream();
					int fileSize = httpsConn.getContentLength();
					Log.i(LOG_TAG, "download file size:" + fileSize);
					isCancelDownload = false;
					boolean notifyUpdateDownloading = false;
					// The removed id and the cancel flag are checked before a chunk is written, so
					// the chunk read when a cancel is seen is dropped. The first written chunk
					// sends one "downloading" update.
					while ((count = in.read(data)) != -1) {
						if (m_removed_downloading_file_id.equals(file_id)) {
							Log.e(LOG_TAG, "#######removeDownloadingItem remove downloading file:" + file_name);
							isCancelDownload = true;
							break;
						}

						if (isCancelDownload)
							break;

						total += count;
						Log.i(LOG_TAG, "removeDownloadingItem download file total:" + total + " file_id" + file_id + " m_removed_downloading_file_id:" + m_removed_downloading_file_id);
						output.write(data, 0, count);
						
						if (!notifyUpdateDownloading) {
							mActivity.notifyUpdateDownloading(downloadRecord);
							notifyUpdateDownloading = true;
						}
					}
				}
				else{
					in = conn.getInputStream();
					int fileSize = conn.getContentLength();
					Log.i(LOG_TAG, "download file size:" + fileSize);
					isCancelDownload = false;
					boolean notifyUpdateDownloading = false;
					while ((count = in.read(data)) != -1) {
						if (m_removed_downloading_file_id.equals(file_id)) {
							Log.e(LOG_TAG, "#######removeDownloadingItem remove downloading file:" + file_name);
							isCancelDownload = true;
							break;
						}

						if (isCancelDownload)
							break;

						total += count;
						Log.i(LOG_TAG, "removeDownloadingItem download file total:" + total + " file_id" + file_id + " m_removed_downloading_file_id:" + m_removed_downloading_file_id);
						output.write(data, 0, count);
						
						if (!notifyUpdateDownloading) {
							mActivity.notifyUpdateDownloading(downloadRecord);
							notifyUpdateDownloading = true;
						}
					}

				}
				} catch (IOException e) {
					try {
						output.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					targetFile_tmp.delete();
					throw e;
				}
				Log.i(LOG_TAG, "download file isCancelDownload:" + isCancelDownload);

				// A completed transfer is renamed to the final name and reported with the "open"
				// state; a cancelled one is deleted and sends no state update.
				if (!isCancelDownload) {
					Log.i(LOG_TAG, "download file done");
					targetFile_tmp.renameTo(targetFile);
					downloadRecord.state = mActivity.getResources().getString(R.string.open);
					mActivity.notifyUpdateDownloading(downloadRecord);
				} else {
					targetFile_tmp.delete();	
				}
				
				output.flush();
				output.close();
				
				in.close();
				// Called for a cancelled transfer as well, with the final path even though no file
				// was renamed to it.
				mActivity.notifyDownloadFinish(path, senderID);
				return true;
			} else if (responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
				InputStream is = null;
				if(m_commTask.isSupportHttps()){
					is = httpsConn.getErrorStream();
				}
				else{
					is = conn.getErrorStream();
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder result = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					result.append(line);
				}
				Log.e(LOG_TAG, "downloadFile 400 result:" + result.toString());
				downloadRecord.state = mActivity.getResources().getString(R.string.cancelled);
				mActivity.notifyUpdateDownloading(downloadRecord);
				mActivity.hideDownloadingIcon();
				return false;
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "downloadFile MalformedURLException");
			e.printStackTrace();
			downloadRecord.state = mActivity.getResources().getString(R.string.failed);
			mActivity.notifyUpdateDownloading(downloadRecord);
			mActivity.hideDownloadingIcon();
		} catch (ProtocolException e) {
			Log.e(LOG_TAG, "downloadFile ProtocolException");
			e.printStackTrace();
			downloadRecord.state = mActivity.getResources().getString(R.string.failed);
			mActivity.notifyUpdateDownloading(downloadRecord);
			mActivity.hideDownloadingIcon();
		} catch (IOException e) {
			Log.e(LOG_TAG, "downloadFile IOException");
			e.printStackTrace();
			downloadRecord.state = mActivity.getResources().getString(R.string.failed);
			mActivity.notifyUpdateDownloading(downloadRecord);
			mActivity.hideDownloadingIcon();
		}
		return false;
	}
	/**
	 * Canonical paths resolve .. and symbolic links. A null or empty folder means the current
	 * directory. The trailing separator keeps /share2/x from matching the folder /share. Example:
	 * /sdcard/share/../x becomes /sdcard/x, which does not start with /sdcard/share/, so the check
	 * fails.
	 */
	private static boolean isInFolder(String folder, File file) throws IOException {
		String base = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	//REQ HTTP GET
	public void getData(final String path, final Message targetMsg) {
		// Runs on its own thread. On a 200 response, the whole body becomes a byte[] set as
		// targetMsg.obj, and the message is sent. Any other status, or any exception, leaves
		// targetMsg unsent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream outStream = null;
				InputStream in = null;
				HttpsURLConnection httpsConn = null;
				HttpURLConnection conn = null;
				try {
					URL urlObj;
					int responseCode = -1;
					if(m_commTask.isSupportHttps()) {
						urlObj = new URL("https://" + m_commTask.getServerIp() + ":" + m_commTask.getDownloadServerHttpsPort() + path);
						Log.i(LOG_TAG, "[getData] url = " + urlObj);
						httpsConn = (HttpsURLConnection) urlObj.openConnection();
						httpsConn.setRequestMethod("GET");
						httpsConn.setSSLSocketFactory(SSLCertificateSocketFactory.getInsecure(0, null));
						httpsConn.setHostnameVerifier(new CustomHostnameVerifier());

						responseCode = httpsConn.getResponseCode();
						Log.i(LOG_TAG, "[getData] respCode = " + responseCode);
						Log.i(LOG_TAG, "[getData] respMsg = " + httpsConn.getResponseMessage());
					}
					else {
						urlObj = new URL("http://" + m_commTask.getServerIp() + ":" + DOWNLOAD_SERVER_PORT + path);
						Log.i(LOG_TAG, "[getData] url = " + urlObj);
						conn = (HttpURLConnection) urlObj.openConnection();
						conn.setRequestMethod("GET");
						responseCode = conn.getResponseCode();
						Log.i(LOG_TAG, "[getData] respCode = " + responseCode);
						Log.i(LOG_TAG, "[getData] respMsg = " + conn.getResponseMessage());
					}

					if (responseCode == HttpURLConnection.HTTP_OK) {
						byte[] buffers = new byte[4096];
						int read = 0;
						int totalLen = m_commTask.isSupportHttps() ? httpsConn.getContentLength() : conn.getContentLength();
						in = new BufferedInputStream((m_commTask.isSupportHttps() ? httpsConn.getInputStream() : conn.getInputStream()));
						// getContentLength() returns -1 when the length is unknown, so the buffer
						// then starts at 64 bytes and grows as needed.
						int length = totalLen > 0 ? totalLen : 64;
						outStream = new ByteArrayOutputStream(length);
						Log.i(LOG_TAG, "[getData] totalLen = " + totalLen);
						while ((read = in.read(buffers)) != -1) {
							outStream.write(buffers, 0, read);
						}
						outStream.flush();
						if (targetMsg != null) {
							targetMsg.obj = outStream.toByteArray();
							targetMsg.sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(outStream != null) {
						try {
							outStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(conn != null) {
						conn.disconnect();
					}
					if(httpsConn != null) {
						httpsConn.disconnect();
					}
				}
			}
		}).start();
	}

	//REQ HTTP POST
	public void postData(final String path, final String data, final Message targetMsg) {
		// A null body returns before any thread is started, so targetMsg is never sent.
		Log.i(LOG_TAG, "[postData] path = " + path + ", data = "+ data);
		if (data == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OutputStream out = null;
				InputStream in = null;
				HttpURLConnection conn = null;
				HttpsURLConnection httpsConn = null;
				URL urlObj = null;
				try {
					int respCode = -1;
					if(m_commTask.isSupportHttps()) {
						urlObj = new URL("https://" + m_commTask.getServerIp() + ":" + m_commTask.getDownloadServerHttpsPort() + path);
						Log.i(LOG_TAG, "[postData] url = " + urlObj);
						httpsConn = (HttpsURLConnection) urlObj.openConnection();
						httpsConn.setRequestMethod("POST");
						httpsConn.setDoOutput(true); // Android's HTTP stack allows the body without it, a JVM's does not
						httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; utf-8");
						httpsConn.setSSLSocketFactory(SSLCertificateSocketFactory.getInsecure(0, null));
						httpsConn.setHostnameVerifier(new CustomHostnameVerifier());

						out = httpsConn.getOutputStream();
						// The body is written as UTF-8 and the writer is closed before
						// getResponseCode(), so the request is complete when the response is read.
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
						writer.write(data);
						writer.flush();
						writer.close();
						respCode = httpsConn.getResponseCode();
						Log.i(LOG_TAG, "[postData] respCode = " + respCode);
						Log.i(LOG_TAG, "[postData] respMsg = " + httpsConn.getResponseMessage());
					}
					else {
						urlObj = new URL("http://" + m_commTask.getServerIp() + ":" + DOWNLOAD_SERVER_PORT + path);
						Log.i(LOG_TAG, "[postData] url = " + urlObj);
						conn = (HttpURLConnection) urlObj.openConnection();
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; utf-8");
						out = conn.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
						writer.write(data);
						writer.flush();
						writer.close();

						respCode = conn.getResponseCode();
						Log.i(LOG_TAG, "[postData] respCode = " + respCode);
						Log.i(LOG_TAG, "[postData] respMsg = " + conn.getResponseMessage());
					}

					if(respCode == HttpURLConnection.HTTP_OK) {
						in =  m_commTask.isSupportHttps() ? httpsConn.getInputStream() : conn.getInputStream();

						// readLine drops line breaks, so a multi-line response reaches targetMsg
						// as one joined String.
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						StringBuilder result = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							result.append(line);
						}
						Log.i(LOG_TAG, "[postData] result = " + result.toString());
						if (targetMsg != null) {
							targetMsg.obj = result.toString();
							targetMsg.sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(out != null) {
						try {
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(conn != null) {
						conn.disconnect();
					}
					if(httpsConn != null) {
						httpsConn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Reads exactly numBytes into data from off_set, looping over short reads. Returns false on
	 * end of stream, on m_run false even after a complete read, on any caught exception (a null
	 * stream raises NullPointerException), or after 2201 reads. Example: 37 bytes needed and 20
	 * read leaves 17 and a 10 ms pause; reading those 17 returns true.
	 */
	private boolean retrieveData(byte[] data, int off_set, long numBytes) {		
		Log.i(LOG_TAG, "retrieveData off_set:" + off_set  + " numBytes:" + numBytes);
		InputStream		byteStream;
	    int				bytesRead = 0;
		int				start = off_set;
		int				length = (int)numBytes;
		
		int sleep_count = 0;
		do {
			try {
				byteStream = m_iputstream;
				bytesRead = byteStream.read(data, start, length);
				
				Log.i(LOG_TAG, "AppSystemServiceClient bytesRead=" + bytesRead  + " length:" + length);				
				if (bytesRead == -1) 
					return false;

				if(!m_run)
					return false;
				
				if (bytesRead >= length) 
					return true;

			    start += bytesRead;
			    length -= bytesRead;
			}			
			catch (ArrayIndexOutOfBoundsException ex) {
				Log.e(LOG_TAG,"ArrayIndexOutOfBoundsException - " + ex.getMessage());
				return false;
			}
			catch (NullPointerException npe) {
				Log.e(LOG_TAG,"NullPointerException np - " + npe.getMessage());
				return false;
			}
			catch (IOException e)	{
				Log.e(LOG_TAG,"retrieveData exception -- failed to retrieve data.");
				return false;
			}

		    try {
				Thread.sleep(MAX_SLEEP_READ_FROM_SOCKET);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		} while ( ++sleep_count <= MAX_PACKET_READ_FROM_SOCKET );		
		
		Log.e(LOG_TAG, ": retrieveData starvation");
		return false; 
	}
	
	/**
	 * Closes in order output, input, socket; an IOException skips the remaining closes. The fields
	 * are set to null in every case, so later writes in run() are skipped and a read through
	 * retrieveData fails.
	 */
	private void closeConnection() {
		Log.i(LOG_TAG, "closeConnection AppSystemServiceClient");
		try {
			if (m_outstream != null)
				m_outstream.close();
			if (m_iputstream != null)
				m_iputstream.close();
			if (m_socket != null)
				m_socket.close();
			Log.i(LOG_TAG, "closeConnection AppSystemServiceClient successfully");
		} catch (NullPointerException npe) {
			// cannot close socket that haven't been opened.
		} catch (IOException ie) {
			Log.e(LOG_TAG, "closeConnection: exception -- failed to close server connection.");
			ie.printStackTrace();
		}

		m_outstream = null;
		m_iputstream = null;
		m_socket = null;
	}
	
	/**
	 * Builds the header with the user id and writes the JSON map from byte 8; the frame length is
	 * the JSON byte count plus 8. "preview" depends on the edition, and "airNoteWindow" is added
	 * only when all three CommTask checks pass.
	 */
	private int packClientFeaturesList() {
			
		m_buf[2] = MSG_TYPE.CLIENT_FEATURES_LIST;
		m_buf[3] = (byte)mUserId;
		m_buf[4] = 0;
		m_buf[5] = 0;
		m_buf[6] = 0;
		m_buf[7] = 0;

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userList", "1");
			Log.i(LOG_TAG, "packFeatureList m_commTask.g_is_edition:" + m_commTask.g_is_edition);
			// editions 2 and 4 support preview
			if( m_commTask.g_is_edition == 2 || m_commTask.g_is_edition == 4 ) {
				jsonObj.put("preview", "1");
			} else {
				jsonObj.put("preview", "0");
			}
			jsonObj.put("replyToQuery", "1");
			jsonObj.put("votingStudent", "1");
			boolean bSupportFeatureList = m_commTask.isSupportFeatureList();
			boolean bSupportAirNote = m_commTask.getSupportAirNote();
			boolean bAirNoteVersionInSupportRange = m_commTask.isAirNoteVersionInSupportRange();
			Log.i(LOG_TAG, "packFeatureList bSupportFeatureList:" + bSupportFeatureList + " bSupportAirNote:" + bSupportAirNote + " bAirNoteVersionInSupportRange:" + bAirNoteVersionInSupportRange);
			if(bSupportFeatureList && bSupportAirNote && bAirNoteVersionInSupportRange) {
				jsonObj.put("airNoteWindow", "1");
			}
			jsonObj.put("label", "");
		} catch (JSONException e) {
			// ignored, whatever was put so far is sent
		}

		// getBytes() uses the platform default charset, and the length in the header counts these
		// bytes, not characters.
		byte[] buf = jsonObj.toString().getBytes();
		for(int i=0; i<buf.length; i++) {
			m_buf[8+i] = buf[i];
		}

		int dataLength = buf.length + MINUM_MSG_LENGTH;
		Log.i(LOG_TAG, "packFeatureList length:" + dataLength);

		byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short)dataLength );
		m_buf[0] = msg_length[0];
		m_buf[1] = msg_length[1];		
		
		return dataLength;
	}

	/**
	 * Subscribes to three events by EVENT_TYPE value: 1 FILE_SHARING, 3 ANOTATION and 2 VOTING.
	 * The frame is 9 + 3 = 12 bytes: the header, the count byte and the event bytes.
	 */
	private int packSubscription() {
		m_buf[2] = MSG_TYPE.SUBSCRIPTION;
		m_buf[3] = (byte)mUserId;
		m_buf[4] = 0;
		m_buf[5] = 0;
		m_buf[6] = 0;
		m_buf[7] = 0;

		byte[] events = new byte[3] ;
		events[0] = 1;
		events[1] = 3;
		events[2] = 2;
		
		m_buf[8] = (byte)events.length;
		for(int i=0; i<events.length; i++) {
			m_buf[9+i] = events[i];
		}
		
		int length = 9 + events.length;
		byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short)length );
		m_buf[0] = msg_length[0];
		m_buf[1] = msg_length[1];		
		
		return length;
	}

	/**
	 * Same layout that process_msg reads for CLIENT_DATA. Example: version "1.2.3" (5 bytes) and
	 * name "abc": length byte at 8, version at 9–13, name length at 14, name at 15–17, total 18.
	 * Each length is written as one byte.
	 */
	private int packDataForRegistration() {
		Log.i(LOG_TAG, "packDataForRegistration mUserId:" + mUserId + " mLoginName:" + mLoginName + " LoginActivity.m_version:" + LoginActivity.m_version);
		
		m_buf[2] = MSG_TYPE.REGISTRATION;
		m_buf[3] = (byte)mUserId;
		// byte 4: OS/device type, byte 5: app form
		if (LoginActivity.isChromebook == true)
		{
			m_buf[4] = 14;
			m_buf[5] = 9;
		}
		else
		{
			m_buf[4] = 13;
			if (LoginActivity.bTablet == true)
				m_buf[5] = 5;
			else
				m_buf[5] = 6;
		}
		m_buf[6] = 0;
		m_buf[7] = 0;

		byte[] version = LoginActivity.m_version.getBytes();
		int len = version.length;
		m_buf[8] = (byte) len;
		for(int i=0; i<len; i++) {
			m_buf[9+i] = version[i];
		}
		
		int position = 9+len;
		byte[] name = mLoginName.getBytes();
		int len2 = name.length;
		m_buf[position] = (byte) len2;
		position++;
		for(int i=0; i<name.length; i++) {
			m_buf[position+i] = name[i];
		}

		int length = position+len2;
		byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short)length );
		m_buf[0] = msg_length[0];
		m_buf[1] = msg_length[1];		
		
		return length;
	}

	/**
	 * Stores the payload only for FILE_SHARING or VOTING; any other type keeps the previous one.
	 * The event fields are set before the flag, so the woken run loop packs the new values.
	 */
	public void notifyBroadcast(Object postData, int eventType, int arg1, Object arg2) {
		switch (eventType) {
			case EVENT_TYPE.FILE_SHARING:
				mFileSharingInfoList = (ArrayList<FileSharingInfo>) postData;
				break;

			case EVENT_TYPE.VOTING:
				mPostData = (String) postData;
				break;
		}
		mEventType = eventType;
		mEventArg1 = arg1;
		mEventArg2 = arg2;
        m_is_pack_broadcast = true;
        synchronized (m_thread_control_object) {
        	m_thread_control_object.notify();
		}
	}

	/**
	 * Same as notifyBroadcast, and also records the receiver id for byte 5 of the unicast header.
	 */
	public void notifyUnicast(int id, Object postData, int eventType, int arg1, Object arg2) {
		switch (eventType) {
			case EVENT_TYPE.FILE_SHARING:
				mFileSharingInfoList = (ArrayList<FileSharingInfo>) postData;
				break;

			case EVENT_TYPE.VOTING:
				mPostData = (String) postData;
				break;
		}
		m_unicast_id = id;
		mEventType = eventType;
		mEventArg1 = arg1;
		mEventArg2 = arg2;
		m_is_pack_unicast = true;
		synchronized (m_thread_control_object) {
			m_thread_control_object.notify();
		}
	}

	/**
	 * The header is first given length 8, so each early return sends a valid header-only frame.
	 * FILE_SHARING sends the file list, or only the header when the list is empty or would pass
	 * MAXIUM_MSG_LENGTH. VOTING builds "reply" when arg1 is 2 and "open_reply" when it is 3; any
	 * other arg1 sends an empty JSON object.
	 */
	public int packUnicast(int event, int arg1, Object arg2) {
		int offset = 8;
		Log.i(LOG_TAG, "packUnicast");
		m_buf[2] = MSG_TYPE.UNICAST_MSG;
		m_buf[3] = (byte)mUserId;
		m_buf[4] = (byte)event;
		m_buf[5] = (byte)m_unicast_id;
		m_buf[6] = 0;
		m_buf[7] = 0;
		byte[] empty_length = ByteConversion.convert_short_into_bytes_big_endian((short) MINUM_MSG_LENGTH);
		m_buf[0] = empty_length[0];
		m_buf[1] = empty_length[1];

		JSONObject jsonObj = new JSONObject();
		try {
			switch (event) {
				case EVENT_TYPE.FILE_SHARING:
					jsonObj.put("cmd", "download");
					jsonObj.put("password", "123");
					if (mFileSharingInfoList == null || mFileSharingInfoList.size() <= 0)
						return MINUM_MSG_LENGTH;

					JSONArray jsonArray = new JSONArray();
					for (FileSharingInfo item : mFileSharingInfoList) {
						JSONObject obj = new JSONObject();
						obj.put("name", item.name);
						obj.put("file_id", item.file_id);
						jsonArray.put(obj);
					}
					jsonObj.put("filelist", jsonArray);
					byte[] buf = jsonObj.toString().getBytes();
					if (buf.length + MINUM_MSG_LENGTH > MAXIUM_MSG_LENGTH)
						return MINUM_MSG_LENGTH;
					for (int i = 0; i < buf.length; i++) {
						m_buf[8 + i] = buf[i];
					}

					int dataLength = buf.length + MINUM_MSG_LENGTH;
					Log.i(LOG_TAG, "packUnicast length:" + dataLength);

					byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short) dataLength);
					m_buf[0] = msg_length[0];
					m_buf[1] = msg_length[1];

					return dataLength;

				case EVENT_TYPE.VOTING:
					int arg = (int) arg1;
					switch (arg) {
					case 2:// reply
						jsonObj.put("cmd", "reply");
						jsonObj.put("question_id", mPostData);
						jsonObj.put("answer", arg2);
						Log.i(LOG_TAG, "[packUnicast] jsonObject = " + jsonObj);
						break;
					case 3:// open_reply
						jsonObj.put("cmd", "open_reply");
						jsonObj.put("question_id", mPostData);
						jsonObj.put("reply_id", arg2);
						Log.i(LOG_TAG, "[packUnicast] jsonObject = " + jsonObj);
						break;
				}
					break;

				default:
					return MINUM_MSG_LENGTH;
			}
			byte[] bytes = jsonObj.toString().getBytes();
			int dataLength = bytes.length + offset;
			// ByteBuffer is big-endian by default, so these two bytes match the order from
			// convert_short_into_bytes_big_endian.
			byte[] msg_length = ByteBuffer.allocate(2).putShort((short)dataLength).array();
			System.arraycopy(msg_length, 0, m_buf, 0, 2);
			System.arraycopy(bytes, 0, m_buf, 8, bytes.length);
			Log.i(LOG_TAG, "[packUnicast] length = " + dataLength);
			return dataLength;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return MINUM_MSG_LENGTH;
	}

	/**
	 * receiver_ids is read at once for the log, so it must not be null. Every multicast is packed
	 * as a file-sharing message with this list, whatever the event type.
	 */
	public void notifyMulticast(int[] receiver_ids, ArrayList<FileSharingInfo> postData, int eventType) {
		Log.i(LOG_TAG, "notifyMulticast ids size:" + receiver_ids.length);
		mEventType = eventType;
		mFileSharingInfoList = postData;
		mMulticastIds = receiver_ids;
		m_is_pack_multicast = true;
		synchronized (m_thread_control_object) {
			m_thread_control_object.notify();
		}
	}

	/**
	 * The receiver count goes in byte 8 and the ids from byte 9; the JSON starts at offset 9 + n.
	 * Example: 3 receivers put the JSON at byte 12. An early return sends the header plus the
	 * receiver list, with a length that counts both.
	 */
	public int packMulticast(int event) {
		int offset = 8;
		Log.i(LOG_TAG, "packMulticast");
		m_buf[2] = MSG_TYPE.MULTICAST_MSG;
		m_buf[3] = (byte)mUserId;
		m_buf[4] = (byte)event;
		m_buf[5] = 0;
		m_buf[6] = 0;
		m_buf[7] = 0;

		m_buf[8] = (byte)mMulticastIds.length;
		for (int i = 0; i < mMulticastIds.length; i ++) {
			m_buf[9+i] = (byte)mMulticastIds[i];
		}

		offset += mMulticastIds.length + 1;
		byte[] empty_length = ByteConversion.convert_short_into_bytes_big_endian((short) offset);
		m_buf[0] = empty_length[0];
		m_buf[1] = empty_length[1];
		JSONObject jsonObj = new JSONObject();
		try {
			//add FILE_SHARING
			jsonObj.put("cmd", "download");
			jsonObj.put("password", "123");
			if (mFileSharingInfoList == null || mFileSharingInfoList.size() <= 0)
				return offset;

			JSONArray jsonArray = new JSONArray();
			for (FileSharingInfo item : mFileSharingInfoList) {
				JSONObject obj = new JSONObject();
				obj.put("name", item.name);
				obj.put("file_id", item.file_id);
				jsonArray.put(obj);
			}
			jsonObj.put("filelist", jsonArray);
			byte[] buf = jsonObj.toString().getBytes();
			if (buf.length + offset > MAXIUM_MSG_LENGTH)
				return offset;
			for (int i = 0; i < buf.length; i++) {
				m_buf[offset + i] = buf[i];
			}

			int dataLength = buf.length + offset;
			Log.i(LOG_TAG, "packBroadcast length:" + dataLength);

			byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short) dataLength);
			m_buf[0] = msg_length[0];
			m_buf[1] = msg_length[1];

			return dataLength;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return offset;
	}

	/**
	 * FILE_SHARING works as in packUnicast. VOTING builds "start" when arg1 is 0, "stop" when it
	 * is 1 and "answer" when it is 4; any other arg1 sends an empty JSON object.
	 */
	public int packBroadcast(int event, int arg1, Object arg2) {
		int offset = 8;
		Log.i(LOG_TAG, "packBroadcast");
		m_buf[2] = MSG_TYPE.BROADCAST_MSG;
		m_buf[3] = (byte)mUserId;
		m_buf[4] = (byte)event;
		m_buf[5] = 0;
		m_buf[6] = 0;
		m_buf[7] = 0;
		byte[] empty_length = ByteConversion.convert_short_into_bytes_big_endian((short) MINUM_MSG_LENGTH);
		m_buf[0] = empty_length[0];
		m_buf[1] = empty_length[1];

		JSONObject jsonObj = new JSONObject();
		try {
			switch (event) {
				case EVENT_TYPE.FILE_SHARING:
					jsonObj.put("cmd", "download");
					jsonObj.put("password", "123");
					if (mFileSharingInfoList == null || mFileSharingInfoList.size() <= 0)
						return MINUM_MSG_LENGTH;

					JSONArray jsonArray = new JSONArray();
					for (FileSharingInfo item : mFileSharingInfoList) {
						JSONObject obj = new JSONObject();
						obj.put("name", item.name);
						obj.put("file_id", item.file_id);
						jsonArray.put(obj);
					}
					jsonObj.put("filelist", jsonArray);
					byte[] buf = jsonObj.toString().getBytes();
					if (buf.length + MINUM_MSG_LENGTH > MAXIUM_MSG_LENGTH)
						return MINUM_MSG_LENGTH;
					for (int i = 0; i < buf.length; i++) {
						m_buf[8 + i] = buf[i];
					}

					int dataLength = buf.length + MINUM_MSG_LENGTH;
					Log.i(LOG_TAG, "packBroadcast length:" + dataLength);

					byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short) dataLength);
					m_buf[0] = msg_length[0];
					m_buf[1] = msg_length[1];

					return dataLength;

				case EVENT_TYPE.VOTING:
					int arg = (int) arg1;
					switch (arg) {
					case 0:// start
						jsonObj.put("cmd", "start");
						jsonObj.put("question_id", mPostData);
						Log.i(LOG_TAG, "[packBroadcast] jsonObject = " + jsonObj);
						break;
					case 1:// stop
						jsonObj.put("cmd", "stop");
						jsonObj.put("question_id", mPostData);
						Log.i(LOG_TAG, "[packBroadcast] jsonObject = " + jsonObj);
						break;
					case 4:// answer
						jsonObj.put("cmd", "answer");
						jsonObj.put("question_id", mPostData);
						jsonObj.put("answer", arg2);
						Log.i(LOG_TAG, "[packBroadcast] jsonObject = " + jsonObj);
						break;
					}
					break;

				default:
					return MINUM_MSG_LENGTH;
			}
			byte[] bytes = jsonObj.toString().getBytes();
			int dataLength = bytes.length + offset;
			byte[] msg_length = ByteBuffer.allocate(2).putShort((short)dataLength).array();
			System.arraycopy(msg_length,0,m_buf,0,2);
			System.arraycopy(bytes,0,m_buf,8,bytes.length);
			Log.i(LOG_TAG, "[packBroadcast] length = " + dataLength);
			return dataLength;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return MINUM_MSG_LENGTH;
	}
	
	/**
	 * A header-only frame with a zero sender byte; the run loop sends one on each pass with
	 * nothing pending.
	 */
	private int packKeepalive() {
		m_buf[2] = MSG_TYPE.KEEPALIVE;
		m_buf[3] = 0;
		m_buf[4] = 0;
		m_buf[5] = 0;
		m_buf[6] = 0;
		m_buf[7] = 0;

		byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short)MINUM_MSG_LENGTH );
		m_buf[0] = msg_length[0];
		m_buf[1] = msg_length[1];		
		
		return MINUM_MSG_LENGTH;
	}	
	
	/**
	 * A header-only frame with the new state in byte 4.
	 */
	private int packStateChange(int state) {
		m_buf[2] = MSG_TYPE.CLIENT_STATE_CHANGE;
		m_buf[3] = 0;
		m_buf[4] = (byte)state;
		m_buf[5] = 0;
		m_buf[6] = 0;
		m_buf[7] = 0;

		byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short)MINUM_MSG_LENGTH );
		m_buf[0] = msg_length[0];
		m_buf[1] = msg_length[1];		
		
		return MINUM_MSG_LENGTH;
	}

	/**
	 * A header-only frame carrying the user id in byte 3; requestUnregistration writes it from the
	 * caller's thread.
	 */
	private int packUnregistration() {
		Log.i(LOG_TAG, "packUnregistration mUserId:" + mUserId);
		
		m_buf[2] = MSG_TYPE.UNREGISTRATION;
		m_buf[3] = (byte)mUserId;
		m_buf[4] = 0;
		m_buf[5] = 0;
		m_buf[6] = 0;
		m_buf[7] = 0;

		byte[] msg_length = ByteConversion.convert_short_into_bytes_big_endian((short)MINUM_MSG_LENGTH );
		m_buf[0] = msg_length[0];
		m_buf[1] = msg_length[1];		
		
		return MINUM_MSG_LENGTH;
	}

	/**
	 * Values carried in byte 2 of each frame; process_msg switches on them and each pack method
	 * writes one.
	 */
	public final class MSG_TYPE {
		public static final int INVALID_TOO_SMALL	= 0;
		public static final int CONNECTION			= 1;
		public static final int REGISTRATION		= 2;
		public static final int UNREGISTRATION		= 3;
		public static final int CLIENT_DATA			= 4;
		public static final int SUBSCRIPTION 		= 5;
		public static final int UNSUBSCRIPTION 		= 6;
		public static final int KEEPALIVE	 		= 7;
		public static final int MULTI_PACKET_MSG	= 8;
		public static final int BROADCAST_MSG		= 9;
		public static final int MULTICAST_MSG		= 10;
		public static final int UNICAST_MSG			= 11;
		public static final int RESPONSE_MSG		= 12;
		public static final int CLIENT_STATE_CHANGE	= 13;
		public static final int SUBSCRIPTION_LIST	= 14;
		public static final int CLIENT_FEATURES_LIST	= 21;
		public static final int INVALID_TOO_BIG		= 40;
	}
	
	/**
	 * Values carried in byte 4 of broadcast, unicast and multicast headers and as the event bytes
	 * of subscription frames.
	 */
	public final class EVENT_TYPE {
		public static final int INVALID_TOO_SMALL	= 0;
		public static final int FILE_SHARING		= 1;
		public static final int VOTING				= 2;
		public static final int ANOTATION			= 3;
		public static final int SCREENSHOT			= 4;
		public static final int APP_RUN				= 5;
		public static final int APP_STOP			= 6;
		public static final int APP_IDLE			= 7;
		public static final int APP_PAUSE			= 8;
		public static final int APP_RESUME			= 9;
		public static final int INVALID_TOO_BIG		= 20;
    }
	
	public final class CLIENT_APP_STATE{
		public static final int INVALID_TOO_SMALL	= 0;
		public static final int IDLE				= 1;
		public static final int RUNNING				= 2;
		public static final int SUSPENDED			= 3;		
		public static final int INVALID_TOO_BIG   	= 20;
	}
	
	
	public final class SYS_ERROR_CODE {
		public static final int UNKNOWN_ERROR	= 0;
	}

	/**
	 * Values compared with byte 5 of a RESPONSE_MSG in process_msg.
	 */
	public final class SYS_STATUS_CODE {
		public static final int SUCCESS	= 0;
		public static final int FAIL	= 1;
	}
	
}
