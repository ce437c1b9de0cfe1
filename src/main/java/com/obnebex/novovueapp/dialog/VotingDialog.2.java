package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.Utils;
import com.obnebex.novovueapp.voting.Question;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import me.rosuh.filepicker.config.FilePickerManager;
import me.rosuh.filepicker.filetype.DataBaseFileType;
import me.rosuh.filepicker.filetype.FileType;
import me.rosuh.filepicker.filetype.RasterImageFileType;

/**
 * Full-screen voting window opened over FileExplorerActivity. Question list, mode, selection,
 * running vote and sidebar size live in static fields. They are shared by every instance and
 * carried over when the dialog is created again, which onCreate uses to restore the previous mode
 * instead of starting over.
 */
public class VotingDialog extends Dialog {
    public static final String TAG = VotingDialog.class.getSimpleName();
    private static Object mSubmitAns;
    /**
     * Null while no vote is running. Any non-null value makes onCreate parse it for the student
     * view.
     */
    public static byte[] questionData = null;
    public static String questionId = "";
    private static ArrayList<Question> mQuestionList;
    private static NovoDialog mAnswerDialog;
    /**
     * -1 before first use, then 0 to 4. Mode 4 is chosen for a connected device that is not the
     * host. Mode 3 is the summary, 2 the status view and 1 the question view. Closing the window
     * calls resetTeacher only for modes up to 3.
     */
    private static int mMode; // current status of the voting window
    private static int mQuestionIndex;
    /**
     * -1 while no vote is running. Otherwise it is the index of the question being voted on, which
     * may differ from mQuestionIndex.
     */
    private static int mStatusIndex; // question index of current voting
    private static String mRichSubject;
    /**
     * Held between 60 and 140 by the enlarge and reduce buttons.
     */
    private static int mTextZoom;
    private static boolean mShowDetail;
    /**
     * Set when an answer is edited. Cleared only when the user confirms discarding before opening
     * another file.
     */
    private static boolean mIsChanged;
    /**
     * Also set when a drag shrinks the sidebar to its minimum size.
     */
    private static boolean mIsSidebarCollapsed; // sidebar is collapsed or not
    private final FileExplorerActivity mActivity;
    private static int mSidebarWidth;
    private static int mSidebarHeight;
    private Configuration mConfiguration;
    private VotingDialog mDialog;
    private CommTask m_commTask;
    private ViewGroup mRootLayout;
    private ViewGroup mQuestionLayout;
    private ViewGroup mStatusLayout;
    private ViewGroup mSummayLayout;
    private ViewGroup mStudentLayout;
    private int mSidebarMaxWidth;
    private int mSidebarMinWidth;
    private int mSidebarMaxHeight;
    private int mSidebarMinHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Time of the last accepted start/stop toggle. It drives the one-second ignore window.
     */
    private long mStartClickTime = 0;

    private ImageView m_img_uploading_icon;
    private ImageView m_img_downloading_icon;
    private ImageView m_img_back;
    private TextView m_text_user;
    private ImageView m_img_project_play_pause_connect;
    private ImageView m_img_project_full;
    private ImageView m_img_project_window_reset;
    private ImageView m_img_menu;

