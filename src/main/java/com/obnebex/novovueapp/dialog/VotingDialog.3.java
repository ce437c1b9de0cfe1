package com.obnebex.novovueapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.Utils;
import com.obnebex.novovueapp.voting.Question;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.rosuh.filepicker.config.FilePickerManager;

public class VotingDialog extends Dialog {

    public final static String TAG = VotingDialog.class.getSimpleName();

    /**
     * Static, so the data outlives any one dialog. clearStudentDataAndMode always drops it,
     * whatever the mode.
     */
    public static byte[] questionData = null;

    /**
     * Both bounds are fixed when the class loads, at 3.5 times the dp-converted size. If
     * dpToPx(180) gave 360, the width bound would be 1260.
     */
    private static final float STUDENT_IMAGE_WIDTH = Utils.dpToPx(180.0F) * 3.5f;
    private static final float STUDENT_IMAGE_HEIGHT = Utils.dpToPx(100.0F) * 3.5f;
    /**
     * All of this session state is static and shared by every VotingDialog instance. It survives
     * the dialog being dismissed and recreated, and is reset only through resetTeacher.
     */
    private static ArrayList<Question> mQuestionList;
    private static ArrayList<ArrayList<Object>> mAnswerList;
    private static ArrayList<ArrayList<String>> mSummaryList;
    private static LinkedList<Bitmap> mExportList;

