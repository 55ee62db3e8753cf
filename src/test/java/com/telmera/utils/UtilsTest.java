/*
 * Exercises FileUtils inside a JUnit TemporaryFolder, which is created fresh for each test and
 * deleted afterwards, and QueryComparator on a small Item class. The file test builds a src tree,
 * copies it, lists files by extension and deletes in two steps. The open and download checks read
 * what Robolectric records: the started intent and the DownloadManager requests. The comparator
 * test sorts one list again and again, so each expected order starts from the previous result.
 */
package com.telmera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.telmera.utils.comparator.QueryComparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/** FileUtils and QueryComparator. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * FileWriter does not create parent folders, so nested paths such as src/sub/a.PDF depend on
     * createNewFile making them first.
     */
    private static File write(File file, String text) throws Exception {
        FileUtils.createNewFile(file);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void filesAreCreatedCopiedListedAndDeleted() throws Exception {
        File root = folder.getRoot();
        File a = write(new File(root, "src/sub/a.PDF"), "hello");
        write(new File(root, "src/b.txt"), "hi");
        // "hello" is 5 bytes. A missing file reports size 0 rather than throwing.
        assertEquals(5, FileUtils.getFileSize(a));
        assertEquals(0, FileUtils.getFileSize(new File(root, "missing")));

        // copyFolder takes string paths and copies the sub folder too: dst/sub/a.PDF must exist
        // with the same size.
        FileUtils.copyFolder(root + "/src", root + "/dst");
        assertTrue(FileUtils.fileSizeEquals(a.getPath(), root + "/dst/sub/a.PDF"));
        assertTrue(FileUtils.copyFile(a, new File(root, "copy.pdf")));
        // A missing source makes copyFile return false instead of throwing.
        assertFalse(FileUtils.copyFile(new File(root, "missing"), new File(root, "x")));
        // a.PDF is counted under the lowercase ".pdf" filter.
        assertEquals(1, FileUtils.listFiles(new File(root, "src/sub"), ".pdf").size());
        assertEquals(2, FileUtils.listFiles(new File(root, "src"), null).size());

        // deleteFile on the folder removes b.txt but leaves the sub folder and its file. deleteDir
        // then removes the whole tree.
        FileUtils.deleteFile(new File(root, "src"));
        assertFalse(FileUtils.fileExists(root + "/src", "b.txt"));
        assertTrue(new File(root, "src/sub/a.PDF").exists());
        FileUtils.deleteDir(new File(root, "src"));
        assertFalse(new File(root, "src").exists());
    }

    @Test
    public void fileExtStripsTheQueryAndLowersTheCase() {
        // Worked cases: everything from "?" is dropped and PDF is lowered, giving .pdf. The "%20x"
        // after doc is cut off too. A name with no dot gives null.
        assertEquals(".pdf", FileUtils.fileExt("https://host/a/b.PDF?x=1"));
        assertEquals(".doc", FileUtils.fileExt("b.doc%20x"));
        assertNull(FileUtils.fileExt("https://host/readme"));
    }

    @Test
    public void openAndDownloadHandTheFileToTheSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pdf = write(new File(folder.getRoot(), "guide.pdf"), "%PDF");
        // openFile must start an ACTION_VIEW activity whose MIME type follows from the .pdf
        // extension.
        FileUtils.openFile(app, pdf);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // Must enqueue exactly one DownloadManager request, and Robolectric's shadow keeps it so
        // its URI can be read.
        FileUtils.downloadFile("https://host/docs/guide.pdf", "Download", app, "Guide");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("https://host/docs/guide.pdf", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
    }

    /**
     * Has public name and id fields and a getId() method, so sorting can go by field or by method.
     * It has no equals, so the asserted lists are compared by identity.
     */
    public static class Item {
        public String name;
        public int id;

        Item(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    @Test
    public void queryComparatorSortsByEachKeyInTurn() {
        Item b2 = new Item("b", 2);
        Item a1 = new Item("a", 1);
        Item b3 = new Item("b", 3);
        ArrayList<Item> items = new ArrayList<>(Arrays.asList(b2, a1, b3));
        // By name ascending, then id descending among equal names: a1 first, then b3 before b2.
        new QueryComparator<Item>().orderBY(items, "name, id DESC");
        assertEquals(Arrays.asList(a1, b3, b2), items);

        // A key written as a call, getId(), sorts by that method's result: 3, 2, 1.
        new QueryComparator<Item>().orderBY(items, "getId() DESC");
        assertEquals(Arrays.asList(b3, b2, a1), items);

        // The unknown key must not throw, and the result is the same as sorting by id alone: 1, 2,
        // 3.
        new QueryComparator<Item>().orderBY(items, "unknown, id");
        assertEquals(Arrays.asList(a1, b2, b3), items);

        // a missing name sorts as the smallest
        Item none = new Item(null, 4);
        items.add(0, none);
        new QueryComparator<Item>().orderBY(items, "name, id");
        assertEquals(Arrays.asList(none, a1, b2, b3), items);
        // Under DESC the null name goes last, after a1, while b2 stays ahead of b3 because id is
        // still ascending.
        new QueryComparator<Item>().orderBY(items, "name DESC, id");
        assertEquals(Arrays.asList(b2, b3, a1, none), items);
    }
}
