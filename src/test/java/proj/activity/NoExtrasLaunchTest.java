/*
 * Starts VerifyActivity from a bare intent with no extras, against a real UpdateServer over an
 * empty pack folder and a card mounted with 100L << 20 = 104857600 bytes. It then fires the
 * surface callback and waits up to 20 s for the next started activity, which must be AppActivity.
 * The @After hook stops the server after each test.
 */
package proj.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import updateserver.UpdateServer;

/** VerifyActivity launched with no extras still goes through the checks into the game. */
@RunWith(RobolectricTestRunner.class)
public class NoExtrasLaunchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    @Test
    public void launchedWithNoExtrasStillEntersTheGame() throws Exception {
        mountSdCard(100L << 20);
        server = serve(tmp.newFolder("packs"));
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        surfaceCreated(verify);
        // peekNextStartedActivity leaves the intent queued, so the assertion below can still take
        // it with getNextStartedActivity.
        idleUntil("game start", 20000, () -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(AppActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }
}
