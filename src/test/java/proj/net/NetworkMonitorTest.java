/*
 * Starts the launcher through AppHarness against a local UpdateServer holding an APK version 2 and
 * waits for the download prompt. It then makes Robolectric's ConnectivityManager report no active
 * network and a disconnected mobile network, and broadcasts CONNECTIVITY_ACTION. The test passes
 * once the network-failure dialog appears within 5 seconds, showing that the receiver turns the
 * lost network into that step's failure dialog.
 */
package proj.net;

import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import updateserver.UpdateServer;

/** The network lost during an update shows the current step's failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stop() { if (server != null) server.stop(); }

    @Test
    public void networkLostDuringTheApkDownloadShowsItsFailureDialog() throws Exception {
        File packs = tmp.newFolder("packs");
        File apk = new File(packs, "app/2/game_2.apk");
        apk.getParentFile().mkdirs();
        // The content does not matter. The server lists folder 2 only when it is above the APK
        // version sent in /check/app, and that listing is what brings up the prompt.
        Files.write(apk.toPath(), new byte[4096]);
        mountSdCard(100L << 20);
        server = serve(packs);
        launchToVerify();
        awaitDialog("A new version of the game is available. Download it now?", 20000);

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state is changed before the broadcast is sent, so the receiver sees the
        // disconnected state when it runs.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitDialog("The network connection failed.", 5000);
    }
}
