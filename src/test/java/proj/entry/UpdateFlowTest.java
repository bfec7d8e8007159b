/*
 * Runs one whole update against a local UpdateServer that holds a lib pack of version 2 and a res
 * pack of version 3. VerifyActivity is started with the intent the GPU check produces, downloads
 * and extracts both packs, and starts AppActivity only after the update screen's surface is
 * created. The assertions then check several results: the library extracted into the private libs
 * folder and its recorded version, the resource files under the game path, and an empty updates
 * folder. They also check that the texture compression mask from the incoming intent reaches the
 * game intent unchanged.
 */
package proj.entry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.cocos2dx.lua.AppActivity;
import proj.activity.VerifyActivity;
import updateserver.UpdateServer;

/** The library update, its resource half and entering the game, along one run. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void updatesLibraryAndResourcesThenEntersTheGame() throws Exception {
        File packs = tmp.newFolder("packs");
        zip(new File(packs, "lib/2/lib_2.zip"), "libgame.so", "native code");
        zip(new File(packs, "res/3/res_3.zip"), "res/config.lua", "return {}", "res/ui/title.png", "png");
        mountSdCard(100L << 20);
        server = serve(packs);
        Intent toVerify = passGpuCheck(launch(), GPU_EXTENSIONS);
        // Marks the activity's creation time, so the loop below can let at least 3600 ms pass
        // before the surface arrives.
        long built = System.currentTimeMillis();
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, toVerify).setup().get();
        // Both conditions must hold: version 3 saved, and the updates folder emptied of packs and
        // their folders.
        idleUntil("update done", 30000, () -> ResourceVersionHelper.getInstance().getResourceVersion() == 3
                && new File(gamePath(), "updates").list().length == 0);
        // the update screen's surface comes late (the app was in the background), after the logo time
        while (System.currentTimeMillis() - built < 3600) {
            // The main looper is idled every 50 ms, so timers the activity posted do fire; even
            // so, the game must not start while the surface is missing.
            idle();
            Thread.sleep(50);
        }
        // Peeking does not consume the intent, so getNextStartedActivity below still gets it.
        assertNull("no game before the update screen was shown", shadowOf(verify).peekNextStartedActivity());
        surfaceCreated(verify);
        idleUntil("game start", 10000, () -> shadowOf(verify).peekNextStartedActivity() != null);

        // library: extracted into the private LIBRARY_DIR, listed and versioned
        File lib = new File(verify.getDir("libs", Context.MODE_PRIVATE), "libgame.so");
        assertEquals("native code", read(lib));
        assertEquals(1, LibraryHelper.getInstance().getLibraries().size());
        assertEquals(lib.getAbsolutePath(), LibraryHelper.getInstance().getLibraries().get(0).getPath());
        assertEquals(2, LibraryHelper.getInstance().getLibVersion());
        // resources: extracted into the game path, versioned
        assertEquals("return {}", read(new File(gamePath(), "res/config.lua")));
        assertEquals("png", read(new File(gamePath(), "res/ui/title.png")));
        assertEquals(3, ResourceVersionHelper.getInstance().getResourceVersion());
        // packs and their folders gone
        assertArrayEquals(new String[0], new File(gamePath(), "updates").list());

        Intent game = shadowOf(verify).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        long mask = toVerify.getLongExtra("texture_compress_mask", 0);
        // A non-zero mask shows the GPU check set one. The default -1 below then fails the
        // equality if the game intent lacks the extra.
        assertNotEquals(0, mask);
        assertEquals(mask, game.getLongExtra("texture_compress_mask", -1));
        assertTrue(verify.isFinishing());
    }
}
