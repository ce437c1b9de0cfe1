// Stands in for com.radaee.util.PDFThumbView of the Radaee PDF SDK (not served by Maven Central), a
// strip of page thumbnails. Only the members FragmentPdf calls: thumbOpen shows the pages of the
// Document side by side (each rendered once, with its number under it), thumbGotoPage marks and
// scrolls to a page, and a tap on a thumbnail reports its page to OnPageClicked. A drag scrolls.
package com.radaee.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {
    private Document mDoc;
    private PDFViewThumb.PDFThumbListener mListener;
    private Bitmap[] mThumbs;
    private int mCurrent;
    private float mOffset;
    private float mDownX, mLastX;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFThumbView(Context context) {
        super(context);
    }

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The rtol argument is ignored in this stub, so thumbnails always run left to right from page
     * 0, unlike the Radaee SDK, where rtol asks for right-to-left page order.
     */
    public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener, boolean rtol) {
        mDoc = doc;
        mListener = listener;
        mThumbs = new Bitmap[doc.GetPageCount()];
        mCurrent = 0;
        mOffset = 0;
        invalidate();
    }

    public void thumbGotoPage(int pageno) {
        mCurrent = pageno;
        // Centre the page's cell, within the strip's ends.
        float cell = cellWidth();
        float max = Math.max(0, cell * pageCount() - getWidth());
        mOffset = Math.max(0, Math.min(max, cell * pageno - (getWidth() - cell) / 2));
        invalidate();
    }

    public void thumbClose() {
        mDoc = null;
        mListener = null;
        mThumbs = null;
    }

    private int pageCount() {
        return mThumbs == null ? 0 : mThumbs.length;
    }

    private float cellWidth() {
        return Math.max(1, getHeight() * 0.75f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float max = Math.max(0, cellWidth() * pageCount() - getWidth());
                mOffset = Math.max(0, Math.min(max, mOffset - (event.getX() - mLastX)));
                mLastX = event.getX();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int page = (int) ((event.getX() + mOffset) / cellWidth());
                if (Math.abs(event.getX() - mDownX) < 10 && page < pageCount() && mListener != null) {
                    thumbGotoPage(page);
                    mListener.OnPageClicked(page);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        if (mDoc == null || getHeight() == 0) {
            return;
        }
        float cell = cellWidth();
        float pad = getHeight() * 0.06f;
        mPaint.setTextSize(pad * 2.5f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        int first = (int) (mOffset / cell);
        for (int i = first; i < pageCount() && i * cell - mOffset < getWidth(); i++) {
            float left = i * cell - mOffset;
            int w = (int) (cell - 2 * pad), h = (int) (getHeight() - 5 * pad);
            if (mThumbs[i] == null && w > 0 && h > 0) {
                mThumbs[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mDoc.RenderPage(i, mThumbs[i]);
            }
            if (i == mCurrent) {
                mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
                canvas.drawRect(left, 0, left + cell, getHeight(), mPaint);
            }
            if (mThumbs[i] != null) {
                canvas.drawBitmap(mThumbs[i], left + pad, pad, null);
            }
            mPaint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(i + 1), left + cell / 2, getHeight() - pad, mPaint);
        }
    }
}
