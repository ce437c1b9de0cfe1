package com.obnebex.novovueapp.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Issue 7, "a file over 30 MB is refused": the documents grid's selection for sharing refuses a
 * file that would take the selected files past 30 MB, and keeps the selection as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String file(String name, long size) throws Exception {
        File f = folder.newFile(name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        return f.getPath();
    }

    @Test
    public void aSelectionPast30MbIsRefused() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file("report.pdf", 20L * 1024 * 1024));
        paths.add(file("slides.pptx", 12L * 1024 * 1024));
        paths.add(file("notes.txt", 10));
        paths.add(file("video.mp4", 31L * 1024 * 1024));
        DocumentAdapter adapter = new DocumentAdapter(RuntimeEnvironment.getApplication(), paths, 1080, null, 0);

        assertTrue(adapter.setSelected(0));
        assertFalse(adapter.setSelected(1));
        assertTrue(adapter.setSelected(2));
        assertEquals(2, adapter.getSelectedFileCount());
        assertEquals(new File(paths.get(2)), adapter.getSelectedFiles().get(1));

        assertTrue(adapter.setSelected(0));
        assertTrue(adapter.setSelected(1));
        assertFalse(adapter.setSelected(3));
        adapter.clearSelect();
        assertFalse(adapter.setSelected(3));
        assertEquals(0, adapter.getSelectedFileCount());
    }
}
