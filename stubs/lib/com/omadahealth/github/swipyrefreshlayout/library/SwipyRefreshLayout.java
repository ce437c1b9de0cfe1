// Stands in for com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout of
// SwipyRefreshLayout 1.2.3 (not served by Maven Central). Only what FragmentDocuments uses: a
// container around one scrolling child where pulling down from its top, or up from its bottom,
// further than a threshold calls OnRefreshListener.onRefresh with that edge; setRefreshing shows
// or hides a plain bar along the top while a refresh runs.
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY;
    private boolean mPulling;
    private final int mTouchSlop;
    private final Paint mBarPaint = new Paint();

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mBarPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidate();
    }

    /** Distance, in pixels, a pull must travel before it refreshes. */
    private float refreshDistance() {
        return 64 * getResources().getDisplayMetrics().density;
    }

    private View target() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View child = target();
        if (child == null || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // Take over the gesture only once the child cannot scroll further that way.
                if ((dy > mTouchSlop && !child.canScrollVertically(-1))
                        || (dy < -mTouchSlop && !child.canScrollVertically(1))) {
                    mPulling = true;
                }
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - mDownY;
                mPulling = false;
                if (Math.abs(dy) >= refreshDistance() && mListener != null) {
                    setRefreshing(true);
                    mListener.onRefresh(dy > 0 ? SwipyRefreshLayoutDirection.TOP
                            : SwipyRefreshLayoutDirection.BOTTOM);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                return true;
        }
        return mPulling;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRefreshing) {
            canvas.drawRect(0, 0, getWidth(), 4 * getResources().getDisplayMetrics().density, mBarPaint);
        }
    }
}