    private static int mMode;
    private static String mRichSubject;
    private static int mQuestionIndex;
    private static int mStatusIndex;
    private static boolean mShowDetail;
    private static File mCurrFile;
    private static boolean mIsChanged;
    private static boolean mIsSidebarCollapsed;
    private static Object mSubmitAns;
    private static String mSubmitPath;
    private final FileExplorerActivity mActivity;
    private PopupWindow m_menu_window;
    private LinearLayout m_menu_send_screen_layout;
    private LinearLayout m_menu_screenshot_layout;
    private Configuration mConfiguration;
    private ProgressDialog mProgressDialog;
    private CommTask m_commTask;
    private ImageView m_img_project_play_pause_connect;
    private ImageView m_img_project_full;
    private ImageView m_img_back;
    private ImageView m_img_project_window_reset;
    private ImageView m_img_menu;
    private int m_project_icon;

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
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                itemView = li.inflate(R.layout.voting_sidebar_list_item, parent, false);
            }

            // Q-index
            itemView.setBackgroundColor(position == mQuestionIndex ? 0xFFFAFBFC : 0);
            // Highlights the current question with a background and marks the status row as
            // activated. With a status index of -1, no row is activated.
            itemView.setActivated(position == mStatusIndex ? true : false);
            // Titles are 1-based, so position 0 shows "Q1".
            String item_title = "Q" + (position + 1);
            TextView title = (TextView) itemView.findViewById(R.id.item_title);
            title.setText(item_title);

            // Q-subject
            String item_text = getItem(position).subject;
            TextView subject = (TextView) itemView.findViewById(R.id.item_text);
            subject.setText(item_text);

            return itemView;
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    private void initMenu(){
        View contentView = mActivity.getLayoutInflater().inflate(R.layout.menu_in_voting , null);
        m_menu_window = new PopupWindow(contentView , WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        m_menu_window.setOutsideTouchable(true);
        // A non-null background is needed so that touching outside the popup, or pressing back,
        // dismisses it.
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
                // Reuses the dialog's own open button, so both entry points share one handler.
                findViewById(R.id.voting_open).performClick();
            }
        });
        contentView.findViewById(R.id.save_voting_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_menu_window.dismiss();
                // Nothing is offered for saving when there are no questions.
                if (mQuestionList.size() == 0) return;

                final Dialog saveMenuDialog = new Dialog(getContext(), R.style.share_note_style);
                saveMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                saveMenuDialog.setContentView(R.layout.dialog_voting_save_menu);
                saveMenuDialog.show();

                saveMenuDialog.findViewById(R.id.dialog_voting_save_menu_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMenuDialog.dismiss();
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
                                    // Appends ".db" unless the name already ends in it. "quiz"
                                    // becomes "quiz.db", and "quiz.txt" becomes "quiz.txt.db".
                                    if (!dbExt.equals("db")) filename += ".db";
                                    // The new file sits in the current file's directory. mCurrFile
                                    // is replaced before saving, so later plain saves go to the
                                    // new name.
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
                // Offered only when there is history to clear. On confirm the session is marked
                // changed so the loss can be saved.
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
                // Export runs only in landscape. In portrait the user gets a single-button warning
                // and nothing is generated.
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
                    // Locks the activity to landscape for the whole export. Portrait was already
                    // refused above, so a rotation mid-export cannot change the layout being
                    // captured.
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mExportList.clear();
                    // Reserves one null slot per export index from -1 to size-1, so 3 questions
                    // give 4 slots, then starts each export. The slots exist before any export
                    // begins, and the count is one more than the number of questions.
                    for (int i = -1; i < mQuestionList.size(); i++) mExportList.add(null);
                    for (int i = -1; i < mQuestionList.size(); i++) startExport(i);
                }
            }
        });
    }
    private void showMenu(){
        if(m_menu_window != null){
            m_menu_window.getContentView().findViewById(R.id.open_voting_layout).setVisibility(View.VISIBLE);
            // Mode 0 hides save, clear and export. Modes 4 and 5 then hide all four items, open
            // included.
            m_menu_window.getContentView().findViewById(R.id.save_voting_layout).setVisibility(mMode == 0 ? View.GONE : View.VISIBLE);
            m_menu_window.getContentView().findViewById(R.id.clear_history_layout).setVisibility(mMode == 0 ? View.GONE : View.VISIBLE);
            m_menu_window.getContentView().findViewById(R.id.export_layout).setVisibility(mMode == 0 ? View.GONE : View.VISIBLE);
            if (mMode == 4 || mMode == 5) {
                m_menu_window.getContentView().findViewById(R.id.open_voting_layout).setVisibility(View.GONE);
                m_menu_window.getContentView().findViewById(R.id.save_voting_layout).setVisibility(View.GONE);
                m_menu_window.getContentView().findViewById(R.id.clear_history_layout).setVisibility(View.GONE);
                m_menu_window.getContentView().findViewById(R.id.export_layout).setVisibility(View.GONE);
            }

            // Items stay visible but are disabled while any status index is set. They are enabled
            // only at -1.
            m_menu_window.getContentView().findViewById(R.id.open_voting_layout).setEnabled(mStatusIndex == -1);
            m_menu_window.getContentView().findViewById(R.id.save_voting_layout).setEnabled(mStatusIndex == -1);
            m_menu_window.getContentView().findViewById(R.id.clear_history_layout).setEnabled(mStatusIndex == -1);
            m_menu_window.getContentView().findViewById(R.id.export_layout).setEnabled(mStatusIndex == -1);

            m_menu_window.showAsDropDown(m_img_menu);
            FileExplorerActivity.dimBehind(m_menu_window);
        }
    }

    public Bitmap getScreenshot() {
        View v1 = getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);
        // Copies the cache before caching is turned off, since turning it off releases the cache
        // bitmap that was read.
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);
        return bitmap;
    }

    public void updateProjectstatus() {
        Log.i("VotingDialog", "updateProjectstatus m_commTask.isConnected:" + m_commTask.isConnected);
        if (m_commTask.isConnected) {
            // On X100 both projection buttons are hidden whatever the presenter state. The
            // window-status block below can still show the full button again.
            if(m_commTask.isX100()) {
                m_img_project_play_pause_connect.setVisibility(View.GONE);
                m_img_project_full.setVisibility(View.GONE);
            }
            else {
                if(m_commTask.isCorp() || m_commTask.checkIfIsHost()) {
                    int presenterCount = m_commTask.getPresenterCount();
                    Log.i("VotingDialog", "updateProjectstatus presenterCount:" + presenterCount);
                    // With no presenter the button offers play (icon 3). In corp mode, when a host
                    // exists and this device is not it, the button is hidden.
                    if(presenterCount == 0) {
                        m_project_icon = 3;
                        m_img_project_play_pause_connect.setImageResource(R.drawable.project_play_state);
                        m_img_project_play_pause_connect.setVisibility(View.VISIBLE);

                        if(m_commTask.isCorp() && mActivity.checkIfExistHost()) {
                            if(!m_commTask.checkIfIsHost()) {
                                m_img_project_play_pause_connect.setVisibility(View.GONE);
                            }
                        }

                        m_img_project_full.setVisibility(View.GONE);
                    } else {
                        if(m_commTask.isPresenter()) {
                            // As the only presenter this device offers pause (icon 2) without the
                            // full button. When others are also presenting, full is shown too.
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
                            // Another device is presenting, so this one offers play (icon 3) along
                            // with full.
                            m_img_project_full.setVisibility(View.VISIBLE);
                            m_img_project_full.setImageResource(R.drawable.project_full_state);
                            m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                            m_img_project_play_pause_connect.setImageResource(R.drawable.project_play_state);
                            m_project_icon = 3;
                        }
                    }

                    Log.i("VotingDialog", "updateProjectstatus checkIfExistHost():" + mActivity.checkIfExistHost());
                    // When a host exists and this device is not it, the full button is hidden.
                    // Play/pause stays visible only to a presenter, overriding the choices above.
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
                    // Outside corp and host roles, only a presenter sees the button, and then
                    // always as pause.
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
                    // Window status -1 to 2 overrides the reset and full buttons set above. Any
                    // other value leaves them as they are.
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
            // When disconnected only the reset button is hidden. The other buttons keep their last
            // visibility.
            m_img_project_window_reset.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the back button, so the key and the button follow one exit path.
        // Returning true keeps the dialog from handling back itself.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            m_img_back.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dialog has no result callback of its own, so this runs only when the host calls it. Any
     * result that is not RESULT_OK or carries null data is ignored for every request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "[onActivityResult] requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1000: {
                    List<String> dbPaths = FilePickerManager.INSTANCE.obtainData();
                    if (dbPaths.size() == 0) {
                        Log.i(TAG, "dbPaths.size() == 0.");
                        return;
                    }
                    // Only the first picked file is loaded. On a failed load the mode, subject and
                    // selection stay as they were.
                    if (!loadFile(dbPaths.get(0))) return;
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
                        // Only a question of type 6 accepts an image. This return and the
                        // empty-list return skip updateWidget, while a caught exception still
                        // reaches it.
                        if (question.type != 6) return;

                        Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), data.getData());
                        if (bitmap == null) throw new IOException("couldn't get bitmap from " + data.getData());

                        // Scales only when a side exceeds its bound. A smaller picture keeps its
                        // original size.
                        if (bitmap.getWidth() > STUDENT_IMAGE_WIDTH || bitmap.getHeight() > STUDENT_IMAGE_HEIGHT) {
                            bitmap = Utils.scaleBitmap(bitmap, STUDENT_IMAGE_WIDTH, STUDENT_IMAGE_HEIGHT);
                        }

                        // The old answer is recycled only when its class is exactly Bitmap, and
                        // only before the new one is assigned. Anything else that was stored is
                        // simply replaced.
                        if (question.answer != null && question.answer.getClass().equals(Bitmap.class)) {
                            ((Bitmap) question.answer).recycle();
                            System.gc();
                        }
                        question.answer = bitmap;
                        // This request receives a content Uri, so the upload path is resolved from
                        // it. Request 1002 gets a plain file path instead.
                        question.uploadPath = Utils.getPathFromUri(this.getContext(), data.getData());
                        Log.i(TAG, "question.answer = " + question.answer + ", question.uploadPath = " + question.uploadPath);
                    } catch (Exception e) {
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
        // Mode -1 means no session, which is the value resetTeacher restores. Every other mode
        // counts as running.
        return mMode > -1;
    }

    public static int getMode() {
        return mMode;
    }

    public static void resetTeacher() {
        // These lists must already exist, since clear is called on each without a null check.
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

    public static void clearStudentDataAndMode() {
        questionData = null;
        // Teacher-side state is wiped only in modes 4 and 5. In other modes only questionData is
        // dropped.
        if (getMode() == 4 || getMode() == 5) {
            resetTeacher();
        }
    }

    public static void clearSubmitAns() {
        // Resets to the boxed Integer 0 and an empty path, not to null.
        mSubmitAns = 0;
        mSubmitPath = "";
    }
}
