/*
 * Collects single-finger touch strokes into an off-screen ARGB bitmap and a list of HistoryPath
 * records, using the paint alpha as a tool switch: above 1 draws ink, exactly 1 clears pixels, and
 * anything lower draws a dashed lasso that deletes each recorded path it overlaps. onTouchEvent
 * feeds addPoint and finish, which pass points to the LineSmoothPen or the DashLinePen. ACTION_UP
 * or ACTION_CANCEL sets mFinishPath, and the next onDraw turns the pens' points into history
 * entries and reports them to the listener. createBitmap must run before setPaths, setBitmap or
 * clearDraw, since these draw through mCanvas.
 */
package com.obnebex.novovueapp.airnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obnebex.novovueapp.util.Utils;

import java.util.ArrayList;

public class DrawView extends View {
    public static final String TAG = DrawView.class.getSimpleName();

    private static final int DEFAULT_COLOR = 0xFF000000;
    private static final int DEFAULT_ALPHA = 0xFF;
    private static final float DEFAULT_STROKE_WIDTH = 4.0f;

    /**
     * Only one LineSmoothPen exists, so addPoint and finish drop any pointer id at or above this
     * bound, e.g. a second finger with id 1.
     */
    private static final int MAX_STROKE = 1;

    /**
     * Static, so every DrawView shares these values; the latest createBitmap call on any instance
     * decides what getDrawWidth and getsDrawHeight return.
     */
    private static int sDrawWidth = 0;
    private static int sDrawHeight = 0;

    private OnDrawChangedListener mListener;
    /**
     * createBitmap points both fields at one bitmap, so strokes committed through mCanvas are what
     * onDraw copies to the screen.
     */
    private Bitmap mBitmap, mHistoryBitmap;
    private Canvas mCanvas;

    private Paint mCurrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * PorterDuff CLEAR turns every pixel it touches transparent; this is the paint of the alpha-1
     * erase mode, and setErasePaintWidthDp sets its width.
     */
    private Paint mEraseBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Set by ACTION_DOWN; while false, moves and down/up points are not collected. forceFinish
     * clears it early.
     */
    private boolean mIsInSelRect = false;

    private LineSmoothPen[] mLineSmoothPens = new LineSmoothPen[MAX_STROKE];
    private DashLinePen mDashLinePen = new DashLinePen();

    private ArrayList<HistoryPath> mPaths = new ArrayList<>();
    private int mPaintColor = DEFAULT_COLOR;
    private int mPaintAlpha =  DEFAULT_ALPHA;

    /**
     * Set on ACTION_UP or a collecting ACTION_CANCEL; onDraw consumes it to commit the pens'
     * points once.
     */
    private boolean mFinishPath = false;

    public interface OnDrawChangedListener {
        void onStrokeAdded(HistoryPath path);

        void onStepAdded(ArrayList<HistoryPath> paths);
    }

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.i(TAG, "[DrawView]");

        Utils.setupStrokePaint(mCurrPaint);
        Utils.setupStrokePaint(mErasePaint);
        Utils.setupStrokePaint(mEraseBitmapPaint);
        mCurrPaint.setColor(mPaintColor);
        mCurrPaint.setAlpha(mPaintAlpha);
        mCurrPaint.setStrokeWidth(Utils.dpToPx(DEFAULT_STROKE_WIDTH));

        mErasePaint.setColor(0xFFEEEEEE);
        mErasePaint.setStrokeWidth(Utils.dpToPx(1.2f));
        mErasePaint.setPathEffect(new DashPathEffect(new float[]{Utils.dpToPx(10), Utils.dpToPx(8)}, 0));

        mEraseBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraseBitmapPaint.setColor(Color.TRANSPARENT);

