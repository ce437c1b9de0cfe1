package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.constraint.ConstraintSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.Utils;
import com.obnebex.novovueapp.voting.Question;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Most state is static, so every instance shares it and it outlives a dismissed dialog; the
 * constructor resets none of it, so a new dialog starts from whatever the previous one left.
 */
public class VotingDialog extends Dialog {

    public static final String TAG = VotingDialog.class.getSimpleName();
    public static float version = 2.0f;
    public static byte[] questionData = null;
    public static String questionId = "";

    /**
     * Request codes must stay distinct so each activity result can be matched to its request.
     */
    private static final int REQUEST_TEACHER_OPEN_FILE = 1000;
    private static final int REQUEST_STUDENT_UPLOAD_IMAGE = 1001;
    private static final int REQUEST_STUDENT_UPLOAD_IMAGE_CHROMEBOOK = 1002;

    private static final float STUDENT_IMAGE_WIDTH = Utils.dpToPx(180f) * 3.5f;
    private static final float STUDENT_IMAGE_HEIGHT = Utils.dpToPx(100f) * 3.5f;
    /**
     * Teacher images are twice the student size on each axis, four times the area.
     */
    private static final float TEACHER_IMAGE_WIDTH = STUDENT_IMAGE_WIDTH * 2f;
    private static final float TEACHER_IMAGE_HEIGHT = STUDENT_IMAGE_HEIGHT * 2f;
    private static final float[] EXPORT_PAGE_SIZE = {1487.5f, 2105.0f};
    // Page size minus twice the export margin on each axis
    private static final float EXPORT_IMAGE_WIDTH = EXPORT_PAGE_SIZE[0] - 140f;
    /**
     * After subtracting 140 on each axis, the export image is 1347.5 by 1965.
     */
    private static final float EXPORT_IMAGE_HEIGHT = EXPORT_PAGE_SIZE[1] - 140f;
    /**
     * The sizes above use the literal 140 rather than this field, so changing this value alone
     * does not resize the export image.
     */
    private static final int EXPORT_MARGIN = 70;

    private static final int NON_PARTICIPANT = 127;

    public static final int PROJECT_ICON_CONNECT = 1;
    public static final int PROJECT_ICON_PAUSE = 2;
    public static final int PROJECT_ICON_PLAY = 3;

    public static final int MODE_INIT_TEACHER = 0;
    public static final int MODE_QUESTION = 1;
    public static final int MODE_STATUS = 2;
    public static final int MODE_SUMMARY = 3;
    public static final int MODE_INIT_STUDENT = 4;
    public static final int MODE_STUDENT = 5;

    private static ArrayList<Question> mQuestionList = new ArrayList<>();
    private static ArrayList<ArrayList<Object>> mAnswerList = new ArrayList<>();
    private static ArrayList<ArrayList<String>> mSummaryList = new ArrayList<>();
    private static LinkedList<Bitmap> mExportList = new LinkedList<>();

    /**
     * -1 matches none of the MODE_ constants, so it marks that no mode has been entered yet.
     */
    private static int mMode = -1;
    private static String mRichSubject = null;
    private static int mTextZoom = 100;
    private static int mQuestionIndex = 0;
    private static int mStatusIndex = -1;
    private static int mSidebarHeight;
    private static int mSidebarWidth;
    private static boolean mShowDetail = false;
    private static File mCurrFile = null;
    private static boolean mIsChanged = false;
    private static boolean mIsSidebarCollapsed = false;
    private static int mQuestionNum = 0;
    private static Object mSubmitAns = 0;
    private static String mSubmitPath = "";
    private static boolean mShowCorrectAns = false;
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
    private ConstraintSet mConstraintSet = new ConstraintSet();
    private long mStartClickTime = 0;
    private boolean mConnection;
    private boolean mIsModerator;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the dialog must be
     * created on a thread that has one.
     */
    private Handler mPollingHandler = new Handler();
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

    private int mSidebarMinHeight;
    private int mSidebarMaxHeight;
    private int mSidebarMinWidth;
    private int mSidebarMaxWidth;
    private int mScreenWidth;
    private int mScreenHeight;

    public VotingDialog(Context context) {
        super(context, R.style.full_screen_dialog);
        // The context must be a FileExplorerActivity; any other context makes this cast throw
        // ClassCastException.
        mActivity = (FileExplorerActivity) context;
    }

}
