package com.obnebex.novovueapp.network;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

import javax.net.SocketFactory;

public class CommTask extends Thread
{
    private long mLastSearchLookupTime;
    private String m_com_serverIP;
    private  OutputStream m_com_outstream;
    private InputStream m_com_instream;
    private Socket m_com_socket;
    private Discovery m_discover_thread;
    private byte[] m_recvbuf;
    private byte[] m_sendbuf;
	private String device_name;
	public ArrayList<ClientRecord> client_record=new ArrayList<ClientRecord>();
	public ArrayList<ClientRecord> group_record;
	private Handler m_mainHandler;
	private final Object m_userlist_sync_object;

	private WifiManager wifi;
	private boolean stopRetry;
	public int g_is_edition = 1;
	public int mSortType=0 ;

	/**
	 * True only when exactly one record is in any presenter state 0..4 and isPresenter() holds.
	 */
	public boolean isFullScreenPresenter(){
		int count = getPresenterCount();
		boolean isPresenter = isPresenter();
		return count == 1 && isPresenter;
	}
	
	/**
	 * Counts records in any presenter state 0..4. On ConcurrentModificationException it returns
	 * the count reached so far.
	 */
	public int getPresenterCount(){
		int count = 0;
		synchronized (m_userlist_sync_object) {
			try{
				for(ClientRecord client : client_record){
					if((isPresenterState(client.device_state, 0)||(isPresenterState(client.device_state, 1)
							||isPresenterState(client.device_state, 2)||isPresenterState(client.device_state, 3)
							||isPresenterState(client.device_state, 4)))){
						count ++;
					}
				}
			}catch(ConcurrentModificationException e){
				
			}
		}
		return count;
	}
		
