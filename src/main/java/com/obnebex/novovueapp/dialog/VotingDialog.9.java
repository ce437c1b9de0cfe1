package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.util.Utils;
import com.obnebex.novovueapp.voting.Question;
import java.util.ArrayList;

public class VotingDialog extends Dialog {

    /**
     * These fields are static, so every dialog instance and every adapter read the same lists and
     * indices.
     */
    private static ArrayList<ArrayList<String>> mSummaryList = null;
    private static ArrayList<ArrayList<Object>> mAnswerList = null;
    private static ArrayList<Question> mQuestionList = null;

    private static int mQuestionIndex = 0;
    private static int mStatusIndex = 0;

    private static boolean mShowDetail = false;

    private ViewGroup mStatusLayout;

    private class ChoiceAdapter extends BaseAdapter {
        private int qIndex; // 第幾題，由 mQuestionIndex 決定
        /**
         * Column of the correct choice, or -1 for none. Answer n maps to column n + 1, so answer 1
         * lights column 2 (A or the first option) and answer 3 lights column 4 (C). The answer is
         * cast to Integer only when it is shown, and only values above 0 highlight.
         */
        private int highlightedColumn; // 正確答案
        private boolean forceShowDetail; // 是顯示單一還是全部
        private boolean forceShowAnswer; // 是否強制確定顯示答案
        private Question question; // 問題類別
        private int submittedNum; // 按答題次

