/*
 * Pairs a Typeface with a text size in pixels; GraphicsAndroid2D.setFont copies both onto its
 * Paint through the package-private getters.
 */
package proj.util;

import android.graphics.Typeface;

/**
 * A typeface at a size in pixels.
 */
public class Font {
    private static final int DEFAULT_SIZE = 24;

    private Typeface typeface;
    private int size;

    public Font(Typeface typeface, int size) {
        this.typeface = typeface;
        this.size = size;
    }

    public static Font getDefaultFont() {
        return new Font(Typeface.DEFAULT, DEFAULT_SIZE);
    }

    Typeface getTypeface() {
        return typeface;
    }

    int getSize() {
        return size;
    }
}
