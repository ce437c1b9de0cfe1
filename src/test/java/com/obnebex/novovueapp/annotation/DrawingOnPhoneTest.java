package com.obnebex.novovueapp.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obnebex.novovueapp.FileExplorerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 7, annotating a photo or PDF page: the layer draws only in annotation mode, and its pen,
 * eraser, undo and clear act on the strokes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingOnPhoneTest {

    @After
    public void tearDown() {
        FileExplorerActivity.gestureMode = 0;
    }

    private boolean stroke(DrawingOnPhone drawing) {
        long t = SystemClock.uptimeMillis();
        boolean handled = drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
        for (int x = 40; x <= 180; x += 20) {
            drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 180, 50, 0));
        // The next frame commits the finished stroke to the history.
        drawing.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return handled;
    }

    private int pixel(DrawingOnPhone drawing) {
        return drawing.getHistoryBitmap().getPixel(100, 50);
    }

    @Test
    public void drawsErasesUndoesAndClears() {
        DrawingOnPhone drawing = new DrawingOnPhone(RuntimeEnvironment.getApplication());
        drawing.layout(0, 0, 200, 100);
        drawing.setColor(Color.BLUE);

        FileExplorerActivity.gestureMode = 0;
        assertFalse(stroke(drawing));
        assertEquals(Color.TRANSPARENT, pixel(drawing));

        FileExplorerActivity.gestureMode = 1;
        stroke(drawing);
        assertEquals(Color.BLUE, pixel(drawing));

        drawing.setEraser();
        assertEquals(Color.WHITE, drawing.getColor());
        stroke(drawing);
        assertEquals(Color.TRANSPARENT, pixel(drawing));

        drawing.onClickUndo();
        assertEquals(Color.BLUE, pixel(drawing));

        drawing.clearAnnotation();
        assertEquals(Color.TRANSPARENT, pixel(drawing));
    }
}
