/*
 * Tests the two steps of EntryActivity. On launch it copies the library at SRC to DEST and saves a
 * version through LibraryHelper, which the tests check with no library installed, with an equal
 * version and with a newer PackageLibVer. The GPU check turns extensions into a mask on the intent
 * for VerifyActivity: ATC 1, ETC1 2, DXT 4, PVRTC 8, an unknown name 0 and all four 15. Because
 * the files sit at absolute paths outside Robolectric's temporary folders, the set-up records the
 * folders it will create and the tear-down removes them along with the files.
 */
package proj.activity;

import static org.junit.Assert.*;
import static proj.AppHarness.*;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import proj.core.GameApplication;
import proj.entry.LibraryHelper;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    // The installed device lib and its copy, at the absolute paths of the code.
    static final File SRC = new File("/data/data/com.elmebex.bc.taptap/lib/libcocos2dlua.so");
    static final File DEST = new File("/data/data/com.elmebex.bc.taptap/app_libs/libcocos2dlua.so");
    /**
     * Collects only the folders that did not exist before the test, so the tear-down removes
     * nothing that was already there.
     */
    private final List<File> made = new ArrayList<>();

    @Before public void noteFolders() {
        // Walks upward until it reaches an existing ancestor, recording each missing folder along
        // the way.
        for (File f : new File[] {SRC, DEST})
            for (File d = f.getParentFile(); !d.exists(); d = d.getParentFile()) made.add(d);
    }

    @After public void removeFiles() {
        SRC.delete();
        DEST.delete();
        // Longest paths are deleted first, so children go before their parents, since File.delete
        // fails on a folder that is not empty.
        made.sort(Comparator.comparing(d -> -d.getPath().length()));
        for (File d : made) d.delete();
    }

    static void installLib(String content) throws Exception {
        SRC.getParentFile().mkdirs();
        Files.write(SRC.toPath(), content.getBytes());
    }

    static String copied() throws Exception {
        return new String(Files.readAllBytes(DEST.toPath()));
    }

    static int savedLibVersion() {
        return LibraryHelper.getInstance().getLibVersion();
    }

    @Test
    public void firstRunCopiesLibThenGpuCheckOpensVerifyWithMask() throws Exception {
        installLib("lib v1");
        EntryActivity entry = launch();
        assertEquals("lib v1", copied());
        assertEquals(1, savedLibVersion());

        Intent next = passGpuCheck(entry, GPU_EXTENSIONS);
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
        // 2 | 8 = 10, the ETC1 and PVRTC bits named in GPU_EXTENSIONS.
        assertEquals(2 | 8, next.getLongExtra("texture_compress_mask", -1));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void libIsCopiedWhenNoneSavedOrPackageNewerOnly() throws Exception {
        // With no library at SRC the copy fails, so the saved version stays -1.
        launch();
        assertEquals("a failed copy records nothing", -1, savedLibVersion());
        assertFalse(DEST.exists());

        installLib("lib v1");
        launch();
        assertEquals(1, savedLibVersion());

        // New content at the same version shows whether the copy was repeated.
        installLib("lib v1 again");
        launch();
        assertEquals("equal version: no copy", "lib v1", copied());

        // Raising PackageLibVer to 2, above the saved 1, makes the next launch copy again.
        GameApplication.properties.setProperty("PackageLibVer", "2");
        launch();
        assertEquals("newer package: copied again", "lib v1 again", copied());
        assertEquals(2, savedLibVersion());
    }

    @Test
    public void extensionsGiveTheMask() {
        EntryActivity entry = launch();
        String[] ext = {"GL_ATI_texture_compression_atitc", "GL_AMD_compressed_ATC_texture",
                "GL_OES_compressed_ETC1_RGB8_texture", "GL_EXT_texture_compression_s3tc",
                "GL_EXT_texture_compression_dxt1", "GL_IMG_texture_compression_pvrtc", "GL_OES_depth24",
                "GL_AMD_compressed_ATC_texture GL_OES_compressed_ETC1_RGB8_texture GL_EXT_texture_compression_dxt1 GL_IMG_texture_compression_pvrtc"};
        // Each mask is the expected value for the extension string at the same index.
        // GL_OES_depth24 is not recognised, so it gives 0.
        long[] mask = {1, 1, 2, 4, 4, 8, 0, 15};
        // One activity is reused, so each pass calls onSurfaceCreated on the same view again and
        // reads the intent it starts.
        for (int i = 0; i < ext.length; i++)
            assertEquals(ext[i], mask[i], passGpuCheck(entry, ext[i]).getLongExtra("texture_compress_mask", -1));
    }
}
