package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.Utils;
import com.obnebex.novovueapp.voting.Question;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotingDialog extends Dialog {
    public static final String TAG = VotingDialog.class.getSimpleName();

    private final FileExplorerActivity mActivity;
    private ProgressDialog mProgressDialog;
    private CommTask m_commTask;
    private int mScreenWidth;
    private static final float[] EXPORT_PAGE_SIZE = {1487.5F, 2105.0F};
    private static final float EXPORT_IMAGE_WIDTH;
    private static final float EXPORT_IMAGE_HEIGHT;

    private static File mCurrFile;
    private static ArrayList<Question> mQuestionList;
    private static ArrayList<ArrayList<Object>> mAnswerList;
    private ViewGroup mRootLayout;
    private static int mStatusIndex;

    /**
     * Slot 0 holds the summary page and slot i+1 holds question i. A null slot means that page is
     * not rendered yet. set() only replaces existing entries, so the list must already hold one
     * slot per page before any export starts.
     */
    private static LinkedList<Bitmap> mExportList;
    /**
     * Both send tasks use this id to identify the question when talking to a voting 3.0 host.
     */
    public static String questionId = ""; // question id used with voting 3.0

    private void startExport(final int exportIdx) {
        Log.i(TAG, "[startExport] exportIdx = " + exportIdx);

        final Question question = (exportIdx >= 0 ? mQuestionList.get(exportIdx) : null);
        if (question == null) { // summary view
            final RelativeLayout parentLayout = new RelativeLayout(getContext());
            // The off-screen container is inserted at index 0 so it sits beneath the dialog's
            // existing children while it is rendered. It is removed again right after its bitmap
            // is drawn.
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
            // The height is fixed dp padding plus the pie height plus one grid row per answer and
            // one extra row. For example, with 40px grid rows and 3 answers, the grid part is
            // 160px.
            final int height = (int)(Utils.dpToPx(101) + getContext().getResources().getDimension(R.dimen.voting_summary_pie_view_height) +
                    Utils.dpToPx(10) + getContext().getResources().getDimension(R.dimen.voting_summary_grid_item_height) * (mAnswerList.size() + 1) + Utils.dpToPx(25));

            ((TextView)summaryLayout.findViewById(R.id.voting_export_date)).setText(getContext().getResources().getString(R.string.date) + ": " +
                    new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Calendar.getInstance().getTime()));
            ((TextView)summaryLayout.findViewById(R.id.voting_export_name_label)).setText(getContext().getResources().getString(R.string.name2) + ": ");
            ((TextView)summaryLayout.findViewById(R.id.voting_export_name_text)).setText(m_commTask.getMyName());
            ((TextView)summaryLayout.findViewById(R.id.voting_export_file_label)).setText(getContext().getResources().getString(R.string.file) + ": ");
            ((TextView)summaryLayout.findViewById(R.id.voting_export_file_text)).setText(mCurrFile.getName());

            updateSummaryWidget(summaryLayout, true);

            ViewGroup.LayoutParams lp = parentLayout.getLayoutParams();
            lp.width = width;
            lp.height = height;
            parentLayout.setLayoutParams(lp);
            parentLayout.invalidate();

            // Posting twice waits two main-loop turns, so the layout requested by setLayoutParams
            // can run before the view is drawn into the bitmap.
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

            // Question type 6 is drawn with the OpenEndedAdapter grid. Every other type fills the
            // status table with seven list columns.
            if (question.type != 6) {
                ChoiceAdapter choiceADapter = new ChoiceAdapter(true, true);
                ViewGroup table = (ViewGroup)statusLayout.findViewById(R.id.voting_status_table);
                // All seven columns share one adapter, and each list's tag carries its column
                // index.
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
            subject.getSettings().setLoadWithOverviewMode(true);
            subject.getSettings().setUseWideViewPort(true);
            subject.getSettings().setTextZoom(100);
            subject.setVerticalScrollBarEnabled(false);
            subject.setHorizontalScrollBarEnabled(false);
            subject.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, String url) {
                    // onPageFinished can fire before the page content is laid out, so measuring
                    // waits for the next pre-draw. The listener removes itself so the export runs
                    // once per page load, and returning true lets that draw go ahead.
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
                                    // This is 0 when there is no imported image, matching the GONE
                                    // visibility set on the image view.
                                    final float imageHeight = (question.importFile != null ? getContext().getResources().getDimension(R.dimen.voting_export_status_question_image_height) : 0);

                                    int[] numbers = getParticipantInfo(exportIdx);
                                    float listHeight = 0;
                                    // Types 1 to 5 stack n chart rows with n - 1 gaps of 4dp, and
                                    // types 1 and 2 both use two rows. For example, with 30px rows
                                    // and 8px gaps, type 3 gives 90 + 16 = 106px. Any other type
                                    // leaves 0, so the pie height sets the size.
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
                                        // The body reserves one 28dp row per participant
                                        // (numbers[2]) plus two more rows, below whichever is
                                        // taller of the pie and the choice list.
                                        bodyHeight = (int)(Math.max(getContext().getResources().getDimension(R.dimen.voting_status_pie_view_height), listHeight) + Utils.dpToPx(15) + (Utils.dpToPx(28) * (numbers[2] + 2)) + Utils.dpToPx(20));
                                    } else {
                                        GridView grid = (GridView)statusLayout.findViewById(R.id.voting_status_grid);
                                        OpenEndedAdapter adapter = (OpenEndedAdapter)grid.getAdapter();
                                        // Rows round up, so 7 items in 3 columns need 3 rows. Only
                                        // the gaps between rows add vertical spacing, which is row
                                        // - 1 of them.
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

            // numbers[1] is the submitted count and numbers[2] the total, as shown in the
            // "submitted/total" label.
            int[] numbers = getParticipantInfo(exportIdx);
            String submit = getContext().getResources().getString(R.string.submission) + ": " + numbers[1] + "/" + numbers[2];
            ((TextView)statusLayout.findViewById(R.id.voting_export_text)).setText(question.title);
            ((TextView)statusLayout.findViewById(R.id.voting_export_submit)).setText(submit);
            statusLayout.findViewById(R.id.voting_question_image).setVisibility(question.importFile == null ? View.GONE : View.VISIBLE);
            ((ImageView)statusLayout.findViewById(R.id.voting_question_image)).setImageBitmap(question.importFile);

            updateStatusWidget(statusLayout, exportIdx, true, true);

            // The HTML is loaded last, after the text, image and chart are filled in, because its
            // onPageFinished callback is what triggers the capture.
            subject.loadDataWithBaseURL(null, question.richSubject, "text/html", "utf-8", null);

            Log.i("VotingDialog", "[startExport][loadData]");
        }
    }

    /**
     * Once every page is rendered, writes the scaled bitmaps as pages of a PDF file in the group share folder.
     */
    private void finishExport(final int exportIdx) {
        Log.i(TAG, "[finishExport] exportIdx = " + exportIdx);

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

        // Encoding and writing the PDF happen off the main thread. The file name has one-second
        // resolution, so two exports in the same second produce the same name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                final File file = new File(FileExplorerActivity.group_share_folder, df.format(Calendar.getInstance().getTime()) + ".pdf");
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    PDF pdf = new PDF(os);
                    for (int i = 0; i < mExportList.size(); i++) {
                        Log.i("VotingDialog", "[finishExport] i = " + i + ", mExportList.size() = " + mExportList.size());

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Each page bitmap is scaled to the export image bounds. If scaling
                        // returns null, that page is left out of the PDF.
                        Bitmap scaledBitmap = Utils.scaleBitmap(mExportList.get(i), EXPORT_IMAGE_WIDTH, EXPORT_IMAGE_HEIGHT);
                        if (scaledBitmap != null) {
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            // Once compressed, only the JPEG bytes are needed, so the scaled
                            // bitmap is released straight away to limit memory use.
                            scaledBitmap.recycle();

                            Image image = new Image(pdf, new ByteArrayInputStream(stream.toByteArray()), 0);
                            float marginTop = 70f;
                            // The image is centred horizontally on the page and placed 70 units
                            // from the top.
                            image.setPosition((EXPORT_PAGE_SIZE[0] - image.getWidth()) / 2, marginTop);
                            // Each bitmap gets its own new page of EXPORT_PAGE_SIZE.
                            image.drawOn((new Page(pdf, EXPORT_PAGE_SIZE)));
                            System.gc();
                        }
                    }
                    pdf.flush();

                    Log.i("VotingDialog", "[finishExport] export pdf to " + file);
                    // The toast and the gallery update are posted to the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.is_saved, file), Toast.LENGTH_LONG).show();
                            mActivity.galleryAddPic(mActivity, file.getAbsolutePath());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The list is cleared whether or not writing succeeded, so the next export starts
                // from empty slots.
                mExportList.clear();
                mProgressDialog.dismiss();

                // Hands screen orientation back to the user's setting once the export is over.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                System.gc();
            }
        }).start();
    }
    /**
     * Sends one answer per question, in list order. It reports false only when the remote version
     * is below 1.5, and that result shows the unsupported-feature dialog.
     */
    private class SendAnswerAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            if (CommTask.double_rva_version < 1.5) {
                return false;
            }

            for (int i = 0; i < mQuestionList.size(); i++) {
                Question question = mQuestionList.get(i);
                String jsonText = getJsonStudent(i);
                byte[] data = jsonText.getBytes();
                // With voting 3.0 and later, answers to non-type-6 questions go to the host as a
                // unicast notification. Type 6 answers are posted over HTTP, and handler message
                // 105/10 receives the reply.
                if (m_commTask.getVotingVersion() >= 3.0) {
                    if (question.type != 6) {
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
                    }
                } else {
                    // Without a data connection, a message is sent as a command only if the
                    // payload plus 8 bytes fits in 256. For example, a 248-byte JSON text goes as
                    // a command, and a 249-byte one goes over the data connection.
                    if (data.length + 8 <= 256) {
                        m_commTask.sendCmdToConnectionMgr(108, m_commTask.getMyUserID(), 1, data);
                    } else {
                        // Through data connection.
                        if (m_commTask.createDataConnection()) {
                            m_commTask.exchangeWriteThread.sendData(108, m_commTask.getMyUserID(), 4, data);
                        }
                    }
                }
                // Pauses 300 ms between questions so consecutive answers are not sent back to
                // back.
                SystemClock.sleep(300);
            }

            // The data socket is closed only after every question's answer has been sent.
            m_commTask.closeTcpDataSocket();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast.makeText(getContext(), R.string.your_answer_is_submitted_successfully, Toast.LENGTH_SHORT).show();
            } else {
                final NovoDialog novoDialog = new NovoDialog(getContext());
                // The warning text's version is rewritten to 1.5 to match the check in
                // doInBackground.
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
     * Sends the question whose index is passed in. It only does so while that question is the one
     * on the status view; mStatusIndex of -1 means none is.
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
                // If building the JSON fails, jsonObject stays an empty object and jsonArray stays
                // empty. That empty state then takes the HTTP post branch.
                jsonObject = getJsonTeacher(params[0]);
                jsonArray.put(0, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (m_commTask.getVotingVersion() >= 3.0) {
                try {
                    // When a correct answer is set, only its number and the correct value are
                    // broadcast. Otherwise the full question array is posted, and handler message
                    // 105/9 receives the reply.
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
                if (m_commTask.createDataConnection()) {
                    if (CommTask.double_rva_version >= 1.6) {
                        m_commTask.exchangeWriteThread.sendData(105, m_commTask.getMyUserID(), 0, 0, jsonArray.toString().getBytes());
                    } else {
                        // Before 1.6, the question data goes first, then after a 500 ms wait a
                        // separate command 108/3 with no payload.
                        m_commTask.exchangeWriteThread.sendData(108, m_commTask.getMyUserID(), 3, jsonArray.toString().getBytes());
                        SystemClock.sleep(500);
                        m_commTask.sendCmdToConnectionMgr(108, m_commTask.getMyUserID(), 3);
                    }
                }
                // In the pre-3.0 path, the read thread is started after sending, even if the data
                // connection could not be created.
                m_commTask.exchangeReadThread.start();
            }

            return null;
        }
    }

}
