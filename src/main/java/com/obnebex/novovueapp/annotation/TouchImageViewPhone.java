package com.obnebex.novovueapp.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.fileexplorerfragment.FragmentSinglePhoto;

/**
 * The image of FragmentPdf's annotation snapshot and of FragmentSinglePhoto: fitted and centred,
 * pinch zoom between the min and max zoom, and pan while zoomed. It takes gestures only while
 * FileExplorerActivity.gestureMode is 0 (with 1 the annotation layer draws). With a photo fragment
 * set, a horizontal fling at the fitted size pages to the next or previous photo, and a single tap
 * shows or hides the fragment's buttons.
 */
public class TouchImageViewPhone extends ImageView {
    private final Matrix mMatrix = new Matrix();
    private float mMinZoom = 1, mMaxZoom = 3, mZoom = 1;
    private float mLastX, mLastY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private FragmentSinglePhoto mFragment;

    public TouchImageViewPhone(Context context) {
        super(context);
    }

    public TouchImageViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    /** Sets up the gesture detectors and the fitting matrix; calling it again starts them anew. */
    public void sharedConstructing(Context context) {
        setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    /**
     * The fragment receives the page and tap callbacks (FragmentPdf passes null). Paging does not
     * depend on isSinglePhoto: FragmentSinglePhoto rebuilds its photo view with false on every
     * page change, and must still page from there.
     */
    public void setIsSinglePhoto(boolean isSinglePhoto, FragmentSinglePhoto fragment) {
        mFragment = fragment;
    }

    /** Fits the image again once the view has its new (full screen) size. */
    public void triggerScale() {
        post(new Runnable() {
            @Override
            public void run() {
                fitImage();
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        if (getScaleType() != ScaleType.MATRIX || d == null || d.getIntrinsicWidth() <= 0
                || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) d.getIntrinsicWidth(),
                getHeight() / (float) d.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        mZoom = 1;
        setImageMatrix(mMatrix);
    }

    /** Keeps a zoomed image covering the view, and a smaller side centred. */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (FileExplorerActivity.gestureMode != 0 || mScaleDetector == null) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mZoom > mMinZoom && !mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    fixTranslation();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on panning from where it is.
                int other = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(other);
                mLastY = event.getY(other);
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
            float factor = zoom / mZoom;
            mZoom = zoom;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mFragment != null) {
                mFragment.switchButtonVisibility();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mFragment == null || mZoom > mMinZoom || Math.abs(velocityX) <= Math.abs(velocityY)
                    || mFragment.loadingPhoto) {
                return false;
            }
            if (velocityX < 0 && mFragment.image_index + 1 < mFragment.image_total) {
                mFragment.goToNextPage();
            } else if (velocityX > 0 && mFragment.image_index > 0) {
                mFragment.goToPreviousPage();
            }
            return true;
        }
    }
}
