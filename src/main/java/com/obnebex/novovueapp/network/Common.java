/*
 * Holds integer code tables in nested final classes, plus a flat block of top-level codes numbered
 * from 998 to 1068. Each field is a public static final int set from a constant, so it is a
 * compile-time constant that the Java compiler copies into any class reading it; a changed number
 * takes effect there only after that class is rebuilt. The nested classes have no instance members
 * and are read as Common.CMD.KEEP_ALIVE and so on, with no objects created. Numbers, and often
 * names, recur across tables with different meanings, so a value makes sense only together with
 * the table it came from.
 */
package com.obnebex.novovueapp.network;

/**
 * Declares no methods and no fields apart from the constants, so nothing here needs an instance;
 * every member is reached through the class name.
 */
public class Common {

    /**
     * The top-level codes form one flat space: 998 and 999 come below UPDATE_USER_LIST, 1000 to
     * 1039 follow without a gap, 1040 to 1049 are unused and the MSG_ codes take 1050 to 1068. No
     * two of them share a number, so all of them can be case labels in one switch; a new code
     * keeps that true only if it takes a free number such as 1040 or 1069.
     */
    public static final int UPDATE_USER_LIST                       = 1000;
    public static final int SCAN_FINISH                            = 998;
    public static final int UPDATE_SCREENSHOT                      = 1001;
    public static final int SHOW_ONE_PRESENTER                     = 1002;
    public static final int SHOW_FOUR_PRESENTER                    = 1003;
    public static final int NETWORK_FAIL                           = 1004;
    public static final int RECONNECT_SUCCESS                      = 1005;
    public static final int RECONNECT_FAIL                         = 1006;
    public static final int SHOW_RECONNECTION                      = 1007;
    public static final int SHOW_TITLEBAR_PAUSE                    = 1008;
    public static final int SHOW_VERSION_NOT_MATCH                 = 1009;
    public static final int DOWNLOAD_FINISH                        = 1010;
    public static final int DOWNLOAD_PROGRESS                      = 1011;
    public static final int DOWNLOAD_FINISH_THEN_FILE_SHARING      = 1012;
    public static final int TAIWAN_BANK                            = 1013;
	public static final int NOT_TEACHER_DEVICE                     = 1014;
	public static final int UPLOAD_XML_FAIL                        = 1015;
	public static final int UPLOAD_XML_SUCCESS                     = 1016;	
	public static final int UPDATE_DROPBOX_LIST                    = 1017;
	public static final int SHOW_IMAGE                             = 1018;
	
	// File sharing
	public static final int UPLOAD_SHARING_DATA                  = 1019;
	public static final int UPLOAD_SHARING_DATA_DONE             = 1020;
	public static final int UPLOAD_SHARING_DATA_UPDATE_PROGRESS  = 1021;
	public static final int DOWNLOAD_SHARING_DATA_DONE           = 1022;
	public static final int UPLOAD_SHARING_DATA_SERVER_BUSY      = 1023;
	public static final int NEW_VERSION_ON_SERVER   			 = 1024;
	public static final int AUTHENTICATION_FULLSCREEN   		 = 1025;
    public static final int UPLOAD_SHARING_DATA_START			 = 1026;
	/**
	 * Shares its subject with ERRORCODE.DUPLICATED_NAME_IN_GROUP but not its number: 1027 here, 11
	 * there, so one can't be passed where the other is compared.
	 */
	public static final int DOUPLICATE_NAME_IN_GROUP 			 = 1027;
	public static final int RECEIVE_LOOKUP_IP                    = 1028;
    public static final int GOOGLE_DRIVE_VIDEO_PLAY             = 1029;
    public static final int LOCAL_PLAY_VIDEO_ON_CLOUD           = 1030;
	public static final int DOWNLOAD_SHARING_DATA_START			 = 1031;
	public static final int DOWNLOAD_SHARING_DATA_FINISH         = 1032;
	
	public static final int NOTIFY_DOWNLOAD_LIST   				 = 1033;
	public static final int NOTIFY_UPDATE_DOWNLOAD_LIST   		 = 1034;
	public static final int DOWNLOAD_ALL_FILES_FINISH  			 = 1035; 
	public static final int UPDATE_GOOGLE_DRIVE_FINISH			 = 1036;
	public static final int DOWNLOAD_ONEDRIVE_FINISH			 = 1037;
	
	public static final int FAILED_CONNECT_LOOKUP_SERVER 		 = 1038;
	public static final int SHOW_LOADING_DIALOG                  = 1039;
	/**
	 * Declared among the 1030s but numbered 999, so in value order it sits between SCAN_FINISH at
	 * 998 and UPDATE_USER_LIST at 1000.
	 */
	public static final int ANNOTATION_TOUCH_UP                  = 999;

	/**
	 * The MSG_ codes start a fresh run at 1050 rather than continuing from 1039 and are
	 * consecutive through 1068.
	 */
	public static final int MSG_CONNECT                                 = 1050;
	public static final int MSG_DISCONNECT                              = 1051;
	public static final int MSG_ON_CONNECTION_STATUS_CHANGED            = 1052;
	public static final int MSG_SET_CAST_CONTROL_SELECTED               = 1053;
	public static final int MSG_UPDATE_CAST_CONTROL_STATUS              = 1054;
	public static final int MSG_UPDATE_REMOTE_VIEWER                    = 1055;
	public static final int MSG_NEW_SCANNED_IP_ADDRESS                  = 1056;
	public static final int MSG_GOT_MEETING_ID                          = 1057;
	public static final int MSG_CONNECTION_TIME_OUT                     = 1058;
	public static final int MSG_CONNECTION_FAILED                       = 1059;
	public static final int MSG_RESTART_MIRROR                          = 1060;
	public static final int MSG_GOT_MDNS                                = 1061;
	public static final int MSG_INTERNET_WORK                           = 1062;
	public static final int MSG_INTERNET_NOT_WORK                       = 1063;
	public static final int MSG_ONEDRIVE_AUTHENTICATION_FAIL            = 1064;
	public static final int MSG_GOOGLE_DRIVE_AUTHENTICATION_FAIL        = 1065;
	public static final int MSG_REMOTE_CONTROL_MODDERATOR_AREADY_EXIST  = 1066;
	public static final int MSG_SHOW_REMOTE_CONTROL_DIALOG              = 1067;
	public static final int MSG_DEVICE_NOT_SUPPORT_REMOTE_CONTROL       = 1068;

