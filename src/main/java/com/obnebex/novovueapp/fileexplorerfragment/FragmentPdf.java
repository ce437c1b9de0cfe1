/*
 * Shows the PDF at file_path with the radaee reader and a thumbnail strip, and adds a draggable
 * circular tool plate for drawing notes over a bitmap snapshot of the page. onCreateView sets up
 * the plate, the clear-all dialog and the reader views, then calls openFile; openFile opens the
 * document, and InitView then binds the reader and thumbnails to it. If the file wants a password,
 * a dialog reopens it with the typed text. The drawing layer and snapshot view are fields on the
 * host activity, and FileExplorerActivity.gestureMode (1 for drawing, 0 for touch) is static state
 * that the plate's buttons switch.
 */
package com.obnebex.novovueapp.fileexplorerfragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.annotation.DrawingOnPhone;
import com.obnebex.novovueapp.annotation.TouchImageViewPhone;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFFileStream;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb;

import java.util.Calendar;

/**
 * Reader callbacks keep the page view and the thumbnail strip in sync. Thumbnail callbacks move
 * the reader to the chosen page.
 */
public class FragmentPdf extends Fragment implements PDFReader.PDFReaderListener, PDFViewThumb.PDFThumbListener{

    private static final String LOG_TAG = "FragmentPdf";

    protected static final int CIRCLE_PLATE_WIDTH = 220;
    protected static final int CIRCLE_PLATE_HEIGHT = 220;

    /**
     * Single shared instance handed out by newInstance, so its fields, file_path included, carry
     * over from one use to the next.
     */
    private static FragmentPdf mFragment = null;
    private View root;
    private FileExplorerActivity mActivity;
    private Document m_doc=new Document();
    private PDFReader m_reader;
    private PDFThumbView m_thumb;
    /**
     * Handshake flags between lock_file and unlock_file, both guarded by this object's monitor.
     */
    private boolean is_notified = false, is_waitting = false;
    private PDFFileStream stream = new PDFFileStream();
    private FrameLayout pdfview;
    private RelativeLayout top_view;
    /**
     * current_page is zero-based and starts at 0 in InitView; total_page comes from the document's
     * page count.
     */
    public int current_page, total_page;
    private Dialog input_password_dialog;
    private EditText input_pwd;
    private Button input_pwd_cancel,input_pwd_open;
    private String file_path;
    private RelativeLayout root_layout;


    protected boolean bZoomInMode;
    private boolean isOpenDownloadedFile;
    protected ImageView circle_plate_red, circle_plate_blue, circle_plate_black;
    protected ImageView circle_plate_red_off, circle_plate_blue_off, circle_plate_black_off;
    protected ImageView circle_plate_red_highlight;
    protected ImageView circle_plate_blue_highlight;
    protected ImageView circle_plate_black_highlight;
    protected ImageView circle_plate_highlight;
    protected ImageView circle_plate_highlight_off;
    protected ImageView circle_plate_highlight_highlight;
    protected ImageView circle_plate_eraser;
    protected ImageView circle_plate_eraser_off;
    protected ImageView circle_plate_eraser_highlight;
    protected ImageView circle_plate_undo;
    protected ImageView circle_plate_undo_off;
    protected ImageView circle_plate_delete;
    protected ImageView circle_plate_delete_off;
    protected ImageView circle_plate_pen;
    protected ImageView circle_plate_touch;
    protected ImageView circle_plate_center;
    protected AbsoluteLayout circle_plate_layout;
    protected boolean isShowCircle;
    protected int root_layout_width;
    protected int root_layout_height;
    protected int circle_plate_layout_width;
    protected int circle_plate_layout_height;
    protected Dialog clean_all_dialog;
    private TextView yes_clean;
    private TextView no_clean;
    /**
     * Written by two touch listeners: the plate's ACTION_DOWN stores raw screen Y, and top_view's
     * ACTION_DOWN stores view-relative Y.
     */
    protected float downY;

    /**
     * Clicks the plate button that matches the drawing layer's current color, so that button's
     * listener sets the mode, color and highlight again. Colors other than the five listed do
     * nothing.
     */
    protected void resetLastColor(){
        int color = mActivity.drawing.getColor();
        switch(color){
            case Color.RED:
                circle_plate_red.performClick();
                break;

            case Color.BLACK:
                circle_plate_black.performClick();
                break;

            case Color.BLUE:
                circle_plate_blue.performClick();
                break;

            case Color.YELLOW:
                circle_plate_highlight.performClick();
                break;

            case Color.WHITE:
                circle_plate_eraser.performClick();
                break;
        }
    }


