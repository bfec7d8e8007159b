package proj;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import proj.activity.EntryActivity;
import proj.activity.VerifyActivity;
import proj.core.GameApplication;
import proj.view.ResUpdateView;
import proj.view.TestView;
import updateserver.UpdateServer;

/**
 * Runs the app as a user does under Robolectric, playing only the parts of the hosts that are not
 * here: the GPU's extension string, the surface being created, the SD card and its free space, the
 * user's presses, and the update server (its stand-in, on 127.0.0.1).
 */
public final class AppHarness {
    public static final String GPU_EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_IMG_texture_compression_pvrtc";

    private AppHarness() {
    }

    /** Mounts the SD card with that many bytes free. */
    public static void mountSdCard(long freeBytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = (int) (freeBytes / 4096);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1000, blocks, blocks);
    }

    /** Serves the folder of packs on 127.0.0.1 and points HOST_URL at it. */
    public static UpdateServer serve(File packs) throws IOException {
        UpdateServer server = new UpdateServer(packs, 0);
        server.start();
        GameApplication.properties.setProperty("HOST_URL", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** A GPU whose GL_EXTENSIONS is that string. */
    public static GL10 gpu(String extensions) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> "glGetString".equals(method.getName()) ? extensions : null);
    }

    public static EntryActivity launch() {
        return Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    public static TestView testView(EntryActivity entry) {
        return (TestView) ((ViewGroup) entry.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The GPU check's surface is created: returns the intent that EntryActivity starts. */
    public static Intent passGpuCheck(EntryActivity entry, String extensions) {
        testView(entry).onSurfaceCreated(gpu(extensions), null);
        idle();
        return shadowOf(entry).getNextStartedActivity();
    }

    /** Launches the app from EntryActivity through the GPU check into VerifyActivity. */
    public static VerifyActivity launchToVerify() {
        Intent next = passGpuCheck(launch(), GPU_EXTENSIONS);
        return Robolectric.buildActivity(VerifyActivity.class, next).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the app's messages one at a time until the condition holds, to see a state that the
     * next message would change; fails after 30 s.
     */
    public static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** @return the shown dialog with that message, or null */
    public static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    public static AlertDialog awaitDialog(String message, long timeoutMs) {
        idleUntil("dialog \"" + message + "\"", timeoutMs, () -> dialog(message) != null);
        return dialog(message);
    }

    /** The user presses a button of the dialog (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    public static ResUpdateView updateView(VerifyActivity verify) {
        View v = ((ViewGroup) verify.findViewById(android.R.id.content)).getChildAt(0);
        return (ResUpdateView) v;
    }

    /** The update screen's surface is created. */
    public static void surfaceCreated(VerifyActivity verify) {
        ResUpdateView view = updateView(verify);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** Writes a zip of name, content pairs. */
    public static File zip(File file, String... namesAndContents) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    public static String gamePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/billionairecitytaptap";
    }
}
