package proj.entry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.cocos2dx.lua.AppActivity;
import proj.activity.VerifyActivity;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    @Test
    public void updatesLibraryAndResourcesThenEntersTheGame() throws Exception {
        File packs = tmp.newFolder("packs");
        zip(new File(packs, "lib/2/lib_2.zip"), "libgame.so", "native code");
        zip(new File(packs, "res/3/res_3.zip"), "res/config.lua", "return {}", "res/ui/title.png", "png");
        mountSdCard(100L << 20);
        server = serve(packs);
        VerifyActivity verify = launchToVerify();
        surfaceCreated(verify);
        idleUntil("game start", 30000, () -> {
            Intent i = shadowOf(verify).peekNextStartedActivity();
            return i != null && AppActivity.class.getName().equals(i.getComponent().getClassName());
        });
        assertEquals("return {}", new String(Files.readAllBytes(new File(gamePath(), "res/config.lua").toPath())));
        assertEquals(3, ResourceVersionHelper.getInstance().getResourceVersion());
        assertEquals(2, LibraryHelper.getInstance().getLibVersion());
        assertTrue(verify.isFinishing());
    }
}
