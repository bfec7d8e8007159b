/*
 * Tests downloading the newer APK that the version check offers. launchToAsk fills a local
 * UpdateServer with an empty version 2 APK and a 64 KiB version 3 APK of known bytes. It mounts a
 * card with the given free size, starts VerifyActivity and waits for the download question. Each
 * test presses Download and checks one of two endings. One is an ACTION_VIEW install intent. The
 * other is a single "Update failed" dialog whose message reports no room, a failed write or a
 * failed connection. The activity is torn down after each test.
 */
package proj.entry;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import proj.activity.VerifyActivity;
import proj.view.ResUpdateView;
import updateserver.UpdateServer;

/** The newest APK that the check found (version 3) is downloaded, then installed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadApkTest {
    private static final String ASK = "A new version of the game is available. Download it now?";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    /**
     * 65536 bytes. launchToAsk fills them with a pattern and serves them as version 3, and
     * breakTheDownload streams the first 1000 by hand.
     */
    private byte[] served = new byte[65536];
    private File servedFile;
    private ActivityController<VerifyActivity> verify;

    @After public void stop() {
        if (server != null) server.stop();
        verify.pause().stop().destroy(); // leaves the network monitor free for the next test's activity
    }

    /** The server holds APKs of versions 2 and 3 (64 KB); the app starts and asks to download one (41). */
    private File launchToAsk(long freeBytes) throws Exception {
        File packs = tmp.newFolder("packs");
        Files.write(Files.createDirectories(packs.toPath().resolve("app/2")).resolve("game_2.apk"), new byte[0]);
        servedFile = new File(packs, "app/3/game_3.apk");
        servedFile.getParentFile().mkdirs();
        // i % 251 gives every offset a byte that depends on its position, so bytes written at a
        // wrong offset change the compared array.
        for (int i = 0; i < served.length; i++) served[i] = (byte) (i % 251);
        Files.write(servedFile.toPath(), served);
        mountSdCard(freeBytes);
        server = serve(packs);
        verify = Robolectric.buildActivity(VerifyActivity.class, passGpuCheck(launch(), GPU_EXTENSIONS)).setup();
        awaitDialog(ASK, 20000);
        // Returns the version's folder, updates/3 under the game path, without creating it; tests
        // either prepare it or inspect it.
        return new File(gamePath(), "updates/3");
    }

    private Intent awaitInstall() {
        idleUntil("the installer", 20000, () -> {
            // The installer intent is told apart by ACTION_VIEW; peeking leaves it queued for
            // getNextStartedActivity below.
            Intent i = shadowOf(verify.get()).peekNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction());
        });
        return shadowOf(verify.get()).getNextStartedActivity();
    }

    @Test
    public void continuesThePartialApkWithARangeAndHandsItToTheInstaller() throws Exception {
        File dir = launchToAsk(100L << 20);
        dir.mkdirs();
        byte[] part = new byte[1000];
        Arrays.fill(part, (byte) 0x7F); // not the server's first bytes: kept only if the rest is asked with a Range
        Files.write(new File(dir, "game_3.apk.tmp").toPath(), part);
        press(dialog(ASK), BUTTON_POSITIVE);
        Intent install = awaitInstall();

        // The expected file is the 1000 local bytes of 0x7F, then the server's bytes from offset
        // 1000 to 65535. For example, byte 1000 is 1000 % 251 = 247, for a total length of 65536.
        byte[] expected = served.clone();
        System.arraycopy(part, 0, expected, 0, part.length);
        File apk = new File(dir, "game_3.apk");
        assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
        assertFalse(new File(dir, "game_3.apk.tmp").exists());
        assertEquals("file://" + apk.getPath(), install.getDataString());
        assertEquals("Downloading version 3", ResUpdateView.noticString);
        // 64.0K is 65536 / 1024, the full size of the served APK.
        assertTrue(ResUpdateView.updateBarString, ResUpdateView.updateBarString.contains("/ 64.0K"));
    }

    @Test
    public void installsTheApkAlreadyThereAndExitsWhenItWasNotInstalled() throws Exception {
        File apk = new File(launchToAsk(100L << 20), "game_3.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "local".getBytes());
        assertTrue(servedFile.delete()); // the server has it no more: it must not be fetched again
        press(dialog(ASK), BUTTON_POSITIVE);
        Intent install = awaitInstall();

        assertEquals("file://" + apk.getPath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("local", new String(Files.readAllBytes(apk.toPath())));
        // need_copy_assets in game_preference must already be 1 when the installer is started.
        assertEquals(1, verify.get().getSharedPreferences("game_preference", Context.MODE_PRIVATE)
                .getInt("need_copy_assets", -1));
        verify.pause().resume(); // back from the installer
        // Coming back without the new version installed brings up this dialog, and its OK kills
        // the process.
        press(awaitDialog("The new version was not installed.", 5000), BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The failure dialog with that message shows, and no other after the download thread's doFailed. */
    private static void awaitOnlyFailure(String message) throws InterruptedException {
        awaitDialog(message, 20000);
        // The sleep and idle let the download thread's failure path post any further dialog; the
        // count of "Update failed" dialogs must still be 1.
        Thread.sleep(500);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "Update failed".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
    }

    @Test
    public void noRoomShows46() throws Exception {
        // 8192 free bytes is less than the 65536-byte APK, so the download is refused for lack of
        // room.
        launchToAsk(8192);
        press(dialog(ASK), BUTTON_POSITIVE);
        awaitOnlyFailure("There is not enough free space on the SD card.");
    }

    @Test
    public void writeFailureShows45() throws Exception {
        File dir = launchToAsk(100L << 20);
        dir.getParentFile().mkdirs();
        // An empty file named 3 inside updates keeps the version folder from being created.
        Files.write(dir.toPath(), new byte[0]); // a file where the version's folder goes
        press(dialog(ASK), BUTTON_POSITIVE);
        awaitOnlyFailure("The update files could not be written.");
    }

    @Test
    public void networkFailureShows43() throws Exception {
        launchToAsk(100L << 20);
        // The check already ran, so only the download request that follows the press meets the
        // stopped server.
        server.stop();
        server = null;
        press(dialog(ASK), BUTTON_POSITIVE);
        awaitOnlyFailure("The network connection failed.");
    }

    /** The server sends 1000 of the APK's 65536 bytes, then resets the connection or closes it. */
    private void breakTheDownload(boolean reset, String failure) throws Exception {
        launchToAsk(100L << 20);
        // Reusing the same port means the URL the app already holds now reaches this hand-made
        // socket.
        int port = server.getPort();
        server.stop();
        server = null;
        try (ServerSocket broken = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = broken.accept()) {
                    // With linger on and a timeout of 0, close sends a reset. With linger off, the
                    // stream simply ends after the 1000 bytes.
                    s.setSoLinger(reset, 0);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads and drops the request headers up to the blank line before replying.
                    while (!in.readLine().isEmpty()) { }
                    // Content-Length announces 65536 bytes but only 1000 follow, so the app
                    // receives fewer bytes than promised.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 65536\r\n\r\n".getBytes());
                    s.getOutputStream().write(served, 0, 1000);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            press(dialog(ASK), BUTTON_POSITIVE);
            // The try keeps the listening socket open until the failure dialog has been checked.
            awaitOnlyFailure(failure);
        }
    }

    @Test
    public void networkBreakDuringTheDownloadShows43() throws Exception {
        breakTheDownload(true, "The network connection failed.");
    }

    @Test
    public void downloadEndingShortShows45() throws Exception {
        breakTheDownload(false, "The update files could not be written.");
    }
}
