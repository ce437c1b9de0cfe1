package com.obnebex.novovueapp.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.obnebex.novovueapp.airnote.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the dialogs, the AirNote pens and the adapters. Nothing here needs a
 * Context for sizes: dpToPx runs in static initialisers, so it uses the system display metrics.
 */
public class Utils {
    /** Screen size in pixels, from the system display metrics. */
    public static int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;

    /** Two points closer than this (in dp) count as one place: a dot, or a tap rather than a drag. */
    private static final float TOUCH_SLOP_DP = 8f;

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static void setupStrokePaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    /**
     * A fill paint with src's colour, alpha and transfer mode, to draw a one-point stroke as a dot
     * (an eraser keeps its clear mode). The flag is not read: every caller passes false.
     */
    public static Paint createAndCopyColorAndAlphaForFillPaint(Paint src, boolean flag) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(src.getColor());
        paint.setAlpha(src.getAlpha());
        paint.setXfermode(src.getXfermode());
        return paint;
    }

    /** True when every point of the stroke lies within the touch slop of the first one. */
    public static boolean isAPoint(List<Point> points) {
        Point first = points.get(0);
        for (Point p : points) {
            if (!isATouch(new float[]{first.x, first.y}, new float[]{p.x, p.y})) {
                return false;
            }
        }
        return true;
    }

    /** True when the finger moved less than the touch slop from initPos to lastPos. */
    public static boolean isATouch(float[] initPos, float[] lastPos) {
        return Math.hypot(lastPos[0] - initPos[0], lastPos[1] - initPos[1]) < dpToPx(TOUCH_SLOP_DP);
    }

    public static void mapPoints(float[] dst, Matrix matrix, float x, float y) {
        matrix.mapPoints(dst, new float[]{x, y});
    }

    /** Scales up or down to fit inside maxWidth x maxHeight, keeping the aspect ratio; null for null. */
    public static Bitmap scaleBitmap(Bitmap bitmap, float maxWidth, float maxHeight) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void writeBitmap(File file, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    public static void recycleBitmapDrawable(BitmapDrawable drawable) {
        if (drawable != null && drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
            drawable.getBitmap().recycle();
        }
    }

    /** The text after the last '.' of the file name, or "" when it has none. */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * File path of a picked file: the path of a file Uri, otherwise the media store's DATA column
     * (for a media document, looked up by its id); the Uri's own path when neither gives one.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Uri contentUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            selection = "_id=?";
            selectionArgs = new String[]{split[1]};
        }
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    /** The form body "k1=v1&k2=v2", keys and values URL-encoded as UTF-8. */
    public static String getPostDataString(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
