/*
 * Serves a three-part lib pack from a local UpdateServer and leaves two part files in the download
 * folder, one finished (.prt) and one broken off (.prt.tmp). It then runs
 * MultiThreadRetryBrokenHttpConnector.connect and waits for the Callback's outcome. The joined
 * file shows that bytes already on disk are kept rather than fetched again, that the broken part
 * continues after its written bytes, and that the rest comes from the server. Afterwards every
 * part file is gone.
 */
package proj.net;

import static org.junit.Assert.*;
import static proj.AppHarness.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import proj.core.GameApplication;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MultiThreadRetryBrokenHttpConnectorTest {
    /**
     * Each part file covers this many bytes, named lib_2_<index>.
     */
    private static final int PART = 262144; // PARTITION_CRITICAL
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    /** A part file: its 16-byte header (start, end) and the bytes it holds. */
    private static void part(File f, long start, long end, byte[] body) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeLong(start);
            out.writeLong(end);
            out.write(body);
        }
    }

    @Test
    public void resumesThePartsOnDiskAndJoinsThem() throws Exception {
        byte[] served = new byte[3 * PART]; // a whole number of parts
        // Seeded random bytes differ from the 1 and 2 fills, so the joined file shows which bytes
        // came from disk and which from the server.
        new Random(3).nextBytes(served);
        File packs = tmp.newFolder("packs");
        // The kind/version/file layout makes the server expose the pack at /packs/lib/2/lib_2.zip.
        new File(packs, "lib/2").mkdirs();
        Files.write(new File(packs, "lib/2/lib_2.zip").toPath(), served);
        // Gives the download 100 MiB (100L << 20) of card space.
        mountSdCard(100L << 20);
        server = serve(packs);
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        MultiThreadRetryBrokenHttpConnector.setLogger(app.getLogger());

        File dir = tmp.newFolder("updates");
        byte[] first = new byte[PART], begun = new byte[1000];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(begun, (byte) 2);
        part(new File(dir, "lib_2_0.prt"), 0, PART, first); // finished
        // Only 1000 of the part's PART bytes were written before the break.
        part(new File(dir, "lib_2_1.prt.tmp"), PART, 2 * PART, begun); // broken off
        // The queue carries the outcome from the callback's thread to the test thread. The poll
        // returns null after 30 seconds, which fails the assertion.
        LinkedBlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        DownloadEntity entity = new DownloadEntity(app.getString("HOST_URL") + "/packs/lib/2/lib_2.zip",
                dir.getPath(), "lib_2.zip");
        MultiThreadRetryBrokenHttpConnector.connect(app, entity, new Callback() {
            public void doSetup() { }
            public void doRunning(int progress) { }
            public void doTimeout() { outcome.add("timeout"); }
            public void doFailed() { outcome.add("failed"); }
            public void doInsufficient() { outcome.add("insufficient"); }
            public void doCompleted() { outcome.add("completed"); }
        });
        assertEquals("completed", outcome.poll(30, TimeUnit.SECONDS));

        // Expected result: the first PART bytes from disk, the next 1000 from the broken part, and
        // the remainder as served.
        byte[] expected = served.clone();
        System.arraycopy(first, 0, expected, 0, PART);
        System.arraycopy(begun, 0, expected, PART, begun.length);
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "lib_2.zip").toPath()));
        assertArrayEquals("parts removed", new String[] {"lib_2.zip"}, dir.list());
    }
}
