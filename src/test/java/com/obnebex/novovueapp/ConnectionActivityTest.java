package com.obnebex.novovueapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.obnebex.novovueapp.miracast.ConnectionService;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.ConnectionDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * The jobs of ConnectionActivity, each started from the login screen as the app does it
 * (LoginActivity → ConnectionActivity → back to LoginActivity → FileExplorerActivity), against the
 * stand-in receiver on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    /**
     * Stays null in a test that connects before any receiver is up, and tearDown closes it only
     * when set.
     */
    private StandIns standIns;
    private LoginActivity login;
    private ConnectionActivity connection;
    /**
     * Kept so assertSessionScreenOpens can hand the result back to LoginActivity with the intent
     * that started ConnectionActivity.
     */
    private Intent connectionIntent;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The name Ann and the two flags are written with commit, which writes synchronously, so
        // they are in place when LoginActivity is created.
        app.getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE).edit()
                .putString("username", "Ann")
                .putBoolean("is_input_device_name", true)
                .putBoolean("never_remind_new_version", true)
                .commit();
        ShadowSettings.setCanDrawOverlays(true);
        // Binding to ConnectionService hands back the binder of an instance that Robolectric
        // created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
                Robolectric.setupService(ConnectionService.class).onBind(null));
    }

    @After
    public void tearDown() {
        CommTask commTask = CommTask.getInstance();
        commTask.setUserDisconnect(true);
        commTask.stopRun();
        AppSystemServiceClient.getInstance().stop_run();
        if (standIns != null) {
            standIns.close();
        }
        // A CommTask thread that never started stays NEW and is not waited for; otherwise the
        // looper runs until the thread parks in WAITING, for at most runUntil's 15 s.
        if (commTask.getState() != Thread.State.NEW) {
            runUntil(() -> commTask.getState() == Thread.State.WAITING);
        }
    }

    @Test
    public void connectByIpOpensTheSessionScreen() throws Exception {
        standIns = startStandIns("--room", "Board", "--discovery", "off", "--quiet");
        connectByIpFromLogin();

        assertSessionScreenOpens();
        // The receiver joins the history and becomes the session to reconnect to.
        assertEquals(1, new ConnectionDB(RuntimeEnvironment.getApplication()).queryIp("127.0.0.1"));
        // The room name the receiver reports becomes the login screen's last connection name.
        assertEquals("Board", login.getLastConnectionName());
    }

    @Test
    public void aNameLongerThanTheRequestHoldsStillConnects() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE).edit()
                .putString("username", "教室".repeat(20)).commit(); // 120 bytes
        standIns = startStandIns("--discovery", "off", "--quiet");
        connectByIpFromLogin();

        assertSessionScreenOpens();
    }

    @Test
    public void aReceiverWithPinTakesTheRightPinRefusesAWrongOneAndTheSessionScreenShowsPinAndQrCode() throws Exception {
        standIns = startStandIns("--pin", "1234", "--discovery", "off", "--quiet");
        connectByIpFromLogin();

        // The first PIN dialog shows no error. After 1111, the dialog with the error visible must
        // appear before the right PIN is entered.
        Dialog pinDialog = waitForPinDialog(false);
        enterPin(pinDialog, "1111");
        pinDialog = waitForPinDialog(true);
        enterPin(pinDialog, "1234");

        FileExplorerActivity session = Robolectric.buildActivity(FileExplorerActivity.class, assertSessionScreenOpens())
                .setup().get();
        TextView pin = session.findViewById(R.id.text_pin);
        assertEquals(View.VISIBLE, pin.getVisibility());
        assertEquals(session.getString(R.string.pin_param, "1234"), pin.getText().toString());
        // The receiver's QR code shows on the main page; the documents page hides it.
        ImageView qr = session.findViewById(R.id.img_qrcode);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // assertSame proves the image view holds CommTask's own bitmap object.
        assertSame(CommTask.getInstance().getQrBitmap(), ((BitmapDrawable) qr.getDrawable()).getBitmap());
        session.clickMyFiles();
        assertEquals(View.GONE, qr.getVisibility());
        session.findViewById(R.id.img_back_main_page).performClick();
        assertEquals(View.VISIBLE, qr.getVisibility());

        // Left, then Skip: the session without a receiver shows neither a PIN nor a QR code.
        session.onBackPressed();
        assertTrue(session.isFinishing());
        login.findViewById(R.id.text_skip).performClick();
        FileExplorerActivity skipped = Robolectric.buildActivity(FileExplorerActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, skipped.findViewById(R.id.img_qrcode).getVisibility());
        assertEquals(View.GONE, skipped.findViewById(R.id.text_pin).getVisibility());
    }

    @Test
    public void connectByMeetingId() throws Exception {
        standIns = startStandIns("--meeting-id", "123-455", "--discovery", "off", "--quiet");
        new ConnectionDB(RuntimeEnvironment.getApplication()).insert("127.0.0.1", "StandIn", System.currentTimeMillis());
        startLogin();
        int[] boxes = {R.id.meeting_id_1, R.id.meeting_id_2, R.id.meeting_id_3, R.id.meeting_id_4, R.id.meeting_id_5, R.id.meeting_id_6};
        String id = "123455";
        // One digit goes in each box; the intent then carries the ID as 123-455, split after the
        // third digit.
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) login.findViewById(boxes[i])).setText(id.substring(i, i + 1));
        }
        login.findViewById(R.id.btn_connect_meeting_id).performClick();
        Intent intent = startConnection();
        assertEquals("123-455", intent.getStringExtra("meeting_id"));

        assertSessionScreenOpens();
    }

    @Test
    public void connectFromQrPayload() throws Exception {
        standIns = startStandIns("--pin", "1234", "--room", "Board", "--discovery", "off", "--quiet");
        startLogin();
        // The payload's PIN=1234 reaches the connection intent as the pin extra.
        login.handleDecodeData("http://127.0.0.1/Projection.htm?SSID=StandInNet&WiFi_IP=127.0.0.1&PIN=1234&VER=2&ROOM_NAME=Board");
        Intent intent = startConnection();
        assertEquals("1234", intent.getStringExtra("pin"));

        // The PIN of the code goes with the request, so no PIN is asked.
        assertSessionScreenOpens();
    }

    @Test
    public void aReceiverThatIsNotThereShowsNotInPresentationAndRetryConnects() throws Exception {
        // Nothing may listen on the receiver port, so the first attempt fails.
        waitUntilNoReceiver();
        connectByIpFromLogin();

        Fragment fragment = waitForFragment("FragmentNotInPresentation");
        assertEquals("127.0.0.1", ((TextView) fragment.getView().findViewById(R.id.text_ip)).getText().toString());

        // The receiver starts only after the failure screen is up, and Retry then connects.
        standIns = startStandIns("--discovery", "off", "--quiet");
        fragment.getView().findViewById(R.id.text_retry).performClick();

        assertSessionScreenOpens();
    }

    @Test
    public void aLockedSessionShowsTheLockFailScreen() throws Exception {
        standIns = startStandIns("--user", "Bob", "--session-lock", "--discovery", "off", "--quiet");
        connectByIpFromLogin();

        Fragment fragment = waitForFragment("FragmentSessionLockFail");
        assertEquals(View.GONE, connection.findViewById(R.id.connecting_layout).getVisibility());
        assertEquals("127.0.0.1", ((TextView) fragment.getView().findViewById(R.id.text_ip)).getText().toString());
    }

    @Test
    public void aNameNotInTheGroupShowsNotInGroupAndANewNameConnects() throws Exception {
        standIns = startStandIns("--group", "Alice,Bob", "--discovery", "off", "--quiet");
        connectByIpFromLogin();

        Fragment fragment = waitForFragment("FragmentNotInGroup");
        EditText editUsername = (EditText) fragment.getView().findViewById(R.id.editUsername);
        // The field starts with the name from preferences; Alice is one of the names the group
        // allows.
        assertEquals("Ann", editUsername.getText().toString());
        editUsername.setText("Alice");
        fragment.getView().findViewById(R.id.btnRetry).performClick();

        assertSessionScreenOpens();
        // The retried name becomes the device name.
        assertEquals("Alice", CommTask.getInstance().get_device_name());
    }

    // ---- helpers ----

    /** The stand-in's ports may still be held by a test run before this one: wait for them. */
    private static StandIns startStandIns(String... args) throws Exception {
        // Retries every 500 ms while the port is taken, for up to 60 s, then rethrows the
        // BindException; any other failure passes straight out.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return StandIns.start(args);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private void startLogin() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        // 200 ms of looper time lets the login screen's posted startup work run.
        idle(200);
    }

    /** No receiver may answer on 127.0.0.1 (one of an earlier test may still be closing). */
    private static void waitUntilNoReceiver() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // A connection that opens means something still listens, so the socket closes and the
            // loop waits 500 ms. ConnectException means the port is free, and after 60 s without
            // one the test fails.
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", 20121)) {
                Thread.sleep(500);
            } catch (java.net.ConnectException e) {
                return;
            }
        }
        fail("a receiver is still listening on 127.0.0.1:20121");
    }

    /** Types the stand-in's address in the room name / IP field of the login screen. */
    private void connectByIpFromLogin() {
        startLogin();
        ((EditText) login.findViewById(R.id.edit_roomname)).setText("127.0.0.1");
        login.findViewById(R.id.btn_connect_roomname_ip).performClick();
        startConnection();
    }

    /** Starts the ConnectionActivity that LoginActivity asked for, as Android would. */
    private Intent startConnection() {
        // Null when LoginActivity started nothing; requestCode 1 is the code its result comes back
        // under.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull("LoginActivity started no activity", started);
        assertEquals(ConnectionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        connectionIntent = started.intent;
        // Built from the same intent, so extras such as pin or meeting_id reach
        // ConnectionActivity.
        connection = Robolectric.buildActivity(ConnectionActivity.class, started.intent).setup().get();
        return started.intent;
    }

    /** ConnectionActivity returns RESULT_OK, and LoginActivity then opens FileExplorerActivity. */
    private Intent assertSessionScreenOpens() {
        runUntil(() -> connection.isFinishing());
        ShadowActivity shadow = shadowOf(connection);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("isGotoFileExplorerActivity", false));
        assertTrue(CommTask.getInstance().isConnected);

        // Delivers the result to LoginActivity as the system would, with the intent that started
        // ConnectionActivity, after which LoginActivity must start FileExplorerActivity.
        shadowOf(login).receiveResult(connectionIntent, Activity.RESULT_OK, result);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("LoginActivity opened nothing", next);
        assertEquals(FileExplorerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private Fragment waitForFragment(String tag) {
        runUntil(() -> {
            Fragment f = connection.getFragmentManager().findFragmentByTag(tag);
            // isVisible needs the fragment added, not hidden and with its view attached, so a
            // fragment still being set up does not count.
            return f != null && f.isVisible();
        });
        return connection.getFragmentManager().findFragmentByTag(tag);
    }

    private Dialog waitForPinDialog(boolean wrongPinShown) {
        runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The error view's visibility tells the first PIN dialog apart from the one shown
            // after a wrong PIN.
            return d != null && d.isShowing() && d.findViewById(R.id.edit_pin) != null
                    && (d.findViewById(R.id.text_pin_error).getVisibility() == View.VISIBLE) == wrongPinShown;
        });
        return ShadowDialog.getLatestDialog();
    }

    private void enterPin(Dialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.edit_pin)).setText(pin);
        dialog.findViewById(R.id.text_pin_ok).performClick();
        idle(100);
    }

    private static void idle(long ms) {
        // Moves Robolectric's main-looper clock forward by ms and runs every task due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, with the clock moving, until the condition holds (15 s at most). */
    private static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked first, so one that already holds returns at once; the deadline
        // is wall-clock time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round moves the looper clock 100 ms, then sleeps 20 ms of real time so socket
            // threads outside the looper can make progress.
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
