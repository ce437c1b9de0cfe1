/*
 * Shows a full-screen dialog listing the session's users from the shared CommTask, with a
 * projection area where a permitted user can drag a list entry into a slot or drag a projected
 * entry to another slot. Each drop sends command 2 with a user id and a 1-based slot. Long-click
 * handlers record m_start_tag, m_selected_id and the dragged record. onDrag, registered on
 * m_project_layout, turns pointer positions into m_insert_position while moving the other slots'
 * labels as a preview, then edits m_project_users on drop. updateProjectLayout draws whatever
 * m_project_users holds, so callers normally run updateProjectUsers first. A popup menu and small
 * dialogs cover sorting, session lock, the moderator role, ending the session, and saving or
 * loading user groups as XML files in GROUP_FOLDER.
 */
package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.adapter.GroupAdapter;
import com.obnebex.novovueapp.adapter.UserListAdapter;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.ProjectObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as the drag listener of m_project_layout, so every drag event over the projection area
 * arrives in onDrag, whether the drag began in the user list or on a projected label. Most of its
 * fields hold view references or drag state that the long-click handlers write and onDrag reads
 * later.
 */
public class UserlistDialog extends Dialog implements View.OnDragListener{

    /**
     * Play/pause button states; updateProjectstatus stores one of these in m_project_icon each
     * time it picks the matching drawable for m_img_project_play_pause_connect.
     */
    public static final int PROJECT_ICON_CONNECT = 1;
    public static final int PROJECT_ICON_PAUSE = 2;
    public static final int PROJECT_ICON_PLAY = 3;

    /**
     * Starts as PROJECT_ICON_CONNECT and is only reassigned inside updateProjectstatus, alongside
     * the image resource it sets.
     */
    private int m_project_icon = PROJECT_ICON_CONNECT;
    /**
     * Filter values for updateUserList: ALL shows the group record list, ONLINE the onLineUsers
     * list and OFFLINE the offLineUsers list, but only in group mode (edition 4 or a locked
     * session); otherwise the full client list is shown whatever the value.
     */
    public static final int ALL = 1;
    public static final int ONLINE = 2;
    public static final int OFFLINE = 3;
    /**
     * Built once, when the class loads, from the external storage directory; showAddGroupDialog
     * writes saved groups here and showSelectGroupDialog lists the files here whose names end in
     * ".xml" in any letter case.
     */
    public static final String GROUP_FOLDER = Environment.getExternalStorageDirectory()
            + File.separator + "NovoVueApp" + File.separator + "UserGroups";

    /**
     * These tag strings match the literals "layout 0" to "layout 3" that updateProjectLayout puts
     * on the slot views and that startDrag and onDrag compare against, so any change must be made
     * in every one of those places.
     */
    static final String LAYOUT_0 = "layout 0";
    static final String LAYOUT_1 = "layout 1";
    static final String LAYOUT_2 = "layout 2";
    static final String LAYOUT_3 = "layout 3";

    /**
     * Current filter, written by updateUserList and returned by getShowType; it starts as ALL.
     */
    int m_show_type = ALL;
    private static final String LOG_TAG = "UserlistDialog";
    /**
     * Tag set on m_project_layout in onCreate; onDrag compares a view's tag with it to tell when
     * the drag enters or leaves the projection area.
     */
    final String PROJECT_LAYOUT = "project_layout";
    final String LAYOUT = "layout";
    /**
     * Group name shown by updateGroup; set in onCreate only when the activity returns a non-empty
     * name, by the upload thread in uploadXML, and by setGroupName, so it stays null until one of
     * these runs.
     */
    private String group_name_value;

    /**
     * Rebuilt on every updateUserList and shared by both the list and the grid; the list
     * long-click reads records from it by position, so positions always refer to the list the
     * adapter was built with.
     */
    private UserListAdapter mUserListAdapter;

    /**
     * These views live inside the popup inflated by initMenu, not in the dialog's layout; showMenu
     * re-runs the update* methods each time to decide which items are visible.
     */
    private LinearLayout m_menu_sort_layout;
    private LinearLayout m_menu_screenshot_layout;
    private LinearLayout m_menu_choose_group_layout;
    private LinearLayout m_menu_save_group_layout;
    private LinearLayout m_menu_lock_session_layout;
    private FrameLayout m_menu_lock_unlock_session_layout;
    private LinearLayout m_menu_unlock_session_layout;
    private LinearLayout m_menu_send_screen_layout;
    private LinearLayout m_menu_terminate_session_layout;
    private LinearLayout m_menu_lock_mobile_layout;
    private LinearLayout m_menu_unlock_mobile_layout;

    /**
     * Moderator controls in the title bar; updateToggleButtonBeModerator and its boolean overload
     * set their state, colour and text.
     */
    private ToggleButton mToggleButtonBeModerator;
    private TextView m_text_be_moderator;
    private LinearLayout m_linearlayout_ungroup;
    private LinearLayout m_linearlayout_group_title;
    private LinearLayout m_linearlayout_group_name;
    private TextView m_text_lock_session;
    private ImageView m_img_lock_session;
    private LinearLayout m_linearlayout_lock_session;

    /**
     * Users shown in the projection area, where the list index is the slot: 0 top left, 1 top
     * right, 2 bottom left (bottom centre with three users), 3 bottom right. updateProjectUsers
     * refills it from CommTask, and ACTION_DROP reorders or extends it before redrawing.
     */
    private ArrayList<ProjectObject> m_project_users = new ArrayList<>();
    private FrameLayout m_project_layout;
    private FrameLayout m_names_layout;
    /**
     * Slot views built by updateProjectLayout, four entries each. Only the first n entries are
     * rebuilt for n users; later entries keep any views from an earlier, larger layout, which is
     * why initProjectionUserOnClick checks each entry for null rather than using the user count.
     */
    private FrameLayout[] m_project_frames = new FrameLayout[4];
    private TextView[] m_project_text = new TextView[4];
    /**
     * Labels for the presenter view used when the drag-and-drop projection area is not supported;
     * show_presenter0 belongs to one_layout and the other four to four_layout.
     */
    private TextView show_presenter1;
    private TextView show_presenter2;
    private TextView show_presenter3;
    private TextView show_presenter4;
    private TextView show_presenter0;
    private RelativeLayout one_layout;
    private LinearLayout four_layout;
    /**
     * Title-bar action icons; updateProjectstatus decides which are visible, and the downloading
     * and uploading icons are shown and animated by the show/hide methods near the end of the
     * class.
     */
    private ImageView m_img_project_play_pause_connect;
    private ImageView m_img_project_full;
    private ImageView m_img_project_window_reset;
    private ImageView m_img_downloading_icon;
    private ImageView m_img_uploading_icon;

    private ImageView m_img_back;
    private ImageView m_img_menu;
    private PopupWindow m_menu_sort_window;
    private PopupWindow m_menu_window;
    /**
     * Set to this in onCreate so the anonymous click listeners can dismiss the dialog.
     */
    private UserlistDialog mDialog;
    /**
     * Set only by the one-argument constructor, by casting the context; almost every method calls
     * into it for resources, dialogs, host checks and its handler.
     */
    private FileExplorerActivity mActivity;
    private ListView m_userlist;
    private GridView m_usergrid;
    private View m_black_line;
    private View m_root_layout;
    private TextView m_text_user;
    private TextView m_text_all;
    private TextView m_text_online;
    private TextView m_text_offline;
    private TextView m_text_group_name;
    private RelativeLayout m_title_layout;
    private TextView m_text_project_screen;
    private Dialog dialog_select_group;
    private RelativeLayout m_relativelayout_group;
    /**
     * Device id of the user being dragged or tapped; the list long-click and the projection label
     * handlers set it, and ACTION_DROP sends it with command 2.
     */
    private int m_selected_id;
    /**
     * Zero-based target slot, worked out from the pointer position in ACTION_DRAG_LOCATION and
     * reset to 0 when a list drag starts; ACTION_DROP uses it to edit m_project_users and sends it
     * plus one.
     */
    private int m_insert_position;
    /**
     * Identifies where the current drag began: "user_list" followed by the list position for list
     * drags, or "layout 0" to "layout 3" for projected labels. onDrag branches on
     * contains("layout") and contains("user_list").
     */
    private String m_start_tag;
    private View m_dragging_view;
    /**
     * Set false whenever a drag starts and true by updateUserList, which rebuilds the views a
     * running drag refers to; while true, location events are ignored and a drop that began on a
     * projected label only redraws.
     */
    private boolean m_cancel_drag;
    /**
     * Orientation captured once in onCreate; it decides the projection area size and whether
     * NTCanvas sessions use the grid, both here and in updateUserList.
     */
    private int mOrientation;
    private String m_drag_list_name;
    /**
     * The list entry being dragged, kept for ACTION_DROP, which checks its state before showing
     * the waiting dialog; m_drag_project_object is the ProjectObject inserted into m_project_users
     * on drop.
     */
    private ClientRecord m_drag_record;
    private ProjectObject m_drag_project_object;
    /**
     * True after a drag leaves m_project_layout and false after it re-enters; ACTION_DRAG_ENDED
     * redraws the area only when it is true, which puts back labels that the location preview had
     * moved.
     */
    private boolean m_exit_project_layout;
    /**
     * Path of the last group file handed to uploadXML; choosing the same file again does nothing
     * until updateUserList resets it to "" outside group mode.
     */
    private String previous_xml_file = "";
    /**
     * Frame animations started by showDownloadingIcon and showUploadingIcon; the hide methods stop
     * them when set.
     */
    private AnimationDrawable m_img_downloading_icon_animation;
    private AnimationDrawable m_img_uploading_icon_animation;

    /**
     * Unlike the one-argument constructor, this one does not assign mActivity, which onCreate and
     * nearly every other method read.
     */
    public UserlistDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Uses the full_screen_dialog style and casts the context to FileExplorerActivity, so the
     * context must be that activity or a ClassCastException is thrown here.
     */
    public UserlistDialog(Context context) {
        super(context, R.style.full_screen_dialog);
        mActivity = (FileExplorerActivity) context;
    }

