package proj.util;

import android.graphics.Canvas;

/**
 * The drawing calls of the update screen.
 */
public abstract class Graphics {
    /** draws on that canvas from now on */
    public abstract void update(Canvas canvas);

    public abstract void setFont(Font font);

    /** keeps the typeface, at another size */
    public abstract void setFont(int size);

    public abstract void setClip(int x, int y, int width, int height);

    /** fills the rectangle with black */
    public abstract void clearScreen(int x, int y, int width, int height);

    public abstract void setColor(int r, int g, int b, int a);

    /**
     * @param anchor 1 to centre the text on x; else x is its left edge
     */
    public abstract void drawString(String text, int x, int y, int anchor);

    public abstract void drawImage(Image image, int x, int y);

    /** draws the image stretched to width x height */
    public abstract void drawImage(Image image, int x, int y, int width, int height);

    public abstract void save();

    /**
     * Draws the width x height region of the image at (srcX, srcY) at (x, y); transform 0 draws it
     * as it is.
     */
    public abstract void drawRegionImage(Graphics g, Image image, int x, int y, int srcX, int srcY,
            int width, int height, int transform);
}
