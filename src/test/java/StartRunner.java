/*
 * By default the run packs a library zip and a resource zip at version 2; with -Dapk=true it
 * writes an 8 MiB file as a version 2 APK instead. It then mounts an SD card with 100 MiB free,
 * launches EntryActivity, passes the GPU check and builds VerifyActivity from the intent it
 * starts. After creating that screen's surface, it idles the main looper until VerifyActivity
 * starts either the installer or AppActivity, printing notices, bar text and dialogs along the
 * way. Finally it lists the game folder and the saved versions, and the server is always stopped.
 */
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import com.elmebex.bc.taptap.R;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.cocos2dx.lua.AppActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import proj.activity.EntryActivity;
import proj.activity.VerifyActivity;
import proj.core.GameApplication;
import proj.entry.LibraryHelper;
import proj.entry.ResourceVersionHelper;
import proj.view.ResUpdateView;
import updateserver.UpdateServer;

/**
 * The program's start command: mvn -B -q -Pstart test [-Dapk=true]. Builds a pack folder, serves it
 * on the port of the shipped HOST_URL and runs the app from EntryActivity, printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    /**
     * Each idleUntil wait gets its own limit of 60 s.
     */
    private static final long WAIT_MS = 60000;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Tracks dialogs already handled, because getShownDialogs keeps returning them and each one
     * must be printed and answered only once.
     */
    private final List<Dialog> seen = new ArrayList<>();
    /**
     * Holds the last value seen for each text, so unchanged text is not printed again.
     */
    private String notice = "", bar = "";
    /**
     * Must be set before watch or started runs, since both read it.
     */
    private VerifyActivity verify;

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a system property, so only -Dapk=true enables this mode and an
        // absent property means false.
        boolean apk = Boolean.getBoolean("apk");
        File packs = tmp.newFolder("packs");
        if (apk) {
            // The path follows the layout type/version/name_version. 8 << 20 gives 8,388,608 zero
            // bytes.
            File f = new File(packs, "app/2/game_2.apk");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[8 << 20]);
        } else {
            // The arguments after the file alternate entry name and entry content.
            zip(new File(packs, "lib/2/lib_2.zip"), "libgame.so", "native code of library version 2");
            zip(new File(packs, "res/2/res_2.zip"), "res/config.lua", "return { version = 2 }",
                    "res/ui/title.png", "png", "src/main.lua", "print('game')");
        }
        System.out.println("pack folder (temporary): " + packs);
        listFiles(packs.toPath(), null);

        // The port comes from HOST_URL, so the app's own URL reaches this server unchanged.
        // AppHarness.serve instead picks a free port and rewrites HOST_URL.
        String host = GameApplication.properties.getProperty("HOST_URL");
        UpdateServer server = new UpdateServer(packs, java.net.URI.create(host).getPort());
        server.start();
        System.out.println("update server at " + host);
        try {
            // 100L << 20 is 104,857,600 bytes free, which mountSdCard turns into 25,600 blocks of
            // 4096 bytes.
            mountSdCard(100L << 20);
            EntryActivity entry = launch();
            Intent next = passGpuCheck(entry, GPU_EXTENSIONS);
            System.out.println("EntryActivity started " + describe(next));
            verify = Robolectric.buildActivity(VerifyActivity.class, next).setup().get();
            // Calls the holder callbacks that a real surface would trigger.
            surfaceCreated(verify);
            if (apk) {
                // watch always returns true, so it runs on every poll for its printing and
                // answering, and the wait ends only when started holds.
                idleUntil("the installer intent", WAIT_MS, () -> watch() && started(Intent.ACTION_VIEW));
                // getNextStartedActivity consumes the intent, while started only peeked at it.
                Intent view = shadowOf(verify).getNextStartedActivity();
                System.out.println("installer started: " + view.getAction() + " data=" + view.getData()
                        + " type=" + view.getType());
            } else {
                idleUntil("AppActivity", WAIT_MS, () -> watch() && started(null));
                System.out.println("VerifyActivity started " + describe(shadowOf(verify).getNextStartedActivity()));
            }
            System.out.println("files under " + gamePath() + ":");
            // Only a file named log.txt gets the extra tag.
            listFiles(new File(gamePath()).toPath(), "log.txt");
            System.out.println("res version: " + ResourceVersionHelper.getInstance().getResourceVersion());
            System.out.println("lib version: " + LibraryHelper.getInstance().getLibVersion());
            for (File lib : LibraryHelper.getInstance().getLibraries()) {
                System.out.println("library: " + lib + " (" + lib.length() + " bytes)");
            }
        } finally {
            server.stop();
        }
    }

    /** Prints new notices and dialogs; presses OK on the APK confirm dialog. @return true */
    private boolean watch() {
        notice = printNew("notice", notice, ResUpdateView.noticString);
        bar = printNew("bar", bar, ResUpdateView.updateBarString);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs that are not AlertDialogs are skipped, and so are dialogs already handled.
            if (seen.contains(d) || !(d instanceof AlertDialog)) {
                continue;
            }
            seen.add(d);
            String message = String.valueOf(shadowOf((AlertDialog) d).getMessage());
            System.out.println("dialog: " + shadowOf((AlertDialog) d).getTitle() + ": " + message);
            // The message is compared with the app's own string resource rather than a literal.
            if (message.equals(verify.getString(R.string.confirm_dialog_content_update_apk))) {
                System.out.println("user presses " + ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText());
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the looper runs it next
            } else {
                // No answer is scripted for any other dialog, so one showing up ends the run.
                throw new AssertionError("the app stopped at dialog: " + message);
            }
        }
        return true;
    }

    /** Prints the screen's text when it changed to something (cleared text is not printed). */
    private static String printNew(String label, String old, String now) {
        // The method returns now even when nothing is printed, so a clear is remembered. For
        // example, "A" then "" then "A" prints "A" twice.
        if (now != null && !now.equals(old) && !now.isEmpty()) {
            System.out.println(label + ": " + now);
        }
        return now;
    }

    /** @return whether VerifyActivity started AppActivity (action null) or an intent with that action */
    private boolean started(String action) {
        Intent i = shadowOf(verify).peekNextStartedActivity();
        // With a null action this matches AppActivity by component class name; otherwise it
        // matches the action, such as ACTION_VIEW.
        return i != null && (action == null ? i.getComponent() != null
                && AppActivity.class.getName().equals(i.getComponent().getClassName()) : action.equals(i.getAction()));
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(i.getComponent().getShortClassName());
        Bundle extras = i.getExtras();
        if (extras != null) {
            // The keys are sorted so that extras print in a stable order.
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                s.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return s.toString();
    }

    private static void listFiles(Path root, String mark) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            // Paths are sorted for a repeatable listing. A null mark never matches, because
            // equals(null) is false.
            files.filter(Files::isRegularFile).sorted().forEach(p -> System.out.println("  "
                    + root.relativize(p) + " (" + p.toFile().length() + " bytes)"
                    + (p.getFileName().toString().equals(mark) ? " [the app's log]" : "")));
        }
    }
}