    /**
     * Builds the whole screen in a fixed order: the popup menu first, because later steps change
     * the visibility of its items; the projection area's size before the first
     * updateProjectUsers/updateProjectLayout pair, because slot margins are computed from that
     * size; then the list, group, moderator and lock controls, with updateToggleButtonBeModerator
     * and updateLockSession last, so that they start from the current CommTask state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialog = this;
        setContentView(R.layout.dialog_userlist);

        // Makes the dialog window fill the screen in both directions; the root view is then sized
        // explicitly from the activity's screen size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The CommTask singleton is fetched before any listener or update method that reads
        // m_commTask can run.
        m_commTask = CommTask.getInstance();

        m_root_layout = findViewById(R.id.root_layout);

        // This local shadows the field; only a non-null, non-empty name is copied, so the field
        // keeps its previous value (null at first) otherwise.
        String group_name_value = mActivity.getGroupName();

        if(group_name_value != null && group_name_value.length() > 0){
            this.group_name_value = group_name_value;
        }

        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(mActivity.getScreenWidth(), mActivity.getScreenHeight());
        m_root_layout.setLayoutParams(layout_params);

        m_img_menu = (ImageView) findViewById(R.id.img_menu);
        m_img_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        // Must run before updateToggleButtonBeModerator and updateLockSession at the end of
        // onCreate, since both set visibility on menu layouts that initMenu creates.
        initMenu();

        m_text_user = (TextView) findViewById(R.id.text_user);

        m_img_back = (ImageView) findViewById(R.id.img_back);
        m_img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // The play/pause/connect icon only forwards to the activity; its image and visibility are
        // managed by updateProjectstatus.
        m_img_project_play_pause_connect = (ImageView) findViewById(R.id.img_project_play_pause_connect);
        m_img_project_play_pause_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.clickProjectPlayPauseConnect();
            }
        });

        m_img_project_full = (ImageView) findViewById(R.id.img_project_full);
        m_img_project_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.clickProjectFull();
            }
        });

        m_img_project_window_reset = (ImageView) findViewById(R.id.img_project_window_reset);
        m_img_project_window_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends command 85 with this device's own user id and 0; the reset icon is shown
                // only when updateProjectstatus sees window status 1 or 2.
                int userID = m_commTask.getMyUserID();
                m_commTask.sendCmdToConnectionMgr(85, userID, 0);
            }
        });

        m_img_downloading_icon = (ImageView) findViewById(R.id.img_downloading_icon);
        m_img_uploading_icon = (ImageView) findViewById(R.id.img_uploading_icon);

        m_img_downloading_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showDownloadListDialog();
            }
        });

        m_img_uploading_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showUploadingProgressDialog();
            }
        });

        m_project_layout = (FrameLayout) findViewById(R.id.project_layout);
        m_names_layout = (FrameLayout) findViewById(R.id.names_layout);
        show_presenter1 = (TextView) findViewById(R.id.show_presenter1);
        show_presenter2 = (TextView) findViewById(R.id.show_presenter2);
        show_presenter3= (TextView) findViewById(R.id.show_presenter3);
        show_presenter4 = (TextView) findViewById(R.id.show_presenter4);
        one_layout = (RelativeLayout) findViewById(R.id.one_layout);
        four_layout = (LinearLayout) findViewById(R.id.four_layout);
        show_presenter0 = (TextView) findViewById(R.id.show_presenter0);

        // Chooses between the drag-and-drop projection area and the older names layout. A version
        // of 2.5 or higher shows the projection area, except when isNovoCast() is true and the
        // version is below 4.3. So 4.0 with isNovoCast() true shows names, 4.0 otherwise shows the
        // projection area, and 2.0 always shows names. updateProjectLayout tests the same
        // condition.
        if(m_commTask.double_rva_version >= 2.5){
            boolean is_novocast_before_version_43 = false;

            if(m_commTask.isNovoCast() && m_commTask.double_rva_version < 4.3){
                is_novocast_before_version_43 = true;
            }

            if(is_novocast_before_version_43){
                m_project_layout.setVisibility(View.INVISIBLE);
                m_names_layout.setVisibility(View.VISIBLE);
            }else{
                m_project_layout.setVisibility(View.VISIBLE);
                m_names_layout.setVisibility(View.INVISIBLE);
            }
        }else{
            m_project_layout.setVisibility(View.INVISIBLE);
            m_names_layout.setVisibility(View.VISIBLE);
        }


        // Only m_project_layout gets this dialog as drag listener; the tag lets
        // ACTION_DRAG_ENTERED and ACTION_DRAG_EXITED recognise it.
        m_project_layout.setOnDragListener(this);
        m_project_layout.setTag(PROJECT_LAYOUT);

        int window_width = mActivity.getScreenWidth();
        mOrientation = mActivity.getResources().getConfiguration().orientation;
        Log.i(LOG_TAG, "showReceivedFileDialogOrNotification m_orientation:" + mOrientation);
        // The area is 80% of the screen width in portrait and 48% (0.60 × 0.80) in landscape. For
        // example, 1080 px portrait gives 864; 1920 px landscape gives 921.6, truncated to 921.
        // Any other orientation value keeps the portrait width.
        int project_layout_width = (int) (window_width * 0.80);
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT){
            Log.i(LOG_TAG, "project_layout_width portrait:" + project_layout_width);
        }else if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
            project_layout_width = (int) (window_width * 0.60 * 0.80);
            Log.i(LOG_TAG, "project_layout_width landscape:" + project_layout_width);
        }
        // Keeps a 16:9 shape with integer division: 864 wide gives 486 high, and 921 wide gives
        // 8289 / 16 = 518.
        int project_layout_height = project_layout_width * 9 /16;

        // The cast assumes the projection area's parent is a ConstraintLayout; the explicit width
        // and height set here are what updateProjectLayout and onDrag later read through
        // getLayoutParams().
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) m_project_layout.getLayoutParams();
        params.width = project_layout_width;
        params.height = project_layout_height;
        m_project_layout.setLayoutParams(params);

        // Slots use 90% of the area in each direction, leaving a margin for spacing. For an 864 ×
        // 486 area this gives 777 × 437, so the spare 87 px wide and 49 px high are what the slot
        // margin formulas divide up.
        m_project_layout_width = (int) (project_layout_width * 0.9);
        m_project_layout_height = (int) (project_layout_height * 0.9);
        // The list must be rebuilt before it is drawn; the adapter is not created yet, and
        // updateUserList later repeats this pair.
        updateProjectUsers();
        updateProjectLayout();

        m_usergrid = (GridView) findViewById(R.id.usergrid);

        View top_line_of_userlist = findViewById(R.id.top_line_of_userlist);

        // NTCanvas sessions hide the line above the list; the null check allows layouts that lack
        // this view.
        if(m_commTask.isNTCanvas() && top_line_of_userlist != null){
            top_line_of_userlist.setVisibility(View.GONE);
        }

        m_userlist = (ListView) findViewById(R.id.userlist);
        m_black_line = (View) findViewById(R.id.black_line);
        // NTCanvas sessions in landscape show users in a grid instead of the list; updateUserList
        // passes true as the adapter's last argument in exactly this case.
        if(m_commTask.isNTCanvas() && mOrientation == Configuration.ORIENTATION_LANDSCAPE){
            m_usergrid.setVisibility(View.VISIBLE);
            m_userlist.setVisibility(View.GONE);

            if(m_black_line != null){
                m_black_line.setVisibility(View.GONE);
            }

            // Columns are each 200 dp wide, converted to pixels, and the count is truncated. For
            // example, at density 2.0 a column is 400 px, so a 2560 px screen gives 6 columns (6.4
            // truncated).
            float each_device_width = convertDpToPixel(200, mActivity);
            int column_count = (int) (LoginActivity.screenWidth / each_device_width);
            Log.i(LOG_TAG, "screenWidth:" + LoginActivity.screenWidth +
                    " columnWidth:" + each_device_width + " columnCount:" + column_count);
            m_usergrid.setNumColumns(column_count);
        }

        // Starts a drag from the user list. Returning false means no drag is started: for an
        // offline user in edition 4 or a locked session, for a device without permission, and for
        // a user who is already presenting. Only the list has this listener; the grid is given the
        // same adapter without one.
        m_userlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(LOG_TAG, "#####m_start_tag:" + m_start_tag);
                // The tag is set before any check, so a refused long-click still leaves
                // m_start_tag pointing at the list; the log line above prints the previous drag's
                // tag.
                m_start_tag = "user_list" + position;
                // The position indexes the adapter's own records, which are the filtered list
                // built by the last updateUserList, not the full client list.
                ArrayList<ClientRecord> all_records = mUserListAdapter.getRecords();
                m_selected_id = all_records.get(position).device_id;
                Log.i(LOG_TAG, "#####drag user position:" + position);

                // Clears any drag listener on the slot frames so drag events go to
                // m_project_layout, whose coordinates the location maths assumes.
                for(int i = 0 ; i < m_project_frames.length ; i++){
                    if(m_project_frames[i] != null){
                        m_project_frames[i].setOnDragListener(null);
                    }
                }

                Log.i(LOG_TAG, "user_list.setOnItemLongClickListener NovoPresenterActivity.g_is_edition:" + m_commTask.g_is_edition);
                // In edition 4 or while the session is locked the list can contain offline group
                // members, and those cannot be dragged in.
                if(m_commTask.g_is_edition == 4
                        || m_commTask.getIsSessionLocked()){
                    boolean isOnLine = all_records.get(position).isOnLine;
                    Log.i(LOG_TAG, "isOnLine:" + isOnLine);
                    if(!isOnLine) return false;
                }

                // If a host exists, only the host may drag. Otherwise isCorp() lets anyone drag,
                // while other modes still require checkIfIsHost(). For example, a non-host device
                // in corp mode with no host may drag, but the same device may not once a host
                // exists.
                if(mActivity.checkIfExistHost()){
                    if(!m_commTask.checkIfIsHost()){
                        return false;
                    }
                }else if (!m_commTask.isCorp() && !m_commTask.checkIfIsHost()) {
                    return false;
                }

                // The record, name and ProjectObject are saved here because the drop handler no
                // longer has the list position.
                m_drag_record = all_records.get(position);
                m_drag_list_name = all_records.get(position).device_name;
                m_drag_project_object = new ProjectObject();
                m_drag_project_object.name = all_records.get(position).device_name;
                m_drag_project_object.id = all_records.get(position).device_id;

                // A user who is already presenting is refused, so a list drag always adds a new
                // user to the projection area.
                if(isPresenter(m_drag_project_object.id) ){
                    return false;
                }

                // The record, name and ProjectObject saved above are what ACTION_DROP inserts,
                // at slot 0 unless a location event over the projection area picks another.
                m_insert_position = 0;
                view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);
                m_dragging_view = view;
                m_cancel_drag = false;
                // m_start_tag was just set to "user_list" plus the position, so this test is false
                // here and the list row stays visible while its shadow is dragged.
                if(!m_start_tag.contains("user_list")){
                    view.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });

        m_linearlayout_ungroup = (LinearLayout) findViewById(R.id.linearlayout_ungroup);
        m_linearlayout_group_title = (LinearLayout) findViewById(R.id.linearlayout_group_title);
        m_linearlayout_group_name = (LinearLayout) findViewById(R.id.linearlayout_group_name);

        m_relativelayout_group = (RelativeLayout) findViewById(R.id.relativelayout_group);
        m_text_all = (TextView) findViewById(R.id.text_all);
        m_text_online = (TextView) findViewById(R.id.text_online);
        m_text_offline = (TextView) findViewById(R.id.text_offline);

        // Ungrouping asks for confirmation first; showDeleteGroupDialog sends the actual command.
        m_linearlayout_ungroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteGroupDialog();
            }
        });

        // The three filter tabs only re-run updateUserList with a new filter, which also recolours
        // the tabs in group mode.
        m_text_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserList(ALL);
            }
        });

        m_text_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserList(ONLINE);
            }
        });

        m_text_offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserList(OFFLINE);
            }
        });

        m_text_group_name = (TextView) findViewById(R.id.text_group_name);
        m_title_layout = (RelativeLayout) findViewById(R.id.title_layout);

        m_text_project_screen = (TextView) findViewById(R.id.text_project_screen);
        mToggleButtonBeModerator = (ToggleButton) findViewById(R.id.toggleButtonBeModerator);
        m_text_be_moderator = (TextView) findViewById(R.id.text_be_moderator);

        // With no moderator yet, this sends command 8 with this device's id. With a moderator and
        // this device as host, it sends command 11 and turns off the activity's
        // canReceiveModeratorBroadcastRequest for 3000 ms. A non-host tapping while a moderator
        // exists sends nothing.
        mToggleButtonBeModerator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewer) {
                int userID = mActivity.m_commTask.getMyUserID();
                boolean canModerator = mActivity.m_commTask.withModerator;
                if (!mActivity.m_commTask.withModerator) {
                    Log.i(LOG_TAG, "send MODERATOR_REQUEST");
                    mActivity.m_commTask.sendCmdToConnectionMgr(8, userID);
                } else {
                    if (mActivity.m_commTask.checkIfIsHost()) {
                        Log.i(LOG_TAG, "send MODERATOR_RELEASE");
                        mActivity.canReceiveModeratorBroadcastRequest = false;
                        mActivity.m_commTask.sendCmdToConnectionMgr(11, userID);
                        // The Handler is created on the thread running the click, the main thread,
                        // so the flag is turned back on there after the 3 s delay.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mActivity.canReceiveModeratorBroadcastRequest = true;
                            }
                        }, 3000);
                    }
                }
            }
        });

        m_linearlayout_lock_session = (LinearLayout) findViewById(R.id.linearlayout_lock_session);
        m_img_lock_session = (ImageView) findViewById(R.id.img_lock_session);
        m_text_lock_session = (TextView) findViewById(R.id.text_lock_session);
        m_linearlayout_lock_session.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unlocked session opens the activity's lock dialog; a locked one sends command
                // 35 with this device's id and 2 directly, with no confirmation.
                boolean isLocked = mActivity.m_commTask.getIsSessionLocked();

                if(!isLocked){
                    mActivity.showLockSessionDialog();
                }else{
                    m_commTask.sendCmdToConnectionMgr(35, m_commTask.getMyUserID() ,2);
                }
            }
        });

        // Syncs the moderator title and the lock button with CommTask once every view and menu
        // item exists.
        updateToggleButtonBeModerator();
        updateLockSession(mActivity.m_commTask.getIsSessionLocked());
    }

    /**
     * Multiplies by the display density; for example, 200 dp at density 2.625 is 525 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * getDensity(context);
    }

    /**
     * Inverse of convertDpToPixel: 525 px at density 2.625 is 200 dp.
     */
    public static float convertPixelToDp(float px, Context context){
        return px / getDensity(context);
    }
    public static float getDensity(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Returns true only when a record with this device id exists and CommTask reports its
     * device_state as a presenter state; a null or empty list, or an unknown id, gives false. The
     * loop stops at the first match that is presenting.
     */
    public boolean isPresenter(int id){
        boolean ret = false;
        ArrayList<ClientRecord> clone_client_record = m_commTask.getClientRecord();

        if(clone_client_record != null && clone_client_record.size() > 0){
            for(ClientRecord one_record:clone_client_record){
                if(one_record.device_id == id){
                    if(m_commTask.isPresenter(one_record.device_state)){
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * On Yes, versions 1.6 and higher send command 104 and older ones command 109, both with this
     * device's id and argument 1. uploadXML uses the same two commands with argument 0.
     */
    private void showDeleteGroupDialog() {
        final Dialog dialog_delete_group = new Dialog(mActivity, R.style.share_note_style);
        dialog_delete_group.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_delete_group.setContentView(R.layout.dialog_delete_group);
        dialog_delete_group.show();

        final TextView text_yes = (TextView) dialog_delete_group.findViewById(R.id.text_yes);
        TextView text_no = (TextView) dialog_delete_group.findViewById(R.id.text_no);

        text_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_delete_group.dismiss();
            }
        });

        text_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_delete_group.dismiss();
                int userID = mActivity.m_commTask.getMyUserID();
                if (m_commTask.double_rva_version >= 1.6) {
                    m_commTask.sendCmdToConnectionMgr(104, userID, 1);
                }else{
                    m_commTask.sendCmdToConnectionMgr(109, userID, 1);
                }
            }
        });
    }

    public int getShowType(){
        return m_show_type;
    }

    /**
     * Does nothing unless the menu popup exists and is currently showing.
     */
    public void hideMenu() {
        if(m_menu_window !=null && m_menu_window.isShowing()){
            m_menu_window.dismiss();
        }
    }

    /**
     * Package-private and assigned in onCreate, so it is null before the dialog is created.
     */
    CommTask m_commTask;
    /**
     * The 90% inner size from onCreate; every slot size and margin in updateProjectLayout and
     * onDrag is derived from these two values and the area's layout params.
     */
    private int m_project_layout_width;
    private int m_project_layout_height;

