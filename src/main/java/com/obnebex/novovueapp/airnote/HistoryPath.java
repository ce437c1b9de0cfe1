/*
 * Keeps a finished stroke as copied points plus colour, alpha, width and an erase flag, and
 * rebuilds its Paint and Path from them in generatePaint(). Both constructors fill those fields
 * and then call generatePaint(), so getPaint(), getPath() and getFillPath() work right after
 * construction. The parcel constructor reads the fields in exactly the order writeToParcel()
 * writes them.
 */
package com.obnebex.novovueapp.airnote;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;

import com.obnebex.novovueapp.util.Utils;

import java.util.ArrayList;

/**
 * One finished stroke. The pens clear their point list and keep changing their paint after a
 * stroke ends, so both are copied here; the paint is kept as its attributes, from which
 * generatePaint() rebuilds it.
 */
public class HistoryPath implements Parcelable {

    private ArrayList<Point> mPoints;
    private int mColor;
    private int mAlpha;
    private float mPaintWidth;
    private boolean mIsErase;
    private Paint mPaint;
    private Path mPath;

    public HistoryPath(ArrayList<Point> points, Paint paint) {
        mPoints = new ArrayList<Point>();
        for (Point point : points) {
            // Each point is copied, so later edits to the caller's Point objects leave this stroke
            // unchanged.
            mPoints.add(new Point(point.x, point.y));
        }
        mColor = paint.getColor();
        mAlpha = paint.getAlpha();
        mPaintWidth = paint.getStrokeWidth();
        // Any xfermode at all counts as erasing, and generatePaint() rebuilds it as CLEAR.
        mIsErase = paint.getXfermode() != null;
        generatePaint();
    }

    public void generatePaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The stored attributes are set after this call, so they override any of the same that it
        // sets.
        Utils.setupStrokePaint(mPaint);
        mPaint.setColor(mColor);
        // Alpha comes after the colour because setColor() also replaces the paint's alpha with the
        // colour's own.
        mPaint.setAlpha(mAlpha);
        mPaint.setStrokeWidth(mPaintWidth);
        if (mIsErase) {
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        mPath = new Path();
        // The first point starts the path and each later one adds a straight segment; an empty
        // list gives an empty path.
        for (int i = 0; i < mPoints.size(); i++) {
            if (i == 0) {
                mPath.moveTo(mPoints.get(i).x, mPoints.get(i).y);
            } else {
                mPath.lineTo(mPoints.get(i).x, mPoints.get(i).y);
            }
        }
    }

    public ArrayList<Point> getPoints() {
        return mPoints;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public Path getPath() {
        return mPath;
    }

    /**
     * The outline of the stroked path, for the eraser's region test.
     */
    public Path getFillPath() {
        Path fillPath = new Path();
        mPaint.getFillPath(mPath, fillPath);
        return fillPath;
    }

    public boolean isPoint() {
        return Utils.isAPoint(mPoints);
    }

    /**
     * Needs at least one point, or get(0) throws.
     */
    public float getOriginX() {
        return mPoints.get(0).x;
    }

    public float getOriginY() {
        return mPoints.get(0).y;
    }

    public float getPaintWidth() {
        return mPaintWidth;
    }

    /**
     * Only the stored width changes; the paint keeps its old width until generatePaint() runs
     * again.
     */
    public void setPaintWidth(float width) {
        mPaintWidth = width;
    }

    private HistoryPath(Parcel in) {
        int size = in.readInt();
        mPoints = new ArrayList<Point>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so x is read before y, matching the write
            // order.
            mPoints.add(new Point(in.readFloat(), in.readFloat()));
        }
        mColor = in.readInt();
        mAlpha = in.readInt();
        mPaintWidth = in.readFloat();
        mIsErase = in.readInt() != 0;
        generatePaint();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPoints.size());
        for (Point point : mPoints) {
            dest.writeFloat(point.x);
            dest.writeFloat(point.y);
        }
        dest.writeInt(mColor);
        dest.writeInt(mAlpha);
        dest.writeFloat(mPaintWidth);
        dest.writeInt(mIsErase ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HistoryPath> CREATOR = new Parcelable.Creator<HistoryPath>() {
        @Override
        public HistoryPath createFromParcel(Parcel in) {
            return new HistoryPath(in);
        }

        @Override
        public HistoryPath[] newArray(int size) {
            return new HistoryPath[size];
        }
    };
}
