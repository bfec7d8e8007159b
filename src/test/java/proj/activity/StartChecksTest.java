/*
 * Checks the first two start-up steps of VerifyActivity under Robolectric. With no active network,
 * the exit button of the first dialog finishes the activity and kills the process. With a network
 * but no mounted card, the storage dialog's OK does the same. With a mounted card, NetworkMonitor
 * is registered for connectivity broadcasts and the flow reaches the APK check. NAME_ASCENDING
 * sorting runs noNetwork…, then withNetworkBut…, then withSdCard…, because "n" sorts before "w"
 * and "withN" before "withS".
 */
package proj.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import proj.net.NetworkMonitor;
import updateserver.UpdateServer;

/**
 * Steps 1 (network) and 2 (storage) of VerifyActivity. NetworkMonitor is a static singleton: the
 * test that leaves it registered (its activity is never destroyed) runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartChecksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    /**
     * Exiting needs both parts: finish() was called, and killProcess was called on the own pid,
     * which ShadowProcess records instead of ending the JVM.
     */
    static void assertExited(VerifyActivity verify) {
        assertTrue(verify.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void noNetworkShowsDialog11WhoseExitEndsTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is what the first check reads as offline; the other tests keep
        // Robolectric's connected default.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VerifyActivity verify = launchToVerify();
        AlertDialog d = awaitDialog("No network is available. Connect to a network and start the game again.", 5000);
        assertEquals("Exit", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Showing the dialog alone must not end the activity: finishing only follows the button
        // press.
        assertFalse(verify.isFinishing());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertExited(verify);
    }

    @Test
    public void withNetworkButNoSdCardDialog21WhoseOkEndsTheApp() {
        // No mountSdCard call here, so the storage check finds no card.
        VerifyActivity verify = launchToVerify();
        AlertDialog d = awaitDialog("No SD card is available.", 5000);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertExited(verify);
    }

    @Test
    public void withSdCardMonitorsNetworkAndChecksApk() throws Exception {
        File packs = tmp.newFolder("packs");
        zip(new File(packs, "app/2/game_2.apk"), "classes.dex", "dex");
        mountSdCard(100L << 20);
        server = serve(packs);
        launchToVerify();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .contains(NetworkMonitor.getInstance()));
        // the APK check (3) found version 2 on the server: its download is offered (41)
        awaitDialog("A new version of the game is available. Download it now?", 10000);
        // Once a card is mounted, the storage dialog must never have been shown, even after the
        // flow has moved on.
        assertNull(dialog("No SD card is available."));
    }
}