	public int[] getPresenters(){
		// Slots 0..3 hold the ids in presenter states 1..4, and -1 marks an empty slot. State 0 is
		// not reported here. A later record in the same state overwrites an earlier one.
		int[] presents = {-1,-1,-1,-1};
		synchronized (m_userlist_sync_object) {
			for(int i = 0;i < client_record.size();i++){
				try {
					if(isPresenterState(client_record.get(i).device_state, 1)){
						presents[0] = client_record.get(i).device_id;
					}else if(isPresenterState(client_record.get(i).device_state, 2)){
						presents[1] = client_record.get(i).device_id;
					}else if(isPresenterState(client_record.get(i).device_state, 3)){
						presents[2] = client_record.get(i).device_id;
					}else if(isPresenterState(client_record.get(i).device_state, 4)){
						presents[3] = client_record.get(i).device_id;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return presents;
	}
	
	public int getOnePresenter(){
		synchronized (m_userlist_sync_object) {
			for(int i = 0;i < client_record.size();i++){
				if(isPresenterState(client_record.get(i).device_state, 0)){
					return client_record.get(i).device_id;
				}
			}
		}
		return -1;
	}
	
	private synchronized int checkExistInList(int user_id){
			for (int i=0; i<client_record.size(); i++){
				if ( client_record.get(i).device_id == user_id)
						return i;
			}
			return -1;
	}
	private synchronized boolean checkIfNameExist(String device_name)
	{
		synchronized (m_userlist_sync_object) {
			boolean dev_existed=false;
				for (int i=0; i<client_record.size(); i++){
						  if(dev_existed==true)
							  break;
						if((client_record.get(i).device_name).equals(device_name))
							dev_existed=true;
				}
			return dev_existed;
		}
	}
	
	private synchronized boolean checkIfNameInSessionGrou(String device_name){
		synchronized (m_userlist_sync_object) {
			boolean result=false;
				for (int i=0; i<group_record.size(); i++){
						  if(result==true)
							  break;
						if((group_record.get(i).device_name).equals(device_name))
							result=true;
				}
			return result;
		}
	}

    
	public String get_device_name()
	{
		return device_name;
	}
	
	public void set_device_name(String _device_name)
	{
		Log.i("CommTask","set_device_name:"+_device_name);
		device_name=_device_name.trim();
	}

	/**
	 * A null manager keeps the previous one, but a Discovery is still created if none exists.
	 */
	public void set_wifi_mgr (WifiManager wifi_mgr)
	{
		if(wifi_mgr!=null)
			this.wifi = wifi_mgr;

		if(m_discover_thread==null)
			m_discover_thread=new Discovery();
		if((m_discover_thread != null) && (wifi_mgr != null))
			m_discover_thread.set_wifi_mgr(wifi_mgr);
	}

	
	public ClientRecord getClientRecord(ArrayList<ClientRecord> clientList,int user_id)
	{
		if(clientList==null)
			return null;
		for (ClientRecord clientTemp : clientList) {
			if(clientTemp.device_id==user_id)
				return clientTemp;
		}
		return null;
	}
	public ArrayList<ClientRecord>  getClientRecord()
	{
		synchronized (m_userlist_sync_object) {
			// Returns the live list, not a copy; the lock covers only the return, not the caller's
			// later use.
			return client_record;
		}
	}
	public  ArrayList<ClientRecord>  getGroupRecord()
	{
		synchronized (m_userlist_sync_object) {
			return group_record;
		}
	}
	public void cleanClientRecord()
	{
		synchronized (m_userlist_sync_object) {
			client_record.clear();
		}
	}

	public int get_scaned_ip_address_num()
	{
		if(m_discover_thread==null)
			return 0;
		return m_discover_thread.m_rva_ip.size();
	}
	public String get_rva_ip_address(int i){
		return m_discover_thread.get_rva_ip_address(i);
	}
	public void clean_discovery_scan_ip(){
		if(m_discover_thread!=null)
			m_discover_thread.cleanScanIp();
	}
	public String get_rva_room_name(int i){
		return m_discover_thread.get_rva_room_name(i);
	}
	public boolean is_ip_scan_done(){
		return m_discover_thread.m_scan_done;
	}
	/**
	 * A Thread can be started only once. A finished scan thread is not alive, so starting it again
	 * throws IllegalThreadStateException and rescan() is used instead.
	 */
	public void start_scan(){
		if(m_discover_thread==null) {
			m_discover_thread = new Discovery();
			m_discover_thread.set_wifi_mgr(this.wifi);
		}
		if(!m_discover_thread.isAlive())
			try {
				m_discover_thread.start();
			}catch (IllegalThreadStateException e){
                Log.e("CommTask","scan thread already start");
                rescan();
			}
        if(m_discover_thread!=null)
			m_discover_thread.start_scan();
	}

	// at most one lookup-server search every 2 seconds
	public void searchLookupServer(){
		long now = System.currentTimeMillis();
		// mLastSearchLookupTime starts at 0, so the first call always goes through.
		if(now - mLastSearchLookupTime > 2000){
			mLastSearchLookupTime = now;
			// Runs on its own thread so the lookup send and receive do not block the caller.
			// Message 1039 reaches the main handler before the send.
			new Thread(){
				@Override
				public void run() {
					Message m = new Message();
					m.what = 1039;
					CommTask.this.m_mainHandler.sendMessage(m);
					CommTask.this.sendDataToLookupServer();
					CommTask.this.receiveDataFromServer();
				}
			}.start();
		}
	}


	public int getIdByName(String name){
		for (int i = 0; i < client_record.size(); i++) {
			Log.i("CommTask","getIdByName name:"+name+" device_name:"+client_record.get(i).device_name);
			if(client_record.get(i).device_name.equals(name))
				return client_record.get(i).device_id;
		}
		return -1;
	}

	/**
	 * An unknown id gives type 0.
	 */
	public int getDeviceTypeById(int id){
		int result=0;
		for(int i=0;i<client_record.size();i++)
		{
			if(id==client_record.get(i).device_id)
			{
				return client_record.get(i).device_type;
			}
		}
		return result;
	}

	/**
	 * Falls back to user_name when device_name is null or empty. Id 126 with no matching record
	 * gives "Novo", and any other unknown id gives "".
	 */
	public String getNameByID(int user_id)
	{
		String result="";
		for(int i=0;i<client_record.size();i++)
		{
			if(user_id==client_record.get(i).device_id)
			{
				if(client_record.get(i).device_name!=null&&client_record.get(i).device_name.length()>0)
					return client_record.get(i).device_name;
				else
					return client_record.get(i).user_name;
			}
		}
		if(user_id==126)
			return "Novo";
		return result;
	}

	public String getUserNameById(int user_id){
		Log.e("CommTask","call getUserNameById");
		String result="";
		for (int i = 0; i < group_record.size(); i++) {
			if(user_id!=-1&&user_id==group_record.get(i).device_id)
			{
				Log.i("CommTask","id!=-1 && id==NovoPresenterActivity.group_record.get(i).device_id");
				Log.i("CommTask","NovoPresenterActivity.group_record.get(i).user_name:"+group_record.get(i).user_name);
				Log.i("CommTask","NovoPresenterActivity.group_record.get(i).device_name:"+group_record.get(i).device_name);
				// An empty or null user_name falls back to device_name.
				if((group_record.get(i).user_name!=null&&group_record.get(i).user_name.length()==0)||group_record.get(i).user_name==null){
					Log.i("CommTask","getUserNameById return device_name:"+group_record.get(i).device_name);
					return group_record.get(i).device_name;
				}
				else {
					Log.i("CommTask","getUserNameById return user_name:"+group_record.get(i).user_name);
					return group_record.get(i).user_name;
				}
			}
		}
		return result;
	}

	/**
	 * Sends 0x3e8 with arg1 1 and the removed record as obj; obj is null when no record had this
	 * id.
	 */
	private void removeUser(int user_id){
		ClientRecord rec = null;
		Log.i("CommTask","before remove user:"+user_id);
		synchronized (m_userlist_sync_object) {
			for(int j=0;j<client_record.size();j++){
				Log.i("CommTask","id:"+client_record.get(j).device_id);
				Log.i("CommTask","name:"+client_record.get(j).device_name);
			}
			for (int i=0; i<client_record.size(); i++)
			{
				if ( client_record.get(i).device_id == user_id){
					rec = client_record.remove(i);
				}
			}
		}

		Log.i("CommTask","after remove user");
		synchronized (m_userlist_sync_object) {
			for(int j=0;j<client_record.size();j++){
				Log.i("CommTask","id:"+client_record.get(j).device_id);
				Log.i("CommTask","name:"+client_record.get(j).device_name);
			}
		}

		Log.e("CommTask","UPDATE_USER_LIST:removeUser");
		Message m1=new Message();
		m1.what=0x3e8;
		m1.arg1 = 1;
		m1.obj = rec;
		m_mainHandler.sendMessage(m1);
	}

	public int getHostUser(){
		synchronized (m_userlist_sync_object) {
			Log.e("CommTask","get Host user");
			for(int i=0;i<client_record.size();i++)
			{
				Log.i("CommTask","user name:"+client_record.get(i).device_name+", state:"+client_record.get(i).device_state);
				if(isHostState(client_record.get(i).device_state))
				{
					return client_record.get(i).device_id;
				}
			}
			return -1;
		}
	}
	
	public ClientRecord getHostRecord(){
		synchronized (m_userlist_sync_object) {
			return getHostRecord(client_record);
		}
	}
	
	
	public  ClientRecord getClientRecordById(int id){
		for(ClientRecord cr : client_record){
			if(cr.device_id == id){
				return cr;
			}
		}
		return null;
	}
	
	public ClientRecord getHostRecord(ArrayList<ClientRecord> clientList){
		if(clientList==null)
			return null;
		for (ClientRecord clientTemp : clientList) {
			if(isHostState(clientTemp.device_state))
				return clientTemp;
		}
		return null;
	}
	
	public ClientRecord getMyselfRecord(){
		synchronized (m_userlist_sync_object) {
			return getClientRecord(client_record, getMyUserID());
		}
	}

	public void sortUserList(){
		synchronized (m_userlist_sync_object) {
			// Replaces the field with a new list, so a list obtained earlier from
			// getClientRecord() keeps the old order.
			client_record = sortUserList(client_record);
		}
	}
	
	public  ClientRecord getMyselfRecord(ArrayList<ClientRecord> clientList){
		return getClientRecord(clientList, getMyUserID());
	}
	
	
	/**
	 * Works on clones and returns a new list. The host is moved to the front, then myself is moved
	 * ahead of it for editions 1 and 3. The first entry then stays pinned while the rest is
	 * sorted: 0 by name A–Z ignoring case, 1 by name Z–A, 2 by oldest login first, 3 by newest
	 * first. Any other mSortType leaves the order unchanged.
	 */
	public ArrayList<ClientRecord> sortUserList(ArrayList<ClientRecord> clientList)
	{
		ArrayList<ClientRecord>	result = (ArrayList<ClientRecord>) clientList.clone();
		
		ClientRecord hostRecord = getHostRecord(result);
		ClientRecord myselfRecord = getMyselfRecord(result);
		if (hostRecord!=null){
			result.remove(hostRecord);
			result.add(0,hostRecord);
		}
		
		if (myselfRecord!=null && (g_is_edition==1 || g_is_edition==3)){
			result.remove(myselfRecord);
			result.add(0,myselfRecord);
		}
		
		ArrayList<ClientRecord> _result = (ArrayList<ClientRecord>) result.clone();
		
		Log.i("CommTask","sortUserList mSortType:"+mSortType);
		if ( result!=null && result.size()>1)
		{
			// the first entry stays on top, only the rest gets sorted
			_result.remove(0);
			// If the sort throws IllegalArgumentException, the list keeps whatever order it has
			// reached.
			try{
				switch (mSortType) {
					case 0:
					case 1:
						Collections.sort(_result, new Comparator<ClientRecord>() {
							@Override
							public int compare(ClientRecord item1, ClientRecord item2) {
								return mSortType == 0 ? (item1.device_name.compareToIgnoreCase(item2.device_name))
										: (item1.device_name.compareToIgnoreCase(item2.device_name))
										* -1;
							}
						});
						break;
					case 2:
					case 3:
						Collections.sort(_result, new Comparator<ClientRecord>() {
							@Override
							public int compare(ClientRecord item1, ClientRecord item2) {
								return mSortType == 2 ? (item1.login_time <= item2.login_time ? -1 : 1)
										: (item1.login_time > item2.login_time ? -1 : 1);
							}
						});
						break;
				}
			} catch (IllegalArgumentException e) {
			}
			
			_result.add(0,result.get(0));
			
			
		}
			
		return _result;
	}
	
	public  boolean presenterExist()
	{
		synchronized (m_userlist_sync_object) {
			if (client_record == null) {
				return false;
			}

			for (ClientRecord cr : client_record) {
				if (isPresenterState(cr.device_state)) {
					return true;
				}
			}
			return false;
		}
	}

	public static boolean isPresenterState(int state) {
		return isPresenterState(state, 0) || isPresenterState(state, 1) || isPresenterState(state, 2)
				|| isPresenterState(state, 3) || isPresenterState(state, 4);
	}

	void com_connection_close() {
		Log.i("CommTask", "CommTask:   com_connection_close()");
		try {
			if(m_com_instream!=null)
			m_com_instream.close();
			if(m_com_outstream!=null)
			m_com_outstream.close();
			if(m_com_socket!=null)
			m_com_socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	// Try to read one packet from the inputstream
			// return -1 if no bytes got read
			// otherwise the value derived from the header and the bytes acquired
	int read_inputstream()
	{
		if(m_com_socket==null)
			return -1;

		int bytes=0;
		int len=0;
		
		// read the 4-byte header from the beginning of the array.
		int offset = 0;
		bytes = read_inputstream(0,4);
		// A negative count means the stream ended or failed while reading the header.
		if ( bytes < 0 ) {
			return bytes;
		}
		
		// If the first byte is below 127,
		// it tells the length of the packet.
		if ( m_recvbuf[0] == 4 ) {
			// header only, no payload.
			return bytes;
		} else if ( m_recvbuf[0] < 127 ) {
			// -4 because the length includes the 4-byte header.
			len = (int) m_recvbuf[0] - 4;
			// A short-form packet keeps its payload right after the header. A first byte of 20
			// gives len 16, stored at index 4..19.
			offset = 4;
		}
		
		// If the first byte is 127,
		// the payload length follows as a 4-byte int at index 4.
		else if ( m_recvbuf[0] == 127 ) {
			
			
			read_inputstream(4,4);
			// wrap the byte array into buf, from index 4, length 4.
			ByteBuffer buf = ByteBuffer.wrap(m_recvbuf, 4, 4);
			// ByteBuffer reads big-endian by default, so bytes 00 00 01 00 at index 4..7 give a
			// payload length of 256.
			len = buf.getInt();
			offset = 8;
		}
		
		
		// This keeps the payload read below from writing past the end of m_recvbuf.
		if ( len > m_recvbuf.length - offset ) {
			// payload does not fit into the receive buffer
			Log.e("CommTask","read_inputstream: payload length "+len+" exceeds buffer");
			return -1;
		}
		
		if ( len > 0 ) {
			bytes = read_inputstream(offset, len);
		} else {
			bytes = len;
		}
			
		// The returned count includes the header. A first byte of 20 with its 16 payload bytes
		// read returns 20.
		if ( m_recvbuf[0] < 127 ) {
			// add the header length
			bytes = bytes + 4;
		} else if (  m_recvbuf [0] == 127 ) {
			bytes = bytes + 8;
		}

		return bytes;
	}
	
	/**
	 * Reads exactly recv_len bytes into m_recvbuf starting at offset, looping over short reads.
	 * For example, with recv_len 10 and a first read of 6, the next read asks for 4 more at
	 * offset+6. It returns recv_len on success, or -1 on end of stream or an IOException;
	 * NullPointerException and other exceptions retry the same read.
	 */
	int read_inputstream(int offset,int recv_len)
	{
		int rec_total=0;
		int rec_index=offset;
		int len=recv_len;
		
		while(true)
		{
			try{
				rec_total=m_com_instream.read(m_recvbuf,rec_index,len);
				if(rec_total<=0){
					return -1;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				continue;
			} catch (IOException e) {
				Log.e("CommTask","retrieveData: CMControl: failed to retrieve data. retry 3 times connection");
				CommTask.this.getMyUserID();
				if(!CommTask.this.isSupportMirror())
				{
					Log.i("CommTask", "NETWORK_FAIL 1");
				}
				// socket error
				e.printStackTrace();
				return -1;
			}catch(Exception e){
				e.printStackTrace();
				continue;
			}
			
			rec_index=rec_index+rec_total;
			len=recv_len-(rec_index-offset);
			// rec_total is reused here to mean the bytes gathered so far, not the size of the last
			// read.
			rec_total=rec_index-offset;
			if(rec_total>=recv_len)
				break;
		}
		return rec_total;
	}
	
	
	/**
	 * Tells the main handler 0x3ec with arg1 0, closes the old streams, then makes up to 20
	 * attempts on port 20121. Each attempt waits 1 s and allows 3 s to connect, so it gives up
	 * after about 80 s plus name lookups. On giving up it calls stopRun() and returns false.
	 */
	private boolean reconnection() {
		boolean result=false;
		Log.i("CommTask","reconnection");
		Log.i("CommTask", "NETWORK_FAIL 4");
		Message m_register_failed = new Message();
		m_register_failed.what = 0x3ec;
		m_register_failed.arg1 = 0;
		m_mainHandler.sendMessage(m_register_failed);
		com_connection_close();
		int retry_count=0;
		// Reset so that a stop request left over from an earlier round does not cancel this one.
		stopRetry=false;
		while (true) {
		
			Log.i("CommTask","reconnection retry_count:"+retry_count+" stopRetry:"+stopRetry);
			if (retry_count >= 20  || stopRetry)
				break;
			try {
				// wait before each attempt
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			InetAddress address1;
			try {
				address1 = InetAddress.getByName(m_com_serverIP);
				Log.i("CommTask","0330 reconnection 0");
				m_com_socket = SocketFactory.getDefault().createSocket();
				InetSocketAddress s_addr = new InetSocketAddress(address1,20121);
				m_com_socket.connect(s_addr, 3000);
				// Small command packets go out at once instead of being held by Nagle's algorithm.
				m_com_socket.setTcpNoDelay(true);
				Log.i("CommTask","0330 reconnection 1");
				if(m_com_socket!=null)
				{
					Log.i("CommTask","0330 reconnection 3");
					m_com_instream = this.m_com_socket.getInputStream();
					Log.i("CommTask","0330 reconnection 4");
					m_com_outstream = this.m_com_socket.getOutputStream();
					Log.i("CommTask","0330 reconnection 5");
				} else
				{
					Log.i("CommTask","0330 reconnection 2");
					continue;
				}
					
			} catch (UnknownHostException e1) {
				
				e1.printStackTrace();
				retry_count=retry_count+1;
				Log.i("CommTask","reconnection  fail 1");
				continue;
			} catch (IOException e) {
				retry_count=retry_count+1;
				e.printStackTrace();
				Log.i("CommTask","reconnection  fail 2");
				continue;
			}
			result=true;
			Log.i("CommTask","reconnection success1");
			return result;
		}
		stopRun();
		return result;
}
	
	/**
	 * Packet layout: byte 0 is the total length (4 + name bytes), byte 1 is protocolID, byte 2 is
	 * len, byte 3 is 0, and the name follows. The name "Ann" gives byte 0 = 7, and 7 bytes are
	 * written. Byte 0 stays below 127 only while the name is at most 122 bytes.
	 */
	public void sendRequestTeacherPriority(int protocolID,int len,String userName)
	{
		byte [] name=null;
		// getBytes() uses the platform default charset, so the length counts encoded bytes, not
		// characters.
		name=userName.getBytes();
		// Clears the first 1024 bytes, so m_sendbuf must hold at least 1024.
		for(int i=0;i<1024;i++){
			m_sendbuf[i]=0;
		}
		m_sendbuf[0] = (byte) (4+name.length);
		m_sendbuf[1] = (byte) protocolID;
		m_sendbuf[2] = (byte) len;
		m_sendbuf[3] = 0x00;
		if(name!=null)
			for(int i=0;i<name.length;i++)
			{
				m_sendbuf[i+4]=name[i];
			}
		try {
			m_com_outstream.write(m_sendbuf, 0, (int) m_sendbuf[0]);
			m_com_outstream.flush();
			Log.i("CommTask","sendRequestTeacherPriority sent cmd="+m_sendbuf[1]+"  len="+m_sendbuf[0]);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
