/*
 * Tests AirNote end to end under Robolectric with native graphics, against a receiver run by
 * StandInSession that also holds the user Bob, while FileExplorerActivity runs as Alice. Most
 * tests call requestAirNote, which clicks the AirNote tile, waits for the AirNoteDialog canvas and
 * opens a second socket that asks the receiver to relay frames. Toolbar clicks and synthetic touch
 * strokes must then come back on that socket in order, read one length-prefixed frame at a time by
 * next(). Other tests reach AirNote through the moderator menu, or through a share the receiver
 * starts while the activity is in the background.
 */
package com.obnebex.novovueapp;

import static com.obnebex.novovueapp.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnebex.novovueapp.airnote.DrawView;
import com.obnebex.novovueapp.dialog.AirNoteDialog;
import com.obnebex.novovueapp.network.CommTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * AirNote against the stand-in receiver: Alice requests it from the session screen's
 * tile, the receiver's screen opens as the canvas, and what she draws reaches the receiver's
 * AirNote channel. A second AirNote connection (another viewer) sees the frames the receiver
 * relays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirNoteTest {
    private StandInSession session;
    private ActivityController<FileExplorerActivity> controller;
    private FileExplorerActivity activity;
    private AirNoteDialog canvas;
    private Socket viewer;
    private DataInputStream relayed;

    @Before
    public void joinTheSession() throws Exception {
        // CommTask is a shared singleton, so each test points its handler at the main looper,
        // which Robolectric runs on the test thread.
        CommTask.getInstance().setHandler(new Handler(Looper.getMainLooper()));
        // waitForUserList returns once the receiver's user list is ready, and only then is the
        // activity built.
        session = new StandInSession("--user", "Bob");
        session.waitForUserList();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("username", "Alice");
        intent.putExtra("isFromLogin", true);
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        activity = controller.get();
    }

    /** A click on the session screen's AirNote tile. */
    private void clickAirNoteTile() {
        GridView tiles = (GridView) activity.findViewById(R.id.gridview_main);
        // The tile is found by its label rather than a fixed position in the grid.
        int i = 0;
        while (!activity.getString(R.string.airnote).equals(tiles.getAdapter().getItem(i))) {
            i++;
        }
        // A view freshly built by the adapter is clicked, so only a click listener set on the item
        // view itself can react, not the GridView's item-click listener.
        tiles.getAdapter().getView(i, null, tiles).performClick();
    }

    private void requestAirNote() throws Exception {
        clickAirNoteTile(); // REQUEST
        // After the window shows, the latest dialog is cast to AirNoteDialog, which fails if
        // another dialog opened after it.
        waitFor("the AirNote canvas", () -> activity.getIsAirNoteWindowShow());
        canvas = (AirNoteDialog) ShadowDialog.getLatestDialog();

        // Another viewer on the AirNote channel: asking for the screen makes the receiver relay
        // the others' frames to it.
        viewer = new Socket("127.0.0.1", 20161);
        // A 10 s read timeout makes next() fail with a socket timeout instead of hanging when an
        // expected frame never comes.
        viewer.setSoTimeout(10000);
        OutputStream out = viewer.getOutputStream();
        // ByteBuffer writes big-endian, matching readInt in next(): length 8, counting the length
        // field itself, then cmd 97, uid 99, op 4 and arg2 0, with no payload.
        out.write(ByteBuffer.allocate(8).putInt(8).put((byte) 97).put((byte) 99).put((byte) 4).put((byte) 0).array());
        relayed = new DataInputStream(viewer.getInputStream());
        // The first relayed frame answers with op 4; reading it here keeps later next() calls
        // aligned with the frames each test triggers.
        assertEquals(4, next()[2]);
    }

    @After
    public void tearDown() throws Exception {
        if (canvas != null && canvas.isShowing()) {
            canvas.dismiss();
        }
        // The activity is destroyed before the viewer socket and then the session are closed.
        controller.pause().stop().destroy();
        if (viewer != null) {
            viewer.close();
        }
        session.close();
    }

    @Test
    public void theRequestBringsTheReceiversScreenAsTheCanvas() throws Exception {
        requestAirNote();
        // airnoteBitmap is static. Its size is a quarter of the receiver's real screen on each
        // axis, by integer division: 1920 by 1080 gives 480 by 270.
        Bitmap screen = AirNoteDialog.airnoteBitmap;
        assertEquals(CommTask.getInstance().getRvaRealScreenWidth() / 4, screen.getWidth());
        assertEquals(CommTask.getInstance().getRvaRealScreenHeight() / 4, screen.getHeight());
        assertEquals(CommTask.getInstance().getMyUserID(), AirNoteDialog.airnoteCurrAnnotator);
    }

    @Test
    public void penHighlighterAndEraserStrokesReachTheReceiver() throws Exception {
        requestAirNote();
        int pen = -16748545, highlighter = -10438330; // the default colours

        // Each tool click sends one PEN_INFO frame before any stroke: the pen with alpha 255, the
        // highlighter with 170, and the eraser with colour 0 and alpha 0.
        canvas.findViewById(R.id.dialog_airnote_toolbar_pen).performClick();
        assertPenInfo(next(), pen, 255);
        // stroke returns the point count, which tells assertStroke where the last point sits: with
        // 3 points, the last pair starts at byte 4 + 2 × 4 = 12.
        assertStroke(stroke(10, 10, 50, 40, 90, 70), 10, 10, 90, 70);

        canvas.findViewById(R.id.dialog_airnote_toolbar_highlighter).performClick();
        assertPenInfo(next(), highlighter, 170);
        assertStroke(stroke(20, 60, 120, 60), 20, 60, 120, 60);

        canvas.findViewById(R.id.dialog_airnote_toolbar_eraser).performClick();
        assertPenInfo(next(), 0, 0);
        assertStroke(stroke(15, 15, 85, 65), 15, 15, 85, 65);
    }

    @Test
    public void clearUndoAndRedoAreSent() throws Exception {
        requestAirNote();
        canvas.findViewById(R.id.dialog_airnote_toolbar_clear).performClick();
        // Each button yields exactly one frame, with op 5, 6 and 7; a missing or extra frame would
        // shift the next read and fail the following check.
        assertEquals(5, next()[2]);
        canvas.findViewById(R.id.dialog_airnote_toolbar_undo).performClick();
        assertEquals(6, next()[2]);
        canvas.findViewById(R.id.dialog_airnote_toolbar_redo).performClick();
        assertEquals(7, next()[2]);
    }

    @Test
    public void theAnnotatedScreenIsSavedAsPng() throws Exception {
        requestAirNote();
        canvas.findViewById(R.id.dialog_airnote_toolbar_pen).performClick();
        stroke(10, 10, 60, 10);
        File folder = new File(FileExplorerActivity.group_share_folder);
        // The share folder is emptied after drawing and before saving, so the single file left
        // afterwards must be the saved one.
        for (File old : folder.listFiles()) {
            old.delete();
        }

        // The menu popup is read from the dialog's private field, and its save entry is clicked
        // without the popup being shown.
        Field menu = AirNoteDialog.class.getDeclaredField("m_menu_window");
        menu.setAccessible(true);
        ((PopupWindow) menu.get(canvas)).getContentView().findViewById(R.id.save_airnote_layout).performClick();

        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        byte[] bytes = Files.readAllBytes(saved[0].toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Bitmap screen = AirNoteDialog.airnoteBitmap;
        assertEquals(screen.getWidth(), png.getWidth());
        assertEquals(screen.getHeight(), png.getHeight());
        // The stroke's row differs from the plain screen, the rest of the image does not.
        int strokeRow = 10 * png.getHeight() / DrawView.getsDrawHeight(), changed = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            if (png.getPixel(x, strokeRow) != screen.getPixel(x, strokeRow)) {
                changed++;
            }
            // The middle row lies away from the stroke, so every pixel there must equal the plain
            // screen's.
            assertEquals(screen.getPixel(x, png.getHeight() / 2), png.getPixel(x, png.getHeight() / 2));
        }
        assertTrue(changed > 0);
        assertEquals(activity.getString(R.string.saved),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void theBackArrowEndsAirNote() throws Exception {
        requestAirNote();
        canvas.findViewById(R.id.img_back).performClick(); // END
        waitFor("the canvas to close", () -> !activity.getIsAirNoteWindowShow());
        // After END, airnoteState is 21, the same value awaited after TURN_ON below; 22 follows
        // TURN_OFF.
        assertEquals(21, AirNoteDialog.airnoteState);
    }

    @Test
    public void theModeratorsMenuTurnsAirNoteOffAndOnAndLaunchesIt() throws Exception {
        CommTask commTask = CommTask.getInstance();
        // Asks for the moderator role with the app's own user ID; waitFor polls checkIfIsHost
        // until the role is granted.
        commTask.sendCmdToConnectionMgr(8, commTask.getMyUserID()); // MODERATOR_REQUEST
        waitFor("the moderator", () -> commTask.checkIfIsHost());

        // As host, a tile click opens a menu dialog, so each round re-reads the latest dialog
        // before clicking in it.
        clickAirNoteTile();
        Dialog menu = ShadowDialog.getLatestDialog();
        TextView toggle = (TextView) menu.findViewById(R.id.text_airnote_switch);
        // The switch's label names the action it would take, so it reads as turning off while
        // AirNote is on.
        assertEquals(activity.getString(R.string.Turn_off_AirNote), toggle.getText().toString());
        toggle.performClick(); // TURN_OFF
        waitFor("AirNote off", () -> AirNoteDialog.airnoteState == 22);

        clickAirNoteTile();
        toggle = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_airnote_switch);
        assertEquals(activity.getString(R.string.Turn_on_AirNote), toggle.getText().toString());
        toggle.performClick(); // TURN_ON
        waitFor("AirNote on", () -> AirNoteDialog.airnoteState == 21);

        clickAirNoteTile();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_airnote_launch).performClick(); // LAUNCH
        waitFor("the AirNote canvas", () -> activity.getIsAirNoteWindowShow());
        canvas = (AirNoteDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSharedAirNoteArrivingInTheBackgroundPostsTheNotification() throws Exception {
        controller.pause().stop();
        session.standIn.act("share-airnote Bob");
        waitFor("Bob's shared AirNote", () -> activity.getIsAirNoteWindowShow());
        canvas = (AirNoteDialog) ShadowDialog.getLatestDialog();
        // A share arriving in the background must start AirNoteNotificationService;
        // getNextStartedService returns the earliest service start not yet read.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AirNoteNotificationService.class.getName(), started.getComponent().getClassName());
        // The activity is brought back to resumed, so tearDown's pause, stop and destroy run in
        // their usual order.
        controller.start().resume();
    }

    /** Draws on the canvas through touch events (x, y pairs); returns the number of points. */
    private int stroke(float... points) {
        DrawView drawView = (DrawView) canvas.findViewById(R.id.dialog_airnote_draw);
        long t = SystemClock.uptimeMillis();
        int n = points.length / 2;
        for (int i = 0; i < n; i++) {
            // The first point is DOWN, the last is UP and the rest are MOVE. A single pair sends
            // only DOWN, and n = length / 2 drops an odd trailing coordinate.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, points[2 * i], points[2 * i + 1], 0);
            drawView.dispatchTouchEvent(e);
            e.recycle();
        }
        return n;
    }

    /** The next frame the receiver relays, without its length: cmd, uid, OP_CMD, arg2, payload. */
    private byte[] next() throws Exception {
        // The length counts its own 4 bytes, so a length of 8 leaves 4 bytes to read; readFully
        // blocks until all arrive or the 10 s timeout hits.
        byte[] frame = new byte[relayed.readInt() - 4];
        relayed.readFully(frame);
        return frame;
    }

    private static void assertPenInfo(byte[] frame, int colour, int alpha) {
        assertEquals(97, frame[0]);
        assertEquals(1, frame[2]); // PEN_INFO
        // The pen payload starts at byte 4 as five big-endian shorts: a positive first value, then
        // red, green, blue and alpha.
        ByteBuffer b = ByteBuffer.wrap(frame, 4, 10);
        assertTrue(b.getShort() > 0);
        assertEquals(Color.red(colour), b.getShort());
        assertEquals(Color.green(colour), b.getShort());
        assertEquals(Color.blue(colour), b.getShort());
        assertEquals(alpha, b.getShort());
    }

    /** A POSITION frame whose first and last points are the stroke's ends on the receiver's screen. */
    private void assertStroke(int points, float x0, float y0, float x1, float y1) throws Exception {
        byte[] frame = next();
        assertEquals(2, frame[2]); // POSITION
        // Each point is two shorts, x then y, taking 4 bytes. wrap keeps absolute indices into the
        // frame, so the position set below includes the 4-byte header.
        ByteBuffer b = ByteBuffer.wrap(frame, 4, points * 4);
        // Points arrive in receiver-screen pixels, and one width ratio scales both axes: 1920 /
        // 960 = 2 turns (10, 10) into about (20, 20), within 1.5.
        float scale = (float) CommTask.getInstance().getRvaRealScreenWidth() / DrawView.getDrawWidth();
        assertEquals(x0 * scale, b.getShort(), 1.5f);
        assertEquals(y0 * scale, b.getShort(), 1.5f);
        b.position(4 + (points - 1) * 4);
        assertEquals(x1 * scale, b.getShort(), 1.5f);
        assertEquals(y1 * scale, b.getShort(), 1.5f);
    }
}
