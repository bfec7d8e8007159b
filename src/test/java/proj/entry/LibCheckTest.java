/*
 * Tests the failure dialogs of the library and resource checks. A real UpdateServer answers the
 * APK check, so the flow gets as far as those checks. Each test replaces one check URL in
 * GameApplication.properties. CHECK_LIB_URL pointing at a closed port gives the network dialog.
 * Either URL pointing at a served file holding {"ret":0} gives the unreadable-answer dialog, with
 * no network dialog alongside it.
 */
package proj.entry;

import static org.junit.Assert.*;
import static proj.AppHarness.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import proj.core.GameApplication;
import updateserver.UpdateServer;

/**
 * The library and resource checks' error paths: 72 when the server cannot be reached, 73 when the
 * answer cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class LibCheckTest {
    private static final String NETWORK = "The network connection failed.";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    @Test
    public void unreachableServerShows72() throws Exception {
        mountSdCard(100L << 20);
        server = serve(tmp.newFolder("packs"));
        int closed;
        // The port comes from a socket closed at once, so the library check most likely finds no
        // listener there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // the APK check reaches the server, the library check's host is down
        GameApplication.properties.setProperty("CHECK_LIB_URL", "http://127.0.0.1:" + closed + "/check/lib?lib={1}");
        launchToVerify();
        awaitDialog(NETWORK, 30000);
    }

    @Test
    public void unreadableLibAnswerShows73Only() throws Exception {
        // The template keeps the app's placeholders and changes only the path, so the request
        // lands on the broken answer file served from packs.
        unreadableAnswerShows73Only("CHECK_LIB_URL", "{0}/packs/broken/answer?lib={1}");
    }

    @Test
    public void unreadableResAnswerShows73Only() throws Exception {
        // no newer library: the flow reaches the resource check
        unreadableAnswerShows73Only("CHECK_RES_URL", "{0}/packs/broken/answer?res={2}");
    }

    private void unreadableAnswerShows73Only(String key, String url) throws Exception {
        File packs = tmp.newFolder("packs");
        File answer = new File(packs, "broken/answer");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), "{\"ret\":0}".getBytes()); // no "data"
        mountSdCard(100L << 20);
        server = serve(packs);
        GameApplication.properties.setProperty(key, url);
        launchToVerify();
        awaitDialog("The answer of the update server could not be read.", 30000);
        // The pause and idle give any late network dialog time to show before its absence is
        // asserted.
        Thread.sleep(300);
        idle();
        assertNull("no network failure on top of it", dialog(NETWORK));
    }
}
