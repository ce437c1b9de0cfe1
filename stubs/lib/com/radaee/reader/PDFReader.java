// Stands in for com.radaee.reader.PDFReader of the Radaee PDF SDK (not served by Maven Central; the
// real one is a native page view with zoom, selection and annotations). Only the members
// FragmentPdf calls: it shows one page of the opened Document at a time, fitted to the view; a
// horizontal swipe (or PDFGotoPage) changes the page, and each change is reported to the listener
// with OnPageChanged, then OnPageRendered once the page is drawn.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

public class PDFReader extends View {

    public interface PDFReaderListener {
        void OnPageModified(int pageno);

        void OnPageChanged(int pageno);

        void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

        void OnSelectEnd(String text);

        void OnOpenURI(String uri);

        void OnOpenJS(String js);

        void OnOpenMovie(String path);

        void OnOpenSound(int[] paras, String path);

        void OnOpenAttachment(String path);

        void OnOpen3D(String path);

        void OnZoomStart();

        void OnZoomEnd();

        void OnPageDisplayed(Canvas canvas, PDFVPage vpage);

        void OnPageRendered(int pageno);
    }

    private Document mDoc;
    private PDFReaderListener mListener;
    private int mPageNo;
    private Bitmap mPage;
    private float mDownX;

    public PDFReader(Context context) {
        super(context);
    }

    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void PDFOpen(Document doc, boolean paging, PDFReaderListener listener) {
        mDoc = doc;
        mListener = listener;
        PDFGotoPage(0);
    }

    public Document PDFGetDoc() {
        return mDoc;
    }

    /** The stand-in never modifies the document. */
    public boolean PDFCanSave() {
        return false;
    }

    public void PDFGotoPage(int pageno) {
        if (mDoc == null || pageno < 0 || pageno >= mDoc.GetPageCount()) {
            return;
        }
        mPageNo = pageno;
        mPage = null;
        if (mListener != null) {
            mListener.OnPageChanged(pageno);
        }
        invalidate();
    }

    public void PDFClose() {
        mDoc = null;
        mListener = null;
        mPage = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                // A swipe of a sixth of the width turns the page.
                if (Math.abs(dx) > getWidth() / 6f && getWidth() > 0) {
                    PDFGotoPage(dx < 0 ? mPageNo + 1 : mPageNo - 1);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPage = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDoc == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (mPage == null) {
            mPage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mDoc.RenderPage(mPageNo, mPage);
            canvas.drawBitmap(mPage, 0, 0, null);
            if (mListener != null) {
                mListener.OnPageRendered(mPageNo);
            }
        } else {
            canvas.drawBitmap(mPage, 0, 0, null);
        }
    }
}
