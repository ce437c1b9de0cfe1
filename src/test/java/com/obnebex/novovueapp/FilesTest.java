/*
 * Robolectric tests of FileExplorerActivity's file features: the documents grid with search, sort
 * and folder filter, the PDF and photo viewers, photo annotation and saving, the 30 MB share
 * limit, the storage drawer, and sending a photo, a PDF page or a document to a StandIns peer.
 * setUp empties the Documents, Download and group-share folders and registers a media-store
 * provider that lists the Documents folder. Each test then writes its own files, calls start(),
 * and steps the main looper with idle() after each action. The pdf helpers build PDFs byte by
 * byte, including one locked with a password.
 */
package com.obnebex.novovueapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnebex.novovueapp.adapter.DriveFolderAdapter;
import com.obnebex.novovueapp.fileexplorerfragment.FragmentDocuments;
import com.obnebex.novovueapp.fileexplorerfragment.FragmentPdf;
import com.obnebex.novovueapp.fileexplorerfragment.FragmentSinglePhoto;
import com.obnebex.novovueapp.network.CommTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import clouddrive.CloudDrive;
import standin.StandIns;

/**
 * The file side of the session screen: documents listed, searched and sorted; a PDF
 * opened and paged, or asking for its password; photos opened, paged, annotated and saved; the
 * shown photo on the stand-in receiver; a document shared with the other user, and one over 30 MB
 * refused. The files are made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {

    /** The media store: the documents in the Documents folder, as rows of path and name. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the file path and display name columns are filled, and every call lists the
            // whole Documents folder whatever uri, projection, selection or order is passed, so
            // the app sees each file there as one row.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME});
            // listFiles returns null when the folder does not exist or cannot be read; the cursor
            // is then returned empty rather than failing.
            File[] files = documentsFolder().listFiles();
            if (files != null) {
                for (File f : files) {
                    cursor.addRow(new Object[]{f.getAbsolutePath(), f.getName()});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Kept in a field so tearDown can finish and destroy the activity a test started; it stays
     * null in tests that never call start().
     */
    private ActivityController<FileExplorerActivity> controller;
    private FileExplorerActivity activity;

    /**
     * The public Documents folder, whose files MediaStoreProvider reports as the media store's
     * rows.
     */
    private static File documentsFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * The public Download folder; the documents test expects the grid to list its files too,
     * although they do not pass through the media store.
     */
    private static File downloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY, so content queries the app sends to the media
        // store are answered by MediaStoreProvider instead.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Each folder is created first so listFiles cannot return null, then emptied so no file
        // from an earlier test shows in the grid or counts toward a saved-file match; File.delete
        // removes only files and empty folders.
        for (File folder : new File[]{documentsFolder(), downloadFolder(), new File(FileExplorerActivity.group_share_folder)}) {
            folder.mkdirs();
            for (File f : folder.listFiles()) {
                f.delete();
            }
        }
    }

    @After
    public void tearDown() {
        // gestureMode is a static field, so the annotation test's value would otherwise stay set
        // for the next test.
        FileExplorerActivity.gestureMode = 0;
        if (controller != null) {
            // Finished, as when the session ends: the single fragments keep no view state for the next one.
            controller.get().finish();
            // The lifecycle is walked down in the usual order, pause before stop before destroy,
            // so the activity's teardown callbacks run as they would on a device.
            controller.pause().stop().destroy();
        }
    }

    /**
     * The extras describe a signed-in user who came from login rather than from skip, with an
     * empty group name; setup() takes the activity through create, start and resume before any
     * view is touched.
     */
    private FileExplorerActivity start() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("username", "Alice");
        intent.putExtra("isFromSkip", false);
        intent.putExtra("isFromLogin", true);
        intent.putExtra("group_name", "");
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs every message due within it, so work
        // the app posts with a delay of up to 500 ms has run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private GridView documentsGrid() {
        // Opens My Files and lets it settle; the grid is then read from the fragment that
        // newInstance() hands back, which the tests expect to be the one on screen.
        activity.clickMyFiles();
        idle();
        return (GridView) FragmentDocuments.newInstance().getView().findViewById(R.id.document_grid);
    }

    /**
     * Adapter items are full paths; only the last component is kept, so assertions compare bare
     * file names in adapter order.
     */
    private static ArrayList<String> names(GridView grid) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(new File((String) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * The modification time set here is what orders the grid by age in the documents test, and the
     * data fixes each file's size for the size sort.
     */
    private static File write(File folder, String name, byte[] data, long modified) throws IOException {
        File f = new File(folder, name);
        Files.write(f.toPath(), data);
        f.setLastModified(modified);
        return f;
    }

    /**
     * A body of length bytes, all 'x', so the file size equals length exactly: text(3000) is 3000
     * bytes.
     */
    private static byte[] text(int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) 'x');
        return data;
    }

    /**
     * Opens the sort popup from its title and clicks the entry at item in the popup's list; the
     * latest popup window is the one that click just showed.
     */
    private void sort(int item) {
        activity.findViewById(R.id.text_sort).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, item, item);
        idle();
    }

    private void openFromGrid(GridView grid, String name) {
        // The position is found by name because the grid's order depends on the current sort; a
        // name not in the grid gives -1, and the click then reaches no document.
        int position = names(grid).indexOf(name);
        grid.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void documentsAreListedSearchedAndSorted() throws Exception {
        // Truncated to whole seconds, for example 12,345,678 to 12,345,000, so each timestamp
        // below survives a file system that keeps modification times in seconds and the age order
        // stays exact.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Sizes for the size sort: budget.xlsx 3000 bytes, agenda.pdf a few hundred from pdf(1),
        // notes.txt 100 and photo.jpg 50; the modification times are spaced a second apart.
        write(documentsFolder(), "budget.xlsx", text(3000), now - 3000);
        write(documentsFolder(), "agenda.pdf", pdf(1), now - 1000);
        write(downloadFolder(), "notes.txt", text(100), now - 2000);
        write(downloadFolder(), "photo.jpg", text(50), now);
        start();

        // From the media store and the Download folder, oldest first; the photo is no document.
        GridView grid = documentsGrid();
        // budget.xlsx at now - 3000 comes first, then notes.txt at now - 2000 and agenda.pdf at
        // now - 1000; photo.jpg, though newest, is left out.
        assertEquals(Arrays.asList("budget.xlsx", "notes.txt", "agenda.pdf"), names(grid));

        sort(1); // by name
        assertEquals(Arrays.asList("agenda.pdf", "budget.xlsx", "notes.txt"), names(grid));
        sort(1); // by name again: the other way
        assertEquals(Arrays.asList("notes.txt", "budget.xlsx", "agenda.pdf"), names(grid));
        sort(2); // by size
        assertEquals(Arrays.asList("notes.txt", "agenda.pdf", "budget.xlsx"), names(grid));
        assertEquals(4, activity.getSortType());

        activity.findViewById(R.id.text_search).performClick();
        ((EditText) FragmentDocuments.newInstance().getView().findViewById(R.id.edit_search)).setText("GEN");
        // The search ignores case: GEN finds the gen in agenda.pdf and nothing in budget.xlsx or
        // notes.txt, and the grid has updated as soon as the text is set, with no idle() call.
        assertEquals(Arrays.asList("agenda.pdf"), names(grid));
        // Cancelling the search brings the grid back to every document in the current folder.
        FragmentDocuments.newInstance().getView().findViewById(R.id.text_cancel).performClick();

        // The folder dropdown: All documents, then each folder; back returns to all of them.
        activity.findViewById(R.id.linearlayout_folder).performClick();
        // The dropdown is read from the latest popup window, the one the folder click just opened.
        ListView folders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Three entries: All documents plus the Download and Documents folders, the two that hold
        // documents.
        assertEquals(3, folders.getAdapter().getCount());
        // The two folder entries have no fixed order, so the Download position is 1 when entry 1
        // equals the Download path and 2 otherwise.
        int download = folders.getAdapter().getItem(1).equals(downloadFolder().getPath()) ? 1 : 2;
        folders.performItemClick(null, download, download);
        assertEquals(Arrays.asList("notes.txt"), names(grid));
        assertEquals("Download", ((TextView) activity.findViewById(R.id.text_folder_title)).getText().toString());
        // Back leaves the Download filter, and the grid holds all three documents again.
        activity.onBackPressed();
        assertEquals(3, names(grid).size());

        // A folder that no longer holds documents shows none, not the previous list.
        folders.performItemClick(null, download, download);
        // Deleting the file changes nothing on screen until the grid is rebuilt; opening and
        // cancelling the search is the step the test uses to rebuild it.
        new File(downloadFolder(), "notes.txt").delete();
        activity.findViewById(R.id.text_search).performClick();
        FragmentDocuments.newInstance().getView().findViewById(R.id.text_cancel).performClick();
        assertEquals(0, names(grid).size());

        // Nor do all documents once none is left.
        activity.onBackPressed();
        // With notes.txt gone and both Documents files deleted, no folder holds a document, and
        // the same search round rebuilds the grid.
        new File(documentsFolder(), "budget.xlsx").delete();
        new File(documentsFolder(), "agenda.pdf").delete();
        activity.findViewById(R.id.text_search).performClick();
        FragmentDocuments.newInstance().getView().findViewById(R.id.text_cancel).performClick();
        assertEquals(0, names(grid).size());
    }

    @Test
    public void aPdfOpensAndPagesThrough() throws Exception {
        // The three-page PDF sits in Download so that it appears in the grid that openFromGrid
        // searches by name.
        write(downloadFolder(), "slides.pdf", pdf(3), System.currentTimeMillis());
        start();
        openFromGrid(documentsGrid(), "slides.pdf");

        // The viewer is read from newInstance(), which the test expects to be the fragment opened
        // by the grid click.
        FragmentPdf viewer = FragmentPdf.newInstance();
        assertTrue(viewer.isAdded());
        // total_page comes from the file itself: pdf(3) writes a /Pages node with /Count 3 and
        // three page objects.
        assertEquals(3, viewer.total_page);
        assertEquals("slides.pdf", ((TextView) activity.findViewById(R.id.text_folder_title)).getText().toString());

        View page = viewer.getView().findViewById(R.id.top_view);
        // A swipe from near the right edge to x = 10 moves forward; from the first page the number
        // becomes 1, so numbering starts at 0.
        swipe(page, page.getWidth() - 10, 10);
        assertEquals(1, viewer.getPageNumber());
        swipe(page, page.getWidth() - 10, 10);
        assertEquals(2, viewer.getPageNumber());
        // A swipe the other way goes back one page, from 2 to 1.
        swipe(page, 10, page.getWidth() - 10);
        assertEquals(1, viewer.getPageNumber());

        // Back closes the viewer and shows the documents again.
        activity.onBackPressed();
        // isAdded turns false once back has removed the viewer fragment.
        assertFalse(viewer.isAdded());
        assertTrue(FragmentDocuments.newInstance().isAdded());
    }

    @Test
    public void aProtectedPdfAsksForItsPassword() throws Exception {
        // The file is encrypted with the user password 1234, so opening it must stop at the
        // password dialog before any page count is known.
        write(downloadFolder(), "secret.pdf", protectedPdf(2, "1234"), System.currentTimeMillis());
        start();
        openFromGrid(documentsGrid(), "secret.pdf");

        // The latest dialog is the one the open just showed; typing the right password and
        // pressing open must close it.
        Dialog asking = ShadowDialog.getLatestDialog();
        assertTrue(asking.isShowing());
        ((EditText) asking.findViewById(R.id.input_pwd)).setText("1234");
        asking.findViewById(R.id.input_pwd_open).performClick();
        assertFalse(asking.isShowing());
        // Two pages, read only after the dialog has closed, show the file was opened with the
        // typed password.
        assertEquals(2, FragmentPdf.newInstance().total_page);
    }

    @Test
    public void aPhotoOpensAndPagesToTheNext() throws Exception {
        // Two photos in the group-share folder, a PNG and a JPEG, so the viewer has a next file to
        // page to.
        File first = photo("beach.png", Color.WHITE, Bitmap.CompressFormat.PNG);
        photo("city.jpg", Color.GRAY, Bitmap.CompressFormat.JPEG);
        start();
        // Photos are opened by path through openFile rather than from the documents grid, which
        // does not list them.
        activity.openFile(first.getPath());
        idle();

        FragmentSinglePhoto viewer = FragmentSinglePhoto.newInstance();
        assertTrue(viewer.isAdded());
        assertEquals(first.getPath(), viewer.getCurrentFile());
        // goToNextPage moves to city.jpg, the other file, and the title bar follows the current
        // file.
        viewer.goToNextPage();
        assertTrue(viewer.getCurrentFile().endsWith("city.jpg"));
        assertEquals("city.jpg", ((TextView) activity.findViewById(R.id.text_folder_title)).getText().toString());
    }

    @Test
    public void anAnnotatedPhotoIsSavedAsAPngWithTheDrawing() throws Exception {
        File original = photo("board.png", Color.WHITE, Bitmap.CompressFormat.PNG);
        start();
        activity.openFile(original.getPath());
        idle();
        View root = FragmentSinglePhoto.newInstance().getView();

        root.findViewById(R.id.img_annotate).performClick(); // the bar opens with the blue pen
        idle();
        // gestureMode reads 1 while the annotation bar is open; tearDown sets it back to 0.
        assertEquals(1, FileExplorerActivity.gestureMode);
        // One stroke along y = 60: down at x = 20, a move every 10 px from 30 to 200 with event
        // times 10 ms apart, and up at 200, all sharing the down time t.
        long t = SystemClock.uptimeMillis();
        activity.drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 60, 0));
        for (int x = 30; x <= 200; x += 10) {
            activity.drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 60, 0));
        }
        activity.drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, 200, 60, 0));
        // Draws the annotation view once into a throwaway bitmap of its own size, as a frame
        // would, before the save is pressed.
        activity.drawing.draw(new Canvas(Bitmap.createBitmap(activity.drawing.getWidth(),
                activity.drawing.getHeight(), Bitmap.Config.ARGB_8888)));

        root.findViewById(R.id.img_save).performClick();
        idle();
        // A save is a new file next to the photo named board_, 14 digits and .png; board.png
        // itself does not match, so exactly one match is the first save.
        File[] saved = original.getParentFile().listFiles((dir, name) -> name.matches("board_\\d{14}\\.png"));
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertNotNull(image);
        boolean blue = false;
        // Scans the stroke's row from x = 30 to 189 and stops at the first pixel that is exactly
        // Color.BLUE; one such pixel is enough.
        for (int x = 30; x < 190 && !blue; x++) {
            blue = image.getPixel(x, 60) == Color.BLUE;
        }
        assertTrue("no blue stroke in the saved PNG", blue);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // saved

        // A later save is taken too (names have one-second resolution).
        ShadowDialog.getLatestDialog().dismiss();
        // 1100 ms is more than one second, so the second save cannot take the first save's name.
        Thread.sleep(1100);
        root.findViewById(R.id.img_save).performClick();
        idle();
        assertEquals(2, original.getParentFile().listFiles((dir, name) -> name.matches("board_\\d{14}\\.png")).length);

        // A save into a folder that is gone is reported, and the next save is still taken.
        File folder = original.getParentFile();
        // File.delete removes a folder only when it is empty, so its files go first; the
        // assertTrue checks that the folder really is gone.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        assertTrue(folder.delete());
        root.findViewById(R.id.img_save).performClick();
        idle();
        // The failed save is reported as a photo_save_failed toast.
        assertEquals(activity.getString(R.string.photo_save_failed), ShadowToast.getTextOfLatestToast());
        // With the folder back, the next save must be taken: exactly one saved file, since the
        // folder was emptied before.
        folder.mkdirs();
        root.findViewById(R.id.img_save).performClick();
        idle();
        assertEquals(1, folder.listFiles((dir, name) -> name.matches("board_\\d{14}\\.png")).length);
    }

    @Test
    public void aFileOver30MbIsRefused() throws Exception {
        File big = new File(downloadFolder(), "big.txt");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes a 31 MiB file, 32,505,856 bytes, without writing its data, just over
            // the 30 MB share limit.
            f.setLength(31L * 1024 * 1024);
        }
        start();
        GridView grid = documentsGrid();
        // It is the only document, so position 0; the long-click listener is called directly to
        // start sharing it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);

        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.doc_share_limit_30m),
                ((TextView) refused.findViewById(R.id.dialog_message)).getText().toString());
        // The share is refused before any upload starts, so the uploading icon stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.img_uploading_icon).getVisibility());
    }

    @Test
    public void aSelectionPast30MbIsRefused() throws Exception {
        for (String name : new String[]{"report.pdf", "slides.pptx"}) {
            try (RandomAccessFile f = new RandomAccessFile(new File(downloadFolder(), name), "rw")) {
                // report.pdf is 20 MiB and slides.pptx is 12 MiB: each fits alone, and together
                // they make 32 MiB.
                f.setLength((name.endsWith(".pdf") ? 20L : 12L) * 1024 * 1024);
            }
        }
        start();
        GridView grid = documentsGrid();
        TextView select = (TextView) activity.findViewById(R.id.text_select);
        select.performClick(); // select mode: a tap picks a document to share
        openFromGrid(grid, "report.pdf");
        // After the first pick the select label counts one selected document.
        assertEquals(activity.getString(R.string.doc_share_selected, 1), select.getText().toString());

        openFromGrid(grid, "slides.pptx"); // 32 MB together
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.doc_share_limit_30m),
                ((TextView) refused.findViewById(R.id.dialog_message)).getText().toString());
        // The refused pick is not added, so the label still counts one.
        assertEquals(activity.getString(R.string.doc_share_selected, 1), select.getText().toString());
    }

    @Test
    public void theShownPhotoAndPdfPageGoToTheStandInReceiverWhichAcksThem() throws Exception {
        File photo = photo("slide.jpg", Color.RED, Bitmap.CompressFormat.JPEG);
        File pdf = write(downloadFolder(), "deck.pdf", pdf(2), System.currentTimeMillis());
        // joinStandIn starts the activity itself, so no start() call comes before it.
        StandInSession session = joinStandIn();
        try {
            CommTask commTask = session.commTask;
            // Alice presents: VIEWER_REQUEST for herself; the receiver approves and starts her.
            commTask.sendCmdToConnectionMgr(2, commTask.getMyUserID(), 0);
            activity.openFile(photo.getPath());
            // mirroredImages counts what the peer has received and acknowledged; waiting for 1 and
            // then 2 checks that the photo and then the PDF page each went across.
            waitFor("the receiver's ack", () -> session.standIn.mirroredImages() >= 1);
            activity.openFile(pdf.getPath()); // the page as the viewer shows it
            waitFor("the page's ack", () -> session.standIn.mirroredImages() >= 2);
        } finally {
            session.close();
        }
    }

    @Test
    public void aSharedDocumentReachesTheStandInWithTheSameBytes() throws Exception {
        byte[] content = "minutes of the meeting\n".getBytes(StandardCharsets.UTF_8);
        write(downloadFolder(), "minutes.txt", content, System.currentTimeMillis());
        StandInSession session = joinStandIn();
        StandIns standIn = session.standIn;
        try {
            GridView grid = documentsGrid();
            // Long-clicking the only document asks whether to share it, and dialog_yes confirms;
            // the upload is then under way, shown by the uploading icon.
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.img_uploading_icon).getVisibility());

            // The peer stores the file under its name; once it is there, its bytes must equal
            // those written here.
            waitFor("the shared file on the stand-in", () -> standIn.sharedFile("minutes.txt") != null);
            assertArrayEquals(content, standIn.sharedFile("minutes.txt"));
            // Bob has it: the upload is done.
            waitFor("the upload done", () -> activity.findViewById(R.id.img_uploading_icon).getVisibility() == View.GONE);
        } finally {
            session.close();
        }
    }

    @Test
    public void theDrawerListsTheStorageRootsAndADrivesFolders() throws Exception {
        // Folders and a file under the drive folder CloudDrive gives for
        // DriveFolderAdapter.GOOGLE_DRIVE; the drawer must list only the two folders, not cv.pdf.
        File drive = CloudDrive.getDrive(DriveFolderAdapter.GOOGLE_DRIVE);
        new File(drive, "Lectures/Week1").mkdirs();
        new File(drive, "Reports").mkdirs();
        write(drive, "cv.pdf", pdf(1), System.currentTimeMillis());
        start();
        documentsGrid();

        activity.findViewById(R.id.img_drawer).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_drawer).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.listview_drawer);
        assertEquals(activity.getString(R.string.internal_storage), drawerLabel(list, 0));
        // The drive entry is third from the end of the roots list, so its position is counted back
        // from getCount().
        int googleDrive = list.getAdapter().getCount() - 3;
        assertEquals(activity.getString(R.string.google_drive), drawerLabel(list, googleDrive));

        // A drive lists its folders under "..", and ".." goes back up to the storage roots.
        list.performItemClick(null, googleDrive, googleDrive);
        // Inside a drive the first entry is .., followed by its folders by name.
        assertEquals(Arrays.asList("..", "Lectures", "Reports"), drawerLabels(list));
        // Position 1 is Lectures, whose one subfolder is Week1.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("..", "Week1"), drawerLabels(list));
        // Two taps on .. climb from the Lectures listing to the drive root and then to the storage
        // roots.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.internal_storage), drawerLabel(list, 0));

        // Internal storage shows the documents of that folder.
        list.performItemClick(null, 0, 0);
        // Choosing a storage root closes the drawer and points the documents fragment at that
        // folder.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_drawer).getVisibility());
        assertEquals(FileExplorerActivity.m_internal_storage_path, FragmentDocuments.newInstance().getCurrentFolder());
    }

    /**
     * Builds the row view for position and reads its text_folder label, so labels are checked as
     * the drawer would draw them.
     */
    private static String drawerLabel(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text_folder)).getText().toString();
    }

    private static ArrayList<String> drawerLabels(ListView list) {
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(drawerLabel(list, i));
        }
        return labels;
    }

    // ---- session with the stand-in receiver

    /** The session screen, then CommTask connected to the stand-in receiver with Bob on it. */
    private StandInSession joinStandIn() throws Exception {
        // start() opens the session screen first; the Wi-Fi manager is then handed to CommTask
        // before the session connects.
        start();
        // As LoginActivity does: the data threads read the Wi-Fi address.
        CommTask.getInstance().set_wifi_mgr((WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE));
        // Connects CommTask to a StandIns peer that joins under the user name given after --user,
        // then waits for the user list, so a test can send commands at once.
        StandInSession session = new StandInSession("--user", "Bob");
        session.waitForUserList();
        return session;
    }

    /** Waits while the main looper runs its delayed messages too. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each poll first runs the main looper for 500 ms, so results the app posts to the main
        // thread can appear while StandInSession.waitFor retries.
        StandInSession.waitFor(what, () -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    // ---- the files

    private static void swipe(View view, float fromX, float toX) {
        // A two-event swipe with no moves: down at fromX and up at toX 100 ms later, both at half
        // the view's height.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /** A 400x300 photo of one colour in the group-share folder. */
    private static File photo(String name, int color, Bitmap.CompressFormat format) throws IOException {
        // The bitmap is one flat colour, so any other colour later found in a saved copy comes
        // from annotation.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Written to the group-share folder, which setUp empties before each test.
        File f = new File(FileExplorerActivity.group_share_folder, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 90 affects the JPEG files only; PNG compression is lossless.
            bitmap.compress(format, 90, out);
        }
        return f;
    }

    /** A PDF of empty A4 pages, with its cross-reference table. */
    private static byte[] pdf(int pages) {
        // No encryption dictionary and no file ID.
        return pdf(pages, null, null);
    }

    private static byte[] pdf(int pages, String encrypt, String id) {
        // Object 1 is the catalog and object 2 the page tree; pages take numbers 3 to pages + 2,
        // so pdf(3) has page objects 3, 4 and 5.
        ArrayList<String> objects = new ArrayList<String>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        // The /Count and the kids list both match the number of page objects added next.
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>");
        }
        // When given, the encryption dictionary is the last object, numbered objects.size() after
        // this add.
        if (encrypt != null) {
            objects.add(encrypt);
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        ArrayList<Integer> offsets = new ArrayList<Integer>();
        // Each object's start offset is recorded before it is written; the text is all ASCII and
        // encoded as ISO-8859-1, so a character count equals the byte offset the cross-reference
        // table needs.
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        // The table starts at object 0, the free entry, so it has objects.size() + 1 entries, each
        // line exactly 20 bytes.
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // An offset of 9, right after the 9-byte header, is written as 0000000009 00000 n.
            out.append(String.format("%010d 00000 n \n", offset));
        }
        // /Size counts the free entry too: pdf(1) has three objects and /Size 4.
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R");
        if (encrypt != null) {
            // For pages = 2 the objects are the catalog, the page tree, pages 3 and 4, then the
            // encryption dictionary as 5, giving /Encrypt 5 0 R; the same hex ID is written twice.
            out.append(" /Encrypt ").append(objects.size()).append(" 0 R /ID [<").append(id).append("> <")
                    .append(id).append(">]");
        }
        // startxref gives the offset of the xref keyword, saved before the table was written.
        out.append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * 32 fixed bytes, used both to fill a password out to 32 bytes in padded and as the data RC4
     * encrypts to make the /U value.
     */
    private static final byte[] PAD = {
            0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
            (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68,
            0x3E, (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};

    /**
     * A PDF protected by the standard security handler, revision 2 (40-bit RC4), with this user
     * password. Its pages have no content, so nothing else needs encrypting.
     */
    private static byte[] protectedPdf(int pages, String password) throws Exception {
        // A fixed 16-byte document ID, written into the trailer as hex and mixed into the key.
        byte[] id = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
        // The /O value: the padded user password, RC4-encrypted with the first 5 bytes of MD5 over
        // the padded owner password owner.
        byte[] o = rc4(Arrays.copyOf(md5(padded("owner")), 5), padded(password));
        // p enters the key as four bytes, lowest first, so -4 gives FC FF FF FF.
        int p = -4;
        // The 5-byte, 40-bit file key is the start of MD5 over the padded password, O, those four
        // bytes and the ID, in that order; a reader repeats this from the typed password.
        byte[] key = Arrays.copyOf(md5(padded(password), o,
                new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)}, id), 5);
        // /U is PAD encrypted with that key, and a typed password is accepted when the key it
        // yields encrypts PAD to the same 32 bytes.
        byte[] u = rc4(key, PAD);
        // Both values are written as hex strings, with the same p that went into the key.
        String encrypt = "<< /Filter /Standard /V 1 /R 2 /O <" + hex(o) + "> /U <" + hex(u) + "> /P " + p + " >>";
        return pdf(pages, encrypt, hex(id));
    }

    /**
     * Always 32 bytes: the password's bytes followed by the first 32 - length bytes of PAD, so
     * 1234 gives its 4 bytes plus PAD[0..27]; a password of 32 bytes or more is cut to its first
     * 32.
     */
    private static byte[] padded(String password) {
        byte[] pwd = password.getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[32];
        for (int i = 0; i < 32; i++) {
            out[i] = i < pwd.length ? pwd[i] : PAD[i - pwd.length];
        }
        return out;
    }

    /**
     * The parts are fed in order, so the result is the MD5 of their concatenation.
     */
    private static byte[] md5(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    /**
     * The key schedule permutes s using the key, then each output byte is a data byte XOR the next
     * keystream byte, so encrypting twice with the same key restores the data; the key must not be
     * empty, since its length is a divisor.
     */
    private static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // key[i % key.length] repeats a 5-byte key a little over 51 times across the 256
            // steps; & 0xFF reads each byte as 0 to 255.
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        // i and j restart at 0 for the stream, and s is permuted further with every byte produced.
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }

    /**
     * Lowercase hex, two digits per byte; & 0xFF turns a negative byte such as (byte) 0xFF into
     * 255, written ff.
     */
    private static String hex(byte[] data) {
        StringBuilder b = new StringBuilder();
        for (byte x : data) {
            b.append(String.format("%02x", x & 0xFF));
        }
        return b.toString();
    }
}
