package com.obnebex.novovueapp.network;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class CommTask extends Thread {
	public static double double_rva_version;
	protected volatile boolean bDownloading;
	private boolean bPreviewing;
	private volatile boolean bUploadingToRva;
	private Handler check_server_status_handler;
	public boolean isConnected;
	private boolean mIsGotoPowerSetting;
	private volatile boolean m_isCreatingGroupList;
	private boolean m_is_keep_alive_fail;
	private Handler m_mainHandler;
	private int pin_code;
	private int rva_mode;
	private String rva_version;
	private int screenHeight;
	private int screenWidth;
	private int total_sending_user_count;
	public ArrayList<ClientRecord> client_record = new ArrayList<>();
	private byte[] m_sendbuf;
	public ExchangeReadThread exchangeReadThread;
	private String device_name;
	private boolean isUserDisconnect;
	private int pin_require;
	private volatile long m_last_update_received;
	private boolean isVersionMatch;
	private boolean isCompatible;
	private boolean isMatch;
	private final Object m_service_task_object;
	private volatile boolean m_send_regular_keepalive;
	private volatile boolean m_wait_2_second;
	private boolean isUserLeaveApp;
	private volatile boolean bUploading;
	protected Runnable check_server_status_runnable;
	public DataThread m_dataThread;

	class ServiceTask implements Runnable {

		public Thread m_thread = new Thread(this);
		private boolean status;

		/**
		 * The thread starts as soon as a ServiceTask is built and loops for good.
		 */
		ServiceTask () {
			m_thread.start();
		}

		@Override
		public void run() {
			while(true) {
				// The whole round runs under this lock; wait() releases it, and a notify on the
				// same object ends the wait early.
				synchronized (m_service_task_object) {
					try {
						if(m_wait_2_second){
							m_service_task_object.wait(2 * 1000);

						} else if (m_send_regular_keepalive) {
                            boolean WindowsPC50 = false;
                            if (rva_version != null) {
                                // The 2.5 s interval applies only when rva_version is set,
                                // double_rva_version is at least 1.3, and rva_mode is not 1.
                                WindowsPC50 = (CommTask.double_rva_version >= 1.3) ? true : false;
                            }
                            if (rva_mode == 1) {
                                m_service_task_object.wait(10 * 1000); // 10 second
                            } else if (WindowsPC50) {
                                m_service_task_object.wait(2500);//2.5s
                            }else {
                                m_service_task_object.wait(10 * 1000); // 10 second
                            }
						} else {
							Log.w("CommTask", "ServiceTask: ready");
							m_service_task_object.wait();
						}

						if (m_wait_2_second) { 		//KEEP ALIVE - Check Response
							// If no update arrived within 2.5 s of the 2-second check, the
							// keepalive counts as failed and stops; the connection is closed
							// unless mIsGotoPowerSetting is set. The continue skips the status
							// check below, so this path never tries to reconnect.
							if ( (System.currentTimeMillis() - m_last_update_received) >= 2500) {
								Log.i("CommTask", "stop_send_keepalive_msg 3");
								m_is_keep_alive_fail = true;
								stop_send_keepalive_msg();
								if(!mIsGotoPowerSetting) {
									com_connection_close();
								}

								continue;
							} else {
								m_send_regular_keepalive = true;
								m_wait_2_second = false;
                                Log.i("CommTask", "send KEEP_ALIVE1");
                                status = sendCmdToConnectionMgr(0);
							}			
						} else if(m_send_regular_keepalive) { 	//send keepalive
							// 11 s is just over the 10 s regular wait, so an update received
							// during the last wait keeps regular mode. Otherwise the next round
							// becomes the 2-second response check. The keepalive is sent in both
							// cases.
							if ( (System.currentTimeMillis() - m_last_update_received) < 11 * 1000) { //update is received first
								m_send_regular_keepalive = true;
								m_wait_2_second = false;
							} else {
								m_send_regular_keepalive = false;
								m_wait_2_second = true;
							}
                            Log.i("CommTask", "send KEEP_ALIVE2");
                            status = sendCmdToConnectionMgr(0);

                            if(status){
                                m_is_keep_alive_fail =false;
                            }
                        }
                        // status is a field, so when this round sent nothing (woken from the
                        // untimed wait with neither flag set), the previous round's result is
                        // checked again.
                        if(!status){
                            Log.i("CommTask", "stop_send_keepalive_msg 4");
                            stop_send_keepalive_msg();
                            // Reconnects only when the user did not disconnect or leave the app
                            // and all three match checks passed.
                            if(!isUserDisconnect && !isUserLeaveApp && isMatch && isCompatible && isVersionMatch){
                                Log.e("CommTask","############reconection()3;");
                                if(reconnection()) {
                                    // Emptied before the new connection request, so the list only
                                    // holds records that arrive after the reconnect.
                                    client_record.clear();
                                    sendConnectionRequest(device_name, pin_code, pin_require, screenWidth, screenHeight);
                                    Log.e("CommTask", "reconnection success m_dataThread:" + m_dataThread);
                                    if (m_dataThread != null) {
                                        m_dataThread.openDataConnection();
                                    }
                                    // This sleep holds m_service_task_object, so any thread
                                    // synchronizing on it blocks for this second. isMatch and
                                    // isCompatible are read again after it.
                                    Thread.sleep(1000);
                                    Log.i("CommTask", "msg RECONNECT_SUCCESS isMatch: " + isMatch + " isCompatible:" + isCompatible);
                                    if (isMatch && isCompatible) {
                                        Message msg2 = new Message();
                                        msg2.what = 1005;
                                        msg2.arg1 = 0;
                                        m_mainHandler.sendMessage(msg2);
                                    }
                                }else{
                                    Log.e("CommTask","reconnection fail");
                                    Message msg = new Message();
                                    msg.what = 1006;
                                    msg.arg1 = 0;
                                    m_mainHandler.sendMessage(msg);
                                }
                            }
                        }
							
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * With no main handler set, the change is dropped.
	 */
	public void onCastControlStatusChanged (boolean isActive) {
		if(m_mainHandler == null)
			return;
		Message.obtain(m_mainHandler, 1053, Boolean.valueOf(isActive)).sendToTarget();
	}

	public void updateRemoteViewer () {
		if(m_mainHandler == null)
			return;
		Message.obtain(m_mainHandler, 1055).sendToTarget();
	}

	public void removeCheckServerStatus () {
		if(check_server_status_handler != null) {
			check_server_status_handler.removeCallbacks(check_server_status_runnable);
		}
	}

	public void notifyUploadDone() {
		bUploading = false;
		bUploadingToRva = false;
		Log.i("CommTask", "update sending total count0");
		// A zero count makes get_total_sending_user_count fall back to counting clients.
		total_sending_user_count = 0;
        Log.e("CommTask", "##############FS_CMD.UPLOAD closeTcpDataSocket");
		closeTcpDataSocket();

		Message msg = new Message();
		msg.what = 1020;
		m_mainHandler.sendMessage(msg);
	}

	/**
	 * When no count is set and the task is not connected, this returns -1.
	 */
	public int get_total_sending_user_count()
	{
		// without a known count, fall back to the non-LITE client count minus this device
		int user_count = total_sending_user_count != 0 ? total_sending_user_count
    			: getControllableClientCountExceptLite() - 1;

		return user_count;
	}

	public int getControllableClientCountExceptLite() {
		int user_count = 0;
		if(isConnected) {
			ArrayList<ClientRecord> client_list = getClientRecord();
			for (ClientRecord client : client_list) {
				Log.i("CommTask", "getControllableClientCount " + client.device_name + " " + isRegularRecordExceptLite(client));
				if (isRegularRecordExceptLite(client)) {
					user_count++;
				}
			}
		}

		return user_count;
	}

	public boolean isRegularRecordExceptLite(ClientRecord item) {
		// device types 12 to 16 and 21 are not counted as regular clients
		return item.device_type != 12 && item.device_type != 13 && item.device_type != 14 &&
				item.device_type != 15 && item.device_type != 16 &&
				item.device_type != 21;
	}

	public void set_bDownloading(boolean value) {
		bDownloading = value;
	}

	public void set_bPreviewing(boolean value) {
		bPreviewing = value;
	}

	public boolean get_bUploadingToRva() {
		return bUploadingToRva;
	}

	public void stopReadThread() {
		if (exchangeReadThread != null) {
			exchangeReadThread.stop();
		}
	}

	public void set_m_isCreatingGroupList(boolean value) {
		m_isCreatingGroupList = value;
	}

	/**
	 * Big-endian: 258 gives {0, 0, 1, 2}.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
			(byte) (value >>> 24),
			(byte) (value >>> 16),
			(byte) (value >>> 8),
			(byte) value
		};
	}
	public static boolean isHostState(int state){
		switch(state){
			case 14:
			case 20:
			case 31:
			case 32:
			case 33:
			case 34:
				return true;
			default:
				return false;
		}
	}
	/**
	 * State 37 counts for any meeting type. Meeting types outside 0 to 4 match nothing else.
	 */
	public static boolean isPresenterState(int state,int meeting_type){
		if(state == 37)
			return true;

		switch(meeting_type){
		case 0:
			if(state == 7 || state == 20)
				return true;
			break;

		case 1:
			if(state == 27 || state == 31)
				return true;
			break;

		case 2:
			if(state == 28 || state == 32)
				return true;
			break;

		case 3:
			if(state == 29 || state == 33)
				return true;
			break;

		case 4:
			if(state == 30 || state == 34)
				return true;
			break;
		}

		return false;
	}

    /**
     * Big-endian; only the low 32 bits of the long are kept.
     */
    byte[] convert_int_into_bytes(long name_int) {

        byte[] bytes = new byte[4];
        bytes[3] = (byte) (name_int & 0xff);
        bytes[2] = (byte) ((name_int >> 8) & 0xff);
        bytes[1] = (byte) ((name_int >> 16) & 0xff);
        bytes[0] = (byte) ((name_int >> 24) & 0xff);

        return bytes;
    }

   /**
    * Adds 7, shifts left by 5 and keeps the low 24 bits big-endian: 1 gives (8 << 5) = 256, that
    * is {0, 1, 0}. From 524281 up, the high bits are lost.
    */
   byte[] convert_int_into_bytes3(long name_int) {
        name_int += 7;
        name_int = name_int << 5;
        byte[] bytes = new byte[3];
        bytes[2] = (byte) (name_int & 0xff);
        bytes[1] = (byte) ((name_int >> 8) & 0xff);
        bytes[0] = (byte) ((name_int >> 16) & 0xff);

        return bytes;
    }

	class Discovery extends Thread implements Runnable {
		private static final String TAG = "Discovery";

		private WifiManager	m_wifiMgr = null;

		private byte[]	m_rcvbuf = new byte[128];
		private byte[]	m_sendbuf = new byte[128];

		public DatagramSocket m_socket = null;
		public DatagramPacket m_sendpacket = null;
		public DatagramPacket m_recvpacket = null;

		private final Object m_discover_thread_sync_object = new Object();
		private final int MAX_SCAN_IP_ADDRESSES = 100;
		public volatile int m_scaned_ip_num = 0;
		private String m_magic = "_%&*_";
		private String m_ssid = null;

		ArrayList<ScanIp> m_rva_ip = new ArrayList<>();

		private String m_token = null;

		Discovery () {
			m_rva_ip.clear();
		}
		public void set_wifi_mgr(WifiManager wifiMgr) {
			m_wifiMgr = wifiMgr;
		}

		public volatile boolean m_scan_done = false;
		public volatile int MSG_NEW_SCANNED_IP_ADDRESS = 200;
		public void start_scan() {
			m_rva_ip.clear();

			synchronized (m_discover_thread_sync_object) {
				m_discover_thread_sync_object.notify();
			}
		}

		public void cleanScanIp() {
			m_rva_ip.clear();
		}

		public String get_rva_ip_address(int index) {
			return m_rva_ip.get(index).ip;
		}

		public String get_rva_room_name(int index) {
			return m_rva_ip.get(index).room;
		}

		private void initialConnection() {
			Log.e("CommTask","#############initial discovery thread info");
			try {
				// The same port is bound locally and used as the broadcast target. set_wifi_mgr
				// must be called before the thread starts. On IOException the socket or packets
				// stay null, and the run loop checks them.
				m_socket = new DatagramSocket(20124);
                Log.e("CommTask","#############initial discovery thread info1");
				m_socket.setBroadcast(true);
                Log.e("CommTask","#############initial discovery thread info2");
				m_sendpacket = new DatagramPacket(m_sendbuf, m_sendbuf.length, getBroadcastAddress(), 20124);
                Log.e("CommTask","#############initial discovery thread info3");
				m_recvpacket = new DatagramPacket(m_rcvbuf, m_rcvbuf.length);
                Log.e("CommTask","#############initial discovery thread info4");
                m_ssid = m_wifiMgr.getConnectionInfo().getSSID();
                Log.e("CommTask","#############m_ssid:"+m_ssid);
                m_token = "NovoConnect";
			} catch (IOException e) {
				Log.e(TAG, "Failed to create DatagramSocket");
			}
		}
        private boolean isDiscoverySocketClose = false;
		@Override
		public void run()
		{
			initialConnection();

			// m_scan_done starts false, so the first round runs without waiting for start_scan.
			while (!isDiscoverySocketClose) {
				synchronized (m_discover_thread_sync_object) {
					try {
						if(m_scan_done) {
							m_discover_thread_sync_object.wait();
							Log.i("CommTask", "m_discover_thread_sync_object after wait");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				try {
					if (m_socket != null) 
						m_socket.setSoTimeout(4000);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				try {
					sendDiscoveryRequest();
				} catch (IOException e) {
					e.printStackTrace();
				}

				//receive packet from rva
				m_scaned_ip_num = 0;
				long startTime = System.currentTimeMillis();
				while (!isDiscoverySocketClose) {
					long endTime = System.currentTimeMillis();
					// Each scan round lasts 15 s. After that m_scan_done stays true, so the outer
					// loop waits for a notify from start_scan before the next round.
					if (endTime - startTime >= 15000) {
						Log.i("CommTask", "scan time up.");
						m_scan_done = true;
						break;
					}
					
					// Zeroed so bytes from a longer earlier reply do not show up in this one.
					for (int i = 0; i < m_rcvbuf.length; i++)
						m_rcvbuf[i] = 0;
					
					try {
						if(m_recvpacket!=null) {
							// receive() shrinks the packet length to the last reply's size, so the
							// full buffer length is restored before each call.
							m_recvpacket.setLength(m_rcvbuf.length);
							try {
				        		sleep(300);
			        		} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// With a 1 s timeout, a quiet second throws an IOException; the
							// request is then resent and the loop goes on. So while no reply
							// comes, the request repeats about every 1.3 s.
							m_socket.setSoTimeout(1 * 1000);
							m_socket.receive(m_recvpacket);
							m_socket.setSoTimeout(0);
						}
					} catch (IOException e) {
						Log.w(TAG, "scan IOException");
						e.printStackTrace();
						try {
							sendDiscoveryRequest();
						} catch (IOException e2) {
							e2.printStackTrace();
						}

						continue;
					}
					
					if(m_recvpacket!=null) {
						String s = new String(m_recvpacket.getData(), 0, m_recvpacket.getLength());
						Log.e(TAG, "scaned ip s="+s+"###");
						if(m_ssid != null ) {
							m_ssid.replace("\"", "");
							if ((m_token != null) && (m_ssid != null && ((s.contains(m_token) && s.contains(m_magic))))) {
								// substring(1) drops the leading '/' that InetAddress.toString()
								// gives when no host name is set.
								String ip_address = (m_recvpacket.getAddress().toString()).substring(1);
								int magic_index = s.indexOf(m_magic);
								// The room name is taken from index 12 up to one character before
								// the magic string. For example, magic at index 20 gives
								// characters 12 to 18. Replies whose magic starts before index 13
								// are skipped.
								if (magic_index - 1 < 12) {
									Log.w(TAG, "scan reply has no room name");
									continue;
								}
								String s_room = s.substring(12, magic_index - 1);

								boolean bNewIp = false;
								// bNewIp is set when the address is already listed. Then only its
								// room name is refreshed and no message is sent.
								for (int i = 0; i < m_rva_ip.size(); i++) {
									if(ip_address.equals(m_rva_ip.get(i).ip)) {
										m_rva_ip.get(i).room = s_room;
										bNewIp = true;
										break;
									}
								}

								if (!bNewIp) {
									ScanIp scan = new ScanIp();
									scan.ip = ip_address;
									scan.room = s_room;
									m_rva_ip.add(scan);
									Log.i("CommTask", "scan ip:" + scan.ip + " room:" + scan.room + "###");
									Message message = new Message();
									message.what = 1056;
									// The message carries m_rva_ip itself, so the handler sees the
									// same list this thread keeps adding to and clearing.
									message.obj = m_rva_ip;
									m_mainHandler.sendMessage(message);
								}
								// Counts every matching reply, repeats included. It restarts at 0
								// each round.
								m_scaned_ip_num++;
							}
						}
					}
				}
			}
		}

		private void sendScanFinishMessage() {
			Log.w(TAG, "send finish scan message");
			Message msg = new Message();
			msg.what = 998;
			msg.arg1 = 0;
			m_mainHandler.sendMessage(msg);
		}

		private void sendDiscoveryRequest() throws IOException {
			
			Log.i("CommTask", "sendDiscoveryRequest m_sendpacket:"+m_sendpacket);
			if(m_sendpacket!=null) {
				m_sendpacket.setData("ipaddressssid".getBytes());
				// 13 is the byte length of the request string; setData replaces the 128-byte
				// m_sendbuf.
				m_sendpacket.setLength(13);
				if(m_socket!=null && m_sendpacket!=null)
					m_socket.send(m_sendpacket);
				Log.i("CommTask", "sendDiscoveryRequest successfully");
			}
		}
		
		private InetAddress getBroadcastAddress() throws IOException {
			System.setProperty("java.net.preferIPv4Stack", "true");
			String found_bcast_address = null;
			Enumeration<NetworkInterface> niEnum;
			try {
				niEnum = NetworkInterface.getNetworkInterfaces();
				while (niEnum.hasMoreElements()) {
					NetworkInterface ni = niEnum.nextElement();
					if (!ni.isLoopback()) {
						for (InterfaceAddress interfaceAddress :
							ni.getInterfaceAddresses()) {
							if (interfaceAddress.getBroadcast() != null) {
								found_bcast_address = interfaceAddress.getBroadcast().toString();
								found_bcast_address = found_bcast_address.substring(1);
							}
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
			
			Log.i("CommTask", "found_bcast_address:"+found_bcast_address);
	        if(found_bcast_address != null && found_bcast_address.length() > 0) {
	        	return InetAddress.getByName(found_bcast_address);
	        } else {
	        	return InetAddress.getByName("255.255.255.255");
	        }
		}
		
		private String getIpAddressinString(int ipAddress) {
			return ( ipAddress & 0xFF)+ "." + ((ipAddress >> 8 ) & 0xFF) + "." + ((ipAddress >> 16 ) & 0xFF) + "." + ( ipAddress >> 24 & 0xFF) ;
		}		
	}

    private class ExchangeMessage {
    	public int cmd;
    	public int userId;
    	public int arg1;
    	public int arg2;
    	public byte[] data;

    	public ExchangeMessage(int cmd, int userId, int arg1, int arg2, byte[] data) {
    		this.cmd = cmd;
    		this.userId = userId;
    		this.arg1 = arg1;
    		this.arg2 = arg2;
    		this.data = data;
    	}
    }
}