        // When a pen exceeds its point capacity, forceFinish stops collecting for the rest of the
        // gesture; ACTION_UP still finishes and commits what was gathered.
        for (int i = 0; i < mLineSmoothPens.length; i++) {
            mLineSmoothPens[i] = new LineSmoothPen();
            mLineSmoothPens[i].setOnStrokeChangedListener(new LineSmoothPen.OnStrokeChangedListener() {
                @Override
                public void onCapacityExceeded() {
                    Log.i(TAG, "[onCapacityExceeded]");
                    forceFinish();
                }
            });
        }

        // The dashed erase paint also styles the lasso's shadow, and the lasso's capacity overflow
        // is handled the same way.
        mDashLinePen.setupShadowPaint(mErasePaint);
        mDashLinePen.setOnStrokeChangedListener(new DashLinePen.OnStrokeChangedListener() {
            @Override
            public void onCapacityExceeded() {
                Log.i(TAG, "[onCapacityExceeded]");
                forceFinish();
            }
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Points not yet committed are turned into history entries first so they are saved in
        // mPaths; this can also fire onStepAdded.
        if (!areLineSmoothPensEmpty() || !mDashLinePen.isEmpty()) {
            createHistoryPathFromPoints();
        }
        DrawViewSavedState savedState = new DrawViewSavedState(superState, mPaths, getPaintColor(), getPaintAlpha(), getPaintWidthPx());
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Log.i(TAG, "[onRestoreInstanceState]");
        if (!(state instanceof DrawViewSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        DrawViewSavedState savedState = (DrawViewSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // The width, colour and alpha setters then re-sync mPaintColor and mPaintAlpha with the
        // restored paint; a width of zero or less is ignored. The bitmap is not redrawn from the
        // restored paths here.
        mPaths = savedState.getPaths();
        mCurrPaint = savedState.getCurrentPaint();

        setPaintWidthPx(savedState.getPaintWidth());
        setPaintColor(savedState.getPaintColor());
        setPaintAlpha(savedState.getPaintAlpha());
    }

    /**
     * After this, onDraw skips the bitmap blit; createBitmap must run again before drawing.
     */
    public void release() {
        Log.i(TAG, "[release]");
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        mHistoryBitmap = null;
        mBitmap = null;
    }

    /**
     * Allocates a new blank bitmap of the given size; pixels from an earlier bitmap are not
     * carried over.
     */
    public void createBitmap(int width, int height) {
        sDrawWidth = width;
        sDrawHeight = height;
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mHistoryBitmap = mBitmap;
    }

    public static int getDrawWidth() {
        return sDrawWidth;
    }

    public static int getsDrawHeight() {
        return sDrawHeight;
    }

    public Bitmap getHistoryBitmap() {
        return mHistoryBitmap;
    }

    public void setOnDrawChangedListener(OnDrawChangedListener listener) {
        mListener = listener;
    }

    /**
     * Copies the list, wipes the bitmap and replays every path, so afterwards the bitmap matches
     * mPaths and any image placed by setBitmap is gone.
     */
    public void setPaths(ArrayList<HistoryPath> paths) {
        Log.i(TAG, "[setPaths] mPaths.size() = " + mPaths.size());

        mPaths = new ArrayList<>(paths);
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawHistory(mCanvas);
        invalidate();
    }

    public ArrayList<HistoryPath> getPaths() {
        return mPaths;
    }

    /**
     * Replaces the pixels with the given image without touching mPaths, so a later setPaths or
     * lasso removal repaints without it.
     */
    public void setBitmap(Bitmap bitmap) {
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mCanvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        invalidate();
    }

    /**
     * setColor also replaces the paint's alpha with the colour's own, so mPaintAlpha is
     * re-applied: setting 0x80FF0000 while mPaintAlpha is 0xFF leaves an opaque paint,
     * getPaintColor returns 0x80FF0000 and getPaintColorWithAlpha returns 0xFFFF0000.
     */
    public void setPaintColor(int paintColor) {
        invalidate();
        mPaintColor = paintColor;
        mCurrPaint.setColor(mPaintColor);
        mCurrPaint.setAlpha(mPaintAlpha);
    }

    public int getPaintColor() {
        return mPaintColor;
    }

    public int getPaintColorWithAlpha() {
        return mCurrPaint.getColor();
    }

    public void setPaintWidthPx(float widthPx) {
        if (widthPx <= 0) {
            return;
        }
        invalidate();
        mCurrPaint.setStrokeWidth(widthPx);
    }

    public void setPaintWidthDp(float widthDp) {
        setPaintWidthPx(Utils.dpToPx(widthDp));
    }

    public void setErasePaintWidthDp(float widthDp) {
        mEraseBitmapPaint.setStrokeWidth(Utils.dpToPx(widthDp));
    }

    public float getPaintWidthPx() {
        return mCurrPaint.getStrokeWidth();
    }

    public float getPaintWidthDp() {
        return Utils.pxToDp(mCurrPaint.getStrokeWidth());
    }

    /**
     * The stored alpha is the tool selector read by addPoint, finish and
     * createHistoryPathFromPoints, so changing it switches between ink, erase and lasso.
     */
    public void setPaintAlpha(int alpha) {
        invalidate();
        mPaintAlpha = alpha;
        mCurrPaint.setAlpha(mPaintAlpha);
    }

    public int getPaintAlpha() {
        return mPaintAlpha;
    }

    /**
     * Clears pixels, line-pen points and the history list, but not the lasso pen, and does not
     * notify the listener.
     */
    public void clearDraw() {
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (LineSmoothPen linePen : mLineSmoothPens) {
            linePen.clear();
        }
        mPaths.clear();
        invalidate();
    }

    private void createHistoryPathFromPoints() {
        Log.i(TAG, "[createHistoryPathFromPoints]");
        // Each pen closes its stroke with the paint matching the mode, its entries are appended to
        // mPaths, and the pen is emptied so a second commit cannot add them again.
        if (mPaintAlpha > 0) {
            for (LineSmoothPen linePen : mLineSmoothPens) {
                linePen.finish(mPaintAlpha > 1 ? mCurrPaint : mEraseBitmapPaint);
                mPaths.addAll(linePen.getHistoryPaths());
                linePen.clear();
            }
        } else {
            boolean isRemoved = false;
            HistoryPath historyPath = mDashLinePen.getLastHistoryPath();
            mDashLinePen.clear();
            // Lasso mode: the lasso's fill path and each recorded fill path become regions clipped
            // to the screen size, so off-screen parts never count as overlap.
            Region rect = new Region(0, 0, Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT);
            Region recordRegion = new Region();
            Region region = new Region();
            recordRegion.setPath(historyPath.getFillPath(), rect);
            // Walks backwards so that removing index i does not shift the entries still to be
            // visited.
            for (int i = mPaths.size() - 1; i >= 0; i--) {
                Log.i(TAG, "[createHistoryPathFromPoints] i = " + i);
                region.setPath(mPaths.get(i).getFillPath(), rect);
                // Bounds test that skips paths which cannot overlap before the costlier
                // intersection; op then keeps only the shared area and returns true when it is
                // non-empty, so any overlap removes the whole path.
                if (region.quickReject(recordRegion)) {
                    continue;
                }
                if (region.op(recordRegion, Region.Op.INTERSECT)) {
                    mPaths.remove(i);
                    isRemoved = true;
                }
            }
            Log.i(TAG, "[createHistoryPathFromPoints] isRemoved = " + isRemoved);
            // A lasso that touched nothing ends here, without a redraw or a listener call.
            if (!isRemoved) {
                return;
            }
            // setPaths copies the list and rebuilds the bitmap from the remaining paths.
            setPaths(mPaths);
        }
        if (mListener != null) {
            mListener.onStepAdded(mPaths);
        }
    }

    /**
     * Ink points only accumulate in the pen, which onDraw renders live; erase points are also
     * drawn straight into the bitmap with the clearing paint, so pixels vanish as the finger
     * moves; lasso points are taken from pointer 0 only.
     */
    private void addPoint(int pointerId, float x, float y) {
        if (mPaintAlpha > 1) {
            if (pointerId < MAX_STROKE) {
                mLineSmoothPens[pointerId].addPoint(x, y);
            }
        } else if (mPaintAlpha == 1) {
            if (pointerId < MAX_STROKE) {
                mLineSmoothPens[pointerId].addPoint(x, y);
                mLineSmoothPens[pointerId].draw(mCanvas, mEraseBitmapPaint, mHistoryBitmap);
            }
        } else {
            if (pointerId == 0) {
                mDashLinePen.addPoint(x, y);
            }
        }
    }

    /**
     * In ink mode the pen is drawn into the bitmap with the current paint, making the stroke
     * permanent, before being finished and reported through onStrokeAdded. Erase mode skips that
     * draw because addPoint already cleared the pixels. The lasso is finished with the dashed
     * paint and reports nothing here; its removal happens at commit.
     */
    private void finish(int pointerId) {
        if (mPaintAlpha > 1) {
            if (pointerId < MAX_STROKE) {
                mLineSmoothPens[pointerId].draw(mCanvas, mCurrPaint, mHistoryBitmap);
                mLineSmoothPens[pointerId].finish(mCurrPaint);
                if (mListener != null) {
                    mListener.onStrokeAdded(mLineSmoothPens[pointerId].getLastHistoryPath());
                }
            }
        } else if (mPaintAlpha == 1) {
            if (pointerId < MAX_STROKE) {
                mLineSmoothPens[pointerId].finish(mEraseBitmapPaint);
                if (mListener != null) {
                    mListener.onStrokeAdded(mLineSmoothPens[pointerId].getLastHistoryPath());
                }
            }
        } else {
            if (pointerId == 0) {
                mDashLinePen.finish(mErasePaint);
            }
        }
    }

    /**
     * Only stops point collection for the current gesture; the gathered points are kept.
     */
    public void forceFinish() {
        mIsInSelRect = false;
    }

    private boolean areLineSmoothPensEmpty() {
        boolean isEmpty = true;

        for (LineSmoothPen linePen : mLineSmoothPens) {
            if (!linePen.isEmpty()) {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // For down and up actions the acting pointer's index and id tell which finger changed;
        // ACTION_MOVE reads every pointer instead.
        int curIndex = event.getActionIndex();
        int curId = event.getPointerId(curIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Down 事件
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.i(TAG, "[onTouchEvent] ACTION_DOWN.");
                    // A new gesture re-enables collection and cancels a commit from the previous
                    // gesture that onDraw has not yet run.
                    mIsInSelRect = true;
                    mFinishPath = false;
                }

                // The down or up position is added too, so a tap without movement still gives the
                // pen a point.
                if (mIsInSelRect) {
                    addPoint(curId, event.getX(curIndex), event.getY(curIndex));
                }

                // Finish 事件
                if (action == MotionEvent.ACTION_UP) {
                    // ACTION_UP finishes and schedules the commit even when collection was
                    // stopped; ACTION_POINTER_UP only finishes that pointer.
                    Log.i(TAG, "[onTouchEvent] ACTION_UP.");
                    finish(curId);
                    mIsInSelRect = false;
                    mFinishPath = true;
                    performClick();
                } else if (action == MotionEvent.ACTION_POINTER_UP) {
                    finish(curId);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsInSelRect) {
                    // Batched samples are replayed oldest first, every pointer per time slice,
                    // then the current positions, so pens receive points in time order.
                    final int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; i++) {
                        for (int j = 0; j < event.getPointerCount(); j++) {
                            addPoint(event.getPointerId(j), event.getHistoricalX(j, i), event.getHistoricalY(j, i));
                        }
                    }
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        addPoint(event.getPointerId(i), event.getX(i), event.getY(i));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture still collecting is finished and committed, treating the event's
                // pointer as lifted.
                if (mIsInSelRect) {
                    finish(curId);
                    mIsInSelRect = false;
                    mFinishPath = true;
                    invalidate();
                }
                break;
        }

        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Replays mPaths in list order with each path's own paint, so later paths, including clearing
     * ones, cover earlier ones. A single-point path becomes a circle of half the stroke width,
     * e.g. radius 4 for width 8.
     */
    private void drawHistory(Canvas canvas) {
        for (HistoryPath path : mPaths) {
            if (path.isPoint()) {
                canvas.drawCircle(path.getOriginX(), path.getOriginY(), path.getPaint().getStrokeWidth() / 2f, path.getPaint());
            } else {
                canvas.drawPath(path.getPath(), path.getPaint());
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Reading and clearing the flag at once means one ACTION_UP commits once, even if onDraw
        // runs again.
        boolean finish = mFinishPath;
        mFinishPath = false;

        if (mHistoryBitmap != null) {
            canvas.drawBitmap(mHistoryBitmap, 0, 0, null);
        }

        // Uncommitted pen strokes are painted over the bitmap each frame with the current paint.
        for (LineSmoothPen linePen : mLineSmoothPens) {
            linePen.draw(canvas, mCurrPaint, mHistoryBitmap);
        }

        if (mCurrPaint.getAlpha() == 0) {
            mDashLinePen.draw(canvas, mErasePaint);
        }
        // Committing after drawing lets the gesture's final frame still show the pen contents
        // before the pens are emptied.
        if (finish && (!areLineSmoothPensEmpty() || !mDashLinePen.isEmpty())) {
            createHistoryPathFromPoints();
        }
    }

    /**
     * The parcel constructor must read in the order writeToParcel writes: path list, colour,
     * alpha, width.
     */
    static class DrawViewSavedState extends BaseSavedState {
        private ArrayList<HistoryPath> mPaths = new ArrayList<>();
        private float mPaintWidth;
        private int mPaintColor;
        private int mPaintAlpha;

        public static final Creator<DrawViewSavedState> CREATOR = new Creator<DrawViewSavedState>() {
            @Override
            public DrawViewSavedState createFromParcel(Parcel source) {
                return new DrawViewSavedState(source);
            }

            @Override
            public DrawViewSavedState[] newArray(int size) {
                return new DrawViewSavedState[size];
            }
        };

        private DrawViewSavedState(Parcel source) {
            super(source);

            source.readTypedList(mPaths, HistoryPath.CREATOR);
            mPaintColor = source.readInt();
            mPaintAlpha = source.readInt();
            mPaintWidth = source.readFloat();
        }

        DrawViewSavedState(Parcelable superState, ArrayList<HistoryPath> paths, int paintColor, int paintAlpha, float paintWidth) {
            super(superState);
            mPaths = paths;
            mPaintColor = paintColor;
            mPaintAlpha = paintAlpha;
            mPaintWidth = paintWidth;
        }

        ArrayList<HistoryPath> getPaths() {
            return mPaths;
        }

        float getPaintWidth() {
            return mPaintWidth;
        }

        int getPaintColor() {
            return mPaintColor;
        }

        int getPaintAlpha() {
            return mPaintAlpha;
        }

        /**
         * The rebuilt paint has anti-aliasing but not the bitmap-filter flag that the view's
         * initial paint carries.
         */
        Paint getCurrentPaint() {
            Paint mCurrPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Utils.setupStrokePaint(mCurrPaint);
            mCurrPaint.setColor(mPaintColor);
            mCurrPaint.setAlpha(mPaintAlpha);
            mCurrPaint.setStrokeWidth(mPaintWidth);

            return mCurrPaint;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeTypedList(mPaths);
            dest.writeInt(mPaintColor);
            dest.writeInt(mPaintAlpha);
            dest.writeFloat(mPaintWidth);
        }
    }
}
