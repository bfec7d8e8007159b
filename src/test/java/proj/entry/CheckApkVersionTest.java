/*
 * Tests the APK version check against an in-process JDK HttpServer on a free loopback port, whose
 * address becomes HOST_URL in GameApplication.properties before VerifyActivity starts. Every
 * request URI is recorded in asked, so a test can assert the exact query sent and how many
 * requests followed. Only /check/app gets a response. The other tests point HOST_URL at a closed
 * port, return a 503, or send an answer missing vid. Each then checks which failure dialog shows
 * and that no second one joins it.
 */
package proj.entry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import proj.activity.VerifyActivity;
import proj.core.GameApplication;
import proj.core.StateManager;

/**
 * The APK version check, and a pending check failure dialog that comes back on resume.
 * The newer-APK branch (4 with url and version) is proven by DownloadApkTest's download.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckApkVersionTest {
    private HttpServer server;
    /**
     * A copy-on-write list, because the server's handler thread adds entries while the test thread
     * reads size and elements.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @After public void stop() {
        if (server != null) server.stop(0);
        StateManager.getInstance().exit(); // or the next test's resume reaches this test's step
    }

    private void serveCheck(String body) throws Exception {
        serveCheck(200, body);
    }

    /** A server that records each request and answers the APK check with body (the lib check it leaves waiting). */
    private void serveCheck(int status, String body) throws Exception {
        // Port 0 lets the OS choose a free port, which is read back after start for HOST_URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            if (ex.getRequestURI().getPath().equals("/check/app")) {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(status, b.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(b); }
            }
        });
        server.start();
        setHost(server.getAddress().getPort());
    }

    private static void setHost(int port) {
        GameApplication.properties.setProperty("HOST_URL", "http://127.0.0.1:" + port);
    }

    private static ActivityController<VerifyActivity> start() {
        mountSdCard(100L << 20);
        // setup() takes the activity through create, start and resume, with the intent
        // passGpuCheck returns from the launched app.
        return Robolectric.buildActivity(VerifyActivity.class, passGpuCheck(launch(), GPU_EXTENSIONS)).setup();
    }

    @Test
    public void asksWithTheDeviceValuesAndWithNoNewerApkGoesToTheLibraryCheck() throws Exception {
        ShadowBuild.setModel("Pixel 7");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        serveCheck("{\"ret\":0,\"data\":{\"c\":\"app\",\"vid\":1,\"v\":[]}}");
        start();
        // Two requests mean the answer with vid 1 and an empty v list was read as no newer APK,
        // and the app moved on to /check/lib.
        idleUntil("the library check", 20000, () -> asked.size() == 2);
        // GPU_EXTENSIONS holds ETC1 (2) and PVRTC (8); the folder is the vendor's format
        assertEquals("/check/app?v=1&imei=356938035643809&model=Pixel+7&api=35&platform=taptap&tc=10"
                + "&union=taptap&compress=pvrtc", asked.get(0));
        assertTrue(asked.get(1), asked.get(1).startsWith("/check/lib?"));
    }

    @Test
    public void unreachableServerShows32WhichComesBackOnResume() throws Exception {
        // The socket is bound and closed at once, so the port most likely has no listener and the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            setHost(closed.getLocalPort());
        }
        ActivityController<VerifyActivity> verify = start();
        AlertDialog failed = awaitDialog("The network connection failed.", 20000);
        verify.pause();
        failed.dismiss(); // the system took it down while the app was away
        verify.resume();
        // Showing again after resume proves the activity re-shows the very dialog object it kept,
        // not a fresh one.
        assertTrue(failed.isShowing());
    }

    @Test
    public void serverErrorPageShows32() throws Exception {
        serveCheck(503, "Service Unavailable");
        start();
        awaitDialog("The network connection failed.", 20000);
        // One request only: the 503 body must not be parsed as an answer that lets the flow reach
        // the lib check.
        assertEquals("the error page is not read as no newer APK", 1, asked.size());
    }

    @Test
    public void answerMissingAKeyShows33() throws Exception {
        serveCheck("{\"ret\":0,\"data\":{\"c\":\"app\",\"v\":[]}}"); // no "vid"
        start();
        awaitDialog("The answer of the update server could not be read.", 20000);
        // The pause and idle let a late failure posted from the check thread reach the main looper
        // before asserting that no network dialog showed.
        Thread.sleep(500);
        idle();
        assertNull("no network failure dialog besides", dialog("The network connection failed."));
    }
}
