/*
 * Loads a bitmap from the assets through Resources and wraps it, so callers only see sizes and can
 * make resized copies. The bitmap stays package-visible for drawing code in this package.
 */
package proj.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture loaded from the assets.
 */
public class Image {
    private Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @param path the asset path, from the root of the assets ("/UpdateRes/...")
     */
    public static Image createImage(String path) {
        InputStream in = null;
        try {
            in = Resources.getNotCacheResourceAsStream(path);
            // The stream is fully decoded before the finally block closes it, so the Image never
            // needs the stream afterwards.
            return new Image(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // The checked IOException becomes an unchecked one that carries the path, so callers
            // need no try block.
            throw new IllegalArgumentException("no image at " + path, e);
        } finally {
            // The stream is closed on success and on failure, and an error while closing is
            // ignored because the bitmap is already decoded by then.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public Image scaledInstance(int width, int height) {
        // Passing true asks for filtered scaling, and the result is a new Image, so the receiver
        // keeps its own bitmap.
        return new Image(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