    /**
     * Puts a bitmap snapshot of root_layout into the activity's image view and shows the drawing
     * layer over it. The pen click switches the plate to drawing mode before the plate is added to
     * root_layout. addView without layout params gives it RelativeLayout params, which the plate's
     * drag code casts to.
     */
    private void showPaintingTool() {
        Bitmap root_bitmap = FileExplorerActivity.loadBitmapFromView(root_layout);
        mActivity.view_image.setImageBitmap(root_bitmap);
        mActivity.view_image.setVisibility(View.VISIBLE);

        mActivity.drawing.setVisibility(View.VISIBLE);
        top_view.setVisibility(View.GONE);

        isShowCircle = true;
        circle_plate_pen.performClick();
        root_layout.addView(circle_plate_layout);
    }

    /**
     * Zoom on the snapshot view ranges from 1x to 3x.
     */
    private void initViewImage() {
        mActivity.view_image = (TouchImageViewPhone) root.findViewById(R.id.view_image);
        mActivity.view_image.setMaxZoom(3);
        mActivity.view_image.setMinZoom(1);
        mActivity.view_image.sharedConstructing(mActivity);
        mActivity.view_image.setIsSinglePhoto(false, null);

    }

    /**
     * Reverses showPaintingTool and clears the drawn notes. It leaves mActivity.view_image and
     * mActivity.drawing null, and in this class only initViewImage and initDrawing assign them
     * again.
     */
    private void hidePaintingTool() {
        isShowCircle = false;
        root_layout.removeView(circle_plate_layout);
        mActivity.view_image.setVisibility(View.GONE);
        mActivity.drawing.setVisibility(View.GONE);
        top_view.setVisibility(View.VISIBLE);
        mActivity.drawing.clearAnnotation();
        mActivity.view_image = null;
        mActivity.drawing = null;
    }

    public FragmentPdf() {
        super();
    }

