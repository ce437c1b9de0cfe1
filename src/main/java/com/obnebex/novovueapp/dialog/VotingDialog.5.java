package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.voting.Question;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Dialog for running a vote. Mode, question index, sidebar state, questions and answers are
 * static, so every instance shares them and they outlive any one dialog.
 */
public class VotingDialog extends Dialog {
    
    public static final String TAG = VotingDialog.class.getSimpleName();

    private static int mMode;
    private static int mQuestionIndex;
    private static boolean mIsSidebarCollapsed;
    private static boolean mShowCorrectAns;
    private Configuration mConfiguration;

    private static ArrayList<Question> mQuestionList;
    /**
     * One row per participant: index 0 holds the name, and index i+1 holds the answer to question
     * i.
     */
    private static ArrayList<ArrayList<Object>> mAnswerList;

    private ViewGroup mQuestionLayout;
    private ViewGroup mStatusLayout;
    private ViewGroup mSummayLayout;
    private ViewGroup mStudentLayout;
    private static int mSidebarWidth;
    private static int mSidebarHeight;
    private int mSidebarMinWidth;
    private int mSidebarMinHeight;

    /* ***** Public methods ***** */
    /**
     * Set widget mode (0 to 5); other values only refresh the widget.
     */
    public void setMode(int mode) {
        // Stored before the switch, so unknown values still become the current mode.
        mMode = mode;
        Log.i(TAG, "setMode: mMode = "+ mMode);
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
            // Modes 2 to 5 leave the title and sidebar summary as the earlier mode set them, so
            // the order of mode changes matters.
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
                // Mode 4 drops all answers; mode 5 shows the same layout but keeps them.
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
    
    public void setQuestion(int number) {
        // With no questions, the index stays unchanged. A non-empty list does not range-check the
        // number.
        if (mQuestionList.size() <= 0) {
            return;
        }

        // Scroll positions reset only when the index changes, so reselecting the current question
        // keeps them.
        if (mQuestionIndex != number) {
            // Reset scroll position if user selects new question.
            ((ScrollView) findViewById(R.id.voting_question_scroll)).smoothScrollTo(0, 0);
            ((ScrollView) findViewById(R.id.voting_status_scroll)).smoothScrollTo(0, 0);
        }
        mQuestionIndex = number;
        updateWidget();
    }
    
    private void clearQuestion() {
        for (Question question : mQuestionList) {
            // Only answers whose class is exactly Bitmap are recycled, not subclasses.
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
     * Must run while mQuestionList still holds the questions, since it reads their types. After
     * clearQuestion the inner loop does nothing and no bitmaps are recycled.
     */
    private void clearAnswer() {
        for (ArrayList<Object> list : mAnswerList) {
            for (int i = 0; i < mQuestionList.size(); i++) {
                // Each row must hold at least one entry per current question, or get throws.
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
        for (ArrayList<Object> list : mAnswerList) {
            // Names match case-insensitively under the default locale, and the first matching row
            // wins. Returns null when nothing matches.
            String current = ((String) list.get(0)).toLowerCase(Locale.getDefault());
            String seeking = name.toLowerCase(Locale.getDefault());
            if (current.equals(seeking)) {
                return list;
            }
        }
        return null;
    }
    
    private ArrayList<Object> addAnswer(String name, Object... objs) {
        ArrayList<Object> list = new ArrayList<Object>();
        // The row is added to mAnswerList before it is filled.
        mAnswerList.add(list);
        list.add(name);
        for (int i = 0; i < mQuestionList.size(); i++) {
            // Missing answers are padded with 127, meaning no answer yet. Values beyond the
            // question count are dropped. For example, 3 questions and objs (1) give [name, 1,
            // 127, 127].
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
        int[] numbers = {0,0,0};
        for (int i = 0; i < mAnswerList.size(); i++) {
            ArrayList<Object> list = mAnswerList.get(i);
            // Rows too short for this question are skipped entirely.
            if (number+1 < list.size()) {
                Object obj = list.get(number+1);
                if (obj instanceof Integer) {
                    // The 127 placeholder is not counted at all. For example, answers 0, 2, null
                    // and 127 give {2, 1, 3}.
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
    
    private String getAnswerStr(Question question) {
        String answerStr = "";
        switch (question.type) {
            default:
                break;
            case 3:
            case 4:
            case 5:
                answerStr = getContext().getResources().getString(R.string.answer)+": ";
                // For types 2 to 5, question.answer must be an Integer. Values outside the cases
                // add nothing after the "Answer: " prefix, and other types return an empty string.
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
    
    private void updateSidebar() {
        Log.i(TAG, "[updateSidebar] mSidebarWidth = "+ mSidebarWidth
            +", mSidebarHeight = "+mSidebarHeight
            +", orientation = "+mConfiguration.orientation);
        ViewGroup.LayoutParams params = findViewById(R.id.voting_sidebar).getLayoutParams();

        // Landscape sizes only the width and portrait only the height. The other dimension keeps
        // its layout value.
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = (mIsSidebarCollapsed) ?
                mSidebarMinWidth : mSidebarWidth;
        } else {
            params.height = (mIsSidebarCollapsed) ?
                mSidebarMinHeight : mSidebarHeight;
        }

        // Reassigning the params applies the changed size.
        findViewById(R.id.voting_sidebar).setLayoutParams(params);
        // A collapsed sidebar is disabled along with its summary and list, and the collapse
        // control shows as selected.
        findViewById(R.id.voting_sidebar).setEnabled(!mIsSidebarCollapsed);
        findViewById(R.id.voting_sidebar_summary).setEnabled(!mIsSidebarCollapsed);
        findViewById(R.id.voting_sidebar_list).setEnabled(!mIsSidebarCollapsed);
        findViewById(R.id.voting_sidebar_collapse).setSelected(mIsSidebarCollapsed);
    }

}