	/**
	 * With UNKNOWN at -1, the known states occupy 0 to 2, so a test such as state >= 0 separates
	 * known from unknown. PLAY_CMD uses 40 to 42 for similar zoom names, so values from the two
	 * tables are not interchangeable.
	 */
	public final class WINDOW_ZOOM_STATE {
		public static final int UNKNOWN                              = -1;
		public static final int NORMAL_SIZE                          = 0;
		public static final int MIN_SIZE                             = 1;
		public static final int MAX_SIZE                             = 2;
	}
	
    /**
     * Values run 0 to 18 without a gap, then 20 to 22 and 30 to 31; 19 and 23 to 29 are unused.
     * NO_PERMISSION is 10 here but 3 in ERRORCODE, 4 in SESSION_LOCK_UNLOCK_STATUS, 2 in
     * CLIENT_REMOVE_STATUS and 4 in TEACHER_CREDENTIAL_CMD, so the name has to be qualified by its
     * class.
     */
    public final class  ANNOTATION_CMD{
    	public static final int REQUEST              			     = 0;
    	public static final int END                                  = 1;
    	public static final int REQ_APPROVE                          = 2;
    	public static final int REQ_DENY                             = 3;
    	public static final int SCREEN_LOCK                          = 4;
    	public static final int SCREEN_UNLOCK                        = 5;
    	public static final int TURN_ON                              = 6;
    	public static final int TURN_OFF                             = 7;
    	public static final int SHARE                                = 8;
        public static final int SCREENSHOT                           = 9;
    	public static final int NO_PERMISSION                        = 10;
    	public static final int REFRESH                              = 11; 
    	public static final int CURRENT_ANNOTATOR                    = 12; 
    	public static final int LAUNCH_ANNOTATION                    = 13;
    	
    	// annotation control
    	public static final int TERMINATE_ANNOTATION                 = 14;
    	/**
    	 * The four image-ready codes are consecutive, so IMAGE_TYPE_0_READY + n gives the code for
    	 * image type n, for n from 0 to 3; type 2 gives 15 + 2 = 17, IMAGE_TYPE_2_READY.
    	 */
    	public static final int IMAGE_TYPE_0_READY 					 = 15;
    	public static final int IMAGE_TYPE_1_READY 					 = 16;
    	public static final int IMAGE_TYPE_2_READY 					 = 17;
    	public static final int IMAGE_TYPE_3_READY 					 = 18;
    	/**
    	 * IN_USE, AVAILABLE and NOT_AVAILABLE skip 19 and take 20 to 22; FS_CMD has its own
    	 * AVAILABLE at 3.
    	 */
    	public static final int IN_USE          					 = 20;
    	public static final int AVAILABLE       					 = 21;
    	public static final int NOT_AVAILABLE       				 = 22;
    	
    	/**
    	 * The busy and free pair starts a separate group at 30; FS_CMD.BUSY is 2, a different
    	 * number for a similar name.
    	 */
    	public static final int SHARE_SYSTEM_BUSY                    = 30;
    	public static final int SHARE_SYSTEM_FREE                    = 31;
    }
    
    /**
     * Dense codes 0 to 7; the three DRAW_ codes are 5 to 7, so a range test from DRAW_DELETE_ALL
     * to DRAW_REDO picks out exactly those three.
     */
    public final class OP_CMD {
    	public static final int ANNOTATOR                            = 0;
    	public static final int PEN_INFO                             = 1;
    	public static final int POSITION                             = 2;
    	public static final int PRESENTER                            = 3;
    	public static final int SCREEN_IMG                           = 4;
    	public static final int DRAW_DELETE_ALL                      = 5;
    	public static final int DRAW_UNDO                            = 6;
    	public static final int DRAW_REDO                            = 7;
    }
    
    /**
     * Codes cover 4 to 33 with no gaps and no repeats, while 0 to 3 are unused. They are declared
     * out of numeric order (MOVE_OFFSET 22 and CLICK 19 first, MOVE_POSITION 30 after
     * SHUTDOWN_QUERY 29), so a free number is best found by value, starting at 34.
     */
    public final class REMOTE_CONTROLER_CMD {
    	public static final int MOVE_OFFSET                          = 22;
        public static final int CLICK                                = 19;
    	/**
    	 * Command codes 4 and 5 are distinct from VOLUME_MUTE_STATUS values 1 and 0 for the same
    	 * two conditions, so a command value can't stand in for a status value.
    	 */
    	public static final int VOLUME_MUTE                          = 4;
    	public static final int VOLUME_UNMUTE                        = 5;
    	public static final int VOLUME_UP                            = 6;
    	public static final int VOLUME_DOWN                          = 7;
    	/**
    	 * MOVE_UP to MOVE_RIGHT are 8 to 11 in up, down, left, right order; the KEYCODE_DPAD_
    	 * codes use a different order split over two ranges: left 24, right 25, up 32, down 33.
    	 */
    	public static final int MOVE_UP                              = 8;
    	public static final int MOVE_DOWN                            = 9;
    	public static final int MOVE_LEFT                            = 10;
    	public static final int MOVE_RIGHT                           = 11;
    	public static final int APP_LIST                             = 12;
		public static final int HOME_KEY                             = 13;
		public static final int BACK_KEY                             = 14;
    	public static final int SHUTDOWN                             = 15;
    	public static final int INPUT_CHAR                           = 16;
    	public static final int DELETE_CHAR                          = 17;
    	public static final int VOLUME_QUERY_MUTE                    = 18;
    	public static final int SHOW_MOUSE_CURSOR                    = 20;
    	public static final int HIDE_MOUSE_CURSOR                    = 21;
    	public static final int LAUNCH_APP                           = 23;