    private boolean mConnection;
    private boolean mIsModerator;
    /**
     * Bound to the looper of the thread that creates the dialog. The status poll runs on it.
     */
    private Handler mPollingHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);

        mConfiguration = getContext().getResources().getConfiguration();
        mScreenWidth = (int) Utils.dpToPx(mActivity.getResources().getConfiguration().screenWidthDp);
        mScreenHeight = (int) Utils.dpToPx(mActivity.getResources().getConfiguration().screenHeightDp);
        // The widest sidebar still leaves voting_sidebar_min_visible_width of the screen for the
        // content area.
        mSidebarMaxWidth = (int) (mScreenWidth - getContext().getResources().getDimension(R.dimen.voting_sidebar_min_visible_width));
        mSidebarMinWidth = (int) Utils.dpToPx(24);
        // The tallest sidebar leaves the height of Utils.dpToPx(180) uncovered.
        mSidebarMaxHeight = (int) (mScreenHeight - Utils.dpToPx(180));
        mSidebarMinHeight = (int) Utils.dpToPx(24);
        // The sidebar size is reset on every create. For example, a 1920 px wide screen gives 1920
        // × 0.27 = 518 px, truncated.
        mSidebarWidth = (int) (mScreenWidth * 0.27f);
        mSidebarHeight = (int) (mScreenHeight * 0.43f);
        Log.i(TAG, "[onCreate]" + " mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight + ", orientation = " + mConfiguration.orientation);

        mDialog = this;
        setContentView(R.layout.dialog_voting);
        // The window layout is set after the content view so the dialog covers the whole screen.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        m_commTask = CommTask.getInstance();
        m_img_menu = findViewById(R.id.img_menu);
        m_img_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });
        initMenu();

        // set the value on the action bar
        m_text_user = findViewById(R.id.text_user);
        m_img_back = findViewById(R.id.img_back);
        m_img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The window cannot be closed while a vote is running. Voting has to be stopped
                // first.
                if (mStatusIndex >= 0) {
                    NovoDialog dialog = new NovoDialog(getContext());
                    dialog.setDialog(getContext().getResources().getString(R.string.warning), getContext().getResources().getString(R.string.sorry_you_need_to_stop_voting_prior_to_closing_this_window), getContext().getResources().getString(R.string.confirm));
                    dialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
                // Unsaved answer edits need confirmation before the window closes. Teacher modes
                // (3 and below) also call resetTeacher after dismissing.
                if (mIsChanged) {
                    NovoDialog dialog = new NovoDialog(getContext());
                    dialog.setDialog(getContext().getResources().getString(R.string.warning), getContext().getResources().getString(R.string.discard_your_changes), getContext().getResources().getString(R.string.confirm), getContext().getResources().getString(R.string.cancel));
                    dialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (v.getId() == R.id.dialog_yes) {
                                dismiss();
                                if (getMode() <= 3) {
                                    resetTeacher();
                                }
                            }
                        }
                    });
                    dialog.show();
                } else {
                    dismiss();
                    if (getMode() <= 3)
                        resetTeacher();
                }
            }
        });
        m_img_project_play_pause_connect = findViewById(R.id.img_project_play_pause_connect);
        m_img_project_play_pause_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.clickProjectPlayPauseConnect();
            }
        });

        m_img_project_full = findViewById(R.id.img_project_full);
        m_img_project_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.clickProjectFull();
            }
        });
        m_img_project_window_reset = findViewById(R.id.img_project_window_reset);
        m_img_project_window_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int my_user_id = m_commTask.getMyUserID();
                m_commTask.sendCmdToConnectionMgr(85, my_user_id, 0);
            }
        });
        m_img_downloading_icon = findViewById(R.id.img_downloading_icon);
        m_img_uploading_icon = findViewById(R.id.img_uploading_icon);
        m_img_downloading_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showDownloadListDialog();
            }
        });
        m_img_uploading_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showUploadingProgressDialog();
            }
        });
        mRootLayout = findViewById(R.id.root_layout);
        mQuestionLayout = findViewById(R.id.voting_question);
        mStatusLayout = findViewById(R.id.voting_status);
        mSummayLayout = findViewById(R.id.voting_summary);
        mStudentLayout = findViewById(R.id.voting_student);

        // Init sidebar
        ListView sidebarList = findViewById(R.id.voting_sidebar_list);
        sidebarList.setAdapter(new QuestionAdapter());
        sidebarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is ignored while the question subject is hidden. Picking a question
                // from the summary (mode 3) switches to the status view.
                if (mQuestionLayout.findViewById(R.id.voting_question_subject).getVisibility() != View.VISIBLE)
                    return;
                setQuestion(position);
                ((QuestionAdapter) parent.getAdapter()).notifyDataSetChanged();
                if (mMode == 3)
                    setMode(2);
            }
        });

        // Init status table
        ChoiceAdapter adapter = new ChoiceAdapter(false, false);
        ViewGroup statusTable = mStatusLayout.findViewById(R.id.voting_status_table);
        // The status table has seven columns. Each is a ListView sharing one ChoiceAdapter, with
        // its column index 0 to 6 in the view tag. Dividers and selectors are transparent.
        for (int i = 0; i < 7; i++) {
            ListView listView = new ListView(getContext());
            listView.setTag(i);
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listView.setDivider(new ColorDrawable(0x00000000));
            listView.setSelector(new ColorDrawable(0x00000000));
            listView.setAdapter(adapter);
            statusTable.addView(listView);
        }
        GridView gridView = mStatusLayout.findViewById(R.id.voting_status_grid);
        gridView.setAdapter(new OpenEndedAdapter(false));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An answer row holds the name at index 0 and the answer to question i at index i
                // + 1. In this grid that answer is read as a Bitmap, and the preview opens only
                // when details are shown and an image exists.
                ArrayList<Object> list = (ArrayList<Object>) parent.getAdapter().getItem(position - 1);
                final Bitmap image = (Bitmap) list.get(mQuestionIndex + 1);
                if (mShowDetail && image != null) {
                    final NovoDialog dialog = new NovoDialog(getContext(), R.layout.dialog_voting_preview);
                    dialog.findViewById(R.id.dialog_voting_preview_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    ((TextView) dialog.findViewById(R.id.dialog_voting_preview_text)).setText((String) list.get(0));
                    ((ImageView) dialog.findViewById(R.id.dialog_voting_preview_image)).setImageBitmap(image);
                    // The preview fills the display width and the display height minus the status
                    // bar.
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setLayout(Resources.getSystem().getDisplayMetrics().widthPixels,
                                Resources.getSystem().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getContext()));
                    dialog.show();
                }
            }
        });

        GridView grid = mSummayLayout.findViewById(R.id.voting_summary_grid);
        grid.setAdapter(new SummaryAdapter());
        grid = mSummayLayout.findViewById(R.id.voting_summary_grid_1);
        grid.setAdapter(new SummaryAdapter1());
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // question stays null when the list is empty or no question is selected. Cases
                // that need a question break early on null.
                Question question = null;
                if (mQuestionList.size() > 0 && mQuestionIndex >= 0)
                    question = mQuestionList.get(mQuestionIndex);
                switch (view.getId()) {
                    case R.id.voting_sidebar_collapse:
                        // updateWidget is posted rather than called directly, so it runs after
                        // this click handler has returned.
                        mIsSidebarCollapsed = !mIsSidebarCollapsed;
                        updateSidebar();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                updateWidget();
                            }
                        });
                        break;
                    case R.id.voting_open:
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        ResolveInfo resInfo = getContext().getPackageManager().resolveActivity(intent, 0);
                        if (resInfo != null && resInfo.activityInfo.name.contains("Dropbox")) {
                            Intent dropbox = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                            dropbox.putExtra("CONTENT_TYPE", "*/*");
                            dropbox.addCategory(Intent.CATEGORY_DEFAULT);
                        }
                        try {
                            ArrayList<FileType> mFileTypes = new ArrayList<>();
                            mFileTypes.add(new DataBaseFileType());
                            // Unsaved edits must be discarded before another file is opened. The
                            // pick allows a single database-type file, and its result reaches
                            // mActivity with request code 1000.
                            if (mIsChanged) {
                                NovoDialog dialog = new NovoDialog(getContext());
                                dialog.setDialog(getContext().getResources().getString(R.string.warning), getContext().getResources().getString(R.string.discard_your_changes), getContext().getResources().getString(R.string.confirm), getContext().getResources().getString(R.string.cancel));
                                dialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        if (v.getId() == R.id.dialog_yes) {
                                            mIsChanged = false;
                                            FilePickerManager.INSTANCE
                                                    .from(mActivity)
                                                    .maxSelectable(1)
                                                    .enableSingleChoice()
                                                    .registerFileType(mFileTypes, true)
                                                    .forResult(1000);
                                        }
                                    }
                                });
                                dialog.show();
                            } else {
                                FilePickerManager.INSTANCE
                                        .from(mActivity)
                                        .maxSelectable(1)
                                        .enableSingleChoice()
                                        .registerFileType(mFileTypes, true)
                                        .forResult(1000);
                            }
                        } catch (ActivityNotFoundException e) {
                            final NovoDialog dialog = new NovoDialog(getContext());
                            dialog.setDialog(getContext().getResources().getString(R.string.error), "No suitable File Manager was found.", getContext().getResources().getString(R.string.confirm));
                            dialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                        break;
                    case R.id.voting_title_start_toggle:
                        // Taps within one second of the last accepted start/stop are ignored. The
                        // ToggleButton has already flipped its own checked state by the time this
                        // runs, so this path and every refusal below put it back from
                        // mStatusIndex: checked only while a vote is running.
                        if (System.currentTimeMillis() - mStartClickTime < 1000) {
                            ((ToggleButton) view).setChecked(mStatusIndex < 0 ? false : true);
                            break;
                        }
                        // Start checks run in order: joined meeting, moderator role, receiver
                        // version of at least 1.5, and answer not shown. The first one that fails
                        // shows its message and cancels the toggle.
                        if (!mConnection) {
                            final NovoDialog dialog = new NovoDialog(getContext());
                            dialog.setDialog(getContext().getResources().getString(R.string.Reminder), getContext().getResources().getString(R.string.You_have_to_join_the_meeting_first), getContext().getResources().getString(R.string.confirm));
                            dialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                            ((ToggleButton) view).setChecked(mStatusIndex < 0 ? false : true);
                            break;
                        }
                        if (!mIsModerator) {
                            final NovoDialog dialog = new NovoDialog(view.getContext());
                            dialog.setDialog(view.getResources().getString(R.string.information), view.getResources().getString(R.string.Only_the_moderator_can_start_voting), view.getResources().getString(R.string.Yes_proceed), view.getResources().getString(R.string.cancel));
                            dialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    if (v.getId() == R.id.dialog_yes) {
                                        mActivity.showUserListDialog();
                                    }
                                }
                            });
                            dialog.show();
                            ((ToggleButton) view).setChecked(mStatusIndex < 0 ? false : true);
                            break;
                        }
                        if (CommTask.double_rva_version < 1.5) {
                            final NovoDialog dialog = new NovoDialog(getContext());
                            // The shared message names 1.3, so the text is rewritten to name 1.5,
                            // the version this check requires.
                            dialog.setDialog(getContext().getResources().getString(R.string.warning), getContext().getResources().getText(R.string.not_support_feature).toString().replace("1.3", "1.5"), getContext().getResources().getString(R.string.confirm));
                            dialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                            ((ToggleButton) view).setChecked(mStatusIndex < 0 ? false : true);
                            break;
                        }
                        // Voting cannot start on a question whose answer is already shown. The
                        // answer has to be hidden first.
                        if (mStatusIndex == -1 && question != null && question.isShowAnswer) {
                            final NovoDialog dialog = new NovoDialog(getContext());
                            dialog.setDialog(getContext().getResources().getString(R.string.Reminder), getContext().getResources().getString(R.string.The_answer_has_been_showen_Please_click_Hide_answer_first_before_starting_voting), getContext().getResources().getString(R.string.confirm));
                            dialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                            ((ToggleButton) view).setChecked(mStatusIndex < 0 ? false : true);
                            break;
                        }
                        mStartClickTime = System.currentTimeMillis();
                        // The same toggle starts voting on the selected question or stops the
                        // running one. questionData follows it: a one-byte array while voting
                        // runs, null once it stops.
                        mStatusIndex = (mStatusIndex == -1 ? mQuestionIndex : -1);
                        questionData = (mStatusIndex == -1 ? null : new byte[1]);
                        if (mStatusIndex >= 0) {
                            // Each send runs on its own newly created cached thread pool.
                            new SendQuestionAsyncTask().executeOnExecutor(Executors.newCachedThreadPool(), mQuestionIndex);

                            if (m_commTask.isConnected) {
                                // Reset each online client's answer for this question
                                ArrayList<ClientRecord> client_record = m_commTask.client_record;
                                // Before the question goes out, each online client gets an answer
                                // slot for it. This skips the host and any record that is not
                                // regular or is lite, and creates the row if the name has none.
                                // For type 6 a stored Integer is replaced by null. For every other
                                // type a stored 127 becomes 0. Any other stored value is kept.
                                int type = mQuestionList.get(mQuestionIndex).type;
                                for (ClientRecord client : client_record) {
                                    if (!client.isOnLine)
                                        continue;
                                    if (CommTask.isHostState(client.device_state))
                                        continue;
                                    if (m_commTask.isRegularRecord(client) && !CommTask.isLiteRecord(client)) {
                                        String name = m_commTask.getNameByID(client.device_id);
                                        ArrayList<Object> list = findAnswer(name);
                                        if (list == null)
                                            list = addAnswer(name);
                                        if (type != 6) {
                                            if ((int) list.get(mQuestionIndex + 1) == 127)
                                                list.set(mQuestionIndex + 1, 0);
                                        } else {
                                            if (list.get(mQuestionIndex + 1) instanceof Integer)
                                                list.set(mQuestionIndex + 1, null);
                                        }
                                    }
                                }
                            }
                            mShowDetail = false;
                        } else {
                            // Stopping depends on the voting version. From 3.0 the stop is
                            // broadcast through AppSystemServiceClient. Below that a command goes
                            // to the connection manager (105 when double_rva_version is at least
                            // 1.6, otherwise 108), and the exchange read thread is stopped.
                            if (m_commTask.getVotingVersion() >= 3.0) {
                                AppSystemServiceClient.getInstance().notifyBroadcast(questionId, 2, 1, null);
                            } else {
                                m_commTask.sendCmdToConnectionMgr((CommTask.double_rva_version >= 1.6) ? 105 : 108, m_commTask.getMyUserID(), 2);
                                m_commTask.exchangeReadThread.stop();
                            }
                        }

                        ((QuestionAdapter) ((ListView) findViewById(R.id.voting_sidebar_list)).getAdapter()).notifyDataSetChanged();
                        updateWidget();
                        break;
                    case R.id.voting_sidebar_summary:
                        if (mQuestionList.size() <= 0) return;
                        setMode(3);
                        setQuestion(-1);
                        ((QuestionAdapter) ((ListView) findViewById(R.id.voting_sidebar_list)).getAdapter()).notifyDataSetChanged();
                        break;
                    case R.id.voting_question_status:
                        if (mQuestionList.size() <= 0) return;
                        setMode(2);
                        break;
                    case R.id.voting_question_answer:
                        if (question == null)
                            break;
                        // The tag on dlgView carries the chosen answer. Options 3 to 5 appear only
                        // when the type is at least that number. Type 2 relabels options 1 and 2
                        // as true and false. Types 3 to 5 label them A and B.
                        final View dlgView = View.inflate(view.getContext(), R.layout.dialog_voting_answer, null);
                        dlgView.setTag(question.answer);
                        dlgView.findViewById(R.id.dialog_voting_answer_3).setVisibility(question.type >= 3 ? View.VISIBLE : View.GONE);
                        dlgView.findViewById(R.id.dialog_voting_answer_4).setVisibility(question.type >= 4 ? View.VISIBLE : View.GONE);
                        dlgView.findViewById(R.id.dialog_voting_answer_5).setVisibility(question.type >= 5 ? View.VISIBLE : View.GONE);
                        switch (question.type) {
                            case 2:
                                ((TextView) dlgView.findViewById(R.id.dialog_voting_answer_1)).setText(R.string.true2);
                                ((TextView) dlgView.findViewById(R.id.dialog_voting_answer_2)).setText(R.string.false2);
                                break;
                            case 3:
                            case 4:
                            case 5:
                                ((TextView) dlgView.findViewById(R.id.dialog_voting_answer_1)).setText("A");
                                ((TextView) dlgView.findViewById(R.id.dialog_voting_answer_2)).setText("B");
                                break;
                        }
                        ((RadioButton) dlgView.findViewById(R.id.dialog_voting_answer_0)).setChecked((int) question.answer == 0);
                        ((RadioButton) dlgView.findViewById(R.id.dialog_voting_answer_1)).setChecked((int) question.answer == 1);
                        ((RadioButton) dlgView.findViewById(R.id.dialog_voting_answer_2)).setChecked((int) question.answer == 2);
                        ((RadioButton) dlgView.findViewById(R.id.dialog_voting_answer_3)).setChecked((int) question.answer == 3);
                        ((RadioButton) dlgView.findViewById(R.id.dialog_voting_answer_4)).setChecked((int) question.answer == 4);
                        ((RadioButton) dlgView.findViewById(R.id.dialog_voting_answer_5)).setChecked((int) question.answer == 5);
                        ((RadioGroup) dlgView.findViewById(R.id.dialog_voting_answer)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                switch (i) {
                                    case R.id.dialog_voting_answer_0:
                                        dlgView.setTag(0);
                                        break;
                                    case R.id.dialog_voting_answer_1:
                                        dlgView.setTag(1);
                                        break;
                                    case R.id.dialog_voting_answer_2:
                                        dlgView.setTag(2);
                                        break;
                                    case R.id.dialog_voting_answer_3:
                                        dlgView.setTag(3);
                                        break;
                                    case R.id.dialog_voting_answer_4:
                                        dlgView.setTag(4);
                                        break;
                                    case R.id.dialog_voting_answer_5:
                                        dlgView.setTag(5);
                                        break;
                                }
                            }
                        });
                        final NovoDialog dialog = new NovoDialog(view.getContext());

                        dialog.setDialog(view.getResources().getString(R.string.Choose_an_answer), "", dlgView, view.getResources().getString(R.string.ok), view.getResources().getString(R.string.cancel));
                        final Question tmpQuestion = question;
                        dialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (v.getId() != R.id.dialog_yes)
                                    return;
                                if (tmpQuestion.answer != dlgView.getTag())
                                    mIsChanged = true;
                                tmpQuestion.answer = dlgView.getTag();
                                updateWidget();
                            }
                        });
                        dialog.show();
                        break;
                    case R.id.voting_status_show_detail:
                    case R.id.voting_summary_show_detail:
                        mShowDetail = !mShowDetail;
                        updateWidget();
                        break;
                    case R.id.voting_status_question:
                        setMode(1);
                        break;
                    case R.id.voting_status_show_answer:
                        if (question == null)
                            break;
                        // While this question is being voted on, an answer that is already shown
                        // cannot be hidden again.
                        if (mStatusIndex == mQuestionIndex && question.isShowAnswer)
                            break;
                        question.isShowAnswer = !question.isShowAnswer;
                        // Showing an answer that is still 0 first asks for one, with option 0
                        // hidden. OK with nothing picked keeps the dialog open. Cancel reverts
                        // isShowAnswer. A valid pick stores the answer, marks the file changed and
                        // resends the question.
                        if (question.isShowAnswer && (int) question.answer == 0) {
                            final View answerView = View.inflate(view.getContext(), R.layout.dialog_voting_answer, null);
                            answerView.setTag(question.answer);
                            answerView.findViewById(R.id.dialog_voting_answer_0).setVisibility(View.GONE);
                            answerView.findViewById(R.id.dialog_voting_answer_3).setVisibility(question.type >= 3 ? View.VISIBLE : View.GONE);
                            answerView.findViewById(R.id.dialog_voting_answer_4).setVisibility(question.type >= 4 ? View.VISIBLE : View.GONE);
                            answerView.findViewById(R.id.dialog_voting_answer_5).setVisibility(question.type >= 5 ? View.VISIBLE : View.GONE);
                            switch (question.type) {
                                case 2:
                                    ((TextView) answerView.findViewById(R.id.dialog_voting_answer_1)).setText(R.string.true2);
                                    ((TextView) answerView.findViewById(R.id.dialog_voting_answer_2)).setText(R.string.false2);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    ((TextView) answerView.findViewById(R.id.dialog_voting_answer_1)).setText("A");
                                    ((TextView) answerView.findViewById(R.id.dialog_voting_answer_2)).setText("B");
                                    break;
                            }
                            ((RadioGroup) answerView.findViewById(R.id.dialog_voting_answer)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                    switch (i) {
                                        case R.id.dialog_voting_answer_1:
                                            answerView.setTag(1);
                                            break;
                                        case R.id.dialog_voting_answer_2:
                                            answerView.setTag(2);
                                            break;
                                        case R.id.dialog_voting_answer_3:
                                            answerView.setTag(3);
                                            break;
                                        case R.id.dialog_voting_answer_4:
                                            answerView.setTag(4);
                                            break;
                                        case R.id.dialog_voting_answer_5:
                                            answerView.setTag(5);
                                            break;
                                    }
                                }
                            });
                            final NovoDialog dialog2 = new NovoDialog(view.getContext());
                            dialog2.setDialog(view.getResources().getString(R.string.Choose_an_answer), view.getResources().getString(R.string.no_answer_is_selected_for_the_question), answerView, view.getResources().getString(R.string.ok), view.getResources().getString(R.string.cancel));
                            final Question tmpQuestion2 = question;
                            dialog2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.dialog_no:
                                            tmpQuestion2.isShowAnswer = false;
                                            break;
                                        case R.id.dialog_yes:
                                            // Returning here skips dismiss, so the dialog stays
                                            // open until a real answer is chosen.
                                            if ((int) answerView.getTag() == 0)
                                                return;

                                            mIsChanged = true;
                                            tmpQuestion2.answer = answerView.getTag();

                                            new SendQuestionAsyncTask().executeOnExecutor(Executors.newCachedThreadPool(), mQuestionIndex);
                                            updateWidget();
                                            break;
                                    }
                                    dialog2.dismiss();
                                }
                            });
                            dialog2.show();
                        } else {
                            // No answer prompt is needed here, so the question is resent at once
                            // with its new show-answer state.
                            new SendQuestionAsyncTask().executeOnExecutor(Executors.newCachedThreadPool(), mQuestionIndex);
                            updateWidget();
                        }
                        break;
                    case R.id.voting_student_answer_choice_1:
                        if (question == null)
                            break;
                        // Student choice codes differ from the teacher's 0–5 answer numbering.
                        // Choice 1 stores 3 for type 1, 1 for type 2 and 5 otherwise. Choice 2
                        // stores 4, 2 or 6. Choices 3 to 5 always store 7, 8 and 9.
                        switch (question.type) {
                            case 1:
                                question.answer = 3;
                                break;
                            case 2:
                                question.answer = 1;
                                break;
                            default:
                                question.answer = 5;
                                break;
                        }
                        updateWidget();
                        break;
                    case R.id.voting_student_answer_choice_2:
                        if (question == null)
                            break;
                        switch (question.type) {
                            case 1:
                                question.answer = 4;
                                break;
                            case 2:
                                question.answer = 2;
                                break;
                            default:
                                question.answer = 6;
                                break;
                        }
                        updateWidget();
                        break;
                    case R.id.voting_student_answer_choice_3:
                        if (question == null)
                            break;
                        question.answer = 7;
                        updateWidget();
                        break;
                    case R.id.voting_student_answer_choice_4:
                        if (question == null)
                            break;
                        question.answer = 8;
                        updateWidget();
                        break;
                    case R.id.voting_student_answer_choice_5:
                        if (question == null)
                            break;
                        question.answer = 9;
                        updateWidget();
                        break;
                    case R.id.voting_student_reduce:
                        // Text zoom moves in steps of 5 and is held between 60 and 140. For
                        // example, 100 becomes 95, and 60 stays 60.
                        if ((mTextZoom -= 5) <= 60)
                            mTextZoom = 60;
                        ((WebView) mStudentLayout.findViewById(R.id.voting_student_subject)).getSettings().setTextZoom(mTextZoom);
                        break;
                    case R.id.voting_student_enlarge:
                        if ((mTextZoom += 5) >= 140)
                            mTextZoom = 140;
                        ((WebView) mStudentLayout.findViewById(R.id.voting_student_subject)).getSettings().setTextZoom(mTextZoom);
                        break;
                    case R.id.voting_student_answer_open_ended_open:
                        if (LoginActivity.isChromebook) {
                            ArrayList<FileType> mFileTypes = new ArrayList<>();
                            mFileTypes.add(new RasterImageFileType());
                            FilePickerManager.INSTANCE
                                    .from(mActivity)
                                    .maxSelectable(1)
                                    .enableSingleChoice()
                                    .registerFileType(mFileTypes, true)
                                    .forResult(1002);
                        } else {
                            Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            intent2.setType("image/*");
                            intent2.setAction(Intent.ACTION_GET_CONTENT);
                            mActivity.startActivityForResult(intent2, 1001);
                        }
                        updateWidget();
                        break;
                    case R.id.voting_student_submit: {
                        if (!m_commTask.isConnected) {
                            final NovoDialog dialog3 = new NovoDialog(view.getContext());
                            dialog3.setDialog(view.getContext().getResources().getString(R.string.warning), view.getContext().getResources().getString(R.string.you_are_disconnected_please_re_connect_before_continuing_the_voting), view.getContext().getResources().getString(R.string.confirm));

                            dialog3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog3.dismiss();
                                }
                            });
                            dialog3.show();
                            break;
                        }

                        // A previous non-zero Integer answer or a Bitmap answer counts as already
                        // submitted, so sending again needs confirmation.
                        if ((mSubmitAns.getClass().equals(Integer.class) && ((int) mSubmitAns) != 0) ||
                                (mSubmitAns.getClass().equals(Bitmap.class) && mSubmitAns != null)) {
                            final NovoDialog dialog3 = new NovoDialog(view.getContext());
                            dialog3.setDialog(view.getContext().getResources().getString(R.string.warning), view.getContext().getResources().getString(R.string.you_have_answered_this_question_are_you_sure_to_resubmit_your_answer), view.getContext().getResources().getString(R.string.confirm), view.getContext().getResources().getString(R.string.cancel));
                            dialog3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog3.dismiss();
                                    if (v.getId() == R.id.dialog_yes)
                                        new SendAnswerAsyncTask().execute();
                                }
                            });
                            dialog3.show();
                        } else
                            new SendAnswerAsyncTask().execute();
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        findViewById(R.id.voting_sidebar_collapse).setOnClickListener(clickListener);
        findViewById(R.id.voting_open).setOnClickListener(clickListener);
        findViewById(R.id.voting_title_start_toggle).setOnClickListener(clickListener);
        findViewById(R.id.voting_sidebar_summary).setOnClickListener(clickListener);
        mQuestionLayout.findViewById(R.id.voting_question_status).setOnClickListener(clickListener);
        mQuestionLayout.findViewById(R.id.voting_question_answer).setOnClickListener(clickListener);
        mStatusLayout.findViewById(R.id.voting_status_show_detail).setOnClickListener(clickListener);
        mStatusLayout.findViewById(R.id.voting_status_question).setOnClickListener(clickListener);
        mStatusLayout.findViewById(R.id.voting_status_show_answer).setOnClickListener(clickListener);
        mSummayLayout.findViewById(R.id.voting_summary_show_detail).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_enlarge).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_reduce).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_answer_choice_1).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_answer_choice_2).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_answer_choice_3).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_answer_choice_4).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_answer_choice_5).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_answer_open_ended_open).setOnClickListener(clickListener);
        mStudentLayout.findViewById(R.id.voting_student_submit).setOnClickListener(clickListener);
        // Long press on the sidebar handle, then drag to resize the sidebar
        findViewById(R.id.voting_sidebar_scroll).setOnTouchListener(new View.OnTouchListener() {
            int pointerId;
            float[] initPos = new float[2];
            float[] lastPos = new float[2];
            float[] tmpPos = new float[2];
            int[] location = new int[2];
            boolean isLongClicked = false;
            Handler longClickHandler = new Handler();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                int index = event.getActionIndex();
                // Positions are kept in screen coordinates because the handle itself moves while
                // the sidebar is resized. View-local coordinates would shift under the finger and
                // feed back into the drag distance.
                v.getLocationOnScreen(location);
                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        longClickHandler.removeCallbacksAndMessages(null);
                        // A release without a long press that passes Utils.isATouch is passed on
                        // as a click. Returning true below consumes every event, so the click
                        // would not happen otherwise.
                        if (!isLongClicked && Utils.isATouch(initPos, lastPos))
                            v.performClick();
                        isLongClicked = false;
                        v.setSelected(false);
                        updateSidebar();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN:
                        pointerId = event.getPointerId(index);
                        initPos[0] = lastPos[0] = location[0] + event.getX(index);
                        initPos[1] = lastPos[1] = location[1] + event.getY(index);
                        // The press becomes a long press after 300 ms only if Utils.isATouch still
                        // holds between the start and latest positions. Only a long press lets the
                        // drag resize the sidebar.
                        longClickHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Utils.isATouch(initPos, lastPos)) {
                                    isLongClicked = true;
                                    v.setSelected(true);
                                }
                            }
                        }, 300);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // When a different pointer drives the move, lastPos is first set to that
                        // pointer's own position. The computed movement is then zero, so switching
                        // fingers does not make the sidebar jump.
                        if (pointerId != event.getPointerId(index)) {
                            lastPos[0] = location[0] + event.getX(index);
                            lastPos[1] = location[1] + event.getY(index);
                        }
                        pointerId = event.getPointerId(index);
                        tmpPos[0] = location[0] + event.getX(index);
                        tmpPos[1] = location[1] + event.getY(index);
                        // For the rest of this event lastPos holds the movement since the previous
                        // move event, not a position. It is reset to the absolute position at the
                        // end, so the next event measures from here.
                        lastPos[0] = tmpPos[0] - lastPos[0];
                        lastPos[1] = tmpPos[1] - lastPos[1];
                        if (isLongClicked) {
                            ViewGroup.LayoutParams params = findViewById(R.id.voting_sidebar).getLayoutParams();
                            // In landscape the width grows as the finger moves right. In portrait
                            // the height grows as it moves up, hence the subtraction. For example,
                            // width 518 and a move of +20 gives 538, which is then clamped to the
                            // min and max. Reaching the minimum marks the sidebar collapsed.
                            if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                mSidebarWidth = (int) (params.width + lastPos[0]);
                                if (mSidebarWidth > mSidebarMaxWidth)
                                    mSidebarWidth = mSidebarMaxWidth;
                                else if (mSidebarWidth < mSidebarMinWidth)
                                    mSidebarWidth = mSidebarMinWidth;
                                params.width = mSidebarWidth;
                                mIsSidebarCollapsed = mSidebarWidth <= mSidebarMinWidth;
                            } else {
                                mSidebarHeight = (int) (params.height - lastPos[1]);
                                if (mSidebarHeight > mSidebarMaxHeight)
                                    mSidebarHeight = mSidebarMaxHeight;
                                else if (mSidebarHeight < mSidebarMinHeight)
                                    mSidebarHeight = mSidebarMinHeight;
                                params.height = mSidebarHeight;
                                mIsSidebarCollapsed = mSidebarHeight <= mSidebarMinHeight;
                            }
                            findViewById(R.id.voting_sidebar).setLayoutParams(params);
                            updateWidget();
                            updateSidebar();
                        }
                        lastPos[0] = tmpPos[0];
                        lastPos[1] = tmpPos[1];
                }
                return true;
            }
        });

        // Init for current mode
        if (mMode == -1)
            setMode((m_commTask.isConnected && !m_commTask.checkIfIsHost()) ? 4 : 0);
        else {
            // The rich subject is cleared before the saved mode is applied again.
            mRichSubject = null;
            setMode(mMode);
        }
        // A non-null questionData means a vote is in progress. Its payload is parsed again for the
        // student view or for an answer dialog still held from before. With no vote, any stored
        // answer dialog is dropped.
        if (questionData != null) {
            if (mMode == 4 || mAnswerDialog != null)
                parseJsonStudent(questionData);
        } else
            mAnswerDialog = null;

        updateSidebar();

        mConnection = m_commTask.isConnected;
        mIsModerator = m_commTask.checkIfIsHost();
        // Connection and moderator state are polled every 1500 ms. On any change the widgets are
        // refreshed. Losing either one clears the running vote index locally. The runnable reposts
        // itself each time.
        mPollingHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnection != m_commTask.isConnected || mIsModerator != m_commTask.checkIfIsHost()) {
                    mConnection = m_commTask.isConnected;
                    mIsModerator = m_commTask.checkIfIsHost();
                    if (!mConnection || !mIsModerator) {
                        mStatusIndex = -1;
                        ((QuestionAdapter) ((ListView) findViewById(R.id.voting_sidebar_list)).getAdapter()).notifyDataSetChanged();
                    }
                    updateWidget();
                }
                mPollingHandler.postDelayed(this, 1500);
            }
        });
    }

    /**
     * Sidebar list of questions. The selected row gets a light background. The row under vote is
     * marked activated. Titles count from 1, so position 0 shows "Q1". Every item id is 0.
     */
    private class QuestionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mQuestionList.size();
        }

        @Override
        public Question getItem(int position) {
            return mQuestionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.voting_sidebar_list_item, parent, false);
            }
            convertView.setBackgroundColor(position == mQuestionIndex ? 0xfffafbfc : 0x00000000);
            convertView.setActivated(position == mStatusIndex);
            String strTitle = "Q" + (position + 1);
            ((TextView) convertView.findViewById(R.id.item_title)).setText(strTitle);
            ((TextView) convertView.findViewById(R.id.item_text)).setText(getItem(position).subject);
            return convertView;
        }
    }

}
