package com.obnebex.novovueapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnebex.novovueapp.dialog.UserlistDialog;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.DownloadRecord;
import com.obnebex.novovueapp.util.ToDoDB;
import com.obnebex.novovueapp.util.UrlDB;
import com.obnebex.novovueapp.util.UrlRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The session screen's jobs (issue 6), run through FileExplorerActivity and the dialogs and
 * adapters it hosts, with the messages CommTask would post.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    private ActivityController<FileExplorerActivity> controller;

    private FileExplorerActivity start(boolean isFromSkip) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("username", "Alice");
        intent.putExtra("isFromSkip", isFromSkip);
        intent.putExtra("isFromLogin", true);
        intent.putExtra("group_name", "");
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        return controller.get();
    }

    private void post(FileExplorerActivity activity, int what, int arg1, int arg2, Object obj) {
        Message.obtain(activity.mHandler, what, arg1, arg2, obj).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        CommTask.getInstance().client_record.clear();
        CommTask.getInstance().group_record = null;
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void skipOpensTheSessionScreenWithTheOfflineTiles() {
        FileExplorerActivity activity = start(true);

        GridView grid = (GridView) activity.findViewById(R.id.gridview_main);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(activity.getString(R.string.my_files), grid.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.voting), grid.getAdapter().getItem(1));
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void aSharedUrlIsStoredListedBookmarkedSharedDeletedAndCleared() throws Exception {
        FileExplorerActivity activity = start(false);
        ClientRecord bob = new ClientRecord();
        bob.device_id = 7;
        bob.device_name = "Bob";
        CommTask.getInstance().client_record.add(bob);

        post(activity, 98, 7, 0, "http://127.0.0.1/page");

        ArrayList<UrlRecord> urls = new UrlDB(activity).queryAll();
        assertEquals(1, urls.size());
        assertEquals("http://127.0.0.1/page", urls.get(0).url);
        assertEquals("Bob", urls.get(0).user);

        activity.showReceivedUrlDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listview_received_url);
        assertEquals(1, list.getAdapter().getCount());

        // Bookmark mode: a tap on the row keeps it in the favourites.
        activity.setUrlAdapterType(1);
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(1, new ToDoDB(activity).queryUrl("http://127.0.0.1/page"));

        // Share mode: after the confirmation the URL goes out as command 98.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Field out = CommTask.class.getDeclaredField("m_com_outstream");
        out.setAccessible(true);
        out.set(CommTask.getInstance(), sent);
        activity.setUrlAdapterType(2);
        list.getAdapter().getView(0, null, list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        out.set(CommTask.getInstance(), null);
        byte[] frame = sent.toByteArray();
        assertEquals(0x62, frame[1]);
        assertEquals("http://127.0.0.1/page", new String(frame, 4, frame.length - 4, StandardCharsets.UTF_8));

        // Delete mode: the row's delete icon removes it.
        post(activity, 98, 7, 0, "http://127.0.0.1/other");
        assertEquals(2, list.getAdapter().getCount());
        activity.setUrlAdapterType(3);
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_delete).performClick();
        assertEquals(1, new UrlDB(activity).queryAll().size());
        assertEquals(1, list.getAdapter().getCount());

        // Clear all, after the confirmation.
        activity.showConfirmClearAllWebpage();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        assertEquals(0, new UrlDB(activity).queryAll().size());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_no_webpages).getVisibility());
    }

    @Test
    public void aGroupExportedToXmlIsImportedAgain() throws Exception {
        FileExplorerActivity activity = start(false);
        ArrayList<ClientRecord> clients = new ArrayList<ClientRecord>();
        clients.add(record(1, "Teacher-PC", "Ms T", 14));
        clients.add(record(2, "Tab-1", "Ann", 0));
        clients.add(record(3, "Tab-2", "", 0));

        File file = new File(activity.getCacheDir(), "Math.xml");
        assertTrue(new UserlistDialog(activity).saveUserList("Math", clients, file));
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        assertEquals("Math", activity.getGroupName(xml));
        assertTrue(activity.createUserList(xml));
        ArrayList<ClientRecord> group = CommTask.getInstance().group_record;
        assertEquals(3, group.size());
        assertEquals("Teacher-PC", group.get(0).device_name);
        assertEquals("Ann", group.get(1).user_name);
        assertEquals("Tab-2", group.get(2).device_name);
        assertFalse(group.get(1).isOnLine);

        // A file with no student is refused, and so is text that is no group file.
        clients.remove(2);
        clients.remove(1);
        assertTrue(new UserlistDialog(activity).saveUserList("Empty", clients, file));
        assertFalse(activity.createUserList(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        assertFalse(activity.createUserList("not xml"));
        assertNull(activity.getGroupName(null));
    }

    @Test
    public void aSharedFileAppearsInTheDownloadListOpensAndIsRemoved() {
        FileExplorerActivity activity = start(false);
        ArrayList<DownloadRecord> offered = new ArrayList<DownloadRecord>();
        offered.add(download("f1", "notes.pdf", activity.getString(R.string.waiting)));
        offered.add(download("f2", "photo.png", activity.getString(R.string.waiting)));
        activity.notifyDownloadList(offered);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isDownloadingListEmpty());
        assertTrue(activity.isDownloading());

        activity.notifyUpdateDownloading(download("f1", "notes.pdf", activity.getString(R.string.open)));
        activity.notifyDownloadAllFilesFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isDownloading());

        activity.showDownloadListDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listview_download);
        assertEquals(2, list.getAdapter().getCount());

        // The finished file opens in a viewer app, and the list closes.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_open).getVisibility());
        row.findViewById(R.id.text_open).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(FileExplorerActivity.group_share_folder + "notes.pdf", viewer.getData().getPath());
        assertFalse(dialog.isShowing());

        // Closing a row drops it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.img_close).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("f1", ((DownloadRecord) list.getAdapter().getItem(0)).file_id);
    }

    @Test
    public void screenLockAndUnlockFromTheModerator() {
        FileExplorerActivity activity = start(false);

        post(activity, 34, 0, 0, null);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        assertEquals(activity.getString(R.string.screen_locked_by_moderator),
                ((TextView) lock.findViewById(R.id.dialog_message)).getText().toString());

        post(activity, 34, 1, 0, null);
        assertFalse(lock.isShowing());
    }

    @Test
    public void endOfSessionGoesBackToLogin() {
        FileExplorerActivity activity = start(false);

        post(activity, 121, 0, 0, null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void losingTheReceiverForGoodAsksLoginToReconnect() {
        FileExplorerActivity activity = start(false);

        post(activity, 1004, 0, 0, null);
        Dialog reconnecting = ShadowDialog.getLatestDialog();
        assertTrue(reconnecting.isShowing());
        assertFalse(activity.isFinishing());

        post(activity, 1006, 0, 0, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.hasExtra("reconnect_ip"));
        assertTrue(result.hasExtra("reconnect_room_name"));
    }

    private static ClientRecord record(int id, String device, String user, int state) {
        ClientRecord r = new ClientRecord();
        r.device_id = id;
        r.device_name = device;
        r.user_name = user;
        r.device_state = state;
        r.device_type = 5;
        r.isOnLine = true;
        return r;
    }

    private static DownloadRecord download(String id, String name, String state) {
        DownloadRecord r = new DownloadRecord();
        r.file_id = id;
        r.file_name = name;
        r.sender_id = 7;
        r.state = state;
        return r;
    }
}