		public static final int KEYCODE_DPAD_LEFT                    = 24;
		public static final int KEYCODE_DPAD_RIGHT                   = 25;
		public static final int TAB_KEY                              = 26;
		public static final int ENTER_KEY                            = 27;

    	/**
    	 * Same names as SHUTDOWN_STATUS.POWER_ON (0) and SHUTDOWN_STATUS.SHUTDOWN (1) but
    	 * different values: here POWER_ON is 28 and SHUTDOWN is 15.
    	 */
    	public static final int POWER_ON                             = 28;
	  public static final int SHUTDOWN_QUERY                       = 29;
	  public static final int MOVE_POSITION                        = 30;
    	public static final int SCROLL_OFFSET                        = 31;
    	public static final int KEYCODE_DPAD_UP                      = 32;
    	public static final int KEYCODE_DPAD_DOWN                    = 33;
    }

    /**
     * Numbering starts at 1, so 0 is not one of these statuses.
     */
    public final class LAUNCH_APP_STATUS {
    	public static final int NOT_INSTALLED                        = 1;
    	public static final int ALREADY_ON_FOREGROUND                = 2;
    }
    
    public final class SHUTDOWN_STATUS {
    	public static final int POWER_ON                             = 0;
    	public static final int SHUTDOWN                             = 1;
    }
    
    /**
     * Unmute is 0 and mute is 1, so comparing a value with VOLUME_STATUS_MUTE yields a plain muted
     * or not muted flag.
     */
    public final class VOLUME_MUTE_STATUS {
    	public static final int VOLUME_STATUS_UNMUTE                 = 0;
    	public static final int VOLUME_STATUS_MUTE                   = 1;   
    }
    
    /**
     * Grouped by tens: Miracast codes 10 to 18, AirPlay 20 to 28, RVA_HOME 40 to 42 and ESS_CAST
     * 50 to 52, with each IN_USE marker (13, 23) inside its group. The Miracast and AirPlay groups
     * share one layout, so each AirPlay code is its Miracast code plus 10; for example
     * STOP_MIRACAST_FAIL 16 + 10 = 26, STOP_AIRPLAY_FAIL.
     */
    public final class REMOTE_CONTROL_CMD {
    	public static final int STATUS_REQUEST                       = 0;
    	
    	/**
    	 * NORMAL_MODE and NORMAL_MODE_IN_USE sit at 1 and 2, just after STATUS_REQUEST and outside
    	 * the groups of ten.
    	 */
    	public static final int NORMAL_MODE                          = 1;
        public static final int NORMAL_MODE_IN_USE                   = 2;
        public static final int MIRACAST_IN_USE                      = 13;
    	public static final int AIRPLAY_IN_USE                       = 23;
    	
    	public static final int START_MIRACAST                       = 10;
    	public static final int START_MIRACAST_SUCCESS               = 11;
    	public static final int START_MIRACAST_FAIL                  = 12;
    	public static final int STOP_MIRACAST                        = 14;
    	public static final int STOP_MIRACAST_SUCCESS                = 15;
    	public static final int STOP_MIRACAST_FAIL                   = 16;
    	public static final int NO_MIRACAST_FOUND                    = 17;
    	public static final int NO_PERMISION_STOP_MIRACAST           = 18;
    	
    	public static final int START_AIRPLAY                        = 20;
        public static final int START_AIRPLAY_SUCCESS                = 21;
        public static final int START_AIRPLAY_FAIL                   = 22;
        public static final int STOP_AIRPLAY                         = 24;
        public static final int STOP_AIRPLAY_SUCCESS                 = 25;
        public static final int STOP_AIRPLAY_FAIL                    = 26;
        public static final int NO_AIRPLAY_FOUND                     = 27;     
        public static final int NO_PERMISION_STOP_AIRPLAY            = 28;
        
	  	/**
	  	 * ESS_CAST and RVA_HOME use the same start, success, fail triple at bases 50 and 40, so
	  	 * success is base + 1 and fail is base + 2; RVA_HOME_FAIL is 40 + 2 = 42.
	  	 */
	  	public static final int ESS_CAST                             = 50;
	  	public static final int ESS_CAST_SUCCESS                     = 51;
	  	public static final int ESS_CAST_FAIL                        = 52;

	  	public static final int RVA_HOME                             = 40;
	  	public static final int RVA_HOME_SUCCESS                     = 41;
	  	public static final int RVA_HOME_FAIL                        = 42;
    }
    
