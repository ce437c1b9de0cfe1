/*
 * Collects the points of the stroke being drawn and, on finish, stores them as a HistoryPath in a
 * list of finished strokes. A listener is told when the current stroke grows past a static point
 * limit. draw either replays every finished stroke, each with its own paint, or draws only the
 * stroke in progress as a polyline with the given paint. HistoryStep copies getHistoryPaths to
 * save a snapshot.
 */
package com.obnebex.novovueapp.airnote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.obnebex.novovueapp.util.Utils;

import java.util.ArrayList;

public class LineSmoothPen {
    public static final String TAG = LineSmoothPen.class.getSimpleName();

    /**
     * Static, so setMaxCapability changes the limit for every pen at once.
     */
    private static int MAX_CAPABILITY = 1000;

    public static void setMaxCapability(int capability) {
        MAX_CAPABILITY = capability;
    }

    /**
     * One Path object is reused and reset on each draw of the stroke in progress.
     */
    private Path mCurrPath = new Path();
    private ArrayList<Point> mPoints = new ArrayList<Point>();
    private ArrayList<HistoryPath> mHistoryPaths = new ArrayList<HistoryPath>();
    private OnStrokeChangedListener mListener;

    public interface OnStrokeChangedListener {
        public void onCapacityExceeded();
    }


    public void addPoint(float x, float y) {
        mPoints.add(new Point(x, y));
        // With a limit of 1000 this fires on the 1001st point and on every point after it until
        // finish or clear; points are still added.
        if (mListener != null && mPoints.size() > MAX_CAPABILITY) {
            mListener.onCapacityExceeded();
        }
    }

    public void finish(Paint paint) {
        // A stroke with no points is ignored, so no empty HistoryPath is ever stored.
        if (mPoints.size() == 0) {
            return;
        }

        HistoryPath newPaths = new HistoryPath(mPoints, paint);
        mHistoryPaths.add(newPaths);
        // Clearing afterwards starts the next stroke.
        mPoints.clear();
    }

    public void clear() {
        mPoints.clear();
        mHistoryPaths.clear();
    }

    public boolean isEmpty() {
        // True only when there is neither a stroke in progress nor any finished stroke.
        return mPoints.size() == 0 && mHistoryPaths.size() == 0;
    }

    public ArrayList<HistoryPath> getHistoryPaths() {
        return mHistoryPaths;
    }

    public HistoryPath getLastHistoryPath() {
        // Requires at least one finished stroke; an empty list makes get(-1) throw.
        return mHistoryPaths.get(mHistoryPaths.size() - 1);
    }

    public void setOnStrokeChangedListener(OnStrokeChangedListener listener) {
        mListener = listener;
    }

    public void draw(Canvas canvas, Paint paint, Bitmap bitmap) {
        // The bitmap is used only to pick a mode, and the finished strokes are not drawn when one
        // is passed. A single-point stroke becomes a circle of half its stroke width, so width 8
        // gives radius 4.
        if (bitmap == null) {
            for (HistoryPath path : mHistoryPaths) {
                if (path.isPoint()) {
                    canvas.drawCircle(path.getOriginX(), path.getOriginY(), path.getPaint().getStrokeWidth() / 2f, path.getPaint());
                } else {
                    canvas.drawPath(path.getPath(), path.getPaint());
                }
            }
        } else {
            if (!mPoints.isEmpty()) {
                draw(canvas, paint, mPoints);
            }
        }
    }

    private void draw(Canvas canvas, Paint paint, ArrayList<Point> points) {
        if (points.isEmpty()) return;

        mCurrPath.reset();

        // When Utils.isAPoint holds, a circle is drawn with the paint from
        // Utils.createAndCopyColorAndAlphaForFillPaint rather than the given paint.
        if (Utils.isAPoint(points)) {
            canvas.drawCircle(points.get(0).x, points.get(0).y, paint.getStrokeWidth() / 2f, Utils.createAndCopyColorAndAlphaForFillPaint(paint, false));
        } else {
            if (points.size() == 0) {
                return;
            }

            Paint p = paint;
            boolean first = true;
            // The first point starts the path with moveTo, and each later point adds a straight
            // segment from the one before.
            for (Point point : points) {
                if (first) {
                    first = false;
                    mCurrPath.moveTo(point.x, point.y);
                } else {
                    mCurrPath.lineTo(point.x, point.y);
                }
            }
            canvas.drawPath(mCurrPath, p);
        }
    }
}
