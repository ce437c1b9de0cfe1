/*
 * Tests the remote-control dialog and the YouTube control of FileExplorerActivity against a
 * StandInSession. Setup only builds the activity logged in as Alice; each test connects its own
 * session through tapRemoteControl or openInTheWebPage with the users it needs, and teardown
 * closes whichever was opened. Checks read the receiver's record: act("remote") returns the
 * received commands separated by spaces, which commands, count and waitForCommands split and
 * search, and act("youtube") returns the URL playing or an empty string.
 */
package com.obnebex.novovueapp;

import static com.obnebex.novovueapp.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obnebex.novovueapp.dialog.RemoteControlDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Remote control against the stand-in receiver: the title bar's entry opens the
 * dialog, and what the user does in it reaches the receiver as REMOTE_CONTROLER (87) commands,
 * which the stand-in lists for act("remote"). Also YouTube on the receiver, from the web page's
 * control.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * Stays null until a test connects, which tearDown checks.
     */
    private StandInSession session;
    private ActivityController<FileExplorerActivity> controller;
    private FileExplorerActivity activity;
    /**
     * Set only by openTheRemoteControl; other tests leave it null.
     */
    private RemoteControlDialog dialog;

    @Before
    public void startTheSessionScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("username", "Alice");
        intent.putExtra("isFromLogin", true);
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The session screen connected to the stand-in receiver, the title bar's entry tapped. */
    private void tapRemoteControl(String... users) throws Exception {
        // The users given decide who else is on the session; with "--host" "Bob" a moderator is
        // already there.
        session = new StandInSession(users);
        session.waitForUserList();
        View entry = activity.findViewById(R.id.text_remote_control);
        // The entry appears only once the session is up, so the tap waits for it.
        waitFor("the remote-control entry", () -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
    }

    /** Through the entry, with no moderator on the stand-in yet. */
    private void openTheRemoteControl() throws Exception {
        tapRemoteControl();
        waitFor("the remote control", () -> activity.getIsRemoteControlDialogShow());
        // The cast holds only while the remote control is the most recent dialog.
        dialog = (RemoteControlDialog) ShadowDialog.getLatestDialog();
        // Opening it asks for the mute and power states and shows the receiver's cursor.
        waitForCommands("18", "29", "20");
    }

    @After
    public void tearDown() {
        // The dialog is dismissed before the activity is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        controller.pause().stop().destroy();
        if (session != null) {
            session.close();
        }
    }

    @Test
    public void theTouchpadMovesTheCursor() throws Exception {
        openTheRemoteControl();
        View touchpad = dialog.findViewById(R.id.frameLayoutMove);
        touch(touchpad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(touchpad, MotionEvent.ACTION_MOVE, 130, 110);
        touch(touchpad, MotionEvent.ACTION_UP, 135, 95);
        // The cursor moves by the change since the last event: 100,100 to 130,110 gives 30,10 and
        // on to 135,95 gives 5,-15.
        waitForCommands("22:30,10", "22:5,-15");
    }

    @Test
    public void keysAreSent() throws Exception {
        openTheRemoteControl();
        // Each of the eight buttons must produce its own command; the order of arrival is not
        // checked.
        for (int id : new int[] {R.id.img_move_up, R.id.img_move_down, R.id.img_move_left, R.id.img_move_right,
                R.id.img_app_list, R.id.img_home_key, R.id.img_back_key, R.id.btnTab}) {
            dialog.findViewById(id).performClick();
        }
        waitForCommands("8", "9", "10", "11", "12", "13", "14", "26");
    }

    @Test
    public void aHeldArrowRepeatsUntilItsGestureIsCancelled() throws Exception {
        openTheRemoteControl();
        View up = dialog.findViewById(R.id.img_move_up);
        // A down event followed by a long click makes the hold; idleFor moves the paused main
        // looper's clock by 100 ms so delayed callbacks posted there run.
        touch(up, MotionEvent.ACTION_DOWN, 5, 5);
        up.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("repeats", () -> count("8") >= 3);

        // After the cancel, commands still under way are allowed to arrive, and then more looper
        // time and waiting must not add another up command.
        touch(up, MotionEvent.ACTION_CANCEL, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(300);
        int sent = count("8");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(300);
        assertEquals(sent, count("8"));
    }

    @Test
    public void typedAsciiIsSentAndOtherCharactersAreRefused() throws Exception {
        openTheRemoteControl();
        EditText text = (EditText) dialog.findViewById(R.id.editText);
        text.append("a");
        waitForCommands("16:a");

        // A non-ASCII character brings up a refusal dialog, the text goes back to "a" and nothing
        // is sent for it.
        text.append("é");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertTrue(refused.findViewById(R.id.text_ok_wrong_text) != null);
        assertEquals("a", text.getText().toString());
        refused.findViewById(R.id.text_ok_wrong_text).performClick();
        assertFalse(refused.isShowing());
        assertFalse(commands().contains("16:é"));
    }

    @Test
    public void anAppIsLaunchedOnTheReceiver() throws Exception {
        openTheRemoteControl();
        dialog.findViewById(R.id.img_launch_novods).performClick();
        waitForCommands("23:com.obnebex.novods");
    }

    @Test
    public void muteAndVolumeShowTheMuteState() throws Exception {
        openTheRemoteControl();
        // Muting swaps the icons; volume up is then pressed while still muted.
        dialog.findViewById(R.id.img_audio_on).performClick(); // mute
        waitFor("the muted state", () -> dialog.findViewById(R.id.img_audio_off).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.img_audio_on).getVisibility());

        dialog.findViewById(R.id.frameLayoutVolumeUp).performClick();
        dialog.findViewById(R.id.img_audio_off).performClick(); // unmute
        waitFor("the sound on", () -> dialog.findViewById(R.id.img_audio_on).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.frameLayoutVolumeDown).performClick();
        waitForCommands("4", "6", "5", "7");
    }

    @Test
    public void powerOffAsksFirstAndPowerOnWakesTheReceiver() throws Exception {
        openTheRemoteControl();
        // Power off first asks for confirmation, and command 15 must not be sent before it is
        // given.
        dialog.findViewById(R.id.img_power_on).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(commands().contains("15"));
        // The right-hand button confirms, after which the shutdown icon replaces the power icon.
        confirm.findViewById(R.id.text_right_button).performClick();
        waitFor("the receiver asleep", () -> dialog.findViewById(R.id.img_shutdown).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.img_power_on).getVisibility());

        dialog.findViewById(R.id.img_shutdown).performClick();
        waitFor("the receiver awake", () -> dialog.findViewById(R.id.img_power_on).getVisibility() == View.VISIBLE);
        waitForCommands("15", "28");
    }

    @Test
    public void theBackArrowHidesTheCursorAndCloses() throws Exception {
        openTheRemoteControl();
        dialog.findViewById(R.id.img_back).performClick();
        assertFalse(dialog.isShowing());
        waitForCommands("21");
        // An ordinary connection again: a later moderator-viewer reply does not reopen it.
        shadowOf(Looper.getMainLooper()).idle();
        // Command 13 with Alice's own id acts as a moderator-viewer reply; the sleep and the
        // second idle let it come back and be handled on the main thread.
        session.commTask.sendCmdToConnectionMgr(13, session.commTask.getMyUserID());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getIsRemoteControlDialogShow());
    }

    @Test
    public void withAnotherModeratorTheRemoteControlDoesNotOpen() throws Exception {
        tapRemoteControl("--host", "Bob");
        // The refusal is a message dialog, and the remote control itself never opens.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.moderator_already_exists),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(activity.getIsRemoteControlDialogShow());
    }

    @Test
    public void aYouTubeWatchPagePlaysOnTheReceiverUntilStopped() throws Exception {
        String video = "https://m.youtube.com/watch?v=abc123";
        TextView control = openInTheWebPage(video);
        waitFor("playing", () -> activity.getString(R.string.youtube_playing).equals(ShadowToast.getTextOfLatestToast()));
        // While playing, the receiver reports the very URL of the watch page.
        assertEquals(video, session.standIn.act("youtube"));
        assertEquals(activity.getString(R.string.youtube_stop), control.getText().toString());

        // A second tap stops playback and turns the control back to play.
        control.performClick();
        waitFor("the end", () -> session.standIn.act("youtube").isEmpty());
        assertEquals(activity.getString(R.string.youtube_play), control.getText().toString());
    }

    @Test
    public void aPageThatIsNotAVideoIsRefused() throws Exception {
        // A site's home page has no video, so the tap is refused with a toast and nothing plays.
        TextView control = openInTheWebPage("https://m.youtube.com");
        waitFor("the refusal", () -> activity.getString(R.string.youtube_not_played, "not a video")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", session.standIn.act("youtube"));
        assertEquals(activity.getString(R.string.youtube_play), control.getText().toString());
    }

    /** The YouTube tile's web page, gone on to the page given, and its control tapped. */
    private TextView openInTheWebPage(String url) throws Exception {
        // A session with no other users is enough for the YouTube control.
        session = new StandInSession();
        session.waitForUserList();
        activity.openYouTubeWebPage();
        ((WebView) activity.findViewById(R.id.webview)).loadUrl(url);
        TextView control = activity.findViewById(R.id.text_play_youtube);
        // isShown is true only if the control and all its ancestors are visible.
        assertTrue(control.isShown());
        control.performClick();
        return control;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and the event is recycled once dispatched.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private int count(String command) {
        // Only exact matches count, so "18" is not counted as "8".
        return Collections.frequency(commands(), command);
    }

    private List<String> commands() {
        // Split on single spaces; an empty record gives a list holding one empty string.
        return Arrays.asList(session.standIn.act("remote").split(" "));
    }

    private void waitForCommands(String... expected) throws InterruptedException {
        // The message is built once, before waiting, so it shows the record as it stood at the
        // start.
        waitFor("commands " + Arrays.toString(expected) + " in " + session.standIn.act("remote"),
                () -> commands().containsAll(Arrays.asList(expected)));
    }
}
