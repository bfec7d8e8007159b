/*
 * Follows the update screen through a res-pack update served by UpdateServer. A SurfaceHolder
 * proxy hands ResUpdateView a canvas that records each bitmap, named by its centre pixel, and each
 * text drawn with its size. The proxy gives no canvas to any thread but the test's, so frames are
 * painted by forcePaint on the test thread. The test checks the logo frame, the download frame
 * with its byte counts, the extract frame with the element name, and that the notice text size
 * holds across a destroyed and recreated surface.
 */
package proj.view;

import static org.junit.Assert.*;
import static proj.AppHarness.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import proj.activity.VerifyActivity;
import updateserver.UpdateServer;

/** What the update screen draws, read from the canvas its surface hands out. */
@RunWith(RobolectricTestRunner.class)
public class ResUpdateViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private final List<String> drawn = new ArrayList<>();
    private final List<Float> textSizes = new ArrayList<>();
    private int logo, background;

    @After public void stop() { if (server != null) server.stop(); }

    /**
     * Art is told apart by its centre pixel. Logo and background are read from the same assets the
     * view uses, and any other bitmap counts as the bar.
     */
    private int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private String name(Bitmap b) {
        return centre(b) == logo ? "logo" : centre(b) == background ? "background" : "bar";
    }

    /** The screen's surface: a canvas that notes each image (by its art) and text drawn on it. */
    private final Thread test = Thread.currentThread();
    /**
     * Every method returns null except lockCanvas on the test thread, which returns a fresh
     * screen-sized canvas for each frame.
     */
    private final SurfaceHolder surface = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
            new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
            // the view's render thread finds the surface busy; the test paints the frames
            !"lockCanvas".equals(method.getName()) || Thread.currentThread() != test ? null
            : new Canvas(Bitmap.createBitmap(ResUpdateView.screenWidth, ResUpdateView.screenHeight, Bitmap.Config.ARGB_8888)) {
                @Override public void drawBitmap(Bitmap b, float x, float y, Paint p) { drawn.add(name(b)); }
                @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { drawn.add(name(b)); }
                @Override public void drawText(String text, float x, float y, Paint p) { drawn.add(text); textSizes.add(p.getTextSize()); }
            });

    /**
     * Both lists are cleared first, so index 0 of textSizes is the first text in this frame; a
     * copy is returned because drawn is reused.
     */
    private List<String> frame(ResUpdateView view) {
        drawn.clear();
        textSizes.clear();
        view.forcePaint();
        return new ArrayList<>(drawn);
    }

    @Test
    public void showsTheLogoThenTheProgressOfFetchingAndExtracting() throws Exception {
        File packs = tmp.newFolder("packs");
        zip(new File(packs, "res/3/res_3.zip"), "res/a.txt", "a");
        mountSdCard(100L << 20);
        server = serve(packs);
        VerifyActivity verify = launchToVerify();
        logo = centre(BitmapFactory.decodeStream(verify.getAssets().open("UpdateRes/downing/CopLogo_W.jpg")));
        background = centre(BitmapFactory.decodeStream(verify.getAssets().open("UpdateRes/downing/update_bg.jpg")));
        // If the two centres matched, name() could not tell the logo from the background.
        assertNotEquals(logo, background);
        ResUpdateView view = updateView(verify);
        // The static holder is set before surfaceCreated, so the view draws on the proxy.
        ResUpdateView.holder = surface;
        surfaceCreated(verify);
        assertEquals(Arrays.asList("logo"), frame(view));

        // Waits up to 200 × 50 ms, 10 seconds, for the logo time to end.
        for (int i = 0; !ResUpdateView.isEnd(); i++) { // the logo time
            assertTrue(i < 200);
            Thread.sleep(50);
        }
        stepUntil(() -> ResUpdateView.getState() == ResUpdateView.STATE_RUN
                && ResUpdateView.noticString.startsWith("Downloading res_3.zip"));
        assertEquals(Arrays.asList("logo"), frame(view)); // its last frame
        List<String> fetching = frame(view);
        // Draw order: background, the notice, two bar images, then updateBarString.
        assertEquals(Arrays.asList("background", "Downloading res_3.zip (version 3)", "bar", "bar",
                ResUpdateView.updateBarString), fetching);
        // The bar text must be three space-free tokens in the form "done / total rate/s".
        assertTrue(fetching.get(4), fetching.get(4).matches("\\S+ / \\S+ +\\S+/s"));

        // 91 (ready), then the element (94), then its progress (93: running)
        stepUntil(() -> ResUpdateView.getState() == ResUpdateView.STATE_RUN
                && ResUpdateView.updateBarString.equals("res/a.txt"));
        // Once extraction begins, the notice changes and the bar text becomes the element name.
        assertEquals(Arrays.asList("background", "Extracting res_3.zip", "bar", "bar", "res/a.txt"), frame(view));

        // the app goes to the background and comes back: a new surface draws the notice at the same size
        float noticeSize = textSizes.get(0);
        view.surfaceDestroyed(surface);
        surfaceCreated(verify);
        assertEquals("Extracting res_3.zip", frame(view).get(1));
        // A zero delta asks for exactly the same size after the surface is recreated.
        assertEquals(noticeSize, textSizes.get(0), 0f);
    }
}
