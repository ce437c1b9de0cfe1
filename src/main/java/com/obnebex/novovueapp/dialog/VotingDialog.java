/*
 * Runs the voting screen for both sides of a meeting. As the moderator it loads questions from an
 * SQLite file, starts and stops a vote on one question, gathers each participant's answer, and
 * shows status, summary and a PDF export; as a participant it receives a question as JSON, takes a
 * choice or an image and sends it back. The question list, per-person answer rows, mode and
 * running-vote index are static, so a dialog created again resumes the last session until
 * resetTeacher clears it. Handlers change that state and then call updateWidget, which redraws
 * everything from it, while setMode decides which of the four content layouts shows. Messages go
 * through CommTask or AppSystemServiceClient according to the remote version, from
 * SendQuestionAsyncTask, SendAnswerAsyncTask and the parseJson methods, and choice answers are
 * shifted by question type in files and on the wire but kept unshifted in memory.
 */
package com.obnebex.novovueapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.Utils;
import com.obnebex.novovueapp.voting.Question;
import com.obnebex.novovueapp.voting.StatisticImageView;
import com.obnebex.novovueapp.voting.VotingDBHelper;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import me.rosuh.filepicker.config.FilePickerManager;
import me.rosuh.filepicker.filetype.DataBaseFileType;
import me.rosuh.filepicker.filetype.FileType;
import me.rosuh.filepicker.filetype.RasterImageFileType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen voting window opened over FileExplorerActivity. Question list, mode, selection,
 * running vote and sidebar size live in static fields. They are shared by every instance and
 * carried over when the dialog is created again, which onCreate uses to restore the previous mode
 * instead of starting over.
 *
 * Most state is static, so every instance shares it and it outlives a dismissed dialog; the
 * constructor resets none of it, so a new dialog starts from whatever the previous one left.
 */
public class VotingDialog extends Dialog {

    public static final String TAG = VotingDialog.class.getSimpleName();
    public static float version = 2.0f;
    /**
     * Payload of the last question received as a participant, a JSON array as bytes; on the
     * teacher side it is instead a one-byte marker that exists only while a vote runs. Null means
     * no question is open: updateWidget then disables the participant's answer buttons, onCreate
     * skips re-parsing, and parseJsonCorrect finds nothing to patch.
     */
    public static byte[] questionData = null;
    /**
     * Passed as the first argument of every notifyBroadcast and notifyUnicast call and as
     * question_id in the open-ended reply post, so all version 3.0 messages of one vote carry the
     * same id.
     */
    public static String questionId = ""; // question id used with voting 3.0

    /**
     * onActivityResult switches on these same three values as literals: 1000 loads a voting
     * database, 1001 takes a gallery image and 1002 a file-picker image, the last two for an
     * open-ended answer.
     */
    private static final int REQUEST_TEACHER_OPEN_FILE = 1000;
    private static final int REQUEST_STUDENT_UPLOAD_IMAGE = 1001;
    private static final int REQUEST_STUDENT_UPLOAD_IMAGE_CHROMEBOOK = 1002;

    /**
     * A participant's upload is scaled down when it is wider or taller than this box; on the
     * teacher side a received image may be twice as large in each direction before it is scaled.
     */
    private static final float STUDENT_IMAGE_WIDTH = Utils.dpToPx(180f) * 3.5f;
    private static final float STUDENT_IMAGE_HEIGHT = Utils.dpToPx(100f) * 3.5f;
    private static final float TEACHER_IMAGE_WIDTH = STUDENT_IMAGE_WIDTH * 2f;
    private static final float TEACHER_IMAGE_HEIGHT = STUDENT_IMAGE_HEIGHT * 2f;
    /**
     * Width and height of every page that finishExport creates; each rendered view is scaled into
     * the page minus the margins and centred across the width.
     */
    private static final float[] EXPORT_PAGE_SIZE = {1487.5f, 2105.0f};
    // Page size minus twice the export margin on each axis
    private static final float EXPORT_IMAGE_WIDTH = EXPORT_PAGE_SIZE[0] - 140f;
    private static final float EXPORT_IMAGE_HEIGHT = EXPORT_PAGE_SIZE[1] - 140f;
    /**
     * Half of the 140 subtracted for the image box above; finishExport also places each image 70
     * points below the top edge.
     */
    private static final int EXPORT_MARGIN = 70;

    /**
     * An Integer 127 in an answer slot marks a person who took no part in that question. addAnswer
     * fills new rows with it, the counters, adapters and summary skip it, and saveFile writes no
     * answer row for it.
     */
    private static final int NON_PARTICIPANT = 127;

    /**
     * m_project_icon holds one of these values to record which icon the play/pause/connect button
     * shows; updateProjectstatus assigns 2 when it shows pause and 3 when it shows play.
     */
    public static final int PROJECT_ICON_CONNECT = 1;
    public static final int PROJECT_ICON_PAUSE = 2;
    public static final int PROJECT_ICON_PLAY = 3;

    /**
     * mMode holds one of these six values or -1. Modes 0 to 3 are teacher screens (empty start,
     * question, status, summary) and 4 and 5 are participant screens (waiting, answering), which
     * is why the back button and clearStudentDataAndMode test ranges of them.
     */
    public static final int MODE_INIT_TEACHER = 0;
    public static final int MODE_QUESTION = 1;
    public static final int MODE_STATUS = 2;
    public static final int MODE_SUMMARY = 3;
    public static final int MODE_INIT_STUDENT = 4;
    public static final int MODE_STUDENT = 5;

    /**
     * Questions in the order read from the database; on a participant it holds only the received
     * question at index 0. Its size fixes the length of every answer row, so it must be filled
     * before rows are added.
     */
    private static ArrayList<Question> mQuestionList = new ArrayList<>();
    /**
     * One row per person: element 0 is the name and element i+1 the answer to question i. Choice
     * answers are Integers, 0 for none and 127 for no part; open-ended answers are a Bitmap, null
     * for taking part without an image, or an Integer marker.
     */
    private static ArrayList<ArrayList<Object>> mAnswerList = new ArrayList<>();
    /**
     * Rebuilt on every summary refresh: per person the name followed by four 'answered/asked'
     * strings for thumb, true/false, multiple choice and open ended. Both summary adapters read it
     * by row and column.
     */
    private static ArrayList<ArrayList<String>> mSummaryList = new ArrayList<>();
    /**
     * Export pages in order: slot 0 holds the summary bitmap and slot i+1 the status bitmap of
     * question i. A null slot is a page still rendering.
     */
    private static LinkedList<Bitmap> mExportList = new LinkedList<>();

    /**
     * -1 means no session, which isRunning reports as false; resetTeacher puts it back to -1.
     */
    private static int mMode = -1; // current status of the voting window
    /**
     * HTML last loaded into a subject WebView. updateWidget reloads a page only when the
     * question's richSubject differs from it, so assigning null forces a reload; on a participant
     * a differing subject also marks a new question.
     */
    private static String mRichSubject = null;
    /**
     * Participant text zoom in percent, changed in steps of 5 within 60..140 and put back to 100
     * whenever a new subject arrives.
     */
    private static int mTextZoom = 100;
    /**
     * Selected question; setQuestion(-1) selects the summary, after which updateWidget works with
     * no current question.
     */
    private static int mQuestionIndex = 0;
    /**
     * It stays -1 while no vote runs. The start toggle switches it between -1 and mQuestionIndex,
     * and the polling runnable forces -1 when the connection or the moderator role is lost.
     */
    private static int mStatusIndex = -1; // question index of current voting
    /**
     * Height applies in portrait and width in landscape, both in pixels. onCreate recomputes both
     * from the screen size, and the drag handler clamps them between the matching min and max
     * fields.
     */
    private static int mSidebarHeight;
    private static int mSidebarWidth;
    /**
     * Shared by the status and summary show-detail buttons; it reveals per-person answers and
     * images, and is cleared whenever a vote starts.
     */
    private static boolean mShowDetail = false;
    /**
     * Database loaded last. Save, save-as and the export header all read it, so they rely on a
     * file having been loaded; save-as replaces it with the new name in the same folder.
     */
    private static File mCurrFile = null;
    /**
     * Marks unsaved edits: incoming answers, a changed correct answer or cleared history set it,
     * saveFile clears it, and closing or opening another file asks for confirmation while it is
     * set.
     */
    private static boolean mIsChanged = false;
    private static boolean mIsSidebarCollapsed = false; // sidebar is collapsed or not
    /**
     * The num field of the received question, sent back in every answer so the teacher can place
     * it under the right question.
     */
    private static int mQuestionNum = 0;
    /**
     * What this participant last sent: Integer 0 for nothing yet, a wire choice value, or a
     * private Bitmap copy for an open-ended answer. It decides whether a resubmit prompt appears
     * and whether the result dialog says correct, incorrect or time's up.
     */
    private static Object mSubmitAns = 0;
    /**
     * Path of the image sent with the last open-ended answer, restored onto the question when the
     * same question is parsed again.
     */
    private static String mSubmitPath = "";
    /**
     * Set once the result dialog has been shown; updateWidget then disables answering and labels
     * the submit button as closed.
     */
    private static boolean mShowCorrectAns = false;
    /**
     * Static so a recreated dialog knows a result was on screen and re-parses questionData to show
     * it again; the dialog's OK button sets it back to null.
     */
    private static NovoDialog mAnswerDialog = null;

    private int m_project_icon = PROJECT_ICON_CONNECT;

    private Configuration mConfiguration;
    private final FileExplorerActivity mActivity;
    private VotingDialog mDialog;
    private ViewGroup mRootLayout;
    private ViewGroup mQuestionLayout;
    private ViewGroup mStatusLayout;
    private ViewGroup mSummayLayout;
    private ViewGroup mStudentLayout;
    /**
     * One ConstraintSet is reused for every constraint edit; each use clones the target layout
     * first, so nothing carries over between uses.
     */
    private ConstraintSet mConstraintSet = new ConstraintSet();
    /**
     * Time of the last start or stop that was accepted; the toggle handler rejects taps less than
     * 1000 ms later.
     */
    private long mStartClickTime = 0;
    /**
     * Last connection and moderator state seen; the polling runnable compares them with CommTask
     * and refreshes the screen when either changes.
     */
    private boolean mConnection;
    private boolean mIsModerator;
    private Handler mPollingHandler = new Handler();
    private Runnable mPollingRunnable;
    private PopupWindow m_menu_window;
    private LinearLayout m_menu_screenshot_layout;
    private LinearLayout m_menu_send_screen_layout;
    private TextView m_text_user;
    final String LOG_TAG = "VotingDialog";

    private ImageView m_img_menu;
    private ImageView m_img_back;
    private ImageView m_img_project_play_pause_connect;
    private ImageView m_img_project_full;
    private ImageView m_img_uploading_icon;
    private ImageView m_img_downloading_icon;
    private ImageView m_img_project_window_reset;
    private ProgressDialog mProgressDialog;

    private CommTask m_commTask;

    /**
     * Pixel limits for dragging the sidebar, computed in onCreate from the screen size.
     */
    private int mSidebarMinHeight;
    private int mSidebarMaxHeight;
    private int mSidebarMinWidth;
    private int mSidebarMaxWidth;
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * The context is cast to FileExplorerActivity, so the dialog can only be created from that
     * activity; the style makes it full screen.
     */
    public VotingDialog(Context context) {
        super(context, R.style.full_screen_dialog);
        mActivity = (FileExplorerActivity) context;
    }

