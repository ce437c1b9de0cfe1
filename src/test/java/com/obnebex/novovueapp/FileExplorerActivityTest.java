package com.obnebex.novovueapp;

import static org.junit.Assert.assertArrayEquals;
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
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnebex.novovueapp.dialog.UserlistDialog;
import com.obnebex.novovueapp.fileexplorerfragment.FragmentPdf;
import com.obnebex.novovueapp.miracast.ConnectionService;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.UploadData;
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
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * The session screen's jobs, run through FileExplorerActivity and the dialogs and
 * adapters it hosts, with the messages CommTask would post.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    /**
     * Set by start and used by tearDown to pause, stop and destroy the activity; it stays null in
     * a test that never calls start.
     */
    private ActivityController<FileExplorerActivity> controller;

    /**
     * Launches the session screen as the login screen would, with the user name "Alice" and an
     * empty group name; isFromSkip picks the offline layout, as the first test shows, and setup
     * runs the activity through create, start and resume before it is returned.
     */
    private FileExplorerActivity start(boolean isFromSkip) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("username", "Alice");
        intent.putExtra("isFromSkip", isFromSkip);
        intent.putExtra("isFromLogin", true);
        intent.putExtra("group_name", "");
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Delivers one handler message as CommTask would, with what as the command and arg1, arg2 and
     * obj as its payload.
     */
    private void post(FileExplorerActivity activity, int what, int arg1, int arg2, Object obj) {
        Message.obtain(activity.mHandler, what, arg1, arg2, obj).sendToTarget();
        // Idling the main looper runs the handler at once, so the assertions that follow see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // receiverSide is set only by joinAsModerator, so the injected client socket and the
        // listening socket are closed only in tests that used them.
        if (receiverSide != null) {
            Socket socket = (Socket) getCommTaskField("m_com_socket");
            if (socket != null) {
                socket.close();
            }
            receiverSide.close();
        }
        // CommTask is one shared instance, so each field a test can change is put back here;
        // otherwise the next test would start with stale users, a moderator or an open stream.
        CommTask commTask = CommTask.getInstance();
        commTask.client_record.clear();
        commTask.group_record = null;
        commTask.withModerator = false;
        setCommTaskField("m_com_socket", null);
        setCommTaskField("m_com_outstream", null);
        setCommTaskField("isSessionLocked", false);
        setCommTaskField("myUserID", 0);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void skipOpensTheSessionScreenWithTheOfflineTiles() {
        // isFromSkip true opens the screen without a session, which the test expects to show three
        // tiles.
        FileExplorerActivity activity = start(true);

        GridView grid = (GridView) activity.findViewById(R.id.gridview_main);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
        // Only the first two tiles are checked by their labels; the third is counted but not
        // named.
        assertEquals(activity.getString(R.string.my_files), grid.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.voting), grid.getAdapter().getItem(1));
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void aSharedUrlIsStoredListedBookmarkedSharedDeletedAndCleared() throws Exception {
        FileExplorerActivity activity = start(false);
        ClientRecord bob = new ClientRecord();
        // Bob's device_id 7 matches the arg1 of the message below, and the test expects the stored
        // URL to carry his device name as its sender.
        bob.device_id = 7;
        bob.device_name = "Bob";
        CommTask.getInstance().client_record.add(bob);

        // Message 98 with a URL as obj and the sender's id as arg1; the test expects it to be
        // saved in UrlDB.
        post(activity, 98, 7, 0, "http://127.0.0.1/page");

        ArrayList<UrlRecord> urls = new UrlDB(activity).queryAll();
        assertEquals(1, urls.size());
        assertEquals("http://127.0.0.1/page", urls.get(0).url);
        assertEquals("Bob", urls.get(0).user);

        // The dialog's list is kept in a local variable so later steps can check that it refreshes
        // while it stays open.
        activity.showReceivedUrlDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listview_received_url);
        assertEquals(1, list.getAdapter().getCount());

        // Bookmark mode: a tap on the row keeps it in the favourites.
        activity.setUrlAdapterType(1);
        // getView builds a fresh row for position 0, and clicking it runs the handler of the
        // current adapter mode, here the bookmark mode.
        list.getAdapter().getView(0, null, list).performClick();
        // queryUrl is expected to return 1 once the URL is stored among the favourites.
        assertEquals(1, new ToDoDB(activity).queryUrl("http://127.0.0.1/page"));

        // Share mode: after the confirmation the URL goes out as command 98.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The output stream is swapped by reflection so the frame the share writes lands in memory
        // and not on a socket.
        Field out = CommTask.class.getDeclaredField("m_com_outstream");
        out.setAccessible(true);
        out.set(CommTask.getInstance(), sent);
        activity.setUrlAdapterType(2);
        list.getAdapter().getView(0, null, list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        // Putting null back at once keeps later sends in this test from writing into the in-memory
        // buffer.
        out.set(CommTask.getInstance(), null);
        byte[] frame = sent.toByteArray();
        // Byte 1 holds the command, 0x62 being 98, and the URL text starts at byte 4.
        assertEquals(0x62, frame[1]);
        assertEquals("http://127.0.0.1/page", new String(frame, 4, frame.length - 4, StandardCharsets.UTF_8));

        // Delete mode: the row's delete icon removes it.
        post(activity, 98, 7, 0, "http://127.0.0.1/other");
        // The second URL arrives while the dialog is open, so a count of 2 shows the open list was
        // refreshed by the message.
        assertEquals(2, list.getAdapter().getCount());
        activity.setUrlAdapterType(3);
        // In delete mode only the row's delete icon is clicked, not the row; one URL then remains
        // both in UrlDB and in the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_delete).performClick();
        assertEquals(1, new UrlDB(activity).queryAll().size());
        assertEquals(1, list.getAdapter().getCount());

        // Clear all, after the confirmation.
        activity.showConfirmClearAllWebpage();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        assertEquals(0, new UrlDB(activity).queryAll().size());
        // With every URL gone, the dialog shows its empty-list layout instead of the rows.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_no_webpages).getVisibility());
    }

    @Test
    public void aGroupExportedToXmlIsImportedAgain() throws Exception {
        // joinAsModerator makes this client user 1 and the moderator, and returns the receiver's
        // side of the command connection.
        FileExplorerActivity activity = start(false);
        DataInputStream receiver = joinAsModerator();
        CommTask commTask = CommTask.getInstance();
        commTask.isConnected = true;
        // The second member has an empty user name, which the import has to bring back as
        // "Tab-2/".
        commTask.client_record.add(record(2, "Tab-1", "Ann", 0));
        commTask.client_record.add(record(3, "Tab-2", "", 0));
        File saved = new File(UserlistDialog.GROUP_FOLDER, "Math.XML");
        // Any file left by an earlier run is deleted first, so the exists checks below prove what
        // this test wrote.
        saved.delete();
        activity.showUserListDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Export: an empty name is refused, "Math.XML" is written as it is.
        popup(dialog, "showMenu", "m_menu_window").findViewById(R.id.save_group_layout).performClick();
        Dialog addGroup = ShadowDialog.getLatestDialog();
        // Saving with no name entered shows the required notice and writes no file.
        addGroup.findViewById(R.id.text_save).performClick();
        assertEquals(View.VISIBLE, addGroup.findViewById(R.id.text_required).getVisibility());
        assertFalse(saved.exists());
        ((EditText) addGroup.findViewById(R.id.edit_group_name)).setText("Math.XML");
        addGroup.findViewById(R.id.text_save).performClick();
        // The entered name "Math.XML" is used as it stands, without another extension added.
        assertTrue(saved.exists());

        // Import: choosing the file makes it the session's group and sends it (command 109).
        commTask.client_record.remove(2);
        // Index 2 is removed before index 1 so the second removal does not shift onto another
        // member; Alice, at index 0, is the only client left.
        commTask.client_record.remove(1);
        popup(dialog, "showMenu", "m_menu_window").findViewById(R.id.choose_group_layout).performClick();
        // The chooser lists the saved group as "Math", without its ".XML" suffix.
        ListView groups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_group);
        assertEquals("Math", ((TextView) groups.getAdapter().getView(0, null, groups)
                .findViewById(R.id.text_group_name)).getText().toString());
        groups.performItemClick(null, 0, 0);
        // The import sends command 109 with user 1 and 0 as its argument, read from the receiver's
        // side of the socket.
        assertFrame(receiver, 109, 1, 0);
        // The upload's answer is shown as a toast, and waitFor keeps idling the looper until the
        // expected text appears.
        waitFor("the upload's answer", () -> activity.getString(R.string.group_uploaded).equals(ShadowToast.getTextOfLatestToast()));

        ArrayList<String> members = new ArrayList<String>();
        for (ClientRecord member : commTask.group_record) {
            members.add(member.device_name + "/" + member.user_name);
        }
        // The group now holds all three members read from the file, though only Alice was still in
        // the client list.
        assertEquals(3, members.size());
        assertTrue(members.toString(), members.contains("Alice-Phone/Alice") && members.contains("Tab-1/Ann")
                && members.contains("Tab-2/"));
        // getGroupName is given the file's text and is expected to return the name "Math" from it.
        assertEquals("Math", activity.getGroupName(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)));
        dialog.dismiss();
        // isConnected was set by hand above, so it is cleared by hand here, since tearDown does
        // not reset it.
        commTask.isConnected = false;
    }

    @Test
    public void aSharedFileAppearsInTheDownloadListOpensAndIsRemoved() {
        FileExplorerActivity activity = start(false);
        ArrayList<DownloadRecord> offered = new ArrayList<DownloadRecord>();
        // Each download record comes from the download helper with sender 7; the file id is what
        // the rows are grouped by.
        offered.add(download("f1", "notes.pdf", activity.getString(R.string.waiting)));
        offered.add(download("f2", "photo.png", activity.getString(R.string.waiting)));
        // photo.png is offered twice with the same id f2, so closing one row below must drop both.
        offered.add(download("f2", "photo.png", activity.getString(R.string.waiting)));
        activity.notifyDownloadList(offered);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isDownloadingListEmpty());
        // isDownloading stays true while any offered file still waits.
        assertTrue(activity.isDownloading());

        activity.notifyUpdateDownloading(download("f1", "notes.pdf", activity.getString(R.string.open)));
        // Even after the finish notice, photo.png still waits, so the test expects the badge to
        // stay in its downloading state.
        activity.notifyDownloadAllFilesFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDownloading()); // photo.png still waits

        activity.showDownloadListDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listview_download);
        // All three offered rows are listed, including both rows for f2.
        assertEquals(3, list.getAdapter().getCount());

        // The finished file opens in the app's PDF viewer, and the list closes.
        View row = list.getAdapter().getView(0, null, list);
        // Only a finished row, with state open, is expected to show its open button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_open).getVisibility());
        row.findViewById(R.id.text_open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test relies on newInstance handing back the fragment that was just shown, so both
        // checks see the same fragment.
        assertTrue(FragmentPdf.newInstance().isAdded());
        assertEquals(FileExplorerActivity.group_share_folder + "notes.pdf", FragmentPdf.newInstance().getCurrentFile());
        assertFalse(dialog.isShowing());

        // Closing a row drops every row of that file.
        list.getAdapter().getView(1, null, list).findViewById(R.id.img_close).performClick();
        // Closing row 1, the first f2 row, leaves only the f1 row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("f1", ((DownloadRecord) list.getAdapter().getItem(0)).file_id);
    }

    @Test
    public void aFileSentOnTheDataPortIsSavedAndListedReady() throws Exception {
        FileExplorerActivity activity = start(false);
        // The upload's payload is one length byte, then the file name, then the contents: 1 + 8 +
        // 6 = 15 bytes for "plan.txt" and "step 1".
        byte[] name = "plan.txt".getBytes(StandardCharsets.UTF_8);
        byte[] content = "step 1".getBytes(StandardCharsets.UTF_8);
        UploadData upload = new UploadData();
        upload.userID = 7;
        upload.data = ByteBuffer.allocate(1 + name.length + content.length)
                .put((byte) name.length).put(name).put(content).array();

        // Message 107 carries the upload as obj and the sender's id 7 as arg2; the test expects
        // the file to be written into the share folder.
        post(activity, 107, 0, 7, upload);

        File received = new File(FileExplorerActivity.group_share_folder + "plan.txt");
        assertEquals("step 1", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
        activity.showDownloadListDialog();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_download);
        assertEquals(1, list.getAdapter().getCount());
        // A file received this way is listed at once in its finished open state, with no waiting
        // step.
        assertEquals(activity.getString(R.string.open), ((DownloadRecord) list.getAdapter().getItem(0)).state);

        // Opening it hands another app a content:// URI it may read.
        list.getAdapter().getView(0, null, list).findViewById(R.id.text_open).performClick();
        // Opening is expected to start another activity, whose intent is read back from the
        // shadow.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        // Reading through the content resolver shows that the URI handed out points at the saved
        // file.
        byte[] read = activity.getContentResolver().openInputStream(view.getData()).readAllBytes();
        assertEquals("step 1", new String(read, StandardCharsets.UTF_8));
    }

    @Test
    public void screenLockAndUnlockFromTheModerator() {
        FileExplorerActivity activity = start(false);

        // Message 34 with arg1 0 is expected to show the moderator's lock notice, and with arg1 1
        // to hide it.
        post(activity, 34, 0, 0, null);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        assertEquals(activity.getString(R.string.screen_locked_by_moderator),
                ((TextView) lock.findViewById(R.id.dialog_message)).getText().toString());

        post(activity, 34, 1, 0, null);
        assertFalse(lock.isShowing());
    }

    @Test
    public void theModeratorEndsTheSessionAndEveryoneGoesBackToLogin() throws Exception {
        FileExplorerActivity activity = start(false);
        // The terminate request is read back from this loopback connection.
        DataInputStream receiver = joinAsModerator();
        activity.showUserListDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The terminate entry opens a confirmation dialog, and its confirm button sends the
        // request.
        popup(dialog, "showMenu", "m_menu_window").findViewById(R.id.terminate_session_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm).performClick();
        byte[] request = frame(receiver);
        assertEquals(33, request[1]); // REQUEST_SESSION_END
        // Byte 2 is 1, the user id joinAsModerator gave this client.
        assertEquals(1, request[2]);

        // The receiver resets the session.
        post(activity, 121, 0, 0, null);

        // After message 121 the screen finishes with RESULT_CANCELED, which differs from the
        // RESULT_OK of the reconnect case below.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void losingTheReceiverForGoodAsksLoginToReconnect() {
        FileExplorerActivity activity = start(false);

        // Message 1004 is expected to show a dialog while the screen stays open.
        post(activity, 1004, 0, 0, null);
        Dialog reconnecting = ShadowDialog.getLatestDialog();
        assertTrue(reconnecting.isShowing());
        assertFalse(activity.isFinishing());

        // Message 1006 then finishes the screen with RESULT_OK and a result intent carrying the
        // receiver's IP and room name for a reconnect.
        post(activity, 1006, 0, 0, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.hasExtra("reconnect_ip"));
        assertTrue(result.hasExtra("reconnect_room_name"));
    }

    @Test
    public void theUserListShowsSortsAndMakesAnotherUserPresenterAndStopsIt() throws Exception {
        FileExplorerActivity activity = start(false);
        DataInputStream sent = joinAsModerator();
        ClientRecord bob = record(2, "Bob-PC", "", 0);
        CommTask.getInstance().client_record.add(bob);
        ClientRecord carl = record(3, "Carl-Tab", "", 0);
        CommTask.getInstance().client_record.add(carl);

        activity.showUserListDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.userlist);
        // The list shows the moderator Alice added by joinAsModerator, plus Bob and Carl.
        assertEquals(3, list.getAdapter().getCount());

        // Sort by name, descending, from the menu (the moderator stays on top); the choice is kept
        // for the next session.
        popup(dialog, "showMenu", "m_menu_window").findViewById(R.id.sort_layout).performClick();
        // The sort popup is opened by the main menu's sort entry, so its window field is read only
        // after that click.
        popup(dialog, "showSortMenu", "m_menu_sort_window").findViewById(R.id.layout_sort_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sort choice is saved as 1 under the key sort_type_of_userlist in the NovoVueApp
        // preferences.
        assertEquals(1, activity.getSharedPreferences("NovoVueApp", 0).getInt("sort_type_of_userlist", -1));
        assertEquals("Alice-Phone", ((ClientRecord) list.getAdapter().getItem(0)).device_name);
        assertEquals("Carl-Tab", ((ClientRecord) list.getAdapter().getItem(1)).device_name);
        // Descending by name puts Carl before Bob, while Alice stays first as moderator.
        assertEquals("Bob-PC", ((ClientRecord) list.getAdapter().getItem(2)).device_name);

        // Bob's projection toggle asks the receiver to show him full screen (VIEWER_REQUEST).
        list.getAdapter().getView(2, null, list).findViewById(R.id.img_projection).performClick();
        // The frame is command 2 for user 2, Bob, with argument 0.
        assertFrame(sent, 2, 2, 0);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // Message 4 with arg2 2 names Bob as the approved user, and the waiting dialog closes.
        post(activity, 4, 0, 2, null); // VIEWER_APPROVED
        assertFalse(waiting.isShowing());

        // Once he presents, the same toggle withdraws him (VIEWER_RELEASE).
        bob.device_state = 7;
        // Bob's new state is set on his record, and message 1000 is posted before his row is
        // rebuilt, so the toggle then reads his presenting state and sends 6.
        post(activity, 1000, 0, 0, null);
        list.getAdapter().getView(2, null, list).findViewById(R.id.img_projection).performClick();
        assertFrame(sent, 6, 2, 0);

        // Carl playing a video (state 37) takes one place beside Bob in the projection area.
        carl.device_state = 37;
        ((UserlistDialog) dialog).updateProjectUsers();
        // The projection list is private, so it is read by reflection to count who is placed
        // there.
        Field projected = UserlistDialog.class.getDeclaredField("m_project_users");
        projected.setAccessible(true);
        assertEquals(2, ((ArrayList<?>) projected.get(dialog)).size());
        dialog.dismiss();
    }

    @Test
    public void theModeratorLocksAndUnlocksTheSessionAndTheScreens() throws Exception {
        FileExplorerActivity activity = start(false);
        StandInSession session = new StandInSession("--user", "Bob");
        try {
            session.waitForUserList();
            session.standIn.act("moderator Alice");
            waitFor("the moderator role", () -> session.commTask.checkIfIsHost());
            activity.showUserListDialog();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The label of the lock entry flips between lock and unlock, which the waits below
            // poll for.
            TextView lock = (TextView) dialog.findViewById(R.id.text_lock_session);

            // Lock the session, after the confirmation: the receiver locks it and refuses a newcomer.
            dialog.findViewById(R.id.linearlayout_lock_session).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
            waitFor("the lock", () -> activity.getString(R.string.unlock_session).equals(lock.getText().toString()));
            assertTrue(session.standIn.summary(), session.standIn.summary().contains("session locked"));
            // A fresh connection to port 20121 plays a newcomer; try-with-resources closes it
            // whatever the outcome.
            try (Socket carl = new Socket("127.0.0.1", 20121)) {
                // The request is 26 bytes, with 26 in byte 0, 124 in byte 1 and the name "Carl" at
                // offset 22; the other bytes stay zero.
                byte[] request = new byte[26]; // CM_CONNECTION_REQUEST from "Carl"
                request[0] = 26;
                request[1] = 124;
                System.arraycopy("Carl".getBytes(StandardCharsets.UTF_8), 0, request, 22, 4);
                carl.getOutputStream().write(request);
                // The five-second read timeout makes a missing reply fail the test instead of
                // blocking it.
                carl.setSoTimeout(5000);
                // The test expects exactly this four-byte reply to the refused request.
                assertArrayEquals(new byte[] {4, 125, 0, 12}, frame(new DataInputStream(carl.getInputStream())));
            }

            // Unlocking is sent at once.
            dialog.findViewById(R.id.linearlayout_lock_session).performClick();
            // No confirmation is clicked here, since unlocking is sent without one.
            waitFor("the unlock", () -> activity.getString(R.string.lock_session).equals(lock.getText().toString()));

            // Lock the users' screens from the menu: the entry turns to unlock, which unlocks them.
            popup(dialog, "showMenu", "m_menu_window").findViewById(R.id.lock_mobile_layout).performClick();
            // Screen locking is checked through CommTask's flag, which only the network thread
            // changes, so the test waits on it.
            waitFor("the screen lock", () -> session.commTask.getIsScreenLock());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no lock notice on the moderator's own screen
            // The menu is built again so its entry shows the new locked state, and the unlock
            // entry must be visible.
            View unlock = popup(dialog, "showMenu", "m_menu_window").findViewById(R.id.unlock_mobile_layout);
            assertEquals(View.VISIBLE, unlock.getVisibility());
            unlock.performClick();
            waitFor("the screen unlock", () -> !session.commTask.getIsScreenLock());
            dialog.dismiss();
        } finally {
            session.close();
        }
    }

    @Test
    public void becomeAndReleaseModeratorInASessionAfterOneThatHadAModerator() throws Exception {
        FileExplorerActivity activity = start(false);
        // The first session has Bob as host; it is closed before the second one starts, so the
        // second begins after a session that had a moderator.
        StandInSession first = new StandInSession("--corp", "--host", "Bob");
        first.waitForUserList();
        waitFor("Bob as moderator", () -> first.commTask.withModerator);
        first.close();
        // The second session gets only "--corp", and the test expects the moderator toggle to be
        // offered in it.
        StandInSession session = new StandInSession("--corp");
        try {
            session.waitForUserList();
            activity.showUserListDialog();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View toggle = dialog.findViewById(R.id.toggleButtonBeModerator);
            View lock = dialog.findViewById(R.id.linearlayout_lock_session);
            assertEquals(View.VISIBLE, toggle.getVisibility());

            toggle.performClick(); // MODERATOR_REQUEST
            // Becoming moderator is seen through the lock entry, which is shown only to the
            // moderator.
            waitFor("the moderator role", () -> lock.getVisibility() == View.VISIBLE);
            toggle.performClick(); // MODERATOR_RELEASE
            // Straight after the release click, before the receiver answers, the activity has
            // already stopped taking moderator broadcast requests.
            assertFalse(activity.canReceiveModeratorBroadcastRequest);
            waitFor("the release", () -> lock.getVisibility() == View.GONE);
            dialog.dismiss();
        } finally {
            session.close();
        }
    }

    @Test
    public void dragAUserIntoASplitScreenSlot() throws Exception {
        FileExplorerActivity activity = start(false);
        StandInSession session = new StandInSession("--user", "Bob", "--model", "NovoConnect-NC-X700");
        try {
            session.waitForUserList();
            session.standIn.act("moderator Alice");
            waitFor("the moderator role", () -> session.commTask.checkIfIsHost());
            activity.showUserListDialog();
            UserlistDialog dialog = (UserlistDialog) ShadowDialog.getLatestDialog();
            ListView list = (ListView) dialog.findViewById(R.id.userlist);
            View projectArea = dialog.findViewById(R.id.project_layout);
            assertEquals(View.VISIBLE, projectArea.getVisibility());

            // Long-press Bob's row, then drop him on the empty projection area: he is asked for
            // slot 1, whatever slot an earlier drag left behind.
            Field slot = UserlistDialog.class.getDeclaredField("m_insert_position");
            // The slot field is set to 2 by reflection to show that a drop on the empty area does
            // not reuse a slot left over from an earlier drag.
            slot.setAccessible(true);
            slot.set(dialog, 2);
            // Bob is at index 1, below the moderator Alice.
            assertEquals("Bob", ((ClientRecord) list.getAdapter().getItem(1)).device_name);
            View row = list.getAdapter().getView(1, null, list);
            // The long-press is sent through the list's listener, and the drop is then sent
            // straight to the dialog's onDrag, since no real drag runs here.
            list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
            dialog.onDrag(projectArea, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());

            waitFor("Bob in slot 1", () -> session.standIn.act("users").contains("Bob state=27"));
            dialog.dismiss();
        } finally {
            session.close();
        }
    }

    @Test
    public void withTheStandInReceiverItsUsersAreListedAndAUrlAndAFileSharedByBobArrive() throws Exception {
        StandIns standIn = StandIns.start("--user", "Bob", "--only", "receiver", "--discovery", "off", "--quiet");
        final CommTask commTask = CommTask.getInstance();
        // The share folder is a static field, so its value is kept here and put back in finally
        // even if the test fails.
        String folder = FileExplorerActivity.group_share_folder;
        try {
            final FileExplorerActivity activity = connectAsAlice();

            activity.showUserListDialog();
            ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.userlist);
            ArrayList<String> names = new ArrayList<String>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                names.add(((ClientRecord) list.getAdapter().getItem(i)).device_name);
            }
            // Both users must be listed, though their order is not checked.
            assertTrue(names.toString(), names.contains("Alice") && names.contains("Bob"));
            ShadowDialog.getLatestDialog().dismiss();

            standIn.act("url Bob http://127.0.0.1/shared");
            waitFor("the shared URL", () -> new UrlDB(activity).queryUrl("http://127.0.0.1/shared") == 1);
            assertEquals("Bob", new UrlDB(activity).queryAll().get(0).user);

            standIn.act("file Bob notes.txt hello");
            final String open = activity.getString(R.string.open);
            // The download dialog is reopened on each poll, so each check reads a fresh adapter.
            waitFor("the shared file", () -> {
                activity.showDownloadListDialog();
                ListView downloads = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_download);
                return downloads.getAdapter().getCount() == 1
                        && open.equals(((DownloadRecord) downloads.getAdapter().getItem(0)).state);
            });
            File received = new File(FileExplorerActivity.group_share_folder + "notes.txt");
            assertEquals("hello", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));

            // One that fails (its folder is missing), retried: the badge shows finished after it.
            ListView downloads = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_download);
            // Pointing the share folder at a subfolder that does not exist makes the next save
            // fail, and that row ends in the failed state.
            FileExplorerActivity.group_share_folder = folder + "missing/";
            standIn.act("file Bob plan.txt step");
            waitFor("the failed file", () -> downloads.getAdapter().getCount() == 2 && activity.getString(R.string.failed)
                    .equals(((DownloadRecord) downloads.getAdapter().getItem(1)).state));
            // A failed file keeps the badge in its downloading state.
            assertTrue(activity.isDownloading());
            // The folder is put back before the retry, so the retry can succeed.
            FileExplorerActivity.group_share_folder = folder;
            // Retried on a slow link: while it downloads, the end of Bob's next share leaves the badge as it is.
            standIn.act("hold plan.txt");
            downloads.getAdapter().getView(1, null, downloads).findViewById(R.id.text_retry).performClick();
            final String downloading = activity.getString(R.string.downloading);
            waitFor("the retried file", () -> downloading.equals(((DownloadRecord) downloads.getAdapter().getItem(1)).state));
            standIn.act("file Bob more.txt more");
            waitFor("the next file", () -> downloads.getAdapter().getCount() == 3
                    && open.equals(((DownloadRecord) downloads.getAdapter().getItem(2)).state));
            // The pause lets the end of the more.txt batch arrive; the test then expects the badge
            // to stay as it was while plan.txt is still downloading.
            Thread.sleep(300); // the end of that batch
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isDownloading());
            standIn.act("unhold plan.txt");
            waitFor("the retried file", () -> open.equals(((DownloadRecord) downloads.getAdapter().getItem(1)).state));
            // Only after the retried file is open does the badge switch to finished.
            waitFor("the finished badge", () -> !activity.isDownloading());
        } finally {
            FileExplorerActivity.group_share_folder = folder;
            disconnect();
            standIn.close();
        }
    }

    @Test
    public void losingTheStandInReceiverShowsReconnectingUntilItIsBack() throws Exception {
        StandIns standIn = StandIns.start("--user", "Bob", "--only", "receiver", "--discovery", "off", "--quiet");
        final CommTask commTask = CommTask.getInstance();
        try {
            final FileExplorerActivity activity = connectAsAlice();

            standIn.close();
            waitFor("the reconnecting notice", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()
                    && activity.getString(R.string.network_lost_reconnecting).equals(((TextView) ShadowDialog
                    .getLatestDialog().findViewById(R.id.dialog_message)).getText().toString()));
            final Dialog reconnecting = ShadowDialog.getLatestDialog();

            standIn = StandIns.start("--user", "Bob", "--only", "receiver", "--discovery", "off", "--quiet");
            // The notice is expected to close once the connection is back, without the screen
            // finishing.
            waitFor("the reconnection", () -> !reconnecting.isShowing());
            assertFalse(activity.isFinishing());
        } finally {
            disconnect();
            standIn.close();
        }
    }

    /**
     * Connects CommTask to the stand-in receiver as "Alice" (as ConnectionActivity does) with the
     * session screen in front, and waits for the user list.
     */
    private FileExplorerActivity connectAsAlice() throws InterruptedException {
        // What the login screen sets before any session.
        LoginActivity.mConnectionService = new ConnectionService();
        // The version string, like the connection service above, is a static on LoginActivity.
        LoginActivity.m_version = "V1.0";
        FileExplorerActivity activity = start(false);
        final CommTask commTask = CommTask.getInstance();
        // The thread is started before the device name is set and the run begins on the loopback
        // address.
        commTask.startThread();
        commTask.set_device_name("Alice");
        commTask.setUserDisconnect(false);
        commTask.startRun("127.0.0.1");
        waitFor("the user list", () -> commTask.isConnected && commTask.getClientRecord().size() >= 2);
        return activity;
    }

    /**
     * Marks the disconnect as the user's own, sends command 1, then stops the run, and stops the
     * system service client last.
     */
    private static void disconnect() {
        CommTask commTask = CommTask.getInstance();
        commTask.setUserDisconnect(true);
        commTask.sendCmdToConnectionMgr(1);
        commTask.stopRun();
        AppSystemServiceClient.getInstance().stop_run();
    }

    /**
     * Polls the condition every 50 ms and gives up with an AssertionError after 30 seconds; idling
     * the main looper on each pass lets messages from network threads be handled.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * This client is user 1 and the session's moderator, on a command connection whose other end
     * (the receiver's side) the test reads.
     */
    private DataInputStream joinAsModerator() throws Exception {
        CommTask commTask = CommTask.getInstance();
        // myUserID is private, so it is set by reflection to 1, the user id the frame checks
        // expect.
        Field id = CommTask.class.getDeclaredField("myUserID");
        id.setAccessible(true);
        id.set(commTask, 1);
        // The user's state value 14 is passed on as it stands.
        commTask.client_record.add(record(1, "Alice-Phone", "Alice", 14));
        commTask.withModerator = true;
        // Port 0 lets the system pick a free port; the backlog is 1 and the socket is bound to
        // loopback only.
        receiverSide = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The client connects before accept is called, which the backlog allows, so the
        // single-threaded setup does not block.
        Socket socket = new Socket("127.0.0.1", receiverSide.getLocalPort());
        Socket accepted = receiverSide.accept();
        // A five-second timeout makes a missing frame fail the test instead of hanging it.
        accepted.setSoTimeout(5000);
        // The client socket and its stream are injected into CommTask, so every command it sends
        // reaches the accepted socket that the test reads.
        setCommTaskField("m_com_socket", socket);
        setCommTaskField("m_com_outstream", socket.getOutputStream());
        setCommTaskField("m_com_serverIP", "127.0.0.1");
        return new DataInputStream(accepted.getInputStream());
    }

    /**
     * Kept so tearDown can close the listening socket and the injected client socket.
     */
    private ServerSocket receiverSide;

    /**
     * Writes a private CommTask field by name on the shared instance; a wrong name throws
     * NoSuchFieldException.
     */
    private static void setCommTaskField(String name, Object value) throws Exception {
        Field f = CommTask.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(CommTask.getInstance(), value);
    }

    private static Object getCommTaskField(String name) throws Exception {
        Field f = CommTask.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(CommTask.getInstance());
    }

    /**
     * Reads exactly four bytes, blocking until they arrive or the socket's timeout ends.
     */
    private static byte[] frame(DataInputStream receiver) throws Exception {
        byte[] frame = new byte[4];
        receiver.readFully(frame);
        return frame;
    }

    /**
     * Calls one of the dialog's private popup methods by name, then reads the popup window it
     * stored in the named field and returns its content view, so the test can click the popup's
     * entries.
     */
    private static View popup(Dialog dialog, String show, String field) throws Exception {
        java.lang.reflect.Method m = UserlistDialog.class.getDeclaredMethod(show);
        m.setAccessible(true);
        m.invoke(dialog);
        Field f = UserlistDialog.class.getDeclaredField(field);
        f.setAccessible(true);
        return ((android.widget.PopupWindow) f.get(dialog)).getContentView();
    }

    /**
     * Checks one four-byte frame: the first byte is 4, followed by the command, the user id and
     * the argument.
     */
    private static void assertFrame(DataInputStream receiver, int cmd, int user, int arg) throws Exception {
        byte[] frame = frame(receiver);
        assertEquals(4, frame[0]);
        assertEquals(cmd, frame[1]);
        assertEquals(user, frame[2]);
        assertEquals(arg, frame[3]);
    }

    /**
     * Builds an online user with device type 5 and the given id, device name, user name and state.
     */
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

    /**
     * Builds a download row from sender 7 with the given file id, name and state.
     */
    private static DownloadRecord download(String id, String name, String state) {
        DownloadRecord r = new DownloadRecord();
        r.file_id = id;
        r.file_name = name;
        r.sender_id = 7;
        r.state = state;
        return r;
    }
}
