/*
 * Drives VerifyActivity through two broken resource packs served by a local UpdateServer. In the
 * first test, an entry-less lib zip is only logged. A res zip cut to half its length must then
 * raise the write-failure dialog, have its downloaded copy removed, and leave the resource version
 * at -1. In the second test, a named pipe sits where the first extracted file goes, so extraction
 * blocks. The test delivers message 97 itself through the activity's private handler and presses
 * OK. It then unblocks the pipe to show the stopped extraction writes nothing further.
 */
package proj.entry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.app.AlertDialog;
import android.os.Handler;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Random;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import proj.activity.VerifyActivity;
import proj.view.ResUpdateView;
import updateserver.UpdateServer;

/** A pack that cannot be extracted (95) or whose extraction stalls (97). */
@RunWith(RobolectricTestRunner.class)
public class BrokenPackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    @Test
    public void emptyLibPackIsPassedOverAndTruncatedResPackShows95() throws Exception {
        File packs = tmp.newFolder("packs");
        zip(new File(packs, "lib/2/lib_2.zip")); // a zip with no entry
        StringBuilder text = new StringBuilder();
        // A fixed seed gives the same 20000 letters on every run. Random text compresses poorly,
        // so halving the file drops the zip's central directory at the end and part of the entry
        // data.
        Random random = new Random(7);
        for (int i = 0; i < 20000; i++) text.append((char) ('a' + random.nextInt(26)));
        File res = zip(new File(packs, "res/3/res_3.zip"), "res/big.txt", text.toString());
        try (RandomAccessFile f = new RandomAccessFile(res, "rw")) {
            f.setLength(f.length() / 2);
        }
        mountSdCard(100L << 20);
        server = serve(packs);
        launchToVerify();

        // the empty lib pack is only logged: the flow reaches the resource stage
        AlertDialog dialog = awaitDialog("The update files could not be written.", 30000);
        // The title names version 3, which ties the failure to the resource pack rather than the
        // lib pack.
        assertEquals("Installing update 3", String.valueOf(shadowOf(dialog).getTitle()));
        assertFalse("broken pack deleted", new File(gamePath(), "updates/3/res_3.zip").exists());
        assertEquals(-1, ResourceVersionHelper.getInstance().getResourceVersion());
    }

    @Test
    public void stalledExtractionStopsOn97WhoseOkDeletesThePackAndExits() throws Exception {
        File packs = tmp.newFolder("packs");
        zip(new File(packs, "res/4/res_4.zip"), "res/stall", "data", "res/next.txt", "next");
        mountSdCard(100L << 20);
        // the SD card stalls on the first file: a pipe that nobody reads yet
        File stall = new File(gamePath(), "res/stall");
        stall.getParentFile().mkdirs();
        // mkfifo runs as an external command, so the test needs a POSIX host that has it; a
        // non-zero exit code fails here before the app starts.
        assertEquals(0, new ProcessBuilder("mkfifo", stall.getPath()).start().waitFor());
        server = serve(packs);
        VerifyActivity verify = launchToVerify();
        // Once the notice names res_4.zip, the extraction thread is opening the pipe for writing,
        // which blocks until a reader opens it.
        idleUntil("extraction", 30000, () -> ResUpdateView.noticString.startsWith("Extracting res_4.zip"));

        // the watchdog's message (UnzipChecker posts 97 to the current handler after 30 s)
        Field handler = VerifyActivity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(verify)).sendEmptyMessage(97);
        AlertDialog dialog = awaitDialog("An update pack could not be extracted.", 5000);
        assertEquals("Installing update 4", String.valueOf(shadowOf(dialog).getTitle()));
        File pack = new File(gamePath(), "updates/4/res_4.zip");
        // Until OK is pressed the pack stays on disk; the press is what removes it.
        assertTrue(pack.exists());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse("broken pack deleted", pack.exists());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // the stall ends: the stopped extraction writes nothing more and saves no version
        try (FileInputStream in = new FileInputStream(stall)) {
            // Opening the pipe for reading releases the blocked writer, and draining to
            // end-of-stream lets it finish that entry.
            while (in.read() != -1) { }
        }
        Thread.sleep(300);
        assertFalse(new File(gamePath(), "res/next.txt").exists());
        assertEquals(-1, ResourceVersionHelper.getInstance().getResourceVersion());
    }
}
