package proj.entry;

import static org.junit.Assert.*;
import static proj.AppHarness.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import proj.util.EncryptUtil;
import proj.view.ResUpdateView;
import updateserver.UpdateServer;

/** The resource update, with no newer library (the library check's other branch). */
@RunWith(RobolectricTestRunner.class)
public class ResUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The res version file as ResourceVersionHelper lays it out: the version and an MD5. */
    private static void writeVersion(File f, int version, String md5) throws Exception {
        f.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(version);
            out.writeUTF(md5);
        }
    }

    @Test
    public void replacesOlderSdCopyAppliesDeleteListAndSavesVersion() throws Exception {
        File packs = tmp.newFolder("packs");
        zip(new File(packs, "res/3/res_3.zip"), "res/config.lua", "return {}");
        // the delete list, served as a file of the newest version (fetched before res_3.zip)
        write(new File(packs, "res/3/delete.del"), "res/doomed.lua\n../outside.txt\n");
        mountSdCard(100L << 20);
        File game = new File(gamePath());
        File stale = write(new File(game, "res/stale.lua"), "old");
        File ver = new File(game, "res.ver");
        writeVersion(ver, 0, EncryptUtil.MD5Purity("0")); // older than PackageResVer (1)
        server = serve(packs);
        launchToVerify();

        stepUntil(() -> ResUpdateView.noticString.startsWith("Downloading res_3.zip"));
        assertFalse("older SD copy deleted before the download", stale.exists());
        // written once the older SD copy is gone: one on the delete list, one outside the game path
        File doomed = write(new File(game, "res/doomed.lua"), "x");
        File outside = write(new File(game.getParentFile(), "outside.txt"), "keep");
        idleUntil("update done", 30000, () -> ResourceVersionHelper.getInstance().getResourceVersion() == 3
                && new File(game, "updates").list().length == 0);

        assertFalse(doomed.exists());
        assertTrue("nothing deleted outside the game path", outside.exists());
        assertEquals("return {}", new String(Files.readAllBytes(new File(game, "res/config.lua").toPath())));
        assertTrue("no newer library: none listed", LibraryHelper.getInstance().getLibraries().isEmpty());

        writeVersion(ver, 4, EncryptUtil.MD5Purity("3")); // a version whose digest does not match
        assertEquals(-1, ResourceVersionHelper.getInstance().getResourceVersion());
    }
}