    /**
     * Codes 0 to 3 pair enable with disable for each mode, while 4 to 7 pair Miracast (even) with
     * AirPlay (odd). The two halves are laid out differently, so no single arithmetic rule maps
     * Miracast codes to AirPlay codes across the table.
     */
    public final class CAST_CMD {
    	public static final int ENABLE_MIRACAST                      = 0;
    	public static final int DISABLE_MIRACAST                     = 1;
    	public static final int ENABLE_AIRPLAY                       = 2;
    	public static final int DISABLE_AIRPLAY                      = 3;
    	public static final int NOT_IN_MIRACAST_MODE                 = 4;
    	public static final int NOT_IN_AIRPLAY_MODE                  = 5;
    	public static final int NOT_SUPPORT_MULTI_USER_ON_MIRACAST   = 6;
    	public static final int NOT_SUPPORT_MULTI_USER_ON_AIRPLAY    = 7;	
    }

    /**
     * Values 0 to 38 are consecutive with no repeats; further blocks sit at 80 to 83, 100 to 105
     * and 124 to 127. Several names recur in CMD with other numbers, for example CM_VIEWER_START
     * is 100 here and 59 in CMD, so a STATE constant can't be matched to a CMD value by name.
     */
    public final class STATE {
    	public static final int RECORD_NEW                           = 0;
        public static final int RECORD_REMOVE                        = 1;

    	public static final int VIEWER_REQUEST                       = 2;
    	public static final int VIEWER_PENDING                       = 3;
    	public static final int VIEWER_DENIED                        = 4;
    	public static final int VIEWER_APPROVED                      = 5;
    	public static final int WAIT_VIEWER_APPROVE                  = 6;
    	public static final int VIEWER_HOLDER                        = 7;
    	public static final int VIEWER_RELEASE                       = 8;
    	public static final int WAIT_VIEWER_RELEASE                  = 9;
    	
    	public static final int MODERATOR_REQUEST                    = 10;
    	public static final int WAIT_MODERATOR_APPROVE               = 11;
    	public static final int MODERATOR_DENIED                     = 12;
    	public static final int MODERATOR_APPROVED                   = 13;
    	public static final int MODERATOR_HOLDER                     = 14;
    	public static final int MODERATOR_RELEASE                    = 15;
    	
    	public static final int MODERATOR_RELEASED                   = 16;
    	
    	public static final int MODERATOR_VIEWER_REQUEST             = 17;
    	public static final int MODERATOR_HOLDER_VIEWER_PENDING      = 18;
    	public static final int MODERATOR_HOLDER_VIEWER_APPROVED     = 19;
    	public static final int MODERATOR_HOLDER_VIEWER_HOLDER       = 20;
    	public static final int MODERATOR_HOLDER_VIEWER_RELEASE      = 21;
    	public static final int MODERATOR_APPROVED_VIEWER_HOLDER     = 22;
    	public static final int MODERATOR_RELEASE_VIEWER_HOLDER      = 23;
    	public static final int MODERATOR_RELEASED_VIEWER_HOLDER     = 24;
    	public static final int WAIT_MODERATOR_VIEWER_APPROVE        = 25;
    	
    	public static final int READY_FOR_DISPLAY_SCREENSHOT         = 26;
    	
    	/**
    	 * VIEWER_HOLDER_1 to _4 are 27 to 30 and MODERATOR_VIEWER_HOLDER_1 to _4 are 31 to 34, so
    	 * slot n is 26 + n or 30 + n for n from 1 to 4; MODERATOR_VIEWER_HOLDER_3 is 30 + 3 = 33.
    	 */
    	public static final int VIEWER_HOLDER_1                      = 27;
        public static final int VIEWER_HOLDER_2                      = 28;
        public static final int VIEWER_HOLDER_3                      = 29;
        public static final int VIEWER_HOLDER_4                      = 30;
    	
    	public static final int MODERATOR_VIEWER_HOLDER_1           = 31;
        public static final int MODERATOR_VIEWER_HOLDER_2           = 32;
        public static final int MODERATOR_VIEWER_HOLDER_3           = 33;
        public static final int MODERATOR_VIEWER_HOLDER_4           = 34;
        
        public static final int VIEWER_REQUEST_PENDING                = 35;
        public static final int MODERATOR_REQUEST_PENDING                = 36;
        
        public static final int VIEWER_HOLDER_VIDEO_PLAYER                = 37;
	    public static final int VIEWER_PENDING_VIDEO_PLAYER                = 38;
    	
    	/**
    	 * The CM_VIEWER_ codes form two triples, start at 100 to 102 and stop at 103 to 105, each
    	 * ordered as the command, its -ING form and its -ED form.
    	 */
    	public static final int CM_VIEWER_START                      = 100;
		public static final int CM_VIEWER_STARTING                   = 101;
		public static final int CM_VIEWER_STARTED                    = 102;
		public static final int CM_VIEWER_STOP                       = 103;
		public static final int CM_VIEWER_STOPPING                   = 104;
		public static final int CM_VIEWER_STOPPED                    = 105;
		
		/**
		 * Shares 124 and its name with CMD.CM_CONNECTION_REQUEST, but the next numbers differ:
		 * here 125 is CM_CONNECTION_APPROVAL and 126 is CM_VERSION_NOT_SUPPORTED, while CMD puts
		 * approval at 126 and CM_STATUS at 125. CM_INVALID_CMD is 127 in both.
		 */
		public static final int CM_CONNECTION_REQUEST                = 124;
		public static final int CM_CONNECTION_APPROVAL               = 125;
		public static final int CM_VERSION_NOT_SUPPORTED             = 126;
		public static final int CM_INVALID_CMD                       = 127;
		
		/**
		 * Declared after the 124 block but numbered 80 to 83, below the CM_VIEWER_ codes.
		 */
		public static final int GET_ACTIVE_USER_NAME                 = 80;
		public static final int GET_MODERATOR_NAME                   = 81;
		public static final int VIEWER_IS_ONLINE                     = 82;
		public static final int MENU_IS_ONLINE                       = 83;
		
	}
    
