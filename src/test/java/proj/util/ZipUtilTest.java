/*
 * Extracts a small zip with ZipUtil.unZipFolder while a main-looper Handler collects its messages:
 * what 94 carries an "element" name, and the other id (93) carries a "progress" int. After idle(),
 * it checks the created files and the empty folder. It also checks that only files were added to
 * the extracted list, and that each file posted its name and then a progress value inside the
 * range given to setRange.
 */
package proj.util;

import static org.junit.Assert.*;
import static proj.AppHarness.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import proj.debug.NullLogger;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsNestedFoldersAndPostsEachElementAndItsProgress() throws Exception {
        // The helper takes name/content pairs; "a/empty/" ends in a slash, so it is a folder
        // entry.
        File pack = zip(tmp.newFile("pack.zip"), "a/b/deep.txt", "deep", "a/empty/", "", "top.txt", "top");
        File dest = tmp.newFolder("dest");
        List<String> posted = new ArrayList<>();
        ZipUtil.setHandler(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) {
                posted.add(m.what == 94 ? m.getData().getString("element") : String.valueOf(m.getData().getInt("progress")));
            }
        });
        // The first argument is the progress message id and the second is the element message id,
        // matching the 93/94 branch in handleMessage.
        ZipUtil.setUpdateMsg(93, 94);
        ZipUtil.setRange(40, 60);
        UnzipChecker.setLogger(new NullLogger());
        ArrayList<File> extracted = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(pack)) {
            ZipUtil.unZipFolder(in, dest.getPath(), extracted);
        }
        // handleMessage runs on the main looper, so posted is read only after idle().
        idle();

        assertEquals("deep", new String(Files.readAllBytes(new File(dest, "a/b/deep.txt").toPath())));
        assertEquals("top", new String(Files.readAllBytes(new File(dest, "top.txt").toPath())));
        assertTrue(new File(dest, "a/empty").isDirectory());
        assertEquals(Arrays.asList(new File(dest, "a/b/deep.txt"), new File(dest, "top.txt")), extracted);
        // Four messages means two per file and none for the folder entry.
        assertEquals(4, posted.size());
        assertEquals("a/b/deep.txt", posted.get(0));
        assertEquals("top.txt", posted.get(2));
        int p1 = Integer.parseInt(posted.get(1)), p2 = Integer.parseInt(posted.get(3));
        // Progress never falls and stays within 40–60.
        assertTrue(posted.toString(), 40 <= p1 && p1 <= p2 && p2 <= 60);
    }
}
