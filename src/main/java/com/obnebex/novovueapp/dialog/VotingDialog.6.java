package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.voting.Question;
import java.util.ArrayList;

/**
 * Dialog state such as the question list, current index, mode and voting status is held in static
 * fields. It therefore outlives any single dialog instance and is shared by all of them.
 */
public class VotingDialog extends Dialog {

    /**
     * A non-null value is required before students can answer or submit.
     */
    public static byte[] questionData = null;
    private static ArrayList<Question> mQuestionList;
    private static int mQuestionIndex;
    private static int mMode;
    private static int mStatusIndex;
    private static String mRichSubject;
    private static boolean mShowDetail;
    private static boolean mShowCorrectAns;
    private static int mTextZoom;
    private CommTask m_commTask;
    private ViewGroup mQuestionLayout;
    private ViewGroup mSummayLayout;
    private ViewGroup mStatusLayout;
    private ViewGroup mStudentLayout;
    private Configuration mConfiguration;
    private ConstraintSet mConstraintSet = new ConstraintSet();

    /*
     * Refreshes the dialog's widgets from the current question, mode and status.
     * Modes: 1 question, 2 status, 3 summary, 4/5 student.
     * Question types: 1 thumb up/down, 2 true/false, 3-5 multiple choice, 6 open ended.
     */
    private void updateWidget() {
        // Returns null when the list is empty or the index is negative, and every mode branch then
        // skips its question-specific views. A non-negative index must be below the list size.
        Question question = mQuestionList.size() > 0 && mQuestionIndex >= 0 ? mQuestionList.get(mQuestionIndex) : null;
        ((TextView) findViewById(R.id.title_type)).setText("");
        findViewById(R.id.voting_sidebar_summary).setSelected(mMode == 3);
        // mStatusIndex >= 0 means voting is in progress for that question index, and -1 means
        // idle. The title and type are swapped for the in-progress banner.
        findViewById(R.id.voting_title_text).setVisibility(mStatusIndex >= 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.voting_title_type).setVisibility(mStatusIndex >= 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.voting_start_text).setVisibility(mStatusIndex >= 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.voting_sidebar).setActivated(mStatusIndex >= 0);
        findViewById(R.id.voting_start_bg).setActivated(mStatusIndex >= 0);
        ((ToggleButton) findViewById(R.id.voting_title_start_toggle)).setChecked(mStatusIndex >= 0);
        // Selected marks the toggle as unavailable while the connection is down.
        findViewById(R.id.voting_title_start_toggle).setSelected(!m_commTask.isConnected);
        ((TextView) findViewById(R.id.voting_sidebar_total_text)).setText(getContext().getResources().getString(R.string.Questions, mQuestionList.size()));
        ((TextView) findViewById(R.id.voting_start_text)).setText(getContext().getString(R.string.Voting_is_in_progress, (mStatusIndex + 1)));
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mConstraintSet.clone((ConstraintLayout) findViewById(R.id.voting_sidebar));
            // In landscape the constraint is rebuilt from the live layout on every refresh. While
            // voting, the list starts below the total-count header; otherwise its top aligns with
            // the header's top.
            mConstraintSet.connect(R.id.voting_sidebar_scroll, ConstraintSet.TOP, R.id.voting_sidebar_total, mStatusIndex >= 0 ? ConstraintSet.BOTTOM : ConstraintSet.TOP);
            mConstraintSet.applyTo((ConstraintLayout) findViewById(R.id.voting_sidebar));
        }
        // Stays empty for any type outside 1 to 6, so no type label is shown.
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
                    // mRichSubject caches the last HTML loaded, so the WebView reloads only when
                    // the subject text changes and keeps its scroll and playback state otherwise.
                    // The cache is static and shared by the question view and the student view,
                    // and the assignment below updates it in the same step as the load.
                    if (mRichSubject == null || !mRichSubject.equals(question.richSubject)) {
                        ((WebView) mQuestionLayout.findViewById(R.id.voting_question_subject)).getSettings().setTextZoom(100);
                        mQuestionLayout.findViewById(R.id.voting_question_subject).setLayerType(question.richSubject.contains("www.youtube.com") ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
                        ((WebView) mQuestionLayout.findViewById(R.id.voting_question_subject)).loadUrl("about:blank");
                        ((WebView) mQuestionLayout.findViewById(R.id.voting_question_subject)).loadDataWithBaseURL(null, mRichSubject = question.richSubject, "text/html", "utf-8", null);
                    }

                    // The image view is hidden when the question carries no bitmap.
                    mQuestionLayout.findViewById(R.id.voting_question_image).setVisibility(question.importFile != null ? View.VISIBLE : View.GONE);
                    ((ImageView) mQuestionLayout.findViewById(R.id.voting_question_image)).setImageBitmap(question.importFile);

                    String answerStr = getAnswerStr(question);
                    // The answer hint appears only when no vote is running (mStatusIndex == -1)
                    // and the answer has not already been revealed.
                    mQuestionLayout.findViewById(R.id.voting_question_answer).setVisibility(!answerStr.isEmpty() && mStatusIndex == -1 && !question.isShowAnswer ? View.VISIBLE : View.GONE);
                    // The hint is marked selected when no answer is recorded (code 0).
                    mQuestionLayout.findViewById(R.id.voting_question_answer).setSelected((!answerStr.isEmpty() && mStatusIndex == -1 && !question.isShowAnswer) && ((int) question.answer) == 0);
                    ((TextView) mQuestionLayout.findViewById(R.id.voting_question_answer)).setText(answerStr);
                }
                break;
            case 2:
                if (question != null) {
                    ((TextView) mStatusLayout.findViewById(R.id.voting_status_subject)).setText(question.subject);
                    ((TextView) mStatusLayout.findViewById(R.id.voting_status_show_detail_text)).setText(mShowDetail ? R.string.hide_details : R.string.show_details);
                    mStatusLayout.findViewById(R.id.voting_status_show_detail).setSelected(mShowDetail);
                    // Show Answer stays disabled for thumb and open-ended questions. It is also
                    // disabled for the question currently being voted on once its answer is
                    // already shown.
                    mStatusLayout.findViewById(R.id.voting_status_show_answer).setEnabled(question.type != 1 && question.type != 6 && (mStatusIndex != mQuestionIndex || !question.isShowAnswer));
                    ((TextView) mStatusLayout.findViewById(R.id.voting_status_show_answer)).setText(question.isShowAnswer ? R.string.Hide_Answer : R.string.Show_Answer);

                    String answerStr = getAnswerStr(question);
                    mStatusLayout.findViewById(R.id.voting_status_answer).setVisibility(!answerStr.isEmpty() && question.isShowAnswer ? View.VISIBLE : View.GONE);
                    // Always activated, unlike the question-mode hint, which toggles its selected
                    // state.
                    mStatusLayout.findViewById(R.id.voting_status_answer).setActivated(true);
                    ((TextView) mStatusLayout.findViewById(R.id.voting_status_answer)).setText(answerStr);

                    updateStatusWidget(mStatusLayout, mQuestionIndex, false, false);
                }
                break;
            case 3:
                // In summary mode the title bar is shown only while a vote is running.
                findViewById(R.id.voting_title).setVisibility(mStatusIndex >= 0 ? View.VISIBLE : View.GONE);
                ((TextView) mSummayLayout.findViewById(R.id.voting_summary_show_detail_text)).setText(mShowDetail ? R.string.hide_details : R.string.show_details);
                // INVISIBLE rather than GONE keeps the summary text's space, so the layout does
                // not shift when voting starts.
                mSummayLayout.findViewById(R.id.voting_summary_text).setVisibility(mStatusIndex < 0 ? View.VISIBLE : View.INVISIBLE);
                mSummayLayout.findViewById(R.id.voting_summary_show_detail).setSelected(mShowDetail);
                updateSummaryWidget(mSummayLayout, false);
                break;
            case 4:
            case 5:
                if (question != null) {
                    // In landscape the type label is appended to the title; portrait shows the
                    // title alone.
                    String answerTypeStr = mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "_" + question.title + " " + typeStr : "_" + question.title;
                    ((TextView) findViewById(R.id.title_type)).setText(answerTypeStr);
                    // A type of 0 or less skips the subject and image refresh, but the answer
                    // views below are still updated.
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
                            // Answer codes are 0 for none, 1 true, 2 false, 3 thumb up, 4 thumb
                            // down, and 5 to 9 for A to E. For example, an answer of 7 highlights
                            // C. Types 1 and 2 override the first two choices below, so a code of
                            // 5 or 6 on those types highlights nothing.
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
                            // Multiple-choice types show as many letters as their type number, so
                            // type 4 shows A to D. Types 1 and 2 show only the first two choices.
                            voting_student_answer_choice_3.setVisibility(question.type >= 3 ? View.VISIBLE : View.GONE);
                            voting_student_answer_choice_4.setVisibility(question.type >= 4 ? View.VISIBLE : View.GONE);
                            voting_student_answer_choice_5.setVisibility(question.type >= 5 ? View.VISIBLE : View.GONE);

                            // Widths are written in every branch because these views are reused
                            // from one question to the next. Without the final branch, the narrow
                            // width set for a five-choice portrait question would carry over to
                            // the next question.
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

                            // Choices accept input only while questionData is present, the
                            // connection is up and the correct answer is not being shown.
                            voting_student_answer_choice_1.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            voting_student_answer_choice_2.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            voting_student_answer_choice_3.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            voting_student_answer_choice_4.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            voting_student_answer_choice_5.setEnabled(questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            // Submit also requires a recorded answer, since a code of 0 means
                            // nothing has been picked yet.
                            mStudentLayout.findViewById(R.id.voting_student_submit).setEnabled(((int) question.answer) > 0 && questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            ((TextView) mStudentLayout.findViewById(R.id.voting_student_submit)).setText(questionData != null && m_commTask.isConnected && !mShowCorrectAns ? R.string.submit : R.string.This_quiz_is_closed);
                            break;
                        case 6:
                            ((TextView) mStudentLayout.findViewById(R.id.voting_student_answer_open_ended_path)).setText(!question.uploadPath.isEmpty() ? question.uploadPath : getContext().getResources().getString(R.string.Your_answer_has_not_been_selected_yet));
                            mStudentLayout.findViewById(R.id.voting_student_answer_open_ended_path).setEnabled(questionData != null && m_commTask.isConnected);
                            mStudentLayout.findViewById(R.id.voting_student_answer_open_ended_open).setEnabled(questionData != null && m_commTask.isConnected);
                            // An open-ended answer can be submitted only once a file path has been
                            // chosen.
                            mStudentLayout.findViewById(R.id.voting_student_submit).setEnabled(!question.uploadPath.isEmpty() && questionData != null && m_commTask.isConnected && !mShowCorrectAns);
                            ((TextView) mStudentLayout.findViewById(R.id.voting_student_submit)).setText(questionData != null && m_commTask.isConnected && !mShowCorrectAns ? R.string.submit : R.string.This_quiz_is_closed);
                            break;
                    }
                    // Exactly one of the two answer areas is visible: the choice buttons for types
                    // other than 6, and the open-ended picker for type 6.
                    mStudentLayout.findViewById(R.id.voting_student_answer_choice).setVisibility(question.type != 6 ? View.VISIBLE : View.GONE);
                    mStudentLayout.findViewById(R.id.voting_student_answer_open_ended).setVisibility(question.type == 6 ? View.VISIBLE : View.GONE);
                }
                break;
        }
    }

}
