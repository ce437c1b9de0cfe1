package com.obnebex.novovueapp.annotation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.airnote.DrawView;
import com.obnebex.novovueapp.airnote.HistoryPath;

import java.util.ArrayList;

/**
 * The annotation layer over a PDF snapshot or a photo (FragmentPdf, FragmentSinglePhoto): AirNote's
 * DrawView, drawing only while FileExplorerActivity.gestureMode is 1 (otherwise touches pass
 * through to the image below). The eraser is DrawView's pixel eraser (alpha 1), so undo can take
 * an erasure back too. getColor reports the eraser as WHITE and the highlighter as YELLOW, which
 * is how the fragments map the current tool back to its button.
 */
public class DrawingOnPhone extends DrawView {
    private static final float PEN_WIDTH_DP = 3;
    private static final float WIDE_WIDTH_DP = 20;
    private static final int HIGHLIGHT_ALPHA = 0x66;

    private int mColor = Color.RED;

    public DrawingOnPhone(Context context) {
        this(context, null);
    }

    public DrawingOnPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /** Sets up the pen for the current tool, and the stroke bitmap once the view has a size. */
    public void initView() {
        setColor(mColor);
        if (getHistoryBitmap() == null && getWidth() > 0 && getHeight() > 0) {
            createBitmap(getWidth(), getHeight());
        }
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        if (color == Color.WHITE) {
            setPaintAlpha(1);
            setErasePaintWidthDp(WIDE_WIDTH_DP);
        } else {
            setPaintColor(color);
            setPaintAlpha(color == Color.YELLOW ? HIGHLIGHT_ALPHA : 0xFF);
            setPaintWidthDp(color == Color.YELLOW ? WIDE_WIDTH_DP : PEN_WIDTH_DP);
        }
    }

    public void setEraser() {
        setColor(Color.WHITE);
    }

    public void setHighlight() {
        setColor(Color.YELLOW);
    }

    public void onClickUndo() {
        ArrayList<HistoryPath> paths = getPaths();
        if (!paths.isEmpty() && getHistoryBitmap() != null) {
            paths.remove(paths.size() - 1);
            setPaths(paths);
        }
    }

    /** Before the first layout there is no bitmap, and nothing drawn to clear. */
    public void clearAnnotation() {
        if (getHistoryBitmap() != null) {
            clearDraw();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            ArrayList<HistoryPath> paths = getPaths();
            createBitmap(w, h);
            setPaths(paths);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (FileExplorerActivity.gestureMode != 1) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
