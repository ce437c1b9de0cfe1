package com.obnebex.novovueapp.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.dialog.AirNoteDialog;
import com.obnebex.novovueapp.dialog.VotingDialog;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.net.SocketFactory;

/*
 * Command-connection thread: opens the command socket, sends the connection
 * request and dispatches each incoming command code to its handler.
 */
public class CommTask extends Thread
{
    int nhsc = 1;
    
    public boolean isConnected;
    private int pin_code;
    private int pin_value;
    private int pin_require;
    private boolean isCompatible;
    private boolean isVersionMatch;
    private boolean isUserDisconnect=false;
    private boolean isMatch=false;
    private boolean isPinRequired;
    private boolean isPinNecessary;
    public boolean isScreenLock;
    private boolean m_support_feature_list;
    private boolean m_support_remote_control = false;
    private volatile boolean m_isCreatingGroupList=false;
    private volatile boolean mPlayingYouTube=false;
    private boolean isSessionLocked = false;
    public String m_edition;
    private String connecting_ssid;
    private int m_window_status=-1; //-1=unknown 0:Normal Size 1:Min size 2:Max size
    public boolean m_can_mirror;
    private boolean m_need_mirroring_permission;
    private long m_receive_viewer_started_time;
    private volatile boolean bUploadingToRva;
    public boolean withModerator=false;
    public boolean isFullScreen;
    private volatile boolean mIsProjecting = false;
    
    private static int mModel;
    
    private short mTotalVideoTime;
    private int mTotalTime;
    private short m_video_update_time_short;
    private boolean isFirstStreamingUpdate;
    private int mRvaScreenWidth;
    private int mRvaScreenHeight;
    private int mPlayingState;
    private long mViewerRequestMySelfTime;
    private int screenWidth;
    private int screenHeight;
    
    public static double double_rva_version;
    public DataThread m_dataThread;
    public FullScreenDataThread m_full_screen_dataThread;
    public ExchangeReadThread exchangeReadThread;
    public ExchangeWriteThread exchangeWriteThread;
    
    private boolean mIsPlaybackMode = false;
    private String device_name;
    private int rva_mode;
    private Handler m_mainHandler;
    private Bitmap m_qr_bmp;
    public String nvc_model;
    private String rva_version;
    private String m_com_serverIP;
    private int myUserID;
    
    private int mRvaCaseMode;
    private String m_bsp_version;
    public SocketClient airnoteSocketClient;
    private AppSystemServiceClient mAppSystemServiceClient;
    private boolean m_support_chromebook_mirroring = false;
    private boolean mIsRemoteControlConnection = false;
    private boolean mIsHandleRemoteControlModeratorViewerRequestArg = false;
    
    protected volatile boolean bCancelDownloading=false;
    private int total_sending_user_count=0;
    private volatile long m_last_update_received = 0;

    private InputStream input_stream;
    private OutputStream m_com_outstream;
    private InputStream m_com_instream;
    private final Object m_thread_sync_object;
    private final Object m_userlist_sync_object;
    private boolean m_run_flag = false;
    private Socket m_com_socket;
    private byte m_recvbuf[];
    public ArrayList<ClientRecord> client_record = new ArrayList<ClientRecord>();
    public ArrayList<ClientRecord> group_record;
    public int g_is_edition = 1;
    volatile boolean isHandled;

    private byte[] readPayload(int first_byte)
    {
        int offset = 4;
        int length = first_byte - 4;
        if (first_byte >= 127)
        {
            offset = 8;
            length = ByteBuffer.wrap(m_recvbuf, 4, 4).getInt();
        }
        if (length < 0 || length > m_recvbuf.length - offset)
        {
            return new byte[0];
        }
        byte[] payload = new byte[length];
        System.arraycopy(m_recvbuf, offset, payload, 0, length);
        return payload;
    }
    
