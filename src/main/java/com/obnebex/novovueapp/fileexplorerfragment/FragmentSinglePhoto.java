/*
 * Shows one photo from a list of image paths, lets the user zoom it, page to its neighbours, draw
 * on it, and save the drawing together with the photo as a new PNG-encoded file in the photo's
 * folder. setPathAndList supplies the path and list, and onCreateView then builds the layout, the
 * annotation toolbar and a floating colour plate before calling selectAImage to decode and show
 * the photo. The fragment points the activity's shared view_image and drawing fields at its own
 * views, and the annotate, save and paging code reads them back through mActivity. Each decode
 * goes through generateImage. It samples the photo down to the fragment size once a layout pass
 * has recorded that size, and caps the pixel count before then. A worker thread pre-decodes the
 * previous and next paths, while page changes rebuild root_layout's children and decode again on
 * the UI thread.
 */
package com.obnebex.novovueapp.fileexplorerfragment;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.annotation.DrawingOnPhone;
import com.obnebex.novovueapp.annotation.TouchImageViewPhone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FragmentSinglePhoto extends
        com.obnebex.novovueapp.fileexplorerfragment.FragmentPdf {

    /**
     * Returns the position of the shown photo in lis. selectAImage sets it from a path match, and
     * each page change moves it by exactly one.
     */
    public int getCurrentIndex() {
        return image_index;
    }

    /** The current photo index within our list of photos */
    public int image_index;

    /** The total number of photos in our list of photos */
    public int image_total;

    protected long current_rotating_time;
    protected long last_rotating_time;

    private static final String LOG_TAG = "FragmentSinglePhoto";
    /**
     * Set to true at the end of every page change and to false when a toolbar drag starts. While
     * it is true, opening the annotation toolbar removes it from root and adds it again, so it is
     * the last child and sits on top.
     */
    private boolean m_is_change_page;
    /**
     * Zoomable view that shows mBmp. Every page change replaces it with a new instance, and
     * showPaintingTool hides it while view_image shows a snapshot instead.
     */
    private TouchImageViewPhone photo_image;
    private ProgressBar progressbar;
    private MediaScannerConnection sMediaScannerConnection;
    private FileExplorerActivity mActivity;
    /**
     * Path supplied by setPathAndList. onCreateView opens and records it, and getCurrentFile falls
     * back to it when lis is empty. Paging never changes it.
     */
    private String m_photo_path;
    private boolean isOpenDownloadedFile;
    /**
     * True after the zoom-in button is pressed and false after zoom-out. switchButtonVisibility
     * and mHideIconRunnable do nothing unless it is true.
     */
    private boolean m_is_full_screen;
    /**
     * Decoded bitmap of the photo on screen, owned by this fragment. recycleBmp frees it on
     * destroy and before each page change, and generateImage offers it as inBitmap for the next
     * foreground decode.
     */
    private Bitmap mBmp;
    private ImageView m_img_zoom_in;
    private ImageView m_img_zoom_out;
    /**
     * Three 16384-byte scratch buffers, one per decode slot: 0 for the previous photo, 1 for the
     * current one, 2 for the next. A sized decode gets the buffer of its slot as inTempStorage, so
     * the worker thread and the UI thread never share one.
     */
    byte[][] imageBytes = new byte[3][16 * 1024];

    /**
     * Bar of edit buttons. In full screen, switchButtonVisibility toggles it and mHideIconRunnable
     * hides it after a delay.
     */
    private LinearLayout m_edit_layout;

    /**
     * Buttons of the annotation toolbar. Each colour button swaps its own icon for a selected
     * variant and resets the other icons before it changes the drawing colour.
     */
    private ImageView m_img_annotate;
    private ImageView m_img_annotate_center;
    private ImageView m_img_annotate_red;
    private ImageView m_img_annotate_blue;
    private ImageView m_img_annotate_black;
    private ImageView m_img_annotate_highlight;
    private ImageView m_img_annotate_hand;
    private ImageView m_img_annotate_garbage;
    private ImageView m_img_annotate_eraser;

    /**
     * First on-screen position of the annotation toolbar that has y > 0. It is recorded once, and
     * a drag that ends outside root_layout puts the toolbar back here.
     */
    private float m_start_x;
    private float m_start_y;
    /**
     * Keeps the toolbar's start position from being overwritten by later layout passes.
     */
    private boolean m_set_start_position;
    /**
     * Whether the last drag event reported the pointer inside root_layout. ACTION_DRAG_ENDED reads
     * it to decide whether the toolbar must go back to its start position.
     */
    private boolean m_is_in_range = true;

    /**
     * Size of root_layout in pixels, read after each global layout and 0 before the first one.
     * loadBitmapFromView uses it as the bitmap size, and generateImage uses it to choose between
     * the two sampling rules.
     */
    private int m_fragment_height;
    private int m_fragment_width;
    /**
     * Annotation toolbar. While it is visible, annotation mode is on, both page changes are
     * refused, and mHideIconRunnable leaves the icons alone.
     */
    private LinearLayout m_annotate_layout;
    /**
     * Save guard. The save button sets it before it writes a file, and a failed save or
     * setIsSaving(false) clears it.
     */
    private boolean m_is_saving;
    private int saved_count = 1;

    /**
     * Ordered photo paths that image_index indexes into. setPathAndList replaces it with the
     * caller's list object, and while it is empty getCurrentFile uses m_photo_path.
     */
    ArrayList<String> lis = new ArrayList<String>();
    private ImageView m_img_save;
    /**
     * Inflated fragment layout that onCreateView returns. It is the parent of the annotation
     * toolbar when the toolbar is not sitting in root_layout after a drop.
     */
    private FrameLayout root;
    /**
     * True once the drawing and snapshot have been prepared for the current photo, so the next
     * toolbar open skips that work. It is cleared on destroy, on each page change and through
     * setInitAnnotate.
     */
    private boolean m_is_init_annotate;
    /**
     * FrameLayout that stacks the photo view, the snapshot view, the drawing layer and the
     * progress bar, in that order, so later children draw on top. It is also the drop target for
     * the annotation toolbar.
     */
    private FrameLayout root_layout;

    private ImageView m_img_annotate_undo;
    /**
     * Single shared instance. It is static, so image_index, lis and mBmp outlive one view and
     * carry over until setPathAndList and onCreateView run again.
     */
    private static FragmentSinglePhoto mFragment;
    /**
     * Built in onCreateView around GestureListener, which claims down and double-tap events.
     */
    public GestureDetector gestureDetector;
    private TextView no_clean;
    private TextView yes_clean;
    protected int angle = 0;

    /**
     * Empty no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public FragmentSinglePhoto() {

    }

    /**
     * Gives back the drawer that onCreateView disabled and clears m_is_init_annotate, so the next
     * view prepares annotation again. It also recycles the current bitmap. mActivity stays null if
     * onCreateView never ran, hence the check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivity != null) {
            mActivity.enableDrawer();
        }
        m_is_init_annotate = false;
        recycleBmp();

        Log.i(LOG_TAG, "FragmentSinglePhoto onDestroy this:"
                + this);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     * Callers must reset its path and list with setPathAndList before each opening.
     */
    public static FragmentSinglePhoto newInstance() {
        if (null == mFragment) {
            mFragment = new FragmentSinglePhoto();
        }
        return mFragment;
    }

    /**
     * Brings the floating plate in line with the drawing's current colour by clicking the matching
     * plate button, so the mode and the highlight ring follow the colour. The switch treats WHITE
     * as the eraser and YELLOW as the highlighter, so a white colour clicks circle_plate_eraser.
     * Any other colour leaves the plate unchanged.
     */
    @Override
    protected void resetLastColor() {
        if (mActivity.drawing != null) {
            int color = mActivity.drawing.getColor();
            switch (color) {
                case Color.WHITE:
                    circle_plate_eraser.performClick();
                    break;

                case Color.YELLOW:
                    circle_plate_highlight.performClick();
                    break;

                case Color.BLACK:
                    circle_plate_black.performClick();
                    break;

                case Color.BLUE:
                    circle_plate_blue.performClick();
                    break;

                case Color.RED:
                    circle_plate_red.performClick();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Path of the photo on screen: lis[image_index] when the list has entries, otherwise
     * m_photo_path. The save button takes the target folder and the base name from it.
     */
    @Override
    public String getCurrentFile() {
        if (lis.size() > 0) {
            return lis.get(image_index);
        } else {
            return m_photo_path;
        }
    }

    /**
     * Swaps the live photo for a still snapshot of root_layout before drawing starts. It then
     * shows the drawing layer and clicks the pen button, which highlights the plate ring for the
     * current colour. It must run after the first layout, because loadBitmapFromView sizes its
     * bitmap from the recorded width and height, and Bitmap.createBitmap rejects zero.
     */
    private void showPaintingTool() {
        int width = root_layout.getWidth();
        int height = root_layout.getHeight();
        Log.i(LOG_TAG, "showPaintingTool width:" + width);
        Log.i(LOG_TAG, "showPaintingTool height:" + height);
        // The snapshot is taken while photo_image is still visible, so it contains the photo as
        // currently displayed.
        Bitmap bitmap = loadBitmapFromView(root_layout);
        mActivity.view_image.setImageBitmap(bitmap);
        photo_image.setVisibility(View.GONE);
        mActivity.view_image.setVisibility(View.VISIBLE);
        if (mActivity.drawing != null) {
            mActivity.drawing.setVisibility(View.VISIBLE);
        }
        isShowCircle = true;
        circle_plate_pen.performClick();
    }

    /**
     * Clears isShowCircle, removes the floating plate from root_layout and returns to gesture
     * mode. Both page changes call it after they clear root_layout.
     */
    private void hidePaintingTool() {
        isShowCircle = false;
        root_layout.removeView(circle_plate_layout);
        enableGestureMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView");
        // Uses getActivity() directly because mActivity is assigned on the next line.
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        mActivity = (FileExplorerActivity) getActivity();
        // Lets the photo follow the device orientation while it is open.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The drawer stays disabled until onDestroy enables it again.
        mActivity.disableDrawer();
        Log.i(LOG_TAG, "hideBackMainPage");
        // The handler is created on the UI thread that runs onCreateView, so the delayed hide of
        // the back page also runs there, 200 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mActivity.hideBackMainPage();
            }
        }, 200);
        mActivity.setIsOpenSingleFile(true);
        // Both the plate and the clear-all dialog are built before any button that can show them
        // is wired.
        initPaintingTool(inflater);
        initCleanAllDialog(mActivity);
        controlMenuVisible();
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        root = (FrameLayout) inflater.inflate(R.layout.fragment_single_photo,
                container, false);
        // Setting any click listener makes root clickable, so it consumes taps that land on its
        // empty areas.
        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        root_layout = (FrameLayout) root.findViewById(R.id.root_layout);
        root_layout.setOnDragListener(new MyDragListener());
        // On every layout pass, posts a read of root_layout's size. Posting defers the read until
        // the pass has finished and the size is final. generateImage and loadBitmapFromView depend
        // on these values.
        ViewTreeObserver vto = root_layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                root_layout.post(new Runnable() {

                    @Override
                    public void run() {
                        m_fragment_height = root_layout.getHeight();
                        m_fragment_width = root_layout.getWidth();
                        Log.i(LOG_TAG, "root_layout width:" + m_fragment_width);
                        Log.i(LOG_TAG, "root_layout height:"
                                + m_fragment_height);
                    }
                });
            }
        });
        progressbar = (ProgressBar) root.findViewById(R.id.progressbar);
        // The activity's shared view fields now point at this layout's snapshot view and drawing
        // layer. Other code reaches them through mActivity.
        mActivity.view_image = (TouchImageViewPhone) root.findViewById(R.id.touch_view_image);
        mActivity.drawing = (DrawingOnPhone) root.findViewById(R.id.drawing);
        m_img_zoom_in = (ImageView) root.findViewById(R.id.img_zoom_in);
        m_img_zoom_out = (ImageView) root.findViewById(R.id.img_zoom_out);
        // Enters full screen: the activity bar is hidden, zoom-in is swapped for zoom-out, the
        // image is rescaled, and a hide of the remaining icons is scheduled 3 s later.
        m_img_zoom_in.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                m_is_full_screen = true;
                mActivity.setFullScreen(true);
                mActivity.hideToolBar();
                m_img_zoom_out.setVisibility(View.VISIBLE);
                m_img_zoom_in.setVisibility(View.GONE);
                mActivity.view_image.triggerScale();
                delayHideIcons();
            }
        });
        // Leaves full screen and shows the edit bar again. Any pending hide then returns early,
        // because m_is_full_screen is false.
        m_img_zoom_out.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                m_is_full_screen = false;
                mActivity.setFullScreen(false);
                mActivity.showToolBar();
                m_img_zoom_in.setVisibility(View.VISIBLE);
                m_img_zoom_out.setVisibility(View.GONE);
                m_edit_layout.setVisibility(View.VISIBLE);
            }
        });

        m_edit_layout = (LinearLayout) root.findViewById(R.id.edit_layout);
        m_img_annotate_center = (ImageView) root
                .findViewById(R.id.img_annotate_center);
        m_img_annotate_red = (ImageView) root.findViewById(R.id.img_annotate_red);
        m_img_annotate_blue = (ImageView) root.findViewById(R.id.img_annotate_blue);
        m_img_annotate_black = (ImageView) root.findViewById(R.id.img_annotate_black);
        m_img_annotate_highlight = (ImageView) root.findViewById(R.id.img_annotate_highlight);
        m_img_annotate_hand = (ImageView) root.findViewById(R.id.img_annotate_hand);
        m_img_annotate_garbage = (ImageView) root.findViewById(R.id.img_annotate_garbage);
        m_img_annotate_eraser = (ImageView) root.findViewById(R.id.img_annotate_eraser);
        m_img_annotate_undo = (ImageView) root.findViewById(R.id.img_annotate_undo);
        // Selects red. The icons are updated first, then the colour is set and annotation mode is
        // turned on.
        m_img_annotate_red.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                m_img_annotate_red.setImageResource(R.drawable.annotate_red_seleted);
                m_img_annotate_blue.setImageResource(R.drawable.annotate_blue);
                m_img_annotate_black.setImageResource(R.drawable.annotate_black);
                m_img_annotate_highlight.setImageResource(R.drawable.annotate_highlight);
                m_img_annotate_eraser.setImageResource(R.drawable.annotate_eraser);
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);

                mActivity.drawing.setColor(Color.RED);
                enableAnnotationMode();

            }
        });
        // Selects blue in the same way as red. Opening the toolbar ends with a click on this
        // button.
        m_img_annotate_blue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);
                m_img_annotate_red.setImageResource(R.drawable.annotate_red);
                m_img_annotate_blue.setImageResource(R.drawable.annotate_blue_selected);
                m_img_annotate_black.setImageResource(R.drawable.annotate_black);
                m_img_annotate_highlight.setImageResource(R.drawable.annotate_highlight);
                m_img_annotate_eraser.setImageResource(R.drawable.annotate_eraser);
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);

                mActivity.drawing.setColor(Color.BLUE);
                enableAnnotationMode();

            }
        });
        // Selects black in the same way as red.
        m_img_annotate_black.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);
                m_img_annotate_red.setImageResource(R.drawable.annotate_red);
                m_img_annotate_blue.setImageResource(R.drawable.annotate_blue);
                m_img_annotate_highlight.setImageResource(R.drawable.annotate_highlight);
                m_img_annotate_eraser.setImageResource(R.drawable.annotate_eraser);
                m_img_annotate_black.setImageResource(R.drawable.annotate_black_selected);
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);

                mActivity.drawing.setColor(Color.BLACK);
                enableAnnotationMode();

            }
        });
        // Selects the eraser. Annotation mode is turned on before the drawing is switched to
        // eraser.
        m_img_annotate_eraser.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);
                m_img_annotate_red.setImageResource(R.drawable.annotate_red);
                m_img_annotate_blue.setImageResource(R.drawable.annotate_blue);
                m_img_annotate_highlight.setImageResource(R.drawable.annotate_highlight);
                m_img_annotate_black.setImageResource(R.drawable.annotate_black);
                m_img_annotate_eraser.setImageResource(R.drawable.annotate_eraser_selected);
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);

                enableAnnotationMode();
                mActivity.drawing.setEraser();

            }
        });
        // Selects the highlighter. The drawing is switched first, then annotation mode is turned
        // on.
        m_img_annotate_highlight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);
                m_img_annotate_red.setImageResource(R.drawable.annotate_red);
                m_img_annotate_blue.setImageResource(R.drawable.annotate_blue);
                m_img_annotate_black.setImageResource(R.drawable.annotate_black);
                m_img_annotate_eraser.setImageResource(R.drawable.annotate_eraser);
                m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);
                m_img_annotate_highlight.setImageResource(R.drawable.annotate_highlight_selected);
                mActivity.drawing.setHighlight();

                enableAnnotationMode();
            }
        });
        // Toggles between gesture and drawing modes based on the shared static gestureMode. Mode 1
        // shows the pen icon and switches to gestures. Mode 0 turns drawing back on and clicks the
        // colour button that matches the drawing's colour, so that icon appears selected again.
        // Any other value does nothing.
        m_img_annotate_hand.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG,
                        "click m_img_annotate_hand mActivity.gestureMode:"
                                + FileExplorerActivity.gestureMode);
                if (FileExplorerActivity.gestureMode == 1) {
                    m_img_annotate_hand.setImageResource(R.drawable.annotate_pen);
                    m_img_annotate_red.setImageResource(R.drawable.annotate_red);
                    m_img_annotate_blue.setImageResource(R.drawable.annotate_blue);
                    m_img_annotate_black.setImageResource(R.drawable.annotate_black);
                    m_img_annotate_eraser.setImageResource(R.drawable.annotate_eraser);
                    m_img_annotate_highlight.setImageResource(R.drawable.annotate_highlight);

                    enableGestureMode();

                } else if (FileExplorerActivity.gestureMode == 0) {
                    m_img_annotate_hand.setImageResource(R.drawable.annotate_hand);
                    enableAnnotationMode();

                    int color = mActivity.drawing.getColor();
                    switch (color) {
                        case Color.WHITE:
                            m_img_annotate_eraser.performClick();
                            break;

                        case Color.YELLOW:
                            m_img_annotate_highlight.performClick();
                            break;

                        case Color.BLACK:
                            m_img_annotate_black.performClick();
                            break;

                        case Color.BLUE:
                            m_img_annotate_blue.performClick();
                            break;

                        case Color.RED:
                            m_img_annotate_red.performClick();
                            break;

                        default:
                            break;
                    }

                }
            }
        });

        // Only asks for confirmation here. The clearing happens in the yes handler built by
        // initCleanAllDialog.
        m_img_annotate_garbage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                clean_all_dialog.show();
            }
        });
        // Undoes the last stroke on the shared drawing layer.
        m_img_annotate_undo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                mActivity.drawing.onClickUndo();

            }
        });
        m_annotate_layout = (LinearLayout) root
                .findViewById(R.id.annotate_layout);
        ViewTreeObserver annotate_layout_vto = m_annotate_layout
                .getViewTreeObserver();
        // Stays attached for every layout pass, but the flag below lets only the first pass with a
        // positive y store the start position.
        annotate_layout_vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                float x = m_annotate_layout.getX();
                float y = m_annotate_layout.getY();
                Log.i(LOG_TAG, "annotate_layout_vto m_start_x:" + m_start_x);
                Log.i(LOG_TAG, "annotate_layout_vto m_start_y:" + m_start_y);
                // Remember the first laid-out position so the toolbar can snap back to it
                if (y > 0 && !m_set_start_position) {
                    m_set_start_position = true;
                    m_start_x = x;
                    m_start_y = y;
                }
            }
        });
        // A long press on the toolbar's centre icon drags the whole toolbar. MyDragListener on
        // root_layout handles the drop.
        m_img_annotate_center.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.i(LOG_TAG, "long click m_project_text[0]");
                startDrag(m_annotate_layout);// 在长按事件处理中调用.startDrag()方法，开始拖拽过程。
                return false;
            }
        });
        m_img_save = (ImageView) root.findViewById(R.id.img_save);
        m_img_save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click save m_is_saving:" + m_is_saving);
                // Blocks repeated saves. The flag is cleared by setIsSaving(false) once a save is
                // reported, or here when the save fails.
                if (!m_is_saving) {
                    // The flag is set before any work, so a second tap during a slow save falls
                    // into the outer check and does nothing.
                    m_is_saving = true;
                    System.gc();
                    root_layout.buildDrawingCache(); // enable drawing cache
                    // The cache bitmap of root_layout holds the photo. overlay then paints the
                    // drawing's snapshot onto that same bitmap, so combined and bitmap are one
                    // object.
                    Bitmap bitmap = root_layout.getDrawingCache();
                    Bitmap bitmap_annotate = loadBitmapFromView(mActivity.drawing);
                    Bitmap combined = overlay(bitmap, bitmap_annotate);
                    String mPath = getCurrentFile();
                    File photo_file = new File(mPath);
                    String name = photo_file.getName();
                    // Splits at the last dot. For example, IMG_1.jpg gives "IMG_1" and "jpg" and
                    // is saved as IMG_1_ followed by a 14-digit timestamp and ".jpg". A second
                    // save in another second gets a different name.
                    String mainname = name.substring(0, name.lastIndexOf("."));
                    String extname = name
                            .substring(name.lastIndexOf(".") + 1);
                    Log.i(LOG_TAG, "saved name mainname:" + mainname);
                    Log.i(LOG_TAG, "saved name extname:" + extname);
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat(
                            "yyyyMMddHHmmss");// 设置日期格式
                    String saved_name = mainname + "_" + df.format(calendar.getTime()) + "."
                            + extname;
                    Log.i(LOG_TAG, "saved name saved_name:" + saved_name);
                    // The copy is written next to the source photo, in the same folder.
                    String save_path = photo_file.getParentFile().getAbsolutePath()
                            + "/" + saved_name;
                    File file = new File(save_path);
                    try {
                        // The stream is closed in finally even if compress or flush throws. The
                        // outer catch then still handles the failure.
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            combined.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }

                        // On success m_is_saving stays true. It is cleared only when
                        // setIsSaving(false) is called after the success dialog.
                        mActivity.galleryAddPic(mActivity, save_path);
                        mActivity.showSaveSuccessDialog(save_path);
                        mActivity.setNeedRefresh(true);
                    } catch (Exception e) {
                        // Any failure, including opening the file, clears the guard so the user
                        // can tap save again, and shows a short toast.
                        e.printStackTrace();
                        m_is_saving = false;
                        Toast.makeText(mActivity, R.string.photo_save_failed, Toast.LENGTH_SHORT).show();
                    }

                }
            }

        });
        m_img_annotate = (ImageView) root.findViewById(R.id.img_annotate);
        // Toggles the annotation toolbar. Hiding it restores the pen icon, switches to gestures
        // and schedules the icon hide. Showing it re-adds it on top after a page change. On the
        // first open for a photo it also prepares the drawing and snapshot and restores the last
        // colour. Every open ends by selecting blue.
        m_img_annotate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click m_img_annotate m_annotate_layout.getVisibility():"
                        + m_annotate_layout.getVisibility());
                if (m_annotate_layout.getVisibility() == View.VISIBLE) {

                    m_annotate_layout.setVisibility(View.GONE);
                    m_img_annotate_hand.setImageResource(R.drawable.annotate_pen);
                    enableGestureMode();

                    delayHideIcons();
                } else {
                    m_annotate_layout.setVisibility(View.VISIBLE);
                    if (m_is_change_page) {
                        root.removeView(m_annotate_layout);
                        root.addView(m_annotate_layout);
                    }
                    if (!m_is_init_annotate) {
                        m_is_init_annotate = true;
                        if (mActivity.drawing != null) {
                            initDrawing();
                        }
                        initViewImage();
                        showPaintingTool();
                        resetLastColor();
                    }

                    m_img_annotate_blue.performClick();
                }

            }
        });
        // photo_image is found in initViewAndPhotoImage, so this must run before selectAImage sets
        // its bitmap.
        initDrawing();
        initViewAndPhotoImage();
        root_layout.setOnClickListener(null);
        Log.i(LOG_TAG, "photo_path:" + m_photo_path);
        mActivity.saveRecentFile(m_photo_path);
        // selectAImage calls equals on its argument, so setPathAndList must have supplied a
        // non-null path before the view is created.
        selectAImage(m_photo_path);
        if (m_photo_path != null) {
            final File f = new File(m_photo_path);
            Handler handler1 = new Handler();
            // Posts the file name to the toolbar 300 ms later. It captures f, so a later page
            // change does not affect the title this call posts.
            handler1.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mActivity.updateToolbarWhenOpenVideoOrPhoto(f.getName(), 1);
                }
            }, 300);
        }
        boolean isFull = mActivity.getPictureFullScreen();
        Log.i(LOG_TAG, "open picture isFull:" + isFull);
        // If the activity remembers full screen, the zoom-in button is clicked in code so the
        // photo opens in the same state.
        if (isFull) {
            m_img_zoom_in.performClick();
        }
        return root;
    }

    /**
     * Adds a MediaStore image row and writes the bitmap as PNG through the returned content URI.
     * It then looks up the mini thumbnail and stores a micro thumbnail record for it, and returns
     * the URI string. A null source deletes the new row and returns null. Any exception also
     * deletes the row and returns null.
     */
    public final String insertImage(ContentResolver cr,
            Bitmap source, String title, String description) {

        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, title);
        values.put(Images.Media.DESCRIPTION, description);
        values.put(Images.Media.MIME_TYPE, "image/png");
        values.put(Images.Media.DATE_MODIFIED, System.currentTimeMillis());
        values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri url = null;
        String stringUrl = null;

        try {
            url = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            if (source != null) {
                OutputStream imageOut = cr.openOutputStream(url);
                try {
                    source.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                } finally {
                    imageOut.close();
                }
                // The row id is the last path segment of the content URI, and the thumbnail
                // records are keyed by it.
                long id = ContentUris.parseId(url);
                // Wait until MINI_KIND thumbnail is generated.
                Bitmap miniThumb = Images.Thumbnails.getThumbnail(cr, id,
                        Images.Thumbnails.MINI_KIND, null);
                // Passes the mini thumbnail's own width and height, so storeThumbnail computes a
                // scale of 1 on both axes.
                storeThumbnail(cr, miniThumb, id, miniThumb.getWidth(), miniThumb.getHeight(),
                        Images.Thumbnails.MICRO_KIND);
            } else {
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        if (url != null) {
            stringUrl = url.toString();
        }

        return stringUrl;
    }

    /**
     * Scales the source bitmap to the given size and inserts a thumbnail
     * record with its kind, image id and dimensions.
     */
    private Bitmap storeThumbnail(ContentResolver cr, Bitmap source, long id,
            float width, float height, int kind) {
        // create the matrix to scale it
        Matrix matrix = new Matrix();

        // Scale factors from the target size to the source size. For example, a target of 96 over
        // a 512-pixel source gives 0.1875.
        float scaleX = width / source.getWidth();
        float scaleY = height / source.getHeight();

        matrix.setScale(scaleX, scaleY);

        Bitmap thumb = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(),
                matrix, true);
        // Only the kind, image id and dimensions are stored; no pixel data is written through this
        // record.
        ContentValues values = new ContentValues(4);
        values.put(Images.Thumbnails.KIND, kind);
        values.put(Images.Thumbnails.IMAGE_ID, (int) id);
        values.put(Images.Thumbnails.HEIGHT, thumb.getHeight());
        values.put(Images.Thumbnails.WIDTH, thumb.getWidth());
        cr.insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
        return thumb;
    }

    public Bitmap loadBitmapFromView(View v) {
        // The bitmap always has the fragment's recorded size, whatever view is passed. ARGB_8888
        // uses 4 bytes per pixel, so 1080 by 1920 takes about 8.3 MB.
        Bitmap b = Bitmap.createBitmap(m_fragment_width, m_fragment_height,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.measure(View.MeasureSpec.makeMeasureSpec(m_fragment_width,
                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m_fragment_height,
                        View.MeasureSpec.EXACTLY));

        // Finally draw the control to the canvas

        v.draw(c);
        // measure is called but layout is not, so the view draws with the bounds from its last
        // layout.
        return b;

    }

    /**
     * Draws bmp1 onto its own canvas and then bmp2 at the top-left corner, without scaling. It
     * returns bmp1 itself, modified in place, so bmp1 must be mutable because a Canvas cannot wrap
     * an immutable bitmap.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = bmp1;
        Canvas canvas = new Canvas(bmp1);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    private void startDrag(View v) {
        // A user drag means the toolbar's position is being chosen again, so the re-add on the
        // next toolbar open is turned off.
        m_is_change_page = false;
        ClipData data = ClipData.newPlainText("", "");
        // 当开始长按一个View时，定义阴影以及其它信息，开启一个拖拽动作
        // 参数1：拖拽时携带的数据。参数3：控件本身（localState），用于后面的处理。
        // 参数2：拖拽时拖拽阴影。参数0：无意义的标识位
        v.startDrag(data, new View.DragShadowBuilder(v), v, 0);
        // The original is hidden while the drag shadow moves. The drop handler makes it visible
        // again at its new place.
        v.setVisibility(View.INVISIBLE);// 将拖拽对象设置为不可见
    }

    /**
     * Setting false makes the next toolbar open prepare the drawing and snapshot again. Setting
     * true skips that preparation.
     */
    public void setInitAnnotate(boolean is_init_annotate) {
        m_is_init_annotate = is_init_annotate;
    }

    /**
     * Drop handler on root_layout for the dragged toolbar. STARTED, ENTERED and EXITED keep
     * m_is_in_range current. DROP moves the view into root_layout at the drop point, and ENDED
     * outside root_layout moves it back to its recorded start. It returns true for every event,
     * which a listener must do on ACTION_DRAG_STARTED to keep receiving events for that drag.
     */
    class MyDragListener implements OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.i(LOG_TAG, "ACTION_DRAG_STARTED");
                    m_is_in_range = true;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.i(LOG_TAG, "ACTION_DRAG_ENTERED");
                    m_is_in_range = true;
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    Log.i(LOG_TAG, "ACTION_DRAG_EXITED");
                    m_is_in_range = false;
                    break;
                case DragEvent.ACTION_DROP:
                    // Drop coordinates are relative to root_layout.
                    float x = event.getX();
                    float y = event.getY();

                    // The local state is the view that startDrag passed, so the dragged view can
                    // be found without a lookup.
                    View dragView = (View) event.getLocalState();// 得到拖拽开始时的localState参数，即被拖拽的View
                    ViewGroup owner = (ViewGroup) dragView.getParent();// 得到该空间的父容器
                    owner.removeView(dragView);// 从父容器中移除此控件
                    FrameLayout container = (FrameLayout) v;
                    int width = m_annotate_layout.getWidth();
                    int height = m_annotate_layout.getHeight();
                    Log.i(LOG_TAG, "ACTION_DROP width:" + width);
                    // Centres the toolbar on the drop point. For example, a 400 by 120 toolbar
                    // dropped at (500, 800) gets (300, 740). The size comes from m_annotate_layout
                    // because startDrag is only called with that view.
                    dragView.setX(x - width / 2);
                    dragView.setY(y - height / 2);
                    root_layout.addView(dragView);
                    dragView.setVisibility(View.VISIBLE);// 设置拖拽View可见

                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    Log.i(LOG_TAG, "ACTION_DRAG_ENDED m_is_in_range:"
                            + m_is_in_range);
                    // A drop inside root_layout also ends with ENDED, but m_is_in_range is still
                    // true then. Only a drag released outside root_layout reaches this branch.
                    if (!m_is_in_range) {

                        View dragView1 = (View) event.getLocalState();// 得到拖拽开始时的localState参数，即被拖拽的View
                        ViewGroup owner1 = (ViewGroup) dragView1.getParent();// 得到该空间的父容器
                        owner1.removeView(dragView1);// 从父容器中移除此控件
                        FrameLayout container1 = (FrameLayout) v;
                        int width1 = m_annotate_layout.getWidth();
                        int height1 = m_annotate_layout.getHeight();
                        Log.i(LOG_TAG, "ACTION_DROP width:" + width1);
                        // Puts the toolbar back at the first position recorded by the layout
                        // listener.
                        dragView1.setX(m_start_x);
                        dragView1.setY(m_start_y);
                        root_layout.addView(dragView1);
                        dragView1.setVisibility(View.VISIBLE);// 设置拖拽View可见
                    }

                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Frees mBmp's pixels and clears the field, so generateImage never offers a recycled bitmap as
     * inBitmap.
     */
    private void recycleBmp() {
        if (mBmp != null) {
            mBmp.recycle();
            mBmp = null;
        }
    }

    /**
     * Must be called before onCreateView. It keeps the caller's list object and fixes image_total
     * at its current size, so a list changed later is not counted again.
     */
    public void setPathAndList(String photo_path, ArrayList<String> list) {
        this.m_photo_path = photo_path;
        this.lis = list;
        image_total = lis.size();
    }

    public void setImageList(ArrayList<String> list, String currentPath) {

    }

    /**
     * Returns the path supplied at setup, which paging does not change. getCurrentFile follows
     * paging instead.
     */
    public String getCurrentPhoto() {
        return m_photo_path;
    }

    /**
     * Clears or sets the save guard. Clearing it lets the save button write again.
     */
    public void setIsSaving(boolean is_saving) {
        m_is_saving = is_saving;
    }

    /**
     * Only acts in full screen. It toggles the edit bar together with the zoom buttons and
     * restarts the 3 s countdown to hide them.
     */
    public void switchButtonVisibility() {
        if (!m_is_full_screen) {
            return;
        }
        if (m_edit_layout.getVisibility() == View.VISIBLE) {
            m_edit_layout.setVisibility(View.GONE);
            m_img_zoom_out.setVisibility(View.GONE);
            m_img_zoom_in.setVisibility(View.GONE);
        } else {
            m_edit_layout.setVisibility(View.VISIBLE);
            Log.i(LOG_TAG, "m_is_full_screen:" + m_is_full_screen);
            if (m_is_full_screen) {
                m_img_zoom_out.setVisibility(View.VISIBLE);
                m_img_zoom_in.setVisibility(View.GONE);
            } else {
                m_img_zoom_in.setVisibility(View.VISIBLE);
                m_img_zoom_out.setVisibility(View.GONE);
            }
        }
        delayHideIcons();
    }

    Handler mHideIconHandler = new Handler();
    /**
     * Runs 3 s after the last delayHideIcons call. It hides the zoom-out button and the edit bar
     * only when the annotation toolbar is hidden and the view is still in full screen.
     */
    Runnable mHideIconRunnable = new Runnable() {

        @Override
        public void run() {
            Log.i(LOG_TAG, "mHideIconRunnable m_annotate_layout.getVisibility():"
                    + m_annotate_layout.getVisibility());
            if (m_annotate_layout.getVisibility() == View.VISIBLE) {
                return;
            }
            Log.i(LOG_TAG, "mHideIconRunnable m_is_full_screen:" + m_is_full_screen);
            if (!m_is_full_screen) {
                return;
            }
            m_img_zoom_out.setVisibility(View.GONE);
            m_edit_layout.setVisibility(View.GONE);
        }
    };

    /**
     * Claims down and double-tap events by returning true. A single tap falls through to the
     * default handler.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("Double Tap", "onDoubleTap at: (" + e.getX() + ","
                    + e.getY() + ")");
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d("onSingleTapUp", "onSingleTapUp");

            return super.onSingleTapUp(event);
        }

    }

    /**
     * Cancels any pending hide and posts a new one for 3000 ms, so repeated calls restart the
     * countdown. Calls at 0 s and 2 s hide the icons at 5 s.
     */
    private void delayHideIcons() {
        mHideIconHandler.removeCallbacks(mHideIconRunnable);
        mHideIconHandler.postDelayed(mHideIconRunnable, 3000);
    }

    /**
     * Cancels a pending icon hide without posting another.
     */
    private void cancelHideIcons() {
        mHideIconHandler.removeCallbacks(mHideIconRunnable);
    }

    /**
     * Inflates the floating colour plate with no parent and records its size on every layout pass.
     * It wires the plate's buttons and makes its centre draggable. The plate's buttons mirror the
     * toolbar's and act on the same shared drawing layer.
     */
    private void initPaintingTool(LayoutInflater inflater) {
        circle_plate_layout = (AbsoluteLayout) inflater.inflate(
                R.layout.circle_plate, null);
        ViewTreeObserver vto2 = circle_plate_layout.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                circle_plate_layout_width = circle_plate_layout.getWidth();
                circle_plate_layout_height = circle_plate_layout.getHeight();
            }
        });
        circle_plate_red = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_red);
        circle_plate_red_off = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_red_off);
        circle_plate_red_highlight = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_red_highlight);
        circle_plate_blue = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_blue);
        circle_plate_blue_off = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_blue_off);
        circle_plate_blue_highlight = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_blue_highlight);
        circle_plate_black = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_black);
        circle_plate_black_off = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_black_off);
        circle_plate_black_highlight = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_black_highlight);
        circle_plate_highlight = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_highlight);
        circle_plate_highlight_off = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_highlight_off);
        circle_plate_highlight_highlight = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_highlight_highlight);
        circle_plate_pen = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_pen);
        circle_plate_touch = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_touch);
        circle_plate_delete = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_delete);
        circle_plate_delete_off = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_delete_off);
        circle_plate_eraser = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_eraser);
        circle_plate_eraser_off = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_eraser_off);
        circle_plate_eraser_highlight = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_eraser_highlight);
        circle_plate_undo = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_undo);
        circle_plate_undo_off = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_undo_off);
        circle_plate_center = (ImageView) circle_plate_layout.findViewById(R.id.circle_plate_center);
        // Turns drawing back on and lights only the ring that matches the current colour. WHITE
        // means eraser and YELLOW means highlighter, and any other colour lights no ring.
        circle_plate_pen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                hideAllHighlight();
                if (mActivity.drawing != null) {
                    int color = mActivity.drawing.getColor();
                    switch (color) {
                        case Color.WHITE:
                            circle_plate_eraser_highlight.setVisibility(View.VISIBLE);
                            break;

                        case Color.YELLOW:
                            circle_plate_highlight_highlight.setVisibility(View.VISIBLE);
                            break;

                        case Color.BLACK:
                            circle_plate_black_highlight.setVisibility(View.VISIBLE);
                            break;

                        case Color.BLUE:
                            circle_plate_blue_highlight.setVisibility(View.VISIBLE);
                            break;

                        case Color.RED:
                            circle_plate_red_highlight.setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                }
            }
        });
        // Switches to gestures and clears every ring, so no colour appears selected.
        circle_plate_touch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableGestureMode();
                hideAllHighlight();
            }
        });

        // Each colour button below turns drawing on, sets its mode, and then lights only its own
        // ring.
        circle_plate_blue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                mActivity.drawing.setColor(Color.BLUE);
                hideAllHighlight();
                circle_plate_blue_highlight.setVisibility(View.VISIBLE);
            }
        });
        circle_plate_black.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                mActivity.drawing.setColor(Color.BLACK);
                hideAllHighlight();
                circle_plate_black_highlight.setVisibility(View.VISIBLE);
            }
        });
        circle_plate_red.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                mActivity.drawing.setColor(Color.RED);
                hideAllHighlight();
                circle_plate_red_highlight.setVisibility(View.VISIBLE);
            }
        });
        circle_plate_eraser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                mActivity.drawing.setEraser();
                hideAllHighlight();
                circle_plate_eraser_highlight.setVisibility(View.VISIBLE);
            }
        });
        circle_plate_highlight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                mActivity.drawing.setHighlight();
                hideAllHighlight();
                circle_plate_highlight_highlight.setVisibility(View.VISIBLE);
            }
        });
        circle_plate_undo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                mActivity.drawing.onClickUndo();
            }
        });
        // Asks for confirmation through the same clear-all dialog as the toolbar's delete button.
        circle_plate_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                clean_all_dialog.show();
            }
        });

        // Tracks one touch on the plate's centre. A short tap closes the plate, and a drag that
        // starts in the centre box moves it. The fields keep state between events of one gesture.
        circle_plate_center.setOnTouchListener(new View.OnTouchListener() {
            private RelativeLayout.LayoutParams parms;
            private float x;
            private float y;
            private float dx;
            private float dy;
            private float eventX;
            private float eventY;
            private float downX;
            private float upX;
            private float upY;
            private long downtime;
            private long uptime;
            private int temp_circle_plate_left;
            private int temp_circle_plate_top;
            private boolean touchInCenter = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("circle plate touch");
                System.out.println("onTouch x:" + event.getX() + " , y:" + event.getY());
                eventX = event.getX();
                eventY = event.getY();
                // ACTION_MASK removes the pointer index, so a second finger still matches the
                // plain action codes.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(LOG_TAG, "ACTION_DOWN eventX:" + eventX);
                        Log.i(LOG_TAG, "ACTION_DOWN eventY:" + eventY);
                        downX = event.getRawX();
                        downY = event.getRawY();

                        downtime = Calendar.getInstance().getTime().getTime();

                        // The plate's layout params must be RelativeLayout params, so its parent
                        // must be a RelativeLayout. The margins are its current top-left position.
                        parms = (RelativeLayout.LayoutParams) circle_plate_layout.getLayoutParams();
                        // Offset from the plate's top-left to the finger, kept for the whole drag.
                        // For example, a raw x of 300 with a left margin of 100 gives dx 200.
                        // Moving the finger to 350 then puts the left edge at 150, so the plate
                        // does not jump.
                        dx = event.getRawX() - parms.leftMargin;
                        dy = event.getRawY() - parms.topMargin;
                        System.out.println("dx:" + dx);
                        System.out.println("dy:" + dy);

                        // Only a touch on the centre of the plate starts a move
                        if (eventX < 70
                                || eventX > 260 || eventY < 70 || eventY > 270) {
                            // The centre box is x from 70 to 260 and y from 70 to 270 in plate
                            // pixels. A down at (100, 300) is below the box, so later moves are
                            // ignored.
                            Log.i(LOG_TAG, "ACTION_DOWN set touchInCenter false");
                            touchInCenter = false;
                        } else {
                            Log.i(LOG_TAG, "ACTION_DOWN set touchInCenter true");
                            touchInCenter = true;
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:

                        upX = event.getRawX();
                        upY = event.getRawY();

                        uptime = Calendar.getInstance().getTime().getTime();
                        System.out.println("downtime:" + downtime);
                        System.out.println("uptime:" + uptime);
                        System.out.println("uptime-downtime:" + (uptime - downtime));
                        // Movement is measured in screen coordinates from the down event. The tap
                        // check does not depend on touchInCenter.
                        float diffX = Math.abs(upX - downX);
                        float diffY = Math.abs(upY - downY);
                        System.out.println("ACTION_UP diffX:" + diffX);
                        System.out.println("ACTION_UP diffY:" + diffY);
                        // A short tap without movement closes the plate
                        if (((uptime - downtime) < 350)
                                && diffX <= 10 && diffY <= 10) {

                            // For example, a release 200 ms after the down, moved 4 px, closes the
                            // plate. A 400 ms press leaves it open.
                            hidePaintingTool();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves that started outside the centre box are ignored.
                        if (!touchInCenter) {

                        } else {
                            x = event.getRawX();
                            y = event.getRawY();

                            System.out.println("move x:" + x);
                            System.out.println("move y:" + y);

                            temp_circle_plate_left = (int) (x - dx);
                            temp_circle_plate_top = (int) (y - dy);
                            // Ignores a move once the finger passes the right or bottom limit. For
                            // example, with root_layout_width 1080 and a 300 px plate, any x above
                            // 910 is skipped. The bottom limit allows 50 px more.
                            if (x > (root_layout_width
                                    - circle_plate_layout_width / 2 - 20)
                                    || y > (root_layout_height
                                            - circle_plate_layout_height / 2 - 20 + 50)) {

                            } else {

                                // The new top-left must stay positive. A computed left of -5 is
                                // skipped, so the plate keeps its last valid position.
                                if (temp_circle_plate_top <= 0
                                        || temp_circle_plate_left <= 0) {

                                } else {
                                    parms.leftMargin = temp_circle_plate_left;
                                    parms.topMargin = temp_circle_plate_top;
                                    circle_plate_layout.setLayoutParams(parms);
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Builds the clear-all confirmation once. Each button reads context.drawing when clicked, so
     * it acts on whichever drawing view the activity holds by then.
     */
    @Override
    protected void initCleanAllDialog(final FileExplorerActivity context) {
        clean_all_dialog = new Dialog(context, R.style.share_note_style);
        clean_all_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clean_all_dialog.setContentView(R.layout.clean_all_layout);
        yes_clean = (TextView) clean_all_dialog.findViewById(R.id.yes_clean);
        no_clean = (TextView) clean_all_dialog.findViewById(R.id.no_clean);
        yes_clean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "clean all");
                // Clears first, then clicks the plate button for the current colour, so the mode
                // and ring match the colour again.
                context.drawing.clearAnnotation();
                clean_all_dialog.dismiss();
                int color = context.drawing.getColor();
                Log.i(LOG_TAG, "color:" + color);

                switch (color) {
                    case Color.WHITE:
                        circle_plate_eraser.performClick();
                        break;

                    case Color.YELLOW:
                        circle_plate_highlight.performClick();
                        break;

                    case Color.BLACK:
                        circle_plate_black.performClick();
                        break;

                    case Color.BLUE:
                        circle_plate_blue.performClick();
                        break;

                    case Color.RED:
                        circle_plate_red.performClick();
                        break;

                    default:
                        break;
                }

            }
        });
        no_clean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("don't clean all");
                clean_all_dialog.dismiss();
            }
        });
    }

    /**
     * Prepares whichever drawing view the activity holds when it is called.
     */
    private void initDrawing() {
        mActivity.drawing.initView();
    }

    /**
     * Finds both zoom views in the fresh layout and limits each to 1x through 3x. photo_image ends
     * in single-photo mode and visible. The snapshot view ends in the other mode and hidden until
     * annotation starts.
     */
    private void initViewAndPhotoImage() {
        photo_image = (TouchImageViewPhone) root.findViewById(R.id.view_image);
        mActivity.view_image = (TouchImageViewPhone) root.findViewById(R.id.touch_view_image);

        photo_image.setMaxZoom(3.0F);
        photo_image.setMinZoom(1.0F);
        photo_image.sharedConstructing(mActivity);
        photo_image.setIsSinglePhoto(false, this);
        photo_image.setVisibility(View.VISIBLE);
        photo_image.setIsSinglePhoto(true, this);
        photo_image.setVisibility(View.VISIBLE);

        mActivity.view_image.setMaxZoom(3.0F);
        mActivity.view_image.setMinZoom(1.0F);
        mActivity.view_image.sharedConstructing(mActivity);
        mActivity.view_image.setIsSinglePhoto(false, this);
        mActivity.view_image.setVisibility(View.VISIBLE);
        mActivity.view_image.setIsSinglePhoto(false, this);
        mActivity.view_image.setVisibility(View.GONE);
    }

    /**
     * Applies the same settings to the snapshot view again and shows it just before
     * showPaintingTool places the snapshot in it.
     */
    private void initViewImage() {

        mActivity.view_image.setMaxZoom(3.0F);
        mActivity.view_image.setMinZoom(1.0F);
        mActivity.view_image.sharedConstructing(mActivity);
        mActivity.view_image.setIsSinglePhoto(false, this);
        mActivity.view_image.setVisibility(View.VISIBLE);
        mActivity.view_image.setIsSinglePhoto(false, this);

    }

    /**
     * Finds the position of file_name in lis by exact string match. With duplicates the last match
     * wins, and with no match image_index keeps its old value. It decodes and shows the photo on
     * the UI thread and then starts a worker to pre-decode its neighbours. For example, with lis
     * [a, b, c] and b, image_index becomes 1 and the worker decodes c and then a.
     */
    public void selectAImage(String file_name) {
        int entered_file_index = -1;
        for (int i = 0; i < lis.size(); i++) {
            String search_name = lis.get(i);
            if (file_name.equals(search_name)) {
                entered_file_index = i;
                image_index = entered_file_index;
            }
        }
        updateTitleCount();
        generateImage(file_name, 1);

        photo_image.setImageBitmap(mBmp);
        getRotateImages();
        Thread thread = new Thread(new loadBitmap());
        thread.start();
    }

    public void getRotateImages() {

    }

    private Bitmap rotateImage(Bitmap bmp, int degree) {
        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        // Filtering is on. A 90-degree turn of a 400 by 300 bitmap gives 300 by 400, and a null
        // bitmap returns null.
        matrix.postRotate(degree);
        if (bmp != null) {
            // 将原始图对bmp进行旋转
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), matrix, true);
        }
        return null;
    }

    public void updateTitleCount() {

    }

    /**
     * Set for the whole of a page change. A second page request while it is true returns at once.
     * volatile makes writes visible to every thread that reads it.
     */
    public volatile boolean loadingPhoto = false;

    /**
     * Refused while a page change is running or the annotation toolbar is visible. Otherwise it
     * rebuilds root_layout with fresh photo, snapshot and drawing views plus the old progress bar,
     * and discards annotation state. It then steps image_index back one, decodes that photo and
     * shows it. Callers must ensure image_index is above 0, because lis.get rejects -1.
     */
    public void goToPreviousPage() {
        if (loadingPhoto) {
            return;
        }
        if (m_annotate_layout.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingPhoto = true;
        // removeAllViews also detaches the progress bar and any plate. The progress bar is added
        // back below, and the plate is not.
        root_layout.removeAllViews();
        photo_image = new TouchImageViewPhone(mActivity);
        mActivity.view_image = new TouchImageViewPhone(mActivity);
        mActivity.drawing = new DrawingOnPhone(mActivity);
        photo_image.setMaxZoom(3.0F);
        photo_image.setMinZoom(1.0F);
        photo_image.sharedConstructing(mActivity);
        photo_image.setIsSinglePhoto(false, this);
        photo_image.setVisibility(View.VISIBLE);

        mActivity.view_image.setMaxZoom(3.0F);
        mActivity.view_image.setMinZoom(1.0F);
        mActivity.view_image.sharedConstructing(mActivity);
        mActivity.view_image.setIsSinglePhoto(false, this);
        mActivity.view_image.setVisibility(View.GONE);
        root_layout.addView(photo_image);
        // Added in stacking order, so the drawing layer sits above both image views.
        root_layout.addView(mActivity.view_image);
        root_layout.addView(mActivity.drawing);
        root_layout.addView(progressbar);
        m_is_init_annotate = false;
        Log.i(LOG_TAG, "goToPreviousPage");
        if (mActivity.drawing != null) {
            mActivity.drawing.clearAnnotation();
        }
        // root_layout is already empty, so the plate is gone. This call mainly clears isShowCircle
        // and restores gesture mode.
        hidePaintingTool();
        recycleBmp();
        image_index--;
        String newPath = lis.get(image_index);
        File file = new File(newPath);
        // The title and saved path are updated only when the file exists. The decode below runs
        // either way.
        if (file.exists()) {
            String fileName = file.getName();
            mActivity.updatePhotoTitle(fileName);
            mActivity.savePhotosPath(file.getPath());
        }
        // mBmp was recycled above and is null, so this decode allocates a new bitmap instead of
        // reusing one.
        generateImage(lis.get(image_index), 1);
        photo_image.setImageBitmap(mBmp);
        getRotateImages();
        root_layout.buildDrawingCache(); // enable drawing cache
        Bitmap bitmap = root_layout.getDrawingCache();
        mActivity.view_image.setImageBitmap(bitmap);
        mActivity.view_image.setVisibility(View.GONE);
        photo_image.setVisibility(View.VISIBLE);
        loadingPhoto = false;
        // Makes the next toolbar open re-add the toolbar above the rebuilt views.
        m_is_change_page = true;
    }

    /**
     * Same steps as goToPreviousPage but one photo forward. Callers must ensure image_index is
     * below lis.size() - 1, because lis.get rejects an index equal to the size.
     */
    public void goToNextPage() {
        if (loadingPhoto) {
            return;
        }
        if (m_annotate_layout.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingPhoto = true;
        Log.i(LOG_TAG, "goToNextPage");
        root_layout.removeAllViews();
        photo_image = new TouchImageViewPhone(mActivity);
        mActivity.view_image = new TouchImageViewPhone(mActivity);
        mActivity.drawing = new DrawingOnPhone(mActivity);
        photo_image.setMaxZoom(3.0F);
        photo_image.setMinZoom(1.0F);
        photo_image.sharedConstructing(mActivity);
        photo_image.setIsSinglePhoto(false, this);
        photo_image.setVisibility(View.VISIBLE);

        mActivity.view_image.setMaxZoom(3.0F);
        mActivity.view_image.setMinZoom(1.0F);
        mActivity.view_image.sharedConstructing(mActivity);
        mActivity.view_image.setIsSinglePhoto(false, this);
        mActivity.view_image.setVisibility(View.GONE);
        root_layout.addView(photo_image);
        root_layout.addView(mActivity.view_image);
        root_layout.addView(mActivity.drawing);
        root_layout.addView(progressbar);
        m_is_init_annotate = false;
        if (mActivity.drawing != null) {
            mActivity.drawing.clearAnnotation();
        }
        hidePaintingTool();
        recycleBmp();
        image_index++;
        String newPath = lis.get(image_index);
        File file = new File(newPath);
        if (file.exists()) {
            String fileName = file.getName();
            mActivity.updatePhotoTitle(fileName);
            mActivity.savePhotosPath(file.getPath());
        }
        generateImage(lis.get(image_index), 1);
        photo_image.setImageBitmap(mBmp);
        getRotateImages();
        root_layout.buildDrawingCache(); // enable drawing cache
        Bitmap bitmap = root_layout.getDrawingCache();
        mActivity.view_image.setImageBitmap(bitmap);
        mActivity.view_image.setVisibility(View.GONE);
        photo_image.setVisibility(View.VISIBLE);
        Log.i(LOG_TAG, "debug 3");
        Log.i(LOG_TAG, "debug 4");
        Log.i(LOG_TAG, "debug 5");
        loadingPhoto = false;
        m_is_change_page = true;
    }

    /**
     * Decodes the image at the given path, into mBmp for index 1 (the photo shown). Once the
     * fragment size is known the image is sampled down to fit it, otherwise it is limited by
     * pixel count.
     */
    private void generateImage(String path, int index) {
        Log.e(LOG_TAG, "gen photo:" + path);
        Bitmap bmp = null;
        Log.i(LOG_TAG, "generateImage m_fragment_width: " + m_fragment_width
                + " m_fragment_height:" + m_fragment_height);
        // Before the first layout, the size is unknown, so the decode is capped by pixel count
        // instead.
        if (m_fragment_width == 0 || m_fragment_height == 0) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A 2 MiB scratch buffer is allocated per call on this path, rather than using an
            // imageBytes slot.
            options.inTempStorage = new byte[2048 * 1024];
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // No side limit, with a cap of 2048 * 1024 = 2,097,152 pixels. A 4000 by 3000 photo is
            // 12,000,000 pixels: the square root of about 5.72 rounds up to 3, and
            // computeSampleSize then rounds 3 up to 4, giving 1000 by 750.
            options.inSampleSize = computeSampleSize(options, -1, 2048 * 1024);
            options.inJustDecodeBounds = false;

            try {
                bmp = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "gen photo OutOfMemoryError");
            }
        } else {

            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            // The slot's buffer keeps concurrent decodes from sharing scratch memory.
            options.inTempStorage = imageBytes[index];
            // When mBmp is non-null, the foreground decode may reuse its memory. After recycleBmp()
            // it is null, as on every page change, and a fresh bitmap is allocated.
            options.inBitmap = index == 1 ? mBmp : null;

            // First pass reads only the size into outWidth and outHeight.
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, m_fragment_width,
                    m_fragment_height);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The fragment size picks the sample size. A 3000 by 4000 photo on a 1080 by 1920
            // fragment gets 2 and decodes to 1500 by 2000.
            bmp = BitmapFactory.decodeFile(path, options);
        }
        // Only slot 1 is kept. The neighbour decodes in slots 0 and 2 are dropped when the method
        // returns.
        if (index == 1) {
            mBmp = bmp;
        }
    }

    /**
     * Calculates the power-of-two sample size for decoding an image of the
     * size given in options for the requested width and height.
     * 
     * @return scale factor.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Height and width come from a bounds-only decode, so they are the stored image size.
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request on both sides keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            try {
                // Doubles while half the image, divided by the current size, still meets both
                // requested sides. For 4000 by 3000 against 1000 by 700: 2000/1 and 1500/1 pass,
                // giving 2, then 2000/2 and 1500/2 pass, giving 4, then 500 fails, so the result
                // is 4.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            } catch (ArithmeticException e) {

            }
        }
        // With a 0 by 0 request, the doubling overflows to 0 and the division throws. The catch
        // then leaves inSampleSize at 0.
        Log.i(LOG_TAG, "displayPhoto calculateInSampleSize inSampleSize:" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Rounds the initial sample size up to a power of two, or up to a
     * multiple of 8 when it is larger than 8.
     */
    public int computeSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        // Gets the raw factor from the two limits and then rounds it up.
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        // Rounds up to a power of two for factors up to 8, so 3 gives 4 and 5 gives 8. Above 8 it
        // rounds up to a multiple of 8, so 11 gives (11 + 7) / 8 * 8 = 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private int computeInitialSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        // -1 for either limit means that limit is not applied.
        double w = options.outWidth;
        double h = options.outHeight;

        // Smallest factor that keeps the pixel count within the cap. An 800 by 600 image against
        // 2,097,152 gives the square root of about 0.23, which rounds up to 1.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / maxNumOfPixels));
        // Largest factor that keeps the shorter side at least minSideLength. With no side limit
        // the factor is 128.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
                .floor(w / minSideLength), Math.floor(h / minSideLength));

        // Returns lowerBound when the side limit asks for more pixels than the cap allows.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Pre-decodes only the neighbours that exist in [0, image_total), on a worker thread started
     * by selectAImage. The decoded neighbours are not kept: only the foreground decode (index 1)
     * stores into mBmp.
     */
    public class loadBitmap implements Runnable {

        @Override
        public void run() {

            // Gives the worker thread its own Looper. Each run happens on a new thread from
            // selectAImage, so prepare is called only once per thread.
            Looper.prepare();
            // A snapshot of image_index, so both neighbours are taken around the same centre even
            // if the index changes during the decodes.
            int index = image_index;
            // With image_total 3 and index 2 there is no next photo, so only index 1 is decoded.
            if ((index + 1) < image_total) {
                generateImage(lis.get(index + 1), 2);
            }

            if ((index - 1) >= 0) {

                generateImage(lis.get(index - 1), 0);
            }
        }

    }

    @Override
    public void controlMenuVisible() {
    }

    /**
     * Stores the flag. Nothing else in this class reads it.
     */
    @Override
    public void setIsOpenDownloadedFile(boolean isOpenDownloadedFile) {
        this.isOpenDownloadedFile = isOpenDownloadedFile;
    }

}