    /**
     * Runs 0 to 19 with 11 unused, and 0 is NODEFINE. CLIENTTYPE repeats 0 to 10 with the same
     * names and numbers, so values from either table agree for those types, but only this table
     * has 12 to 19.
     */
    public final class CLIENT_TYPE{
    	public static final int NODEFINE = 0;
    	public static final int VIEWER   = 1; 
		public static final int MENU     = 2;  
		public static final int DSA      = 3;
		public static final int TABLET   = 4;  
		public static final int AIRPLAY  = 5;   
		public static final int GOOGLE_CAST= 6;
		public static final int HDMI_IN  = 7;
		public static final int RVA      = 8;
		public static final int NTLIVESCREEN = 9;
		public static final int NTLIVERECEIVER = 10;  
		public static final int NOVOPRESENTER = 12;  
		public static final int CONNECT_APP = 13;
		public static final int CHROMEBOOK_DSA = 14;
        public static final int NT_REFLECTOR = 15;
        public static final int NT_AIRVOTE = 16;
        public static final int NT_MINUTES = 17;  
        public static final int RDM = 18; 
		/**
		 * Client-type numbers differ from OS_DEV_TYPE numbers for like names: MIRACAST is 19 here
		 * but OS_DEV_TYPE.OS_MIRACAST is 23, and AIRPLAY is 5 here but OS_AIRPLAY is 12.
		 */
		public static final int MIRACAST = 19;
    }

    /**
     * SUCCESS is 0 and FAIL is 1, and most later pairs put success on the even number, but
     * MODERATOR_REQUEST_FAIL is 4 and MODERATOR_REQUEST_SUCCESS is 5, so success can't be read
     * from parity.
     */
    public final class STATUSCODE {
		public static final int SUCCESS                              = 0;
		public static final int FAIL                                 = 1;
		public static final int UPLOAD_GROUP_FILE_SUCCESS            = 2;
		/**
		 * This is 3; ERRORCODE.UPLOAD_GROUP_FILE_FAIL, with the same name, is 9.
		 */
		public static final int UPLOAD_GROUP_FILE_FAIL               = 3;
		public static final int MODERATOR_REQUEST_FAIL               = 4;
		public static final int MODERATOR_REQUEST_SUCCESS            = 5;
		public static final int REMOVE_GROUP_SUCCESS                 = 6;
		public static final int REMOVE_GROUP_FAIL                    = 7;
		public static final int SET_SETTINGS_PASSWD_SUCCESS          = 8;
		public static final int SET_SETTINGS_PASSWD_FAIL             = 9;
		public static final int UPLOAD_VOTING_DATA_SUCCESS           = 10;
		public static final int UPLOAD_VOTING_DATA_FAIL              = 11;
    	public static final int CONNECTION_FAIL_SESSION_LOCKED		 = 12;
    }
    
    /**
     * NODEFINE is declared last but is still 0; each constant here equals the same-named one in
     * CLIENT_TYPE.
     */
    public final class CLIENTTYPE {
    	public static final int VIEWER   = 1; 
		public static final int MENU     = 2;  
		public static final int DSA      = 3;
		public static final int TABLET   = 4;  
		public static final int AIRPLAY  = 5;   
		public static final int GOOGLE_CAST= 6;
		public static final int HDMI_IN  = 7;
		public static final int RVA      = 8;   
		public static final int NTLIVESCREEN = 9;
		public static final int NTLIVERECEIVER = 10;   
		public static final int NODEFINE = 0; 
    }
		
   /**
    * Runs 0 to 16 with 12 unused. UNKNOWN_ERROR takes 0, so a zero here means an unknown error,
    * whereas in STATUSCODE a zero means SUCCESS.
    */
   public final class ERRORCODE {
		public static final int UNKNOWN_ERROR                        = 0;
		public static final int PIN_INVALID                          = 1;
		public static final int NOT_READY                            = 2;
		public static final int NO_PERMISSION                        = 3;
		public static final int NOT_FOUND                            = 4;
		public static final int SERVER_BUSY                          = 5; 
		public static final int SERVER_NOT_FOUND                     = 6;
		public static final int RVA_IS_LATEST                        = 7;
		public static final int UNKNOWN_LANGUAGE_CODE = 8;
		public static final int UPLOAD_GROUP_FILE_FAIL = 9;
		public static final int NAME_NOT_IN_GROUP = 10;
		public static final int DUPLICATED_NAME_IN_GROUP = 11;
		public static final int REACH_MAX_NUMBER_USERS = 13;
		public static final int NOVOCAST_REACH_MAX_NUMBER_USERS = 14;
		public static final int LAUNCH_NOT_SUPPORTED = 15;
		public static final int NOT_IN_PRESENTATION_MODE = 16;
    }
   
   /**
    * Dense codes 0 to 6; BUSY and AVAILABLE are 2 and 3 here, unlike ANNOTATION_CMD.AVAILABLE at
    * 21.
    */
   public final class FS_CMD {
		public static final int UPLOAD               = 0;
		public static final int DOWNLOAD              = 1;
		public static final int BUSY                 = 2;
		public static final int AVAILABLE            = 3;
		public static final int STATUS               = 4;
		public static final int PROGRESS             = 5;
		public static final int CANCEL               = 6;
    }
    