    @Override
    public void run()
    {
        isHandled = false;
        Log.i("CommTask", "start command thread");
        while (true)
        {
            if (!m_run_flag) {
                synchronized (m_thread_sync_object) {
                    try {
                        Log.i("CommTask", "%%%%%%%%%%%%initial connection 0");
                        m_thread_sync_object.wait();
                        m_run_flag = true;
                        Log.i("CommTask", "%%%%%%%%%%%%initial connection 1");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            m_com_socket = null;

            Log.i("CommTask", "%%%%%%%%%%%%initial connection 2");
            //**************** Create COM socket****************//
            try {
            	Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-0.0");
                InetAddress serverAddr = InetAddress.getByName(m_com_serverIP);
                Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-0");
                SocketFactory socketFactory = SocketFactory.getDefault();
                m_com_socket = socketFactory.createSocket();
                Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-1");
                InetSocketAddress endpoint = new InetSocketAddress(serverAddr, 20121);
                Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-2");
                m_com_socket.connect(endpoint, 10*1000);
                Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-3");
                m_com_socket.setTcpNoDelay(true);

                Log.i("CommTask", "%%%%%%%%%%%%initial connection 3");
                if (m_com_socket == null) {
                	Log.i("CommTask", "%%%%%%%%%%%%initial connection 4");
                    continue;
                }

                Log.i("CommTask", "%%%%%%%%%%%%initial connection 5");
                m_com_instream = m_com_socket.getInputStream();
                m_com_outstream = m_com_socket.getOutputStream();

            } catch (UnknownHostException e1) {
                m_com_socket = null;
                Log.e("CommTask", "openSocket: UnknownHostException");
                continue;
            } catch (IOException e1) {
                m_com_socket = null;
                Log.e("CommTask", "openSocket: failed to open socket " + m_com_serverIP);
                this.stopRun();

                Message msg = new Message();
                msg.what = 1058;
                if (mIsRemoteControlConnection) {
                    msg.arg1 = 1;
                }
                m_mainHandler.sendMessage(msg);

                continue;
            }
            //****************************************************//
            
            //****************** Connection Request **************//
            Log.i("CommTask", "sendConnectionRequest screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);
            int status = sendConnectionRequest(device_name, pin_code, pin_require, screenWidth, screenHeight);
            if (status <= 0)
            {
                continue;
            }
            //****************************************************//

            Log.e("CommTask", "after sendConnectionRequest m_run_flag:" + m_run_flag);
            while (true)
            {
            	if(!m_run_flag) 
            	{
            		Log.e("CommTask", "123m_run_flag=false");
            		com_connection_close();
            		break;
            	}
            	
            	status = read_inputstream();
                Log.e("CommTask", "read_inputstream() return:" + status);
                //****************Network Fail***********************//
                if (status == -1)
                {
                	if(m_full_screen_dataThread != null 
                			&& m_full_screen_dataThread.m_isMirroring)
                	{
                		Log.i("CommTask", "network fail stop full data port");
                        m_full_screen_dataThread.stopRun();
                	}
                	if(m_dataThread != null && m_dataThread.m_isMirroring)
                	{
                		Log.i("CommTask", "network fail stop port");
                		m_dataThread.stopRun();
                	}
                    
                    Log.i("CommTask", "stop_send_keepalive_msg 2");
                    stop_send_keepalive_msg();
                    com_connection_close();

                    Log.e("CommTask", "m_dataThread.stopRun()2");
                    Log.e("CommTask", "isUserDisconnect:"+isUserDisconnect);
                    if (!isUserDisconnect)
                    {
                        Log.e("CommTask", "############reconection()1;");
                        if (reconnection())
                        {
                            client_record.clear();
                            sendConnectionRequest(device_name, pin_code, pin_require, screenWidth, screenHeight);
                            Log.e("CommTask", "reconnection success m_dataThread:" + m_dataThread);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.i("CommTask", "msg RECONNECT_SUCCESS 2");
                            Message msg = new Message();
                            msg.what = 1005;
                            msg.arg1 = 0;
                            m_mainHandler.sendMessage(msg);
                            continue;
                        } else {
                            Log.e("CommTask", "reconnection fail");

                            Message msg = new Message();
                            msg.what = 1006;
                            msg.arg1 = 0;
                            m_mainHandler.sendMessage(msg);
                        }
                    }
                }
                //***************************************************//
                int first_byte = m_recvbuf[0];
                int cmd = m_recvbuf[1];
                int userID = m_recvbuf[2];
                int arg1 = m_recvbuf[3];
                m_last_update_received = System.currentTimeMillis();
                if (cmd != 0) {
                	Log.i("CommTask", "Received cmd=" + cmd);
                }
                boolean cmd_status = true;
                if (cmd != 0)
                {
                	if(cmd == 107)
                	{
                		Log.i("CommTask", "receive FILE_SHARING_DATA arg:"+arg1);
                		if(arg1 == 0)
                    	{
                			createDataConnection();
        					if(double_rva_version >= 1.6)
        					{
        						int UserID = getMyUserID();
        						Log.i("CommTask", "send FS_CMD.DOWNLOAD");
        						uploadSharingDataOnDataPort(107, UserID, 1, null, null);
        					}
                    	}
                		else if(arg1 == 1)
                		{
                			Log.i("CommTask", "####cancel download");
                			bCancelDownloading = true;
                    		stopReadThread();
                    		closeTcpDataSocket();
                		}
                		else if(arg1 == 2 || arg1 == 3)
                    	{
                			if(arg1 == 2)
                    			Log.i("CommTask", "receive CMD.FILE_SHARING_DATA server busy");
                			else if(arg1 == 3)
                				Log.i("CommTask", "receive CMD.FILE_SHARING_DATA server available");
                			
                    		Message msg = new Message();
                    		msg.what = 107;
                    		msg.arg1 = arg1;
                    		m_mainHandler.sendMessage(msg);
                    	}
                		isHandled = true;
                	}
                	else if(cmd == 39)
                	{
                		Log.i("CommTask", "receive SET_DEVICE_IDLE arg:"+arg1);
                		Message msg = new Message();
                		msg.what = 39;
                		msg.arg1 = arg1;
                		m_mainHandler.sendMessage(msg);
                	}
                	else if(cmd == 77)
                	{
                		Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE with isFirstStreamingUpdate:"+isFirstStreamingUpdate);
                		Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE m_recvbuf[2]:"+m_recvbuf[2]);
                		Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE m_recvbuf[3]:"+m_recvbuf[3]);
                		
                		// treat both bytes as unsigned
                		int tempbyte2 = (short)m_recvbuf[2];
                        int tempbyte3 = (short)m_recvbuf[3];
                        while (tempbyte2 < 0)
                        {
                        	tempbyte2 += 256;
                        	tempbyte2 = (short)tempbyte2;
                        }
                        while (tempbyte3 < 0)
                        {
                        	tempbyte3 += 256;
                        	tempbyte3 = (short)tempbyte3;
                        }
                        
                        if (m_recvbuf[2] == (byte)127 && m_recvbuf[3] == (byte)255)
                        {
                            m_video_update_time_short = (short)0;
                        }
                        else
                        {
                            m_video_update_time_short = (short)(tempbyte2*256+tempbyte3);
                        }

                        Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE m_video_update_time_short*1000:"+m_video_update_time_short*1000);
                        
                        if (!isFirstStreamingUpdate)
                        {
                        	Message msg = new Message();
                            msg.what = 77;
                            msg.arg1 = m_video_update_time_short*1000;
                            msg.obj = false;
                            m_mainHandler.sendMessage(msg);

                            if (mTotalVideoTime!=0 && mTotalVideoTime==m_video_update_time_short)
                            {
                            	Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE equals mTotalVideoTime");
                            	Message msg1 = new Message();
                	            msg1.what = 74;
                	            msg1.arg1 = 6;
                	            m_mainHandler.sendMessage(msg1);
                            }
                            isHandled = true;
                        }
                        else
                        {
                        	mTotalVideoTime = m_video_update_time_short;
                        	mTotalTime = mTotalVideoTime*1000;
                        	Message msg = new Message();
                            msg.what = 77;
                            msg.arg1 = m_video_update_time_short*1000;
                            msg.obj = true;
                            m_mainHandler.sendMessage(msg);
                            isHandled = true;
                        }
                        isFirstStreamingUpdate = false;
                	}
                	else if(cmd == 74)
                	{
                		Log.i("CommTask", "receive CMD.PLAY_VIDEO with arg:"+arg1);
                		if(arg1 == 6)
                		{
                			if(isSupportMirror())
                			{
                				sendCmdToConnectionMgr(76, myUserID, 2);
                			}
                		}
                		
                		Message msg = new Message();
                		msg.what = 74;
        	            msg.arg1 = arg1;
        	            m_mainHandler.sendMessage(msg);
        	            isHandled = true;
                	}
                	else if(cmd == 76)
                	{
                		Log.i("CommTask", "receive CMD.YOUTUBE_HTTP_STREAMING_SETUP with arg:"+arg1);
                		Message msg = new Message();
                		msg.what = 76;
        	            msg.arg1 = arg1;
        	            
        	            m_mainHandler.sendMessage(msg);
        	            isHandled = true;
                	}
                	else if(cmd == 75)
                	{
                		Log.i("CommTask", "receive CMD.PLAY_YOUTUBE with arg:"+arg1);
                		if(arg1 == 10)
                		{
                			mPlayingState = 2;
                		}
                		else if(arg1 == 6 || arg1 == 9 ||
                				arg1 == 14 || arg1 == 15 ||
                				arg1 == 16 || arg1 == 17 || arg1 == 20)
                		{
                			mPlayingYouTube = false;
                			mPlayingState = 1;
                			
                			if(isSupportMirror())
                			{
                				sendCmdToConnectionMgr(76, myUserID, 2);
                			}
                		}
                		
                		Message msg = new Message();
                		msg.what = 75;
        	            msg.arg1 = arg1;
        	            
        	            m_mainHandler.sendMessage(msg);
        	            isHandled = true;
                	}
                	else if(cmd == 95)
                	{
                		isHandled = true;
                	}
                	else if(cmd == 96)
                	{
                		isHandled = true;
                	}
                	else if(cmd == 81)
                	{
                		Log.i("CommTask", "receive CMD.MIRACAST_GOOGLECAST with arg:"+arg1);
                		mRvaCaseMode = arg1;
                		isHandled = true;
                		Message.obtain(m_mainHandler, 1054);
                	}
                	else if(cmd == 82)
                	{
                		Log.i("CommTask", "receive CMD.H264_VIDEO_CLIENT isFullScreen:"+isFullScreen+" arg:"+arg1);

                		if(isFullScreen == false)
                		{
			                    nhsc = arg1;
                		}
                		isHandled = true;
                	}
                	else if(cmd == 97)
                	{
                		Log.i("CommTask", "receive CMD.ANNOTATION with arg:"+arg1+" userID:"+userID);
                		if (arg1 == 0 || arg1 == 1) 
                		{
                			isHandled = true;
						}
                		else if(arg1 == 2 || arg1 == 13)
                		{
                			isHandled = true;
                			if(airnoteSocketClient.openConnection(getServerIp(), 20161))
                			{
                				airnoteSocketClient.startReceivingData();
                				
                				if(!isSupportFeatureList() || getAirNoteVersion() < 3.0)
                					airnoteSocketClient.sendData(97, getMyUserID(), 4, 0, null);
                			}
                		}
                		else if(arg1 == 12)
                		{
                			AirNoteDialog.airnoteCurrAnnotator = userID;
                		}
                		else if (arg1 == 15) 
                        {
                			isHandled = true;
                			mAppSystemServiceClient.getData("/download-server/v1/airnote/getfile?file_type=0",
                                    Message.obtain(m_mainHandler, 97, 4, 0, null));
                        } 
                		else if (arg1 == 16) 
                        {
                			isHandled = true;
                        } 
                		else if (arg1 == 17) 
                        {
                			isHandled = true;
                			mAppSystemServiceClient.getData("/download-server/v1/airnote/getfile?file_type=2",
                                    Message.obtain(m_mainHandler, 97, 4, 0, null));
                        } 
                		else if (arg1 == 18) 
                        {
                			isHandled = true;
                        } 
                		else if (arg1 == 20) 
                        {
                			AirNoteDialog.airnoteState = 20;
                			AirNoteDialog.airnoteUserId = -1;
                        } 
                		else if (arg1 == 21) 
                        {
                			AirNoteDialog.airnoteState = 21;
                			AirNoteDialog.airnoteUserId = -1;
                			AirNoteDialog.airnoteCurrAnnotator = -2;
                			airnoteSocketClient.stopReceivingData();
                        } 
                		else if (arg1 == 22) 
                        {
                			AirNoteDialog.airnoteState = 22;
                			AirNoteDialog.airnoteUserId = userID;
                			AirNoteDialog.airnoteCurrAnnotator = -2;
                        }
                	}
                	else if(cmd == 98)
                	{
                		String url = new String(readPayload(first_byte));
                		
                		Log.i("CommTask", "receive CMD.URL_SHARING with url:"+url);
                		Message msg = new Message();
                		msg.what = 98;
                		msg.obj = url;
                		msg.arg1 = userID;
                		m_mainHandler.sendMessage(msg);
                		
                		isHandled = true;
                	}
                	else if(cmd == 103)
                	{
                		Log.i("CommTask", "receive CMD.REQUEST_TEACHER_PRIORITY with arg:"+arg1);
                		Message msg = new Message();
                		msg.what = 103;
        	            msg.arg1 = arg1;
        	            m_mainHandler.sendMessage(msg);
        	            isHandled = true;
                	}
                	else if(cmd == 34)
                	{
                		Log.i("CommTask", "receive CMD.SCREEN_LOCK_UNLOCK with arg:"+arg1);
                		if(arg1 == 0x00)
                			isScreenLock = true;
                		else if(arg1 == 0x01)
                			isScreenLock = false;
                		
                    	Message msg = new Message();
                		msg.what = 34;
                		msg.arg1 = arg1;
                		m_mainHandler.sendMessage(msg);
                		
                		isHandled = true;
                	}
                	else if(cmd == 36)
                	{
                		Log.i("CommTask", "receive CMD.CLIENT_REMOVE arg:" + arg1+"isConnected:"+isConnected);
                		if (arg1 == 0)
                		{
                			if(isConnected == true)
                			{
                				isUserDisconnect = true;
                				Message msg = new Message();
                                msg.what = 121;
                                msg.arg1 = 0;
                                m_mainHandler.sendMessage(msg);
            	                isHandled = true;
                			}
                		}
                		else if(arg1 == 1)//host remove 1 user
                		{
                			getClientRecord(group_record, userID);
                            synchronized (m_userlist_sync_object) {
                                Log.i("CommTask", "remove user isSessionLocked:" + isSessionLocked);
                                if (isSessionLocked == true) {
                                    if (group_record != null && group_record.size() > 0) {
                                        for (int i = 0; i < group_record.size(); i++) {
                                            if (group_record.get(i).device_id == userID) {
                                                group_record.remove(i);
                                            }
                                        }
                                    }
                                }
                            }
                			removeUser(userID);
                			Message msg = new Message();
                			msg.what = 36;
                			msg.arg1 = 1;
                			m_mainHandler.sendMessage(msg);
                		}
                		isHandled = true;
                	}
                	else if(cmd == 12)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_RELEASED");
                		withModerator = false;
                		Message msg = new Message();
    	                msg.what = 12;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                    
                        isHandled = true;
                	}
                	else if(cmd == 110)
                	{
                		Log.i("CommTask", "receive CMD.RVA_ENTERPRISE_V2");
                		g_is_edition = 3;
                		set_m_corporation_edition(true);
                		
                		Message msg = new Message();
    	                msg.what = 110;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                    
                        isHandled = true;
                	}
                	else if(cmd == 111)
                    {
                    	Log.i("CommTask", "receive CMD.RVA_EDUCATION");
                    	g_is_edition = 2;
                		set_m_corporation_edition(false);
                		
                		Message msg = new Message();
    	                msg.what = 111;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                    
                        isHandled = true;
                    }
                	else if(cmd == 112)
                	{
                		Log.i("CommTask", "receive CMD.QR_CODE_IMAGE");
                		int img_size = read_qr_image_data_inputstream();
                		Log.i("CommTask", "receive qr img length:"+img_size);
                		
                		m_qr_bmp = BitmapFactory.decodeByteArray(m_recvbuf, 0,
                				img_size);
                	}
                	else if(cmd == 84)
                	{
                		Log.i("CommTask", "receive CMD.FEATURE_LIST");
                		m_support_feature_list = true;
                		
                		String feature_list = new String(readPayload(first_byte));
                		
                		Log.i("CommTask", "receive CMD.FEATURE_LIST with feature_list:"+feature_list);
                		if(feature_list.length() > 0)
                			parseFeatureList(feature_list);
                	}
                	else if(cmd == 85)
                	{
                		Log.i("CommTask", "receive CMD.WINDOW_ZOOM userID:"+userID+" arg:"+arg1);
                		m_window_status = arg1;
                		if(arg1 == 0)
                			Log.i("CommTask", "receive CMD.WINDOW_ZOOM NORMAL_SIZE");
                		else if(arg1 == 1)
                			Log.i("CommTask", "receive CMD.WINDOW_ZOOM MIN_SIZE");
                		else if(arg1 == 2)
                			Log.i("CommTask", "receive CMD.WINDOW_ZOOM MAX_SIZE");
                	}
                	else if(cmd == 87)
        			{
                		Log.i("CommTask", "receive REMOTE_CONTROLER arg:"+arg1);
    					int remote_controller_cmd = -1;
    					remote_controller_cmd = m_recvbuf[2];
    					Log.i("CommTask", "receive REMOTE_CONTROLER remote_controller_cmd:"+remote_controller_cmd);
    					Message msg = new Message();
        				msg.what = 87;
        				msg.arg1 = remote_controller_cmd;
        				msg.arg2 = arg1;
        				m_mainHandler.sendMessage(msg);
            	        isHandled = true;
        			}
                	else if(cmd == 86)
                	{
                		Log.i("CommTask", "receive MIRRORING_PERMISION arg:"+arg1);
                		if(arg1 == 0)
                			m_need_mirroring_permission = false;
                		else if(arg1 == 1)
                			m_need_mirroring_permission = true;
                		
                		isHandled = true;
                	}
                	else if(cmd == 108)
    				{
    					Log.i("CommTask", "receive CMD.POLLING_VOTING with arg:"+arg1);
    					byte[] received = null;
    					if(arg1==0 || arg1==1)
    					{
    						received = readPayload(first_byte);
    					}
    					else if(arg1==2)
    					{
    						VotingDialog.questionData = null;
    						VotingDialog.clearSubmitAns();
    						received = new byte[1];
    					}
    					else if(arg1==3)
    					{
    						if(createDataConnection())
							{
    							exchangeReadThread.start();
    							exchangeWriteThread.sendData(108, getMyUserID(), 3, null);
							}
    					}
    					
    					if(received != null)
    					{
    						Message msg = new Message();
    						msg.what = 108;
    						msg.arg1 = arg1;
    						msg.arg2 = userID;
    						msg.obj = received;
    						m_mainHandler.sendMessage(msg);
    					}
                        isHandled = true;
    				}
                	else if(cmd == 105)
                	{
                		Log.i("CommTask", "receive CMD.POLLING_VOTING_V2 with arg:"+arg1);
                		if(arg1==0)
    					{
    						if(createDataConnection())
							{
    							exchangeReadThread.start();
    							exchangeWriteThread.sendData(105, getMyUserID(), 3, 0, null);
							}
    					}
    					else if(arg1 == 2)
    					{
    						Message msg = new Message();
    						msg.what = cmd;
    						msg.arg1 = arg1;
    						msg.arg2 = userID;
    						msg.obj = (int)arg1;
    						m_mainHandler.sendMessage(msg);
    					}
                		isHandled = true;
                	}
                	else if(cmd == 109)
    				{
    					Log.i("CommTask", "receive CMD.UPLOAD_GROUP_DATA");
    					int hostUser = getHostUser();
    					int myUser = getMyUserID();
    					System.out.println("hostUser id:"+getHostUser());
    					System.out.println("myUser id:"+getMyUserID());
    					if(hostUser == myUser)
    					{
    						System.out.println("I AM THE HOST");
    						isHandled = true;
    					}
    					else
    					{
    						int img_size = read_qr_image_data_inputstream();
        					Log.i("CommTask", "receive xml length:"+img_size);
        					
        					try {
        						String strXML = new String(m_recvbuf, 0, img_size, "UTF-8");
        						Log.i("CommTask", "receive xml data:"+strXML);
        						
        						m_isCreatingGroupList = true;
        						Message msg = new Message();
        						msg.what = 109;
        						msg.obj = strXML;
        						m_mainHandler.sendMessage(msg);
        						isHandled = true;
        					} catch (UnsupportedEncodingException e) {
        						e.printStackTrace();
        					}
    					}
    				}
                	else if(cmd == 114)
                	{
                		Log.i("CommTask", "receive CMD.DISPLAY_SETTING");
                	}
                	else if(cmd == 115)
                	{
                		Log.i("CommTask", "receive CMD.DISPLAY_LANGUAGE");
                	}
                	else if(cmd == 42)
                	{
                		Log.i("CommTask", "receive CMD.MEETING_ID");
                		try {
	                		String meetingID = new String(m_recvbuf, 4, first_byte-4, "UTF-8");
	                		setMeetingID(meetingID);
                		}catch(Exception e) {
                			e.printStackTrace();
                		}
                	}
                	else if(cmd == 119)
                	{
                		Log.i("CommTask", "receive CMD.DEVICE_NAME");
                		try {
	                		String device_name = new String(m_recvbuf, 4, first_byte-4, "UTF-8");
	                		setRvaRoomName(device_name);
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
                	}
                	else if (cmd == 121) {
                		Log.i("CommTask", "receive CMD.CM_RESET_RVA");
                		Message msg = new Message();
		                msg.what = 121;
		                msg.arg1 = 0;
		                m_mainHandler.sendMessage(msg);
            	    
		                isHandled = true;
                	}
                	else if(cmd == 122)
    				{
                		Log.i("CommTask", "receive CMD.CM_RESET_DEVICE");
                		try 
                		{
                			Thread.sleep(3000);
                		} catch (InterruptedException e) {
                			e.printStackTrace();
                		}
                		
                		Message msg = new Message();
		                msg.what = 122;
		                msg.arg1 = 0;
		                m_mainHandler.sendMessage(msg);
            	    
		                isHandled = true;
    				}
                	else if(cmd == 9)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_DENIED");
                	}
                	else if(cmd == 10)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_APPROVED");
                	}
                	else if(cmd == 125)
                	{
                		Log.i("CommTask", "receive CMD.CM_STATUS:"+arg1);
                		if(arg1 == 2)
                		{
	                		withModerator = true;
	                		Message msg = new Message();
	    	                msg.what = 125;
	    	                msg.arg1 = 2;
	                        m_mainHandler.sendMessage(msg);
	                    
	                        isHandled = true;
                		}
                		else if(arg1 == 6)
                		{
                			g_is_edition = 2;
                			withModerator = false;
                			
                			deleteAllUserExceptHost();
                			
	                		Message msg = new Message();
	    	                msg.what = 125;
	    	                msg.arg1 = 6;
	                        m_mainHandler.sendMessage(msg);
	                    
	                        isHandled = true;
                		}
                		else if(arg1 == 12)
                		{
                			Log.i("CommTask", "session lock, close cmd connection");
	                		com_connection_close(); 
	                		m_run_flag = false;
                			
	                		Message msg = new Message();
	    	                msg.what = 125;
	    	                msg.arg1 = 12;
	                        m_mainHandler.sendMessage(msg);
	                    
	                        isHandled = true;
                		}
                		else if(arg1 == 5)
                		{
                			withModerator = true;
                			VotingDialog.clearStudentDataAndMode();
                		}else if(arg1 == 4){
                			withModerator = false;
        				}
                    }
                	else if(cmd == 8)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_REQUEST");
                		
                    }
                	else if(cmd == 23)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_BROADCAST_REQUEST");
                		
                    }
                	else if(cmd == 123)
                	{
                		Log.i("CommTask", "receive CMD.CM_RECONNECTION_ALLOWED");
                		synchronized(m_userlist_sync_object)
                    	{
                			client_record.clear();
                    	}
                		
                		sendCmdToConnectionMgr(31);
                		start_send_keepalive_msg();
                		isConnected = true;
                		
                		m_dataThread.startRun(m_com_serverIP);
                		
                		Message msg = new Message();
                        msg.what = 1005;
                        msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                        
                        isHandled = true;
                	}
                	else if(cmd == 126)
                	{
                		Log.i("CommTask", "receive CMD.CM_CONNECTION_APPROVAL isSessionLocked:"+isSessionLocked+" isMatch:"+isMatch);
						if(isMatch)
						{
							myUserID = userID;
							if(mAppSystemServiceClient != null)
							{
								mAppSystemServiceClient.setUserId(myUserID);
							}
							if(getSupportAppSystemService())
								mAppSystemServiceClient.start_run();

							isUserDisconnect=false;
							isConnected = true;
							//send viewer request
							cmd_status = sendCmdToConnectionMgr(13, userID);
							mIsHandleRemoteControlModeratorViewerRequestArg = true;
							Log.i("CommTask", "send MODERATOR_VIEWER_REQUEST receive status:"+cmd_status);
							
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

                            if (isSessionLocked) {
                                sendCmdToConnectionMgr(38);
                            }
							
							start_send_keepalive_msg();
							isConnected = true;

							LoginActivity.getConnServiceInstance()
									.setConnectionType(1);
	
							mRvaCaseMode = 1;
						}
						else
						{
							if(!isMatch)
							{
								Log.i("CommTask", "CM_CONNECTION_APPROVAL isMatch=false isCompatible:"+isCompatible);
								if(!isCompatible)
								{
									Message msg = new Message();
			    	                msg.what = 1009;
			                        msg.arg1 = 1;
			                        msg.obj = m_com_serverIP;
			                        m_mainHandler.sendMessage(msg);
								}
								else
								{
									if(!isVersionMatch)
									{
										Message msg = new Message();
				    	                msg.what = 1009;
				    	                msg.arg1 = 0;
				    	                msg.obj = m_com_serverIP;
				                        m_mainHandler.sendMessage(msg);
									}
								}
								sendCmdToConnectionMgr(1);
								stopRun();
								isHandled = true;
							}
						}
                	}
                	else if(cmd == 29)
                	{
                		Log.i("CommTask", "receive CMD.SPLIT_SCREEN_READY");
                		
                		isFullScreen = false;
                		if(m_dataThread != null && m_dataThread.m_isMirroring)
                		{
                			Log.i("CommTask", "m_dataThread.stopRun 1");
                			m_dataThread.stopRun();
                            if(isPresenter()) {
                                if(isNovoCast()) {
                                    if(double_rva_version < 4.3) {
                                        Log.i("CommTask", "receive CMD.SPLIT_SCREEN_READY stopMediaProjection");
                                    }
                                }
                            }
                		}

	                    	Message msg = new Message();
	                        msg.what = 1008;
	                        msg.arg1 = 0;

	                        m_mainHandler.sendMessage(msg);

                            if(isNovoCast()) {
                                if(double_rva_version < 4.3) {
                                    if(isSupportMirror())
                                    {
                                        m_dataThread.openDataConnection();
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

	                        Message msg2 = new Message();
	                        msg2.what = 29;
	                        msg2.arg1 = 0;
	                        m_mainHandler.sendMessage(msg2);
	                        isHandled = true;
                	}
                	else if(cmd == 30)
                	{
                		Log.i("CommTask", "receive CMD.FULL_SCREEN_READY");
                		isFullScreen = true;

                		Message msg = new Message();
                        msg.what = 1008;
                        msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);

                        Message msg2 = new Message();
                        msg2.what = 30;
                        msg2.arg1 = 0;
                        m_mainHandler.sendMessage(msg2);
                        
                        isHandled = true;
                	}
                	else if(cmd == 32)
                	{
                		Log.i("CommTask", "receive CMD.REQUEST_CANCELLED");
                		Message msg = new Message();
    	                msg.what = 32;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                        isHandled = true;
                	}
                	else if(cmd == 2)
                	{
                		Log.i("CommTask", "receive CMD.VIEWER_REQUEST with userID:"+userID+", screenNumber:"+arg1);
                    }
                	else if(cmd == 15)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_VIEWER_APPROVED");
                		
                    }
                	else if(cmd == 62)
                	{
                		Log.i("CommTask", "receive CMD.CM_VIEWER_STOPPED");
                		Log.i("CommTask", "m_dataThread.stopRun 2");
                		m_dataThread.stopRun();
                	}
                    else if(cmd == 60)
                    {
                    	Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED ip:"+m_com_serverIP+"with userID:"+userID+", screenNumber:"+arg1);
                    	isHandled = true;
                    	long current = System.currentTimeMillis();
                    	if(current-m_receive_viewer_started_time > 1000) 
                        {
                    		m_receive_viewer_started_time = current;
                			FileExplorerActivity.m_viewer_started_time = System.currentTimeMillis();
                			if(isSupportMirror())
                    		{
                    			Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED set m_can_mirror true client size:"+client_record.size());
                    			m_can_mirror = true;
                    			
                    			int presenterCount = getPresenterCount();
                    			Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED presenterCount:"+presenterCount);
                    			if(arg1 > 0)
                    			{
                    				isFullScreen = false;
                    				if(m_full_screen_dataThread != null && m_full_screen_dataThread.m_isMirroring)
	                        		{
	                        			m_full_screen_dataThread.stopRun();
	                        		}
                    			}
                    			else
                    			{
                    				isFullScreen = true;
                    				sendCmdToConnectionMgr(67, getMyUserID());
                    				
                    				if(m_dataThread != null && m_dataThread.m_isMirroring)
                    				{
                    					if((isNovoTouch() && double_rva_version >= 3.0) || isNovoTouch_NT1001()
                    							|| isSupportFeatureList()
                                                || (isNovoPro2() && double_rva_version>=2.7)
                                                || (isNovoCast() && double_rva_version>=4.3)
                                                || (isB100() && double_rva_version>=3.0)
                                                || (isNovoVue() && double_rva_version>=3.1)
                                                || isX300()
                                                || (isX100() && double_rva_version >= 3.0))
                                        {
                    					}
                                        else
                    					{
                    						Log.i("CommTask", "m_dataThread.stopRun 3");
                    						m_dataThread.stopRun();
                                        }
                    				}
                    			}
                    			
                                if(isNovoCast() && double_rva_version < 4.3 && isSupportMirror())
                                {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else if(isX100() && isSupportMirror())
                                {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                    		}
                    		else
                    		{
                    			Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED set m_can_mirror false");
                    			if(m_dataThread != null)
                    			{
                    				Log.i("CommTask", "m_dataThread.stopRun 3-1");
                    				m_dataThread.stopRun();
                    			}
                    			m_can_mirror = false;
                    		}
                    		
                    		Message msg = new Message();
        	                msg.what = 1008;
        	                msg.arg1 = 0;
        	                m_mainHandler.sendMessage(msg);
        	                
        	                if(isSupportMirror())
                			{
        	                	Log.i("CommTask", "########isFullScreen:"+isFullScreen);
                    			if(!isFullScreen)
                    			{
                    				m_dataThread.startRun(m_com_serverIP);
                    				if(m_dataThread != null)
                    					m_dataThread.openDataConnection();
                    			}
                    			else
                    			{
                    				if(double_rva_version >= 2.5)
                    				{
                    					if(isNovoTouch() || isNovoTouch_NT1001() 
                    							|| isSupportFeatureList()
                                                || (isNovoPro2() && double_rva_version>=2.7)
                                                || (isNovoCast() && double_rva_version>=4.3)
                                                || (isB100() && double_rva_version>=3.0)
                                                || (isNovoVue() && double_rva_version>=3.1)
                                                || isX300()
                                                || (isX100() && double_rva_version >= 3.0))
                                        {
                    						m_dataThread.startRun(m_com_serverIP);
                    						m_dataThread.openDataConnection();
                    					}
                                        else
                    					{
                    						if(isFullScreen && mIsPlaybackMode)
                    						{
                    							sendCmdToConnectionMgr(66);
                    						}
                    						else
                    						{
                    							sendCmdToConnectionMgr(67);
                    						}
                    						m_full_screen_dataThread.startRun(m_com_serverIP);
                    					}
                    				}
                    				else
                    				{
                    					m_dataThread.startRun(m_com_serverIP);
                    					m_dataThread.openDataConnection();
                    				}
                    			}
        	                }
        	                else
        	                {
        	                	Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED m_dataThread:"+m_dataThread);
        	                	if(m_dataThread != null)
        	                	{
        	                		m_dataThread.startRun(m_com_serverIP);
        	                		Log.i("CommTask", "openDataConnection 3");
        	                		m_dataThread.openDataConnection();
        	                	}
        	                }
        	                waitStateChange();
                    	}
                    }
                    else if(cmd == 72)
                    {
                    	Log.i("CommTask", "receive PIN_VALUE arg:"+arg1);
                    	if(arg1 == 0)
                    	{
                    		isPinNecessary = false;
                    	}
                    	else if(arg1 == 1)
                    	{
                    		isPinRequired = true;
                    		isPinNecessary = true;
                    	}
                    	
                    	byte[] pin_value_buf=new byte[4];
                    	for(int i=0;i<4;i++)
                    	{
                    		pin_value_buf[i] = m_recvbuf[i+4];
                    	}
                    	
                    	pin_value = byteArrayToInt(pin_value_buf);
                    	Log.i("CommTask", "pin_value received");
                		
                		Message msg = new Message();
                		msg.what = 72;
                		msg.arg1 = pin_value;
                		msg.arg2 = arg1;
                		m_mainHandler.sendMessage(msg);
            	        isHandled = true;
                    }
                    else if(cmd == 68)
                    {
                    	Log.i("CommTask", "receive PIN_REQUIRED");
                    	isPinRequired = true;

                    	Message msg = new Message();
                		msg.what = 68;
                		msg.arg1 = pin_value;
                		m_mainHandler.sendMessage(msg);
            	        isHandled = true;
                    }
                    else if(cmd == 69)
                    {
                    	Log.i("CommTask", "receive CMD.PIN_NOT_REQUIRED");
                    	isPinRequired = false;

                    	Message msg = new Message();
                		msg.what = 69;
                		msg.arg1 = 0;
                		m_mainHandler.sendMessage(msg);
            	        isHandled = true;
                    }
                    else if(cmd == 70)
                    {
                    	mRvaScreenWidth = ByteBuffer.wrap(m_recvbuf, 4, 7).getInt();
                    	mRvaScreenHeight = ByteBuffer.wrap(m_recvbuf, 8, 11).getInt();
                    	Log.i("CommTask", "receive CMD.SCREEN_RESOLUTION mRvaScreenWidth:"+mRvaScreenWidth+" mRvaScreenHeight:"+mRvaScreenHeight);
                    }
                	else if(cmd == 94)
                    {
                    	Log.i("CommTask", "receive CMD.NVC_EDITION_STRING");
                    	byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
                    	for(int i=0;i<receive_buf.length;i++)
                    		receive_buf[i] = m_recvbuf[i+4];
                    	
                    	m_edition = new String(receive_buf);
				    	Log.i("CommTask", "m_edition:"+m_edition);
                    }
                    else if(cmd == 116)
                    {
                    	Log.i("CommTask", "receive CMD.RVA_VERSION");
                    	byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
                    	for(int i=0;i<receive_buf.length;i++)
                    		receive_buf[i] = m_recvbuf[i+4];
                    	
                    	rva_version = new String(receive_buf);
    		        	Log.i("CommTask", "rva_version:"+rva_version);
    		        	double_rva_version = Double.parseDouble(rva_version.substring(1, 4));
    		        	Log.i("CommTask", "double_rva_version:"+double_rva_version);
    		        	Log.i("CommTask", "LoginActivity.app_version:"+LoginActivity.app_version);
    		        	Log.i("CommTask", "nvc_model:"+nvc_model);
    		        	//watch out for version modification
    		        	if(isSupportFeatureList() 
										|| (nvc_model.equals("NovoConnect-NC-X300") && (rva_version.contains("v3.0")))
										|| (nvc_model.equals("NovoConnect-NC-X100") && (rva_version.contains("v3.0")))
										|| (nvc_model.equals("NovoConnect-NT1000") && (rva_version.contains("v3.0")))
										|| (nvc_model.equals("NovoConnect-NT1001"))
										|| (nvc_model.equals("NovoConnect-NT2000"))
										|| (nvc_model.equals("NovoConnect-NC-B100") && (rva_version.contains("v3.0")))
										|| (nvc_model.equals("NovoConnect-NC-X100") && (rva_version.contains("v3.0")))
                                        || (nvc_model.equals("NovoConnect-B380") && (rva_version.contains("v2.7")))
                                        || (nvc_model.equals("NovoConnect-NE3000") && (double_rva_version >= 3.0) && (double_rva_version <= 3.1))
                                        || (nvc_model.equals("NovoConnect-NC1000") && (double_rva_version >= 3.0) && (double_rva_version <= 4.3))
                                        || (nvc_model.equals("NovoConnect-NV1000") && (double_rva_version >= 3.0) && (double_rva_version <= 3.1))

		        	){
    		        		
    		        		isCompatible = true;
    		        		Log.i("CommTask", "set isCompatible 1:"+isCompatible);
    		        		if(LoginActivity.m_version != null) {
	    		            	if(LoginActivity.m_version.contains("3.2.2") || LoginActivity.m_version.contains("3.2.3")) {
	    		            		if(nvc_model.equals("NovoConnect-NC-B100") || nvc_model.equals("NovoConnect-NC-X900")) {
	    		            			isCompatible = false;
	    		            			Log.i("CommTask", "set isCompatible 2:"+isCompatible);
	    		            		}
	    		            	}
    		        		}
    		            	
    		            	if(isCompatible) {
	    		        		Log.i("CommTask", "version match");
	    		        		isVersionMatch = true;
	    		        		isMatch = true;
	    		        		if(isSupportMirror())
	    		        		{
	    		        			Log.i("CommTask", "send ANDROID_MIRRORING m_support_chromebook_mirroring:"+m_support_chromebook_mirroring);
	    		        			if(LoginActivity.isChromebook)
	    		        			{
	    		        				if(m_support_chromebook_mirroring)
	        		        				sendCmdToConnectionMgr(83, userID, 4);
	        		        			else
	        		        				sendCmdToConnectionMgr(83, userID, 1);
	    		        			}
	    		        			else if(LoginActivity.bTablet) {//for tablet
	    		        					sendCmdToConnectionMgr(83, userID, 1);
	    		        			} else
	    		        				sendCmdToConnectionMgr(83, userID, 2);
	    		        		}
	    		        		
	    		        		if(nvc_model.equals("NovoConnect-T336")) {
	    		        			Message msg = new Message();
	    			                msg.what = 1013;
	    			                msg.arg1 = 0;
	    			                m_mainHandler.sendMessage(msg);
	    			                isHandled = true;
	    		        		}
    		            	}
    		        	}
		            	else
		            	{
    		        		isCompatible = false;
    		        		Log.i("CommTask", "set isCompatible 3:"+isCompatible);
    		        		isMatch = false;
    		        	}
                    }
                    else if(cmd == 117)
                    {
                    	Log.i("CommTask", "receive CMD.BSP_VERSION");
                    	byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
                    	for(int i=0;i<receive_buf.length;i++)
                    		receive_buf[i] = m_recvbuf[i+4];
                    	
                    	m_bsp_version = new String(receive_buf);
				    	Log.i("CommTask", "BSP_VERSION:"+m_bsp_version);
                    }
                    else if(cmd == 118)
                    {
                    	Log.i("CommTask", "receive CMD.NVC_MODEL");
                    	byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
                    	for(int i=0;i<receive_buf.length;i++)
                    		receive_buf[i] = m_recvbuf[i+4];
                    	
                    	nvc_model = new String(receive_buf);
				    	Log.i("CommTask", "NVC_MODEL:"+nvc_model);
				    	if(nvc_model.equals("NovoConnect-NE3000") || nvc_model.equals("NovoConnect-NE4000"))
				    		mModel = 1;
				    	else if(nvc_model.equals("NovoConnect-B380"))
				    		mModel = 0;
				    	else if(nvc_model.equals("NovoConnect-B100")||
                                nvc_model.equals("NovoConnect-NC300")||
                                nvc_model.equals("NovoConnect-NC400") ||
                                nvc_model.equals("NovoConnect-NC1000") )
				    		mModel = 4;
				    	else if(nvc_model.equals("NovoConnect-NT1000") || nvc_model.equals("NovoConnect-NT1001"))
				    		mModel = 2;
				    	else if(nvc_model.equals("NovoConnect-NV1000"))
				    		mModel = 5;
                        else if(nvc_model.equals("NovoConnect-NC-B100"))
                            mModel = 3;
                    }
                    else if(cmd == 71)
                    {
                    	Log.i("CommTask", "receive CMD.NETWORK_MODE with msg_length:"+first_byte+" double_rva_version:"+double_rva_version);
                    	Log.i("CommTask", "receive CMD.NETWORK_MODE NovoConstant.isNovoPro():"+isNovoSerials());
                    	Log.i("CommTask", "msg_length:"+first_byte);
				    	if(m_recvbuf[3] == 0) {
				    		Log.e("CommTask", "rva is client mode");
				    		rva_mode = 1;
				    	}
				    	else if(m_recvbuf[3] == 1) {
				    		Log.e("CommTask", "rva is hotspot mode");
				    		rva_mode = 2;
				    	}
				    	else if(m_recvbuf[3] == 2){
				    		Log.e("CommTask", "rva wifi turn off");
				    		rva_mode = 3;
				    	}
				    	
                        if(isNovoSerials())
				    	{
				    		if(double_rva_version < 1.5)
				    		{
				    			byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
		                    	for(int i=0;i<receive_buf.length;i++)
		                    		receive_buf[i] = m_recvbuf[i+4];

				    			String ssid = new String(receive_buf);
				    			Log.i("CommTask", "ssid:"+ssid);
				    			connecting_ssid = ssid;
				    		}
				    		else
					    		handleNetworkMode();
				    	}
				    	else
				    	{
				    		handleNetworkMode();
				    	}
				    	
				    	Message.obtain(m_mainHandler, 1054);
                    }
				    else if(cmd == 127)
				    {
				    	Log.i("CommTask", "receive CMD.CM_INVALID_CMD, arg = " + arg1);
				    	
				    	if (arg1 != 3)
				    	{
				    		com_connection_close();
							m_run_flag = false;
                            Message msg = new Message();
                            msg.what = 127;
                            msg.arg1 = arg1;
                            m_mainHandler.sendMessage(msg);
				    	}
				    	
				    	isHandled = true;
				    }
                    else if(cmd == 57)
                    {
                    	Log.i("CommTask", "receive CMD.CM_VIEWER_PAUSE");
                    	Message msg = new Message();
	                    msg.what = 57;
	                    msg.arg1 = 0;
	                    m_mainHandler.sendMessage(msg);
	                    isHandled = true;
                    }
                    else if(cmd == 58)
                    {
                    	Log.i("CommTask", "receive CMD.CM_VIEWER_RESUME");
                    	Message msg = new Message();
	                    msg.what = 58;
	                    msg.arg1 = 0;
	                    m_mainHandler.sendMessage(msg);
                        isHandled = true;
                    }
                    else if(cmd == 6)
                    {
                    	Log.i("CommTask", "receive CMD.VIEWER_RELEASE userID:"+userID);
                    	mIsProjecting = false;
        	    		m_window_status = -1;
        	    		if(m_dataThread != null && m_dataThread.m_isMirroring)
                		{
        	    			Log.i("CommTask", "receive CMD.VIEWER_RELEASE m_dataThread.stopRun");
                			Log.i("CommTask", "m_dataThread.stopRun 4");
                			m_dataThread.stopRun();
                		}
                		if(m_full_screen_dataThread != null && m_full_screen_dataThread.m_isMirroring)
                		{
                			Log.i("CommTask", "receive CMD.VIEWER_RELEASE m_full_screen_dataThread.stopRun");
                			m_full_screen_dataThread.stopRun();
                		}
        	    		Log.i("CommTask", "m_dataThread.stopRun 5");
                		m_dataThread.stopRun();
                		Message msg = new Message();
    	                msg.what = 6;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                        isHandled = true;

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(cmd == 1)
                    {
                    	Log.i("CommTask", "receive CMD.REMOVE_REQUEST userID:"+userID);
                    	removeUser(userID);
                    }
                    else if(cmd == 19)
                    {
                    	Log.i("CommTask", "receive CMD.MODERATOR_VIEWER_STATE_CHANGE arg:"+arg1);
                    	
                    	Log.i("CommTask", "2m_isCreatingGroupList:" + m_isCreatingGroupList);
						if (m_isCreatingGroupList == true) 
						{
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
                    	
                    	if(isNovoCast() && double_rva_version<4.3 && arg1 == 3 && userID == getMyUserID() && isPresenter())
                    	{
                    		Message msg = new Message();
	    	                msg.what = 6;
	                        m_mainHandler.sendMessage(msg);
	                        Log.i("CommTask", "receive CMD.MODERATOR_VIEWER_STATE_CHANGE send VIEWER_RELEASE");
                    	}
					
                    	updateState(userID, arg1);
						
						sortUserList();
						
						if(isHostState(arg1))
						{
							Message msg = new Message();
							msg.what = 19;
		                    msg.arg1 = 1;
		                    m_mainHandler.sendMessage(msg);

						}else{
							Message msg = new Message();
							msg.what = 19;
		                    msg.arg1 = 0;
		                    m_mainHandler.sendMessage(msg);
						}
						isHandled = true;
                    }
                    else if(cmd == 35)
                    {
                    	Log.i("CommTask", "receive CMD.SESSION_LOCK_UNLOCK arg:" + arg1+" isUserDisconnect:" + isUserDisconnect + " isConnected:" + isConnected);
                    	if(arg1 == 5)
                    	{
                    		isSessionLocked = true;
                            group_record = (ArrayList<ClientRecord>) client_record.clone();
                            updateGroupRecord();
                    	}
                    	else if(arg1 == 3 || arg1 == 6)
                    	{
                    		Log.i("CommTask", "set isSessionLocked false 1");
                    		isSessionLocked = false;
                    		group_record = null;
                    	}
                    }
					else if (cmd == 38) 
					{
						isHandled = true;
						Log.i("CommTask", "receive CMD.SESSION_CLIENT_STATUS_REFRESH userID:" + userID);
                        byte type = m_recvbuf[4];
						
						byte[] temp_buf = new byte[Math.max(0, first_byte - 5)];
						for (int i = 0; i < temp_buf.length; i++) {
							temp_buf[i] = m_recvbuf[5 + i];
						}

						String client_name = new String(temp_buf);
						Log.i("CommTask", "receive SESSION_CLIENT_STATUS_REFRESH client_name:" + client_name);
						Log.i("CommTask", "receive SESSION_CLIENT_STATUS_REFRESH state:" + arg1);
                        Log.i("CommTask", "receive CMD.SESSION_CLIENT_STATUS_REFRESH client_record.size():" + client_record.size());
						
						synchronized(m_userlist_sync_object)
                		{
							if(group_record == null)
							{
								group_record = new ArrayList<ClientRecord>(getClientRecord());
							}
                		}
						boolean hit = checkIfNameExist(client_name);
						boolean user_add_to_session_group = checkIfNameInSessionGrou(client_name);
						Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH client_name " + client_name + " exist:" + hit);
						if ((!hit || (hit && !user_add_to_session_group)) && client_name.length() > 0)
						{
							ClientRecord record = new ClientRecord();
							record.device_id = userID;
							record.device_name = getNewName(client_name);
							record.device_type = type;
							record.device_state = arg1;
							record.isOnLine = false;
							synchronized (m_userlist_sync_object) {
								Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH add user:" + record.device_name);
								Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH add id:" + record.device_id);

								group_record.add(record);
								Log.i("CommTask", "generate SESSION_CLIENT_STATUS_REFRESH message group_record size:" + group_record.size());
								for (int k = 0; k < group_record.size(); k++) {
									Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH id:"
											+ group_record.get(k).device_id);
									Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH device_name:"
											+ group_record.get(k).device_name);
									Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH isOnLine:"
											+ group_record.get(k).isOnLine);
								}
							}

						}
					}
					else if (cmd == 13 || cmd == 31) 
					{
						if (cmd == 13) {
							Log.i("CommTask",
									"receive CMD.MODERATOR_VIEWER_REQUEST client_record.size:"
											+ client_record.size() + " arg:"
											+ arg1 + " userID:" + userID);
							Log.i("CommTask",
									"receive CMD.MODERATOR_VIEWER_REQUEST mIsRemoteControlConnection:"
									+ mIsRemoteControlConnection
									+ " mIsHandleRemoteControlModeratorViewerRequestArg:"
									+ mIsHandleRemoteControlModeratorViewerRequestArg
									+ " m_support_remote_control:"
									+ m_support_remote_control);

							if (mIsRemoteControlConnection) {
								if (!m_support_remote_control) {//close cmd and data connection
									sendCmdToConnectionMgr(1);

									stopRun();

									Message msg = new Message();
									msg.what = 1068;
									m_mainHandler.sendMessage(msg);
								}
								if (mIsHandleRemoteControlModeratorViewerRequestArg) {
									if (arg1 == 3) 
									{
										Message msg = new Message();
										msg.what = 1066;
										m_mainHandler.sendMessage(msg);
									} 
									else
										if(arg1 == 14) 
											{
												Message msg = new Message();
												msg.what = 1067;
												m_mainHandler.sendMessage(msg);
											}
								}
							}

							Message msg = new Message();
							msg.what = 13;
							m_mainHandler.sendMessage(msg);
						} 
						else if (cmd == 31) 
						{
							Log.i("CommTask", "receive CMD.CLIENT_STATUS_REFRESH");
						}

						synchronized(m_userlist_sync_object)
						{
							
						byte type = m_recvbuf[4]; 
						
						byte[] temp_buf = new byte[Math.max(0, first_byte - 5)];
						for (int i = 0; i < temp_buf.length; i++) 
						{
							temp_buf[i] = m_recvbuf[5 + i];
						}
						
						String client_name = new String(temp_buf);
						Log.i("CommTask", "client_name:" + client_name);
						Log.i("CommTask", "userID:" + userID);

						if (client_name.length() > 0) {
							int index = checkExistInList(userID);
							Log.i("CommTask", "MODERATOR_VIEWER_REQUEST index:" + index);
							ClientRecord record = new ClientRecord();
							record.device_id = userID;
							record.device_name = getNewName(client_name);
							record.device_type = type;
							record.device_state = arg1;
							
							record.login_time = System.currentTimeMillis();
							record.isOnLine = true;
							Log.i("CommTask", "MODERATOR_VIEWER_REQUEST device_state:" + record.device_state);
							
							for(ClientRecord temp : client_record)
							{
								if(temp.device_id == record.device_id)
									record.airNoteWindow = temp.airNoteWindow;
							}
							
							if (index >= 0) {
								client_record.set(index, record);
							} else {
								client_record.add(record);
							}
							System.out.println("name:"+ client_name + " , state:" + arg1);
							if(bUploadingToRva)
							{
								Log.i("CommTask", "update sending total count2");
								total_sending_user_count = getUserCount()-1;
							}

							Log.i("CommTask", "1m_isCreatingGroupList:"
									+ m_isCreatingGroupList);
							if (m_isCreatingGroupList == true) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}

							sortUserList();

							Log.e("CommTask", "UPDATE_USER_LIST:MODERATOR_VIEWER_REQUEST");
							Message msg = new Message();
							msg.what = 1000;
							msg.arg1 = 0;
							msg.obj = record;
							m_mainHandler.sendMessage(msg);

							if (isPresenterState(record.device_state, 0)) {
								Message msg2 = new Message();
								msg2.what = 30;
								msg2.arg1 = 0;
								m_mainHandler.sendMessage(msg2);
							}

							isHandled = true;
						}
						
						for (int i=0 ;i<m_recvbuf.length;i++)
						{
							m_recvbuf[i] = 0;
						}
						}
					}
					else if(cmd == 4)
					{
						Log.i("CommTask", "receive CMD.VIEWER_APPROVED, send CMD.CM_VIEWER_START with userID:"+userID+" screen_number:"+arg1);
						sendCmdToConnectionMgr(59, userID, arg1);
						boolean isHDMIIn = false;
						for(ClientRecord record : client_record)
						{
							Log.i("CommTask", "VIEWER_APPROVED record.device_id :"+record.device_id+" device_name:"+record.device_name+" device_type:"+record.device_type);
							if(record.device_id == userID && record.device_type == 14)
							{
								isHDMIIn = true;
								break;
							}
						}
						long current = System.currentTimeMillis();
						Log.i("CommTask", "VIEWER_APPROVED isHDMIIn:"+isHDMIIn+" userID:"+userID+" myUserID:"+myUserID);
						if(!isHDMIIn && userID != myUserID && current - mViewerRequestMySelfTime > 1000)
						{
							Message msg = new Message();
							msg.what = cmd;
							msg.arg1 = arg1;
							msg.arg2 = userID;
							m_mainHandler.sendMessage(msg);
						}
						isHandled = true;
					}
					else if(cmd == 106)
					{
						Log.i("CommTask", "receive PREVIEW_DATA nvc_model:"+nvc_model+" m_edition:"+m_edition);
						checkIfFileTransfering();
						Message msg = new Message();
						msg.what = 106;
						msg.arg1 = 2;
						msg.arg2 = userID;
						m_mainHandler.sendMessage(msg);
						isHandled = true;
					}
					else if(cmd == 27)
					{
						Log.i("CommTask", "receive SCREENSHOT_REQUEST");
						sendCmdToConnectionMgr(28, myUserID);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						createDataConnection();
					}
					else if(cmd == 28)
					{
						Log.i("CommTask", "receive CMD.SCREENSHOT_RESPONSE");
						if(!createDataConnection())
						{
							continue;
						}
						try {
							byte[] len_buf = new byte[4];
							input_stream.read(len_buf);
							for(int i=0;i<len_buf.length;i++)
								System.out.println("buffer["+i+"]"+len_buf[i]);
							int data_length = ByteBuffer.wrap(len_buf).getInt();
							Log.i("CommTask", "SCREENSHOT_RESPONSE data_length:"+data_length);
							ByteArrayOutputStream data_out = new ByteArrayOutputStream();
							for(int i=0;i<data_length;i++)
							{
								int b = input_stream.read();
								if(b < 0)
									break;
								data_out.write(b);
							}
							byte[] data_buf = data_out.toByteArray();
							Bitmap screenshot = BitmapFactory.decodeByteArray(data_buf, 0, data_buf.length);
							System.out.println("screenshot:"+screenshot);
							if(screenshot != null)
							{
								System.out.println("get screenshot");
								Message msg = new Message();
								msg.what = 1001;
								msg.arg2 = userID;
								msg.obj = screenshot;
								m_mainHandler.sendMessage(msg);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
                if(!isHandled)
                {
	                Message msg = new Message();
	                msg.what = cmd;
	                msg.arg1 = arg1;
	                msg.arg2 = userID;
	                m_mainHandler.sendMessage(msg);
                }
                isHandled = false;
                Log.i("CommTask", "status:"+cmd_status);
                if(!cmd_status)
                {
                	com_connection_close();
                	break;
                }

             }
        }
    }
}
