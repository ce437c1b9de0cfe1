/*
 * Draws up to three coloured ring segments on top of the image content, laid end to end clockwise
 * from the top of a stroked oval. Callers set sweep angles in degrees and segment colours. Each
 * setAngel overload requests a redraw, while setColor takes effect only at the next draw.
 */
package com.obnebex.novovueapp.voting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.obnebex.novovueapp.util.Utils;

public class StatisticImageView extends AppCompatImageView {
    private Paint mPaint = new Paint();
    /**
     * Sweep angles in degrees for the three segments. They all start at zero, so nothing is drawn
     * until they are set.
     */
    private float[] mAngel = {0, 0, 0};
    /**
     * Default colours for the first two segments. The third is zero, which is fully transparent in
     * ARGB.
     */
    private int[] mColor = new int[]{0xFF18A1FF, 0xFFBCBBBB, 0};
    private RectF mRectF = new RectF();

    public static final int COLOR = 0xFFFF8103;

    public StatisticImageView(Context context)
    {
        this(context, null);
    }

    public StatisticImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StatisticImageView(Context context, AttributeSet attrs,
                              int defStyle)
    {
        super(context, attrs, defStyle);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(COLOR);
        setStrokeWidthPx(Utils.dpToPx(7.5f));
    }

    public void setStrokeWidthPx(float width) {
        mPaint.setStrokeWidth(width);
    }

    public void setColor(int color0, int color1, int color2) {
        mColor[0] = color0;
        mColor[1] = color1;
        mColor[2] = color2;
    }

    /**
     * This single-angle form also resets the first colour to COLOR, replacing any colour given by
     * setColor. The other two angles keep their earlier values.
     */
    public void setAngel(float angel) {
        mAngel[0] = angel;
        mColor[0] = COLOR;
        invalidate();
    }

    public void setAngel(float angel0, float angel1) {
        mAngel[0] = angel0;
        mAngel[1] = angel1;
        invalidate();
    }

    public void setAngel(float angel0, float angel1, float angel2) {
        mAngel[0] = angel0;
        mAngel[1] = angel1;
        mAngel[2] = angel2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by one full stroke width on every side. Because the stroke is centred
        // on the path, this leaves half a stroke of margin inside the view bounds.
        mRectF.set(mPaint.getStrokeWidth(),
                mPaint.getStrokeWidth(),
                getWidth() - mPaint.getStrokeWidth(),
                getHeight() - mPaint.getStrokeWidth());
        // Three consecutive arcs starting at the top of the circle.
        mPaint.setColor(mColor[0]);
        canvas.drawArc(mRectF, -90, mAngel[0], false, mPaint);
        mPaint.setColor(mColor[1]);
        // Each segment starts where the previous one ended. For example, angles 90 and 180 make
        // segment 0 sweep from -90 to 0 and segment 1 from 0 to 180.
        canvas.drawArc(mRectF, -90 + mAngel[0], mAngel[1], false, mPaint);
        mPaint.setColor(mColor[2]);
        canvas.drawArc(mRectF, -90 + mAngel[0] + mAngel[1], mAngel[2], false, mPaint);

    }
}