    /**
     * Main command numbers run up to 127 with gaps at 37, 40, 41, 43 to 55, 73, 79, 80, 88 to 93,
     * 99, 102, 113 and 120, and declaration order doesn't follow the numbers. Apart from the
     * voting sub-commands, no two share a value, so a new code must be checked against the whole
     * class, not just its neighbours.
     */
    public final class CMD {
    	public static final int KEEP_ALIVE                        = 0;
    	public static final int REMOVE_REQUEST                    = 1;
    	public static final int VIEWER_REQUEST                    = 2;
    	public static final int VIEWER_DENIED                     = 3;
    	public static final int VIEWER_APPROVED                   = 4;
    	public static final int VIEWER_STARTED                    = 5;
    	public static final int VIEWER_RELEASE                    = 6;
    	public static final int VIEWER_RELEASED                   = 7;
    	
    	public static final int MODERATOR_REQUEST                 = 8;
    	public static final int MODERATOR_DENIED                  = 9;
    	public static final int MODERATOR_APPROVED                = 10;
    	public static final int MODERATOR_RELEASE                 = 11;
    	public static final int MODERATOR_RELEASED                = 12;
    	
    	public static final int MODERATOR_VIEWER_REQUEST          = 13;
    	public static final int MODERATOR_VIEWER_PENDING          = 14;
    	public static final int MODERATOR_VIEWER_APPROVED         = 15;
    	public static final int MODERATOR_VIEWER_STARTED          = 16;
    	public static final int MODERATOR_VIEWER_RELEASE          = 17;
    	public static final int MODERATOR_VIEWER_RELEASED         = 18;
    	public static final int MODERATOR_VIEWER_STATE_CHANGE     = 19;
    	
    	public static final int VIEWER_DATA_CONNECTION_FAILURE    = 20;
    	public static final int STREAMING_START                   = 21;
    	public static final int STREAMING_STARTED                 = 22;
    	public static final int MODERATOR_BROADCAST_REQUEST       = 23;
    	public static final int MODERATOR_BROADCAST_APPROVED      = 24;
    	public static final int NOT_READY_FOR_DISPLAY             = 25;
		public static final int READY_FOR_DISPLAY                 = 26;
		public static final int SCREENSHOT_REQUEST                = 27;
		public static final int SCREENSHOT_RESPONSE               = 28;
		public static final int SPLIT_SCREEN_READY                = 29;
		public static final int FULL_SCREEN_READY                 = 30;
		public static final int CLIENT_STATUS_REFRESH             = 31;
		public static final int REQUEST_CANCELLED                 = 32;
    	public static final int REQUEST_SESSION_END               = 33;
    	public static final int SCREEN_LOCK_UNLOCK                = 34;
    	public static final int SESSION_LOCK_UNLOCK               = 35;
    	public static final int CLIENT_REMOVE                     = 36;
    	public static final int SESSION_CLIENT_STATUS_REFRESH     = 38;
    	public static final int SET_DEVICE_IDLE                   = 39;
    	public static final int MEETING_ID                        = 42;
    	
    	public static final int FEATURE_LIST                      = 84;
    	public static final int WINDOW_ZOOM                       = 85;
    	public static final int MIRRORING_PERMISION               = 86;
    	
    	public static final int REMOTE_CONTROLER                  = 87;
    	
    	/**
    	 * The four CM_ connection codes fill 124 to 127 in the order request 124, approval 126,
    	 * status 125, invalid 127.
    	 */
    	public static final int CM_CONNECTION_REQUEST             = 124;
    	public static final int CM_CONNECTION_APPROVAL            = 126;
        public static final int CM_STATUS				          = 125;
    	public static final int CM_INVALID_CMD                    = 127;
    	
    	/**
    	 * The CM_VIEWER_ commands run 57 to 65, next to STOP_PRESENTATION at 56, and continue
    	 * without a gap through the audio and PIN codes up to 72; unlike STATE's 100 to 105, they
    	 * include pause, resume and user-terminate steps.
    	 */
    	public static final int CM_VIEWER_PAUSE                   = 57;
    	public static final int CM_VIEWER_RESUME                  = 58;
    	public static final int CM_VIEWER_START                   = 59;
    	public static final int CM_VIEWER_STARTED                 = 60;
    	public static final int CM_VIEWER_STOP                    = 61;
    	public static final int CM_VIEWER_STOPPED                 = 62;
    	public static final int CM_VIEWER_USER_TERMINATE          = 63;
    	public static final int CM_VIEWER_USER_TERMINATED         = 64;
		public static final int CM_VIEWER_STREAMING_FAILED        = 65;
		public static final int AUDIO_STREAMING_ENABLE            = 66;
		public static final int AUDIO_STREAMING_DISABLE           = 67;
		public static final int PIN_REQUIRED                      = 68;
		public static final int PIN_NOT_REQUIRED                  = 69;
		public static final int SCREEN_RESOLUTION                 = 70;
		public static final int NETWORK_MODE                      = 71;
		public static final int PIN_VALUE                         = 72;
		public static final int STOP_PRESENTATION                 = 56;
		public static final int ANDROID_MIRRORING                 = 83;
		public static final int RESPONDER                         = 96;
		public static final int BROADCAST_MSG                     = 95;
		public static final int NVC_EDITION_STRING                = 94;
		/**
		 * REMOTE_CONTROL (100) and REMOTE_CONTROLER (87) are two separate command numbers with
		 * near-identical names, so check the number when choosing one.
		 */
		public static final int REMOTE_CONTROL                    = 100;
		public static final int MIRACAST_AIRPLAY_SETUP            = 101;
		public static final int URL_SHARING                       = 98;
		public static final int ANNOTATION                        = 97;
		public static final int PLAY_VIDEO                        = 74;
		public static final int PLAY_YOUTUBE                      = 75;
		public static final int STREAMING_PLAY_TIME_UPDATE        = 77;
		public static final int YOUTUBE_HTTP_STREAMING_SETUP      = 76;
		public static final int MIRACAST_GOOGLECAST      		  = 81;
		public static final int H264_VIDEO_CLIENT				  = 82;
		