    /**
     * Wires every view and listener, then restores the mode. A fresh session starts in participant
     * mode 4 when connected and not the host, otherwise in teacher mode 0; an existing session
     * keeps its static mode and reloads its subject. Polling of connection and moderator state
     * starts last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);

        mConfiguration = getContext().getResources().getConfiguration();
        // Screen size comes from the configuration in dp and is converted to pixels, so it
        // reflects the orientation in effect when the dialog is created.
        mScreenWidth = (int) Utils.dpToPx(mActivity.getResources().getConfiguration().screenWidthDp);
        mScreenHeight = (int) Utils.dpToPx(mActivity.getResources().getConfiguration().screenHeightDp);
        // The sidebar may grow until only the minimum visible content width remains and shrink to
        // 24 dp; in portrait it may reach the screen height minus 180 dp and shrink to 24 dp.
        mSidebarMaxWidth = (int) (mScreenWidth - getContext().getResources().getDimension(R.dimen.voting_sidebar_min_visible_width));
        mSidebarMinWidth = (int) Utils.dpToPx(24);
        mSidebarMaxHeight = (int) (mScreenHeight - Utils.dpToPx(180));
        mSidebarMinHeight = (int) Utils.dpToPx(24);
        // Example: on a 1920x1080 px screen the sidebar starts 518 px wide and 464 px tall. These
        // static fields are recomputed on every create, so a dragged size lasts only while this
        // dialog exists.
        mSidebarWidth = (int) (mScreenWidth * 0.27f);
        mSidebarHeight = (int) (mScreenHeight * 0.43f);
        Log.i(TAG, "[onCreate]" + " mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight + ", orientation = " + mConfiguration.orientation);

        mDialog = this;
        setContentView(R.layout.dialog_voting);
        // The window is stretched to fill the screen after the content is set.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Shared CommTask instance; connection state, user ids and the older send paths all go
        // through it.
        m_commTask = CommTask.getInstance();
        m_img_menu = findViewById(R.id.img_menu);
        m_img_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });
        // The popup menu is built once here; showMenu only toggles its rows before showing it.
        initMenu();

        // set the value on the action bar
        m_text_user = findViewById(R.id.text_user);
        m_img_back = findViewById(R.id.img_back);
        // The hardware back key reaches this same listener through onKeyDown.
        m_img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A vote in progress blocks closing until it is stopped.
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
                // With unsaved changes the user confirms first. Closing from a teacher mode (0 to
                // 3) wipes the static teacher state; participant modes keep theirs so a later open
                // resumes them.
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
        // Projection buttons hand off to the activity; updateProjectstatus decides their
        // visibility and icons.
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
                // Sends command code 85 with this device's user id to the connection manager.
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
        // setMode shows at most one of these four content layouts at a time.
        mRootLayout = findViewById(R.id.root_layout);
        mQuestionLayout = findViewById(R.id.voting_question);
        mStatusLayout = findViewById(R.id.voting_status);
        mSummayLayout = findViewById(R.id.voting_summary);
        mStudentLayout = findViewById(R.id.voting_student);

        // Init sidebar
        ListView sidebarList = findViewById(R.id.voting_sidebar_list);
        // The sidebar adapter reads the static question list directly, so notifyDataSetChanged is
        // needed after any change to the list or to the selection.
        sidebarList.setAdapter(new QuestionAdapter());
        sidebarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is ignored unless the subject view inside the question layout is
                // itself set VISIBLE.
                if (mQuestionLayout.findViewById(R.id.voting_question_subject).getVisibility() != View.VISIBLE)
                    return;
                setQuestion(position);
                ((QuestionAdapter) parent.getAdapter()).notifyDataSetChanged();
                // Picking a question while the summary is shown moves to that question's status
                // view.
                if (mMode == 3)
                    setMode(2);
            }
        });

        // Init status table
        ChoiceAdapter adapter = new ChoiceAdapter(false, false);
        ViewGroup statusTable = mStatusLayout.findViewById(R.id.voting_status_table);
        // Seven column lists share one adapter: status, name and up to five choices. Each list's
        // tag is its column index, which the adapter reads in getView, and setQuestionIndex hides
        // columns a question type does not use.
        for (int i = 0; i < 7; i++) {
            ListView listView = new ListView(getContext());
            listView.setTag(i);
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Transparent divider and selector so the columns read as one table.
            listView.setDivider(new ColorDrawable(0x00000000));
            listView.setSelector(new ColorDrawable(0x00000000));
            listView.setAdapter(adapter);
            statusTable.addView(listView);
        }
        GridView gridView = mStatusLayout.findViewById(R.id.voting_status_grid);
        // Not forced, so images show only while details are on.
        gridView.setAdapter(new OpenEndedAdapter(false));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) return; // the invisible placeholder cell holds no record
                // Cell 0 is an invisible placeholder, so cell n shows the person at participating
                // index n - 1.
                ArrayList<Object> list = (ArrayList<Object>) parent.getAdapter().getItem(position - 1);
                // The answer for the shown question sits at slot mQuestionIndex + 1 of the row.
                final Bitmap image = (Bitmap) list.get(mQuestionIndex + 1);
                // A preview opens only with details on and an image received; cells with no image
                // do nothing.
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
                    // The preview covers the whole display except the status bar.
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setLayout(Resources.getSystem().getDisplayMetrics().widthPixels,
                                Resources.getSystem().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getContext()));
                    dialog.show();
                }
            }
        });

        // The first summary grid lists all four categories; the second lists only name, multiple
        // choice and open ended, and updateSummaryWidget shows it in portrait only.
        GridView grid = mSummayLayout.findViewById(R.id.voting_summary_grid);
        grid.setAdapter(new SummaryAdapter());
        grid = mSummayLayout.findViewById(R.id.voting_summary_grid_1);
        grid.setAdapter(new SummaryAdapter1());
        // One listener serves every button registered below and switches on the view id. question
        // is the selected question, or null with an empty list or with the summary selected (index
        // -1).
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Question question = null;
                if (mQuestionList.size() > 0 && mQuestionIndex >= 0)
                    question = mQuestionList.get(mQuestionIndex);
                switch (view.getId()) {
                    case R.id.voting_sidebar_collapse:
                        // Collapsing flips the flag and updateSidebar applies the size;
                        // updateWidget then runs from a later main-thread message instead of
                        // inside this click.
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
                        // The picker accepts one database file and returns under request code
                        // 1000, which onActivityResult handles by loading that file.
                        try {
                            ArrayList<FileType> mFileTypes = new ArrayList<>();
                            mFileTypes.add(new DataBaseFileType());
                            // Unsaved changes must be discarded before another file can be opened;
                            // confirming clears the flag and then opens the picker.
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
                            // Shown when no activity can take the picker request.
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
                        // A ToggleButton flips itself when tapped, so each rejection below sets it
                        // back to match whether a vote runs. Taps within one second of the last
                        // accepted change are rejected the same way.
                        if (System.currentTimeMillis() - mStartClickTime < 1000) {
                            ((ToggleButton) view).setChecked(mStatusIndex < 0 ? false : true);
                            break;
                        }
                        // Voting needs a joined meeting.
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
                        // Only the moderator can run a vote; confirming opens the user list in the
                        // activity.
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
                        // Remote versions below 1.5 cannot run votes; the stock message text is
                        // edited to name 1.5.
                        if (CommTask.double_rva_version < 1.5) {
                            final NovoDialog dialog = new NovoDialog(getContext());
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
                        // A question whose answer is already revealed must have it hidden before a
                        // vote on it starts.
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
                        // Accepted: the time is recorded and the state flips between starting a
                        // vote on the selected question and stopping the running one. questionData
                        // becomes a one-byte marker while a vote runs and null after it.
                        mStartClickTime = System.currentTimeMillis();
                        mStatusIndex = (mStatusIndex == -1 ? mQuestionIndex : -1);
                        questionData = (mStatusIndex == -1 ? null : new byte[1]);
                        if (mStatusIndex >= 0) {
                            // The task sends nothing unless mStatusIndex still equals this index
                            // when it runs.
                            new SendQuestionAsyncTask().executeOnExecutor(Executors.newCachedThreadPool(), mQuestionIndex);

                            // Only online, non-host, regular and non-lite clients get a row here;
                            // the host and other clients are left out of the table.
                            if (m_commTask.isConnected) {
                                // Reset each online client's answer for this question
                                ArrayList<ClientRecord> client_record = m_commTask.client_record;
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
                                        // Choice questions: 127 becomes 0, so the person counts as
                                        // taking part with no answer yet, while a real earlier
                                        // answer is kept. Open-ended: any Integer marker becomes
                                        // null, which the grid shows as a participant without an
                                        // image.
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
                            // Details start hidden for each new vote.
                            mShowDetail = false;
                        } else {
                            // Stopping: version 3.0 and later broadcast with the question id;
                            // older remotes get a command (code 105 from 1.6, else 108) and the
                            // exchange read thread started by SendQuestionAsyncTask is stopped.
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
                        // The summary needs at least one question. Index -1 then clears the
                        // sidebar highlight and leaves updateWidget with no current question.
                        if (mQuestionList.size() <= 0) return;
                        setMode(3);
                        setQuestion(-1);
                        ((QuestionAdapter) ((ListView) findViewById(R.id.voting_sidebar_list)).getAdapter()).notifyDataSetChanged();
                        break;
                    case R.id.voting_question_status:
                        // The status view needs at least one question.
                        if (mQuestionList.size() <= 0) return;
                        setMode(2);
                        break;
                    case R.id.voting_question_answer:
                        // Choose-answer dialog: the root view's tag holds the choice until OK, so
                        // cancelling leaves the question unchanged.
                        if (question == null)
                            break;
                        final View dlgView = View.inflate(view.getContext(), R.layout.dialog_voting_answer, null);
                        dlgView.setTag(question.answer);
                        // Rows 3 to 5 appear only for types with that many choices, and row 0
                        // means not selected. The button that opens this dialog is shown only for
                        // types 2 to 5, whose answers are Integers, so the casts below hold.
                        dlgView.findViewById(R.id.dialog_voting_answer_3).setVisibility(question.type >= 3 ? View.VISIBLE : View.GONE);
                        dlgView.findViewById(R.id.dialog_voting_answer_4).setVisibility(question.type >= 4 ? View.VISIBLE : View.GONE);
                        dlgView.findViewById(R.id.dialog_voting_answer_5).setVisibility(question.type >= 5 ? View.VISIBLE : View.GONE);
                        // True/false relabels rows 1 and 2; types 3 to 5 label them A and B.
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
                                // A stored choice that differs marks the file as edited; the
                                // widget then shows the new answer.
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
                        // Both show-detail buttons flip the same flag, so the status and summary
                        // views stay in step.
                        mShowDetail = !mShowDetail;
                        updateWidget();
                        break;
                    case R.id.voting_status_question:
                        // Back from status to the question view.
                        setMode(1);
                        break;
                    case R.id.voting_status_show_answer:
                        // Show or hide the answer. While this very question is being voted on, a
                        // shown answer cannot be hidden. Turning it on with no answer chosen (0)
                        // asks for one first, with the not-selected row hidden so a real choice is
                        // needed.
                        if (question == null)
                            break;
                        if (mStatusIndex == mQuestionIndex && question.isShowAnswer)
                            break;
                        question.isShowAnswer = !question.isShowAnswer;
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
                                        // Cancel undoes the toggle.
                                        case R.id.dialog_no:
                                            tmpQuestion2.isShowAnswer = false;
                                            break;
                                        case R.id.dialog_yes:
                                            // OK with nothing chosen returns before dismiss, so
                                            // the dialog stays open.
                                            if ((int) answerView.getTag() == 0)
                                                return;

                                            mIsChanged = true;
                                            tmpQuestion2.answer = answerView.getTag();

                                            // The question is resent so a running vote gets the
                                            // new correct answer; the task sends nothing unless
                                            // this question is the one being voted on.
                                            new SendQuestionAsyncTask().executeOnExecutor(Executors.newCachedThreadPool(), mQuestionIndex);
                                            updateWidget();
                                            break;
                                    }
                                    dialog2.dismiss();
                                }
                            });
                            dialog2.show();
                        } else {
                            // Answer already set, or hiding: the question is resent with its new
                            // visibility and the view refreshed.
                            new SendQuestionAsyncTask().executeOnExecutor(Executors.newCachedThreadPool(), mQuestionIndex);
                            updateWidget();
                        }
                        break;
                    // Participant choice buttons store the wire value directly: thumbs use 3 and
                    // 4, true/false 1 and 2, and multiple choice 5 to 9 for A to E.
                    // parseJsonTeacher maps them back; for example choice C stores 7, which the
                    // teacher keeps as 3.
                    case R.id.voting_student_answer_choice_1:
                        if (question == null)
                            break;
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
                        // Example: from 100, four taps of reduce give 80; the zoom never goes
                        // below 60.
                        if ((mTextZoom -= 5) <= 60)
                            mTextZoom = 60;
                        ((WebView) mStudentLayout.findViewById(R.id.voting_student_subject)).getSettings().setTextZoom(mTextZoom);
                        break;
                    case R.id.voting_student_enlarge:
                        // Enlarge stops at 140.
                        if ((mTextZoom += 5) >= 140)
                            mTextZoom = 140;
                        ((WebView) mStudentLayout.findViewById(R.id.voting_student_subject)).getSettings().setTextZoom(mTextZoom);
                        break;
                    case R.id.voting_student_answer_open_ended_open:
                        // Chromebooks pick the image through the file picker (result 1002); other
                        // devices use a get-content image request (1001). Either result is kept
                        // only when the selected question is open-ended.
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
                        // Submitting needs a live connection.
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

                        // A non-zero Integer or a Bitmap in mSubmitAns means an answer went out
                        // already, so the participant confirms before it is sent again.
                        if (mSubmitAns != null && ((mSubmitAns.getClass().equals(Integer.class) && ((int) mSubmitAns) != 0) ||
                                mSubmitAns.getClass().equals(Bitmap.class))) {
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
            // Per-gesture state for the resize handle: the down position, the latest position, and
            // whether the 300 ms long press has armed dragging.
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
                // Positions are turned into screen coordinates because the handle moves with the
                // sidebar while it is dragged.
                v.getLocationOnScreen(location);
                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Lift or cancel drops a pending long press; a lift that never armed
                        // dragging and stayed within Utils.isATouch's tolerance of the down point
                        // counts as a click.
                        longClickHandler.removeCallbacksAndMessages(null);
                        if (!isLongClicked && Utils.isATouch(initPos, lastPos))
                            v.performClick();
                        isLongClicked = false;
                        v.setSelected(false);
                        // Re-applies the stored size and collapsed state after the gesture.
                        updateSidebar();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN:
                        pointerId = event.getPointerId(index);
                        initPos[0] = lastPos[0] = location[0] + event.getX(index);
                        initPos[1] = lastPos[1] = location[1] + event.getY(index);
                        // After 300 ms, if the finger is still within the touch tolerance,
                        // dragging is armed and the handle shows as selected.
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
                        // If another pointer now drives the move, lastPos restarts at that pointer
                        // so the first delta is zero and the sidebar does not jump.
                        if (pointerId != event.getPointerId(index)) {
                            lastPos[0] = location[0] + event.getX(index);
                            lastPos[1] = location[1] + event.getY(index);
                        }
                        pointerId = event.getPointerId(index);
                        tmpPos[0] = location[0] + event.getX(index);
                        tmpPos[1] = location[1] + event.getY(index);
                        // lastPos briefly holds the delta from the previous event; it is set back
                        // to the absolute position after resizing.
                        lastPos[0] = tmpPos[0] - lastPos[0];
                        lastPos[1] = tmpPos[1] - lastPos[1];
                        if (isLongClicked) {
                            ViewGroup.LayoutParams params = findViewById(R.id.voting_sidebar).getLayoutParams();
                            // Landscape widens with a rightward drag; portrait subtracts the
                            // vertical delta, so dragging up makes the sidebar taller. Example:
                            // width 500 px and a +30 px move give 530 px, which is then clamped to
                            // the min and max.
                            if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                mSidebarWidth = (int) (params.width + lastPos[0]);
                                if (mSidebarWidth > mSidebarMaxWidth)
                                    mSidebarWidth = mSidebarMaxWidth;
                                else if (mSidebarWidth < mSidebarMinWidth)
                                    mSidebarWidth = mSidebarMinWidth;
                                params.width = mSidebarWidth;
                                // Reaching the minimum counts as collapsed, which disables the
                                // sidebar list in updateSidebar.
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
                // Every event is consumed so this handle keeps the whole gesture.
                return true;
            }
        });

        // Init for current mode
        if (mMode == -1)
            setMode((m_commTask.isConnected && !m_commTask.checkIfIsHost()) ? 4 : 0);
        else {
            // Reopening keeps the stored mode; clearing mRichSubject makes the new WebViews load
            // the subject again.
            mRichSubject = null;
            setMode(mMode);
        }
        // A participant still waiting (mode 4), or one whose result dialog was open, re-applies
        // the saved question payload. Without a payload any saved result dialog reference is
        // dropped.
        if (questionData != null) {
            if (mMode == 4 || mAnswerDialog != null)
                parseJsonStudent(questionData);
        } else
            mAnswerDialog = null;

        updateSidebar();

        // Connection and moderator state are polled every 1.5 s rather than observed. A change
        // refreshes the view; losing either ends the local running-vote index and refreshes the
        // sidebar.
        mConnection = m_commTask.isConnected;
        mIsModerator = m_commTask.checkIfIsHost();
        mPollingHandler.post(mPollingRunnable = new Runnable() {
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
                // Reschedules itself; onStop removes it and onStart posts it again.
                mPollingHandler.postDelayed(this, 1500);
            }
        });
    }

    /**
     * Sidebar rows over the static question list: the selected row gets a light background, the
     * row being voted on is activated, and titles are Q1, Q2 and so on from the position.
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

    /**
     * Restarts polling when shown again; removing first keeps a single copy of the runnable
     * queued.
     */
    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        if (mPollingRunnable != null) {
            mPollingHandler.removeCallbacks(mPollingRunnable);
            mPollingHandler.post(mPollingRunnable);
        }
    }

    /**
     * Removes every pending message on the polling handler, so polling stops until onStart.
     */
    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        mPollingHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Builds the popup menu once: send screen and screenshot call the activity, open reuses the
     * open button, and save, clear history and export act on the loaded file.
     */
    private void initMenu(){
        View contentView = mActivity.getLayoutInflater().inflate(R.layout.menu_in_voting , null);
        m_menu_window = new PopupWindow(contentView , WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        m_menu_window.setOutsideTouchable(true);
        m_menu_window.setBackgroundDrawable(new BitmapDrawable(null, ""));

        m_menu_send_screen_layout = (LinearLayout)contentView.findViewById(R.id.send_screen_layout);
        m_menu_screenshot_layout = (LinearLayout)contentView.findViewById(R.id.screenshot_layout);
        m_menu_send_screen_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                mActivity.sendScreen();
            }
        });
        m_menu_screenshot_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                mActivity.saveScreenshot(false);
            }
        });
        contentView.findViewById(R.id.open_voting_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_menu_window.dismiss();
                // Reuses the open button's click, including its discard prompt.
                findViewById(R.id.voting_open).performClick();
            }
        });
        contentView.findViewById(R.id.save_voting_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_menu_window.dismiss();
                // Nothing to save without questions.
                if (mQuestionList.size() == 0) return;

                final Dialog saveMenuDialog = new Dialog(getContext(), R.style.share_note_style);
                saveMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                saveMenuDialog.setContentView(R.layout.dialog_voting_save_menu);
                saveMenuDialog.show();

                saveMenuDialog.findViewById(R.id.dialog_voting_save_menu_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMenuDialog.dismiss();
                        // Save overwrites the loaded file.
                        saveFile(mCurrFile.getAbsolutePath());
                    }
                });

                saveMenuDialog.findViewById(R.id.dialog_voting_save_menu_save_as).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMenuDialog.dismiss();
                        final NovoDialog novoDialog = new NovoDialog(view.getContext());
                        novoDialog.setDialog(getContext().getResources().getString(R.string.save_as),
                                "", View.inflate(view.getContext(), R.layout.dialog_voting_menu_save_as, null),
                                getContext().getResources().getString(R.string.confirm),
                                getContext().getResources().getString(R.string.cancel));
                        novoDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                novoDialog.dismiss();
                                if (view.getId() == R.id.dialog_yes) {
                                    String filename = ((EditText) novoDialog.findViewById(R.id.dialog_voting_menu_save_as_edit)).getText().toString();
                                    // An empty name cancels the save.
                                    if (filename.length() == 0) return;
                                    String dbExt = Utils.getFileExtension(filename);
                                    // Adds .db when missing, since loadFile opens only that
                                    // extension. Example: quiz becomes quiz.db in the current
                                    // file's folder, and that file becomes the current one.
                                    if (!dbExt.equals("db")) filename += ".db";
                                    mCurrFile = new File(mCurrFile.getParent(), filename);
                                    saveFile(mCurrFile.getAbsolutePath());
                                }
                            }
                        });
                        novoDialog.show();
                        ((TextView) novoDialog.findViewById(R.id.dialog_voting_menu_save_as_edit)).setText(mCurrFile.getName());
                        novoDialog.findViewById(R.id.dialog_voting_menu_save_as_del).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((TextView) novoDialog.findViewById(R.id.dialog_voting_menu_save_as_edit)).setText("");
                            }
                        });
                    }
                });

                saveMenuDialog.findViewById(R.id.dialog_voting_save_menu_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMenuDialog.dismiss();
                    }
                });
            }
        });
        contentView.findViewById(R.id.clear_history_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_menu_window.dismiss();
                // Nothing to clear without answer rows.
                if (mAnswerList.size() == 0) return;
                final NovoDialog novoDialog = new NovoDialog(getContext());
                novoDialog.setDialog(getContext().getResources().getString(R.string.warning),
                        getContext().getResources().getString(R.string.voting_history_will_be_deleted_are_you_sure_to_continue),
                        getContext().getResources().getString(R.string.confirm),
                        getContext().getResources().getString(R.string.cancel));
                novoDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        novoDialog.dismiss();
                        if (view.getId() == R.id.dialog_yes) {
                            // Clearing drops every answer row, recycling images, and marks the
                            // file changed.
                            clearAnswer();
                            mIsChanged = true;
                            updateWidget();
                        }
                    }
                });
                novoDialog.show();
            }
        });
        contentView.findViewById(R.id.export_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                m_menu_window.dismiss();
                // PDF export needs landscape. While exporting, the activity is locked to landscape
                // and a progress dialog shows; finishExport releases both.
                if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    final NovoDialog novoDialog = new NovoDialog(getContext());
                    novoDialog.setDialog(getContext().getResources().getString(R.string.warning),
                            getContext().getResources().getString(R.string.To_export_to_PDF_the_device_has_to_be_turned_to_landscape_mode),
                            getContext().getResources().getString(R.string.ok));
                    novoDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            novoDialog.dismiss();
                        }
                    });
                    novoDialog.show();
                } else {
                    mProgressDialog = ProgressDialog.show(view.getContext(), null, getContext().getResources().getString(R.string.generating_pdf));
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mExportList.clear();
                    // One empty slot per page: the summary plus one per question. Example: three
                    // questions give four slots, rendered for indices -1 to 2.
                    for (int i = -1; i < mQuestionList.size(); i++) mExportList.add(null);
                    // Each page renders asynchronously and then calls finishExport, which writes
                    // the file once no slot is empty.
                    for (int i = -1; i < mQuestionList.size(); i++) startExport(i);
                }
            }
        });
    }
    /**
     * Save, clear history and export are hidden until a file is loaded (mode 0), every file action
     * is hidden in participant modes, and all are disabled while a vote runs.
     */
    private void showMenu(){
        if(m_menu_window != null){
            m_menu_window.getContentView().findViewById(R.id.open_voting_layout).setVisibility(View.VISIBLE);
            m_menu_window.getContentView().findViewById(R.id.save_voting_layout).setVisibility(mMode == 0 ? View.GONE : View.VISIBLE);
            m_menu_window.getContentView().findViewById(R.id.clear_history_layout).setVisibility(mMode == 0 ? View.GONE : View.VISIBLE);
            m_menu_window.getContentView().findViewById(R.id.export_layout).setVisibility(mMode == 0 ? View.GONE : View.VISIBLE);
            if (mMode == 4 || mMode == 5) {
                m_menu_window.getContentView().findViewById(R.id.open_voting_layout).setVisibility(View.GONE);
                m_menu_window.getContentView().findViewById(R.id.save_voting_layout).setVisibility(View.GONE);
                m_menu_window.getContentView().findViewById(R.id.clear_history_layout).setVisibility(View.GONE);
                m_menu_window.getContentView().findViewById(R.id.export_layout).setVisibility(View.GONE);
            }

            m_menu_window.getContentView().findViewById(R.id.open_voting_layout).setEnabled(mStatusIndex == -1);
            m_menu_window.getContentView().findViewById(R.id.save_voting_layout).setEnabled(mStatusIndex == -1);
            m_menu_window.getContentView().findViewById(R.id.clear_history_layout).setEnabled(mStatusIndex == -1);
            m_menu_window.getContentView().findViewById(R.id.export_layout).setEnabled(mStatusIndex == -1);

            m_menu_window.showAsDropDown(m_img_menu);
            FileExplorerActivity.dimBehind(m_menu_window);
        }
    }

    /**
     * Copies the root view's drawing cache into a new bitmap, so the result stays valid after the
     * cache is turned off.
     */
    public Bitmap getScreenshot() {
        View v1 = getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Sets visibility and icons of the projection buttons from CommTask state. When connected and
     * not X100, the role and presenter count decide play/pause and full screen, then mirroring
     * window zoom may change the full and reset buttons; when disconnected only the reset button
     * is hidden.
     */
    public void updateProjectstatus() {
        Log.i("VotingDialog", "updateProjectstatus m_commTask.isConnected:" + m_commTask.isConnected);
        if (m_commTask.isConnected) {
            if(m_commTask.isX100()) {
                m_img_project_play_pause_connect.setVisibility(View.GONE);
                m_img_project_full.setVisibility(View.GONE);
            }
            else {
                // Corp sessions and hosts: with no presenters the play icon shows; when this
                // device presents alone it shows pause only, with several presenters pause plus
                // full screen, and a non-presenter sees play plus full screen.
                if(m_commTask.isCorp() || m_commTask.checkIfIsHost()) {
                    int presenterCount = m_commTask.getPresenterCount();
                    Log.i("VotingDialog", "updateProjectstatus presenterCount:" + presenterCount);
                    if(presenterCount == 0) {
                        m_project_icon = 3;
                        m_img_project_play_pause_connect.setImageResource(R.drawable.project_play_state);
                        m_img_project_play_pause_connect.setVisibility(View.VISIBLE);

                        // In a corp session with a host present, a non-host does not get the play
                        // button.
                        if(m_commTask.isCorp() && mActivity.checkIfExistHost()) {
                            if(!m_commTask.checkIfIsHost()) {
                                m_img_project_play_pause_connect.setVisibility(View.GONE);
                            }
                        }

                        m_img_project_full.setVisibility(View.GONE);
                    } else {
                        if(m_commTask.isPresenter()) {
                            if(presenterCount == 1) {
                                m_img_project_full.setVisibility(View.GONE);
                                m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                                m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                                m_project_icon = 2;
                            } else if (presenterCount > 1) {
                                m_img_project_full.setVisibility(View.VISIBLE);
                                m_img_project_full.setImageResource(R.drawable.project_full_state);
                                m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                                m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                                m_project_icon = 2;
                            }
                        } else {
                            m_img_project_full.setVisibility(View.VISIBLE);
                            m_img_project_full.setImageResource(R.drawable.project_full_state);
                            m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                            m_img_project_play_pause_connect.setImageResource(R.drawable.project_play_state);
                            m_project_icon = 3;
                        }
                    }

                    Log.i("VotingDialog", "updateProjectstatus checkIfExistHost():" + mActivity.checkIfExistHost());
                    // When a host exists, a non-host never gets the full button and sees
                    // play/pause only while it presents.
                    if(mActivity.checkIfExistHost()) {
                        Log.i("VotingDialog", "updateProjectstatus m_commTask.checkIfIsHost():" + m_commTask.checkIfIsHost());
                        if(!m_commTask.checkIfIsHost()) {
                            m_img_project_full.setVisibility(View.GONE);
                            if(!m_commTask.isPresenter()) {
                                m_img_project_play_pause_connect.setVisibility(View.GONE);
                            } else {
                                m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Neither corp nor host: only the pause icon, and only while this device
                    // presents.
                    m_img_project_play_pause_connect.setVisibility(View.GONE);
                    if(m_commTask.isPresenter()) {
                        m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                        m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                        m_project_icon = 2;
                    }
                    m_img_project_full.setVisibility(View.GONE);
                }
            }

            if(m_commTask.isNTCanvas()) {
                if(m_commTask.getSupportMirroringWindowZoom()) {
                    // Only for NT canvas remotes that support window zoom. Window status picks the
                    // buttons: 0 shows full, 1 and 2 show reset, -1 shows neither, and other
                    // values change nothing.
                    int windowStatus = m_commTask.getWindowStatus();
                    switch(windowStatus) {
                        case -1:
                            m_img_project_window_reset.setVisibility(View.GONE);
                            m_img_project_full.setVisibility(View.GONE);
                            break;
                        case 0:
                            m_img_project_window_reset.setVisibility(View.GONE);
                            m_img_project_full.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            m_img_project_window_reset.setVisibility(View.VISIBLE);
                            m_img_project_window_reset.setImageResource(R.drawable.project_window_reset_state);
                            m_img_project_full.setVisibility(View.GONE);
                            break;
                        case 2:
                            m_img_project_window_reset.setVisibility(View.VISIBLE);
                            m_img_project_full.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
            }
        }else{
            m_img_project_window_reset.setVisibility(View.GONE);
        }
    }

    /**
     * Back goes through the back button so the running-vote and unsaved-change checks apply.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            m_img_back.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the results of the requests this dialog starts; anything not RESULT_OK with data is
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "[onActivityResult] requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1000: {
                    List<String> dbPaths = FilePickerManager.INSTANCE.obtainData();
                    // The picker can return without a selection.
                    if (dbPaths.size() == 0) {
                        Log.i(TAG, "dbPaths.size() == 0.");
                        return;
                    }
                    // A failed load keeps the previous questions and mode.
                    if (!loadFile(dbPaths.get(0))) return;
                    // A loaded file opens on its first question with the subject reloaded.
                    setMode(1);
                    mRichSubject = null;
                    setQuestion(0);
                    ListView list = (ListView) findViewById(R.id.voting_sidebar_list);
                    ((QuestionAdapter) list.getAdapter()).notifyDataSetChanged();
                }
                break;
                case 1001: {
                    try {
                        Question question = mQuestionList.get(mQuestionIndex);
                        // Images are taken only when the selected question is open-ended;
                        // otherwise it returns without a refresh.
                        if (question.type != 6) return;

                        Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), data.getData());
                        if (bitmap == null) throw new IOException("couldn't get bitmap from " + data.getData());

                        // Images larger than the participant box in either direction are scaled
                        // into it.
                        if (bitmap.getWidth() > STUDENT_IMAGE_WIDTH || bitmap.getHeight() > STUDENT_IMAGE_HEIGHT) {
                            bitmap = Utils.scaleBitmap(bitmap, STUDENT_IMAGE_WIDTH, STUDENT_IMAGE_HEIGHT);
                        }

                        // The image being replaced is recycled first.
                        if (question.answer != null && question.answer.getClass().equals(Bitmap.class)) {
                            ((Bitmap) question.answer).recycle();
                            System.gc();
                        }
                        question.answer = bitmap;
                        // The path appears under the button, and a non-empty path enables submit.
                        question.uploadPath = Utils.getPathFromUri(this.getContext(), data.getData());
                        Log.i(TAG, "question.answer = " + question.answer + ", question.uploadPath = " + question.uploadPath);
                    } catch (Exception e) {
                        // Any failure is only logged; the widget is refreshed in either case.
                        e.printStackTrace();
                    }
                    updateWidget();
                }
                break;
                case 1002: {
                    try {
                        Question question = mQuestionList.get(mQuestionIndex);
                        if (question.type != 6) return;

                        List<String> imagePaths = FilePickerManager.INSTANCE.obtainData();
                        if (imagePaths.size() == 0) {
                            Log.i(TAG, "imagePaths.size() == 0.");
                            return;
                        }
                        // The picker returns a file path, turned into a file URI for MediaStore.
                        Uri imagePathUri = Uri.fromFile(new File(imagePaths.get(0)));
                        Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), imagePathUri);
                        if (bitmap == null) throw new IOException("couldn't get bitmap from " + imagePaths.get(0));

                        if (bitmap.getWidth() > STUDENT_IMAGE_WIDTH || bitmap.getHeight() > STUDENT_IMAGE_HEIGHT) {
                            bitmap = Utils.scaleBitmap(bitmap, STUDENT_IMAGE_WIDTH, STUDENT_IMAGE_HEIGHT);
                        }

                        if (question.answer != null && question.answer.getClass().equals(Bitmap.class)) {
                            ((Bitmap) question.answer).recycle();
                            System.gc();
                        }
                        question.answer = bitmap;
                        question.uploadPath = imagePaths.get(0);
                        Log.i(TAG, "question.answer = " + question.answer + ", question.uploadPath = " + question.uploadPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateWidget();
                }
                break;
                default:
                    break;
            }
        }
    }

    //-- Static methods --------------------------------
    public static boolean isRunning() {
        // True while any session, teacher or participant, exists.
        return mMode > -1;
    }

    public static int getMode() {
        return mMode;
    }

    /**
     * Resets teacher session state to no session (mode -1). It does not recycle bitmaps and leaves
     * participant fields such as questionData and mSubmitAns alone.
     */
    public static void resetTeacher() {
        mQuestionList.clear();
        mAnswerList.clear();
        mSummaryList.clear();
        mExportList.clear();
        mMode = -1;
        mQuestionIndex = 0;
        mStatusIndex = -1;
        mShowDetail = false;
        mCurrFile = null;
        mIsChanged = false;
        mIsSidebarCollapsed = false;
    }

    /**
     * The participant payload is dropped in every case; the rest of the state is reset only for
     * participant modes.
     */
    public static void clearStudentDataAndMode() {
        questionData = null;
        if (getMode() == 4 || getMode() == 5) {
            resetTeacher();
        }
    }

    /**
     * Marks nothing as submitted, so the next question starts with no resubmit prompt.
     */
    public static void clearSubmitAns() {
        mSubmitAns = 0;
        mSubmitPath = "";
    }

    /**
     * Builds one question object for participants: num is the list index, image a Base64 JPEG at
     * quality 25, and correct present only for types 2 to 5, empty unless the answer is revealed.
     * Example: a revealed type 4 question with answer 3 (C) sends 7; a true/false answer 1 sends
     * 1.
     */
    private JSONObject getJsonTeacher(int qIndex) {
        Question q = mQuestionList.get(qIndex);
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("num", qIndex);
            sendObj.put("title", q.title);
            sendObj.put("subject", q.subject);
            sendObj.put("richSubject", q.richSubject);
            sendObj.put("type", q.type);
            if (q.importFile != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                q.importFile.compress(Bitmap.CompressFormat.JPEG, 25, stream);
                sendObj.put("image", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
            } else {
                sendObj.put("image", JSONObject.NULL);
            }
            // Thumb and open-ended questions carry no correct field.
            if (q.type != 1 && q.type != 6) {
                String correctStr = "";
                if (q.isShowAnswer) {
                    switch (q.type) {
                        case 2:
                            correctStr = String.valueOf(q.answer);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            correctStr = String.valueOf((int) q.answer + 4);
                            break;
                    }
                }
                sendObj.put("correct", correctStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendObj;
    }

    /**
     * Builds the answer JSON for one question and records what was sent in mSubmitAns and
     * mSubmitPath. It runs on the main thread from SendAnswerAsyncTask.onPreExecute.
     */
    private String getJsonStudent(int qIndex) {
        Question q = mQuestionList.get(qIndex);
        JSONObject sendObj = new JSONObject();
        try {
            // num echoes the received question number, not the local index.
            sendObj.put("num", mQuestionNum);
            sendObj.put("user_name", m_commTask.get_device_name());
            if (q.type != 6) {
                mSubmitAns = q.answer;
                sendObj.put("answer", q.answer);
            } else {
                // Open-ended: the previous copy is recycled and a new mutable copy kept, so
                // recycling the question's own bitmap later cannot affect the record of what was
                // sent.
                if (mSubmitAns != null && mSubmitAns.getClass().equals(Bitmap.class))
                    ((Bitmap) mSubmitAns).recycle();
                mSubmitAns = q.answer != null? ((Bitmap) q.answer).copy(Bitmap.Config.ARGB_8888, true): null;
                mSubmitPath = q.uploadPath;
                if (q.answer != null && q.answer.getClass().equals(Bitmap.class)) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ((Bitmap) q.answer).compress(Bitmap.CompressFormat.JPEG, 25, stream);
                    sendObj.put("answer", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                } else {
                    sendObj.put("answer", JSONObject.NULL);
                }
            }
            Log.i(TAG, "mSubmitAns = " + mSubmitAns + ", mSubmitPath = " + mSubmitPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendObj.toString();
    }

    /**
     * Stores one incoming answer while a vote runs. Nothing happens when no vote runs or the
     * remote is older than 1.5, and numbers past the list are dropped. Wire values map back: 3..4
     * minus 2, 5..9 minus 4, 1..2 unchanged. Example: a multiple-choice D arrives as 8 and is
     * stored as 4.
     */
    public void parseJsonTeacher(byte[] data) {
        if (mStatusIndex == -1 || CommTask.double_rva_version < 1.5) {
            return;
        }

        try {
            final JSONObject obj = new JSONObject(new String(data));
            int qId = obj.getInt("num");
            String name = obj.getString("user_name");
            if (qId >= mQuestionList.size()) {
                return;
            }
            Log.i("VotingDialog", "[parseJsonTeacher] name = " + name + ", qId = " + qId);
            Object ansObj = null;
            if (mQuestionList.get(qId).type != 6) {
                ansObj = obj.getInt("answer");
                if ((int) ansObj >= 3 && (int) ansObj <= 4) {
                    ansObj = ((int) ansObj) - 2;
                } else if ((int) ansObj >= 5 && (int) ansObj <= 9) {
                    ansObj = ((int) ansObj) - 4;
                }
            } else if (!obj.isNull("answer")) {
                // Open-ended answers arrive as Base64 images and are scaled into the teacher box
                // when larger.
                byte[] buffer = Base64.decode(obj.getString("answer"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                if (bitmap.getWidth() > TEACHER_IMAGE_WIDTH || bitmap.getHeight() > TEACHER_IMAGE_HEIGHT) {
                    bitmap = Utils.scaleBitmap(bitmap, TEACHER_IMAGE_WIDTH, TEACHER_IMAGE_HEIGHT);
                }
                ansObj = bitmap;
            }
            // Names match case-insensitively, so a person keeps one row whatever the case.
            ArrayList<Object> ansList = findAnswer(name);
            if (ansList == null) ansList = addAnswer(name);
            // The slot is overwritten, so a resubmitted answer replaces the earlier one.
            ansList.set(qId + 1, ansObj);
            mIsChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateWidget();
    }

    /**
     * Handles a question payload (a JSON array) on a participant. A dialog still in a teacher mode
     * leaves it first: with unsaved changes the user chooses save or discard, after which the same
     * data is parsed again from mode 5; otherwise mode 4 is set. The payload is kept in
     * questionData for recreation and for parseJsonCorrect.
     */
    public void parseJsonStudent(byte[] data) {
        if (CommTask.double_rva_version < 1.5) {
            return;
        }

        if (mMode <= 3) {
            // Dialogs left from the teacher screens are closed first.
            NovoDialog.dismissAll();
            if (mIsChanged) {
                final NovoDialog dialog = new NovoDialog(getContext());
                dialog.setDialog(getContext().getResources().getString(R.string.warning),
                        "Voting is started.",
                        getContext().getResources().getString(R.string.save),
                        getContext().getResources().getString(R.string.discard));
                dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialog_yes) {
                            saveFile(mCurrFile.getAbsolutePath());
                        }
                        mIsChanged = false;
                        setMode(5);
                        clearAnswer();
                        // mMode is now 5, so the re-entry skips this block.
                        parseJsonStudent(data);
                    }
                });
                dialog.show();
                return;
            } else {
                setMode(4);
            }
        }

        try {
            JSONArray arr = new JSONArray(new String(data));
            for (int i = 0; i < arr.length(); i++) {
                // Each element replaces the single question, so with several elements only the
                // last remains.
                parseJsonStudent((JSONObject) arr.get(i));
            }
            // Stored only after the array parsed.
            questionData = data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Rebuilds question 0 from one object. The last submission is restored onto it; if the rich
     * subject differs from the one shown it counts as a new question, so submission, result flag
     * and zoom are reset and open dialogs closed. It then checks for a revealed correct answer and
     * moves mode 4 to 5.
     */
    private void parseJsonStudent(JSONObject obj) {
        try {
            clearQuestion();

            mQuestionNum = obj.getInt("num");
            // clearQuestion emptied the list, so this adds exactly one placeholder at index 0.
            for (int i = mQuestionList.size(); i <= 0; i++) {
                mQuestionList.add(new Question(i, "", "", "", 0, null, "", 0));
            }

            Question q = mQuestionList.get(0);
            if (q.answer != null && q.answer.getClass().equals(Bitmap.class))
                ((Bitmap) q.answer).recycle();

            q.title = obj.getString("title");
            q.subject = obj.has("subject")? obj.getString("subject"): "";
            q.richSubject = obj.getString("richSubject");
            q.type = obj.getInt("type");
            // A Bitmap submission is copied so the question and mSubmitAns never share one bitmap
            // that both could recycle.
            q.answer = !mSubmitAns.getClass().equals(Bitmap.class)?
                    mSubmitAns: ((Bitmap) mSubmitAns).copy(Bitmap.Config.ARGB_8888, true);
            q.uploadPath = mSubmitPath;
            // A differing subject marks a new question.
            if (mRichSubject == null || !mRichSubject.equals(q.richSubject)) {
                if (q.answer != null && q.answer.getClass().equals(Bitmap.class)) {
                    ((Bitmap) q.answer).recycle();
                }
                if (mSubmitAns != null && mSubmitAns.getClass().equals(Bitmap.class)) {
                    ((Bitmap) mSubmitAns).recycle();
                }
                // 0 means nothing submitted for the new question.
                q.answer = mSubmitAns = 0;
                q.uploadPath = mSubmitPath = "";
                mShowCorrectAns = false;
                mTextZoom = 100;

                NovoDialog.dismissAll();
            }
            if (!obj.isNull("image")) {
                byte[] buffer = Base64.decode(obj.getString("image"), Base64.DEFAULT);
                q.importFile = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            }
            // An object carrying a non-empty correct value shows the result at once.
            showCorrectAnswerDialog(q, obj);
            Log.i(TAG, "[parseJsonStudent] qId = 0, type = " + q.type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From waiting mode the participant screen opens with the subject reloaded.
        if (mMode == 4) {
            mRichSubject = null;
            setMode(5);
        }
        updateWidget();
        QuestionAdapter adapter = (QuestionAdapter) ((ListView) findViewById(R.id.voting_sidebar_list)).getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles a later correct message: writes the value into every object of questionData so a
     * recreated dialog shows the result again, then shows the result.
     */
    public void parseJsonCorrect(String response) {
        try {
            Question q = mQuestionList.get(0);
            JSONObject obj = new JSONObject(response);
            try {
                String correctStr = obj.getString("correct");
                JSONArray arr = new JSONArray(new String(questionData));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject singleQuestion = (JSONObject) arr.get(i);
                    singleQuestion.put("correct", correctStr);
                }
                questionData = arr.toString().getBytes();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showCorrectAnswerDialog(q, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateWidget();
    }

    /**
     * Runs on the main looper so it can be called from any thread. Types 1 and 6 and an empty
     * correct value show nothing. The participant's wire value is compared with the correct one: 0
     * shows time's up without the answer, a match shows correct, anything else incorrect. Example:
     * sent 7 with correct 7 shows correct with C in green.
     */
    private void showCorrectAnswerDialog(final Question q, final JSONObject obj) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (q.type == 1 || q.type == 6) {
                        return;
                    }
                    
                    if (obj.has("correct")) {
                        String correctStr = obj.getString("correct");
                        if (!correctStr.isEmpty()) {
                            // Both sides use the wire encoding (3/4, 1/2, 5..9), so they compare
                            // directly.
                            int correctAns = Integer.valueOf(correctStr);
                            
                            String title = "";
                            String msg = "";
                            SpannableString correctAnsString = null;
                            int imgResId = R.drawable.dialog_voting_answer_incorrect;

                            if (mSubmitAns.getClass().equals(Integer.class) && (int) mSubmitAns == 0) {
                                title = getContext().getResources().getString(R.string.times_up) + "!";
                                msg = getContext().getResources().getString(R.string.you_havent_summited_your_answer);
                                imgResId = R.drawable.dialog_voting_answer_timeout;
                            } else {
                                if (mSubmitAns.getClass().equals(Integer.class) && (int) mSubmitAns == correctAns) {
                                    title = getContext().getResources().getString(R.string.correct) + "!";
                                    msg = getContext().getResources().getString(R.string.the_correct_answer_is);
                                    imgResId = R.drawable.dialog_voting_answer_correct;
                                } else {
                                    title = getContext().getResources().getString(R.string.incorrect) + "!";
                                    msg = getContext().getResources().getString(R.string.the_correct_answer_is);
                                    imgResId = R.drawable.dialog_voting_answer_incorrect;
                                }

                                String correctAnsStr = "";
                                switch (correctAns) {
                                    case 1:
                                        correctAnsStr = getContext().getResources().getString(R.string.true2);
                                        break;
                                    case 2:
                                        correctAnsStr = getContext().getResources().getString(R.string.false2);
                                        break;
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        correctAnsStr = new String(Character.toChars(correctAns + 60));   // 5..9 -> 'A'..'E'
                                        break;
                                }

                                correctAnsString = new SpannableString(correctAnsStr);
                                correctAnsString.setSpan(new AbsoluteSizeSpan(24, true), 0, correctAnsString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                correctAnsString.setSpan(new ForegroundColorSpan(0xff0fbc49), 0, correctAnsString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                correctAnsString.setSpan(new StyleSpan(Typeface.BOLD), 0, correctAnsString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }

                            // Only the result dialog stays on screen.
                            NovoDialog.dismissAll();

                            ImageView img = new ImageView(getContext());
                            img.setImageResource(imgResId);

                            mAnswerDialog = new NovoDialog(getContext());
                            mAnswerDialog.setDialog(title, msg, img,
                                    getContext().getResources().getString(R.string.ok), "");
                            // Closing also clears the static reference, so a recreated dialog
                            // stops showing it.
                            mAnswerDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mAnswerDialog.dismiss();
                                    mAnswerDialog = null;
                                }
                            });
                            // The message view gets the styled answer appended after the text.
                            if (correctAnsString != null) {
                                TextView tv = (TextView) mAnswerDialog.findViewById(R.id.dialog_message);
                                tv.setText(TextUtils.concat(msg, "  ", correctAnsString));
                            }
                            mAnswerDialog.show();

                            // Answering is locked from now on for this question.
                            mShowCorrectAns = true;
                            updateWidget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads questions and answers from a .db file into fresh lists. On success the old lists are
     * cleared and replaced; on any exception the partial lists are cleared, the old ones and the
     * selection restored, and a damaged-file dialog shown. mCurrFile is set as soon as the
     * extension check passes.
     */
    private boolean loadFile(String filePath) {
        Log.i(TAG, "[loadFile] path = " + filePath);
        if (filePath == null || !Utils.getFileExtension(filePath).equals("db")) {
            return false;
        }
        mCurrFile = new File(filePath);

        boolean noError = true;
        SQLiteDatabase db = null;
        Cursor c = null;
        // The rows are read into new lists, so a failed load leaves the previous ones in place.
        ArrayList<Question> oldQuestions = mQuestionList;
        ArrayList<ArrayList<Object>> oldAnswers = mAnswerList;
        int oldIndex = mQuestionIndex;
        mQuestionList = new ArrayList<>();
        mAnswerList = new ArrayList<>();
        try {
            VotingDBHelper helper = new VotingDBHelper(getContext(), filePath);
            db = helper.getReadableDatabase();

            // Construct questions
            c = db.query("questions", null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    // Columns are read by position, in the order saveFile creates them: id, title,
                    // subject, richSubject, type, import_file, file_type, answer.
                    byte[] b = c.getBlob(5);
                    int type = c.getInt(4);
                    Bitmap importFile = (b != null)?
                            BitmapFactory.decodeStream(new ByteArrayInputStream(b)): null;
                    Integer correctAnswer = null;
                    if (type != 6) {
                        // The answer is stored as text; null or empty means 0. Example: type 4
                        // with 7 gives 3 (C), type 1 with 3 gives 1, and anything at or below the
                        // offset becomes 0.
                        int ansIndex = (c.getString(7) == null || c.getString(7).isEmpty())?
                                0: Integer.parseInt(c.getString(7));
                        switch (type) {
                            case 1:
                                ansIndex -= 2;
                                break;
                            case 2:
                                break;
                            case 3:
                            case 4:
                            case 5:
                                ansIndex -= 4;
                                break;
                        }
                        correctAnswer = (ansIndex > 0)? ansIndex: 0;
                    }
                    mQuestionList.add(new Question(
                            c.getInt(0),    // id
                            c.getString(1), // title
                            c.getString(2), // subject
                            c.getString(3), // richSubject
                            type,           // type
                            importFile,     // importFile
                            c.getString(6), // fileType
                            correctAnswer   // answer
                    ));
                } while (c.moveToNext());
                c.close();
            }

            // A file without questions counts as damaged.
            if (mQuestionList.size() == 0) {
                throw new SQLiteException("Loading file fails. mQuestionList.size() == 0.");
            }

            // Construct answers
            c = db.query("answers", null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    // Answers columns by position: id, qid, sender_name, answer, image. A sender's
                    // row is created on first sight with every slot 127, so questions without a
                    // stored answer stay marked as no part.
                    ArrayList<Object> ansList = findAnswer(c.getString(2));
                    if (ansList == null) ansList = addAnswer(c.getString(2));

                    int qId = c.getInt(1);
                    int ansIndex = -1;
                    // Stored question ids map to list positions.
                    for (int i = 0; i < mQuestionList.size(); i++) {
                        if (mQuestionList.get(i).id == qId) {
                            ansIndex = i;
                            break;
                        }
                    }
                    
                    Object correctAnswer = null;
                    int type = mQuestionList.get(ansIndex).type;
                    if (type != 6) {
                        correctAnswer = c.getInt(3);
                        switch (type) {
                            case 1:
                                correctAnswer = (int) correctAnswer - 2;
                                break;
                            case 2:
                                break;
                            case 3:
                            case 4:
                            case 5:
                                correctAnswer = (int) correctAnswer - 4;
                                break;
                        }
                        // Values at or below the offset clamp to 0.
                        correctAnswer = ((int) correctAnswer > 0)? correctAnswer: 0;
                    } else {
                        // Open-ended answers are decoded images; a missing blob gives null,
                        // meaning taking part without an image.
                        byte[] b = c.getBlob(4);
                        correctAnswer = (b != null)?
                                BitmapFactory.decodeByteArray(b, 0, b.length): null;
                    }

                    ansList.set(ansIndex + 1, correctAnswer);
                } while (c.moveToNext());
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            noError = false;
            final NovoDialog dialog = new NovoDialog(getContext());
            dialog.setDialog(getContext().getResources().getString(R.string.error),
                             getContext().getResources().getString(R.string.file_is_damaged) + ": " + filePath,
                             getContext().getResources().getString(R.string.confirm));
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        // Closes a cursor left open by an exception.
        if (c != null && !c.isClosed())
            c.close();
        ArrayList<Question> newQuestions = mQuestionList;
        ArrayList<ArrayList<Object>> newAnswers = mAnswerList;
        // clearAnswer and clearQuestion work on the current static lists, so the lists are swapped
        // in turn to clear the set being discarded.
        if (noError) {
            mQuestionList = oldQuestions;
            mAnswerList = oldAnswers;
            clearAnswer();
            clearQuestion();
            mQuestionList = newQuestions;
            mAnswerList = newAnswers;
        } else {
            clearAnswer();
            clearQuestion();
            mQuestionList = oldQuestions;
            mAnswerList = oldAnswers;
            // The selection is restored only on failure; success leaves 0 from clearQuestion.
            mQuestionIndex = oldIndex;
        }
        if (db != null)
            db.close();

        System.gc();
        return noError;
    }

    /* Answers are stored offset by question type:
       type 1 -> +2, type 2 -> unchanged, types 3, 4, 5 -> +4, type 6 -> image
    */
    private void saveFile(String filePath) {
        // Any existing database at the path is removed so both tables are created empty and the
        // file holds exactly the lists in memory.
        getContext().deleteDatabase(filePath);
        VotingDBHelper helper = new VotingDBHelper(getContext(), filePath);
        SQLiteDatabase db = helper.getWritableDatabase();

        // questions table
        String sqlCreateQuestionsTable = "CREATE TABLE questions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "title TEXT," +
                "subject TEXT," +
                "richSubject TEXT," +
                "type INTEGER," +
                "import_file BLOB," +
                "file_type TEXT," +
                "answer TEXT" + 
                ")";
        db.execSQL(sqlCreateQuestionsTable);

        for (Question q: mQuestionList) {
            byte[] byteArray = null;
            String fileType = "";
            if (q.importFile != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Import images are stored as PNG, a lossless format that ignores the quality
                // value.
                q.importFile.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byteArray = stream.toByteArray();
                fileType = "png";
            }

            ContentValues cv = new ContentValues();
            cv.put("id", q.id);
            cv.put("title", q.title);
            cv.put("subject", q.subject);
            cv.put("richSubject", q.richSubject);
            cv.put("type", q.type);
            cv.put("import_file", byteArray);
            cv.put("file_type", fileType);

            if (q.type != 6) {
                // Example: a type 3 answer 2 (B) is written as 6, a type 1 answer 1 as 3.
                int ansIndex = (int) q.answer;
                switch (q.type) {
                    case 1:
                        ansIndex += 2;
                        break;
                    case 2:
                        break;
                    case 3:
                    case 4:
                    case 5:
                        ansIndex += 4;
                        break;
                }
                cv.put("answer", String.valueOf(ansIndex));
            } else {
                // loadFile ignores this column for open-ended questions.
                cv.put("answer", String.valueOf(q.answer));
            }
            db.insert("questions", null, cv);
        }

        // answers table
        String sqlCreateAnswetsTable = "CREATE TABLE answers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "qid INTEGER," +
                "sender_name TEXT," +
                "answer INTEGER," +
                "image BLOB" +
                ")";
        db.execSQL(sqlCreateAnswetsTable);

        // Ids count across every person and question, including skipped slots, so each pair gets a
        // distinct id.
        int ansIndex = 0;
        for (ArrayList<Object> ansList: mAnswerList) {
            for (int i = 0; i < mQuestionList.size(); i++, ansIndex++) {
                ContentValues cv = new ContentValues();
                cv.put("id", ansIndex);
                cv.put("qid", mQuestionList.get(i).id);
                cv.put("sender_name", (String) ansList.get(0));
                if (mQuestionList.get(i).type != 6) {
                    int answer = (int) ansList.get(i + 1);
                    if (answer == 127) { // skip questions that the user hasn't answered yet
                        continue;
                    }
                    switch (mQuestionList.get(i).type) {
                        case 1:
                            answer += 2;
                            break;
                        case 2:
                            break;
                        case 3:
                        case 4:
                        case 5:
                            answer += 4;
                            break;
                    }
                    cv.put("answer", answer);
                } else {
                    if (ansList.get(i + 1) instanceof Integer) {    // skip questions that the user hasn't answered yet
                        continue;
                    }
                    byte[] byteArray = null;
                    // Stored answer images are JPEG at quality 100; a row with a null image
                    // records taking part without one.
                    if (ansList.get(i + 1) != null && ansList.get(i + 1).getClass().equals(Bitmap.class)) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        ((Bitmap) ansList.get(i + 1)).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byteArray = stream.toByteArray();
                    }
                    cv.put("image", byteArray);
                }
                db.insert("answers", null, cv);
            }
        }
        db.close();

        // Saving clears the unsaved flag and reports the path in a toast.
        mIsChanged = false;
        Toast.makeText(getContext(), getContext().getString(R.string.is_saved, filePath),Toast.LENGTH_LONG).show();
        System.gc();
    }

    /* ***** Public methods ***** */
    /**
     * Set widget mode (0 to 5); other values only refresh the widget.
     */
    public void setMode(int mode) {
        mMode = mode;
        Log.i(TAG, "setMode: mMode = "+ mMode);
        // Only visibility changes here; updateWidget at the end fills the content. Mode 3 leaves
        // the title to updateWidget, which shows it only during a vote.
        switch (mMode) {
            case 0:
                findViewById(R.id.voting_title).setVisibility(View.GONE);
                findViewById(R.id.voting_sidebar_summary).setVisibility(View.GONE);
                findViewById(R.id.voting_open).setVisibility(View.VISIBLE);
                mQuestionLayout.setVisibility(View.GONE);
                mStatusLayout.setVisibility(View.GONE);
                mSummayLayout.setVisibility(View.GONE);
                mStudentLayout.setVisibility(View.GONE);
                break;
            case 1:
                findViewById(R.id.voting_title).setVisibility(View.VISIBLE);
                findViewById(R.id.voting_sidebar_summary).setVisibility(View.VISIBLE);
                findViewById(R.id.voting_open).setVisibility(View.GONE);
                mQuestionLayout.setVisibility(View.VISIBLE);
                mStatusLayout.setVisibility(View.GONE);
                mSummayLayout.setVisibility(View.GONE);
                mStudentLayout.setVisibility(View.GONE);
                break;
            case 2:
                findViewById(R.id.voting_title).setVisibility(View.VISIBLE);
                mQuestionLayout.setVisibility(View.GONE);
                mStatusLayout.setVisibility(View.VISIBLE);
                mSummayLayout.setVisibility(View.GONE);
                mStudentLayout.setVisibility(View.GONE);
                break;
            case 3:
                mQuestionLayout.setVisibility(View.GONE);
                mStatusLayout.setVisibility(View.GONE);
                mSummayLayout.setVisibility(View.VISIBLE);
                mStudentLayout.setVisibility(View.GONE);
                break;
            case 4:
                mQuestionLayout.setVisibility(View.GONE);
                mStatusLayout.setVisibility(View.GONE);
                mSummayLayout.setVisibility(View.GONE);
                mStudentLayout.setVisibility(View.VISIBLE);
                // Entering the waiting mode drops any answer rows.
                clearAnswer();
                break;
            case 5:
                mQuestionLayout.setVisibility(View.GONE);
                mStatusLayout.setVisibility(View.GONE);
                mSummayLayout.setVisibility(View.GONE);
                mStudentLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        updateWidget();
    }
    
    /**
     * Accepts -1 to select the summary; does nothing while the list is empty.
     */
    public void setQuestion(int number) {
        if (mQuestionList.size() <= 0) {
            return;
        }

        if (mQuestionIndex != number) {
            // Reset scroll position if user selects new question.
            ((ScrollView) findViewById(R.id.voting_question_scroll)).smoothScrollTo(0, 0);
            ((ScrollView) findViewById(R.id.voting_status_scroll)).smoothScrollTo(0, 0);
        }
        mQuestionIndex = number;
        updateWidget();
    }
    
    /**
     * Recycles any Bitmap answer held by a question, then empties the list and selects index 0.
     */
    private void clearQuestion() {
        for (Question question : mQuestionList) {
            Bitmap bitmap = question.importFile;
            if (question.answer != null && 
                    question.answer.getClass().equals(Bitmap.class)) {
                ((Bitmap) question.answer).recycle();
            }
        }
        mQuestionIndex = 0;
        mQuestionList.clear();
        System.gc();
    }
    
    /**
     * Must run while mQuestionList still matches the rows, because each slot's question type
     * decides whether it holds a bitmap to recycle; loadFile swaps lists to keep this true.
     */
    private void clearAnswer() {
        for (ArrayList<Object> list : mAnswerList) {
            for (int i = 0; i < mQuestionList.size(); i++) {
                Object obj = list.get(i+1);
                // Answers to type 6 questions may hold bitmaps that need recycling.
                if (mQuestionList.get(i).type == 6) {
                    if (obj != null && obj.getClass().equals(Bitmap.class)) {
                        ((Bitmap) obj).recycle();
                    }
                }
            }
        }
        mAnswerList.clear();
        mShowCorrectAns = false;
        System.gc();
    }

    /* ***** Data Storage ***** */
    private ArrayList<Object> findAnswer(String name) {        
        // Case-insensitive match in the default locale; the row itself is returned, so callers
        // edit it in place.
        for (ArrayList<Object> list : mAnswerList) {
            String current = ((String) list.get(0)).toLowerCase(Locale.getDefault());
            String seeking = name.toLowerCase(Locale.getDefault());
            if (current.equals(seeking)) {
                return list;
            }
        }
        return null;
    }
    
    /**
     * The new row is appended at once: the name, then one slot per current question, taken from
     * objs or 127. Example: with three questions and no objs the row is [name, 127, 127, 127].
     */
    private ArrayList<Object> addAnswer(String name, Object... objs) {
        ArrayList<Object> list = new ArrayList<Object>();
        mAnswerList.add(list);
        list.add(name);
        for (int i = 0; i < mQuestionList.size(); i++) {
            list.add((i < objs.length) ? objs[i] : 
                Integer.valueOf(127));
        }
        return list;
    }
    
    /**
     * Count answers for a specific question.
     * @param number Question index, starting from 0.
     * @return Array [0]: answers that are 0 or null, [1]: other answers, [2]: total answers.
     */
    private int[] getParticipantInfo(int number) {
        // 127 slots are skipped. An open-ended null counts as taking part without an answer and a
        // Bitmap as answered. Example: slots 3, 0, 127 and 2 give [1, 2, 3].
        int[] numbers = {0,0,0};
        for (int i = 0; i < mAnswerList.size(); i++) {
            ArrayList<Object> list = mAnswerList.get(i);
            if (number+1 < list.size()) {
                Object obj = list.get(number+1);
                if (obj instanceof Integer) {
                    if (((Integer) obj) != 127) {
                        numbers[2]++;
                        if (((Integer) obj) == 0) {
                            numbers[0]++;
                        } else {
                            numbers[1]++;
                        }
                    }
                } else {
                    numbers[2]++;
                    if (obj == null) {
                        numbers[0]++;
                    } else {
                        numbers[1]++;
                    }
                }
            }
        }
        return numbers;
    }
    
    /**
     * Empty for types 1 and 6, which is how updateWidget knows to hide the answer button. Example:
     * type 4 with answer 3 gives the answer label followed by C.
     */
    private String getAnswerStr(Question question) {
        String answerStr = "";
        switch (question.type) {
            default:
                break;
            case 3:
            case 4:
            case 5:
                answerStr = getContext().getResources().getString(R.string.answer)+": ";
                switch ((Integer) question.answer) {
                    default:
                        break;
                    case 0:
                        answerStr += 
                            getContext().getResources().getString(R.string.not_selected);
                        break;
                    case 1:
                        answerStr += "A";
                        break;
                    case 2:
                        answerStr += "B";
                        break;
                    case 3:
                        answerStr += "C";
                        break;
                    case 4:
                        answerStr += "D";
                        break;
                    case 5:
                        answerStr += "E";
                        break;
                }
                break;
            case 2:
                answerStr = getContext().getResources().getString(R.string.answer)+": ";
                switch ((Integer) question.answer) {
                    default:
                        break;
                    case 0:
                        answerStr += 
                            getContext().getResources().getString(R.string.not_selected);
                        break;
                    case 1:
                        answerStr +=
                            getContext().getResources().getString(R.string.true2);
                        break;
                    case 2:
                        answerStr +=
                            getContext().getResources().getString(R.string.false2);
                        break;
                }
                break;
        }
        return answerStr;
    }
    
    /**
     * Applies the stored size on the axis the orientation resizes, using the minimum while
     * collapsed, and disables the sidebar parts while collapsed.
     */
    private void updateSidebar() {
        Log.i(TAG, "[updateSidebar] mSidebarWidth = "+ mSidebarWidth
            +", mSidebarHeight = "+mSidebarHeight
            +", orientation = "+mConfiguration.orientation);
        ViewGroup.LayoutParams params = findViewById(R.id.voting_sidebar).getLayoutParams();

        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = (mIsSidebarCollapsed) ?
                mSidebarMinWidth : mSidebarWidth;
        } else {
            params.height = (mIsSidebarCollapsed) ?
                mSidebarMinHeight : mSidebarHeight;
        }

        findViewById(R.id.voting_sidebar).setLayoutParams(params);
        findViewById(R.id.voting_sidebar).setEnabled(!mIsSidebarCollapsed);
        findViewById(R.id.voting_sidebar_summary).setEnabled(!mIsSidebarCollapsed);
        findViewById(R.id.voting_sidebar_list).setEnabled(!mIsSidebarCollapsed);
        findViewById(R.id.voting_sidebar_collapse).setSelected(mIsSidebarCollapsed);
    }

    /*
     * Refreshes the dialog's widgets from the current question, mode and status.
     * Modes: 1 question, 2 status, 3 summary, 4/5 student.
     * Question types: 1 thumb up/down, 2 true/false, 3-5 multiple choice, 6 open ended.
     */
    private void updateWidget() {
        // The summary selection (-1) or an empty list leaves no current question, and the
        // per-question parts are skipped.
        Question question = mQuestionList.size() > 0 && mQuestionIndex >= 0 ? mQuestionList.get(mQuestionIndex) : null;
        ((TextView) findViewById(R.id.title_type)).setText("");
        findViewById(R.id.voting_sidebar_summary).setSelected(mMode == 3);
        findViewById(R.id.voting_title_text).setVisibility(mStatusIndex >= 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.voting_title_type).setVisibility(mStatusIndex >= 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.voting_start_text).setVisibility(mStatusIndex >= 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.voting_sidebar).setActivated(mStatusIndex >= 0);
        findViewById(R.id.voting_start_bg).setActivated(mStatusIndex >= 0);
        ((ToggleButton) findViewById(R.id.voting_title_start_toggle)).setChecked(mStatusIndex >= 0);
        // The selected state marks the toggle while disconnected.
        findViewById(R.id.voting_title_start_toggle).setSelected(!m_commTask.isConnected);
        ((TextView) findViewById(R.id.voting_sidebar_total_text)).setText(getContext().getResources().getString(R.string.Questions, mQuestionList.size()));
        ((TextView) findViewById(R.id.voting_start_text)).setText(getContext().getString(R.string.Voting_is_in_progress, (mStatusIndex + 1)));
        // In landscape the question list is placed below the totals row while a vote runs and
        // aligned with its top otherwise.
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mConstraintSet.clone((ConstraintLayout) findViewById(R.id.voting_sidebar));
            mConstraintSet.connect(R.id.voting_sidebar_scroll, ConstraintSet.TOP, R.id.voting_sidebar_total, mStatusIndex >= 0 ? ConstraintSet.BOTTOM : ConstraintSet.TOP);
            mConstraintSet.applyTo((ConstraintLayout) findViewById(R.id.voting_sidebar));
        }
        String typeStr = "";
        if (question != null) {
            switch (question.type) {
                case 1:
                    typeStr = "(" + getContext().getResources().getString(R.string.Thumb_Up_Down) + ")";
                    break;
                case 2:
                    typeStr = "(" + getContext().getResources().getString(R.string.true2) + "/" + getContext().getResources().getString(R.string.false2) + ")";
                    break;
                case 3:
                case 4:
                case 5:
                    typeStr = "(" + getContext().getResources().getString(R.string.multiple_choice) + ": " + question.type + ")";
                    break;
                case 6:
                    typeStr = "(" + getContext().getResources().getString(R.string.open_ended) + ")";
                    break;
            }
            ((TextView) findViewById(R.id.voting_title_text)).setText(question.title);
            ((TextView) findViewById(R.id.voting_title_type)).setText(typeStr);
        }
        switch (mMode) {
            case 1:
                if (question != null) {
                    if (mRichSubject == null || !mRichSubject.equals(question.richSubject)) {
                        ((WebView) mQuestionLayout.findViewById(R.id.voting_question_subject)).getSettings().setTextZoom(100);
                        mQuestionLayout.findViewById(R.id.voting_question_subject).setLayerType(question.richSubject.contains("www.youtube.com") ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
                        ((WebView) mQuestionLayout.findViewById(R.id.voting_question_subject)).loadUrl("about:blank");
                        ((WebView) mQuestionLayout.findViewById(R.id.voting_question_subject)).loadDataWithBaseURL(null, mRichSubject = question.richSubject, "text/html", "utf-8", null);
                    }

                    mQuestionLayout.findViewById(R.id.voting_question_image).setVisibility(question.importFile != null ? View.VISIBLE : View.GONE);
                    ((ImageView) mQuestionLayout.findViewById(R.id.voting_question_image)).setImageBitmap(question.importFile);

                    String answerStr = getAnswerStr(question);
                    // The answer button shows only for types with an answer string, while no vote
                    // runs and the answer is hidden; its selected state marks that no answer is
                    // chosen yet.
                    mQuestionLayout.findViewById(R.id.voting_question_answer).setVisibility(!answerStr.isEmpty() && mStatusIndex == -1 && !question.isShowAnswer ? View.VISIBLE : View.GONE);
                    mQuestionLayout.findViewById(R.id.voting_question_answer).setSelected((!answerStr.isEmpty() && mStatusIndex == -1 && !question.isShowAnswer) && ((int) question.answer) == 0);
                    ((TextView) mQuestionLayout.findViewById(R.id.voting_question_answer)).setText(answerStr);
                }
                break;
            case 2:
                if (question != null) {
                    ((TextView) mStatusLayout.findViewById(R.id.voting_status_subject)).setText(question.subject);
                    ((TextView) mStatusLayout.findViewById(R.id.voting_status_show_detail_text)).setText(mShowDetail ? R.string.hide_details : R.string.show_details);
                    mStatusLayout.findViewById(R.id.voting_status_show_detail).setSelected(mShowDetail);
                    // Show/hide answer is disabled for types 1 and 6, and while this question's
                    // vote runs with its answer shown.
                    mStatusLayout.findViewById(R.id.voting_status_show_answer).setEnabled(question.type != 1 && question.type != 6 && (mStatusIndex != mQuestionIndex || !question.isShowAnswer));
                    ((TextView) mStatusLayout.findViewById(R.id.voting_status_show_answer)).setText(question.isShowAnswer ? R.string.Hide_Answer : R.string.Show_Answer);

                    String answerStr = getAnswerStr(question);
                    mStatusLayout.findViewById(R.id.voting_status_answer).setVisibility(!answerStr.isEmpty() && question.isShowAnswer ? View.VISIBLE : View.GONE);
                    mStatusLayout.findViewById(R.id.voting_status_answer).setActivated(true);
                    ((TextView) mStatusLayout.findViewById(R.id.voting_status_answer)).setText(answerStr);

                    updateStatusWidget(mStatusLayout, mQuestionIndex, false, false);
                }
                break;
            case 3:
                findViewById(R.id.voting_title).setVisibility(mStatusIndex >= 0 ? View.VISIBLE : View.GONE);
                ((TextView) mSummayLayout.findViewById(R.id.voting_summary_show_detail_text)).setText(mShowDetail ? R.string.hide_details : R.string.show_details);
                mSummayLayout.findViewById(R.id.voting_summary_text).setVisibility(mStatusIndex < 0 ? View.VISIBLE : View.INVISIBLE);
                mSummayLayout.findViewById(R.id.voting_summary_show_detail).setSelected(mShowDetail);
                updateSummaryWidget(mSummayLayout, false);
                break;
            case 4:
            case 5:
                if (question != null) {
                    // Landscape adds the type label after the title.
                    String answerTypeStr = mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "_" + question.title + " " + typeStr : "_" + question.title;
                    ((TextView) findViewById(R.id.title_type)).setText(answerTypeStr);
                    // The placeholder question has type 0 and loads nothing.
                    if (question.type > 0) {
                        ((ScrollView) mStudentLayout.findViewById(R.id.voting_student_scroll)).smoothScrollTo(0, 0);
                        if (mRichSubject == null || !mRichSubject.equals(question.richSubject)) {
                            ((WebView) mStudentLayout.findViewById(R.id.voting_student_subject)).getSettings().setTextZoom(mTextZoom);
                            mStudentLayout.findViewById(R.id.voting_student_subject).setLayerType(question.richSubject.contains("www.youtube.com") ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
                            ((WebView) mStudentLayout.findViewById(R.id.voting_student_subject)).loadUrl("about:blank");
                            ((WebView) mStudentLayout.findViewById(R.id.voting_student_subject)).loadDataWithBaseURL(null, mRichSubject = question.richSubject, "text/html", "utf-8", null);
                        }
                        mStudentLayout.findViewById(R.id.voting_student_image).setVisibility(question.importFile != null ? View.VISIBLE : View.GONE);
                        ((ImageView) mStudentLayout.findViewById(R.id.voting_student_image)).setImageBitmap(question.importFile);
                    }
                    switch (question.type) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            TextView voting_student_answer_choice_1 = (TextView) mStudentLayout.findViewById(R.id.voting_student_answer_choice_1);
                            TextView voting_student_answer_choice_2 = (TextView) mStudentLayout.findViewById(R.id.voting_student_answer_choice_2);
                            TextView voting_student_answer_choice_3 = (TextView) mStudentLayout.findViewById(R.id.voting_student_answer_choice_3);
                            TextView voting_student_answer_choice_4 = (TextView) mStudentLayout.findViewById(R.id.voting_student_answer_choice_4);
                            TextView voting_student_answer_choice_5 = (TextView) mStudentLayout.findViewById(R.id.voting_student_answer_choice_5);
                            voting_student_answer_choice_1.setText("A");
                            voting_student_answer_choice_2.setText("B");
                            voting_student_answer_choice_3.setText("C");
                            voting_student_answer_choice_4.setText("D");
                            voting_student_answer_choice_5.setText("E");
                            // Selection compares wire values: 5 to 9 for A to E, then thumbs use
                            // 3/4 and true/false 1/2 instead.
                            voting_student_answer_choice_1.setSelected(((int) question.answer) == 5);
                            voting_student_answer_choice_2.setSelected(((int) question.answer) == 6);
                            voting_student_answer_choice_3.setSelected(((int) question.answer) == 7);
                            voting_student_answer_choice_4.setSelected(((int) question.answer) == 8);
                            voting_student_answer_choice_5.setSelected(((int) question.answer) == 9);

                            if (question.type == 1) {
                                voting_student_answer_choice_1.setText(R.string.thumb_up);
                                voting_student_answer_choice_2.setText(R.string.thumb_down);

                                voting_student_answer_choice_1.setSelected(((int) question.answer) == 3);
                                voting_student_answer_choice_2.setSelected(((int) question.answer) == 4);
                            } else if (question.type == 2) {
                                voting_student_answer_choice_1.setText(R.string.true2);
                                voting_student_answer_choice_2.setText(R.string.false2);

                                voting_student_answer_choice_1.setSelected(((int) question.answer) == 1);
                                voting_student_answer_choice_2.setSelected(((int) question.answer) == 2);
                            }
                            voting_student_answer_choice_3.setVisibility(question.type >= 3 ? View.VISIBLE : View.GONE);
                            voting_student_answer_choice_4.setVisibility(question.type >= 4 ? View.VISIBLE : View.GONE);
                            voting_student_answer_choice_5.setVisibility(question.type >= 5 ? View.VISIBLE : View.GONE);

                            // In portrait, five- and four-choice questions use their own button
                            // width dimensions; every other case uses the default width.
                            if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT && question.type == 5) {
                                ViewGroup.LayoutParams params1 = voting_student_answer_choice_1.getLayoutParams();
                                params1.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_5);
                                voting_student_answer_choice_1.setLayoutParams(params1);
                                ViewGroup.LayoutParams params2 = voting_student_answer_choice_2.getLayoutParams();
                                params2.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_5);
                                voting_student_answer_choice_2.setLayoutParams(params2);
                                ViewGroup.LayoutParams params3 = voting_student_answer_choice_3.getLayoutParams();
                                params3.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_5);
                                voting_student_answer_choice_3.setLayoutParams(params3);
                                ViewGroup.LayoutParams params4 = voting_student_answer_choice_4.getLayoutParams();
                                params4.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_5);
                                voting_student_answer_choice_4.setLayoutParams(params4);
                                ViewGroup.LayoutParams params5 = voting_student_answer_choice_5.getLayoutParams();
                                params5.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_5);
                                voting_student_answer_choice_5.setLayoutParams(params5);
                            } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT && question.type == 4) {
                                ViewGroup.LayoutParams params1 = voting_student_answer_choice_1.getLayoutParams();
                                params1.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_4);
                                voting_student_answer_choice_1.setLayoutParams(params1);
                                ViewGroup.LayoutParams params2 = voting_student_answer_choice_2.getLayoutParams();
                                params2.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_4);
                                voting_student_answer_choice_2.setLayoutParams(params2);
                                ViewGroup.LayoutParams params3 = voting_student_answer_choice_3.getLayoutParams();
                                params3.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_4);
                                voting_student_answer_choice_3.setLayoutParams(params3);
                                ViewGroup.LayoutParams params4 = voting_student_answer_choice_4.getLayoutParams();
                                params4.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_4);
                                voting_student_answer_choice_4.setLayoutParams(params4);
                                ViewGroup.LayoutParams params5 = voting_student_answer_choice_5.getLayoutParams();
                                params5.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width_4);
                                voting_student_answer_choice_5.setLayoutParams(params5);
                            } else {
                                ViewGroup.LayoutParams params1 = voting_student_answer_choice_1.getLayoutParams();
                                params1.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width);
                                voting_student_answer_choice_1.setLayoutParams(params1);
                                ViewGroup.LayoutParams params2 = voting_student_answer_choice_2.getLayoutParams();
                                params2.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width);
                                voting_student_answer_choice_2.setLayoutParams(params2);
                                ViewGroup.LayoutParams params3 = voting_student_answer_choice_3.getLayoutParams();
                                params3.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width);
                                voting_student_answer_choice_3.setLayoutParams(params3);
                                ViewGroup.LayoutParams params4 = voting_student_answer_choice_4.getLayoutParams();
                                params4.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width);
                                voting_student_answer_choice_4.setLayoutParams(params4);
                                ViewGroup.LayoutParams params5 = voting_student_answer_choice_5.getLayoutParams();
                                params5.width = (int) getContext().getResources().getDimension(R.dimen.voting_student_answer_choice_width);
                                voting_student_answer_choice_5.setLayoutParams(params5);
                            }

                            // Choosing needs a received question, a connection, and no result
                            // shown yet; submit also needs a choice above 0.
                            voting_student_answer_choice_1.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            voting_student_answer_choice_2.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            voting_student_answer_choice_3.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            voting_student_answer_choice_4.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            voting_student_answer_choice_5.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            mStudentLayout.findViewById(R.id.voting_student_submit).setEnabled(((int) question.answer) > 0 && questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            ((TextView) mStudentLayout.findViewById(R.id.voting_student_submit)).setText(questionData != null && m_commTask.isConnected && !mShowCorrectAns ? R.string.submit : R.string.This_quiz_is_closed);
                            break;
                        case 6:
                            ((TextView) mStudentLayout.findViewById(R.id.voting_student_answer_open_ended_path)).setText(!question.uploadPath.isEmpty() ? question.uploadPath : getContext().getResources().getString(R.string.Your_answer_has_not_been_selected_yet));
                            // Open-ended submit needs a chosen image path as well.
                            mStudentLayout.findViewById(R.id.voting_student_answer_open_ended_path).setEnabled(questionData != null && m_commTask.isConnected);
                            mStudentLayout.findViewById(R.id.voting_student_answer_open_ended_open).setEnabled(questionData != null && m_commTask.isConnected);
                            mStudentLayout.findViewById(R.id.voting_student_submit).setEnabled(!question.uploadPath.isEmpty() && questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            ((TextView) mStudentLayout.findViewById(R.id.voting_student_submit)).setText(questionData != null && m_commTask.isConnected && !mShowCorrectAns ? R.string.submit : R.string.This_quiz_is_closed);
                            break;
                    }
                    // Choice buttons and the open-ended picker never show together.
                    mStudentLayout.findViewById(R.id.voting_student_answer_choice).setVisibility(question.type != 6 ? View.VISIBLE : View.GONE);
                    mStudentLayout.findViewById(R.id.voting_student_answer_open_ended).setVisibility(question.type == 6 ? View.VISIBLE : View.GONE);
                }
                break;
        }
    }

    /**
     * Fills a status layout, on screen or an export copy, for one question: chart, table or grid
     * by type, the answered/not-answered pie, per-choice counts and percentages, and the table or
     * grid adapter. The force flags let export show details and the answer whatever the toggles
     * say.
     */
    private void updateStatusWidget(View view, int questionIndex, boolean forceShowDetail, boolean forceShowAnswer) {
        Question question = mQuestionList.get(questionIndex);
        int chartVisibility;
        int tableVisibility;
        int gridVisibility;
        int[] counter = {0, 0, 0, 0, 0, 0};
        int i;

        chartVisibility = (question.type != 6 && (mShowDetail || forceShowDetail)) ? View.VISIBLE : View.INVISIBLE;
        view.findViewById(R.id.voting_status_chart).setVisibility(chartVisibility);
        tableVisibility = question.type != 6 ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.voting_status_table).setVisibility(tableVisibility);
        gridVisibility = question.type == 6 ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.voting_status_grid).setVisibility(gridVisibility);

        // Portrait moves the guideline to near full width for choice types and to one grid item
        // width for open-ended; a hidden chart also gives up its space.
        if(mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mConstraintSet.clone((ConstraintLayout)view.findViewById(R.id.voting_status_part_1));
            mConstraintSet.setGuidelineBegin(R.id.voting_status_gl_1, (int)(question.type != 6 ?
                    mScreenWidth - Utils.dpToPx(64) :
                    getContext().getResources().getDimension(R.dimen.voting_status_grid_item_width)));
            mConstraintSet.applyTo((ConstraintLayout)view.findViewById(R.id.voting_status_part_1));

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
                    view.findViewById(R.id.voting_status_pie_view).getLayoutParams();
            params.topMargin = (int)Utils.dpToPx(question.type != 6 ? 0 : 20);
            view.findViewById(R.id.voting_status_pie_view).setLayoutParams(params);

            if(view.findViewById(R.id.voting_status_chart).getVisibility() == View.INVISIBLE)
                view.findViewById(R.id.voting_status_chart).setVisibility(View.GONE);
        }

        // Thumb and true/false use two labelled bars; open-ended gets the same setup while its
        // chart stays hidden.
        switch (question.type) {
            case 1:
            case 2:
            case 6:
                view.findViewById(R.id.voting_status_chart_3).setVisibility(View.GONE);
                view.findViewById(R.id.voting_status_chart_4).setVisibility(View.GONE);
                view.findViewById(R.id.voting_status_chart_5).setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.voting_status_chart_1_text)).setText(
                        question.type == 2 ? R.string.true2 : R.string.thumb_up);
                ((TextView)view.findViewById(R.id.voting_status_chart_2_text)).setText(
                        question.type == 2 ? R.string.false2 : R.string.thumb_down);
                break;
            case 3:
            case 4:
            case 5:
                view.findViewById(R.id.voting_status_chart_3).setVisibility(View.VISIBLE);
                view.findViewById(R.id.voting_status_chart_4).setVisibility(
                        question.type >= 4 ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.voting_status_chart_5).setVisibility(
                        question.type >= 5 ? View.VISIBLE : View.GONE);
                ((TextView)view.findViewById(R.id.voting_status_chart_1_text)).setText("A");
                ((TextView)view.findViewById(R.id.voting_status_chart_2_text)).setText("B");
                break;
        }

        // 0: most, 1: answer 1, 2: answer 2, 3: answer 3, 4: answer 4, 5: answer 5
        int participant[] = getParticipantInfo(questionIndex);
        for (i = 0; i < mAnswerList.size(); i++) {
            ArrayList<Object> answer = mAnswerList.get(i);
            // Open-ended slots are not counted here.
            if (questionIndex + 1 < answer.size() && question.type != 6) {
                int ans = (Integer) answer.get(questionIndex + 1);
                if (ans >= 1 && ans <= 5)
                    ++counter[ans];
            }
        }
        // Example: in-memory answers 1, 1 and 2 give counter [2, 2, 1, 0, 0, 0].
        for(i = 1; i <= 5; i++) {
            if(counter[0] < counter[i])
                counter[0] = counter[i];
        }

        ((StatisticImageView)view.findViewById(R.id.voting_status_pie_view))
                .setStrokeWidthPx(getContext().getResources().getDimension(
                        R.dimen.voting_status_pie_view_stroke_width));
        ((StatisticImageView)view.findViewById(R.id.voting_status_pie_view)) .setAngel(
                participant[1] / (float)participant[2] * 360, participant[2] > 0 ?
                        participant[0] / (float)participant[2] * 360 : 360);
        ((TextView)view.findViewById(R.id.voting_status_pie_num)).setText(
                participant[1] + " / " + participant[2]);

        // Percentages divide by people who answered, participant[1]. Example: 4 answered and 3
        // chose A, so A shows 75%.
        switch (question.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // A bar is highlighted only when the answer is revealed or forced.
                int answer = (question.isShowAnswer || forceShowAnswer) ? (Integer) question.answer : 0;
                view.findViewById(R.id.voting_status_chart_1).setSelected(answer == 1 ? true : false);
                view.findViewById(R.id.voting_status_chart_2).setSelected(answer == 2 ? true : false);
                view.findViewById(R.id.voting_status_chart_3).setSelected(answer == 3 ? true : false);
                view.findViewById(R.id.voting_status_chart_4).setSelected(answer == 4 ? true : false);
                view.findViewById(R.id.voting_status_chart_5).setSelected(answer == 5 ? true : false);

                ((TextView)view.findViewById(R.id.voting_status_chart_1_percent)).setText(
                        Math.round(counter[1] / (float)participant[1] * 100) + "%");
                ((TextView)view.findViewById(R.id.voting_status_chart_2_percent)).setText(
                        Math.round(counter[2] / (float)participant[1] * 100) + "%");
                ((TextView)view.findViewById(R.id.voting_status_chart_3_percent)).setText(
                        Math.round(counter[3] / (float)participant[1] * 100) + "%");
                ((TextView)view.findViewById(R.id.voting_status_chart_4_percent)).setText(
                        Math.round(counter[4] / (float)participant[1] * 100) + "%");
                ((TextView)view.findViewById(R.id.voting_status_chart_5_percent)).setText(
                        Math.round(counter[5] / (float)participant[1] * 100) + "%");

                ((TextView)view.findViewById(R.id.voting_status_chart_1_num)).setText(String.valueOf(counter[1]));
                ((TextView)view.findViewById(R.id.voting_status_chart_2_num)).setText(String.valueOf(counter[2]));
                ((TextView)view.findViewById(R.id.voting_status_chart_3_num)).setText(String.valueOf(counter[3]));
                ((TextView)view.findViewById(R.id.voting_status_chart_4_num)).setText(String.valueOf(counter[4]));
                ((TextView)view.findViewById(R.id.voting_status_chart_5_num)).setText(String.valueOf(counter[5]));

                // All seven columns share one adapter, so the first column's adapter configures
                // the whole table.
                ViewGroup table = (ViewGroup)view.findViewById(R.id.voting_status_table);
                ChoiceAdapter adapter = (ChoiceAdapter)(((ListView)table.getChildAt(0)).getAdapter());
                adapter.setSubmittedNum(participant[1]);
                adapter.setQuestionIndex(questionIndex, table);
                adapter.notifyDataSetChanged();
                break;
            }
            // Open-ended: the grid adapter sizes the grid for this question.
            case 6: {
                GridView grid = (GridView)view.findViewById(R.id.voting_status_grid);
                OpenEndedAdapter adapter = (OpenEndedAdapter)grid.getAdapter();
                adapter.setQuestionIndex(questionIndex, grid);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Tallies per person how many questions of each category they answered out of those they took
     * part in, building mSummaryList, then draws the participation pie and a correctness pie over
     * graded questions. Example: a person who answered 2 of 3 multiple-choice questions gets 2/3
     * in that column.
     */
    private void updateSummaryWidget(View view, boolean forceShowDetail) {
        int i, j;
        int submitQuestionNum = 0;
        int totalQuestionNum = 0;
        int showQuestionNum = 0;
        int correctQuestion = 0;
        int errorQuestion = 0;
        int noneQuestion = 0;

        mSummaryList.clear();
        for (i = 0; i < mAnswerList.size(); i++) {
            ArrayList<Object> answer = mAnswerList.get(i);
            int questionTrueOrFalse = 0;
            int questionSingle = 0;
            int questionMultiple = 0;
            int questionOpened = 0;
            int questionTrueOrFalseNum = 0;
            int questionSingleNum = 0;
            int questionMultipleNum = 0;
            int questionOpenedNum = 0;

            for (j = 0; j < mQuestionList.size(); j++) {
                Question question = mQuestionList.get(j);
                if (question.type != 6) {
                    int ans = (Integer) answer.get(j + 1);
                    int correct = (Integer) question.answer;
                    switch (question.type) {
                        case 1:
                            if(ans != 127) {
                                questionTrueOrFalseNum++;
                                if (ans != 0) {
                                    questionTrueOrFalse++;
                                }
                            }
                            break;
                        case 2:
                            if(ans != 127) {
                                questionSingleNum++;
                                if (ans != 0) {
                                    questionSingle++;
                                }
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                            if(ans != 127) {
                                questionMultipleNum++;
                                if (ans != 0) {
                                    questionMultiple++;
                                }
                            }
                            break;
                    }

                    // Thumb questions have no right answer, so grading covers types 2 to 5 with an
                    // answer set; a 0 answer counts as not submitted.
                    if (question.type != 1) {
                        if(correct != 0) {
                            if(ans != 127) {
                                showQuestionNum++;
                                if (ans == 0)
                                    noneQuestion++;
                                else if (ans != correct)
                                    errorQuestion++;
                                else
                                    correctQuestion++;
                            }
                        }
                    }
                } else {
                    // Open-ended: an Integer marks no part, and null is taking part without an
                    // image.
                    if(!(answer.get(j + 1) instanceof Integer)) {
                        questionOpenedNum++;
                        if (answer.get(j + 1) != null) {
                            questionOpened++;
                        }
                    }
                }
            }

            // Totals across everyone feed the participation pie and percentage.
            submitQuestionNum += questionTrueOrFalse + questionSingle + questionMultiple + questionOpened;
            totalQuestionNum += questionTrueOrFalseNum + questionSingleNum + questionMultipleNum + questionOpenedNum;

            ArrayList<String> summary = new ArrayList<String>();
            summary.add((String) answer.get(0));
            summary.add(questionTrueOrFalse + "/" + questionTrueOrFalseNum);
            summary.add(questionSingle + "/" + questionSingleNum);
            summary.add(questionMultiple + "/" + questionMultipleNum);
            summary.add(questionOpened + "/" + questionOpenedNum);
            mSummaryList.add(summary);
        }

        GridView grid;

        ((StatisticImageView)view.findViewById(R.id.voting_summary_parti_pie_view)).setStrokeWidthPx(
                getContext().getResources().getDimension(R.dimen.voting_summary_pie_view_stroke_width));
        ((StatisticImageView)view.findViewById(R.id.voting_summary_parti_pie_view)).setColor(
                0xff04b2b2, 0xffbcbbbb, 0);
        ((StatisticImageView)view.findViewById(R.id.voting_summary_parti_pie_view)).setAngel(
                submitQuestionNum / (float)totalQuestionNum * 360,
                totalQuestionNum > 0 ?
                        (totalQuestionNum - submitQuestionNum) / (float)totalQuestionNum * 360 : 360);

        ((StatisticImageView)view.findViewById(R.id.voting_summary_answer_pie_view)).setStrokeWidthPx(
                getContext().getResources().getDimension(R.dimen.voting_summary_pie_view_stroke_width));
        ((StatisticImageView)view.findViewById(R.id.voting_summary_answer_pie_view)).setColor(
                0xff15b75a, 0xffbcbbbb, 0xfff97f75);
        ((StatisticImageView)view.findViewById(R.id.voting_summary_answer_pie_view)).setAngel(
                correctQuestion / (float)showQuestionNum * 360,
                showQuestionNum > 0 ?
                        noneQuestion / (float)showQuestionNum * 360 : 360,
                errorQuestion / (float)showQuestionNum * 360);

        ((TextView)view.findViewById(R.id.voting_summary_parti_pie_percent)).setText(
                Math.round(submitQuestionNum / (float)totalQuestionNum * 100) + "%");
        ((TextView)view.findViewById(R.id.voting_summary_answer_pie_percent)).setText(
                Math.round(correctQuestion / (float)showQuestionNum * 100) + "%");
        ((TextView)view.findViewById(R.id.voting_summary_answer_error)).setText(
                getContext().getResources().getString(R.string.error) + " : " +
                        (int)(errorQuestion / (float)showQuestionNum * 100) + "%");
        ((TextView)view.findViewById(R.id.voting_summary_answer_none)).setText(
                getContext().getResources().getString(R.string.not_submitted) + " : " +
                        (int)(noneQuestion / (float)showQuestionNum * 100) + "%");

        grid = (GridView) view.findViewById(R.id.voting_summary_grid);
        // Detail grids show only with details on or forced; the three-column grid is also hidden
        // in landscape.
        grid.setVisibility((mShowDetail || forceShowDetail) ? View.VISIBLE : View.GONE);
        SummaryAdapter adapter = (SummaryAdapter) grid.getAdapter();
        adapter.measureHeight(grid);
        adapter.notifyDataSetChanged();

        grid = (GridView) view.findViewById(R.id.voting_summary_grid_1);
        grid.setVisibility((mShowDetail || forceShowDetail) ? View.VISIBLE : View.GONE);
        if(mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            grid.setVisibility(View.GONE);
        SummaryAdapter1 adapter1 = (SummaryAdapter1) grid.getAdapter();
        adapter1.measureHeight(grid);
        adapter1.notifyDataSetChanged();
    }

    /**
     * Renders one export page off-screen: index -1 the summary, others a question's status. The
     * view is added behind the content at index 0 of the root layout so it gets laid out, then
     * drawn into a bitmap, removed, stored in mExportList, and finishExport is called.
     */
    private void startExport(final int exportIdx) {
        Log.i(TAG, "[startExport] exportIdx = " + exportIdx);

        final Question question = (exportIdx >= 0 ? mQuestionList.get(exportIdx) : null);
        if (question == null) { // summary view
            final RelativeLayout parentLayout = new RelativeLayout(getContext());
            // Index 0 places the page beneath the visible content while it lays out.
            mRootLayout.addView(parentLayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final View summaryLayout = LayoutInflater.from(getContext()).inflate(R.layout.voting_export_summary, parentLayout, false);
            parentLayout.addView(summaryLayout);

            GridView grid = (GridView)summaryLayout.findViewById(R.id.voting_summary_grid);
            final SummaryAdapter adapter = new SummaryAdapter();
            grid.setAdapter(adapter);

            GridView grid1 = (GridView)summaryLayout.findViewById(R.id.voting_summary_grid_1);
            final SummaryAdapter1 adapter1 = new SummaryAdapter1();
            grid1.setAdapter(adapter1);

            final int width = mScreenWidth;
            // Height is the fixed header and pie parts plus one grid row per person and a header
            // row.
            final int height = (int)(Utils.dpToPx(101) + getContext().getResources().getDimension(R.dimen.voting_summary_pie_view_height) +
                    Utils.dpToPx(10) + getContext().getResources().getDimension(R.dimen.voting_summary_grid_item_height) * (mAnswerList.size() + 1) + Utils.dpToPx(25));

            ((TextView)summaryLayout.findViewById(R.id.voting_export_date)).setText(getContext().getResources().getString(R.string.date) + ": " +
                    new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Calendar.getInstance().getTime()));
            ((TextView)summaryLayout.findViewById(R.id.voting_export_name_label)).setText(getContext().getResources().getString(R.string.name2) + ": ");
            ((TextView)summaryLayout.findViewById(R.id.voting_export_name_text)).setText(m_commTask.getMyName());
            ((TextView)summaryLayout.findViewById(R.id.voting_export_file_label)).setText(getContext().getResources().getString(R.string.file) + ": ");
            ((TextView)summaryLayout.findViewById(R.id.voting_export_file_text)).setText(mCurrFile.getName());

            // The summary is filled with details forced on.
            updateSummaryWidget(summaryLayout, true);

            ViewGroup.LayoutParams lp = parentLayout.getLayoutParams();
            lp.width = width;
            lp.height = height;
            parentLayout.setLayoutParams(lp);
            parentLayout.invalidate();

            // Drawing waits two main-thread messages, giving the layout requested by
            // setLayoutParams a chance to run first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            summaryLayout.draw(canvas);
                            mRootLayout.removeView(parentLayout);
                            // The summary goes to slot 0.
                            mExportList.set(0, bitmap);
                            finishExport(exportIdx);
                        }
                    });
                }
            });
        } else { // status view
            final RelativeLayout parentLayout = new RelativeLayout(getContext());
            mRootLayout.addView(parentLayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final View statusLayout = LayoutInflater.from(getContext()).inflate(R.layout.voting_export_status, parentLayout, false);
            parentLayout.addView(statusLayout);

            // Choice questions get a forced-detail table with answers highlighted; open-ended ones
            // a forced grid.
            if (question.type != 6) {
                ChoiceAdapter choiceADapter = new ChoiceAdapter(true, true);
                ViewGroup table = (ViewGroup)statusLayout.findViewById(R.id.voting_status_table);
                for (int i = 0; i < 7; i++) {
                    ListView list = new ListView(getContext());
                    list.setTag(i);
                    list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    list.setDivider(new ColorDrawable(0));
                    list.setSelector(new ColorDrawable(0));
                    list.setAdapter(choiceADapter);
                    table.addView(list);
                }
            } else {
                final GridView grid = (GridView)statusLayout.findViewById(R.id.voting_status_grid);
                final OpenEndedAdapter adapter = new OpenEndedAdapter(true);
                grid.setAdapter(adapter);
            }

            WebView subject = (WebView)statusLayout.findViewById(R.id.voting_question_subject);
            // Overview mode and a wide viewport fit the page to the view width; scroll bars are
            // hidden so they do not show in the image.
            subject.getSettings().setLoadWithOverviewMode(true);
            subject.getSettings().setUseWideViewPort(true);
            subject.getSettings().setTextZoom(100);
            subject.setVerticalScrollBarEnabled(false);
            subject.setHorizontalScrollBarEnabled(false);
            subject.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, String url) {
                    // Page height depends on the WebView content, so sizing waits for page load,
                    // the next pre-draw, and a further 1200 ms.
                    ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            view.getViewTreeObserver().removeOnPreDrawListener(this);

                            // wait before measuring so the web view content has its final height
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.measure(0, 0); // Make sure we have all sizes of views right.

                                    final int webViewHeight = view.getMeasuredHeight();
                                    final float imageHeight = (question.importFile != null ? getContext().getResources().getDimension(R.dimen.voting_export_status_question_image_height) : 0);

                                    int[] numbers = getParticipantInfo(exportIdx);
                                    float listHeight = 0;
                                    // Chart list height by choice count. Example: type 3 takes
                                    // three chart rows plus two 4 dp gaps.
                                    switch (question.type) {
                                        case 1:
                                        case 2:
                                            listHeight = getContext().getResources().getDimension(R.dimen.voting_status_chart_item_height) * 2 + Utils.dpToPx(4);
                                            break;
                                        case 3:
                                            listHeight = getContext().getResources().getDimension(R.dimen.voting_status_chart_item_height) * 3 + Utils.dpToPx(4) * 2;
                                            break;
                                        case 4:
                                            listHeight = getContext().getResources().getDimension(R.dimen.voting_status_chart_item_height) * 4 + Utils.dpToPx(4) * 3;
                                            break;
                                        case 5:
                                            listHeight = getContext().getResources().getDimension(R.dimen.voting_status_chart_item_height) * 5 + Utils.dpToPx(4) * 4;
                                            break;
                                    }

                                    final int width = mScreenWidth;
                                    int headerHeight = (int)(Utils.dpToPx(57) + webViewHeight + Utils.dpToPx(5) + imageHeight + Utils.dpToPx(41));
                                    int bodyHeight;
                                    if (question.type != 6) {
                                        // 28 dp per table row: everyone counted by
                                        // getParticipantInfo plus the header and totals rows.
                                        bodyHeight = (int)(Math.max(getContext().getResources().getDimension(R.dimen.voting_status_pie_view_height), listHeight) + Utils.dpToPx(15) + (Utils.dpToPx(28) * (numbers[2] + 2)) + Utils.dpToPx(20));
                                    } else {
                                        GridView grid = (GridView)statusLayout.findViewById(R.id.voting_status_grid);
                                        OpenEndedAdapter adapter = (OpenEndedAdapter)grid.getAdapter();
                                        // Open-ended body: the ceiling of cells over columns gives
                                        // the rows, plus spacing between them.
                                        int row = (int)Math.ceil((double)adapter.getCount() / grid.getNumColumns());
                                        bodyHeight = (int)(getContext().getResources().getDimension(R.dimen.voting_export_status_grid_margin_top) + (getContext().getResources().getDimension(R.dimen.voting_status_grid_item_height) * row) + (grid.getVerticalSpacing() * (row - 1)) + Utils.dpToPx(20));
                                    }
                                    final int height = headerHeight + bodyHeight;

                                    ViewGroup.LayoutParams lp = parentLayout.getLayoutParams();
                                    lp.width = width;
                                    lp.height = height;
                                    parentLayout.setLayoutParams(lp);
                                    parentLayout.invalidate();

                                    Log.i("VotingDialog", "[startExport][onPreDraw] width = " + width + ", height = " + height + ", mAnswerList.size() = " + mAnswerList.size() + ", webViewHeight = " + webViewHeight);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmap);
                                            statusLayout.draw(canvas);
                                            mRootLayout.removeView(parentLayout);
                                            // Question i goes to slot i + 1.
                                            mExportList.set(exportIdx + 1, bitmap);
                                            finishExport(exportIdx);
                                        }
                                    });
                                }
                            }, 1200);

                            return true;
                        }
                    };
                    view.getViewTreeObserver().addOnPreDrawListener(listener);

                    super.onPageFinished(view, url);

                    Log.i("VotingDialog", "[startExport][onPageFinished]");
                }
            });

            // The submission line reads answered over taking part.
            int[] numbers = getParticipantInfo(exportIdx);
            String submit = getContext().getResources().getString(R.string.submission) + ": " + numbers[1] + "/" + numbers[2];
            ((TextView)statusLayout.findViewById(R.id.voting_export_text)).setText(question.title);
            ((TextView)statusLayout.findViewById(R.id.voting_export_submit)).setText(submit);
            statusLayout.findViewById(R.id.voting_question_image).setVisibility(question.importFile == null ? View.GONE : View.VISIBLE);
            ((ImageView)statusLayout.findViewById(R.id.voting_question_image)).setImageBitmap(question.importFile);

            // Details and the answer are forced on for export.
            updateStatusWidget(statusLayout, exportIdx, true, true);

            // Loading the subject triggers onPageFinished, which sizes and draws the page.
            subject.loadDataWithBaseURL(null, question.richSubject, "text/html", "utf-8", null);

            Log.i("VotingDialog", "[startExport][loadData]");
        }
    }

    /**
     * Once every page is rendered, writes the scaled bitmaps as pages of a PDF file in the group share folder.
     */
    private void finishExport(final int exportIdx) {
        Log.i(TAG, "[finishExport] exportIdx = " + exportIdx);

        // Every finished page calls this; only the call that finds no empty slot goes on.
        boolean exportFinished = true;
        for (Bitmap bitmap : mExportList) {
            if (bitmap == null) {
                exportFinished = false;
                break;
            }
        }

        if (!exportFinished) {
            return;
        }

        // Writing runs on a new thread; toasts and the gallery update are posted back to the main
        // looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                // Named after the current time as yyyyMMddHHmmss.pdf in the group share folder.
                final File file = new File(FileExplorerActivity.group_share_folder, df.format(Calendar.getInstance().getTime()) + ".pdf");
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    PDF pdf = new PDF(os);
                    for (int i = 0; i < mExportList.size(); i++) {
                        Log.i("VotingDialog", "[finishExport] i = " + i + ", mExportList.size() = " + mExportList.size());

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Each page is scaled into the page box minus the margins.
                        Bitmap scaledBitmap = Utils.scaleBitmap(mExportList.get(i), EXPORT_IMAGE_WIDTH, EXPORT_IMAGE_HEIGHT);
                        if (scaledBitmap != null) {
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            scaledBitmap.recycle();

                            Image image = new Image(pdf, new ByteArrayInputStream(stream.toByteArray()), 0);
                            float marginTop = 70f;
                            // Centred across the width, 70 points from the top.
                            image.setPosition((EXPORT_PAGE_SIZE[0] - image.getWidth()) / 2, marginTop);
                            // Each image gets a new page.
                            image.drawOn((new Page(pdf, EXPORT_PAGE_SIZE)));
                            System.gc();
                        }
                    }
                    pdf.flush();

                    Log.i("VotingDialog", "[finishExport] export pdf to " + file);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.is_saved, file), Toast.LENGTH_LONG).show();
                            mActivity.galleryAddPic(mActivity, file.getAbsolutePath());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.error) + ": " + file, Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Slots are emptied for the next export and the landscape lock released.
                mExportList.clear();
                mProgressDialog.dismiss();

                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                System.gc();
            }
        }).start();
    }
    /**
     * Sends this participant's answer for each question in the list (one on a participant).
     * Results: TRUE on success, FALSE when the remote is older than 1.5, null when a data
     * connection could not be made.
     */
    private class SendAnswerAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        private final ArrayList<String> mJsonTexts = new ArrayList<>();
        private final ArrayList<Integer> mTypes = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // The question list and answer bitmaps belong to the main thread, so the payloads
            // are built here.
            if (CommTask.double_rva_version < 1.5) {
                return;
            }
            // Types and payloads are captured in the same order so doInBackground can pair them by
            // index.
            for (int i = 0; i < mQuestionList.size(); i++) {
                mTypes.add(mQuestionList.get(i).type);
                mJsonTexts.add(getJsonStudent(i));
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (CommTask.double_rva_version < 1.5) {
                return false;
            }

            boolean sendFailed = false;
            for (int i = 0; i < mJsonTexts.size(); i++) {
                int type = mTypes.get(i);
                String jsonText = mJsonTexts.get(i);
                byte[] data = jsonText.getBytes();
                // 3.0 and later: choice answers go by unicast to the host user; open-ended ones
                // are posted to the voting reply path with a Message for the activity handler.
                if (m_commTask.getVotingVersion() >= 3.0) {
                    if (type != 6) {
                        AppSystemServiceClient.getInstance().notifyUnicast(m_commTask.getHostUser(),
                                questionId, 2, 2, jsonText);
                    } else {
                        Message msg = Message.obtain(mActivity.mHandler, 105, 10, 0, null);
                        HashMap<String, String> mapData = new HashMap<>();
                        mapData.put("question_id", VotingDialog.questionId);
                        mapData.put("client_name", m_commTask.get_device_name());
                        mapData.put("answer", jsonText);
                        String postDataString = Utils.getPostDataString(mapData);
                        AppSystemServiceClient.getInstance().postData(
                                "/download-server/v1/voting/reply", postDataString, msg);
                    }
                } else if (CommTask.double_rva_version >= 1.6) {
                    if (m_commTask.createDataConnection()) {
                        m_commTask.exchangeWriteThread.sendData(105, m_commTask.getMyUserID(), 1, 0, data);
                    } else {
                        sendFailed = true;
                    }
                } else {
                    // Older remotes: the payload goes as a command when its length plus 8 is at
                    // most 256, otherwise over a data connection. Example: 200 bytes gives 208 and
                    // goes as a command; 300 bytes does not.
                    if (data.length + 8 <= 256) {
                        m_commTask.sendCmdToConnectionMgr(108, m_commTask.getMyUserID(), 1, data);
                    } else {
                        // Through data connection.
                        if (m_commTask.createDataConnection()) {
                            m_commTask.exchangeWriteThread.sendData(108, m_commTask.getMyUserID(), 4, data);
                        } else {
                            sendFailed = true;
                        }
                    }
                }
                // Pauses 300 ms between questions.
                SystemClock.sleep(300);
            }

            m_commTask.closeTcpDataSocket();

            // null marks a failed connection.
            return sendFailed ? null : Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // null asks to reconnect; FALSE means the remote is too old.
            if (result == null) {
                final NovoDialog failDialog = new NovoDialog(getContext());
                failDialog.setDialog(getContext().getResources().getString(R.string.warning),
                        getContext().getResources().getString(R.string.you_are_disconnected_please_re_connect_before_continuing_the_voting),
                        getContext().getResources().getString(R.string.confirm));
                failDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        failDialog.dismiss();
                    }
                });
                failDialog.show();
            } else if (result) {
                Toast.makeText(getContext(), R.string.your_answer_is_submitted_successfully, Toast.LENGTH_SHORT).show();
            } else {
                final NovoDialog novoDialog = new NovoDialog(getContext());
                novoDialog.setDialog(getContext().getResources().getString(R.string.warning),
                        getContext().getResources().getText(R.string.not_support_feature).toString().replace("1.3", "1.5"),
                        getContext().getResources().getString(R.string.confirm));
                novoDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        novoDialog.dismiss();
                    }
                });
                novoDialog.show();
            }
        }
    }

    /**
     * Sends the question at the given index, only while it is the one being voted on and the
     * remote is at least 1.5. On 3.0 and later a non-empty correct value sends just num and
     * correct as a broadcast, otherwise the whole question is posted; older remotes use the data
     * connection.
     */
    private class SendQuestionAsyncTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            if (mStatusIndex == -1 || params[0].intValue() != mStatusIndex) {
                return null;
            }

            if (CommTask.double_rva_version < 1.5) {
                return null;
            }

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = getJsonTeacher(params[0]);
                jsonArray.put(0, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (m_commTask.getVotingVersion() >= 3.0) {
                try {
                    if (jsonObject.has("correct")
                            && !jsonObject.getString("correct").isEmpty()) {
                        JSONObject pushObj = new JSONObject();
                        pushObj.put("num", jsonObject.getInt("num"));
                        pushObj.put("correct",
                                jsonObject.getString("correct"));
                        AppSystemServiceClient.getInstance().notifyBroadcast(questionId,
                                2, 4, pushObj.toString());
                    } else {
                        Message msg = Message.obtain(mActivity.mHandler, 105, 9, 0, null);
                        HashMap<String, String> mapData = new HashMap<>();
                        mapData.put("question", jsonArray.toString());
                        String postDataString = Utils.getPostDataString(mapData);
                        AppSystemServiceClient.getInstance().postData(
                                "/download-server/v1/voting/question", postDataString, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Older remotes: 1.6 sends one data message; earlier ones send data, wait 500 ms,
                // then a command. The exchange read thread starts in either case, and the stop
                // path stops it.
                if (m_commTask.createDataConnection()) {
                    if (CommTask.double_rva_version >= 1.6) {
                        m_commTask.exchangeWriteThread.sendData(105, m_commTask.getMyUserID(), 0, 0, jsonArray.toString().getBytes());
                    } else {
                        m_commTask.exchangeWriteThread.sendData(108, m_commTask.getMyUserID(), 3, jsonArray.toString().getBytes());
                        SystemClock.sleep(500);
                        m_commTask.sendCmdToConnectionMgr(108, m_commTask.getMyUserID(), 3);
                    }
                }
                m_commTask.exchangeReadThread.start();
            }

            return null;
        }
    }

    /**
     * Adapter shared by every column of the status table, which takes its column from the parent's
     * tag. Row 0 is the header, row 1 totals, and rows 2 onwards one per person whose slot is not
     * 127.
     */
    private class ChoiceAdapter extends BaseAdapter {
        private int qIndex; // 第幾題，由 mQuestionIndex 決定
        private int highlightedColumn; // 正確答案
        private boolean forceShowDetail; // 是顯示單一還是全部
        private boolean forceShowAnswer; // 是否強制確定顯示答案
        private Question question; // 問題類別
        private int submittedNum; // 按答題次

        /**
         * Sets the question and sizes the columns: column 0 takes 80 dp, column 1 (names) two
         * shares, each choice column one share of the rest. The highlighted column is answer + 1,
         * since columns 2 to 6 hold choices 1 to 5. Example: a type 3 table 880 dp wide has a 160
         * dp share, so names get 320 dp.
         */
        void setQuestionIndex(final int mQuestionIndex, final ViewGroup choiceTableView) {

            // 如果無題目時
            if (mQuestionIndex >= mQuestionList.size()) return;

            qIndex = mQuestionIndex;
            question = mQuestionList.get(qIndex);

            // 按照題目類別判斷, i.e選/是非/單選..
            int col;
            // Column count is status and name plus one per choice; types 1 and 2 have two choices,
            // and other types fall to 2.
            switch (mQuestionList.get(qIndex).type) {
                case 5:    col = 7; break;
                case 4:    col = 6; break;
                case 3:    col = 5; break;
                case 1:    col = 4; break;
                case 2:    col = 4; break;
                default:   col = 2;
            }
            int tableWidth = choiceTableView.getWidth();
            Log.i("VotingDialog", "[setQuestionIndex] width = " + tableWidth);
            // A table not laid out yet has width 0, so the sizing is posted to run again.
            if (tableWidth == 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setQuestionIndex(qIndex, choiceTableView);
                    }
                });
            }
            float colWidth = (tableWidth - Utils.dpToPx(80.0F)) / col;
            for (int i = 0; i < choiceTableView.getChildCount(); i++) {
                View child = choiceTableView.getChildAt(i);
                if (i < col) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    params.width = (int) ((i == 0) ? Utils.dpToPx(80.0F) : (i == 1) ? (colWidth * 2) : colWidth);
                    // Each column is 28 dp per row.
                    params.height = (int) (Utils.dpToPx(28.0F) * getCount());
                    child.setLayoutParams(params);
                }
                child.setVisibility((i < col) ? View.VISIBLE : View.GONE);
            }

            // 顯示答案時標示正確答案欄
            highlightedColumn = ((mQuestionList.get(qIndex).isShowAnswer
                                    || forceShowAnswer)
                                  && (Integer) mQuestionList.get(qIndex).answer > 0) ?
                                  ((Integer) mQuestionList.get(qIndex).answer + 1) : -1;
        }

        void setSubmittedNum(final int submittedNum) { // 按答題次
            this.submittedNum = submittedNum;
        }

        ChoiceAdapter(final boolean forceShow, final boolean forceShowAnswer) {
            this.forceShowDetail = forceShow;
            this.forceShowAnswer = forceShowAnswer;
        }

        @Override
        public int getCount() {
            // Open-ended questions have only the two fixed rows.
            int count = 2;
            if (mQuestionList.size() > 0
                    && mQuestionList.get(qIndex).type != 6) {
                for (int i = 0; i < mAnswerList.size(); i++) {
                    if ((int) mAnswerList.get(i).get(qIndex + 1) != 127) count++;
                }
            }
            return count;
        }

        @Override
        public ArrayList<Object> getItem(int position) {
            // position counts only rows that take part, matching getCount.
            int ind = -1;
            for (int i = 0; i < mAnswerList.size(); i++) {
                if ((int) mAnswerList.get(i).get(qIndex + 1) == 127) continue;
                if (++ind == position) return mAnswerList.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            int col = (int) parent.getTag();
            if (convertView == null) { // 表單初賦值
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(
                        R.layout.voting_status_table_item, parent, false);
            }

            convertView.setVisibility( // 隱藏作答紀錄
                    col <= 1       // 設號及姓名以外
                    || mShowDetail // 單一紀錄切單獨
                    || forceShowDetail ? // 全部紀錄
                    View.VISIBLE : View.INVISIBLE);
            Log.i("VotingDialog", "[ChoiceAdapter.getView] position = " + position + ", row = " + position
                    + ", column = " + col);
            View highlight = convertView.findViewById(R.id.item_highlight);
            ImageView image = convertView.findViewById(R.id.item_image);
            /* 設定 TextView */
            TextView text = convertView.findViewById(R.id.item_text);
            highlight.setBackgroundColor(Color.TRANSPARENT);
            image.setBackgroundColor(Color.TRANSPARENT);
            image.setImageResource(0);
            text.setText("");
            // The correct column is tinted on every row but the header.
            if (col == highlightedColumn && position >= 1) {
                highlight.setBackgroundColor(forceShowDetail ? 0x88daedec : 0x88ffffff);
            }
            if (position == 0) { // 標題列
                text.setTextColor((col == highlightedColumn) ? 0xff60c660 : 0xff546672);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources()
                                .getDimension(R.dimen.voting_status_table_item_title_size));
                text.setTypeface(null, Typeface.BOLD);
                switch (col) {
                    case 0:
                        text.setText(R.string.status);
                        break;
                    case 1:
                        text.setText(R.string.name);
                        break;
                    case 2:
                        if (question != null) {
                            switch (question.type) {
                                case 1:
                                    text.setText(
                                            getContext().getResources().getString(R.string.thumb_up));
                                    break;
                                case 2:
                                    text.setText(
                                            getContext().getResources().getString(R.string.true2));
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    text.setText("A");
                                    break;
                            }
                        }
                        break;
                    case 3:
                        if (question != null) {
                            switch (question.type) {
                                case 1:
                                    text.setText(
                                            getContext().getResources().getString(R.string.thumb_down));
                                    break;
                                case 2:
                                    text.setText(
                                            getContext().getResources().getString(R.string.false2));
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    text.setText("B");
                                    break;
                            }
                        }
                        break;
                    case 4:
                        text.setText("C");
                        break;
                    case 5:
                        text.setText("D");
                        break;
                    case 6:
                        text.setText("E");
                        break;
                }
            } else if (position == 1) { // 第一列人數統計
                convertView.setBackgroundColor(0xff61b7ce);
                text.setTextColor(0xffffffff);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources()
                                .getDimension(R.dimen.voting_status_table_item_text_size));
                text.setTypeface(null, Typeface.BOLD);
                View statusLayout = (View) parent.getParent().getParent(); // column list, table, status layout
                switch (col) {
                    case 0:
                        text.setText(String.valueOf(submittedNum));
                        break;
                    case 1:
                        final String total = getContext().getResources().getString(R.string.total);
                        // Drops the last character of the total label and appends the number of
                        // rows taking part. Example: a getCount of 7 shows 5.
                        text.setText(total.substring(0, total.length() - 1) + " " + (getCount() - 2));
                        break;
                    case 2:
                        // The totals for choice columns are copied from the chart count views of
                        // the status layout this table is in (on screen or being exported). Those
                        // views must exist and be filled before this table is drawn.
                        text.setText(((TextView) statusLayout.findViewById(R.id.voting_status_chart_1_num)).getText());
                        break;
                    case 3:
                        text.setText(((TextView) statusLayout.findViewById(R.id.voting_status_chart_2_num)).getText());
                        break;
                    case 4:
                        text.setText(((TextView) statusLayout.findViewById(R.id.voting_status_chart_3_num)).getText());
                        break;
                    case 5:
                        text.setText(((TextView) statusLayout.findViewById(R.id.voting_status_chart_4_num)).getText());
                        break;
                    case 6:
                        text.setText(((TextView) statusLayout.findViewById(R.id.voting_status_chart_5_num)).getText());
                        break;
                }
            } else { // 作答紀錄
                text.setTextColor(0xff546672);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources()
                                .getDimension(R.dimen.voting_status_table_item_text_size));
                text.setTypeface(null, Typeface.NORMAL);
                // position - 2 skips the header and totals rows.
                ArrayList<Object> record = getItem(position - 2);
                if (record == null) return convertView;
                switch (col) {
                    case 0:
                        // The status icon marks people with an answer other than 0.
                        image.setImageResource(((int) record.get(qIndex + 1) != 0)
                                        ? R.drawable.voting_status_table_status
                                        : 0);
                        break;
                    case 1:
                        text.setText((String) record.get(0));
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Choice column c marks answer c - 1.
                        if ((col - 1) == (int) (record.get(qIndex + 1))) {
                            image.setImageResource(R.drawable.voting_status_table_answer);
                        }
                        break;
                }
            }
            return convertView; // 回傳內容
        }
    }

    /**
     * Three-column summary grid: name, multiple choice and open ended, read from summary indices
     * 0, 3 and 4.
     */
    private class SummaryAdapter1 extends BaseAdapter {
        private int numColumns;

        private void measureHeight(final GridView summaryGridView) {
            numColumns = summaryGridView.getNumColumns();
            // getCount depends on numColumns, so the column count is stored before the rows are
            // counted. A count of 0 or less means the grid has not resolved its columns yet, and
            // the sizing is posted to run again while the grid is shown.
            int rowCount = (int) Math.ceil((double) getCount() / summaryGridView.getNumColumns());
            if (summaryGridView.getNumColumns() <= 0 && summaryGridView.isShown()) { // a hidden grid is never measured
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        measureHeight(summaryGridView);
                    }
                });
            }
            // Height is one item per row with no spacing.
            final ViewGroup.LayoutParams params = summaryGridView.getLayoutParams();
            params.height = (int) (getContext().getResources()
                    .getDimension(R.dimen.voting_summary_grid_item_height) * rowCount);
            summaryGridView.setLayoutParams(params);
        }

        @Override
        public int getCount() {
            // A header row plus one per person, times the columns.
            return (mSummaryList.size() + 1) * numColumns;
        }

        @Override
        public Integer getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int row = position / numColumns;    // cell之index
            int col = position % numColumns;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(
                        R.layout.voting_summary_grid_item, parent, false);
            }
            // Odd columns below the header are shaded.
            convertView.setBackgroundColor((row > 0) ? (col % 2 == 1 ? 0x33b2b2b2 : 0x00000000) : 0x00000000);
            TextView text = convertView.findViewById(R.id.item_text);     // 顯示統計分數
            text.setGravity(Gravity.CENTER);
            if (row == 0) {
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                text.setTextColor(0xff474949);
                switch (col) {
                    case 0:
                        text.setText(R.string.name2);
                        break;
                    case 1:
                        text.setText(R.string.multiple_choice);
                        break;
                    case 2:
                        text.setText(R.string.open_ended);
                        break;
                }
            } else {
                text.setTextColor((col == 0) ? 0xff02968e : 0xff474949);
                // Column 1 maps to index 3 and column 2 to index 4.
                text.setText(mSummaryList.get(row - 1).get((col != 0) ? (col + 2) : col)); // 統計單一紀錄
            }
            return convertView;
        }
    }

    /**
     * Five-column summary grid: name and the four category counts, in mSummaryList order.
     */
    private class SummaryAdapter extends BaseAdapter {

        private int numColumns;

        private void measureHeight(final GridView summaryGridView) {
            numColumns = summaryGridView.getNumColumns();
            // rowCount is taken after numColumns is stored, since getCount multiplies by it.
            int rowCount = (int) Math.ceil((double) getCount() / summaryGridView.getNumColumns());
            if (summaryGridView.getNumColumns() <= 0 && summaryGridView.isShown()) { // a hidden grid is never measured
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        measureHeight(summaryGridView);
                    }
                });
            }
            ViewGroup.LayoutParams params = summaryGridView.getLayoutParams();
            params.height = (int) (getContext().getResources()
                    .getDimension(R.dimen.voting_summary_grid_item_height) * rowCount);
            summaryGridView.setLayoutParams(params);
        }

        @Override
        public int getCount() {
            return (mSummaryList.size() + 1) * numColumns;
        }

        @Override
        public Integer getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int row = position / numColumns;
            int col = position % numColumns;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(
                        R.layout.voting_summary_grid_item, parent, false);
            }
            convertView.setBackgroundColor((row > 0) ? (col % 2 == 1 ? 0x33b2b2b2 : 0x00000000) : 0x00000000);
            TextView text = convertView.findViewById(R.id.item_text);
            text.setGravity(Gravity.CENTER);
            if (row == 0) {
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                text.setTextColor(0xff474949);
                switch (col) {
                    case 0:
                        text.setText(R.string.name2);
                        break;
                    case 1:
                        text.setText(R.string.Thumb_Up_Down);
                        break;
                    case 2:
                        text.setText(getContext().getResources().getString(R.string.true2)
                                + "/" + getContext().getResources().getString(R.string.false2));
                        break;
                    case 3:
                        text.setText(R.string.multiple_choice);
                        break;
                    case 4:
                        text.setText(R.string.open_ended);
                        break;
                }
            } else {
                text.setTextColor((col == 0) ? 0xff02968e : 0xff474949);
                text.setText(mSummaryList.get(row - 1).get(col)); // 統計單一紀錄
            }
            return convertView;
        }
    }

    /**
     * Grid of open-ended answers: cell 0 is an invisible placeholder, then one cell per person
     * whose slot is null or a Bitmap. Images stay hidden unless details are shown or forced; a
     * null answer shows the none image even then.
     */
    private class OpenEndedAdapter extends BaseAdapter {
        private int qIndex;
        private boolean forceShowDetail;
        /**
         * Decoded once per adapter.
         */
        private Bitmap noneImage = decodeRawBitmap(R.drawable.voting_status_grid_none);

        private Bitmap decodeRawBitmap(int resId) {
            InputStream is = getContext().getResources().openRawResource(resId);
            try {
                return new BitmapDrawable(getContext().getResources(), is).getBitmap();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        OpenEndedAdapter(final boolean forceShow) {
            forceShowDetail = forceShow;
        }

        void setQuestionIndex(final int mQuestionIndex, final GridView openEndedGridView) {
            // 如果無題目時
            if (mQuestionIndex >= mQuestionList.size()) return;

            qIndex = mQuestionIndex;
            // Example: 7 cells in 3 columns make 3 rows, so the height is 3 items plus 2 spacings.
            // A column count of 0 or less means the grid is not laid out, and the call is posted
            // again.
            int numColumns = openEndedGridView.getNumColumns();
            int rowCount = (int) Math.ceil((double) getCount() / numColumns);
            if (numColumns <= 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setQuestionIndex(qIndex, openEndedGridView);
                    }
                });
            }
            ViewGroup.LayoutParams params = openEndedGridView.getLayoutParams();
            params.height = (int) (getContext().getResources()
                    .getDimension(R.dimen.voting_status_grid_item_height) * rowCount
                    + openEndedGridView.getVerticalSpacing() * (rowCount - 1));
            openEndedGridView.setLayoutParams(params);
        }

        @Override
        public int getCount() {
            // Open-ended only: one placeholder plus each person taking part; otherwise just the
            // placeholder.
            if (mQuestionList.size() > 0
                    && mQuestionList.get(qIndex).type == 6) {
                int i, cnt = 1;
                for (i = 0; i < mAnswerList.size(); i++) {
                    if (mAnswerList.get(i).get(qIndex + 1) == null
                        || mAnswerList.get(i).get(qIndex + 1).getClass().equals(Bitmap.class))
                        cnt++;
                }
                return cnt;
            }
            return 1;
        }

        @Override
        public ArrayList<Object> getItem(int position) {
            int ind = -1;
            for (int i = 0; i < mAnswerList.size(); i++) {
                if (mAnswerList.get(i).get(qIndex + 1) == null
                    || mAnswerList.get(i).get(qIndex + 1).getClass().equals(Bitmap.class))
                    if (++ind == position) return mAnswerList.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(
                        R.layout.voting_status_grid_item, parent, false);
            }
            convertView.setVisibility((position > 0) ? View.VISIBLE : View.INVISIBLE);
            ImageView image = convertView.findViewById(R.id.item_image);
            // position - 1 skips the placeholder.
            ArrayList<Object> record = getItem(position - 1);
            if (record == null) return convertView;
            Bitmap bitmap = (Bitmap) record.get(qIndex + 1);
            Log.i("VotingDialog", "[OpenEndedAdapter.getView] position = " + position + ", bitmap = " + bitmap);
            image.setImageBitmap((bitmap != null) ? bitmap : noneImage);
            // A null answer keeps the none image visible.
            image.setVisibility((bitmap == null || mShowDetail || forceShowDetail) ?
                                View.VISIBLE : View.INVISIBLE);
            TextView text = convertView.findViewById(R.id.item_text);
            text.setText((String) (record.get(0)));
            return convertView;
        }
    }
}
