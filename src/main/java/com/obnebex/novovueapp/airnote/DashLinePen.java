/*
 * Records the touch points of one annotation stroke while it is drawn and renders them as a
 * polyline over a darker, wider shadow. addPoint grows the current stroke and warns a listener
 * once it passes a point limit shared by every instance; finish moves the points with a copy of
 * the paint into the history list and starts a new stroke. draw renders only the stroke in
 * progress, so earlier strokes have to be drawn from the history.
 */
package com.obnebex.novovueapp.airnote;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.obnebex.novovueapp.util.Utils;

import java.util.ArrayList;

public class DashLinePen {

    /**
     * Static, so setMaxCapability changes the limit for every pen at once.
     */
    private static int MAX_CAPABILITY = 250;

    public static void setMaxCapability(int capacity) {
        MAX_CAPABILITY = capacity;
    }

    public interface OnStrokeChangedListener {
        void onCapacityExceeded();
    }

    public static final String TAG = DashLinePen.class.getSimpleName();

    private OnStrokeChangedListener mListener;
    private ArrayList<Point> mPoints = new ArrayList<Point>();
    private ArrayList<HistoryPath> mHistoryPaths = new ArrayList<HistoryPath>();
    private Path mCurrPath = new Path();
    private Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DashLinePen() {
    }

    /**
     * The shadow copies the paint but is near-black and 1.6 times as wide; a 10 px stroke gets a
     * 16 px shadow, leaving a 3 px dark edge on each side. Until this is called the shadow is a
     * plain anti-aliased paint.
     */
    public void setupShadowPaint(Paint paint) {
        mShadowPaint = new Paint(paint);
        mShadowPaint.setColor(0xff111111);
        mShadowPaint.setStrokeWidth(paint.getStrokeWidth() * 1.6f);
    }

    public void addPoint(float x, float y) {
        mPoints.add(new Point(x, y));

        // Notify the listener when the stroke holds more points than allowed.
        if ((null != mListener) && (mPoints.size() > MAX_CAPABILITY)) {
            mListener.onCapacityExceeded();
        }
    }

    public void finish(Paint paint) {
        // Empty strokes are not archived, so a tap-less finish adds nothing to the history.
        if (mPoints.size() == 0)
            return;
        mHistoryPaths.add(new HistoryPath(mPoints, new Paint(paint)));
        mPoints.clear();
    }

    public void clear() {
        mPoints.clear();
        mHistoryPaths.clear();
    }

    public boolean isEmpty() {
        return mPoints.size() == 0 && mHistoryPaths.size() == 0;
    }

    /**
     * Throws IndexOutOfBoundsException when no stroke has been finished yet.
     */
    public HistoryPath getLastHistoryPath() {
        return mHistoryPaths.get(mHistoryPaths.size() - 1);
    }

    public void setOnStrokeChangedListener(OnStrokeChangedListener listener) {
        mListener = listener;
    }

    public void draw(Canvas canvas, Paint inputPaint) {
        if (mPoints.isEmpty())
            return;
        draw(canvas, inputPaint, mPoints);
    }

    private void draw(Canvas canvas, Paint inputPaint, ArrayList<Point> points) {
        if (points.isEmpty())
            return;

        mCurrPath.reset();
        // A stroke that Utils.isAPoint judges a single spot is drawn as a filled circle of half
        // the stroke width, since a one-point path would draw nothing.
        if (Utils.isAPoint(points)) {
            canvas.drawCircle(points.get(0).x, points.get(0).y,
                    inputPaint.getStrokeWidth() / 2.0f,
                    Utils.createAndCopyColorAndAlphaForFillPaint(inputPaint, false));
        } else if (points.size() != 0) {
            boolean first = true;
            for (Point point : points) {
                if (first) {
                    first = false;
                    mCurrPath.moveTo(point.x, point.y);
                } else {
                    mCurrPath.lineTo(point.x, point.y);
                }
            }
            // Shadow first, then the stroke on top of it.
            canvas.drawPath(mCurrPath, mShadowPaint);
            canvas.drawPath(mCurrPath, inputPaint);
        }
    }

}