		/**
		 * POLLING_VOTING is 108 and POLLING_VOTING_V2 is 105; UPLOAD_GROUP_DATA is 109 and
		 * UPLOAD_GROUP_DATA_V2 is 104, so the V2 numbers are lower and version can't be told from
		 * size.
		 */
		public static final int POLLING_VOTING                     = 108;
		public static final int POLLING_VOTING_V2                  = 105;
		public static final int REQUEST_TEACHER_PRIORITY           = 103;
		public static final int UPLOAD_GROUP_DATA_V2               = 104;
		public static final int PREVIEW_DATA                       = 106;
		public static final int FILE_SHARING_DATA                  = 107;
		public static final int UPLOAD_GROUP_DATA                  = 109;
		
		// voting sub-commands
		public static final int VOTING_REQUEST                     = 0;
		public static final int VOTING_RESPONSE                    = 1;
		public static final int VOTING_STOP                        = 2;
		public static final int VOTING_EX_REQUEST                  = 3;
		public static final int VOTING_EX_RESPONSE                 = 4;

		/**
		 * The second voting set skips 5 to 8 and runs 9 to 12 in send question, send answer,
		 * receive answer, show answer order.
		 */
		public static final int VOTING_SEND_QUESTION               = 9;
		public static final int VOTING_SEND_ANSWER                 = 10;
		public static final int VOTING_RECEIVE_ANSWER              = 11;
		public static final int VOTING_SHOW_ANSWER                 = 12;
		
		/**
		 * RVA_ENTERPRISE_V2 at 110 comes below RVA_EDUCATION at 111, and 113 is skipped between
		 * QR_CODE_IMAGE and DISPLAY_SETTING.
		 */
		public static final int RVA_EDUCATION                      = 111;
		public static final int RVA_ENTERPRISE_V2                  = 110;
		public static final int QR_CODE_IMAGE                      = 112;		
		public static final int DISPLAY_SETTING                    = 114;
		public static final int DISPLAY_LANGUAGE                   = 115;
		public static final int RVA_VERSION                        = 116;
		public static final int BSP_VERSION                        = 117;
		public static final int NVC_MODEL                          = 118;
		public static final int DEVICE_NAME                        = 119;
		/**
		 * Placed among the 110s but numbered 78, right after the video codes 74 to 77.
		 */
		public static final int CONNECT_SESSION_INFO                    		= 78;
		/**
		 * CM_RESET_RVA 121, CM_RESET_DEVICE 122 and CM_RECONNECTION_ALLOWED 123 sit just below the
		 * CM_ connection block at 124 to 127.
		 */
		public static final int CM_RESET_DEVICE = 122;
		public static final int CM_RESET_RVA = 121;
		public static final int CM_RECONNECTION_ALLOWED = 123;
	}
    
    /**
     * Playback actions take 0 to 8 and status and error codes follow from 9; 11 and 12 are unused,
     * NOT_SEEKABLE is 13 ahead of the error run 14 to 20, and the zoom codes jump to 40 to 42.
     */
    public final class PLAY_CMD {
  	  public static final int START                     = 0;
  	  public static final int PLAY                      = 1;
  	  public static final int PAUSE                     = 2;
  	  public static final int RESUME                    = 3;
  	  public static final int FORWARD                   = 4;
  	  public static final int REVERSE                   = 5;
  	  public static final int EXIT                      = 6;
  	  public static final int FAST_FORWARD              = 7;
  	  public static final int FAST_REVERSE              = 8;
  	  
  	  public static final int UNKNOWN_ERROR                      = 9;
  	  public static final int READY_TO_SHOW                      = 10;
  	  public static final int ERROR_NO_NETWORK_CONNECTED         = 14;
  	  public static final int ERROR_PLAYBACK_ERROR               = 15;
  	  public static final int ERROR_NOT_STREAMING_URL            = 16;
  	  public static final int ERROR_UNREACHABLE_URL              = 17;
  	  public static final int REACH_PLAYER_NUMBER_LIMIT          = 18;
  	  public static final int NTCASVAS_IS_IN_BACKGROUND          = 19;
  	  public static final int ERROR_YOUTUBE_NOT_INSTALLED        = 20;
      public static final int NOT_SEEKABLE                       = 13;
      /**
       * The order matches WINDOW_ZOOM_STATE shifted by 40: NORMAL_SIZE 0 + 40 = 40, MIN_SIZE 1 +
       * 40 = 41, MAX_SIZE 2 + 40 = 42, WINDOW_ZOOM_FULL_SCREEN.
       */
      public static final int WINDOW_ZOOM_NORMAL                 = 40;
      public static final int WINDOW_ZOOM_MIN                    = 41;
      public static final int WINDOW_ZOOM_FULL_SCREEN            = 42;
    }
    