    /**
     * Creates the fragment on the first call only; each later call returns that same object.
     */
    public static FragmentPdf newInstance() {
        if (mFragment == null) {
            mFragment = new FragmentPdf();

        }
        return mFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_pdf, container, false);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //should not delete this, we need to consume the click event
            }
        });

        // mActivity must be set first, because every init step below reads it.
        mActivity = (FileExplorerActivity) getActivity();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mActivity.disableDrawer();//disable drawer
        mActivity.hideBackMainPage();
        mActivity.setIsOpenSingleFile(true);
        // The plate and clear-all dialog are built before initUI, and initUI runs before openFile,
        // because openFile needs input_password_dialog and InitView needs m_reader and m_thumb.
        initPaintingTool(inflater);// to make a floating actionbar
        initCleanAllDialog(mActivity);
        controlMenuVisible();
        Log.i(LOG_TAG, "file_path:" + file_path);
        initUI(root);
        openFile();
        return root;
    }
    @Override
    public  void onDestroy(){
        super.onDestroy();
        Log.i(LOG_TAG, "pdf onDestroy");
        // The reader and the thumbnails were opened on m_doc, so they are closed before the document.
        if(m_reader!=null){
            m_reader.PDFClose();
        }
        if(m_thumb!=null){
            m_thumb.thumbClose();
        }
        if(m_doc!=null){
            m_doc.Close();
        }
        if(mActivity!=null){
            mActivity.enableDrawer();
        }
    }

    /**
     * The confirmation dialog for the plate's delete button. Yes clears every note and then calls
     * resetLastColor so the plate shows the current tool again; No only closes the dialog.
     */
    protected void initCleanAllDialog(FileExplorerActivity context) {
        clean_all_dialog = new Dialog(context, R.style.share_note_style);
        clean_all_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clean_all_dialog.setContentView(R.layout.clean_all_layout);

        yes_clean = (TextView) clean_all_dialog.findViewById(R.id.yes_clean);
        no_clean = (TextView) clean_all_dialog.findViewById(R.id.no_clean);

        yes_clean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("clean all");
                mActivity.drawing.clearAnnotation();
                clean_all_dialog.dismiss();
                resetLastColor();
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
     * Inflates the plate with no parent, finds its icons and wires them up. Each tool has an
     * active icon, a faded "_off" icon for touch mode and a "_highlight" marker for the selected
     * tool. The global layout listener records the plate's size after each layout; until the first
     * layout pass both sizes are 0.
     */
    private void initPaintingTool(LayoutInflater inflater) {
        circle_plate_layout = (AbsoluteLayout) inflater.inflate(R.layout.circle_plate, null);

        circle_plate_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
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


        circle_plate_pen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to drawing mode without changing the color, and marks the tool that
                // matches the current drawing color.
                enableAnnotationMode();
                hideAllHighlight();
                int color = mActivity.drawing.getColor();
                switch(color){
                    case Color.RED:
                        circle_plate_red_highlight.setVisibility(View.VISIBLE);
                        break;

                    case Color.BLACK:
                        circle_plate_black_highlight.setVisibility(View.VISIBLE);
                        break;

                    case Color.BLUE:
                        circle_plate_blue_highlight.setVisibility(View.VISIBLE);
                        break;

                    case Color.YELLOW:
                        circle_plate_highlight_highlight.setVisibility(View.VISIBLE);
                        break;

                    case Color.WHITE:
                        circle_plate_eraser_highlight.setVisibility(View.VISIBLE);
                        break;
                }

            }
        });

        circle_plate_touch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableGestureMode();
                hideAllHighlight();
            }
        });


        // Each color button turns on drawing mode, sets the color and lights only its own marker.
        // hideAllHighlight runs first so that just one marker is visible.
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


        // Undo also switches to drawing mode, but it changes no marker.
        circle_plate_undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                mActivity.drawing.onClickUndo();
            }
        });
        circle_plate_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAnnotationMode();
                clean_all_dialog.show();
            }
        });

        // The plate's center acts as both a drag handle and a close button. ACTION_DOWN stores the
        // start point, the time and the finger's offset from the plate's margins. ACTION_MOVE
        // moves the plate, and a short still tap ends the painting mode.
        circle_plate_center.setOnTouchListener(new View.OnTouchListener() {
            private boolean touchInCenter = false;
            private int temp_circle_plate_left, temp_circle_plate_top;
            private float x, y, upX, upY, dx, dy, downX;
            private long downtime, uptime;
            private RelativeLayout.LayoutParams parms;
            private float eventX, eventY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("circle plate touch");
                System.out.println("onTouch x:" + event.getX() + " , y:" + event.getY());

                eventX = event.getX();
                eventY = event.getY();


                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        downtime = Calendar.getInstance().getTime().getTime();

                        parms = (RelativeLayout.LayoutParams)
                                circle_plate_layout.getLayoutParams();
                        // dx and dy are the offset from the plate's left and top margins to the
                        // finger. Example: with leftMargin 100 and rawX 180, dx is 80; a later
                        // move to rawX 250 gives a left margin of 170, so the plate stays under
                        // the same point of the finger.
                        dx = event.getRawX() - parms.leftMargin;
                        dy = event.getRawY() - parms.topMargin;

                        System.out.println("dx:" + dx);
                        System.out.println("dy:" + dy);

                        // touchInCenter records whether the press fell inside this box in view
                        // coordinates.
                        if ((eventX >= 140 && eventX <= 260) && (eventY >= 165 && eventY <= 270)) {
                            touchInCenter = true;
                        } else {
                            touchInCenter = false;
                        }

                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        x = event.getRawX();
                        y = event.getRawY();
                        System.out.println("move x:" + x);
                        System.out.println("move y:" + y);

                        // This uses the parms stored at ACTION_DOWN, so a move needs a DOWN before
                        // it.
                        temp_circle_plate_left = (int) (x - dx);
                        temp_circle_plate_top = (int) (y - dy);


                        // The move applies only if the finger stays inside the root's right and
                        // bottom bounds and the new top and left stay positive. Example: with a
                        // root width of 1080 and a plate width of 220, x must be at most 970. If
                        // the move is out of bounds, the plate stays where it was.
                        if ((x <= root_layout_width - circle_plate_layout_width / 2) &&
                                (y <= root_layout_height - circle_plate_layout_height / 2 + 50) && (temp_circle_plate_top > 0) && (temp_circle_plate_left > 0)) {
                            parms.leftMargin = temp_circle_plate_left;
                            parms.topMargin = temp_circle_plate_top;
                            circle_plate_layout.setLayoutParams(parms);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        upX = event.getRawX();
                        upY = event.getRawY();

                        uptime = Calendar.getInstance().getTime().getTime();
                        System.out.println("downtime:" + downtime);
                        System.out.println("uptime:" + uptime);
                        System.out.println("uptime-downtime:" + (uptime - downtime));

                        float diffX = Math.abs(upX - downX);
                        float diffY = Math.abs(upY - downY);


                        System.out.println("ACTION_UP diffX:" + diffX);
                        System.out.println("ACTION_UP diffY:" + diffY);

                        // This needs a press under 350 ms with no raw movement at all on either
                        // axis. Example: down and up at the same point 200 ms apart hides the
                        // tool; a 1 px slip or 400 ms keeps it.
                        if ((uptime - downtime) < 350 && diffX <= 0 && diffY <= 0) {
                            hidePaintingTool();
                        }

                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;

                }

                // Returning true consumes every event, so the views below never get touches that
                // start on the center.
                return true;
            }
        });
    }

    /**
     * Touch mode: sets gestureMode to 0, swaps the pen and touch buttons, and puts the faded icons
     * in place of the active tool icons. setAlpha(int) on an ImageView takes 0 to 255, so 60 is a
     * light fade.
     */
    protected void enableGestureMode() {
        FileExplorerActivity.gestureMode = 0;
        circle_plate_touch.setVisibility(View.GONE);
        circle_plate_pen.setVisibility(View.VISIBLE);

        circle_plate_red_off.setVisibility(View.VISIBLE);
        circle_plate_blue_off.setVisibility(View.VISIBLE);
        circle_plate_black_off.setVisibility(View.VISIBLE);
        circle_plate_highlight_off.setVisibility(View.VISIBLE);
        circle_plate_delete_off.setVisibility(View.VISIBLE);
        circle_plate_eraser_off.setVisibility(View.VISIBLE);
        circle_plate_undo_off.setVisibility(View.VISIBLE);

        circle_plate_red_off.setAlpha(60);
        circle_plate_blue_off.setAlpha(60);
        circle_plate_black_off.setAlpha(60);
        circle_plate_highlight_off.setAlpha(60);
        circle_plate_delete_off.setAlpha(60);
        circle_plate_eraser_off.setAlpha(60);
        circle_plate_undo_off.setAlpha(60);


        circle_plate_red.setVisibility(View.GONE);
        circle_plate_blue.setVisibility(View.GONE);
        circle_plate_black.setVisibility(View.GONE);
        circle_plate_highlight.setVisibility(View.GONE);
        circle_plate_delete.setVisibility(View.GONE);
        circle_plate_eraser.setVisibility(View.GONE);
        circle_plate_undo.setVisibility(View.GONE);
    }

    protected void hideAllHighlight() {
        circle_plate_red_highlight.setVisibility(View.GONE);
        circle_plate_blue_highlight.setVisibility(View.GONE);
        circle_plate_black_highlight.setVisibility(View.GONE);
        circle_plate_highlight_highlight.setVisibility(View.GONE);
        circle_plate_eraser_highlight.setVisibility(View.GONE);

    }

    /**
     * The exact reverse of enableGestureMode: gestureMode becomes 1, the active icons show and the
     * faded ones hide.
     */
    protected void enableAnnotationMode() {
        FileExplorerActivity.gestureMode = 1;
        circle_plate_touch.setVisibility(View.VISIBLE);
        circle_plate_pen.setVisibility(View.GONE);

        circle_plate_red.setVisibility(View.VISIBLE);
        circle_plate_blue.setVisibility(View.VISIBLE);
        circle_plate_black.setVisibility(View.VISIBLE);
        circle_plate_highlight.setVisibility(View.VISIBLE);
        circle_plate_delete.setVisibility(View.VISIBLE);
        circle_plate_eraser.setVisibility(View.VISIBLE);
        circle_plate_undo.setVisibility(View.VISIBLE);

        circle_plate_red_off.setVisibility(View.GONE);
        circle_plate_blue_off.setVisibility(View.GONE);
        circle_plate_black_off.setVisibility(View.GONE);
        circle_plate_highlight_off.setVisibility(View.GONE);
        circle_plate_delete_off.setVisibility(View.GONE);
        circle_plate_eraser_off.setVisibility(View.GONE);
        circle_plate_undo_off.setVisibility(View.GONE);
    }

    /**
     * Global.Init runs here before any reader view is used; openFile calls it again.
     */
    private void initUI(View view) {
        Global.Init(mActivity);
        root_layout = (RelativeLayout) view.findViewById(R.id.root_layout);

        setLayoutSize(root_layout);
        initDrawing();

        initViewImage();
        pdfview = (FrameLayout) view.findViewById(R.id.pdfview);
        m_reader = (PDFReader) view.findViewById(R.id.view);
        m_thumb = (PDFThumbView) view.findViewById(R.id.thumbs);

        top_view = (RelativeLayout) view.findViewById(R.id.top_view);
        // Lays over the reader to catch taps while still passing every event to m_reader first, so
        // scrolling and zooming keep working.
        top_view.setOnTouchListener(new View.OnTouchListener() {
            private float upY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                m_reader.onTouchEvent(event);
                Log.i(LOG_TAG, "top_view onTouch event.getAction():" + event.getAction());

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        // bZoomInMode is cleared 500 ms after lifting rather than at once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bZoomInMode = false;
                            }
                        }, 500);
                        upY = event.getY();
                        Log.i(LOG_TAG, "Math.abs(upY-downY):" + Math.abs(upY - downY));
                        // a tap without vertical movement toggles the thumbnails
                        if (Math.abs(upY - downY) < 10) {
                            if (m_thumb.getVisibility() == View.VISIBLE)
                                m_thumb.setVisibility(View.GONE);
                            else
                                m_thumb.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    // The action is compared after masking with ACTION_MASK; a value of 5 sets
                    // bZoomInMode.
                    case 5:
                        Log.i(LOG_TAG, "zoom in mode");
                        bZoomInMode = true;
                        break;

                    default:
                        break;
                }
                return true;
            }
        });


        // 初始化input_password_dialog
        input_password_dialog = new Dialog(mActivity, R.style.share_note_style);
        input_password_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        input_password_dialog.setContentView(R.layout.input_password);

        input_pwd = (EditText) input_password_dialog.findViewById(R.id.input_pwd);
        input_pwd_cancel = (Button) input_password_dialog.findViewById(R.id.input_pwd_cancel);
        input_pwd_open = (Button) input_password_dialog.findViewById(R.id.input_pwd_open);


        // Empty input does nothing and keeps the dialog open. Otherwise the dialog closes, the
        // shared m_doc is closed and reopened with the typed text, and only result 0 goes on to
        // InitView. Any other result leaves the view unopened.
        input_pwd_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String str_pwd = input_pwd.getText().toString();
                if (str_pwd.length() > 0) {
                    input_password_dialog.dismiss();
                    m_doc.Close();
                    int result = open_doc(m_doc, str_pwd);
                    Log.e(LOG_TAG, "input password result:" + result);
                    if (result == 0) {
                        InitView();
                    }
                }

            }
        });


        input_pwd_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_password_dialog.dismiss();
            }
        });

    }

    /**
     * Records the root's size after each layout pass and writes it into the root's layout params
     * as fixed pixel values. The plate's drag bounds read root_layout_width and
     * root_layout_height, which stay 0 until the first pass.
     */
    protected void setLayoutSize(final View root_layout) {
        root_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root_layout_width = root_layout.getWidth();
                root_layout_height = root_layout.getHeight();
                root_layout.getLayoutParams().width = root_layout_width;
                root_layout.getLayoutParams().height = root_layout_height;
            }
        });
    }

    /**
     * The drawing layer is stored on the activity, so the plate listeners and hidePaintingTool all
     * reach it through mActivity.
     */
    private void initDrawing() {
        mActivity.drawing = (DrawingOnPhone) root.findViewById(R.id.drawing);
        mActivity.drawing.initView();
    }

    /**
     * file_path must be set through setCurrentFile before the view is created. m_doc is closed
     * before the open because the same Document object is reused. Result 0 leads to InitView, -1
     * opens the password dialog with the keyboard shown, and -3 and any other code leave the
     * fragment with no document bound.
     */
    private void openFile() {
        Global.Init(mActivity);
        m_doc.Close();
        stream.open(file_path);
        int err_code = open_doc(m_doc, null);
        switch (err_code) {
            case 0:// success
                InitView();
                break;
            case -1:
                // need password
                input_password_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                input_password_dialog.show();
                break;
            case -3:
                break;
        }
    }
    /**
     * Sets the document's cache file under Global.tmp_path, so Global.Init must already have run.
     * The reader is opened before the thumbnails because the thumbnails take their document from
     * the reader. The page counters then reset to page 0.
     */
    private void InitView() {
        Log.i(LOG_TAG, "InitView1");
        m_doc.SetCache(Global.tmp_path + "/temp.dat");
        Log.i(LOG_TAG, "InitView2");

        m_reader.PDFOpen(m_doc, false, this);
        Log.i(LOG_TAG, "InitView3");
        m_thumb.thumbOpen(m_reader.PDFGetDoc(), this, false);
        Log.i(LOG_TAG, "InitView4");
        m_reader.PDFCanSave();
        Log.i(LOG_TAG, "InitView5");
        total_page = m_doc.GetPageCount();
        current_page = 0;
        Log.i(LOG_TAG, "total_page:" + total_page);
        updateTitleCount(current_page, total_page);
    }

    public void updateTitleCount(int current_page, int total_page) {
    }

    public void controlMenuVisible() {
    }

    public void gotoPage(int pageno) {
    }

    /**
     * Returns the page last reported by OnPageChanged, or 0 right after InitView.
     */
    public int getPageNumber() {
        return current_page;
    }

    /**
     * Saves file_path as a recent file before trying the open, so a failed or password-locked open
     * is still saved. The error code from Document.Open is returned unchanged, after unlock_file
     * signals the lock handshake.
     */
    public int open_doc(Document doc, String pwd) {
        mActivity.saveRecentFile(file_path);
        int err_code;
        Log.i(LOG_TAG, "before open file");
        err_code = doc.Open(file_path, pwd);
        Log.i(LOG_TAG, "open file result:" + err_code);
        unlock_file();
        return err_code;
    }

    /**
     * Returns at once, clearing the flag, if unlock_file has already signalled; otherwise it
     * blocks on this object's monitor until unlock_file notifies it.
     */
    private synchronized void lock_file() {
        try {
            if (is_notified) {
                is_notified = false;
            } else {
                is_waitting = true;
                wait();
                is_waitting = false;
            }
        } catch (Exception e){}
    }

    /**
     * Wakes a thread blocked in lock_file, or, if none is waiting, leaves is_notified set so the
     * next lock_file call does not block.
     */
    private synchronized void unlock_file() {
        if (is_waitting) {
            notify();
        } else {
            is_notified = true;
        }
    }

    @Override
    public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot) {

    }

    @Override
    public void OnOpen3D(String path) {

    }

    @Override
    public void OnOpenAttachment(String path) {

    }

    @Override
    public void OnOpenJS(String js) {

    }

    @Override
    public void OnOpenMovie(String path) {

    }

    @Override
    public void OnOpenSound(int[] vals, String path) {

    }

    @Override
    public void OnOpenURI(String uri) {

    }

    /**
     * The reader reports the new page; the fragment stores it and scrolls the thumbnail strip to
     * match.
     */
    @Override
    public void OnPageChanged(int page) {
        current_page = page;
        m_thumb.thumbGotoPage(page);
    }

    /**
     * A thumbnail tap sends the reader to that page, and the reader then calls OnPageChanged back.
     */
    @Override
    public void OnPageClicked(int page) {
        m_reader.PDFGotoPage(page);
    }

    @Override
    public void OnPageDisplayed(Canvas canvas, PDFVPage vpage) {

    }

    @Override
    public void OnPageModified(int page) {

    }

    @Override
    public void OnPageRendered(int page) {

    }

    @Override
    public void OnSelectEnd(String str) {

    }

    @Override
    public void OnZoomEnd() {

    }

    @Override
    public void OnZoomStart() {

    }

    public void setIsOpenFromFileManager(boolean isFromFileManager, FileExplorerActivity mMainActivity) {
    }

    public String getCurrentFile() {
        return file_path;
    }

    /**
     * This must be called before onCreateView, which opens whatever path is stored here.
     */
    public void setCurrentFile(String filePath) {
        file_path = filePath;
    }

    public void setIsOpenDownloadedFile(
            boolean isOpenDownloadedFile) {
        this.isOpenDownloadedFile = isOpenDownloadedFile;
    }
}
