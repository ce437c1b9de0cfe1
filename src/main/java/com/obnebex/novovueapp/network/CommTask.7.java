package com.obnebex.novovueapp.network;

import android.graphics.Bitmap;
import android.util.Log;
import com.obnebex.novovueapp.dialog.AirNoteDialog;
import com.obnebex.novovueapp.dialog.VotingDialog;
import com.obnebex.novovueapp.util.DownloadRecord;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CommTask extends Thread{
	/**
	 * Static, so one version value is shared by every instance and read by the feature checks
	 * below.
	 */
	public static double double_rva_version = 0;

	private Bitmap m_qr_bmp;

	private int m_max_video_clip_number;
	private boolean m_need_mirroring_permission;
	private String m_group_name;
	private ArrayList<DownloadRecord> mDownloadList;
	private boolean mIsGotoPowerSetting;
	private int myUserID;

	public boolean isConnected;
	public boolean isFullScreen;
	private boolean mCloseApp;
	public DataThread m_dataThread;
	public FullScreenDataThread m_full_screen_dataThread;
    public ArrayList<ClientRecord> client_record = new ArrayList<ClientRecord>();
	public int mSortType = 0;

	public ArrayList<ClientRecord> group_record;
	public ArrayList<ClientRecord> onLineUsers;
	public ArrayList<ClientRecord> offLineUsers;

	public ArrayList<String> showingDialogs;

	/**
	 * Counts only regular records. Returns 0 when not connected.
	 */
	public int getControllableClientCount(){
		int controll_client_count = 0;
		if(isConnected){
			ArrayList<ClientRecord> records = getClientRecord();
			for(ClientRecord record:records){
				Log.i("CommTask", "getControllableClientCount "+record.device_name+" "+isRegularRecord(record));
				if(isRegularRecord(record)){
					controll_client_count++;
				}
			}
		}
		return controll_client_count;
	}

	/**
	 * Returns 0 when not connected or when there is no record list.
	 */
	public int getClientCount(){
		if(isConnected){
			ArrayList<ClientRecord> records = getClientRecord();
			if(records != null){
				return records.size();
			}
		}

		return 0;
	}

    public Bitmap getQrBitmap(){
		return m_qr_bmp;
	}

    public void sendScreenResolution(int width, int height) {

		byte[] send_cmd = new byte[8];

		int presenter_count = getPresenterCount();
		Log.i("CommTask", "sendScreenResolution presenter_count:"+presenter_count+" isFullScreen:"+isFullScreen);

		if(isNTCanvas() == false) {
			width = getRvaScreenWidth();
			height = getRvaScreenHeight();

			if (isFullScreen) {
				presenter_count = 1;
			}

			// The passed width and height are ignored unless the canvas is NT. Full screen counts
			// as one presenter. With a 1920x1080 screen, 2 presenters send 960x1080 and 3 or 4
			// send 960x540.
			if (presenter_count == 2) {
				width = getRvaScreenWidth() / 2;
				height = getRvaScreenHeight();
			} else if (presenter_count == 3 || presenter_count == 4) {
				width = getRvaScreenWidth() / 2;
				height = getRvaScreenHeight() / 2;
			}
		}

        Log.i("CommTask", "sendScreenResolution SCREEN_RESOLUTION width:" + width);
        Log.i("CommTask", "sendScreenResolution SCREEN_RESOLUTION height:" + height);

        // Payload is 8 bytes: width big-endian in bytes 0-3, height in bytes 4-7.
        byte[] value = convert_int_into_bytes_big_endian(width);

        for (int j = 0; j < 4; j++) {
            send_cmd[j] = value[j];
        }

        value = convert_int_into_bytes_big_endian(height);

        for (int j = 0; j < 4; j++) {
            send_cmd[j + 4] = value[j];
        }

        for (int i = 0; i < send_cmd.length; i++) {
            Log.i("CommTask", "SCREEN_RESOLUTION data:" + send_cmd[i]);
        }

        sendCmdToConnectionMgr(70, getMyUserID(), 0, send_cmd);
    }

    public synchronized void sendMouseCursorOffset(int x_offset, int y_offset){

		byte[] send_cmd = new byte[8];
		byte[] value = convert_int_into_bytes_big_endian(x_offset);

		for (int j = 0; j < 4; j++) {
			send_cmd[j] = value[j];
		}

		value = convert_int_into_bytes_big_endian(y_offset);

		for (int j = 0; j < 4; j++) {
			send_cmd[j + 4] = value[j];
		}

        Log.i("CommTask", "sendMouseCursorOffset offsetX:" + x_offset+" offsetY:"+y_offset);
        // Same 8-byte big-endian x-then-y layout as the screen resolution command.
        sendCmdToConnectionMgr(87, getMyUserID(), 22, send_cmd);
    }

    public void setCloseApp(boolean close_app){
		// stopRun() runs before the flag is set, so the flag is not yet visible while stopping.
		stopRun();
		mCloseApp = close_app;
	}
	public boolean getCloseApp(){
		return mCloseApp;
	}

    public boolean isPresenterInFullScreen() {
        if (isFullScreen) {
			int presenter_user_id = getOnePresenter();

			if(getMyUserID() == presenter_user_id){
				Log.i("CommTask", "is presenter");
				return true;
			}else{
				Log.e("CommTask", "not presenter");
			}
        } else {
			Log.e("CommTask", "not full screen");
		}

		return false;
    }

	/**
	 * NovoVue and X300 allow 2 presenters, X100 allows 1, and all others allow 4.
	 */
	public int getMaxPresenterCount(){
		if(isNovoVue() || isX300()){
			return 2;
		}else if(isX100()){
			return 1;
		}else{
			return 4;
		}
	}

	public boolean compareName(String group_name, String device_name){
		
		// Trimmed, case-insensitive match. Both arguments must be non-null or trim() throws.
		if(group_name.trim().toLowerCase().equals(device_name.trim().toLowerCase())){
			return true;
		}	

		return false;
	}

	public void initGroupRecord(){
		Log.i("CommTask", "initGroupRecord");
		cleanNotHostUsers();

		onLineUsers = new ArrayList<ClientRecord>();
		offLineUsers = new ArrayList<ClientRecord>();
		
		Log.i("CommTask", "NovoPresenterActivity.client_record size:"+client_record.size());
		Log.i("CommTask", "NovoPresenterActivity.group_record size:"+group_record.size());

		int rva_host_userid = getHostUser();

		Log.i("CommTask", "hostID:"+rva_host_userid);
		for(int m = 0; m < group_record.size(); m++){

			Log.i("CommTask", "NovoPresenterActivity.group_record.get(i).device_id:"+group_record.get(m).device_id);

			// An entry matching several clients is added to onLineUsers once per match.
			for(int i = 0; i < client_record.size(); i++){

				if(group_record.get(m).device_name != null && 
					group_record.get(m).device_name.length() > 0){
					if(group_record.get(m).device_name.toLowerCase().equals(client_record.get(i).device_name.toLowerCase()) 
						||
						compareName(group_record.get(m).device_name, client_record.get(i).device_name)
						){
						//isOnLine
						group_record.get(m).isOnLine = true;
						group_record.get(m).device_id = client_record.get(i).device_id;
						group_record.get(m).device_type = client_record.get(i).device_type;
						group_record.get(m).device_state = client_record.get(i).device_state;
						onLineUsers.add(group_record.get(m));
					}	
				}else{
					if(group_record.get(m).user_name.toLowerCase().equals(client_record.get(i).device_name.toLowerCase())
						||
						compareName(group_record.get(m).user_name, client_record.get(i).device_name)
						){
						//isOnLine
						group_record.get(m).isOnLine = true;
						group_record.get(m).device_id = client_record.get(i).device_id;
						group_record.get(m).device_type = client_record.get(i).device_type;
						group_record.get(m).device_state = client_record.get(i).device_state;
						onLineUsers.add(group_record.get(m));
					}
				}
				
			}
		}

		// offLineUsers gets every group entry whose device_id differs from the host user id,
		// whatever its online flag.
		for (int m = 0; m < group_record.size(); m++) {
            if (rva_host_userid == group_record.get(m).device_id) {
                continue;
            }
			offLineUsers.add(group_record.get(m));
		}

		Log.i("CommTask", "after initGroupRecord group_record size:"+group_record.size());
		Log.i("CommTask", "after initGroupRecord onLineUsers size:"+onLineUsers.size());
		Log.i("CommTask", "after initGroupRecord offLineUsers size:"+offLineUsers.size());
	}	

	public void updateGroupRecord(){
		Log.e("CommTask", "updateGroupRecord start group size:"+group_record.size());
		onLineUsers = new ArrayList<ClientRecord>();
		offLineUsers = new ArrayList<ClientRecord>();


		ClientRecord hdmi_record = getHDMIRecord();
		if(hdmi_record != null){
			boolean hasHdmiInGroupRecord = false;
			for(ClientRecord record:group_record){
				// device type 14 is the HDMI input
				if(record.device_type == 14){
					hasHdmiInGroupRecord = true;
				}
			}

			// Adds the client's HDMI record, marked online, only when the group has no type-14
			// entry yet, so repeated updates add it once.
			if(hasHdmiInGroupRecord == false){
				hdmi_record.isOnLine = true;
				group_record.add(hdmi_record);
			}
		}

		// Walks the list backwards because entries can be removed inside the loop; a forward index
		// would skip the element after each removal. If several clients match one entry, the last
		// match's id, type and state win.
		for(int i = group_record.size()-1; i >= 0; i--){

			boolean isOnLine = false;

			for(int k = 0; k < client_record.size(); k++){
				Log.e("CommTask", "updateGroupRecord:"+client_record.get(k).device_id);

				if(group_record.get(i).device_name != null && 
					group_record.get(i).device_name.length() > 0){
					if(
						compareName(group_record.get(i).device_name, client_record.get(k).device_name)
						){
						//isOnLine
						group_record.get(i).isOnLine = true;
						group_record.get(i).device_id = client_record.get(k).device_id;
						group_record.get(i).device_type = client_record.get(k).device_type;
						group_record.get(i).device_state = client_record.get(k).device_state;
						isOnLine = true;
					}	
				}else{
					if(
						compareName(group_record.get(i).user_name, client_record.get(k).device_name)
						){
						//isOnLine
						group_record.get(i).isOnLine = true;
						group_record.get(i).device_id = client_record.get(k).device_id;
						group_record.get(i).device_type = client_record.get(k).device_type;
						group_record.get(i).device_state = client_record.get(k).device_state;
						isOnLine = true;
					}
				}
			}

			// An entry that is not regular and matched no client is dropped from group_record
			// itself, not just from the online list.
			if(!isRegularRecord(group_record.get(i)) && !isOnLine){
				group_record.remove(i);
				continue;
			}

			// Offline entries keep their names but have id, type and state reset to -1, so they
			// can no longer match by device_id.
			if(isOnLine == false){
				group_record.get(i).isOnLine = false;
				group_record.get(i).device_id = -1;
				group_record.get(i).device_type = -1;
				group_record.get(i).device_state = -1;
			}

			if(group_record.get(i).isOnLine == false){
				offLineUsers.add(group_record.get(i));
			}else{
				int myId = getMyUserID();
				int groupDeviceId = group_record.get(i).device_id;
				Log.i("CommTask", "Online user myId:" + myId + " groupDeviceId:" + groupDeviceId+" groupDeviceName:"+group_record.get(i).device_name+" groupUserName:"+group_record.get(i).user_name);
				if(myId == groupDeviceId){
					// The local user's own entry always goes to the front. Other online entries
					// are appended in reverse group order because of the backward walk.
					onLineUsers.add(0, group_record.get(i));
				}else{
					onLineUsers.add(group_record.get(i));
				}

			}
		}

		Log.e("CommTask", "updateGroupRecord group_record size:"+group_record.size());

		// group_record is replaced by the sorted list. onLineUsers and offLineUsers keep the
		// pre-sort order.
		group_record = sortUserList(group_record);
    }

	private ClientRecord getHDMIRecord(){
		for(ClientRecord record:client_record){

			if(record.device_type == 14){
				return record;
			}
		}

		return null;
	}

	public byte[] convertIntegerToByteArray(int val){
		ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(val);
        return bb.array();
	}

	public void sendXmlData(byte[] xml_data){

		byte[] cmdcontent = null;
		if(xml_data != null){
			// Layout is a 4-byte big-endian length followed by the XML bytes. A 300-byte XML gives
			// 304 bytes starting 00 00 01 2C.
			cmdcontent = new byte[4+xml_data.length];
			System.out.println("xml size:"+xml_data.length);
			byte[] xml_size = convertIntegerToByteArray(xml_data.length);

			if(xml_size != null) {
				for (int i = 0; i < xml_size.length; i++) {
					cmdcontent[i] = xml_size[i];
				}
			}

			for(int i = 0; i < xml_data.length; i++) {
				cmdcontent[4+i] = xml_data[i];
			}
		}

		// Null or empty XML sends nothing and opens no data connection.
		if(cmdcontent != null && cmdcontent.length > 4){
			createDataConnection();
			try {
				// Blocks the calling thread for one second after opening the data connection. An
				// interrupt is only logged and the send still goes ahead.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean result =  sendScreenShot(cmdcontent, getMyUserID(), xml_data.length);
			Log.e("xml", "send xml result:"+result);
		}
	}

	public int getSortType(){
		return mSortType;
	}
	public void setSortType(int type){
		mSortType = type;
	}

	public void updateClientFeaturesListUserList(int device_id, int userList){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.userList = userList;
					break;
				}
			}
		}
	}
	public void updateClientFeaturesListPreview(int device_id, int preview){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.preview = preview;
					break;
				}
			}
		}
	}
	public void updateClientFeaturesListReplyToQuery(int device_id, int replyToQuery){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.replyToQuery = replyToQuery;
					break;
				}
			}
		}
	}

	public void updateClientFeaturesListVotingStudent(int device_id, int votingStudent){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.votingStudent = votingStudent;
					break;
				}
			}
		}
	}

	public void updateClientFeaturesListAirNoteWindow(int device_id, int airNoteWindow){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					Log.i("CommTask", "updateClientFeaturesListAirNoteWindow record.hasEventTypeAirnote:"+record.hasEventTypeAirnote+" name:"+record.device_name);
					// Only a record that already has the AirNote event type takes the window
					// value. A matching id without it keeps the search going.
					if(record.hasEventTypeAirnote == true){
						record.airNoteWindow = airNoteWindow;
						Log.i("CommTask", "updateClientFeaturesListAirNoteWindow airNoteWindow:"+airNoteWindow+" name:"+record.device_name);
						break;
					}
				}
			}
		}
	}

	public void updateClientFeaturesListEventTypeAirNote(int device_id, boolean hasEventTypeAirnote){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.hasEventTypeAirnote = hasEventTypeAirnote;
					Log.i("CommTask", "updateClientFeaturesListAirNoteWindow hasEventTypeAirnote:"+record.hasEventTypeAirnote+" name:"+record.device_name);
					break;
				}
			}

			// The local user's own record always gets the same flag, with its window forced to 1.
			for(ClientRecord record:client_record){
				if(record.device_id == getMyUserID()){
					record.hasEventTypeAirnote = hasEventTypeAirnote;
					record.airNoteWindow = 1;
					Log.i("CommTask", "updateClientFeaturesListAirNoteWindow hasEventTypeAirnote:"+record.hasEventTypeAirnote+" name:"+record.device_name);
					break;
				}
			}

		}
	}

	public boolean getIsRVASupportAirNote(){

		boolean isSupportAirnote = false;
		Log.i("CommTask", "getIsRVASupportAirNote isSupportFeatureList() = " + isSupportFeatureList());
		Log.i("CommTask", "getIsRVASupportAirNote getModel() = " + getModel() + ", double_rva_version = " + double_rva_version);
		if (isSupportFeatureList()) {
			isSupportAirnote = getSupportAirNote();
			// Besides returning support, this sets the static AirNoteDialog.version, which stays
			// as it was when support is false on the fallback path.
			AirNoteDialog.version = getAirNoteVersion();
		} else {

			boolean isTW1 = false;
			if (getModel() == 4 && getEdition().contains("TW1")) {
				isTW1 = true;
			}

			boolean isCN = false;
			if (getModel() == 4 && getEdition().contains("CN")) {
				isCN = true;
			}

			boolean isModel5 = false;
			if (getModel() == 5) {
				isModel5 = true;
			}

			if (double_rva_version >= 2.3) {
				if (isTW1 == false
						&& isCN == false
						&& isModel5 == false
						&& isX100() == false
						&& isX300() == false) {
					isSupportAirnote = true;
				}
			}

			if (isSupportAirnote) {
				AirNoteDialog.version = 1.0f;

				// Fallback version rule: for example model 0 at 2.6 gets 2.0, while model 1 at 3.0
				// stays at 1.0.
				if ((getModel() == 0 && double_rva_version >= 2.6)
						|| (getModel() == 1 && double_rva_version >= 3.1)
						|| (getModel() == 4 && double_rva_version >= 3.1)
						|| (getModel() == 2 && double_rva_version >= 3.0)
						|| (getModel() == 3 && double_rva_version >= 3.0)
				) {
					AirNoteDialog.version = 2.0f;
				}
			}
		}

		return isSupportAirnote;
	}

	public boolean getIsRVASupportVoting(){

		boolean isSupportVoting = false;
		Log.i("CommTask", "getIsRVASupportAirNote isSupportFeatureList() = " + isSupportFeatureList());
		Log.i("CommTask", "getIsRVASupportAirNote getModel() = " + getModel() + ", double_rva_version = " + double_rva_version);

		if (isSupportFeatureList()) {
			isSupportVoting = getSupportVoting();
			// Sets the static VotingDialog.version only when the feature list is supported. The
			// fallback path leaves it unchanged.
			VotingDialog.version = getVotingVersion();
		} else {
			if (double_rva_version >= 1.6
					&& getModel() != 4
					&& getModel() != 5
					&& isX100() == false
					&& isX300() == false) {
				isSupportVoting = true;
			}
		}

		return isSupportVoting;
	}

	public void setGroupName(String group_name){
		m_group_name = group_name;
	}
	public String getGroupName(){
		return m_group_name;
	}

	public void sendPassword(String password){
		Log.i("CommTask", "sendPassword");

		int my_user_id = getMyUserID();
		if(password != null && password.length() > 0){
			// An empty or null password sends nothing.
			sendRequestTeacherPriority(103, my_user_id, password);
		}
	}

	public void setDownloadList(ArrayList<DownloadRecord> download_list){
		mDownloadList = download_list;
	}

	public ArrayList<DownloadRecord> getDownloadList(){
		return mDownloadList;
	}

	public void removeDialog(String dialog_name){
		if(showingDialogs.contains(dialog_name)){
			showingDialogs.remove(dialog_name);
		}
	}

	public void addDialog(String dialog_name){
		// Keeps the list free of duplicate names.
		if(!showingDialogs.contains(dialog_name)){
			showingDialogs.add(dialog_name);
		}
	}

	public ArrayList<String> getShowingDialogs(){
		return showingDialogs;
	}

	public void clearShowingDialogs(){
		showingDialogs.clear();
	}

    public void stopMirroring(){
		// Only clears the mirroring flags. The data threads stay referenced and are not stopped
		// here.
		if(m_dataThread != null && m_dataThread.m_isMirroring){
			Log.i("CommTask", "m_dataThread.stopRun 444");
			m_dataThread.m_isMirroring = false;
		}

		if(m_full_screen_dataThread != null && m_full_screen_dataThread.m_isMirroring){
			m_full_screen_dataThread.m_isMirroring = false;
		}

		Log.i("CommTask", "m_dataThread.stopRun 555");
	}

	public boolean canPlayVideo(){
		int video_clip_number = 0;
		for(ClientRecord record : client_record){
			// states 37 and 38 mean a video clip is playing
			if(record.device_state == 37
					|| record.device_state == 38)
			{
				video_clip_number++;
			}
		}

		Log.i("CommTask", "canPlayVideo count:"+video_clip_number);
		// Returns true while fewer clips are playing than the maximum. With a maximum of 0 it is
		// always false.
		if(video_clip_number < m_max_video_clip_number){
			return true;
		}
		return false;
	}

	public boolean isNeedMirroringPermission(){
		return m_need_mirroring_permission;
	}

	public void setIsGotoPowserSetting(boolean isGoto){
	    this.mIsGotoPowerSetting = isGoto;
	}
}