    /**
     * Numbering starts at 1, so 0 is not a device type here, unlike CLIENT_TYPE where 0 is
     * NODEFINE.
     */
    public final class OS_DEV_TYPE {
  	  public static final int OS_WINDOWS_PC = 1;
  	  public static final int OS_MAC_PC     = 2;
  	  public static final int OS_LINUX_PC   = 3;
  	  public static final int OS_UNIX_PC    = 4;
  	  public static final int OS_ANDROID_TABLET = 5;
  	  public static final int OS_ANDROID_PHONE  = 6;
  	  public static final int OS_IOS_IPAD   = 7;
  	  public static final int OS_IOS_PHONE  = 8;
  	  public static final int OS_CHROME_PC  = 9;
  	  public static final int OS_CHROME_APP_ON_WIN = 10;
  	  public static final int OS_CHROME_APP_ON_MAC = 11;
  	  public static final int OS_AIRPLAY    = 12;
  	  public static final int OS_GOOGLE_CAST = 13;
  	  public static final int OS_HDMI_IN     = 14;
  	  /**
  	   * The _LITE codes 15 to 22 don't keep the base order: Windows 1 maps to 15 and Mac 2 to 16,
  	   * but iPad 7 maps to 17 and Linux 3 to 21, so a lookup, not an offset, turns a base code
  	   * into its LITE form.
  	   */
  	  public static final int OS_WINDOWS_PC_LITE     = 15;
  	  public static final int OS_MAC_PC_LITE     = 16;
  	  public static final int OS_IOS_IPAD_LITE = 17;
  	  public static final int OS_IOS_PHONE_LITE = 18;
  	  public static final int OS_ANDROID_TABLET_LITE = 19;
  	  public static final int OS_ANDROID_PHONE_LITE = 20;
  	  public static final int OS_LINUX_PC_LITE   = 21;
  	  public static final int OS_UNIX_PC_LITE = 22;
  	  public static final int OS_MIRACAST = 23;
  	  public static final int OS_ANDROID_RVA = 24;
  	  public static final int OS_ANDROID_NTLIVESCREEN = 25;
  	  public static final int OS_ANDROID_NTLIVERECEIVER = 26;
  	  public static final int OS_OLD_AIRPLAY = 27;
  	  
  	  /**
  	   * Each _STUDENT code equals STUDENT plus the base code for the same platform, so
  	   * OS_WINDOWS_PC 1 gives 50 + 1 = 51 and OS_IOS_PHONE 8 gives 58; subtracting STUDENT from 51
  	   * to 58 gives the base back.
  	   */
  	  public static final int STUDENT = 50;
  	  public static final int OS_WINDOWS_PC_STUDENT = 51;
  	  public static final int OS_MAC_PC_STUDENT     = 52;
  	  public static final int OS_LINUX_PC_STUDENT   = 53;
  	  public static final int OS_UNIX_PC_STUDENT    = 54;
  	  public static final int OS_ANDROID_TABLET_STUDENT = 55;
  	  public static final int OS_ANDROID_PHONE_STUDENT  = 56;
  	  public static final int OS_IOS_IPAD_STUDENT   = 57;
  	  public static final int OS_IOS_PHONE_STUDENT  = 58;
    }   
  
	/**
	 * Codes 0 to 3 pair a request with its success (create 0 and 1, remove 2 and 3); 4 to 6 are
	 * outcomes with no matching request, and NO_PERMISSION here is 4.
	 */
	public final class SESSION_LOCK_UNLOCK_STATUS {
		public static final int REQUEST_TO_CREATE_SESSION = 0;
		public static final int CREATE_SESSION_SUCCESS    = 1;
		public static final int REQUEST_TO_REMOVE_SESSION = 2;
		public static final int REMOVE_SESSION_SUCCESS    = 3;
		public static final int NO_PERMISSION = 4;
		public static final int SESSION_LOCKED = 5;
		public static final int SESSION_IS_OPEN = 6;
		
	}
	
	/**
	 * Same request-then-success shape as the first pair in SESSION_LOCK_UNLOCK_STATUS, with
	 * NO_PERMISSION at 2 instead of 4.
	 */
	public final class CLIENT_REMOVE_STATUS {
		public static final int REQUEST_TO_REMOVE_CLIENT = 0;
		public static final int REMOVE_CLIENT_SUCCESS    = 1;
		public static final int NO_PERMISSION            = 2;
	}
	
	/**
	 * PASSWORD_CORRECT is 0, so a zero value means login success and a nonzero value means one of
	 * the other outcomes.
	 */
	public final class TEACHER_CREDENTIAL_CMD {
  		public static final int PASSWORD_CORRECT       =0; //Teacher login success
  		public static final int PASSWORD_INCORRECT     =1; //Teacher login fail
  		/**
  		 * REQUEST sits at 2, between the two login results and PASSWORD_CHECK_ONLY.
  		 */
  		public static final int REQUEST                =2;
  		public static final int PASSWORD_CHECK_ONLY    =3; //Only check password
  		public static final int NO_PERMISSION           =4; //No permission
  		public static final int NO_PERMISSION_VOTING_ON =5; //No permission due to Voting on
  		public static final int NO_PERMISSION_TEACHER_ON=6; //No permission due to some client has teacher mode
		/**
		 * Follows the three NO_PERMISSION variants 4 to 6 at 7 and carries no inline note.
		 */
		public static final int PASSWORD_CHECK_UNAVAILABLE  =7;
		
  	}

	/**
	 * SUCCESS 0 and FAIL 1 match STATUSCODE, but UNKNOWN_ERROR is 3 here, 0 in ERRORCODE and 9 in
	 * PLAY_CMD.
	 */
	public final class SET_DEVICE_IDLE_STATUS_CODE {
		public static final int SUCCESS                                 =0;
		public static final int FAIL                                    =1;
		public static final int SET_IDLE_NOT_ALLOWED_WITH_ONLINE_USERS  =2;
		public static final int UNKNOWN_ERROR                           =3;
		/**
		 * DEVICE_IS_IN_SLEEP and DEVICE_IS_WAKE follow UNKNOWN_ERROR at 4 and 5, after the outcome
		 * codes 0 to 3.
		 */
		public static final int DEVICE_IS_IN_SLEEP						=4;
		public static final int DEVICE_IS_WAKE							=5;
	}
}
