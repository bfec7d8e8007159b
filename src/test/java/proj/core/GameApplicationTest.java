/*
 * Tests that DEBUG_SWITCH in the packaged config decides whether GameApplication logs. With the
 * default assets, the switch is true, and log.txt under the game path gets [DEBG] lines including
 * the lib-version message. ReleaseApp serves a rewritten copy of the config with the switch false;
 * then no log file appears and the debug tag never carries that message.
 */
package proj.core;

import static org.junit.Assert.*;
import static proj.AppHarness.*;

import android.content.res.AssetManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {
    @Test
    public void debugSwitchTrueWritesLogFileAtLogPath() throws Exception {
        launch();
        String log = new String(Files.readAllBytes(new File(gamePath(), "log.txt").toPath()));
        assertTrue(log, log.contains("[DEBG]") && log.contains("lib version is -1, unpack lib to appdata"));
    }

    /** The app as a release build packs it: the shipped config.properties with DEBUG_SWITCH=false. */
    public static class ReleaseApp extends GameApplication {
        private AssetManager release;

        @Override public AssetManager getAssets() {
            // Built once and cached in release. The real config is read through the parent's
            // assets, rewritten, and zipped under assets/ into a temporary APK, so the new
            // AssetManager finds it under the same CONFIG_FILE_NAME.
            if (release == null) try (InputStream in = super.getAssets().open(CONFIG_FILE_NAME)) {
                String config = new String(in.readAllBytes());
                File apk = File.createTempFile("release", ".apk");
                apk.deleteOnExit();
                zip(apk, "assets/" + CONFIG_FILE_NAME, config.replace("DEBUG_SWITCH=true", "DEBUG_SWITCH=false"));
                release = new AssetManager();
                release.addAssetPath(apk.getPath());
            } catch (IOException e) {
                // Wrapping the IOException in AssertionError fails the test at once instead of
                // returning null from getAssets.
                throw new AssertionError(e);
            }
            return release;
        }
    }

    @Test @Config(application = ReleaseApp.class)
    public void debugSwitchFalseLogsNothing() throws Exception {
        launch();
        assertFalse(new File(gamePath(), "log.txt").exists());
        assertTrue(ShadowLog.getLogsForTag("cocos2d-x debug info").stream().noneMatch(l -> l.msg.contains("lib version")));
    }
}
