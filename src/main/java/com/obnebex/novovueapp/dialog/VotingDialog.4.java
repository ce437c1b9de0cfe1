package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.Utils;
import com.obnebex.novovueapp.voting.Question;
import com.obnebex.novovueapp.voting.VotingDBHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotingDialog extends Dialog {

    public static final String TAG = VotingDialog.class.getSimpleName();
    /**
     * Last question payload received. parseJsonCorrect later adds the "correct" field to it.
     */
    public static byte[] questionData = null;

    private CommTask m_commTask;

    /**
     * Teacher-side images may be twice the student size in each direction.
     */
    private static final float TEACHER_IMAGE_WIDTH = VotingDialog.STUDENT_IMAGE_WIDTH * 2;
    private static final float TEACHER_IMAGE_HEIGHT = VotingDialog.STUDENT_IMAGE_HEIGHT * 2;

    private static ArrayList<Question> mQuestionList;
    private static ArrayList<ArrayList<Object>> mAnswerList;
    private static int mMode;
    private static String mRichSubject;
    private static int mTextZoom;
    private static int mStatusIndex;
    private static File mCurrFile;
    private static boolean mIsChanged;
    private static int mQuestionNum;
    private static Object mSubmitAns;
    private static String mSubmitPath;
    private static boolean mShowCorrectAns;
    private static NovoDialog mAnswerDialog;

    private class QuestionAdapter extends BaseAdapter {
        @Override
        public Question getItem(int index) {
            return mQuestionList.get(index);
        }
        @Override
        public int getCount() {
            return mQuestionList.size();
        }
        @Override
        public long getItemId(int index) {
            return 0;
        }
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.voting_sidebar_list_item, parent, false);
            }
            // The current question row is tinted, and the status row is marked activated
            // separately.
            view.setBackgroundColor(index == mQuestionIndex? 0xfffafbfc: 0x00000000);
            view.setActivated(index == mStatusIndex);
            // Titles are 1-based, so index 0 shows as "Q1".
            String title = "Q" + (index + 1);
            ((TextView) view.findViewById(R.id.item_title)).setText(title);
            TextView tv_subject = (TextView) view.findViewById(R.id.item_text);
            tv_subject.setText(getItem(index).subject);

            return view;
        }
    }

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
                // JPEG quality 25 keeps the Base64 payload small.
                q.importFile.compress(Bitmap.CompressFormat.JPEG, 25, stream);
                sendObj.put("image", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
            } else {
                sendObj.put("image", JSONObject.NULL);
            }
            // Types 1 and 6 carry no "correct" key, and the receiving dialog skips those types
            // anyway.
            if (q.type != 1 && q.type != 6) {
                String correctStr = "";
                // An empty string means the answer stays hidden, and receivers show no dialog for
                // it.
                if (q.isShowAnswer) {
                    switch (q.type) {
                        case 2:
                            correctStr = String.valueOf(q.answer);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            // Types 3 to 5 go out with the +4 wire offset, so answer 2 is sent as
                            // "6", which receivers show as 'B' (6 + 60 = 66).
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

    private String getJsonStudent(int qIndex) {
        Question q = mQuestionList.get(qIndex);
        JSONObject sendObj = new JSONObject();
        try {
            // Uses the number received from the teacher, not the local index.
            sendObj.put("num", mQuestionNum);
            sendObj.put("user_name", m_commTask.get_device_name());
            if (q.type != 6) {
                mSubmitAns = q.answer;
                sendObj.put("answer", q.answer);
            } else {
                // Frees the previous submitted bitmap before replacing it, so only one copy is
                // held.
                if (mSubmitAns != null && mSubmitAns.getClass().equals(Bitmap.class))
                    ((Bitmap) mSubmitAns).recycle();
                // A separate copy, so recycling the question's bitmap does not invalidate what was
                // submitted.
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

    public void parseJsonTeacher(byte[] data) {
        // Ignored while no status row is selected or when the peer's protocol version is below
        // 1.5.
        if (mStatusIndex == -1 || CommTask.double_rva_version < 1.5) {
            return;
        }

        try {
            final JSONObject obj = new JSONObject(new String(data));
            int qId = obj.getInt("num");
            String name = obj.getString("user_name");
            // Question numbers past the local list are dropped without recording anything.
            if (qId >= mQuestionList.size()) {
                return;
            }
            Log.i("VotingDialog", "[parseJsonTeacher] name = " + name + ", qId = " + qId);
            Object ansObj = null;
            if (mQuestionList.get(qId).type != 6) {
                ansObj = obj.getInt("answer");
                // Undoes the sender's offset: 3..4 become 1..2 and 5..9 become 1..5, so a received
                // 6 is stored as 2. Any other value is kept as sent.
                if ((int) ansObj >= 3 && (int) ansObj <= 4) {
                    ansObj = ((int) ansObj) - 2;
                } else if ((int) ansObj >= 5 && (int) ansObj <= 9) {
                    ansObj = ((int) ansObj) - 4;
                }
            } else if (!obj.isNull("answer")) {
                byte[] buffer = Base64.decode(obj.getString("answer"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                // Incoming images are scaled down to at most twice the student image bounds.
                if (bitmap.getWidth() > TEACHER_IMAGE_WIDTH || bitmap.getHeight() > TEACHER_IMAGE_HEIGHT) {
                    bitmap = Utils.scaleBitmap(bitmap, TEACHER_IMAGE_WIDTH, TEACHER_IMAGE_HEIGHT);
                }
                ansObj = bitmap;
            }
            ArrayList<Object> ansList = findAnswer(name);
            if (ansList == null) ansList = addAnswer(name);
            // Slot 0 of each answer list holds the sender name, so question qId sits at qId + 1.
            ansList.set(qId + 1, ansObj);
            // Marks the data as unsaved, which triggers the save prompt when voting starts.
            mIsChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when parsing failed, so the widget always reflects the current state.
        updateWidget();
    }

    public void parseJsonStudent(byte[] data) {
        if (CommTask.double_rva_version < 1.5) {
            return;
        }

        // Modes up to 3 mean voting has not started here. Unsaved changes get a save or discard
        // prompt first, and the same data is replayed after switching to mode 5, so the prompt is
        // not shown twice.
        if (mMode <= 3) {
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
                        // The mode is now 5, so this replay goes straight to parsing.
                        parseJsonStudent(data);
                    }
                });
                dialog.show();
                return;
            } else {
                // Mode 4 tells the per-question parser below to finish the switch into mode 5.
                setMode(4);
            }
        }

        try {
            JSONArray arr = new JSONArray(new String(data));
            for (int i = 0; i < arr.length(); i++) {
                parseJsonStudent((JSONObject) arr.get(i));
            }
            // Kept so parseJsonCorrect can merge the "correct" field into the same question JSON.
            questionData = data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private void parseJsonStudent(JSONObject obj) {
        try {
            clearQuestion();

            mQuestionNum = obj.getInt("num");
            // Adds a placeholder only when the list is empty, so index 0 below always exists.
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
            // The submitted answer is copied, not shared, so recycling q.answer later leaves
            // mSubmitAns usable.
            q.answer = !mSubmitAns.getClass().equals(Bitmap.class)?
                    mSubmitAns: ((Bitmap) mSubmitAns).copy(Bitmap.Config.ARGB_8888, true);
            q.uploadPath = mSubmitPath;
            // A different rich subject means a new question. The previous submission is dropped
            // and the zoom and correct-answer state are reset.
            if (mRichSubject == null || !mRichSubject.equals(q.richSubject)) {
                if (q.answer != null && q.answer.getClass().equals(Bitmap.class)) {
                    ((Bitmap) q.answer).recycle();
                }
                if (mSubmitAns != null && mSubmitAns.getClass().equals(Bitmap.class)) {
                    ((Bitmap) mSubmitAns).recycle();
                }
                // Integer 0 means nothing submitted, which the correct-answer dialog shows as
                // time's up.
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
            showCorrectAnswerDialog(q, obj);
            Log.i(TAG, "[parseJsonStudent] qId = 0, type = " + q.type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mMode == 4) {
            // Cleared so the next rich-subject comparison treats the incoming question as new.
            mRichSubject = null;
            setMode(5);
        }
        updateWidget();
        QuestionAdapter adapter = (QuestionAdapter) ((ListView) findViewById(R.id.voting_sidebar_list)).getAdapter();
        adapter.notifyDataSetChanged();
    }

    public void parseJsonCorrect(String response) {
        try {
            Question q = mQuestionList.get(0);
            JSONObject obj = new JSONObject(response);
            // Only JSONException is caught here, so a bad stored payload still lets the dialog
            // show. Any other failure skips to the outer catch.
            try {
                String correctStr = obj.getString("correct");
                JSONArray arr = new JSONArray(new String(questionData));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject singleQuestion = (JSONObject) arr.get(i);
                    singleQuestion.put("correct", correctStr);
                }
                // Written back so the stored question JSON carries the correct answer from now on.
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

    private void showCorrectAnswerDialog(final Question q, final JSONObject obj) {
        // All dialog work is posted to the main thread, whatever thread called in.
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
                            // A non-numeric value throws here and is caught below, so no dialog
                            // appears.
                            int correctAns = Integer.valueOf(correctStr);
                            
                            String title = "";
                            String msg = "";
                            SpannableString correctAnsString = null;
                            int imgResId = R.drawable.dialog_voting_answer_incorrect;

                            // Integer 0 means the student never submitted.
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

                            // Only one voting dialog is shown at a time.
                            NovoDialog.dismissAll();

                            ImageView img = new ImageView(getContext());
                            img.setImageResource(imgResId);

                            mAnswerDialog = new NovoDialog(getContext());
                            mAnswerDialog.setDialog(title, msg, img,
                                    getContext().getResources().getString(R.string.ok), "");
                            mAnswerDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mAnswerDialog.dismiss();
                                    mAnswerDialog = null;
                                }
                            });
                            if (correctAnsString != null) {
                                TextView tv = (TextView) mAnswerDialog.findViewById(R.id.dialog_message);
                                tv.setText(TextUtils.concat(msg, "  ", correctAnsString));
                            }
                            mAnswerDialog.show();

                            // Set only after the dialog is shown, so a failed parse leaves the
                            // flag unchanged.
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

    private boolean loadFile(String filePath) {
        Log.i(TAG, "[loadFile] path = " + filePath);
        // Only files with the "db" extension are loaded. Anything else returns false without
        // touching the current lists.
        if (filePath == null || !Utils.getFileExtension(filePath).equals("db")) {
            return false;
        }
        mCurrFile = new File(filePath);

        boolean noError = true;
        SQLiteDatabase db = null;
        try {
            VotingDBHelper helper = new VotingDBHelper(getContext(), filePath);
            db = helper.getReadableDatabase();

            // Construct questions
            Cursor c = db.query("questions", null, null, null, null, null, null);
            // Both lists are cleared before reading, so a failed load leaves them partly filled.
            clearQuestion();
            clearAnswer();
            if (c.moveToFirst()) {
                do {
                    byte[] b = c.getBlob(5);
                    int type = c.getInt(4);
                    Bitmap importFile = (b != null)?
                            BitmapFactory.decodeStream(new ByteArrayInputStream(b)): null;
                    Integer correctAnswer = null;
                    if (type != 6) {
                        // A null or empty stored answer reads as 0. The type offset is then
                        // removed and anything not above 0 clamps to 0, so type 3 with "6" loads
                        // as 2 and type 1 with "2" loads as 0.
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

            // An empty questions table counts as a damaged file and shows the error dialog.
            if (mQuestionList.size() == 0) {
                throw new SQLiteException("Loading file fails. mQuestionList.size() == 0.");
            }

            // Construct answers
            c = db.query("answers", null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    ArrayList<Object> ansList = findAnswer(c.getString(2));
                    if (ansList == null) ansList = addAnswer(c.getString(2));

                    int qId = c.getInt(1);
                    int ansIndex = -1;
                    // Maps the stored qid to its list position. An unknown qid leaves -1, and
                    // get(-1) then throws into the damaged-file dialog.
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
                        correctAnswer = ((int) correctAnswer > 0)? correctAnswer: 0;
                    } else {
                        byte[] b = c.getBlob(4);
                        correctAnswer = (b != null)?
                                BitmapFactory.decodeByteArray(b, 0, b.length): null;
                    }

                    // Slot 0 is the sender name, so the answer lands one past the question's list
                    // position.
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
        // Reached on both success and failure, so the database is always closed.
        if (db != null)
            db.close();

        System.gc();
        return noError;
    }

    /* Answers are stored offset by question type:
       type 1 -> +2, type 2 -> unchanged, types 3, 4, 5 -> +4, type 6 -> image
    */
    private void saveFile(String filePath) {
        // Removes any earlier file first so the CREATE TABLE statements below do not hit existing
        // tables.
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
                // PNG is lossless, so the quality argument 0 has no effect.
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
                // Non-image questions must hold an Integer answer here. Example: a type 3 answer 2
                // is written as "6", the reverse of loadFile.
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

        // The row id runs across all senders. It also advances for skipped rows, because continue
        // still runs the loop update, so ids can have gaps.
        int ansIndex = 0;
        for (ArrayList<Object> ansList: mAnswerList) {
            for (int i = 0; i < mQuestionList.size(); i++, ansIndex++) {
                ContentValues cv = new ContentValues();
                cv.put("id", ansIndex);
                cv.put("qid", mQuestionList.get(i).id);
                cv.put("sender_name", (String) ansList.get(0));
                if (mQuestionList.get(i).type != 6) {
                    int answer = (int) ansList.get(i + 1);
                    // 127 marks a question this sender has not answered, and no row is written for
                    // it.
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
                    // An Integer in an image question's slot means no image was sent, so the row
                    // is skipped.
                    if (ansList.get(i + 1) instanceof Integer) {    // skip questions that the user hasn't answered yet
                        continue;
                    }
                    byte[] byteArray = null;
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

        // Cleared only after both tables are written.
        mIsChanged = false;
        Toast.makeText(getContext(), getContext().getString(R.string.is_saved, filePath),Toast.LENGTH_LONG).show();
        System.gc();
    }
}
