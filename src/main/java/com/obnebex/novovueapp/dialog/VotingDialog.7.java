package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.util.Utils;
import com.obnebex.novovueapp.voting.Question;
import com.obnebex.novovueapp.voting.StatisticImageView;
import java.util.ArrayList;

/**
 * Shows the voting results for one question (status view) or for all participants (summary view).
 * The question, answer and summary lists are static, so every instance of this dialog shares them.
 */
public class VotingDialog extends Dialog {
    /**
     * Every row of mAnswerList holds an entry at index 0, cast to String for the summary, then one
     * entry per question, with question j at index j + 1.
     */
    private static ArrayList<Question> mQuestionList;
    private static ArrayList<ArrayList<Object>> mAnswerList;
    private static ArrayList<ArrayList<String>> mSummaryList;
    private static boolean mShowDetail;
    private int mScreenWidth;

    private Configuration mConfiguration;
    private ConstraintSet mConstraintSet = new ConstraintSet();

    /**
     * Fills the status view for a single question. Type 6 uses the grid, and types 1 to 5 use the
     * bar chart and table. forceShowDetail and forceShowAnswer override mShowDetail and
     * question.isShowAnswer.
     */
    private void updateStatusWidget(View view, int questionIndex, boolean forceShowDetail, boolean forceShowAnswer) {
        Question question = mQuestionList.get(questionIndex);
        int chartVisibility;
        int tableVisibility;
        int gridVisibility;
        int[] counter = {0, 0, 0, 0, 0, 0};
        int i;

        // The chart is hidden with INVISIBLE rather than GONE so it keeps its space in landscape.
        // The portrait branch below turns it into GONE.
        chartVisibility = (question.type != 6 && (mShowDetail || forceShowDetail)) ? View.VISIBLE : View.INVISIBLE;
        view.findViewById(R.id.voting_status_chart).setVisibility(chartVisibility);
        tableVisibility = question.type != 6 ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.voting_status_table).setVisibility(tableVisibility);
        gridVisibility = question.type == 6 ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.voting_status_grid).setVisibility(gridVisibility);

        // The guideline and margin are only adjusted in portrait. Landscape keeps the layout as
        // inflated.
        if(mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // clone() reloads the layout's current constraints, so the shared ConstraintSet
            // carries nothing over from the previous question.
            mConstraintSet.clone((ConstraintLayout)view.findViewById(R.id.voting_status_part_1));
            // For example, with mScreenWidth 1080 and dpToPx(64) returning 192, the guideline sits
            // at 888 px. Type 6 uses the grid item width instead.
            mConstraintSet.setGuidelineBegin(R.id.voting_status_gl_1, (int)(question.type != 6 ?
                    mScreenWidth - Utils.dpToPx(64) :
                    getContext().getResources().getDimension(R.dimen.voting_status_grid_item_width)));
            mConstraintSet.applyTo((ConstraintLayout)view.findViewById(R.id.voting_status_part_1));

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
                    view.findViewById(R.id.voting_status_pie_view).getLayoutParams();
            // Only type 6 gets a 20 dp top margin on the pie. The margin is reset to 0 for the
            // other types because the same view is reused.
            params.topMargin = (int)Utils.dpToPx(question.type != 6 ? 0 : 20);
            view.findViewById(R.id.voting_status_pie_view).setLayoutParams(params);

            if(view.findViewById(R.id.voting_status_chart).getVisibility() == View.INVISIBLE)
                view.findViewById(R.id.voting_status_chart).setVisibility(View.GONE);
        }

        // Types 1 and 2 show two bars, and types 3, 4 and 5 show 3, 4 and 5 bars. Type 6 still
        // hides bars 3 to 5.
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
            // Rows too short to hold this question are skipped. Every entry that is present must
            // be an Integer, and a null entry throws on unboxing. Values outside 1..5 are not
            // counted.
            if (questionIndex + 1 < answer.size() && question.type != 6) {
                int ans = (Integer) answer.get(questionIndex + 1);
                if (ans >= 1 && ans <= 5)
                    ++counter[ans];
            }
        }
        // counter[0] ends as the largest of counter[1..5].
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

        // Each percentage is counter[i] / participant[1] rounded. For example, 2 of 3 gives 67%,
        // while 1 of 3 on each of three bars gives 33% each, which sums to 99%.
        switch (question.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // An answer of 0 leaves every bar unselected. question.answer must be an Integer
                // for types 1 to 5.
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

                ViewGroup table = (ViewGroup)view.findViewById(R.id.voting_status_table);
                // The table's first child must be the ListView that carries the ChoiceAdapter.
                ChoiceAdapter adapter = (ChoiceAdapter)(((ListView)table.getChildAt(0)).getAdapter());
                // Both setters run before notifyDataSetChanged, so the redraw uses the new count
                // and index.
                adapter.setSubmittedNum(participant[1]);
                adapter.setQuestionIndex(questionIndex, table);
                adapter.notifyDataSetChanged();
                break;
            }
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
     * Rebuilds mSummaryList with one row per participant and fills both summary pies and grids.
     */
    private void updateSummaryWidget(View view, boolean forceShowDetail) {
        int i, j;
        int submitQuestionNum = 0;
        int totalQuestionNum = 0;
        int showQuestionNum = 0;
        int correctQuestion = 0;
        int errorQuestion = 0;
        int noneQuestion = 0;

        // The list is cleared first, so repeated calls never duplicate rows.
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

            // Every answer row needs at least mQuestionList.size() + 1 entries. Unlike the status
            // view, no bounds check is done here.
            for (j = 0; j < mQuestionList.size(); j++) {
                Question question = mQuestionList.get(j);
                if (question.type != 6) {
                    int ans = (Integer) answer.get(j + 1);
                    int correct = (Integer) question.answer;
                    switch (question.type) {
                        case 1:
                            // An answer of 127 is left out of both the done and total counts. An
                            // answer of 0 counts toward the total but not toward done.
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

                    // Type 1 questions never count toward correct, error or none. Other types
                    // count only when question.answer is nonzero.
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
                    // For type 6, an Integer entry is left out entirely. A null entry counts
                    // toward the total but not toward done.
                    if(!(answer.get(j + 1) instanceof Integer)) {
                        questionOpenedNum++;
                        if (answer.get(j + 1) != null) {
                            questionOpened++;
                        }
                    }
                }
            }

            // These totals across all participants drive the participation pie. For example, 6
            // done of 8 gives 270 degrees and 75%.
            submitQuestionNum += questionTrueOrFalse + questionSingle + questionMultiple + questionOpened;
            totalQuestionNum += questionTrueOrFalseNum + questionSingleNum + questionMultipleNum + questionOpenedNum;

            // Row layout is entry 0, then "done/total" for type 1, type 2, types 3 to 5 and type
            // 6, in that order.
            ArrayList<String> summary = new ArrayList<String>();
            summary.add((String) answer.get(0));
            summary.add(questionTrueOrFalse + "/" + questionTrueOrFalseNum);
            summary.add(questionSingle + "/" + questionSingleNum);
            summary.add(questionMultiple + "/" + questionMultipleNum);
            summary.add(questionOpened + "/" + questionOpenedNum);
            mSummaryList.add(summary);
        }

        // The pie percentages use Math.round, but the error and none texts truncate with an int
        // cast. For example, 2 of 3 shows 67% correct but 66% error. The second angle of each pie
        // is 360 when its denominator is 0.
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
        grid.setVisibility((mShowDetail || forceShowDetail) ? View.VISIBLE : View.GONE);
        SummaryAdapter adapter = (SummaryAdapter) grid.getAdapter();
        // measureHeight runs before notifyDataSetChanged, on the grid it will size.
        adapter.measureHeight(grid);
        adapter.notifyDataSetChanged();

        grid = (GridView) view.findViewById(R.id.voting_summary_grid_1);
        grid.setVisibility((mShowDetail || forceShowDetail) ? View.VISIBLE : View.GONE);
        // This runs after the detail check, so in landscape the second grid is always hidden.
        if(mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            grid.setVisibility(View.GONE);
        SummaryAdapter1 adapter1 = (SummaryAdapter1) grid.getAdapter();
        adapter1.measureHeight(grid);
        adapter1.notifyDataSetChanged();
    }
}