        void setQuestionIndex(final int mQuestionIndex, final ViewGroup choiceTableView) {

            // 如果無題目時
            if (mQuestionIndex >= mQuestionList.size()) return;

            qIndex = mQuestionIndex;
            question = mQuestionList.get(qIndex);

            // 按照題目類別判斷, i.e選/是非/單選..
            int col;
            // Sets the column count per question type: status and name, plus 2 choices for types 1
            // and 2, 3 for type 3, 4 for type 4 and 5 for type 5. Any other type keeps only status
            // and name.
            switch (mQuestionList.get(qIndex).type) {
                case 5:    col = 7; break;
                case 4:    col = 6; break;
                case 3:    col = 5; break;
                case 1:    col = 4; break;
                case 2:    col = 4; break;
                default:   col = 2;
            }
            // A width of 0 means the table has no size yet. The same call is posted to run again
            // on the main looper, while this pass still goes on with width 0.
            int tableWidth = choiceTableView.getWidth();
            Log.i("VotingDialog", "[setQuestionIndex] width = " + tableWidth);
            if (tableWidth == 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setQuestionIndex(qIndex, choiceTableView);
                    }
                });
            }
            // Column 0 gets 80 dp, column 1 gets two shares and each other column one share, so
            // the widths add up to the table width. For example, with a 1000 px table, 80 dp = 240
            // px and col = 4, a share is 190 and the widths are 240, 380, 190 and 190.
            float colWidth = (tableWidth - Utils.dpToPx(80.0F)) / col;
            for (int i = 0; i < choiceTableView.getChildCount(); i++) {
                View child = choiceTableView.getChildAt(i);
                if (i < col) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    params.width = (int) ((i == 0) ? Utils.dpToPx(80.0F) : (i == 1) ? (colWidth * 2) : colWidth);
                    // Every column list is as tall as all of its rows, at 28 dp each, so the
                    // columns line up row by row.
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

        /**
         * Two fixed rows, the title and the totals, plus one per counted record. Type 6 gets only
         * the two fixed rows. qIndex must point at an existing question whenever the list is not
         * empty.
         */
        @Override
        public int getCount() {
            int count = 2;
            if (mQuestionList.size() > 0
                    && mQuestionList.get(qIndex).type != 6) {
                for (int i = 0; i < mAnswerList.size(); i++) {
                    // Entries equal to 127 are left out, and getItem skips the same ones, so a row
                    // position maps to the same record in both. Element 0 of a record is the name
                    // and element qIndex + 1 is the entry for that question.
                    if ((int) mAnswerList.get(i).get(qIndex + 1) != 127) count++;
                }
            }
            return count;
        }

        @Override
        public ArrayList<Object> getItem(int position) {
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
            // Each column of the choice table is its own list sharing this adapter. The parent's
            // tag must hold an Integer column index, with 0 for status, 1 for name and 2 and up
            // for the choices.
            int col = (int) parent.getTag();
            if (convertView == null) { // 表單初賦值
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(
                        R.layout.voting_status_table_item, parent, false);
            }

            // Status and name stay visible. Choice columns show only in detail mode, and INVISIBLE
            // keeps their space so the rows stay aligned.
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
            // Views are reused, so the highlight, image and text are cleared before each row is
            // filled.
            highlight.setBackgroundColor(Color.TRANSPARENT);
            image.setBackgroundColor(Color.TRANSPARENT);
            image.setImageResource(0);
            text.setText("");
            // The highlight covers the totals row and the record rows of the correct column, but
            // not the title.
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
                switch (col) {
                    case 0:
                        text.setText(String.valueOf(submittedNum));
                        break;
                    case 1:
                        final String total = getContext().getResources().getString(R.string.total);
                        // Drops the last character of the total string and appends the number of
                        // records, which is the row count minus the two fixed rows.
                        text.setText(total.substring(0, total.length() - 1) + " " + (getCount() - 2));
                        break;
                    case 2:
                        // The totals for choice columns are copied from the chart count views in
                        // mStatusLayout. Those views must exist and be filled before this table is
                        // drawn.
                        text.setText(((TextView) mStatusLayout.findViewById(R.id.voting_status_chart_1_num)).getText());
                        break;
                    case 3:
                        text.setText(((TextView) mStatusLayout.findViewById(R.id.voting_status_chart_2_num)).getText());
                        break;
                    case 4:
                        text.setText(((TextView) mStatusLayout.findViewById(R.id.voting_status_chart_3_num)).getText());
                        break;
                    case 5:
                        text.setText(((TextView) mStatusLayout.findViewById(R.id.voting_status_chart_4_num)).getText());
                        break;
                    case 6:
                        text.setText(((TextView) mStatusLayout.findViewById(R.id.voting_status_chart_5_num)).getText());
                        break;
                }
            } else { // 作答紀錄
                text.setTextColor(0xff546672);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources()
                                .getDimension(R.dimen.voting_status_table_item_text_size));
                text.setTypeface(null, Typeface.NORMAL);
                // Record rows start at position 2, so position 2 reads the first counted record.
                ArrayList<Object> record = getItem(position - 2);
                if (record == null) return convertView;
                switch (col) {
                    case 0:
                        // The status mark shows for any non-zero entry.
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
                        // Column c marks entries equal to c - 1. Entry 1 shows in column 2 and
                        // entry 5 in column 6.
                        if ((col - 1) == (int) (record.get(qIndex + 1))) {
                            image.setImageResource(R.drawable.voting_status_table_answer);
                        }
                        break;
                }
            }
            return convertView; // 回傳內容
        }
    }

    private class SummaryAdapter1 extends BaseAdapter {
        private int numColumns;

        private void measureHeight(final GridView summaryGridView) {
            numColumns = summaryGridView.getNumColumns();
            // getCount depends on numColumns, so the column count is stored before the rows are
            // counted. A count of 0 or less means the grid has not resolved its columns yet, and
            // the sizing is posted to run again.
            int rowCount = (int) Math.ceil((double) getCount() / summaryGridView.getNumColumns());
            if (summaryGridView.getNumColumns() <= 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        measureHeight(summaryGridView);
                    }
                });
            }
            final ViewGroup.LayoutParams params = summaryGridView.getLayoutParams();
            params.height = (int) (getContext().getResources()
                    .getDimension(R.dimen.voting_summary_grid_item_height) * rowCount);
            summaryGridView.setLayoutParams(params);
        }

        @Override
        public int getCount() {
            // Row 0 is the header, followed by one row per summary entry, with numColumns cells
            // each.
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
            // Data rows shade every odd column; header cells stay clear.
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
                // Grid column 0 reads element 0 and columns 1 and 2 read elements 3 and 4.
                // Elements 1 and 2 of a summary entry are not shown by this adapter.
                text.setText(mSummaryList.get(row - 1).get((col != 0) ? (col + 2) : col)); // 統計單一紀錄
            }
            return convertView;
        }
    }

    private class SummaryAdapter extends BaseAdapter {

        private int numColumns;

        private void measureHeight(final GridView summaryGridView) {
            numColumns = summaryGridView.getNumColumns();
            int rowCount = (int) Math.ceil((double) getCount() / summaryGridView.getNumColumns());
            if (summaryGridView.getNumColumns() <= 0) {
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
                // Grid columns map one to one onto summary elements 0 to 4, matching the five
                // headers above.
                text.setText(mSummaryList.get(row - 1).get(col)); // 統計單一紀錄
            }
            return convertView;
        }
    }

    private class OpenEndedAdapter extends BaseAdapter {
        private int qIndex;
        private boolean forceShowDetail;
        /**
         * Decoded once per adapter and reused for every record that has no image.
         */
        private Bitmap noneImage = new BitmapDrawable(
                getContext().getResources(),
                getContext().getResources()
                        .openRawResource(R.drawable.voting_status_grid_none)).getBitmap();

        OpenEndedAdapter(final boolean forceShow) {
            forceShowDetail = forceShow;
        }

        void setQuestionIndex(final int mQuestionIndex, final GridView openEndedGridView) {
            // 如果無題目時
            if (mQuestionIndex >= mQuestionList.size()) return;

            qIndex = mQuestionIndex;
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
            // The grid is as tall as its rows plus the gaps between them. For example, 7 cells in
            // 3 columns make 3 rows, so the height is 3 item heights plus 2 spacings.
            params.height = (int) (getContext().getResources()
                    .getDimension(R.dimen.voting_status_grid_item_height) * rowCount
                    + openEndedGridView.getVerticalSpacing() * (rowCount - 1));
            openEndedGridView.setLayoutParams(params);
        }

        @Override
        public int getCount() {
            // One leading placeholder cell, plus one per record whose entry is null or exactly a
            // Bitmap; subclasses do not match. Non-type-6 questions get only the placeholder.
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
            // Position 0 is the invisible placeholder, so records start at position 1.
            convertView.setVisibility((position > 0) ? View.VISIBLE : View.INVISIBLE);
            ImageView image = convertView.findViewById(R.id.item_image);
            ArrayList<Object> record = getItem(position - 1);
            if (record == null) return convertView;
            Bitmap bitmap = (Bitmap) record.get(qIndex + 1);
            Log.i("VotingDialog", "[OpenEndedAdapter.getView] position = " + position + ", bitmap = " + bitmap);
            image.setImageBitmap((bitmap != null) ? bitmap : noneImage);
            // A missing answer always shows the placeholder image, while a real image shows only
            // in detail mode.
            image.setVisibility((bitmap == null || mShowDetail || forceShowDetail) ?
                                View.VISIBLE : View.INVISIBLE);
            TextView text = convertView.findViewById(R.id.item_text);
            text.setText((String) (record.get(0)));
            return convertView;
        }
    }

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
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(
                        R.layout.voting_sidebar_list_item, parent, false);
            }
            // The question currently shown gets the light background, and the one matching
            // mStatusIndex is marked activated. The two can differ.
            convertView.setBackgroundColor((position == mQuestionIndex) ?
                    0xfffafbfc : 0x00000000);
            convertView.setActivated((position == mStatusIndex));
            // Titles are numbered from 1, so position 0 reads Q1.
            String title = "Q" + (position + 1);
            TextView item = convertView.findViewById(R.id.item_title);
            item.setText(title);
            item = convertView.findViewById(R.id.item_text);
            item.setText(getItem(position).subject);
            return convertView;
        }
    }

}
