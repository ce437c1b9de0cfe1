package com.obnebex.novovueapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obnebex.novovueapp.miracast.ConnectionService;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.ConnectionDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen's jobs that need no peer, each run through LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putBoolean("never_remind_new_version", true).commit();
        // bindService hands over the binder that the service returns, as Android does.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(null));
    }

    /** Closes the discovery socket that the launch opened, so no later test finds port 20124 taken. */
    @After
    public void closeDiscovery() {
        CommTask.getInstance().rescan();
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE);
    }

    private LoginActivity launchNamed() {
        prefs().edit().putString("username", "Tablet1").putBoolean("is_input_device_name", true).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Dialog shownDialogWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    /** The intent that started cls, among those the activity started (the permission request is one). */
    private Intent started(LoginActivity activity, Class<?> cls) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchAsksForADeviceNameAndRefusesAnEmptyOne() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog dialog = shownDialogWith(R.id.edit_device_name);
        EditText name = dialog.findViewById(R.id.edit_device_name);

        name.setText("");
        dialog.findViewById(R.id.text_ok).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("", prefs().getString("username", ""));

        name.setText("Tablet1");
        dialog.findViewById(R.id.text_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Tablet1", prefs().getString("username", ""));
        assertTrue(prefs().getBoolean("is_input_device_name", false));
    }

    @Test
    public void validMeetingIdOpensConnectionActivity() {
        LoginActivity activity = launchNamed();
        ((EditText) activity.findViewById(R.id.edit_roomname)).setText("123-455");
        activity.findViewById(R.id.btn_connect_roomname_ip).performClick();

        Intent started = started(activity, ConnectionActivity.class);
        assertEquals("123-455", started.getStringExtra("meeting_id"));
        assertEquals("Tablet1", started.getStringExtra("username"));
    }

    @Test
    public void invalidMeetingIdIsRefused() {
        LoginActivity activity = launchNamed();
        ((EditText) activity.findViewById(R.id.edit_roomname)).setText("123-450");
        activity.findViewById(R.id.btn_connect_roomname_ip).performClick();

        assertNull(started(activity, ConnectionActivity.class));
        assertEquals(activity.getString(R.string.failed_to_join_session), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrPayloadOpensConnectionActivityWithIpRoomAndPin() {
        LoginActivity activity = launchNamed();
        activity.handleDecodeData("http://127.0.0.1/Projection.htm?SSID=Lab&WiFi_IP=127.0.0.1&PIN=1234&VER=2&ROOM_NAME=Board");

        Intent started = started(activity, ConnectionActivity.class);
        assertEquals("127.0.0.1", started.getStringExtra("ip"));
        assertEquals("Board", started.getStringExtra("room_name"));
        assertEquals("1234", started.getStringExtra("pin"));
    }

    @Test
    public void historyListsTheConnectionDbAndDeletesAll() {
        ConnectionDB db = new ConnectionDB(app);
        db.insert("127.0.0.2", "Room A", 1000L);
        db.insert("127.0.0.3", "Room B", 2000L);
        LoginActivity activity = launchNamed();

        View tab = activity.findViewById(R.id.linearlayout_history);
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        ListView list = activity.findViewById(R.id.nearby_list);
        assertEquals(2, list.getAdapter().getCount());
        View deleteAll = activity.findViewById(R.id.img_delete_hostory);
        assertEquals(View.VISIBLE, deleteAll.getVisibility());

        deleteAll.performClick();
        shownDialogWith(R.id.yes_clear_all).findViewById(R.id.yes_clear_all).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.select().getCount());
        assertEquals(View.GONE, deleteAll.getVisibility());
    }

    @Test
    public void skipOpensFileExplorerActivity() {
        LoginActivity activity = launchNamed();
        activity.findViewById(R.id.text_skip).performClick();

        Intent started = started(activity, FileExplorerActivity.class);
        assertTrue(started.getBooleanExtra("isFromSkip", false));
        assertEquals("Tablet1", started.getStringExtra("username"));
    }

    @Test
    public void stopBroadcastFinishesTheActivity() {
        LoginActivity activity = launchNamed();
        app.sendBroadcast(new Intent(LoginActivity.BROADCAST_STOP_NOVOCONNECT_APP));
        idle();
        assertTrue(activity.isFinishing());
    }
}