    /**
     * The popup is shown first and its items are then shown or hidden from current CommTask state,
     * so the menu reflects connection, edition, host and lock status at the moment it opens.
     */
    private void showMenu() {
        m_menu_window.showAsDropDown(m_img_menu);
        mActivity.dimBehind(m_menu_window);
        updateMenuSaveUserList();
        updateMenuChooseUserGroup();
        updateMenuTerminateSession();
        updateMenuLockMobile();
        updateMenuSendScreen();
        updateMenuLockSession();
    }
    /**
     * Only hides the lock item for edition 4; in every other edition its visibility stays as
     * updateToggleButtonBeModerator or its overload last set it.
     */
    private void updateMenuLockSession() {
        if(m_commTask.g_is_edition == 4){
            m_menu_lock_unlock_session_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Visible only when connected with more than one controllable client; for example, with 1
     * controllable client the item stays hidden.
     */
    private void updateMenuSendScreen(){
        m_menu_send_screen_layout.setVisibility(View.GONE);
        int client_size = m_commTask.getControllableClientCount();
        if(m_commTask.isConnected && client_size > 1){
            m_menu_send_screen_layout.setVisibility(View.VISIBLE);
        }else{
            m_menu_send_screen_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Visible only when connected, in edition 2 or 4, as host, and with the session unlocked;
     * every other case leaves it hidden by the first line.
     */
    private void updateMenuChooseUserGroup(){
        m_menu_choose_group_layout.setVisibility(View.GONE);
        if(m_commTask.isConnected){
            if(m_commTask.g_is_edition == 2
                    || m_commTask.g_is_edition == 4){
                if(m_commTask.checkIfIsHost()){
                    boolean isLock = m_commTask.getIsSessionLocked();
                    Log.i(LOG_TAG, "updateMenuChooseUserGroup isSessionLocked:" + isLock);
                    if(!isLock){
                        m_menu_choose_group_layout.setVisibility(View.VISIBLE);
                    }else{
                        m_menu_choose_group_layout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Both items start hidden. A connected host in edition 2 or 4 sees unlock when
     * getIsScreenLock() is true and lock otherwise. The last check hides only the lock item when
     * isNovoCast() is true and the edition string contains "TW1", so unlock can still appear
     * there.
     */
    private void updateMenuLockMobile(){
        m_menu_lock_mobile_layout.setVisibility(View.GONE);
        m_menu_unlock_mobile_layout.setVisibility(View.GONE);
        if(m_commTask.isConnected){
            if(m_commTask.g_is_edition == 2
                    || m_commTask.g_is_edition == 4){
                if(m_commTask.checkIfIsHost()){
                    boolean isLockScreen = m_commTask.getIsScreenLock();
                    if(isLockScreen){
                        m_menu_lock_mobile_layout.setVisibility(View.GONE);
                        m_menu_unlock_mobile_layout.setVisibility(View.VISIBLE);
                    }else{
                        m_menu_lock_mobile_layout.setVisibility(View.VISIBLE);
                        m_menu_unlock_mobile_layout.setVisibility(View.GONE);
                    }
                }
            }
        }

        if(m_commTask.isNovoCast() && m_commTask.getEdition().contains("TW1")){
            m_menu_lock_mobile_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Shown to a connected host in edition 2 or 4, except when isNovoCast() is true and the
     * edition string contains "TW1".
     */
    private void updateMenuTerminateSession(){
        m_menu_terminate_session_layout.setVisibility(View.GONE);
        if(m_commTask.isConnected){
            if(m_commTask.g_is_edition == 2
                    || m_commTask.g_is_edition == 4){
                if(m_commTask.checkIfIsHost()){
                    m_menu_terminate_session_layout.setVisibility(View.VISIBLE);
                }
            }
        }

        if(m_commTask.isNovoCast() && m_commTask.getEdition().contains("TW1")){
            m_menu_terminate_session_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts all clients with getClientCount(), while the save click itself checks
     * getControllableClientCount(). The item shows for a connected host in edition 2 or 4 only
     * when more than one client is present.
     */
    public void updateMenuSaveUserList(){
        int size = mActivity.m_commTask.getClientCount();
        m_menu_save_group_layout.setVisibility(View.GONE);
        if(m_commTask.isConnected){
            if(m_commTask.g_is_edition == 2
                    || m_commTask.g_is_edition == 4){
                if(m_commTask.checkIfIsHost()){
                    if(m_menu_save_group_layout != null){
                        if(size <= 1){
                            m_menu_save_group_layout.setVisibility(View.GONE);
                        }else{
                            m_menu_save_group_layout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the menu popup once per dialog; showMenu reuses it. The popup is focusable (fourth
     * argument true) and touchable outside, and it has a background drawable so that outside taps
     * dismiss it on older Android releases.
     */
    private void initMenu(){
        View view = mActivity.getLayoutInflater().inflate(R.layout.menu_in_userlist, null);

        m_menu_window = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        m_menu_window.setOutsideTouchable(true);
        m_menu_window.setBackgroundDrawable(new BitmapDrawable(null, ""));

        m_menu_sort_layout = (LinearLayout) view.findViewById(R.id.sort_layout);
        // Every item dismisses the menu before acting, so any follow-up popup or dialog opens
        // without the menu behind it.
        m_menu_sort_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                showSortMenu();
            }
        });
        m_menu_send_screen_layout = (LinearLayout) view.findViewById(R.id.send_screen_layout);
        m_menu_send_screen_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                mActivity.sendScreen();
            }
        });
        m_menu_screenshot_layout = (LinearLayout) view.findViewById(R.id.screenshot_layout);
        m_menu_screenshot_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                mActivity.saveScreenshot(false);
            }
        });

        m_menu_lock_unlock_session_layout = (FrameLayout) view.findViewById(R.id.lock_unlock_session_layout);
        m_menu_lock_session_layout = (LinearLayout) view.findViewById(R.id.lock_session_layout);
        m_menu_unlock_session_layout = (LinearLayout) view.findViewById(R.id.unlock_session_layout);
        // Reuses the title-bar lock button's own click handler, so lock and unlock work the same
        // way from both places.
        m_menu_lock_unlock_session_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                m_linearlayout_lock_session.performClick();
            }
        });

        m_menu_lock_mobile_layout = (LinearLayout) view.findViewById(R.id.lock_mobile_layout);
        m_menu_unlock_mobile_layout = (LinearLayout) view.findViewById(R.id.unlock_mobile_layout);
        // Lock and unlock both send command 34 to the host user's id, differing only in the last
        // argument: 0 for lock, 1 for unlock.
        m_menu_lock_mobile_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                Log.i(LOG_TAG, "send lock");
                int hostId = m_commTask.getHostUser();
                m_commTask.sendCmdToConnectionMgr(34,
                        hostId, 0);
            }
        });

        m_menu_unlock_mobile_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                Log.i(LOG_TAG, "send unlock");
                int hostId = m_commTask.getHostUser();
                m_commTask.sendCmdToConnectionMgr(34,
                        hostId, 1);
            }
        });

        m_menu_save_group_layout = (LinearLayout) view.findViewById(R.id.save_group_layout);
        m_menu_choose_group_layout = (LinearLayout) view.findViewById(R.id.choose_group_layout);
        m_menu_terminate_session_layout = (LinearLayout) view.findViewById(R.id.terminate_session_layout);
        m_menu_terminate_session_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                showTerminateSessionDialog();
            }
        });

        // Saving a group needs more than one controllable client; otherwise the
        // need_more_than_one_user message is shown instead of the dialog.
        m_menu_save_group_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();

                int size = m_commTask.getControllableClientCount();
                if(size > 1){
                    showAddGroupDialog();
                }else{
                    Resources res = mActivity.getResources();
                    Toast.makeText(mActivity, res.getString(R.string.need_more_than_one_user), Toast.LENGTH_LONG).show();
                }
            }
        });

        m_menu_choose_group_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                showSelectGroupDialog();
            }
        });
    }

    /**
     * Builds a new sort popup each time. CommTask's sort type (0 to 3) decides which row is marked
     * and which arrow it shows: 0 and 1 mark the name row with ↑ and ↓, and 2 and 3 mark the
     * login-time row with ↑ and ↓. Any other value leaves the layout as inflated.
     */
    private void showSortMenu(){
        View view = mActivity.getLayoutInflater().inflate(R.layout.menu_sort, null);

        m_menu_sort_window = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        m_menu_sort_window.setOutsideTouchable(true);
        m_menu_sort_window.setBackgroundDrawable(new BitmapDrawable(null, ""));

        m_menu_sort_window.showAsDropDown(m_img_menu);

        LinearLayout layout_sort_name = view.findViewById(R.id.layout_sort_name);
        LinearLayout layout_sort_login_time = view.findViewById(R.id.layout_sort_login_time);

        ImageView img_sort_name = view.findViewById(R.id.img_sort_name);
        ImageView img_sort_login_time = view.findViewById(R.id.img_sort_login_time);

        TextView text_name_sort = view.findViewById(R.id.text_name_sort);
        TextView text_login_time_sort = view.findViewById(R.id.text_login_time_sort);

        // The captured value decides the next sort: the name row picks 1 only when the current
        // type is 0 and 0 otherwise, and the login row picks 2 only when the current type is 3 and
        // 3 otherwise. For example, from type 2 the name row gives 0.
        int cur_sort_type = m_commTask.getSortType();
        switch(cur_sort_type) {
            case 0:
                img_sort_name.setVisibility(View.VISIBLE);
                img_sort_login_time.setVisibility(View.INVISIBLE);
                text_name_sort.setText("↑");
                text_name_sort.setVisibility(View.VISIBLE);
                text_login_time_sort.setVisibility(View.GONE);
                break;
            case 1:
                img_sort_name.setVisibility(View.VISIBLE);
                img_sort_login_time.setVisibility(View.INVISIBLE);
                text_name_sort.setText("↓");
                text_name_sort.setVisibility(View.VISIBLE);
                text_login_time_sort.setVisibility(View.GONE);
                break;
            case 2:
                img_sort_name.setVisibility(View.INVISIBLE);
                img_sort_login_time.setVisibility(View.VISIBLE);
                text_name_sort.setVisibility(View.GONE);
                text_login_time_sort.setVisibility(View.VISIBLE);
                text_login_time_sort.setText("↑");
                break;
            case 3:
                img_sort_name.setVisibility(View.INVISIBLE);
                img_sort_login_time.setVisibility(View.VISIBLE);
                text_name_sort.setVisibility(View.GONE);
                text_login_time_sort.setVisibility(View.VISIBLE);
                text_login_time_sort.setText("↓");
                break;
        }

        layout_sort_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_menu_sort_window.dismiss();
                if(cur_sort_type == 0){
                    sort(1);
                }else {
                    sort(0);
                }
            }
        });

        layout_sort_login_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_menu_sort_window.dismiss();
                if(cur_sort_type == 3){
                    sort(2);
                }else {
                    sort(3);
                }
            }
        });
    }

    /**
     * Saves the choice through the activity, stores it in CommTask before sorting so sortUserList
     * uses it, and then posts message 1000 with arg1 0 to the activity's handler.
     */
    private void sort(int sortType){
        mActivity.saveSortTypeOfUserlist(sortType);
        m_commTask.setSortType(sortType);
        m_commTask.sortUserList();
        Message message = new Message();
        message.what = 1000;
        message.arg1 = 0;
        mActivity.mHandler.sendMessage(message);
    }

    /**
     * Confirm sends command 33 addressed to the host user's id; Cancel only closes the dialog.
     */
    private void showTerminateSessionDialog(){
        final Dialog dialog_terminate_session = new Dialog(mActivity, R.style.share_note_style);
        dialog_terminate_session.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_terminate_session.setContentView(R.layout.dialog_terminate_session);
        dialog_terminate_session.show();

        TextView text_confirm = (TextView) dialog_terminate_session.findViewById(R.id.text_confirm);
        TextView text_cancel = (TextView) dialog_terminate_session.findViewById(R.id.text_cancel);

        text_confirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog_terminate_session.dismiss();
                int hostId = m_commTask.getHostUser();
                Log.i(LOG_TAG, "send CMD.REQUEST_SESSION_END");
                m_commTask.sendCmdToConnectionMgr(33,
                        hostId);
            }
        });

        text_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog_terminate_session.dismiss();
            }
        });
    }

    /**
     * Kept in a field so updateLockSession can close it when the session becomes locked. The
     * folder is created when missing. Only files ending in ".xml" in any letter case are listed,
     * and with none the list is left without an adapter and shows nothing.
     */
    private void showSelectGroupDialog(){
        dialog_select_group = new Dialog(mActivity, R.style.share_note_style);
        dialog_select_group.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_select_group.setContentView(R.layout.dialog_select_group);
        dialog_select_group.show();

        final ListView list_group = (ListView) dialog_select_group.findViewById(R.id.list_group);
        TextView text_cancel = (TextView) dialog_select_group.findViewById(R.id.text_cancel);

        text_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog_select_group.dismiss();
            }
        });

        File userGroupFolder = new File(GROUP_FOLDER);
        if(!userGroupFolder.exists()){
            userGroupFolder.mkdirs();
        }
        // Checked again because mkdirs can fail; listFiles may still return null, which is handled
        // below.
        if(userGroupFolder.exists()) {
            File[] files_all = userGroupFolder.listFiles();
            final ArrayList<String> xmlList = new ArrayList<String>();
            if(files_all != null && files_all.length > 0){
                for(File file:files_all){
                    String file_name = file.getName();

                    if(file_name.toLowerCase().endsWith(".xml")){
                        xmlList.add(file.getAbsolutePath());
                    }
                }

                if(xmlList.size() > 0){
                    GroupAdapter adapter = new GroupAdapter(mActivity, xmlList);

                    list_group.setAdapter(adapter);

                    list_group.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dialog_select_group.dismiss();
                            String xml_path = xmlList.get(position);

                            if(xml_path != null){
                                // The upload is skipped while the activity reports a transfer for
                                // type 1, or when the chosen path equals the last uploaded one, so
                                // tapping the current group again has no effect.
                                if(!mActivity.checkIfFileTransfering(1) && !previous_xml_file.equals(xml_path)){
                                    uploadXML(xml_path);
                                }
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * Records the path before starting the thread, so a second tap on the same file is ignored
     * even while the first upload is still running. The work runs on a new thread because it reads
     * a file and sends data over the connection.
     */
    protected void uploadXML(final String selected_xml) {
        previous_xml_file = selected_xml;

        new Thread() {
            @Override
            public void run() {
                if(selected_xml != null){
                    // Gives the worker thread a Looper, which Android needs before a Handler can
                    // be created on a thread.
                    Looper.prepare();
                    String file_content = readFile(selected_xml);
                    String groupName = mActivity.getGroupName(file_content);
                    m_commTask.setGroupName(groupName);
                    Log.i(LOG_TAG, "file_content:" + file_content);
                    // When the activity refuses the list, editions other than 4 post message 1015
                    // and the thread returns at once: no users are deleted, nothing is sent and
                    // the group name is not stored, though CommTask already holds the new name set
                    // just above.
                    boolean canUploadXml = mActivity.createUserList(file_content);
                    Log.i(LOG_TAG, "canUploadXml:" + canUploadXml);
                    if(!canUploadXml){
                        Log.i(LOG_TAG, "NovoPresenterActivity.g_is_edition:" + m_commTask.g_is_edition);
                        if(m_commTask.g_is_edition != 4){
                            Message message = new Message();
                            message.what = 1015;
                            message.arg1 = 0;
                            mActivity.mHandler.sendMessage(message);
                        }

                        return;
                    }
                    // Uses the platform default charset to turn the file text into bytes for
                    // sending.
                    byte[] data = file_content.getBytes();
                    int userID = m_commTask.getMyUserID();
                    // Removes every user except the host before the new group is sent.
                    m_commTask.deleteAllUserExceptHost();
                    // Versions 1.6 and higher open a data connection and send the XML with command
                    // 104 and argument 0; older versions send the XML data first and then command
                    // 109 with argument 0.
                    if (m_commTask.double_rva_version >= 1.6) {
                        mActivity.m_commTask.createDataConnection();
                        mActivity.m_commTask.uploadGroupDataOnDataPort(104, userID, 0, data);

                    } else {
                        mActivity.m_commTask.sendXmlData(data);
                        m_commTask.sendCmdToConnectionMgr(109, userID, 0);
                    }

                    Log.i(LOG_TAG, "set group_name_value 1 to " + groupName);
                    // Written from the worker thread; updateGroup later reads it on the main
                    // thread when it sets the group name label.
                    group_name_value = groupName;

                    // Message 1016 goes to the activity's handler only after a successful upload,
                    // in contrast to 1015 for a refused list.
                    Message message = new Message();
                    message.what = 1016;
                    message.arg1 = 0;
                    mActivity.mHandler.sendMessage(message);
                    // The looper is quit first, so Looper.loop() handles the messages already due
                    // and then returns, ending this thread.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }
        }.start();
    }

    /**
     * Reads the file line by line and appends "\n" after each line, so Windows line endings become
     * "\n" and any non-empty result ends with "\n"; an empty file gives "". Any exception, such as
     * a missing file, returns null.
     */
    public String readFile(String fn) {
        try {
            File file = new File(fn);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            String ret_value = "";

            while ((line = reader.readLine()) != null) {
                ret_value = ret_value + line + "\n";
            }
            reader.close();
            return ret_value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Validates on Save. The client count must still be above one, otherwise a toast appears and
     * the dialog stays open. An empty name after trimming shows the required label and keeps the
     * dialog open. A valid name closes the dialog and either asks before replacing an existing
     * file or saves straight away.
     */
    private void showAddGroupDialog(){
        final Dialog addGroupDialog = new Dialog(mActivity, R.style.share_note_style);
        addGroupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addGroupDialog.setContentView(R.layout.dialog_add_group);
        addGroupDialog.show();

        TextView text_cancel = (TextView) addGroupDialog.findViewById(R.id.text_cancel);
        TextView text_save = (TextView) addGroupDialog.findViewById(R.id.text_save);
        final EditText edit_group_name = (EditText) addGroupDialog.findViewById(R.id.edit_group_name);
        final TextView text_required = (TextView) addGroupDialog.findViewById(R.id.text_required);

        text_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                addGroupDialog.dismiss();
            }
        });

        text_save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                int size = mActivity.m_commTask.getControllableClientCount();
                if(size <= 1){
                    Toast.makeText(mActivity, R.string.need_more_user_to_create_group, Toast.LENGTH_LONG).show();
                    return;
                }

                String group_name = edit_group_name.getText().toString().trim();

                if(group_name.isEmpty()){
                    text_required.setVisibility(View.VISIBLE);
                }else{
                    // A name that does not end in ".xml" (in any case) gets it appended: "math"
                    // and "xml" give "math.xml" and "xml.xml"; "math.xml" and "math.XML" are kept.
                    if(!group_name.toLowerCase().endsWith(".xml")){
                        group_name = group_name + ".xml";
                    }

                    File destFile = new File(GROUP_FOLDER);
                    if(!destFile.exists()) {
                        destFile.mkdirs();
                    }

                    File outputFile = new File(GROUP_FOLDER, group_name);
                    // Removes the last four characters, i.e. the ".xml" suffix whatever its letter
                    // case, for the class element: "math.xml" gives "math".
                    final String className = group_name.substring(0, group_name.length() - 4);

                    if(outputFile.exists()){
                        Log.i(LOG_TAG, "group file exist:" + outputFile.getAbsolutePath());

                        showGroupExistDialog(className, outputFile);

                        addGroupDialog.dismiss();

                    }else{
                        Log.i(LOG_TAG, "group file not exist:" + outputFile.getAbsolutePath());
                        addGroupDialog.dismiss();

                        // Keeps the soft keyboard hidden once the name dialog has closed.
                        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        // Saves CommTask's current client_record list; the path toast appears only
                        // on success, and a failure leaves no message here.
                        boolean result = saveUserList(className, mActivity.m_commTask.client_record,
                                outputFile);

                        if (result) {

                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.is_saved, outputFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                        }

                    }
                }
            }
        });
    }

    /**
     * Replace writes the file again through saveUserList, whose FileOutputStream truncates the
     * existing file; Cancel leaves the file untouched and the group unsaved.
     */
    private void showGroupExistDialog(final String className, final File outputFile){
        final Dialog dialog_group_exist = new Dialog(mActivity, R.style.share_note_style);
        dialog_group_exist.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_group_exist.setContentView(R.layout.dialog_group_exist);
        dialog_group_exist.show();

        TextView text_file_exist = (TextView) dialog_group_exist.findViewById(R.id.text_file_exist);
        TextView text_cancel = (TextView) dialog_group_exist.findViewById(R.id.text_cancel);
        TextView text_replace = (TextView) dialog_group_exist.findViewById(R.id.text_replace);

        // The prompt names only the file, not the full path; the path appears in the success
        // toast.
        text_file_exist.setText(mActivity.getResources().getString(R.string.already_exists_Do_you_want_to_replace_it, outputFile.getName()));

        text_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog_group_exist.dismiss();
            }
        });

        text_replace.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog_group_exist.dismiss();

                boolean result = saveUserList(className, mActivity.m_commTask.client_record,
                        outputFile);

                if(result){
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.is_saved, outputFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns true only when every argument and the host record are non-null and both serialising
     * and writing succeed. The output has a group root with one class element, one teacher element
     * holding the host's name and device, and one student element per regular non-host record,
     * e.g. group > class "math", teacher(name, device), student(name, device)...
     */
    public boolean saveUserList(String className, ArrayList<ClientRecord> clients, File outputFile){
        boolean result = false;
        ClientRecord hostRecord = mActivity.m_commTask.getHostRecord(clients);
        StringWriter writerToXml = new StringWriter();

        Log.i(LOG_TAG, "[saveUserList] className = " + className);

        if(className != null && clients != null && outputFile != null && hostRecord != null){
            Log.i(LOG_TAG, "[saveUserList] clients.size() = " +
                    clients.size() + ", outputFile = " + outputFile.getAbsolutePath());

            // Copies the list so that removing the host does not change the caller's list;
            // ArrayList.remove(Object) removes the first element equal to hostRecord.
            ArrayList<ClientRecord> students = new ArrayList<ClientRecord>(clients);

            students.remove(hostRecord);

            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(writerToXml);
                // Turns on XmlPull's indent-output feature so the saved file has one element per
                // line.
                serializer.setFeature(
                        "http://xmlpull.org/v1/doc/features.html#indent-output", true);
                // Writes an XML declaration with UTF-8 encoding and standalone="yes".
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "group");
                serializer.startTag("", "class");
                serializer.text(className);
                serializer.endTag("", "class");
                serializer.startTag("", "teacher");
                serializer.startTag("", "name");
                // A null user name is written as empty text, so every teacher and student element
                // has both child elements.
                serializer.text((hostRecord.user_name != null)?hostRecord.user_name:"");
                serializer.endTag("", "name");
                serializer.startTag("", "device");
                serializer.text(hostRecord.device_name);
                serializer.endTag("", "device");
                serializer.endTag("", "teacher");

                for(ClientRecord record: students){
                    // Records that CommTask does not treat as regular are left out of the saved
                    // group.
                    if(!mActivity.m_commTask.isRegularRecord(record)) {
                        continue;
                    }
                    serializer.startTag("", "student");
                    serializer.startTag("", "name");
                    serializer.text((record.user_name != null)?record.user_name:"");
                    serializer.endTag("", "name");
                    serializer.startTag("", "device");
                    serializer.text(record.device_name);
                    serializer.endTag("", "device");
                    serializer.endTag("", "student");
                }

                serializer.endTag("", "group");
                serializer.endDocument();
                serializer.flush();

                // The file is opened only after the whole document is built in memory, so a
                // failure while serialising leaves any existing file unchanged.
                FileOutputStream fileos = new FileOutputStream(outputFile);
                try {
                    fileos.write(writerToXml.toString().getBytes());
                } finally {
                    fileos.close();
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }


    /**
     * Returns the text after the last dot: "a.b.xml" gives "xml". With no dot, lastIndexOf gives
     * -1, so the whole name is returned: "readme" gives "readme".
     */
    public String getFileExtension(String fullName) {
        int dotIndex = fullName.lastIndexOf(".");
        return fullName.substring(dotIndex + 1, fullName.length());
    }

    /**
     * Rebuilds the user list and then the projection area. Setting m_cancel_drag first means a
     * drag already in progress no longer previews or reorders, since its views are about to be
     * replaced. In group mode (edition 4 or a locked session) the filter chooses the list and
     * recolours the tabs; otherwise group UI is hidden and the full client list is used.
     */
    public void updateUserList(int type){
        m_cancel_drag = true;
        m_show_type = type;
        boolean isHost = m_commTask.checkIfIsHost();
        // The list is cloned (a shallow ArrayList copy, sharing the same ClientRecord objects) so
        // that the adapter does not share CommTask's list object.
        ArrayList<ClientRecord> list = (ArrayList<ClientRecord>) m_commTask.getClientRecord().clone();

        Log.i(LOG_TAG, "updateUserList m_commTask.g_is_edition:" + m_commTask.g_is_edition);
        if(m_commTask.g_is_edition == 4
                || m_commTask.getIsSessionLocked()) {
            // Refreshes CommTask's group data before the group, online or offline list is cloned
            // from it.
            m_commTask.updateGroupRecord();
            // A type other than ALL, ONLINE or OFFLINE leaves the full client list and the
            // previous tab colours.
            switch(type){
                case ALL:
                    list = (ArrayList<ClientRecord>) m_commTask.getGroupRecord().clone();
                    m_text_all.setBackgroundColor(mActivity.getResources().getColor(R.color.blue8));
                    m_text_online.setBackgroundColor(mActivity.getResources().getColor(R.color.green8));
                    m_text_offline.setBackgroundColor(mActivity.getResources().getColor(R.color.green8));
                    m_text_all.setTextColor(mActivity.getResources().getColor(R.color.black3));
                    m_text_online.setTextColor(mActivity.getResources().getColor(R.color.white));
                    m_text_offline.setTextColor(mActivity.getResources().getColor(R.color.white));
                    break;
                case ONLINE:
                    list = (ArrayList<ClientRecord>) m_commTask.onLineUsers.clone();
                    m_text_all.setBackgroundColor(mActivity.getResources().getColor(R.color.green8));
                    m_text_online.setBackgroundColor(mActivity.getResources().getColor(R.color.blue8));
                    m_text_offline.setBackgroundColor(mActivity.getResources().getColor(R.color.green8));
                    m_text_all.setTextColor(mActivity.getResources().getColor(R.color.white));
                    m_text_online.setTextColor(mActivity.getResources().getColor(R.color.black3));
                    m_text_offline.setTextColor(mActivity.getResources().getColor(R.color.white));
                    break;
                case OFFLINE:
                    list = (ArrayList<ClientRecord>) m_commTask.offLineUsers.clone();
                    m_text_all.setBackgroundColor(mActivity.getResources().getColor(R.color.green8));
                    m_text_online.setBackgroundColor(mActivity.getResources().getColor(R.color.green8));
                    m_text_offline.setBackgroundColor(mActivity.getResources().getColor(R.color.blue8));
                    m_text_all.setTextColor(mActivity.getResources().getColor(R.color.white));
                    m_text_online.setTextColor(mActivity.getResources().getColor(R.color.white));
                    m_text_offline.setTextColor(mActivity.getResources().getColor(R.color.black3));
                    break;
            }

            // In edition 4 the group header colours also follow whether this device is host.
            if(m_commTask.g_is_edition == 4){
                updateGroupLayout();
            }
        } else {
            m_linearlayout_group_title.setVisibility(View.GONE);

            // Outside group mode, the title is shown only when isX300(), isNovoVue() and
            // isNTCanvas() are all false; otherwise the title, the projection heading and the
            // projection area are hidden.
            if(!m_commTask.isX300() && !m_commTask.isNovoVue()) {
                if(!m_commTask.isNTCanvas()){
                    m_title_layout.setVisibility(View.VISIBLE);
                }else{
                    m_title_layout.setVisibility(View.GONE);
                    m_text_project_screen.setVisibility(View.GONE);
                    m_project_layout.setVisibility(View.GONE);
                }
            } else {
                m_title_layout.setVisibility(View.GONE);
                m_text_project_screen.setVisibility(View.GONE);
                m_project_layout.setVisibility(View.GONE);
            }

            // Leaving group mode forgets the last uploaded file, so the same group file can be
            // chosen and uploaded again.
            previous_xml_file = "";
        }

        // The last adapter argument is true only in the NTCanvas landscape case, the same case in
        // which onCreate shows the grid instead of the list.
        if(m_commTask.isNTCanvas() && mOrientation == Configuration.ORIENTATION_LANDSCAPE){
            mUserListAdapter = new UserListAdapter(mActivity, list, isHost, true);
        }else{
            mUserListAdapter = new UserListAdapter(mActivity, list, isHost, false);
        }
        m_userlist.setAdapter(mUserListAdapter);
        m_usergrid.setAdapter(mUserListAdapter);
        updateProjectUsers();
        updateProjectLayout();

    }

    public void showNoPresenter(){
        four_layout.setVisibility(View.GONE);
        one_layout.setVisibility(View.GONE);
    }

    /**
     * Shows the single presenter's name, cut to 20 characters by getFullName, with the device type
     * below it. The click listener captures that id, so it keeps opening the same user until this
     * method runs again.
     */
    public void showOnePresenter(){
        final int presenter_id= m_commTask.getOnePresenter();

        String presenter_name = getFullName(presenter_id, true);
        show_presenter0.setText(presenter_name);
        four_layout.setVisibility(View.GONE);
        one_layout.setVisibility(View.VISIBLE);

        show_presenter0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickMore(presenter_id);
            }
        });
    }

    /**
     * Takes the name from getNameByID, or from getUserNameById in edition 4, wraps it as
     * myself(name) for this device, and then truncates. For example, with myself as "Me" and the
     * name "Room-PC-12", the result "Me(Room-PC-12)" has 14 characters; the 9-character limit
     * gives "Me(Room-P..." followed by a newline and the device type text.
     */
    public String getFullName(int presenter_id, boolean isOnePresent){
        String name;
        if(m_commTask.g_is_edition != 4){
            name = m_commTask.getNameByID(presenter_id);
        }else{
            name = m_commTask.getUserNameById(presenter_id);
        }

        String myself_string = mActivity.getResources().getString(R.string.myself);

        if(presenter_id == m_commTask.getMyUserID()){
            name = myself_string + "(" + name + ")";
        }

        if(!isOnePresent){
            if(name.length() > 9){
                name = name.substring(0, 9) + "...";
            }
        }else{
            if(name.length() > 20){
                name = name.substring(0, 20) + "...";
            }
        }

        int device_type = m_commTask.getDeviceTypeById(presenter_id);
        String device_type_string = mActivity.getDeviceType(device_type);
        String full_name = name + "\n" + device_type_string;
        Log.i(LOG_TAG, "getFullName name:" + name);
        Log.i(LOG_TAG, "getFullName device_type:" + device_type_string);
        Log.i(LOG_TAG, "getFullName full_name:" + full_name);
        return full_name;
    }

    /**
     * Assumes getPresenters() returns at least four ids, because indexes 0 to 3 are read without
     * checks. one_layout is made INVISIBLE rather than GONE, so it keeps its space while the four
     * labels show.
     */
    public void showFourPresenters(){
        final int[] presenters = m_commTask.getPresenters();

        for(int i = 0 ; i < presenters.length ; i++){
            Log.i(LOG_TAG, "showFourPresenters presenters[" + i + "]:" + presenters[i]);
        }

        if(m_commTask.g_is_edition != 4){
            show_presenter1.setText(getFullName(presenters[0], false));
            show_presenter2.setText(getFullName(presenters[1], false));
            show_presenter3.setText(getFullName(presenters[2], false));
            show_presenter4.setText(getFullName(presenters[3], false));
        }else{
            show_presenter1.setText(getFullName(presenters[0], false));
            show_presenter2.setText(getFullName(presenters[1], false));
            show_presenter3.setText(getFullName(presenters[2], false));
            show_presenter4.setText(getFullName(presenters[3], false));
        }

        show_presenter1.setVisibility(View.VISIBLE);
        show_presenter2.setVisibility(View.VISIBLE);
        show_presenter3.setVisibility(View.VISIBLE);
        show_presenter4.setVisibility(View.VISIBLE);

        show_presenter1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickMore(presenters[0]);
            }
        });

        show_presenter2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickMore(presenters[1]);
            }
        });

        show_presenter3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickMore(presenters[2]);
            }
        });

        show_presenter4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickMore(presenters[3]);
            }
        });

        four_layout.setVisibility(View.VISIBLE);
        one_layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the activity's control dialog for the user, or does nothing when the id matches no
     * client record.
     */
    private void clickMore(int id){
        ClientRecord one_record = m_commTask.getClientRecordById(id);
        if(one_record != null){
            mActivity.showControlUserDialog(one_record);
        }
    }

    /**
     * Rebuilds the projection list in five passes, i from 0 to 4, each appending in record order
     * every record that isPresenterState(state, i) accepts for pass i. A record matched in pass 1
     * therefore comes before one matched in pass 2. Labels are the name, cut to 14 characters when
     * more than one user presents or to 30 otherwise, then a newline and the device type.
     */
    public void updateProjectUsers(){
        m_project_users.clear();
        ArrayList<ClientRecord> list_clone = (ArrayList<ClientRecord>) m_commTask.getClientRecord().clone();

        // More than four records can match across the five passes; nothing here caps the list, and
        // the drop handler's final branch covers a list above four.
        for(int i = 0 ; i <= 4 ; i++){
            for(int k = 0 ; k < list_clone.size() ; k++){
                Log.i(LOG_TAG, "updateProjectUsers device name:" + list_clone.get(k).device_name);
                Log.i(LOG_TAG, "updateProjectUsers device state:" + list_clone.get(k).device_state);
                int device_state = list_clone.get(k).device_state;
                String name = list_clone.get(k).device_name;
                if(mActivity.m_commTask.getPresenterCount() > 1){
                    if(name.length() > 14){
                        name = name.substring(0, 14) + "...";
                    }
                }else{
                    if(name.length() > 30){
                        name = name.substring(0, 30) + "...";
                    }
                }
                String state_str = name + "\n" + mActivity.getDeviceType(list_clone.get(k).device_type);

                // State 37 (video player) matches every slot, so it is listed once, at slot 0.
                if(m_commTask.isPresenterState(device_state, i) && (device_state != 37 || i == 0)){
                    Log.i(LOG_TAG, "updateProjectUsers in full screen user:" + state_str);
                    ProjectObject one = new ProjectObject();
                    one.name = state_str;
                    one.id = list_clone.get(k).device_id;
                    m_project_users.add(one);
                }
            }
        }
    }

    /**
     * On versions that support the projection area, this clears it and draws one frame and one
     * label per user in m_project_users. Four users fill a 2 × 2 grid, three put the third centred
     * underneath, two sit side by side, one fills the inner area, and zero shows a drag hint. A
     * list with more than four users matches no branch and leaves the area empty. Older versions
     * fall back to the presenter labels.
     */
    public void updateProjectLayout(){
        if(m_commTask.double_rva_version >= 2.5
                && !(m_commTask.isNovoCast() && m_commTask.double_rva_version < 4.3)){
            Log.i(LOG_TAG, "updateProjectLayout m_project_users.size:" + m_project_users.size());
            //remove all the added frame layouts
            m_project_layout.removeAllViews();
            int myself_id = m_commTask.getMyUserID();
            String myself = mActivity.getResources().getString(R.string.myself);

            //one frame is 1/2 of m_project_layout_width.
            // So total 4 frames are (1/2 m_project_layout_width) * (1/2 m_project_layout_height)
            if(m_project_users.size() == 4){

                // Each slot gets a label and a frame that share one LayoutParams object and carry
                // the same "layout N" tag; onDrag later gives only the labels new params, so the
                // frames stay where this method placed them.
                m_project_text[0] = new TextView(mActivity);
                m_project_text[0].setTag("layout 0");
                m_project_text[0].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[0].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[0].setTextSize(12f);
                String user_name_0 = m_project_users.get(0).name;
                if (m_project_users.get(0).id == myself_id) {
                    m_project_text[0].setText(myself + "(" + user_name_0 + ")");
                } else {
                    m_project_text[0].setText(user_name_0);
                }
                m_project_text[0].setGravity(Gravity.CENTER);
                m_project_text[0].setEllipsize(TextUtils.TruncateAt.END);

                m_project_frames[0] = new FrameLayout(mActivity);
                m_project_frames[0].setTag("layout 0");
                //the position of this frame is at left top
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                // Worked example for an 864 × 486 area with a 777 × 437 inner size: the spare 87
                // and 49 px give slot 0 a left margin of 87/4 + 87/8 = 21 + 10 = 31 and a top
                // margin of 12 + 6 = 18, with a slot size of 388 × 218.
                param.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                param.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                        (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                m_project_frames[0].setLayoutParams(param);
                m_project_text[0].setLayoutParams(param);

                m_project_text[1] = new TextView(mActivity);
                m_project_text[1].setTag("layout 1");
                m_project_text[1].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[1].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[1].setTextSize(12f);
                String user_name_1 = m_project_users.get(1).name;
                if (m_project_users.get(1).id == myself_id) {
                    m_project_text[1].setText(myself + "(" + user_name_1 + ")");
                } else {
                    m_project_text[1].setText(user_name_1);
                }
                m_project_text[1].setGravity(Gravity.CENTER);
                m_project_text[1].setEllipsize(TextUtils.TruncateAt.END);

                m_project_frames[1] = new FrameLayout(mActivity);
                m_project_frames[1].setTag("layout 1");
                //the position of this frame is at right top
                FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                // Right-column slots start at half the area's width plus an eighth of the spare
                // width: 432 + 10 = 442 in the 864 px example, leaving a 23 px gap after slot 0,
                // which ends at 31 + 388 = 419.
                param1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                param1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                        (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                m_project_frames[1].setLayoutParams(param1);
                m_project_text[1].setLayoutParams(param1);

                m_project_text[2] = new TextView(mActivity);
                m_project_text[2].setTag("layout 2");
                m_project_text[2].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[2].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[2].setTextSize(12f);
                String user_name_2 = m_project_users.get(2).name;
                if (m_project_users.get(2).id == myself_id) {
                    m_project_text[2].setText(myself + "(" + user_name_2 + ")");
                } else {
                    m_project_text[2].setText(user_name_2);
                }
                m_project_text[2].setGravity(Gravity.CENTER);

                m_project_frames[2] = new FrameLayout(mActivity);
                m_project_frames[2].setTag("layout 2");
                m_project_text[2].setEllipsize(TextUtils.TruncateAt.END);

                //the position of this frame is at left bottom
                FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                // Bottom-row slots start at half the area's height plus an eighth of the spare
                // height: 243 + 6 = 249 in the 486 px example.
                param2.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                param2.topMargin = m_project_layout.getLayoutParams().height / 2 +
                        (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                m_project_frames[2].setLayoutParams(param2);
                m_project_text[2].setLayoutParams(param2);

                m_project_text[3] = new TextView(mActivity);
                m_project_text[3].setTag("layout 3");
                m_project_text[3].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[3].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[3].setTextSize(12f);
                String user_name_3 = m_project_users.get(3).name;
                if (m_project_users.get(3).id == myself_id) {
                    m_project_text[3].setText(myself + "(" + user_name_3 + ")");
                } else {
                    m_project_text[3].setText(user_name_3);
                }
                m_project_text[3].setGravity(Gravity.CENTER);
                m_project_text[3].setEllipsize(TextUtils.TruncateAt.END);

                m_project_frames[3] = new FrameLayout(mActivity);
                m_project_frames[3].setTag("layout 3");
                //the position of this frame is at right bottom
                FrameLayout.LayoutParams param3 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                param3.leftMargin = m_project_layout.getLayoutParams().width / 2 +
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                param3.topMargin = m_project_layout.getLayoutParams().height / 2
                        + (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                m_project_frames[3].setLayoutParams(param3);
                m_project_text[3].setLayoutParams(param3);

                // All frames are added before all labels, so the labels are drawn above the
                // frames, since a FrameLayout draws later children on top.
                m_project_layout.addView(m_project_frames[0]);
                m_project_layout.addView(m_project_frames[1]);
                m_project_layout.addView(m_project_frames[2]);
                m_project_layout.addView(m_project_frames[3]);
                m_project_layout.addView(m_project_text[0]);
                m_project_layout.addView(m_project_text[1]);
                m_project_layout.addView(m_project_text[2]);
                m_project_layout.addView(m_project_text[3]);

            }else if(m_project_users.size() == 3){
                // With three users the top row uses the same positions as the four-user layout;
                // only the third slot differs.
                m_project_text[0] = new TextView(mActivity);
                FrameLayout.LayoutParams param_0 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                m_project_text[0].setTag("layout 0");
                m_project_text[0].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[0].setTextColor(mActivity.getResources().getColor(R.color.black2));
                String user_name_0 = m_project_users.get(0).name;
                m_project_text[0].setText(user_name_0);
                m_project_text[0].setTextSize(12f);

                if (m_project_users.get(0).id == myself_id) {
                    m_project_text[0].setText(myself + "(" + user_name_0 + ")");
                } else {
                    m_project_text[0].setText(user_name_0);
                }
                m_project_text[0].setGravity(Gravity.CENTER);
                m_project_text[0].setEllipsize(TextUtils.TruncateAt.END);

                m_project_frames[0] = new FrameLayout(mActivity);
                m_project_frames[0].setTag("layout 0");
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                param.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4+
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                param.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4+
                        (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                Log.i(LOG_TAG, "param.topMargin:" + param.topMargin);
                m_project_frames[0].setLayoutParams(param);
                m_project_text[0].setLayoutParams(param);

                m_project_text[1] = new TextView(mActivity);
                m_project_text[1].setTag("layout 1");
                m_project_text[1].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[1].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[1].setTextSize(12f);
                String user_name_1 = m_project_users.get(1).name;
                if (m_project_users.get(1).id == myself_id) {
                    m_project_text[1].setText(myself + "(" + user_name_1 + ")");
                } else {
                    m_project_text[1].setText(user_name_1);
                }
                m_project_text[1].setGravity(Gravity.CENTER);

                m_project_frames[1] = new FrameLayout(mActivity);
                m_project_frames[1].setTag("layout 1");
                FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                param1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                param1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4+
                        (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                m_project_frames[1].setLayoutParams(param1);
                m_project_text[1].setLayoutParams(param1);
                m_project_text[1].setEllipsize(TextUtils.TruncateAt.END);

                m_project_text[2] = new TextView(mActivity);
                m_project_text[2].setTag("layout 2");
                m_project_text[2].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[2].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[2].setTextSize(12f);

                String user_name_2 = m_project_users.get(2).name;
                m_project_text[2].setText(user_name_2);

                if (m_project_users.get(2).id == myself_id) {
                    m_project_text[2].setText(myself + "(" + user_name_2 + ")");
                } else {
                    m_project_text[2].setText(user_name_2);
                }
                m_project_text[2].setGravity(Gravity.CENTER);
                m_project_text[2].setEllipsize(TextUtils.TruncateAt.END);


                m_project_frames[2] = new FrameLayout(mActivity);
                m_project_frames[2].setTag("layout 2");
                FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                // The third slot is centred horizontally under the top row: 21 + 21 + 777/4 = 236
                // in the 864 px example, so the slot spans 236 to 624 around the centre at 432.
                param2.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4+
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4+
                        m_project_layout_width / 4;
                param2.topMargin = m_project_layout.getLayoutParams().height / 2 +
                        (m_project_layout.getLayoutParams().height - m_project_layout_height ) / 8;

                Log.i(LOG_TAG, "param2.topMargin:" + param2.topMargin);

                m_project_frames[2].setLayoutParams(param2);
                m_project_text[2].setLayoutParams(param2);

                m_project_layout.addView(m_project_frames[0]);
                m_project_layout.addView(m_project_frames[1]);
                m_project_layout.addView(m_project_frames[2]);

                m_project_layout.addView(m_project_text[0]);
                m_project_layout.addView(m_project_text[1]);
                m_project_layout.addView(m_project_text[2]);
            }else if(m_project_users.size() == 2){
                // With two users both labels sit in one row using the left and right column
                // margins of the grid layout.
                m_project_text[0] = new TextView(mActivity);
                m_project_text[0].setTag("layout 0");
                m_project_text[0].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[0].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[0].setTextSize(12f);
                String user_name_0 = m_project_users.get(0).name;
                if (m_project_users.get(0).id == myself_id) {
                    m_project_text[0].setText(myself + "(" + user_name_0 + ")");
                } else {
                    m_project_text[0].setText(user_name_0);
                }
                Log.i(LOG_TAG, "set left user to" + m_project_users.get(0));
                m_project_text[0].setGravity(Gravity.CENTER);

                m_project_frames[0] = new FrameLayout(mActivity);
                m_project_frames[0].setTag("layout 0");
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                param.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4+
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                // Centres the half-height row vertically: (486 − 437/2) / 2 = (486 − 218) / 2 =
                // 134 in the example, leaving 134 px below a slot that is 218 high.
                param.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height / 2) / 2;

                m_project_text[0].setLayoutParams(param);
                m_project_frames[0].setLayoutParams(param);

                m_project_text[1] = new TextView(mActivity);
                m_project_text[1].setTag("layout 1");
                m_project_text[1].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[1].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[1].setTextSize(12f);
                String user_name_1 = m_project_users.get(1).name;
                if (m_project_users.get(1).id == myself_id) {
                    m_project_text[1].setText(myself + "(" + user_name_1 + ")");
                } else {
                    m_project_text[1].setText(user_name_1);
                }
                m_project_text[1].setGravity(Gravity.CENTER);

                m_project_frames[1] = new FrameLayout(mActivity);
                m_project_frames[1].setTag("layout 1");
                FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                        m_project_layout_height / 2);
                param1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                        (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                param1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height / 2) / 2;

                m_project_frames[1].setLayoutParams(param1);
                m_project_text[1].setLayoutParams(param1);

                m_project_layout.addView(m_project_frames[0]);
                m_project_layout.addView(m_project_frames[1]);
                m_project_layout.addView(m_project_text[0]);
                m_project_layout.addView(m_project_text[1]);

            }else if(m_project_users.size() == 1){
                m_project_text[0] = new TextView(mActivity);
                m_project_text[0].setTag("layout 0");
                m_project_text[0].setBackgroundResource(R.drawable.projection_btn_state);
                m_project_text[0].setTextColor(mActivity.getResources().getColor(R.color.black2));
                m_project_text[0].setTextSize(12f);
                String user_name = m_project_users.get(0).name;
                if (m_project_users.get(0).id == myself_id) {
                    m_project_text[0].setText(myself + "(" + user_name + ")");
                } else {
                    m_project_text[0].setText(user_name);
                }
                m_project_text[0].setGravity(Gravity.CENTER);

                m_project_frames[0] = new FrameLayout(mActivity);
                m_project_frames[0].setTag("layout 0");
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(m_project_layout_width,
                        m_project_layout_height);
                // A single user fills the whole inner area, centred: (864 − 777) / 2 = 43 left and
                // (486 − 437) / 2 = 24 top in the example.
                param.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 2;
                param.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 2;

                Log.i(LOG_TAG, "updateProjectLayout project user size 1 param.leftMargin:" + param.leftMargin);

                m_project_text[0].setLayoutParams(param);
                m_project_frames[0].setLayoutParams(param);

                m_project_layout.addView(m_project_frames[0]);
                m_project_layout.addView(m_project_text[0]);
            }else if(m_project_users.size() == 0){
                // With nobody projecting, the area shows a two-line hint, with an arrow image on
                // the second line, centred inside the inner area.
                TextView no_one_drag_tip = new TextView(mActivity);
                TextView drag_tip = new TextView(mActivity);
                no_one_drag_tip.setTextColor(mActivity.getResources().getColor(R.color.black2));
                drag_tip.setTextColor(mActivity.getResources().getColor(R.color.black2));
                String no_one_string = mActivity.getResources().getString(R.string.no_one_is_projecting);
                String drag_me_string = mActivity.getResources().getString(R.string.drag_and_drop_user_here);
                no_one_drag_tip.setText(no_one_string);
                drag_tip.setText(drag_me_string);
                no_one_drag_tip.setGravity(Gravity.CENTER);
                drag_tip.setGravity(Gravity.CENTER);

                LinearLayout m_project_drag_layout = new LinearLayout(mActivity);
                m_project_drag_layout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(m_project_layout_width,
                        m_project_layout_height);
                param.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 2;
                param.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 2;
                Log.i(LOG_TAG, "updateProjectLayout project user size 1 param.leftMargin:" + param.leftMargin);
                m_project_drag_layout.setLayoutParams(param);
                m_project_drag_layout.setOrientation(LinearLayout.VERTICAL);
                m_project_drag_layout.addView(no_one_drag_tip);

                LinearLayout layout_arrow = new LinearLayout(mActivity);
                layout_arrow.setGravity(Gravity.CENTER);
                ImageView img_arrow = new ImageView(mActivity);
                img_arrow.setImageResource(R.drawable.toggle_off);
                // The arrow is 50 × 50 raw pixels, not dp, so its size on screen varies with
                // display density.
                LinearLayout.LayoutParams layout_param = new LinearLayout.LayoutParams(50, 50);
                img_arrow.setLayoutParams(layout_param);
                layout_arrow.addView(drag_tip);
                layout_arrow.addView(img_arrow);
                m_project_drag_layout.addView(layout_arrow);

                m_project_layout.addView(m_project_drag_layout);
            }

            // Labels get click and long-click handlers only from version 3.0; startDrag also
            // returns at once below 3.0.
            if(m_commTask.double_rva_version >= 3.0){
                initProjectionUserOnClick();
            }

        }else{
            // Old-style display: no presenters hides both layouts; one presenter shows the single
            // label only in full-screen mode and the four labels otherwise; more than one always
            // uses the four labels.
            int presenter_count = m_commTask.getPresenterCount();
            Log.i(LOG_TAG, "updateProjectLayout presenterCount:" + presenter_count + " isFullScreen:" + m_commTask.isFullScreen);
            if(presenter_count == 0){
                showNoPresenter();
            }else if(presenter_count == 1){
                if(m_commTask.isFullScreen){
                    showOnePresenter();
                }else{
                    showFourPresenters();
                }
            }else if(presenter_count > 1){
                showFourPresenters();
            }
        }
    }

    //Set the click and long-click listeners of the projected users
    private void initProjectionUserOnClick() {

        // For each non-null slot label: when a moderator exists and this device is not host, both
        // handlers are removed. Otherwise a click opens the control dialog if getCanDrop() allows
        // it, and a long-click drags the label if getCanDrop() allowed it when the handlers were
        // set. Slot 0 gets a long-click only when more than one user is presenting, while slots 1
        // to 3 get it whenever the label exists.
        Log.i(LOG_TAG, "0511 m_project_text[0]:" + m_project_text[0]);
        if (m_project_text[0] != null) {
            if(m_commTask.withModerator && !m_commTask.checkIfIsHost()) {
                m_project_text[0].setOnClickListener(null);
                m_project_text[0].setOnLongClickListener(null);
            } else {

                m_project_text[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked again at click time because the host situation may have changed
                        // since the handlers were attached.
                        if(!getCanDrop()){
                            Log.i(LOG_TAG, "click m_project_text[0] getCanDrop false");
                            return;
                        }
                        String user_name = m_project_users.get(0).name;
                        m_selected_id = m_project_users.get(0).id;
                        controlUser(m_selected_id);
                    }
                });

                Log.i(LOG_TAG, "0511 NovoPresenterActivity.m_commTask.getPresenterCount():" + m_commTask.getPresenterCount());

                if (m_commTask.getPresenterCount() > 1) {

                    boolean bAllowDragInProjectionArea = getCanDrop();
                    Log.i(LOG_TAG, "0511 bAllowDragInProjectionArea:" + bAllowDragInProjectionArea);
                    if (bAllowDragInProjectionArea) {
                        m_project_text[0].setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Log.i(LOG_TAG, "long click m_project_text[0]");
                                // The slot's device id is recorded before startDrag, because
                                // ACTION_DROP sends m_selected_id with command 2 to move that
                                // user.
                                m_selected_id = m_project_users.get(0).id;
                                startDrag(v);
                                return false;
                            }
                        });
                    } else {
                        m_project_text[0].setOnLongClickListener(null);
                    }

                }else{
                    m_project_text[0].setOnLongClickListener(null);
                }

            }
        }

        if (m_project_text[1] != null) {
            if(m_commTask.withModerator && !m_commTask.checkIfIsHost()) {
                m_project_text[1].setOnClickListener(null);
                m_project_text[1].setOnLongClickListener(null);
            } else {

                m_project_text[1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(LOG_TAG, "click m_project_text[1]");
                        if(!getCanDrop()){
                            Log.i(LOG_TAG, "click m_project_text[1] getCanDrop false");
                            return;
                        }
                        String user_name = m_project_users.get(1).name;
                        m_selected_id = m_project_users.get(1).id;
                        controlUser(m_selected_id);
                    }
                });

                boolean bAllowDragInProjectionArea = getCanDrop();
                Log.i(LOG_TAG, "0511 bAllowDragInProjectionArea:" + bAllowDragInProjectionArea);
                if (bAllowDragInProjectionArea) {
                    m_project_text[1].setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Log.i(LOG_TAG, "long click m_project_text[1]");
                            m_selected_id = m_project_users.get(1).id;
                            startDrag(v);
                            return false;
                        }
                    });
                } else {
                    m_project_text[1].setOnLongClickListener(null);
                }

            }
        }

        if (m_project_text[2] != null) {
            if(m_commTask.withModerator && !m_commTask.checkIfIsHost()) {
                m_project_text[2].setOnClickListener(null);
                m_project_text[2].setOnLongClickListener(null);
            } else {

                m_project_text[2].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(LOG_TAG, "click m_project_text[2]");
                        if(!getCanDrop()){
                            Log.i(LOG_TAG, "click m_project_text[2] getCanDrop false");
                            return;
                        }
                        String user_name = m_project_users.get(2).name;
                        m_selected_id = m_project_users.get(2).id;
                        controlUser(m_selected_id);
                    }
                });

                boolean bAllowDragInProjectionArea = getCanDrop();
                Log.i(LOG_TAG, "0511 bAllowDragInProjectionArea:" + bAllowDragInProjectionArea);
                if (bAllowDragInProjectionArea) {
                    m_project_text[2].setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Log.i(LOG_TAG, "long click m_project_text[2]");
                            m_selected_id = m_project_users.get(2).id;
                            startDrag(v);
                            return false;
                        }
                    });
                } else {
                    m_project_text[2].setOnLongClickListener(null);
                }

            }
        }

        if (m_project_text[3] != null) {
            if(m_commTask.withModerator && !m_commTask.checkIfIsHost()) {
                m_project_text[3].setOnClickListener(null);
                m_project_text[3].setOnLongClickListener(null);
            } else {

                m_project_text[3].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(LOG_TAG, "click m_project_text[3]");
                        if(!getCanDrop()){
                            Log.i(LOG_TAG, "click m_project_text[3] getCanDrop false");
                            return;
                        }
                        String user_name = m_project_users.get(3).name;
                        m_selected_id = m_project_users.get(3).id;
                        controlUser(m_selected_id);
                    }
                });

                boolean bAllowDragInProjectionArea = getCanDrop();
                Log.i(LOG_TAG, "0511 bAllowDragInProjectionArea:" + bAllowDragInProjectionArea);
                if (bAllowDragInProjectionArea) {
                    m_project_text[3].setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Log.i(LOG_TAG, "long click m_project_text[3]");
                            m_selected_id = m_project_users.get(3).id;
                            startDrag(v);
                            return false;
                        }
                    });
                } else {
                    m_project_text[3].setOnLongClickListener(null);
                }

            }
        }
    }

    /**
     * Scans CommTask's records and opens the control dialog for the first record whose device_id
     * matches; a null or empty list, or an unknown id, does nothing.
     */
    private void controlUser(int id){
        ArrayList<ClientRecord> list = m_commTask.getClientRecord();

        if(list != null && list.size() > 0){
            for(ClientRecord record : list){
                if(record.device_id == id){
                    mActivity.showControlUserDialog(record);
                    break;
                }
            }
        }
    }

    /**
     * Starts dragging a projected label. The label's "layout N" tag becomes m_start_tag so onDrag
     * knows the source slot; the name looked up here is only logged. The label is hidden while its
     * shadow moves, and updateProjectLayout makes it visible again by rebuilding the views.
     */
    private void startDrag(View view){
        if(m_commTask.double_rva_version < 3.0){
            return;
        }

        String drag_user_name = null;
        m_start_tag = view.getTag().toString();
        Log.i(LOG_TAG, "m_start_tag:" + m_start_tag);

        if (m_start_tag.equals("layout 0")) {
            drag_user_name = m_project_users.get(0).name;
        } else if (m_start_tag.equals("layout 1")) {
            drag_user_name = m_project_users.get(1).name;
        } else if (m_start_tag.equals("layout 2")) {
            drag_user_name = m_project_users.get(2).name;
        } else if (m_start_tag.equals("layout 3")) {
            drag_user_name = m_project_users.get(3).name;
        }

        Log.i(LOG_TAG, "startDrag name:" + drag_user_name);

        // Empty clip data is enough, since onDrag reads the drag details from fields rather than
        // from the event; the view is passed as local state.
        view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);
        m_dragging_view = view;
        m_cancel_drag = false;
        if(!m_start_tag.contains("user_list")){
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the name unchanged when CommTask has no own name or the names differ; an exact match
     * becomes myself(name) using the localized string.
     */
    public String getMySelfName(String name){
        String ret = name;

        String my_name = m_commTask.getMyName();
        if(my_name == null) return ret;
        if(my_name.equals(name)){
            ret = mActivity.getResources().getString(R.string.myself) + "(" + name + ")";
        }

        return ret;
    }

    /**
     * Uses getClientCount(), so the title shows every client, not only the entries of the current
     * filter.
     */
    public void updateUserCount(){
        int count = m_commTask.getClientCount();
        String user_str = mActivity.getResources().getString(R.string.user);
        m_text_user.setText(user_str + "(" + count + ")");
    }

    /**
     * Sets the project action icons from connection state, role and presenter count, and then lets
     * NTCanvas window status override the full-screen and reset icons. When not connected it only
     * hides the reset icon and leaves the other icons as they were.
     */
    public void updateProjectstatus(){
        Log.i(LOG_TAG, "updateProjectstatus m_commTask.isConnected:" + m_commTask.isConnected);
        if(m_commTask.isConnected){
            // isX100() sessions hide both project icons, whatever the role or presenter count.
            if(m_commTask.isX100()){
                m_img_project_play_pause_connect.setVisibility(View.GONE);
                m_img_project_full.setVisibility(View.GONE);
            }else if(m_commTask.isCorp() || m_commTask.checkIfIsHost()){
                int presenter_count = m_commTask.getPresenterCount();
                Log.i(LOG_TAG, "updateProjectstatus presenterCount:" + presenter_count);
                // With nobody presenting, the play icon is shown, except to a corp device that is
                // not host while a host exists.
                if(presenter_count == 0){
                    m_project_icon = PROJECT_ICON_PLAY;
                    m_img_project_play_pause_connect.setImageResource(R.drawable.project_play_state);
                    m_img_project_play_pause_connect.setVisibility(View.VISIBLE);

                    if(m_commTask.isCorp() && mActivity.checkIfExistHost() && !m_commTask.checkIfIsHost()){
                        m_img_project_play_pause_connect.setVisibility(View.GONE);
                    }

                    m_img_project_full.setVisibility(View.GONE);
                }else if(m_commTask.isPresenter()){
                    if(presenter_count == 1){
                        m_img_project_full.setVisibility(View.GONE);
                        m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                        m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                        m_project_icon = PROJECT_ICON_PAUSE;
                    }else if(presenter_count > 1){
                        m_img_project_full.setVisibility(View.VISIBLE);
                        m_img_project_full.setImageResource(R.drawable.project_full_state);
                        m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                        m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                        m_project_icon = PROJECT_ICON_PAUSE;
                    }
                }else{
                    // Others are presenting but this device is not, so both the full-screen and
                    // play icons are offered.
                    m_img_project_full.setVisibility(View.VISIBLE);
                    m_img_project_full.setImageResource(R.drawable.project_full_state);

                    m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                    m_img_project_play_pause_connect.setImageResource(R.drawable.project_play_state);
                    m_project_icon = PROJECT_ICON_PLAY;
                }

                Log.i(LOG_TAG, "updateProjectstatus checkIfExistHost():" + mActivity.checkIfExistHost());
                // Whenever a host exists and this device is not host, the full-screen icon is
                // hidden and play/pause stays only while this device presents, overriding the
                // choices above.
                if (mActivity.checkIfExistHost()) {
                    Log.i(LOG_TAG, "updateProjectstatus m_commTask.checkIfIsHost():" + m_commTask.checkIfIsHost());
                    if (!m_commTask.checkIfIsHost()) {
                        m_img_project_full.setVisibility(View.GONE);

                        if (!m_commTask.isPresenter()) {
                            m_img_project_play_pause_connect.setVisibility(View.GONE);
                        } else {
                            m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }else{
                m_img_project_play_pause_connect.setVisibility(View.GONE);
                if(m_commTask.isPresenter()){
                    m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                    m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                    m_project_icon = PROJECT_ICON_PAUSE;
                }
                m_img_project_full.setVisibility(View.GONE);
            }

            // Window status 2 and 1 show the reset icon and hide full screen, with 1 also setting
            // the reset drawable; 0 shows full screen and hides reset; -1 hides both. Any other
            // status leaves the icons as set above.
            if(m_commTask.isNTCanvas()
                    && m_commTask.getSupportMirroringWindowZoom()){
                int status = m_commTask.getWindowStatus();
                switch (status){
                    case 2:
                        m_img_project_window_reset.setVisibility(View.VISIBLE);
                        m_img_project_full.setVisibility(View.GONE);
                        break;
                    case 1:
                        m_img_project_window_reset.setVisibility(View.VISIBLE);
                        m_img_project_window_reset.setImageResource(R.drawable.project_window_reset_state);
                        m_img_project_full.setVisibility(View.GONE);
                        break;
                    case 0:
                        m_img_project_window_reset.setVisibility(View.GONE);
                        m_img_project_full.setVisibility(View.VISIBLE);
                        break;
                    case -1:
                        m_img_project_window_reset.setVisibility(View.GONE);
                        m_img_project_full.setVisibility(View.GONE);
                        break;
                }
            }
        }else{
            m_img_project_window_reset.setVisibility(View.GONE);
        }
    }


    /**
     * Keeps the activity's m_can_change_project_state flag in step with the visibility of both
     * project icons; disableProjectButton does the reverse.
     */
    private void enableProjectButton(){
        mActivity.m_can_change_project_state = true;
        m_img_project_full.setVisibility(View.VISIBLE);
        m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
    }

    private void disableProjectButton(){
        mActivity.m_can_change_project_state = false;
        m_img_project_full.setVisibility(View.GONE);
        m_img_project_play_pause_connect.setVisibility(View.GONE);
    }

    /**
     * Corp sessions have three states: this device is the host (toggle checked, yellow title, lock
     * controls shown); another device is host (toggle hidden, blue title naming that device); or
     * no host yet (toggle offered unchecked). Outside corp the toggle is hidden and the title
     * shows the host's colour, controls and name. The edition 4 host also keeps the menu lock item
     * hidden.
     */
    public void updateToggleButtonBeModerator() {
        if (mActivity.m_commTask.isCorp()) {
            if (mActivity.checkIfExistHost()) {
                if (mActivity.m_commTask.getMyUserID() == mActivity.m_commTask.getHostUser()) {
                    mToggleButtonBeModerator.setChecked(true);
                    int color = mActivity.getResources().getColor(R.color.yellow3);
                    m_title_layout.setBackgroundColor(color);
                    m_text_be_moderator.setText(mActivity.getResources().getString(R.string.moderator_myself ) + "(" + mActivity.m_commTask.get_device_name() + ")");
                    m_linearlayout_lock_session.setVisibility(View.VISIBLE);
                    m_menu_lock_unlock_session_layout.setVisibility(View.VISIBLE);
                } else {
                    mToggleButtonBeModerator.setChecked(false);
                    mToggleButtonBeModerator.setVisibility(View.GONE);
                    int color = mActivity.getResources().getColor(R.color.blue8);
                    m_title_layout.setBackgroundColor(color);
                    // Uses the no-argument getHostRecord() and reads its device_name directly, so
                    // this branch relies on a host record existing whenever checkIfExistHost() is
                    // true.
                    String host_name = m_commTask.getHostRecord().device_name;
                    String str = mActivity.getResources().getString(R.string.moderator_param, host_name);
                    m_text_be_moderator.setText(str);
                    m_linearlayout_lock_session.setVisibility(View.GONE);
                    m_menu_lock_unlock_session_layout.setVisibility(View.GONE);
                }
            } else {
                mToggleButtonBeModerator.setVisibility(View.VISIBLE);
                mToggleButtonBeModerator.setChecked(false);
                int color = mActivity.getResources().getColor(R.color.blue8);
                m_title_layout.setBackgroundColor(color);
                m_text_be_moderator.setText(mActivity.getResources().getString(R.string.be_moderator));
                m_linearlayout_lock_session.setVisibility(View.GONE);
                m_menu_lock_unlock_session_layout.setVisibility(View.GONE);
            }
        } else {
            mToggleButtonBeModerator.setVisibility(View.GONE);
            if (mActivity.m_commTask.checkIfIsHost()) {
                int color = mActivity.getResources().getColor(R.color.yellow3);
                m_title_layout.setBackgroundColor(color);
                m_linearlayout_lock_session.setVisibility(View.VISIBLE);
                if(m_commTask.g_is_edition == 4){
                    m_menu_lock_unlock_session_layout.setVisibility(View.GONE);
                }else{
                    m_menu_lock_unlock_session_layout.setVisibility(View.VISIBLE);
                }
                m_text_be_moderator.setText(mActivity.getResources().getString(R.string.moderator_myself ) + "(" + mActivity.m_commTask.get_device_name() + ")");
            } else {
                int color = mActivity.getResources().getColor(R.color.blue8);
                m_title_layout.setBackgroundColor(color);
                m_linearlayout_lock_session.setVisibility(View.GONE);
                m_menu_lock_unlock_session_layout.setVisibility(View.GONE);

                int hostId = m_commTask.getHostUser();
                String hostName = m_commTask.getNameByID(hostId);
                Log.i(LOG_TAG, "hostId" + hostId + " hostName:" + hostName);
                String str = mActivity.getResources().getString(R.string.moderator_param, hostName);
                m_text_be_moderator.setText(str);
            }
        }
    }

    /**
     * Applies a moderator state given by the caller instead of one derived from CommTask; when
     * true it also sets the lock button's icon, text and background from the current lock state,
     * and when false it hides the lock controls.
     */
    public void updateToggleButtonBeModerator(boolean b) {
        Log.i(LOG_TAG, "updateToggleButtonBeModerator b:" + b);
        mToggleButtonBeModerator.setChecked(b);
        if (b) {
            int color = mActivity.getResources().getColor(R.color.yellow3);
            m_title_layout.setBackgroundColor(color);
            m_text_be_moderator.setText(mActivity.getResources().getString(R.string.moderator_myself) + "(" + mActivity.m_commTask.get_device_name() + ")");
            m_linearlayout_lock_session.setVisibility(View.VISIBLE);
            boolean isSessionLocked = m_commTask.getIsSessionLocked();
            Log.i(LOG_TAG, "updateToggleButtonBeModerator isSessionLocked:" + isSessionLocked);
            if(isSessionLocked){
                m_img_lock_session.setImageResource(R.drawable.unlock);
                m_text_lock_session.setText(mActivity.getResources().getString(R.string.unlock_session));
                m_linearlayout_lock_session.setBackground(mActivity.getResources().getDrawable(R.drawable.orange_round_bg));
            }else{
                m_img_lock_session.setImageResource(R.drawable.lock);
                m_text_lock_session.setText(mActivity.getResources().getString(R.string.lock_session));
                m_linearlayout_lock_session.setBackground(mActivity.getResources().getDrawable(R.drawable.green_round_bg));
            }
            m_menu_lock_unlock_session_layout.setVisibility(View.VISIBLE);
        } else {
            int color = mActivity.getResources().getColor(R.color.blue8);
            m_title_layout.setBackgroundColor(color);
            m_text_be_moderator.setText(mActivity.getResources().getString(R.string.be_moderator));
            m_linearlayout_lock_session.setVisibility(View.GONE);
            m_menu_lock_unlock_session_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the lock and unlock menu items and restyles the title-bar button. Locking also closes
     * an open group chooser. The choose-group item is then re-evaluated, since it is hidden while
     * the session is locked.
     */
    public void updateLockSession(boolean b){
        Log.i(LOG_TAG, "updateLockSession isLock:" + b);
        if(b){
            m_menu_lock_session_layout.setVisibility(View.GONE);
            m_menu_unlock_session_layout.setVisibility(View.VISIBLE);
            m_img_lock_session.setImageResource(R.drawable.unlock);
            m_text_lock_session.setText(mActivity.getResources().getString(R.string.unlock_session));
            m_linearlayout_lock_session.setBackground(mActivity.getResources().getDrawable(R.drawable.orange_round_bg));

            if(dialog_select_group != null && dialog_select_group.isShowing()){
                dialog_select_group.dismiss();
            }
        }else{
            m_menu_lock_session_layout.setVisibility(View.VISIBLE);
            m_menu_unlock_session_layout.setVisibility(View.GONE);
            m_img_lock_session.setImageResource(R.drawable.lock);
            m_text_lock_session.setText(mActivity.getResources().getString(R.string.lock_session));
            m_linearlayout_lock_session.setBackground(mActivity.getResources().getDrawable(R.drawable.green_round_bg));
        }

        updateMenuChooseUserGroup();
    }

    /**
     * Shows the group title only while the session is unlocked. It refreshes the counts, name and
     * header colours only when CommTask has group records; with none, the counts and name keep
     * their old values.
     */
    public void updateGroup() {
        boolean isLock = m_commTask.getIsSessionLocked();

        if(!isLock){
            m_linearlayout_group_title.setVisibility(View.VISIBLE);
        }
        Log.i(LOG_TAG, "updateGroup mActivity.m_commTask.group_record:" + mActivity.m_commTask.group_record);
        if (mActivity.m_commTask.group_record != null) {
            mActivity.m_commTask.updateGroupRecord();
            setUserCount();
            updateUserCount();
            if(group_name_value != null){
                m_text_group_name.setText(group_name_value);
            }
            updateGroupLayout();
            // The normal title bar is hidden while a group is shown on an unlocked session.
            if(!m_commTask.getIsSessionLocked()){
                m_title_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The host sees yellow group headers and the ungroup button; every other device sees blue
     * headers without it.
     */
    private void updateGroupLayout(){
        if(m_commTask.checkIfIsHost()){
            m_linearlayout_group_name.setBackgroundColor(mActivity.getResources().getColor(R.color.yellow3));
            m_relativelayout_group.setBackgroundColor(mActivity.getResources().getColor(R.color.yellow3));
            m_linearlayout_ungroup.setVisibility(View.VISIBLE);
        }else{
            m_linearlayout_group_name.setBackgroundColor(mActivity.getResources().getColor(R.color.blue8));
            m_relativelayout_group.setBackgroundColor(mActivity.getResources().getColor(R.color.blue8));
            m_linearlayout_ungroup.setVisibility(View.GONE);
        }
    }

    /**
     * Each tab label is updated only when its list exists; the count is passed as a string
     * argument to the all, online or offline string resource.
     */
    protected void setUserCount() {
        if(m_commTask.group_record != null) {
            String all = mActivity.getResources().getString(R.string.all, "" + m_commTask.group_record.size());
            m_text_all.setText(all);
        }
        if(m_commTask.onLineUsers != null) {
            String online = mActivity.getResources().getString(R.string.online, "" + m_commTask.onLineUsers.size());
            m_text_online.setText(online);
        }
        if(m_commTask.offLineUsers != null) {
            String offline = mActivity.getResources().getString(R.string.offline, "" + m_commTask.offLineUsers.size());
            m_text_offline.setText(offline);
        }
    }

    public View getRootLayout(){
        return m_root_layout;
    }

    /**
     * Puts the animation resource on the icon, then reads it back as an AnimationDrawable and
     * starts it, so the resource must be an animation list.
     */
    public void showDownloadingIcon(){
        if(m_img_downloading_icon != null) {
            m_img_downloading_icon.setVisibility(View.VISIBLE);
            m_img_downloading_icon.setImageResource(R.anim.downloading_icon_anim);
        }

        m_img_downloading_icon_animation = (AnimationDrawable) m_img_downloading_icon.getDrawable();

        m_img_downloading_icon_animation.start();
    }

    /**
     * Both checks allow this to run before the icon was ever shown; the animation is stopped
     * before the icon is hidden.
     */
    public void hideDownloadingIcon(){
        if (m_img_downloading_icon_animation != null) {
            m_img_downloading_icon_animation.stop();
        }

        if (m_img_downloading_icon != null) {
            m_img_downloading_icon.setVisibility(View.GONE);
        }
    }

    /**
     * Same sequence as showDownloadingIcon, for the upload icon.
     */
    public void showUploadingIcon(){
        m_img_uploading_icon.setVisibility(View.VISIBLE);
        m_img_uploading_icon.setImageResource(R.anim.uploading_icon_anim);

        m_img_uploading_icon_animation = (AnimationDrawable) m_img_uploading_icon.getDrawable();
        m_img_uploading_icon_animation.start();
    }

    public void hideUploadingIcon(){
        if(m_img_uploading_icon_animation != null){
            m_img_uploading_icon_animation.stop();
        }

        if(m_img_uploading_icon != null){
            m_img_uploading_icon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for every event, including ACTION_DRAG_STARTED, which is what keeps the view
     * receiving the rest of the drag's events. Location events build a preview and set
     * m_insert_position, a drop applies it to m_project_users and sends command 2, and a drag
     * ending outside the area redraws it.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:

                Log.i(LOG_TAG, "ACTION_DRAG_STARTED "
                        + v.getTag());

                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                Log.i(LOG_TAG, "################################ACTION_DRAG_ENTERED start tag "
                        + m_start_tag);
                Log.i(LOG_TAG, "################################ACTION_DRAG_ENTERED enter tag "
                        + v.getTag());

                // Re-entering the projection area clears the exit flag, so a drag that leaves and
                // comes back does not force the extra redraw at the end.
                if(v.getTag() != null
                        && v.getTag().toString().equals(PROJECT_LAYOUT)){
                    m_exit_project_layout = false;
                }

                break;

            case DragEvent.ACTION_DRAG_EXITED:
                Log.i(LOG_TAG, "ACTION_DRAG_EXITED " + v.getTag());
                if(v.getTag() != null
                        && v.getTag().toString().equals(PROJECT_LAYOUT)){
                    m_exit_project_layout = true;
                }
                break;

            case DragEvent.ACTION_DRAG_LOCATION:

                // Ignores movement after updateUserList has rebuilt the views during a drag.
                if(m_cancel_drag) break;

                // The coordinates are relative to v, the projection area, so comparing them with
                // half its width and height splits it into the same quadrants as the slot grid.
                float x = event.getX();
                float y = event.getY();
                Log.i(LOG_TAG, "ACTION_DRAG_LOCATION " + v.getTag() + " x="
                        + event.getX() + " y=" + y + " m_start_tag:" + m_start_tag);
                // Reordering a projected label: the dragged label is hidden, and the other labels
                // are moved to the slots they would take after the drop. For example, with four
                // users, dragging slot 0 into the lower right gives position 3 and moves labels 1,
                // 2 and 3 into slots 0, 1 and 2.
                if (m_start_tag != null && m_start_tag.contains("layout")) {
                    Log.i(LOG_TAG, "PROJECTION ACTION_DRAG_LOCATION " + v.getTag() + " x=" + x + " y="
                            + y + " width:" + v.getWidth() + " height:" + v.getHeight() + " size:" + m_project_users.size());

                    if (m_project_users.size() == 4) {
                        //all the first frames size is 1/2 of m_project_layout_width
                        FrameLayout.LayoutParams param_first_0 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        // These params repeat the four-user slot formulas from
                        // updateProjectLayout, so the preview positions match the drawn layout
                        // exactly.
                        param_first_0.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_first_0.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        FrameLayout.LayoutParams param_first_1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_first_1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_first_1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        FrameLayout.LayoutParams param_first_2 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_first_2.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_first_2.topMargin = m_project_layout.getLayoutParams().height / 2 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        FrameLayout.LayoutParams param_first_3 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_first_3.leftMargin = m_project_layout.getLayoutParams().width / 2 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_first_3.topMargin = m_project_layout.getLayoutParams().height / 2
                                + (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        // From slot 0, labels between the source and the target shift back by one
                        // slot; the labels outside that range are reset to their own slots, which
                        // undoes an earlier preview as the pointer moves.
                        if (m_start_tag.equals("layout 0")) {
                            //move from 0 to 0
                            if (y < (v.getHeight()) / 2) {

                                if (x < v.getWidth() / 2) {
                                    Log.i(LOG_TAG, "4 items 0 move to 0");
                                    m_insert_position = 0;
                                    m_project_text[1].setLayoutParams(param_first_1);
                                    m_project_text[2].setLayoutParams(param_first_2);
                                    m_project_text[3].setLayoutParams(param_first_3);

                                } else {
                                    //move from 0 to 1
                                    Log.i(LOG_TAG, "4 items 0 move to 1");
                                    m_insert_position = 1;
                                    m_project_text[1].setLayoutParams(param_first_0);
                                    m_project_text[2].setLayoutParams(param_first_2);
                                    m_project_text[3].setLayoutParams(param_first_3);
                                }
                            } else {//move from 0 to 2, or 0 to 3
                                if (x < v.getWidth() / 2) {
                                    Log.i(LOG_TAG, "4 items 0 move to 2");
                                    m_insert_position = 2;

                                    m_project_text[1].setLayoutParams(param_first_0);
                                    m_project_text[2].setLayoutParams(param_first_1);
                                    m_project_text[3].setLayoutParams(param_first_3);

                                } else {
                                    Log.i(LOG_TAG, "4 items 0 move to 3");
                                    m_insert_position = 3;
                                    m_project_text[1].setLayoutParams(param_first_0);
                                    m_project_text[2].setLayoutParams(param_first_1);
                                    m_project_text[3].setLayoutParams(param_first_2);
                                }
                            }

                        } else if (m_start_tag.equals("layout 1")) {

                            //move from 1 to 1
                            if (y < (v.getHeight()) / 2) {
                                // From slot 1, the top-left quadrant swaps labels 0 and 1 in the
                                // preview, and the bottom quadrants shift label 2, and for
                                // position 3 also label 3, up by one slot.
                                if (x < v.getWidth() / 2) {
                                    //move from 1 to 0
                                    Log.i(LOG_TAG, "4 items 1 move to 0");
                                    m_insert_position = 0;
                                    m_project_text[0].setLayoutParams(param_first_1);
                                    m_project_text[2].setLayoutParams(param_first_2);
                                    m_project_text[3].setLayoutParams(param_first_3);
                                } else {
                                    Log.i(LOG_TAG, "4 items 1 move to 1");
                                    m_insert_position = 1;

                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[2].setLayoutParams(param_first_2);
                                    m_project_text[3].setLayoutParams(param_first_3);
                                }
                            } else {
                                //move from 1 to 2, or 1 to 3
                                if (x < v.getWidth() / 2) {
                                    Log.i(LOG_TAG, "4 items 1 move to 2");
                                    m_insert_position = 2;
                                    m_project_text[2].setLayoutParams(param_first_1);

                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[3].setLayoutParams(param_first_3);

                                } else {
                                    Log.i(LOG_TAG, "4 items 1 move to 3");
                                    m_insert_position = 3;
                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[2].setLayoutParams(param_first_1);
                                    m_project_text[3].setLayoutParams(param_first_2);
                                }
                            }

                        }else if(m_start_tag.equals("layout 2")){
                            //move from 2 to 2
                            if(y >v.getHeight()/2){
                                // The slot 2 and slot 3 branches test y > half the height while
                                // the other sources test y < half, so a pointer exactly on the
                                // midline counts as the top row here and as the bottom row there.
                                if(x<v.getWidth()/2){
                                    m_insert_position = 2;
                                    Log.i(LOG_TAG, "4 items 2 move to 2");
                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[1].setLayoutParams(param_first_1);
                                    m_project_text[3].setLayoutParams(param_first_3);

                                }else{
                                    m_insert_position = 3;
                                    Log.i(LOG_TAG, "4 items 2 move to 3");
                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[1].setLayoutParams(param_first_1);
                                    m_project_text[3].setLayoutParams(param_first_2);
                                }
                            }else{//move from 2 to 0, 2 to 1
                                if(x<v.getWidth()/2) {
                                    m_insert_position = 0;
                                    Log.i(LOG_TAG, "4 items 2 move to 0");
                                    m_project_text[1].setLayoutParams(param_first_2);
                                    m_project_text[0].setLayoutParams(param_first_1);
                                    m_project_text[3].setLayoutParams(param_first_3);

                                }else{
                                    m_insert_position = 1;
                                    Log.i(LOG_TAG, "4 items 2 move to 1");
                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[1].setLayoutParams(param_first_2);
                                    m_project_text[3].setLayoutParams(param_first_3);
                                }
                            }

                        }else if(m_start_tag.equals("layout 3")){
                            //move from 3 to 3
                            if(y>v.getHeight()/2){
                                // From slot 3, moving left or up shifts each label between the
                                // target and slot 3 one slot later, the mirror image of dragging
                                // from slot 0.
                                if(x<v.getWidth()/2) {
                                    m_insert_position = 2;
                                    Log.i(LOG_TAG, "4 items 3 move to 2");
                                    m_project_text[2].setLayoutParams(param_first_3);
                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[1].setLayoutParams(param_first_1);

                                }else{
                                    m_insert_position = 3;
                                    Log.i(LOG_TAG, "4 items 3 move to 3");
                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[1].setLayoutParams(param_first_1);
                                    m_project_text[2].setLayoutParams(param_first_2);
                                }
                            }else{//move from 3 to 0, 3 to 1

                                if(x<v.getWidth()/2){
                                    m_insert_position = 0;
                                    Log.i(LOG_TAG, "4 items 3 move to 0");
                                    m_project_text[2].setLayoutParams(param_first_3);
                                    m_project_text[1].setLayoutParams(param_first_2);
                                    m_project_text[0].setLayoutParams(param_first_1);

                                }else{
                                    m_insert_position = 1;
                                    Log.i(LOG_TAG, "4 items 3 move to 1");
                                    m_project_text[2].setLayoutParams(param_first_3);
                                    m_project_text[1].setLayoutParams(param_first_2);
                                    m_project_text[0].setLayoutParams(param_first_0);
                                }
                            }
                        }

                    } else if (m_project_users.size() == 3) {
                        //all the first frames size is 1/2 of m_project_layout_width
                        FrameLayout.LayoutParams param_first_0 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        // Three-user previews use the three-slot layout, including the centred
                        // bottom slot.
                        param_first_0.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_first_0.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        FrameLayout.LayoutParams param_first_1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_first_1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_first_1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        FrameLayout.LayoutParams param_first_2 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_first_2.leftMargin =  (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                m_project_layout_width / 4;
                        param_first_2.topMargin = m_project_layout.getLayoutParams().height / 2 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        if (m_start_tag.equals("layout 0")) {
                            //move from 0 to 0
                            if (y < (v.getHeight()) / 2) {

                                // In the three-user layout the bottom half is one centred slot, so
                                // any pointer below the midline from slot 0 or slot 1 targets
                                // position 2, whatever x is.
                                if (x < v.getWidth() / 2) {
                                    Log.i(LOG_TAG, "3 items 0 move to 0");
                                    m_insert_position = 0;
                                    m_project_text[1].setLayoutParams(param_first_1);
                                    m_project_text[2].setLayoutParams(param_first_2);

                                } else {
                                    //move from 0 to 1
                                    Log.i(LOG_TAG, "3 items 0 move to 1");
                                    m_insert_position = 1;
                                    m_project_text[1].setLayoutParams(param_first_0);
                                    m_project_text[2].setLayoutParams(param_first_2);

                                }
                            } else {//move from 0 to 2
                                Log.i(LOG_TAG, "3 items 0 move to 2");
                                m_insert_position = 2;
                                m_project_text[1].setLayoutParams(param_first_0);
                                m_project_text[2].setLayoutParams(param_first_1);
                            }

                        } else if (m_start_tag.equals("layout 1")) {

                            //move from 1 to 1
                            if (y < (v.getHeight()) / 2) {
                                if (x < v.getWidth() / 2) {
                                    //move from 1 to 0
                                    Log.i(LOG_TAG, "3 items 1 move to 0");
                                    m_insert_position = 0;
                                    m_project_text[0].setLayoutParams(param_first_1);
                                    m_project_text[2].setLayoutParams(param_first_2);

                                } else {
                                    Log.i(LOG_TAG, "3 items 1 move to 1");
                                    m_insert_position = 1;
                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[2].setLayoutParams(param_first_2);

                                }
                            } else {
                                //move from 1 to 2
                                Log.i(LOG_TAG, "3 items 1 move to 2");
                                m_insert_position = 2;
                                m_project_text[0].setLayoutParams(param_first_0);
                                m_project_text[2].setLayoutParams(param_first_1);

                            }

                        }else if(m_start_tag.equals("layout 2")){
                            //move from 2 to 0, 2 to 1
                            if(y < v.getHeight()/2){
                                // From the bottom slot, the top-left quadrant shifts labels 0 and
                                // 1 one slot later, giving position 0; the top-right quadrant
                                // moves only label 1, giving position 1.
                                if(x < v.getWidth()/2){
                                    Log.i(LOG_TAG, "3 items 2 move to 0");
                                    m_insert_position = 0;
                                    m_project_text[1].setLayoutParams(param_first_2);
                                    m_project_text[0].setLayoutParams(param_first_1);

                                }else{
                                    m_insert_position = 1;
                                    Log.i(LOG_TAG, "3 items 2 move to 1");
                                    m_project_text[0].setLayoutParams(param_first_0);
                                    m_project_text[1].setLayoutParams(param_first_2);
                                    m_project_text[2].setLayoutParams(param_first_1);

                                }
                            }else{//move from 2 to 2
                                Log.i(LOG_TAG, "3 items 2 move to 2");
                                m_insert_position = 2;
                                m_project_text[0].setLayoutParams(param_first_0);
                                m_project_text[1].setLayoutParams(param_first_1);

                            }
                        }

                    } else if (m_project_users.size() == 2) {
                        //both user frames size is 1/2 of m_project_layout_width
                        FrameLayout.LayoutParams param_0 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        // With two users only x matters: the left half targets slot 0 and the
                        // right half slot 1, and the other label takes the side that is left free.
                        param_0.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_0.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height / 2) / 2;

                        FrameLayout.LayoutParams param_1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height / 2) / 2;

                        if (m_start_tag.equals("layout 0")) {
                            //move from 0 to 0
                            if (x < (v.getWidth()) / 2) {

                                Log.i(LOG_TAG, "0 move to 0");
                                m_insert_position = 0;
                                m_project_text[1].setLayoutParams(param_1);

                            } else {
                                //move from 0 to 1
                                Log.i(LOG_TAG, "0 move to 1");
                                m_insert_position = 1;
                                m_project_text[1].setLayoutParams(param_0);

                            }
                        } else if (m_start_tag.equals("layout 1")) {
                            //move from 1 to 1
                            if (x < (v.getWidth()) / 2) {
                                //move from 1 to 0
                                Log.i(LOG_TAG, "1 move to 0");
                                m_insert_position = 0;
                                m_project_text[0].setLayoutParams(param_1);

                            } else {
                                Log.i(LOG_TAG, "1 move to 1");
                                m_insert_position = 1;
                                m_project_text[0].setLayoutParams(param_0);

                            }
                        }
                    }
                } else if (m_start_tag != null && m_start_tag.contains("user_list")) {
                    // List drags preview room for a new user, depending on how many already
                    // project: with one the existing label moves to the other half, with four the
                    // target label is hidden because the drop will replace it.
                    Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION " + v.getTag() + " x="
                            + x + " y=" + y + " width:" + v.getWidth() + " height:" + v.getHeight());
                    // One user projecting: the left half targets slot 0 and moves the existing
                    // label right; the right half targets slot 1 and moves it left.
                    if (m_project_users.size() == 1) {
                        FrameLayout.LayoutParams param_0 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_0.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_0.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height / 2) / 2;

                        FrameLayout.LayoutParams param_1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height / 2) / 2;

                        if (x < (v.getWidth()) / 2) {
                            Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at left");
                            m_insert_position = 0;
                            m_project_text[0].setLayoutParams(param_1);
                        } else {
                            Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at right");
                            m_insert_position = 1;
                            m_project_text[0].setLayoutParams(param_0);

                        }

                    } else if (m_project_users.size() == 2) {
                        // With two users, isNovoVue() and isX300() sessions replace one of the two
                        // on drop, so the preview hides the target's label; other sessions preview
                        // a third slot using the three-slot positions.
                        if(m_commTask.isNovoVue() || m_commTask.isX300()){
                            if (x < (v.getWidth()) / 2) {
                                Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 0");
                                m_insert_position = 0;
                                m_project_text[0].setVisibility(View.GONE);
                                m_project_text[1].setVisibility(View.VISIBLE);
                            } else {
                                Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 1");
                                m_insert_position = 1;
                                m_project_text[0].setVisibility(View.VISIBLE);
                                m_project_text[1].setVisibility(View.GONE);
                            }
                        }else{
                            FrameLayout.LayoutParams param_0 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                    m_project_layout_height / 2);
                            param_0.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                    (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                            param_0.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                                    (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                            FrameLayout.LayoutParams param_1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                    m_project_layout_height / 2);
                            param_1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                                    (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                            param_1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                                    (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                            FrameLayout.LayoutParams param_2 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                    m_project_layout_height / 2);
                            param_2.leftMargin =  (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                    (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                    m_project_layout_width / 4;
                            param_2.topMargin = m_project_layout.getLayoutParams().height / 2 +
                                    (m_project_layout.getLayoutParams().height - m_project_layout_height ) / 8;

                            if (y < (v.getHeight()) / 2) {
                                Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at top");
                                if (x < (v.getWidth()) / 2) {
                                    Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 0");
                                    m_insert_position = 0;
                                    m_project_text[0].setLayoutParams(param_1);
                                    m_project_text[1].setLayoutParams(param_2);
                                } else {
                                    Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 1");
                                    m_insert_position = 1;
                                    m_project_text[0].setLayoutParams(param_0);
                                    m_project_text[1].setLayoutParams(param_2);

                                }
                            } else {
                                Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 2");
                                m_insert_position = 2;
                                m_project_text[0].setLayoutParams(param_0);
                                m_project_text[1].setLayoutParams(param_1);
                            }
                        }
                    } else if (m_project_users.size() == 3) {
                        // With three users, four quadrants decide the slot, and the labels from
                        // the target onward shift one slot later in the preview; for example the
                        // top-left quadrant moves labels 0, 1 and 2 into slots 1, 2 and 3.
                        FrameLayout.LayoutParams param_0 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_0.leftMargin = (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_0.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        FrameLayout.LayoutParams param_1 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_1.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_1.topMargin = (m_project_layout.getLayoutParams().height - m_project_layout_height) / 4 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;

                        FrameLayout.LayoutParams param_2 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_2.leftMargin =  (m_project_layout.getLayoutParams().width - m_project_layout_width) / 4 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_2.topMargin = m_project_layout.getLayoutParams().height / 2 +
                                (m_project_layout.getLayoutParams().height - m_project_layout_height ) / 8;

                        FrameLayout.LayoutParams param_3 = new FrameLayout.LayoutParams(m_project_layout_width / 2,
                                m_project_layout_height / 2);
                        param_3.leftMargin =  m_project_layout.getLayoutParams().width / 2 +
                                (m_project_layout.getLayoutParams().width - m_project_layout_width) / 8;
                        param_3.topMargin = m_project_layout.getLayoutParams().height / 2
                                + (m_project_layout.getLayoutParams().height - m_project_layout_height) / 8;


                        // These tests read m_project_layout's size directly; it is the same view
                        // as v, since only that view has this listener.
                        if (y < (m_project_layout.getHeight()) / 2) {
                            Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at top");
                            if (x < (m_project_layout.getWidth()) / 2) {
                                Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 0");
                                m_insert_position = 0;
                                m_project_text[0].setLayoutParams(param_1);
                                m_project_text[1].setLayoutParams(param_2);
                                m_project_text[2].setLayoutParams(param_3);

                            } else {
                                Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 1");
                                m_insert_position = 1;
                                m_project_text[0].setLayoutParams(param_0);
                                m_project_text[1].setLayoutParams(param_2);
                                m_project_text[2].setLayoutParams(param_3);

                            }
                        } else {
                            Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at bottom");
                            if (x < (m_project_layout.getWidth()) / 2) {
                                Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 2");
                                m_insert_position = 2;
                                m_project_text[0].setLayoutParams(param_0);
                                m_project_text[1].setLayoutParams(param_1);
                                m_project_text[2].setLayoutParams(param_3);

                            } else {
                                Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 3");
                                m_insert_position = 3;
                                m_project_text[0].setLayoutParams(param_0);
                                m_project_text[1].setLayoutParams(param_1);
                                m_project_text[2].setLayoutParams(param_2);
                            }
                        }
                    } else if (m_project_users.size() == 4) {

                    // With four users the drop replaces the label in the target quadrant, so the
                    // preview only hides that label and shows the rest.
                    if (y < (m_project_layout.getHeight()) / 2) {
                        Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at top");
                        if (x < (m_project_layout.getWidth()) / 2) {
                            Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 0");
                            m_insert_position = 0;
                            m_project_text[0].setVisibility(View.GONE);
                            m_project_text[1].setVisibility(View.VISIBLE);
                            m_project_text[2].setVisibility(View.VISIBLE);
                            m_project_text[3].setVisibility(View.VISIBLE);

                        } else {
                            Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 1");
                            m_insert_position = 1;
                            m_project_text[0].setVisibility(View.VISIBLE);
                            m_project_text[1].setVisibility(View.GONE);
                            m_project_text[2].setVisibility(View.VISIBLE);
                            m_project_text[3].setVisibility(View.VISIBLE);
                        }
                    } else {
                        Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at bottom");
                        if (x < (m_project_layout.getWidth()) / 2) {
                            Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 2");
                            m_insert_position = 2;
                            m_project_text[0].setVisibility(View.VISIBLE);
                            m_project_text[1].setVisibility(View.VISIBLE);
                            m_project_text[2].setVisibility(View.GONE);
                            m_project_text[3].setVisibility(View.VISIBLE);

                        } else {
                            Log.i(LOG_TAG, "user_list ACTION_DRAG_LOCATION at 3");
                            m_insert_position = 3;
                            m_project_text[0].setVisibility(View.VISIBLE);
                            m_project_text[1].setVisibility(View.VISIBLE);
                            m_project_text[2].setVisibility(View.VISIBLE);
                            m_project_text[3].setVisibility(View.GONE);
                        }
                    }
                    }
                }
                break;

            case DragEvent.ACTION_DROP:
                // Same permission rule as the click handlers: if a host exists, only the host may
                // drop; otherwise the area is redrawn from CommTask's current projection state.
                boolean canDrop = getCanDrop();
                Log.i(LOG_TAG, "ACTION_DROP " + v.getTag() + " canDrop:" + canDrop);

                if(!canDrop) {
                    updateProjectUsers();
                    updateProjectLayout();
                    Log.i(LOG_TAG, "ACTION_DROP break 1");
                    break;
                }

                // A label reorder is applied to m_project_users to match the preview before the
                // command is sent, so the redraw shows the new order straight away.
                if (m_start_tag != null && m_start_tag.contains("layout")) {
                    if (m_cancel_drag) {
                        updateProjectUsers();
                        updateProjectLayout();
                        Log.i(LOG_TAG, "ACTION_DROP break 2");
                        break;
                    }
                    if (m_project_users.size() == 4) {
                        // From slot 0 the source moves to the target and the labels in between
                        // shift back one slot: position 3 turns A, B, C, D into B, C, D, A.
                        if (m_start_tag.equals("layout 0")) {
                            if (m_insert_position == 1) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                m_project_users.set(0, two);
                                m_project_users.set(1, one);
                            } else if (m_insert_position == 2) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                ProjectObject three = m_project_users.get(2);
                                m_project_users.set(0, two);
                                m_project_users.set(1, three);
                                m_project_users.set(2, one);
                            } else if (m_insert_position == 3) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                ProjectObject three = m_project_users.get(2);
                                ProjectObject four = m_project_users.get(3);
                                m_project_users.set(0, two);
                                m_project_users.set(1, three);
                                m_project_users.set(2, four);
                                m_project_users.set(3, one);
                            }
                        } else if (m_start_tag.equals("layout 1")) {
                            // From slot 1, position 0 swaps the first two users, and position 3
                            // turns A, B, C, D into A, C, D, B.
                            if (m_insert_position == 0) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                m_project_users.set(0, two);
                                m_project_users.set(1, one);
                            } else if (m_insert_position == 2) {
                                ProjectObject one = m_project_users.get(1);
                                ProjectObject two = m_project_users.get(2);
                                m_project_users.set(1, two);
                                m_project_users.set(2, one);
                            } else if (m_insert_position == 3) {
                                ProjectObject one = m_project_users.get(1);
                                ProjectObject two = m_project_users.get(2);
                                ProjectObject three = m_project_users.get(3);
                                m_project_users.set(1, two);
                                m_project_users.set(2, three);
                                m_project_users.set(3, one);
                            }
                        } else if (m_start_tag.equals("layout 2")) {
                            // From slot 2, position 0 moves the third user to the front: A, B, C,
                            // D becomes C, A, B, D.
                            if (m_insert_position == 0) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                ProjectObject three = m_project_users.get(2);
                                m_project_users.set(2, two);
                                m_project_users.set(1, one);
                                m_project_users.set(0, three);
                            } else if (m_insert_position == 1) {
                                ProjectObject one = m_project_users.get(1);
                                ProjectObject two = m_project_users.get(2);
                                m_project_users.set(2, one);
                                m_project_users.set(1, two);
                            } else if (m_insert_position == 3) {

                                ProjectObject one = m_project_users.get(2);
                                ProjectObject two = m_project_users.get(3);
                                m_project_users.set(2, two);
                                m_project_users.set(3, one);
                            }
                        } else if (m_start_tag.equals("layout 3")) {
                            // From slot 3, position 0 turns A, B, C, D into D, A, B, C, and
                            // position 1 into A, D, B, C.
                            if (m_insert_position == 0) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                ProjectObject three = m_project_users.get(2);
                                ProjectObject four = m_project_users.get(3);
                                m_project_users.set(3, three);
                                m_project_users.set(2, two);
                                m_project_users.set(1, one);
                                m_project_users.set(0, four);
                            } else if (m_insert_position == 1) {
                                ProjectObject one = m_project_users.get(1);
                                ProjectObject two = m_project_users.get(2);
                                ProjectObject three = m_project_users.get(3);
                                m_project_users.set(3, two);
                                m_project_users.set(2, one);
                                m_project_users.set(1, three);
                            } else if (m_insert_position == 2) {
                                ProjectObject one = m_project_users.get(2);
                                ProjectObject two = m_project_users.get(3);
                                m_project_users.set(3, one);
                                m_project_users.set(2, two);
                            }
                        }
                    } else if (m_project_users.size() == 3) {
                        // The three-user cases use the same rule: the dragged user lands at the
                        // target slot and the users between the two slots shift by one, e.g. 0 to
                        // 2 turns A, B, C into B, C, A.
                        if (m_start_tag.equals("layout 0")) {
                            if (m_insert_position == 1) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                m_project_users.set(0, two);
                                m_project_users.set(1, one);
                            } else if (m_insert_position == 2) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                ProjectObject three = m_project_users.get(2);
                                m_project_users.set(0, two);
                                m_project_users.set(1, three);
                                m_project_users.set(2, one);
                            }
                        } else if (m_start_tag.equals("layout 1")) {
                            if (m_insert_position == 0) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                m_project_users.set(0, two);
                                m_project_users.set(1, one);
                            } else if (m_insert_position == 2) {
                                ProjectObject one = m_project_users.get(2);
                                ProjectObject two = m_project_users.get(1);
                                m_project_users.set(2, two);
                                m_project_users.set(1, one);
                            }
                        } else if (m_start_tag.equals("layout 2")) {
                            if (m_insert_position == 0) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                ProjectObject three = m_project_users.get(2);
                                m_project_users.set(2, two);
                                m_project_users.set(1, one);
                                m_project_users.set(0, three);
                            } else if (m_insert_position == 1) {
                                ProjectObject one = m_project_users.get(2);
                                ProjectObject two = m_project_users.get(1);
                                m_project_users.set(2, two);
                                m_project_users.set(1, one);
                            }
                        }
                    } else if (m_project_users.size() == 2) {
                        // With two users any move between different slots is a swap.
                        if (m_start_tag.equals("layout 0")) {
                            if (m_insert_position == 1) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                m_project_users.set(0, two);
                                m_project_users.set(1, one);
                            }
                        } else if (m_start_tag.equals("layout 1")) {
                            if (m_insert_position == 0) {
                                ProjectObject one = m_project_users.get(0);
                                ProjectObject two = m_project_users.get(1);
                                m_project_users.set(0, two);
                                m_project_users.set(1, one);
                            }
                        }
                    }

                    Log.i(LOG_TAG, "ACTION_DROP VIEWER_REQUEST m_insert_position:"
                            + m_insert_position + " m_selected_id:" + m_selected_id);

                    // m_insert_position starts from 0, the command takes a position starting from 1
                    m_commTask.sendCmdToConnectionMgr(2, m_selected_id, m_insert_position + 1);

                    updateProjectLayout();
                } else if (m_start_tag != null && m_start_tag.contains("user_list")) {
                    // Adding from the list: with four users the target is replaced. With none the
                    // user is appended, since the slot is then 0. With one to three users the user
                    // is inserted at the target, so A, B, C with a drop at 1 gives A, X, B, C.
                    // isNovoVue() and isX300() sessions with two users replace instead. A list
                    // above four also replaces.
                    if (m_project_users.size() <= 4) {
                        if (m_project_users.size() == 4) {
                            m_project_users.set(m_insert_position, m_drag_project_object);
                        }else if(m_project_users.size() == 0){
                            m_project_users.add(m_drag_project_object);
                        } else {
                            if(!m_commTask.isNovoVue() && !m_commTask.isX300()){
                                m_project_users.add(m_insert_position, m_drag_project_object);
                            }else{
                                if(m_project_users.size() == 2){
                                    // with two users projecting, the dragged user replaces one of them
                                    m_project_users.set(m_insert_position, m_drag_project_object);
                                }else {
                                    m_project_users.add(m_insert_position, m_drag_project_object);
                                }
                            }
                        }
                    } else {
                        m_project_users.set(m_insert_position, m_drag_project_object);
                    }

                    Log.i(LOG_TAG, "drop insert position:" + (m_insert_position + 1));
                    Log.i(LOG_TAG, "insert m_selected_id:" + m_selected_id);
                    // Sends command 2 with the dragged list user's id and the 1-based slot; for a
                    // list drag, m_selected_id was set by the list long-click.
                    m_commTask.sendCmdToConnectionMgr(2, m_selected_id, m_insert_position + 1);
                    boolean isOffline = false;

                    // For a dragged user who was not presenting, the waiting dialog is shown
                    // unless the current record for that id has device_type 14; the scan stops at
                    // the first record with a matching id.
                    if(m_drag_record != null && !m_commTask.isPresenterState(m_drag_record.device_state)){
                        ArrayList<ClientRecord> clone_client_record = (ArrayList<ClientRecord>) m_commTask.getClientRecord().clone();

                        for(ClientRecord one_record:clone_client_record){
                            if(one_record.device_id == m_selected_id){
                                Log.i(LOG_TAG, "ACTION_DROP device type:" + one_record.device_type);
                                if(one_record.device_type == 14){
                                    isOffline = true;
                                }
                                break;
                            }
                        }

                        if(!isOffline){
                            mActivity.showWaitingResponseDialog(m_selected_id, true);
                        }
                    }
                    updateProjectLayout();
                }

                if (m_project_users.size() == 1) {
                    updateProjectLayout();
                }

                // The local edits above last only until this rebuild, which reloads the projection
                // list from CommTask's records and redraws it.
                updateProjectUsers();
                updateProjectLayout();
                break;
            // With no break, this case falls through into default, which only breaks; the redraw
            // happens only when the drag last left the projection area.
            case DragEvent.ACTION_DRAG_ENDED:
                Log.i(LOG_TAG, "ACTION_DRAG_ENDED");
                if(m_exit_project_layout){
                    updateProjectLayout();
                }
            default:
                break;
        }

        return true;
    }

    /**
     * When a host exists, only the host may drop or tap; with no host, every device may. For
     * example, a non-host device gets false once any host exists.
     */
    private boolean getCanDrop(){
        boolean canDrop = false;

        if(mActivity.checkIfExistHost()){
            if(m_commTask.checkIfIsHost()){
                canDrop = true;
            }
        }else{
            canDrop = true;
        }

        return canDrop;
    }

    /**
     * Updates both the label and the stored name, so a later updateGroup shows the same name.
     */
    public void setGroupName(String str){
        m_text_group_name.setText(str);
        group_name_value = str;
    }
}
