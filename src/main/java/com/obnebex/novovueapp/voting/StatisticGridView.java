/*
 * Lays out a grid whose first column is twice as wide as each other column. After the normal
 * layout pass it resizes the visible children and shifts them along the x axis.
 */
package com.obnebex.novovueapp.voting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

public class StatisticGridView extends GridView{
    private int mColumnCount = -1;
    public StatisticGridView(Context context) {
        this(context, null);
    }

    public StatisticGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatisticGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        System.out.println("layoutChildren()");
        // Widths are reassigned only when the column count differs from the last one seen. The
        // initial value of -1 forces this on the first pass.
        if (mColumnCount != getNumColumns()) {
            mColumnCount = getNumColumns();

            // The first column takes two shares of the width, the others one each.
            int columnWidth = (int)((float)getWidth() / (mColumnCount + 1));
            for (int i = 0; i < getChildCount(); i++) {
                int column = i % mColumnCount;
                View child = getChildAt(i);
                float leftX = 0;
                AbsListView.LayoutParams lp = (AbsListView.LayoutParams) child.getLayoutParams();
                if (column == 0) {
                    lp.width = columnWidth * 2;
                    leftX = 0;
                } else {
                    lp.width = columnWidth;
                    // Column 0 spans two shares, so each later column is offset by one extra
                    // share. For example, a width of 800 with 3 columns gives a columnWidth of
                    // 200: column 0 is 400 wide at x 0, column 1 starts at 400 and column 2 at
                    // 600.
                    leftX = columnWidth * (column + 1);
                }
                child.setX(leftX);
                child.setLayoutParams(lp);
            }
        }
    }
}
